/*
 * Stand-in for the persistence framework's DO-XML reader: the root element's children are rows,
 * each named after its table with one attribute per column (values typed by the table's
 * definition when the metadata has it).
 */
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Xml2DoConverter {
    public static DataObject transform(String file) throws java.io.IOException, org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException {
        return transform(new File(file).toURI().toURL());
    }

    public static DataObject transform(URL url) throws java.io.IOException, org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException {
        WritableDataObject dobj = new WritableDataObject();
        try (InputStream in = url.openStream()) {
            read(in, dobj);
        } catch (com.adventnet.persistence.DataAccessException | com.adventnet.db.persistence.metadata.MetaDataException e) {
            throw new java.io.IOException("Cannot read the rows of " + url + ": " + e.getMessage(), e);
        }
        return dobj;
    }

    private static void read(InputStream in, WritableDataObject dobj) throws java.io.IOException, org.xml.sax.SAXException,
            javax.xml.parsers.ParserConfigurationException, com.adventnet.persistence.DataAccessException, com.adventnet.db.persistence.metadata.MetaDataException {
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            if (!(rows.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element) rows.item(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(e.getTagName());
            Row row = new Row(td != null ? td.getTableName() : e.getTagName());
            NamedNodeMap attributes = e.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                String column = attributes.item(a).getNodeName();
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
                row.set(cd != null ? cd.getColumnName() : column, typed(cd, attributes.item(a).getNodeValue()));
            }
            dobj.addRow(row);
        }
    }

    private static Object typed(ColumnDefinition cd, String text) {
        switch (cd == null ? "CHAR" : cd.getDataType()) {
            case "BIGINT":
                return Long.valueOf(text);
            case "INTEGER":
                return Integer.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf(text);
            case "DOUBLE":
                return Double.valueOf(text);
            case "TIMESTAMP":
                return java.sql.Timestamp.valueOf(text);
            default:
                return text;
        }
    }
}

/*
 * Stand-in for the maker's metadata framework: reads a data dictionary file into a DataDictionary
 * without adding it to the metadata.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class ElementTransformer {
    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            DataDictionary dd = new DataDictionary(root.getAttribute("name"), root.getAttribute("description"),
                    attribute(root, "template-meta-handler"), attribute(root, "dc-type"));
            for (TableDefinition td : MetaDataUtil.readTables(url, dd.getName())) {
                dd.addTableDefinition(td);
            }
            return dd;
        } catch (MetaDataException e) {
            throw e;
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + url, e);
        }
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}

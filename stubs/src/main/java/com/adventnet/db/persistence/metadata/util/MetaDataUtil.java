/*
 * Stand-in for the maker's metadata framework: the table definitions read from the data
 * dictionary XML under server/conf, kept in their defined order.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();

    /**
     * Reads a data dictionary: table elements with column children (name, data-type, max-size,
     * nullable, default-value, generated) and a primary-key element listing its columns.
     */
    public static synchronized List<TableDefinition> loadDataDictionary(File file, String moduleName) throws MetaDataException {
        List<TableDefinition> loaded = new ArrayList<>();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList tables = doc.getElementsByTagName("table");
            for (int i = 0; i < tables.getLength(); i++) {
                Element t = (Element) tables.item(i);
                TableDefinition td = new TableDefinition(t.getAttribute("name"));
                td.setModuleName(moduleName);
                NodeList columns = t.getElementsByTagName("column");
                for (int j = 0; j < columns.getLength(); j++) {
                    Element c = (Element) columns.item(j);
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setColumnName(c.getAttribute("name"));
                    cd.setDataType(c.getAttribute("data-type"));
                    if (c.hasAttribute("max-size")) {
                        cd.setMaxLength(Integer.parseInt(c.getAttribute("max-size")));
                    }
                    cd.setNullable(!"false".equals(c.getAttribute("nullable")));
                    cd.setGenerated("true".equals(c.getAttribute("generated")));
                    if (c.hasAttribute("default-value")) {
                        cd.setDefaultValue(c.getAttribute("default-value"));
                    }
                    td.addColumnDefinition(cd);
                }
                NodeList pk = t.getElementsByTagName("primary-key");
                if (pk.getLength() > 0) {
                    for (String col : pk.item(0).getTextContent().split(",")) {
                        td.getPrimaryKey().getColumnList().add(col.trim());
                    }
                }
                addTableDefinition(moduleName, td);
                loaded.add(td);
            }
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + file, e);
        }
        return loaded;
    }

    public static synchronized void addTableDefinition(String moduleName, TableDefinition td) {
        td.setModuleName(moduleName);
        TABLES.put(td.getTableName().toLowerCase(), td);
    }

    /** The definition of the table, matched without regard to case; null when it is not defined. */
    public static synchronized TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        return tableName == null ? null : TABLES.get(tableName.toLowerCase());
    }

    public static synchronized List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(TABLES.values());
    }

    public static synchronized List<String> getTableNamesInDefinedOrder() {
        List<String> names = new ArrayList<>();
        for (TableDefinition td : TABLES.values()) {
            names.add(td.getTableName());
        }
        return names;
    }
}

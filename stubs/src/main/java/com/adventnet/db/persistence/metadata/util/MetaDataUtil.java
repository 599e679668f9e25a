/*
 * Stand-in for the maker's metadata framework: the table definitions read from the data
 * dictionary XML under server/conf, kept in their defined order.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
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
     * nullable, default-value, generated) and a primary-key element listing its columns; optional
     * unique-key and index elements (name, columns as text) and foreign-key elements (name,
     * master, columns, references, on-delete cascade|set-null).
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
                NodeList uks = t.getElementsByTagName("unique-key");
                for (int j = 0; j < uks.getLength(); j++) {
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(((Element) uks.item(j)).getAttribute("name"));
                    uk.getColumns().addAll(columns(uks.item(j).getTextContent()));
                    td.getUniqueKeys().add(uk);
                }
                NodeList idxs = t.getElementsByTagName("index");
                for (int j = 0; j < idxs.getLength(); j++) {
                    IndexDefinition idx = new IndexDefinition();
                    idx.setName(((Element) idxs.item(j)).getAttribute("name"));
                    idx.getColumns().addAll(columns(idxs.item(j).getTextContent()));
                    td.getIndexes().add(idx);
                }
                NodeList fks = t.getElementsByTagName("foreign-key");
                for (int j = 0; j < fks.getLength(); j++) {
                    Element f = (Element) fks.item(j);
                    ForeignKeyDefinition fk = new ForeignKeyDefinition();
                    fk.setName(f.getAttribute("name"));
                    fk.setSlaveTableName(td.getTableName());
                    fk.setMasterTableName(f.getAttribute("master"));
                    fk.getFkRefColumns().addAll(columns(f.getAttribute("references")));
                    fk.childColumnNames().addAll(columns(f.getAttribute("columns")));
                    fk.setConstraints("cascade".equals(f.getAttribute("on-delete")) ? ForeignKeyDefinition.ON_DELETE_CASCADE
                            : "set-null".equals(f.getAttribute("on-delete")) ? ForeignKeyDefinition.ON_DELETE_SET_NULL : 0);
                    td.getForeignKeyList().add(fk);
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

    private static List<String> columns(String csv) {
        List<String> list = new ArrayList<>();
        for (String c : csv.split(",")) {
            if (!c.isBlank()) {
                list.add(c.trim());
            }
        }
        return list;
    }
}

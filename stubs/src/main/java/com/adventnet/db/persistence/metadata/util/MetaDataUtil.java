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
        try {
            List<TableDefinition> loaded = readTables(file.toURI().toURL(), moduleName);
            for (TableDefinition td : loaded) {
                addTableDefinition(moduleName, td);
            }
            return loaded;
        } catch (java.net.MalformedURLException e) {
            throw new MetaDataException("Cannot read the data dictionary " + file, e);
        }
    }

    /** The tables of a data dictionary, not added to the metadata. */
    public static List<TableDefinition> readTables(java.net.URL url, String moduleName) throws MetaDataException {
        List<TableDefinition> loaded = new ArrayList<>();
        try (java.io.InputStream in = url.openStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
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
                td.setModuleName(moduleName);
                loaded.add(td);
            }
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + url, e);
        }
        return loaded;
    }

    public static synchronized void addTableDefinition(String moduleName, TableDefinition td) {
        td.setModuleName(moduleName);
        TABLES.put(td.getTableName().toLowerCase(), td);
    }

    /** Drops the definition of the table from the metadata (the table itself is left alone). */
    public static synchronized void removeTableDefinition(String tableName) {
        TABLES.remove(tableName.toLowerCase());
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

    private static final Map<String, com.adventnet.db.persistence.metadata.DataDictionary> DICTIONARIES = new LinkedHashMap<>();

    public static synchronized void addDataDictionaryConfiguration(com.adventnet.db.persistence.metadata.DataDictionary dd) {
        DICTIONARIES.put(dd.getName(), dd);
    }

    /** The modules that have tables in the metadata, in the order they were loaded. */
    public static synchronized List<String> getAllModuleNames() {
        List<String> modules = new ArrayList<>();
        for (TableDefinition td : TABLES.values()) {
            if (td.getModuleName() != null && !modules.contains(td.getModuleName())) {
                modules.add(td.getModuleName());
            }
        }
        return modules;
    }

    /** The table name as the data dictionary spells it; null when not defined. */
    public static synchronized String getDefinedTableName(String tableName) {
        TableDefinition td = TABLES.get(tableName.toLowerCase());
        return td == null ? null : td.getTableName();
    }

    public static synchronized String getDefinedColumnName(String tableName, String columnName) {
        TableDefinition td = TABLES.get(tableName.toLowerCase());
        return td == null || td.getColumnDefinitionByName(columnName) == null ? null : td.getColumnDefinitionByName(columnName).getColumnName();
    }

    /** The foreign keys of other tables (or the same) that refer to the table. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        List<ForeignKeyDefinition> list = new ArrayList<>();
        for (TableDefinition td : TABLES.values()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    /** Those of them that refer to that column. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
        List<ForeignKeyDefinition> list = new ArrayList<>();
        for (ForeignKeyDefinition fk : getReferringForeignKeyDefinitions(tableName)) {
            if (fk.getFkRefColumns().stream().anyMatch(c -> c.equalsIgnoreCase(columnName))) {
                list.add(fk);
            }
        }
        return list;
    }

    /**
     * Applies extended data-dictionary attribute files (extended_dd.attr): properties lines
     * "<Table>.<COLUMN>.max-size=<n>" or ".nullable=<true|false>" change the column definitions.
     */
    public static synchronized void loadCustomAttributes(List<java.net.URL> files, boolean validate, boolean apply) throws MetaDataException {
        for (java.net.URL url : files) {
            java.util.Properties attrs = new java.util.Properties();
            try (java.io.InputStream in = url.openStream()) {
                attrs.load(in);
            } catch (java.io.IOException e) {
                throw new MetaDataException("Cannot read " + url, e);
            }
            for (String key : attrs.stringPropertyNames()) {
                String[] parts = key.split("\\.");
                TableDefinition td = parts.length == 3 ? TABLES.get(parts[0].toLowerCase()) : null;
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(parts[1]);
                if (cd == null) {
                    throw new MetaDataException("No column for the attribute " + key + " of " + url);
                }
                if (parts[2].equals("max-size")) {
                    cd.setMaxLength(Integer.parseInt(attrs.getProperty(key).trim()));
                } else if (parts[2].equals("nullable")) {
                    cd.setNullable(Boolean.parseBoolean(attrs.getProperty(key).trim()));
                }
            }
        }
    }
}

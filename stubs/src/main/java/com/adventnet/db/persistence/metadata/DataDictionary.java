/*
 * Stand-in for the maker's metadata framework: one data dictionary (a module's tables), with the
 * attributes of its root element: name, description, dc-type (dynamic column type) and
 * template-meta-handler.
 */
package com.adventnet.db.persistence.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataDictionary {
    private final String name;
    private final String description;
    private final String templateMetaHandler;
    private final String dynamicColumnType;
    private final Map<String, TableDefinition> tables = new LinkedHashMap<>();

    public DataDictionary(String name, String description, String templateMetaHandler, String dynamicColumnType) {
        this.name = name;
        this.description = description;
        this.templateMetaHandler = templateMetaHandler;
        this.dynamicColumnType = dynamicColumnType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTemplateMetaHandlerClassName() {
        return templateMetaHandler;
    }

    public String getDynamicColumnType() {
        return dynamicColumnType;
    }

    public void addTableDefinition(TableDefinition td) {
        tables.put(td.getTableName().toLowerCase(), td);
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        return tables.get(tableName.toLowerCase());
    }

    public java.util.List<TableDefinition> getTableDefinitions() {
        return new java.util.ArrayList<>(tables.values());
    }
}

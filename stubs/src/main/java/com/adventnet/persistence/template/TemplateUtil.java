/*
 * Stand-in for the persistence framework's template tables (one table per instance, named
 * <Template>_<id>): the definition of an instance and its id.
 */
package com.adventnet.persistence.template;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

public class TemplateUtil {
    public static String getTemplateInstaceId(String templateName, String tableName) {
        return tableName.startsWith(templateName + "_") ? tableName.substring(templateName.length() + 1) : null;
    }

    public static TableDefinition createTableDefnForTemplateInstance(TableDefinition template, String instanceId) {
        TableDefinition td = new TableDefinition(template.getTableName() + "_" + instanceId);
        td.setModuleName(template.getModuleName());
        for (ColumnDefinition cd : template.getColumnList()) {
            td.addColumnDefinition((ColumnDefinition) cd.clone());
        }
        td.getPrimaryKey().getColumnList().addAll(template.getPrimaryKey().getColumnList());
        td.getUniqueKeys().addAll(template.getUniqueKeys());
        td.getIndexes().addAll(template.getIndexes());
        return td;
    }
}

/*
 * Stand-in for the persistence framework's listener of schema changes made during a migration
 * (for template tables and failed unique-key changes), named by the schemachange.listener property.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

public interface SchemaChangeListener {
    void alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(String tableName) throws Exception;

    void handleDataTypeConversionForTemplateTables(String tableName) throws Exception;

    void preInvokeForUniqueKeyRecreation(String tableName, UniqueKeyDefinition ukd) throws Exception;

    void handleExceptionOnUniqueConstraintDeletion(String tableName, UniqueKeyDefinition ukd, Exception e) throws Exception;

    void handleExceptionOnUniqueIndexCreation(String tableName, UniqueKeyDefinition ukd, Exception e) throws Exception;
}

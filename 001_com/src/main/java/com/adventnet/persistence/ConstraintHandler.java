/*
 * Converts unique-key constraints, and the triggers that enforce single nullable-column unique
 * keys, into unique indexes on an mssql database. It also rebuilds self-referencing foreign-key
 * triggers, and drops duplicate indexes during an upgrade so they can be restored later. The
 * static initializer captures the mssql adapter and SQL generator once; for any other database
 * type both stay null and the two entry points that check them do no database work. For each
 * unique key, exeucteDropAndCreate works in order: it skips keys that are already handled,
 * optionally drops the referring foreign keys, drops the old constraint or trigger, creates the
 * unique index, then re-adds those foreign keys. dropDuplicateIndexes writes the revert statements
 * to a backup-directory file and sets a StateKeeper marker, and recreateDuplicateIndexes needs
 * both before it replays and deletes that file.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.persistence.migration.util.DropDuplicateIndexUtil;
import com.adventnet.persistence.template.TemplateUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ConstraintHandler {

    private static final Logger LOGGER = Logger.getLogger(ConstraintHandler.class.getName());
    /**
     * Set only by the static initializer and null unless the adapter reports type mssql, compared
     * case-insensitively. The unique-key helpers below call it without their own check, so their
     * callers must be running on mssql.
     */
    private static MssqlDBAdapter DB_ADAPTER;
    private static MssqlSQLGenerator SQL_GENERATOR;
    /**
     * File name joined to UpdateManagerUtil.getBackUpDir(). dropDuplicateIndexes writes this file
     * and recreateDuplicateIndexes reads and deletes it, so both must resolve the same backup
     * directory.
     */
    private static final String DUPLICATE_INDEXES_FILE = "duplicateIndexes.txt";

    static {
        // Runs when the class is first loaded, so RelationalAPI.getInstance() must already return
        // an instance by then; the lazy initialization in getRelationalAPI does not cover this
        // block.
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        if (dbAdapter.getDBType().equalsIgnoreCase("mssql")) {
            DB_ADAPTER = (MssqlDBAdapter) dbAdapter;
            SQL_GENERATOR = (MssqlSQLGenerator) dbAdapter.getSQLGenerator();
        } else {
            DB_ADAPTER = null;
            SQL_GENERATOR = null;
        }
    }
    
    protected static void recreateUniqueKeyIfApplicable(String schemachangeListenerClassName) throws Exception {
        if (DB_ADAPTER != null) {
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement()) {

                // The presence of this single index serves as the sign that the whole conversion
                // already ran; if it exists, no table is altered.
                boolean isUniqueIndexCreated = DB_ADAPTER.isUniqueIndexCreated(stmt, "SB_Applications", "SB_Applications_UK0");
                if (isUniqueIndexCreated) {
                    LOGGER.info("Unique Indexes were already created");
                } else changeUniqueKeyToUniqueIndex(stmt, schemachangeListenerClassName);
            }
        }
        // Set even when the adapter is null or the conversion was skipped, so it marks that this
        // step was reached, not that indexes exist. An exception above leaves it unset.
        StateKeeper.set("UNIQUE_INDEX_CREATED");
    }

    private static void changeUniqueKeyToUniqueIndex(Statement stmt, String schemachangeListenerClassName) throws Exception {
        SchemaChangeListener schemaChangeListener = null;
        if (schemachangeListenerClassName != null) {
            // The listener is loaded by name through the context class loader and built with
            // newInstance, which needs an accessible no-argument constructor. A null name leaves
            // template tables to be skipped below.
            schemaChangeListener = (SchemaChangeListener) Thread.currentThread().getContextClassLoader().loadClass(schemachangeListenerClassName).newInstance();
        }

        LOGGER.log(Level.INFO, "Going to create Unique index for Unique key in DB");
        // Copying into a new list lets the reversal run without touching the collection
        // MetaDataUtil returned; tables are then processed in the opposite of the defined order.
        List<String> tables = new ArrayList<>(MetaDataUtil.getTableNamesInDefinedOrder());
        Collections.reverse(tables);
        for (String tableName : tables) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (!td.creatable()) continue;

            // change unique constraints to unique indexes
            List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
            if (ukList == null || ukList.isEmpty()) continue;
            // Template tables are handed entirely to the listener. Without a listener they are
            // skipped with a SEVERE log instead of failing the run.
            if (td.isTemplate()) {
                if (schemaChangeListener == null) {
                    LOGGER.log(Level.SEVERE, "Skipping UK alter for template table [{0}] since SchemaChangeListener is not present", tableName);
                    continue;
                }
                LOGGER.log(Level.INFO, "Invoking SchemaChangeListener for template table [{0}]", tableName);
                schemaChangeListener.alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(tableName);
            } else {
                exeucteDropAndCreate(stmt, td, schemaChangeListener, true);
            }
        }
    }

    /**
     * Uses the same test as exeucteDropAndCreate to decide how the key was enforced. For a single
     * nullable column it looks in sysobjects for a trigger named table_uk; otherwise it looks in
     * sys.indexes for a unique-constraint index with the key's name. It returns true when the
     * query yields no row. Example: table A with key UK1 on one nullable column looks for trigger
     * A_UK1.
     */
    private static boolean isUniqueConstraintDropped(Statement stmt, TableDefinition td, UniqueKeyDefinition ukd) throws SQLException {
        String sql;
        if (ukd.getColumns().size() == 1 && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
            String triggerName = td.getTableName() + "_" + ukd.getName();
            sql = "select * from sysobjects where type = 'TR' and name like '" + triggerName + "'";
        } else {
            sql = "SELECT OBJECT_NAME(object_id) as table_name, name as index_name, is_unique_constraint, is_unique, is_primary_key FROM sys.indexes WHERE is_unique = 1 AND is_unique_constraint = 1 AND object_id = OBJECT_ID('" + td.getTableName() + "') AND name = '" + ukd.getName() + "'";
        }
        try (ResultSet rs = stmt.executeQuery(sql)) {
            return !rs.next();
        }
    }

    /**
     * Keeps only the referring foreign keys whose referenced columns include every column of the
     * unique key. For example, a key on (X, Y) keeps a foreign key referencing (X, Y, Z) but not
     * one referencing only (X). exeucteDropAndCreate drops exactly these before removing the
     * constraint and re-adds them afterwards.
     */
    private static List<ForeignKeyDefinition> getParticipatingFKDs(TableDefinition td, UniqueKeyDefinition ukd) throws MetaDataException {
        List<ForeignKeyDefinition> fkds = MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName());
        if (fkds == null || fkds.isEmpty()) {
            return Collections.emptyList();
        }
        List<ForeignKeyDefinition> newFkds = new ArrayList<>(fkds.size());
        for (ForeignKeyDefinition fk : fkds) {
            if (fk.getFkRefColumns().containsAll(ukd.getColumns())) {
                newFkds.add(fk);
            }
        }
        return newFkds;
    }

    static void dropUKConstraint(Statement stmt, String tableName, String ukName) throws SQLException {
        // The table name goes through the generator's database-specific naming, while the
        // constraint name is wrapped in double quotes as given.
        String query = "ALTER TABLE " + SQL_GENERATOR.getDBSpecificTableName(tableName) + " DROP  CONSTRAINT \"" + ukName + "\"";
        LOGGER.log(Level.INFO, "Drop unique constraint sql is :: {0}", query);
        DB_ADAPTER.executeAndcheck(stmt, query);
    }

    /**
     * Opens its own connection, separate from the caller's statement, and reads the JDBC index
     * metadata. With unique=false every index is listed, and index names are compared
     * case-insensitively.
     */
    private static boolean isUKIndexPresentInDB(String tableName, String ukConstraintName) throws SQLException {
        RelationalAPI rel = RelationalAPI.getInstance();
        try (Connection c = rel.getConnection()) {
            final DatabaseMetaData dbmd = c.getMetaData();
            try (ResultSet rs = dbmd.getIndexInfo(null, null, tableName, false, true)) {
                while (rs.next()) {
                    String constrintName = rs.getString("INDEX_NAME");
                    if (constrintName != null && constrintName.equalsIgnoreCase(ukConstraintName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles single nullable-column unique keys. It first drops an index with the key's name if
     * the metadata lists one, then drops the trigger named table_uk. A QueryConstructionException
     * while building the drop-index SQL is only logged, so the trigger drop still runs; SQL errors
     * propagate.
     */
    static void dropTriggerForUK(Statement stmt, String tableName, String ukName) throws SQLException {
        // Drop the index for the UK
        try {
            if (isUKIndexPresentInDB(tableName, ukName)) {
                String dropIdxSql = SQL_GENERATOR.getSQLForDropIndex(tableName, ukName);
                LOGGER.log(Level.FINER, "Dropping for {0} in table {1} : {2}", new Object[]{ukName, tableName, dropIdxSql});
                DB_ADAPTER.executeAndcheck(stmt, dropIdxSql);
            }
        } catch (QueryConstructionException qce) {
            LOGGER.log(Level.WARNING, "Error during drop index for Unique Constraint {0} in table {1}", new Object[]{ukName, tableName});
        }
        // Drop Trigger for the same
        String triggerName = tableName + "_" + ukName;
        String dropTriggerSql = SQL_GENERATOR.getSQLForDeleteTrigger(triggerName);
        LOGGER.log(Level.FINER, "Drop trigger SQL is {0}", dropTriggerSql);
        DB_ADAPTER.executeAndcheck(stmt, dropTriggerSql);
    }

    /**
     * The given name may be a template instance. In that case the definition is rebuilt for that
     * instance id, so the generated SQL targets the instance table. The call passes no listener
     * and no foreign-key handling, so any drop or create failure is rethrown.
     */
    public static void uniqueConstraintOrTriggerToUniqueIndex(String tableName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);

            if (td == null) {
                throw new IllegalArgumentException("Given table " + tableName + " is not present in meta-data");
            }
            if (td.isTemplate()) {
                td = TemplateUtil.createTableDefnForTemplateInstance(td, TemplateUtil.getTemplateInstaceId(td.getTableName(), tableName));
            }
            exeucteDropAndCreate(stmt, td, null, false);
        }
    }

    /**
     * All SQL for one table runs on the caller's statement. Each unique key is handled fully, from
     * drop through re-adding its foreign keys, before the next one starts, so a failure leaves
     * earlier keys already converted.
     */
    public static void exeucteDropAndCreate(Statement stmt, TableDefinition td, SchemaChangeListener schemaChangeListener, boolean dropAndCreateFK) throws Exception {
        List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
        if (ukList == null || ukList.isEmpty()) {
            return;
        }
        for (UniqueKeyDefinition ukd : ukList) {
            LOGGER.log(Level.INFO, "Going to create unique index [{0}] for table [{1}]", new Object[]{ukd.getName(), td.getTableName()});
            // Skips the key when it and the primary key each have exactly one column and that
            // column is the same.
            if (wasUniqueConstraintCreated(td, ukd)) {
                LOGGER.log(Level.INFO, "Skipping Unique Index Creation because column {0} participating are same as that of PKs columns", ukd.getColumns());
                continue;
            }
            if (DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName())) {
                LOGGER.log(Level.INFO, "Skipping Unique Index Creation because already unique index was created");
                continue;
            }
            // Empty unless foreign keys are handled, so the re-add loop at the end does nothing
            // when dropAndCreateFK is false.
            List<ForeignKeyDefinition> fkds = Collections.emptyList();
            if (dropAndCreateFK) {
                fkds = getParticipatingFKDs(td, ukd);
                for (ForeignKeyDefinition fk : fkds) {
                    AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.removeForeignKey(fk.getName());
                    LOGGER.log(Level.INFO, "Going to execute :: {0}", RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }
            if (schemaChangeListener != null) {
                schemaChangeListener.preInvokeForUniqueKeyRecreation(td.getTableName(), ukd);
            }
            try {
                // A single nullable-column key is treated as trigger-enforced; every other key is
                // dropped as a table constraint.
                if (ukd.getColumns().size() == 1 && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
                    dropTriggerForUK(stmt, td.getTableName(), ukd.getName());
                } else {
                    dropUKConstraint(stmt, td.getTableName(), ukd.getName());
                }
            } catch (Exception e) {
                // Without a listener the drop error is rethrown at once. With one, the listener
                // gets a chance to drop the constraint, and the error is tolerated only if
                // isUniqueConstraintDropped then confirms it is gone.
                if (schemaChangeListener == null) {
                    throw e;
                }
                // Exception occurred while dropping.. invoking handleExceptionForUniqueConstraintDeletion
                LOGGER.log(Level.SEVERE, "Problem while dropping unique constraint [{0}] for table [{1}]. Invoking handleExceptionForUniqueConstraintDeletion to drop the constraint", new Object[]{ukd.getName(), td.getTableName()});
                schemaChangeListener.handleExceptionOnUniqueConstraintDeletion(td.getTableName(), ukd, e);

                // confirming is it was properly implemented or not
                if (!isUniqueConstraintDropped(stmt, td, ukd)) {
                    LOGGER.log(Level.SEVERE, "Unique Constraint or trigger still not dropped from handleExceptionForUniqueConstraintDeletion for {0}.", ukd.getName());
                    throw e;
                }
            }

            // create unique index
            try {
                DB_ADAPTER.createUniqueIndex(stmt, td, ukd);
            } catch (Exception e) {
                // Same recovery as for the drop: the listener may create the index, and success is
                // confirmed through isUniqueIndexCreated before the error is swallowed.
                if (schemaChangeListener == null) {
                    throw e;
                }
                LOGGER.log(Level.SEVERE, "Problem while creating unique index [{0}] for table [{1}]. Invoking handleExceptionForUniqueIndexCreation for creating unique index.", new Object[]{ukd.getName(), td.getTableName()});
                schemaChangeListener.handleExceptionOnUniqueIndexCreation(td.getTableName(), ukd, e);
                if (!DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName())) {
                    LOGGER.log(Level.SEVERE, "Unique Index {0} is not created from handleExceptionForUniqueIndexCreation", ukd.getName());
                    throw e;
                }
            } 

            if (dropAndCreateFK) {
                // Re-adds the same definitions captured before the drop, now that the unique index
                // exists.
                for (ForeignKeyDefinition fk : fkds) {
                    AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.addForeignKey(fk);
                    LOGGER.log(Level.INFO, "Going to execute :: {0}", RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }
        }
    }

    /**
     * Matching compares column names exactly with equals and applies only when both keys have a
     * single column. Example: key (ID) with primary key (ID) gives true; key (ID, NAME) with
     * primary key (ID) gives false.
     */
    private static boolean wasUniqueConstraintCreated(TableDefinition td, UniqueKeyDefinition ukd) {
        List<String> ukColumns = ukd.getColumns();
        List<String> pkColumns = td.getPrimaryKey().getColumnList();
        if (ukColumns.size() == 1 && pkColumns.size() == 1) {
            return ukColumns.get(0).equals(pkColumns.get(0));
        }
        return false;
    }
    
    /**
     * Table names come from the live database, not the metadata order. A table qualifies when it
     * has more than one referring foreign key and at least one of them has constraint value 1 or 2
     * and the same slave and master table. The break then rebuilds the trigger only once per
     * table.
     */
    public static void recreateSelfRefFKTriggers() throws Exception {
        if((DB_ADAPTER != null) && (SQL_GENERATOR != null)) {
            List tables;
            try (Connection conn = getRelationalAPI().getConnection()) {
                tables = DB_ADAPTER.getTables(conn, null);
            }
            if (tables != null && !tables.isEmpty()){
                for (Object table : tables) {
                    String tableName = (String) table;
                    List<ForeignKeyDefinition> fkds = getReferringFKDefs(tableName);
                    if ((fkds != null) && (!fkds.isEmpty()) && (fkds.size() > 1)) {
                        for(ForeignKeyDefinition fkd :fkds) {
                            if((fkd.getConstraints() == 1) || (fkd.getConstraints()==2)) {
                                if(fkd.getSlaveTableName().equals(fkd.getMasterTableName())){
                                    recreateTrigger(tableName, fkds);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Initializes RelationalAPI from SERVER_HOME/conf when no instance exists yet, then returns
     * the instance.
     */
    private static RelationalAPI getRelationalAPI() throws Exception {
        if(RelationalAPI.getInstance() == null) {
            PersistenceInitializer.initializeRelationalAPI(Paths.get(AppResources.SERVER_HOME, "conf").toString());
        }
        return RelationalAPI.getInstance();
    }
    
    /**
     * Returns a copy, never null, so the caller can reorder it. MetaDataException is wrapped in an
     * unchecked exception.
     */
    private static List<ForeignKeyDefinition> getReferringFKDefs(String tableName) {
        try {
            List<ForeignKeyDefinition> refFKs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            List<ForeignKeyDefinition> fkds = new ArrayList<ForeignKeyDefinition>();
            if(refFKs != null && !refFKs.isEmpty()) {
                fkds.addAll(refFKs);
                // When any referring key has this table as master, the list is rotated left by
                // one; for example [A, B, C] becomes [B, C, A]. The new order is the order passed
                // to the trigger generator.
                if (refFKs.stream().filter( fd -> fd.getMasterTableName().equals(tableName) ).findFirst().isPresent() ) {
                    Collections.rotate(fkds,-1) ; 
                }
            }
            return fkds;
        }
        catch( MetaDataException mde ) {
            throw new RuntimeException("Exception occurred while fetching the referring FKDefinitions for the tableName :: [" +  tableName + "]", mde);
        }
    }

    
    /**
     * Drops the table's existing trigger and then builds a new one from the whole list. It uses
     * execute rather than executeAndcheck. An empty list changes nothing, although a connection is
     * still opened.
     */
    public static void recreateTrigger(String tableName, List<ForeignKeyDefinition> fkds) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
            if (!fkds.isEmpty()) {
                String dropTriggerSQL = SQL_GENERATOR.getSQLForDeleteTrigger(SQL_GENERATOR.getTriggerName(tableName));
                LOGGER.log(Level.FINE, "Drop trigger SQL is : {0}", dropTriggerSQL);
                DB_ADAPTER.execute(stmt, dropTriggerSQL);
                String createTriggerSQL = SQL_GENERATOR.getSQLForCreateTrigger(tableName, fkds);
                LOGGER.log(Level.FINE, "Create trigger SQL constructed is : {0}", createTriggerSQL);
                DB_ADAPTER.execute(stmt, createTriggerSQL);
            }
        }
    }
    
    /**
     * Drops the duplicate indexes during an upgrade.
     */
    public static void dropDuplicateIndexes() throws Exception {

        // Set before any work, so it records the call even when no duplicates are found.
        StateKeeper.set("DROP_DUPLICATE_INDEXES_CALL");

        Map<String, List<ImmutablePair<String, String>>> duplicateIndexesForAllTables = DropDuplicateIndexUtil.getDuplicateIndexesForAllTables();
        
        // Returning here writes no file and leaves DUPLICATE_INDEXES_DROPPED unset, so
        // recreateDuplicateIndexes will also return early.
        if(duplicateIndexesForAllTables.isEmpty()) {
            LOGGER.info("No duplicate indexes found in the database.");
            return;
        }

        RelationalAPI relAPI = RelationalAPI.getInstance();
        StringBuilder revertQueries = new StringBuilder();
        File duplicateIndexFile = Paths.get(UpdateManagerUtil.getBackUpDir(), DUPLICATE_INDEXES_FILE).toFile();

        for(Map.Entry<String, List<ImmutablePair<String, String>>> entry : duplicateIndexesForAllTables.entrySet()) {
            String tableName = entry.getKey();
            List<ImmutablePair<String, String>> duplicateIndexes = entry.getValue();
            for(ImmutablePair<String, String> queryPair: duplicateIndexes) {
                String installQuery = queryPair.getLeft();
                String revertQuery = queryPair.getRight();
                LOGGER.log(Level.INFO, "Dropping duplicate index {0} on table {1}.", new Object[]{installQuery, tableName});
                try {
                    relAPI.execute(installQuery);
                    // The revert statement is appended only after its drop succeeds, one per line,
                    // so the file lists only indexes that were actually dropped.
                    revertQueries.append(revertQuery).append("\n");
                }
                catch(SQLException e){
                    LOGGER.log(Level.SEVERE, "Error occurred while dropping duplicate index {0} on table {1}.", new Object[]{installQuery, tableName});
                    writeIntoFile(duplicateIndexFile, revertQueries.toString());
                    StateKeeper.set("DUPLICATE_INDEXES_DROPPED");
                    throw e;
                }
            }
        }
        writeIntoFile(duplicateIndexFile, revertQueries.toString());
        StateKeeper.set("DUPLICATE_INDEXES_DROPPED");
    }

    /**
     * Recreates the duplicate indexes dropped during an upgrade.
     */
    public static void recreateDuplicateIndexes() throws Exception {

        // Without this marker no drop was recorded, so there is nothing to restore.
        if (!StateKeeper.isSet("DUPLICATE_INDEXES_DROPPED")) {
            return;
        }
        
        Path duplicateIndexFilePath = Paths.get(UpdateManagerUtil.getBackUpDir(), DUPLICATE_INDEXES_FILE);
        File duplicateIndexFile = duplicateIndexFilePath.toFile();

        // A missing file is treated as already restored, for example after an earlier successful
        // call deleted it.
        if(!duplicateIndexFile.exists()){
            LOGGER.info("Duplicate Indexes are already created or not present during the patch installation.");
            return;
        }

        try( BufferedReader br = new BufferedReader(new FileReader(duplicateIndexFile)); ) {
            String line;
            // Each line is executed as one whole statement, so a revert query must not contain a
            // newline. The trailing newline after the last query yields no empty line, and an
            // empty file runs nothing.
            while((line = br.readLine()) != null) {
                LOGGER.log(Level.INFO, "Recreating the dropped duplicate index :: {0}.", line);
                RelationalAPI.getInstance().execute(line);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while recreating the dropped duplicate indexes.");
            throw e;
        }
        
        // Deleted only after every line succeeded. The marker stays set, and the existence check
        // above makes any later call return early.
        Files.delete(duplicateIndexFilePath);
    }

    /**
     * FileWriter without append creates or truncates the file, so each call replaces the earlier
     * content. Text is written in the platform default charset, the same one FileReader uses when
     * reading it back.
     */
    private static void writeIntoFile(File f, String content) throws IOException {
        try( FileWriter fw = new FileWriter(f);
             BufferedWriter bw = new BufferedWriter(fw);
           ){
            bw.write(content);
        }
    }
}

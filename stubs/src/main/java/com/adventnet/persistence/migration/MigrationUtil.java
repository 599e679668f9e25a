/*
 * Stand-in for the persistence framework's migration of a patch, on the configured database:
 * data-dictionary changes (tables created, altered, dropped; each asked of the DDChangeListener
 * first), extended attribute changes, and data-object XML changes (the rows of the DO-XML files
 * a module's conf-files.xml lists, compared by primary key; a file the DOXMLChangeListener skips
 * is left alone).
 */
package com.adventnet.persistence.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationUtil {
    private static final Logger LOG = Logger.getLogger(MigrationUtil.class.getName());
    private static final String META_DD = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";

    /** Applies the changes in one transaction (PostgreSQL's DDL is transactional): a failing change leaves none. */
    public static void applyDDLChanges(DataDictionariesInfo info, DDChangeListener listener) throws Exception {
        boolean own = com.adventnet.persistence.TransactionManager.current() == null;
        if (own) {
            DataAccess.getTransactionManager().begin();
        }
        try {
            applyDDLChangesInTransaction(info, listener);
        } catch (Exception e) {
            if (own) {
                DataAccess.getTransactionManager().rollback();
            }
            throw e;
        }
        if (own) {
            DataAccess.getTransactionManager().commit();
        }
    }

    private static void applyDDLChangesInTransaction(DataDictionariesInfo info, DDChangeListener listener) throws Exception {
        Map<String, TableDefinition> oldTables = tables(info.oldDDs);
        Map<String, TableDefinition> newTables = tables(info.newDDs);
        for (Map.Entry<String, TableDefinition> e : newTables.entrySet()) {
            TableDefinition td = e.getValue();
            TableDefinition old = oldTables.get(e.getKey());
            if (old == null) {
                LOG.log(Level.INFO, "Creating table {0}", td.getTableName());
                if (listener.preInvokeForCreateTable(td)) {
                    RelationalAPI.getInstance().createTable(td, null);
                }
            } else {
                AlterTableQuery atq = diff(old, td, info.operationType == DDLChanges.DDLOperationType.REVERT && info.ignoreMaxSizeReduction);
                if (!atq.getOperations().isEmpty()) {
                    LOG.log(Level.INFO, "Altering table {0}", td.getTableName());
                    if (listener.preInvokeForAlterTable(atq)) {
                        RelationalAPI.getInstance().alterTable(atq);
                    }
                }
            }
        }
        List<String> dropped = new ArrayList<>(oldTables.keySet());
        dropped.removeAll(newTables.keySet());
        Collections.reverse(dropped);
        for (String table : dropped) {
            LOG.log(Level.INFO, "Dropping table {0}", table);
            RelationalAPI.getInstance().execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForDrop(oldTables.get(table).getTableName(), true));
        }
    }

    private static Map<String, TableDefinition> tables(URL[] dds) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<>();
        for (URL url : dds) {
            DataDictionary dd = ElementTransformer.getDataDictionary(url);
            for (TableDefinition td : dd.getTableDefinitions()) {
                tables.put(td.getTableName().toLowerCase(), td);
            }
        }
        return tables;
    }

    /** The changes that turn the old definition into the new one. */
    private static AlterTableQuery diff(TableDefinition old, TableDefinition td, boolean keepMaxSize) {
        AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
        for (ForeignKeyDefinition fk : old.getForeignKeyList()) {
            if (td.getForeignKeyList().stream().noneMatch(f -> f.getName().equalsIgnoreCase(fk.getName()))) {
                atq.removeForeignKey(fk.getName());
            }
        }
        for (UniqueKeyDefinition uk : old.getUniqueKeys()) {
            if (td.getUniqueKeyDefinitionByName(uk.getName()) == null) {
                atq.removeUniqueKey(uk.getName());
            }
        }
        for (IndexDefinition idx : old.getIndexes()) {
            if (td.getIndexes().stream().noneMatch(i -> i.getName().equalsIgnoreCase(idx.getName()))) {
                atq.dropIndex(idx.getName());
            }
        }
        for (ColumnDefinition cd : old.getColumnList()) {
            if (td.getColumnDefinitionByName(cd.getColumnName()) == null) {
                atq.removeColumn(cd.getColumnName());
            }
        }
        for (ColumnDefinition cd : td.getColumnList()) {
            ColumnDefinition before = old.getColumnDefinitionByName(cd.getColumnName());
            if (before == null) {
                atq.addColumn(cd);
            } else if (!Objects.equals(before.getDataType(), cd.getDataType()) || before.getMaxLength() != cd.getMaxLength()
                    || before.isNullable() != cd.isNullable() || !Objects.equals(before.getDefaultValue(), cd.getDefaultValue())) {
                ColumnDefinition changed = (ColumnDefinition) cd.clone();
                if (keepMaxSize && before.getMaxLength() > changed.getMaxLength()) {
                    changed.setMaxLength(before.getMaxLength());
                }
                atq.modifyColumn(cd.getColumnName(), changed);
            }
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            if (old.getUniqueKeyDefinitionByName(uk.getName()) == null) {
                atq.addUniqueKey(uk);
            }
        }
        for (IndexDefinition idx : td.getIndexes()) {
            if (old.getIndexes().stream().noneMatch(i -> i.getName().equalsIgnoreCase(idx.getName()))) {
                atq.addIndex(idx);
            }
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (old.getForeignKeyList().stream().noneMatch(f -> f.getName().equalsIgnoreCase(fk.getName()))) {
                atq.addForeignKey(fk);
            }
        }
        return atq;
    }

    /** The framework's own tables (meta-dd.xml in the jars): from the old jar's to the new one's, or back. */
    public static void applyMetaDDChanges(String oldJar, String newJar, DDChangeListener listener, boolean isInstall) throws Exception {
        URL oldDD = new URL("jar:file:" + oldJar + "!/" + META_DD);
        URL newDD = new URL("jar:file:" + newJar + "!/" + META_DD);
        DataDictionariesInfo info = isInstall ? new DataDictionariesInfo(new URL[]{oldDD}, new URL[]{newDD})
                : new DataDictionariesInfo(new URL[]{newDD}, new URL[]{oldDD});
        info.setDDLOperationType(isInstall ? DDLChanges.DDLOperationType.INSTALL : DDLChanges.DDLOperationType.REVERT);
        applyDDLChanges(info, listener);
    }

    /** Applies the changed extended attributes (max-size, nullable) to the columns. */
    public static void applyExtendedDDChanges(DDChangeListener listener, boolean ignoreMaxSizeReduction) throws Exception {
        Properties changed = ExtendedDDAggregator.getChangedAttributes();
        for (String key : changed.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(parts[0]);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(parts[1]);
            if (cd == null) {
                continue;
            }
            ColumnDefinition next = (ColumnDefinition) cd.clone();
            if (parts[2].equals("max-size")) {
                int size = Integer.parseInt(changed.getProperty(key).trim());
                next.setMaxLength(ignoreMaxSizeReduction ? Math.max(size, cd.getMaxLength()) : size);
            } else if (parts[2].equals("nullable")) {
                next.setNullable(Boolean.parseBoolean(changed.getProperty(key).trim()));
            }
            AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
            atq.modifyColumn(cd.getColumnName(), next);
            if (listener.preInvokeForAlterTable(atq)) {
                RelationalAPI.getInstance().alterTable(atq);
            }
        }
    }

    /** Adds the rows of every DO-XML file the conf-files.xml lists. */
    public static void populateDOXMLFiles(File confFilesXml, String moduleName, DOXMLChangeListener listener) throws Exception {
        for (File f : doXmlFiles(confFilesXml)) {
            if (!listener.skipXML(path(f))) {
                DataAccess.add(Xml2DoConverter.transform(f.toURI().toURL()));
            }
        }
    }

    /** Deletes the rows of the DO-XML files of a module (on install those of the backup, the removed module's). */
    public static void removeDOXMLFiles(String existingModuleDir, String backupModuleDir, DOXMLChangeListener listener, boolean isInstall) throws Exception {
        File confFiles = Paths.get(isInstall ? backupModuleDir : existingModuleDir, "conf-files.xml").toFile();
        for (File f : doXmlFiles(confFiles)) {
            if (!listener.skipXML(path(f))) {
                applyRows(Xml2DoConverter.transform(f.toURI().toURL()), new WritableDataObject());
            }
        }
    }

    public static void applyDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        migrateRows(backupModuleDir, existingModuleDir, listener);
    }

    public static void revertDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        migrateRows(existingModuleDir, backupModuleDir, listener);
    }

    /**
     * Makes the database rows of the from-folder's DO-XML files those of the to-folder's. A folder
     * without a conf-files.xml (a patch backup holds only what the patch changed) lists what the
     * other one lists, and a file a folder lacks is the other folder's (unchanged) copy.
     */
    private static void migrateRows(String fromDir, String toDir, DOXMLChangeListener listener) throws Exception {
        List<String> fromNames = listedNames(fromDir, toDir);
        List<String> toNames = listedNames(toDir, fromDir);
        List<String> names = new ArrayList<>(toNames);
        for (String name : fromNames) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        for (String name : names) {
            File source = fromNames.contains(name) ? resolve(fromDir, toDir, name) : null;
            File target = toNames.contains(name) ? resolve(toDir, fromDir, name) : null;
            if (listener.skipXML(path(target != null ? target : source))) {
                LOG.log(Level.INFO, "Skipping {0}", name);
                continue;
            }
            DataObject before = source != null && source.isFile() ? Xml2DoConverter.transform(source.toURI().toURL()) : new WritableDataObject();
            DataObject after = target != null && target.isFile() ? Xml2DoConverter.transform(target.toURI().toURL()) : new WritableDataObject();
            applyRows(before, after);
        }
    }

    private static List<String> listedNames(String dir, String otherDir) throws Exception {
        File confFiles = Paths.get(dir, "conf-files.xml").toFile();
        List<String> names = new ArrayList<>();
        for (File f : doXmlFiles(confFiles.isFile() ? confFiles : Paths.get(otherDir, "conf-files.xml").toFile())) {
            names.add(f.getName());
        }
        return names;
    }

    private static File resolve(String dir, String otherDir, String name) {
        File f = Paths.get(dir, name).toFile();
        return f.isFile() ? f : Paths.get(otherDir, name).toFile();
    }

    /** Deletes the rows only before has, adds those only after has, updates those whose values changed. */
    private static void applyRows(DataObject before, DataObject after) throws Exception {
        WritableDataObject changes = new WritableDataObject();
        List<Row> deleted = new ArrayList<>();
        for (String table : before.getTableNames()) {
            for (Iterator it = before.getRows(table); it.hasNext(); ) {
                Row old = (Row) it.next();
                if (after.getRow(table, keyCriteria(old)) == null) {
                    deleted.add(old);
                }
            }
        }
        Collections.reverse(deleted);
        for (Row old : deleted) {
            DataAccess.delete(keyCriteria(old));
        }
        for (String table : after.getTableNames()) {
            for (Iterator it = after.getRows(table); it.hasNext(); ) {
                Row row = (Row) it.next();
                Row old = before.getRow(table, keyCriteria(row));
                if (old == null) {
                    changes.addRow(row);
                } else if (!given(old).equals(given(row))) {
                    DataObject live = DataAccess.get(table, keyCriteria(row));
                    Row current = live.getRow(table);
                    if (current != null) {
                        for (Map.Entry<String, Object> v : given(row).entrySet()) {
                            current.set(v.getKey(), v.getValue());
                        }
                        live.updateRow(current);
                        DataAccess.update(live);
                    }
                }
            }
        }
        if (!changes.isEmpty()) {
            DataAccess.add(changes);
        }
    }

    /** The values a DO-XML row gives (its other columns keep what the database has). */
    private static Map<String, Object> given(Row row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String col : row.getChangedColumns()) {
            values.put(col, row.get(col));
        }
        return values;
    }

    /** The row's primary key (all its columns when the table has no definition) as criteria. */
    private static Criteria keyCriteria(Row row) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        List<String> key = td == null || td.getPrimaryKey().getColumnList().isEmpty() ? row.getColumns() : td.getPrimaryKey().getColumnList();
        Criteria c = null;
        for (String col : key) {
            Criteria one = new Criteria(Column.getColumn(row.getTableName(), col), row.get(col), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    /** The DO-XML files that a conf-files.xml lists (ConfFile rows, URL relative to its folder). */
    private static List<File> doXmlFiles(File confFilesXml) throws Exception {
        List<File> files = new ArrayList<>();
        if (!confFilesXml.isFile()) {
            return files;
        }
        DataObject list = Xml2DoConverter.transform(confFilesXml.toURI().toURL());
        for (Iterator it = list.getRows("ConfFile"); it.hasNext(); ) {
            files.add(new File(confFilesXml.getParentFile(), (String) ((Row) it.next()).get("URL")));
        }
        return files;
    }

    private static String path(File f) {
        return f.getAbsolutePath().replace('\\', '/');
    }
}

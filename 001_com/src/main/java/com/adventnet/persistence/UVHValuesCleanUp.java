/*
 * Brings the unique keys on the UVHValues table back in line with the schema metadata when the
 * database holds a key with the same columns under a different name. getUKsInTable reads the
 * table's unique indexes through JDBC metadata. recreateUK compares them with the metadata keys
 * and, for each mismatch, drops the table's key and adds the metadata one. It then renumbers the
 * POSITION rows of that key's UniqueKeyDefinition entries. A state flag is recorded at the end so
 * the caller can tell the clean-up has run.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.zoho.update.state.StateKeeper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class UVHValuesCleanUp {

    private static final Logger LOGGER = Logger.getLogger(UVHValuesCleanUp.class.getName());

    static void recreateUK() throws Exception {
        List<UniqueKeyDefinition> ukdsInMeta = SchemaBrowserUtil.getTableDefinition("UVHValues").getUniqueKeys();
        Map<String, List<String>> uksInTable = getUKsInTable();
        RelationalAPI rAPI = RelationalAPI.getInstance();
        DBAdapter dbAdapter = rAPI.getDBAdapter();
        SQLGenerator sqlGenerator = dbAdapter.getSQLGenerator();
        for (int i = 0; i < ukdsInMeta.size(); i++) {
            UniqueKeyDefinition ukdInMeta = ukdsInMeta.get(i);
            // The map uses case-insensitive keys, so a key that differs only in case counts as
            // present and is left alone.
            if (!uksInTable.containsKey(ukdInMeta.getName())) {
                for (Map.Entry<String, List<String>> entries : uksInTable.entrySet()) {
                    String ukName = entries.getKey();
                    // List equality compares column order too: [A, B] matches [a, b], but [B, A]
                    // does not.
                    if (getValuesInLowerCase(entries.getValue()).equals(getValuesInLowerCase(ukdInMeta.getColumns()))) {
                        // Each matching pair opens its own connection and statement, which are
                        // closed before the next pair is tried.
                        try (Connection conn = rAPI.getConnection();
                                Statement statement = conn.createStatement();) {
                            // Both SQL strings are generated before anything runs, so a generation
                            // failure leaves the table untouched.
                            String removeQuery = sqlGenerator.getSQLForAlterTable(getAlterQuery(null, ukName, "remove"));
                            String addQuery = sqlGenerator.getSQLForAlterTable(getAlterQuery(ukdInMeta, null, "add"));
                            // On MSSQL without a unique index, the key is dropped as a constraint
                            // instead of through the generated remove SQL.
                            if (!isUniqueIndexSupported()) {
                                ConstraintHandler.dropUKConstraint(statement, "UVHValues", ukName);
                            } else {
                                dbAdapter.executeAndcheck(statement, removeQuery);
                            }
                            dbAdapter.executeAndcheck(statement, addQuery);
                            // Runs only after the new key has been added, so the metadata
                            // positions follow the key that now exists.
                            updatePositionInUKDefinition(ukdInMeta);
                        }
                    }
                }
            }
        }
        // Set after the loop whether or not any key was rebuilt; an exception thrown earlier
        // leaves it unset.
        StateKeeper.set("RECREATE_UK_FOR_UVHVALUES");
    }

    static Map<String, List<String>> getUKsInTable() throws Exception {
        Map<String, List<String>> uksInTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        // On postgres and kingbase, the metadata lookup uses the lower-case table name.
        String tableName = (dbName.equals("postgres") || dbName.equals("kingbase")) ? "UVHValues".toLowerCase(Locale.ENGLISH) : "UVHValues";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                ResultSet rs = conn.getMetaData().getIndexInfo(null, null, tableName, true, false);) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                // Rows with a null index name are skipped. The first row of an index starts its
                // column list, and later rows append to it.
                if (indexName != null && !uksInTable.containsKey(indexName)) {
                    List<String> ukCols = new ArrayList<String>();
                    ukCols.add(columnName);
                    uksInTable.put(indexName, ukCols);
                } else if (indexName != null) {
                    uksInTable.get(indexName).add(columnName);
                }
            }
        }
        return uksInTable;
    }

    private static boolean isUniqueIndexSupported() throws SQLException {
        RelationalAPI rAPI = RelationalAPI.getInstance();
        DBAdapter dbAdapter = rAPI.getDBAdapter();
        // Only mssql is checked; every other database reports support as true.
        if ((PersistenceInitializer.getConfigurationValue("DBName")).equals("mssql")) {
            try (Connection connection = rAPI.getConnection();
                    Statement stmt = connection.createStatement();) {
                return ((MssqlDBAdapter) dbAdapter).isUniqueIndexCreated(stmt, "SB_Applications", "SB_Applications_UK0");
            }
        }
        return true;
    }

    /**
     * Lets column names from JDBC and from metadata be compared regardless of case.
     */
    private static List<String> getValuesInLowerCase(List<String> ukCols) {
        return ukCols.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    private static AlterTableQuery getAlterQuery(UniqueKeyDefinition ukd, String ukName, String operation) throws Exception {
        AlterTableQuery atq = new AlterTableQueryImpl("UVHValues");
        // Any operation other than "remove" adds ukd; callers pass null for the argument the
        // chosen operation does not use.
        if (operation.equals("remove")) {
            atq.removeUniqueKey(ukName);
        } else {
            atq.addUniqueKey(ukd);
        }
        return atq;
    }

    private static void updatePositionInUKDefinition(UniqueKeyDefinition ukd) throws DataAccessException {
        DataObject constraintDO = getConstraintDO(ukd);
        // Rows come back sorted by COLUMN_ID ascending, so three rows get POSITION 1, 2 and 3 in
        // that order.
        if (constraintDO != null && !constraintDO.isEmpty()) {
            Iterator iterator = constraintDO.getRows("UniqueKeyDefinition");
            int i = 1;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("POSITION", i);
                constraintDO.updateRow(row);
                i++;
            }
        }
        LOGGER.log(Level.INFO, "ConstraintDO obtained during UVHValues Table UK cleanup :: {0}", constraintDO);
        // A non-null but empty DataObject is still passed to update.
        if (constraintDO != null) {
            DataAccess.update(constraintDO);
        }
    }

    private static DataObject getConstraintDO(UniqueKeyDefinition ukd) throws DataAccessException {
        // Joins UniqueKeyDefinition to ConstraintDefinition on UNIQUE_CONS_ID = CONSTRAINT_ID and
        // keeps only rows for the constraint named like ukd.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UniqueKeyDefinition"));
        sq.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "*"));
        sq.addJoin(new Join("UniqueKeyDefinition", "ConstraintDefinition", new String[]{"UNIQUE_CONS_ID"},
                new String[]{"CONSTRAINT_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), ukd.getName(),
                QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"), true));
        return DataAccess.get(sq);
    }

}

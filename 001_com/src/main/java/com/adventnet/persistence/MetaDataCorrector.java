/*
 * Removes unique keys that duplicate a table's primary key from the meta-data, and also from the
 * database when the constraint physically exists there. Duplicates are found by comparing column
 * lists. On postgres or kingbase with a composite primary key, the stored unique-key rows are read
 * as well. For each duplicate, isConstraintPresentInDB decides whether DDL is needed. Foreign keys
 * in child tables that reference the same columns are dropped before the unique key is removed and
 * re-added after it. On mssql, a plain UNIQUE constraint is dropped by direct SQL.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MetaDataCorrector {
	
	private static final Logger OUT = Logger.getLogger(MetaDataCorrector.class.getName());
	
	public static void removePrimaryKeyDuplicatingUniqueKeys(TableDefinition td) throws MetaDataException, QueryConstructionException, DataAccessException, SQLException {
		List<UniqueKeyDefinition> ukds = td.getUniqueKeys();
		// A table with no unique keys has nothing to compare against the primary key, so the
		// method returns at once.
		if (ukds == null) {
			return;
		}
		RelationalAPI rel = RelationalAPI.getInstance();
		DBAdapter dbAdapter = rel.getDBAdapter();
		String dbType = dbAdapter.getDBType();
		List<String> pkColumns = td.getPrimaryKey().getColumnList();
		// List.equals is order-sensitive: with primary key [A, B], a unique key on [A, B] is taken
		// here, but one on [B, A] is not.
		List<String> duplicateUKNames = ukds.stream().filter(ukd -> pkColumns.equals(ukd.getColumns())).map(UniqueKeyDefinition::getName).collect(Collectors.toList());
		// For composite primary keys on postgres or kingbase, a unique key whose definition lists
		// one primary-key column is also checked against the stored meta-data rows. columnRows
		// holds this table's ColumnDetails rows so each COLUMN_ID can be turned into a name.
		if((dbType.equalsIgnoreCase("postgres") || dbType.equalsIgnoreCase("kingbase")) && pkColumns.size() > 1) {
			List<String> tableNames = new ArrayList<>();
			tableNames.add("ColumnDetails");
			tableNames.add("TableDetails");
			SelectQuery sq1 = QueryConstructor.get(tableNames, new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), td.getTableName(), QueryConstants.EQUAL));
			DataObject columnRows = DataAccess.get(sq1);
			for (UniqueKeyDefinition uk : ukds) {
				if(uk.getColumns().size() == 1 && pkColumns.contains(uk.getColumns().get(0))) {
					tableNames = new ArrayList<>();
					tableNames.add("UniqueKeyDefinition");
					tableNames.add("ConstraintDefinition");
					SelectQuery sq = QueryConstructor.get(tableNames, new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), uk.getName(), QueryConstants.EQUAL));
					DataObject dobj = DataAccess.get(sq);
					// Only a constraint stored with more than one column row can match a composite
					// key. Its ids are resolved to names and compared as sets, so with primary key
					// [A, B], rows resolving to B and A count as a duplicate.
					if(dobj.size("UniqueKeyDefinition") > 1) {
						Iterator rows = dobj.getRows("UniqueKeyDefinition");
						List<String> ukColumnNames = new ArrayList<>();
						while(rows.hasNext()) {
							Row row = (Row) rows.next();
							Row columnRow = columnRows.getRow("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL));
							String columnName = (String) columnRow.get("COLUMN_NAME");
							ukColumnNames.add(columnName);

						}
						if(ukColumnNames.containsAll(pkColumns) && pkColumns.containsAll(ukColumnNames)) {
							duplicateUKNames.add(uk.getName());
						}
					}
				}
			}
		}
		// An alter query removing the unique key is built for each duplicate first; the checks
		// below decide whether it issues DDL.
		for (String ukName : duplicateUKNames) {
			OUT.log(Level.INFO, "Going to remove entry for Unique-key \"{0}\".\"{1}\" from meta-data cache and from meta-data table entry in DB, as it is duplicate of primary-key of table.", new Object[] {td.getTableName(), ukName});
			AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
			atq.removeUniqueKey(ukName); 
			// Checked against the live table through JDBC index info, because the meta-data can
			// list a constraint the table does not physically have.
			boolean isConstraintPresentInDB = isConstraintPresentInDB(td.getTableName(), ukName);
			List<ForeignKeyDefinition> referringFKsList = new ArrayList<ForeignKeyDefinition>();
			// Except on mysql, child-table foreign keys whose referenced columns match the unique
			// key's columns as a set are dropped here. They are kept in referringFKsList so they
			// can be re-created once the unique key is gone.
			if (!dbType.equals("mysql")) {
				if(isConstraintPresentInDB) {
					List list = MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName());
					if (list != null && !list.isEmpty()) {
						Iterator iter = list.iterator();
						while(iter.hasNext()) {
							ForeignKeyDefinition fdk = (ForeignKeyDefinition) iter.next();
							// Looked up from td before alterTable runs, while the unique key is
							// still part of the table definition.
							List<String> uniqueColumnName = td.getUniqueKeyDefinitionByName(ukName).getColumns();
							if(fdk.getFkRefColumns().containsAll(uniqueColumnName) && uniqueColumnName.containsAll(fdk.getFkRefColumns())) {
								referringFKsList.add(fdk);
							}
						}
					}
					for(ForeignKeyDefinition fkd : referringFKsList) {
						String fkName = fkd.getName();
						String tableName = fkd.childTableName();
						AlterTableQuery alter = new AlterTableQueryImpl(tableName);
						alter.removeForeignKey(fkName);
						DataAccess.alterTable(alter);
					}
				}
			}
			if(dbType.equalsIgnoreCase("mssql")){
				if(isConstraintPresentInDB){
					try(Connection c = rel.getConnection(); Statement st = c.createStatement()){
						// A unique index is left to the regular alter query. Only a UNIQUE
						// constraint is dropped here by direct SQL, and the alter query is then
						// marked non-executable so the drop is not issued a second time.
						if (!((MssqlDBAdapter)dbAdapter).isUniqueIndexCreated(st, td.getTableName(), ukName)) {
							OUT.log(Level.INFO, "Constraint present in DB as UNIQUE constraint. So, executing direct query to remove it.");
							dropUKConstraint(st, td.getTableName(), ukName, dbAdapter, dbAdapter.getSQLGenerator());
							atq.setIsExecutable(false);
						}
					}
				}
				else { // Remove the triggers for mssql if the constraint is not present in database
					UniqueKeyDefinition uk = td.getUniqueKeyDefinitionByName(ukName);
					// Only a unique key on a single nullable column leads to dropTriggerForUK;
					// other keys have no trigger removed.
					if(uk.getColumns().size() == 1){
						String ukColumnName = uk.getColumns().get(0);
						ColumnDefinition cd = td.getColumnDefinitionByName(ukColumnName);
						if (cd.isNullable()) {
							try (Connection c = rel.getConnection(); Statement st = c.createStatement()){
								ConstraintHandler.dropTriggerForUK(st, td.getTableName(), ukName);
							}
						}
					}
				}
			}
			// With no physical constraint, the alter query still goes to alterTable but is
			// non-executable, matching the log above that only the meta-data entry is removed.
			if (!isConstraintPresentInDB) {
				OUT.log(Level.INFO, "Constraint not present in DB.");
				atq.setIsExecutable(false);
			}
			DataAccess.alterTable(atq);
			// Foreign keys dropped earlier are re-added only after the unique key has been
			// removed. The list stays empty on mysql or when the constraint was absent.
			if (!dbType.equalsIgnoreCase("mysql")) {
				for(ForeignKeyDefinition fkd : referringFKsList) {
					String tableName = fkd.childTableName();
					AlterTableQuery alter = new AlterTableQueryImpl(tableName); 
					alter.addForeignKey(fkd);
					DataAccess.alterTable(alter);
				} 
			}
		}
	}

	private static void dropUKConstraint(Statement stmt, String tableName, String ukName, DBAdapter adapter, SQLGenerator gen) throws SQLException {
		// The table name goes through the SQL generator, while the constraint name is wrapped in
		// double quotes exactly as given.
		String query = "ALTER TABLE " + gen.getDBSpecificTableName(tableName) + " DROP " + " CONSTRAINT " + "\"" + ukName + "\"";
		OUT.log(Level.INFO, "Drop unique constraint sql is :: {0}", query);
		adapter.executeAndcheck(stmt, query);
	}

	/**
	 * Returns true when any unique index reported by DatabaseMetaData.getIndexInfo for the table
	 * has the given name, compared case-insensitively.
	 */
	private static boolean isConstraintPresentInDB(String tableName,String ukConstraintName) throws SQLException {
		RelationalAPI rel = RelationalAPI.getInstance();
		DBAdapter dbAdapter = rel.getDBAdapter();
		SQLGenerator sqlGen = dbAdapter.getSQLGenerator();
		String dbType = dbAdapter.getDBType();
		try(Connection c = rel.getConnection()) {
			DatabaseMetaData metaData = c.getMetaData();
			String dbSpecificTableName = tableName;
			// On postgres or kingbase, a name the generator leaves unchanged is lower-cased,
			// matching how those databases store unquoted identifiers. A name the generator
			// altered is used as returned.
			if (dbType.equalsIgnoreCase("postgres") || dbType.equalsIgnoreCase("kingbase")) {
				dbSpecificTableName = sqlGen.getDBSpecificTableName(tableName);
				if(dbSpecificTableName.equals(tableName)) {
					dbSpecificTableName = dbSpecificTableName.toLowerCase(Locale.ENGLISH);
				}
			}
			try (ResultSet rs = metaData.getIndexInfo(null, null, dbSpecificTableName, true, true)){
				while (rs.next()) {
					String constrintName = rs.getString("INDEX_NAME");
					// JDBC reports table statistics as rows with a null INDEX_NAME; on mssql these
					// rows are skipped before the comparison.
					if (dbType.equalsIgnoreCase("mssql") && constrintName == null) {
						continue;
					}
					if (constrintName.equalsIgnoreCase(ukConstraintName)) {
						return true;
					}
				} 
			}
		}
		return false;
	}
	
}

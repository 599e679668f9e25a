/*
 * On SQL Server, brings column types in the live database into line with the persistence metadata,
 * and on any other DBName it only logs before recording the state marker. start opens one shared
 * connection through initialize. If the default DB properties ask for it and the database is not
 * already converted, CHAR columns stored as VARCHAR or TEXT are altered to NCHAR. Then every TEXT
 * and NTEXT column gets a modify-column statement built from its metadata. The connection is
 * closed in a finally block. An optional SchemaChangeListener is handed template tables instead of
 * having their columns altered here.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PartitionKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.update.state.StateKeeper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one RelationalAPI and one Connection for the length of a start call, so the helper methods
 * below rely on initialize having run first.
 */
class DataTypeHandler
{
	private static final Logger LOGGER = Logger.getLogger(DataTypeHandler.class.getName());
	/**
	 * Set lazily by initialize; every SQL generator and DB adapter lookup in this class goes
	 * through it.
	 */
	private RelationalAPI relationalAPI = null;
	/**
	 * The single connection used for the INFORMATION_SCHEMA query, JDBC metadata lookups and
	 * archive-table alters; DataAccess.alterTable calls do not use it.
	 */
	private Connection con = null;
	/**
	 * Stays null unless a listener class was loaded; with null, template tables are passed over
	 * without any notification.
	 */
	private SchemaChangeListener schemaChangeListener = null;
	
	/**
	 * Loads the listener before the conversion so template tables found during it can be handed
	 * over; a load failure is only logged and the run continues without a listener.
	 */
	void start(String schemaChangeListener) throws SQLException, QueryConstructionException, MetaDataException, DataAccessException, CloneNotSupportedException {
		initializeSchemaChangeListener(schemaChangeListener);
		start();
	}
	
	/**
	 * Runs the whole conversion; any exception skips the state marker but the finally block still
	 * closes the connection.
	 */
	void start() throws SQLException, QueryConstructionException, MetaDataException, DataAccessException, CloneNotSupportedException
	{
		final String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		try
		{
			initialize();
			// Only the exact value "mssql" triggers conversion work; every other DBName falls
			// through to the log line and the state marker.
			if(dbName.equals("mssql"))
			{
				Properties dbProperties = PersistenceInitializer.getDefaultDBProps();
				// The property defaults to "false" when it is absent, so CHAR conversion is
				// opt-in.
				if(Boolean.parseBoolean(dbProperties.getProperty("treat.char.as.nchar", "false"))) {
					// Probing first keeps a second run from dropping and rebuilding keys and
					// indexes for columns that are already NVARCHAR.
					if(isCharColumnCreatedAsNCHAR())
					{
						LOGGER.log(Level.INFO, "CHAR columns were already created as NVARCHAR/NTEXT type column in DB.");
					}
					else
					{
						convertAllCHARColumnsAsNCHARColumns();
					}
				}
				else {
					LOGGER.log(Level.WARNING, "Since the property \"treat.char.as.nchar\" is set as false. CHAR to NCHAR type conversion of CHAR columns is skipped.");
				}
				// Runs whether or not the CHAR step ran or was skipped.
				convertTextDataType();
				LOGGER.log(Level.INFO, "NTEXT columns are converted to NVARCHAR(MAX) and TEXT columns are converted to VARCHAR(MAX)");
			}
			else
			{
				LOGGER.log(Level.INFO, "DB is not postgres neither mssql.");
			}
			// Reached on every DBName once the steps above finish without throwing.
			StateKeeper.set("CHAR_CONVERTED_TO_NCHAR");
		}
		finally
		{
			closeConnection();
		}
	}
	/**
	 * Builds raw SQL for an archive table, which has no metadata entry of its own, from the actual
	 * table's column definition. For a nullable column with no default the text is "ALTER TABLE
	 * <table>  ALTER COLUMN <column><type> ; ". The MssqlSQLGenerator cast holds because this runs
	 * only from the mssql branch of start.
	 */
	private String getModifyColumnSqlForArchivedTable(String archivedTableName, com.adventnet.db.persistence.metadata.ColumnDefinition cd) throws QueryConstructionException{
		StringBuilder query = new StringBuilder();
		SQLGenerator sqGen = relationalAPI.getDBAdapter().getSQLGenerator();
		query.append("ALTER TABLE ").append(sqGen.getDBSpecificTableName(archivedTableName)).append(" ");
		query.append(" ALTER COLUMN ");
		query.append(sqGen.getDBSpecificColumnName(cd.getColumnName()));
		query.append(sqGen.getDBDataType(cd));
		if(!cd.isNullable()) {
			query.append(" NOT NULL");
		}
		Object newDefVal=cd.getDefaultValue();
		if(null != newDefVal)
		{
			query.append(((MssqlSQLGenerator)sqGen).getDefaultValue(cd.getDataType(), newDefVal, cd));
		}
		query.append(" ; ");
		return query.toString();
	}
	/**
	 * Walks every TEXT or NTEXT column reported by INFORMATION_SCHEMA. A table known to the
	 * metadata is altered through an AlterTableQuery. A table unknown to it but found as an
	 * archive table is altered with raw SQL taken from the actual table's definition. Any other
	 * table is ignored. Missing metadata for a column throws IllegalArgumentException and stops
	 * the loop, and alters already executed are not undone.
	 */
	private void convertTextDataType() throws  MetaDataException, DataAccessException, SQLException, QueryConstructionException
	{
		final String sql = "SELECT table_name [Table Name], column_name [Column Name] FROM INFORMATION_SCHEMA.COLUMNS where DATA_TYPE = 'TEXT' OR DATA_TYPE = 'NTEXT' ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Records template tables already handed to the listener so it is notified once per table
		// even if the table has several TEXT columns.
		final List<String> templateTables = new ArrayList<>();
		try 
		{
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			String tableName = null, colName = null;
			TableDefinition td = null;
			ColumnDefinition cd = null;
			String alterSql = null,actualTableName=null;
			AlterTableQuery atq = null;
			while(rs.next()) 
			{
				tableName = rs.getString(1);
				colName = rs.getString(2);
				td =  MetaDataUtil.getTableDefinitionByName(tableName);
				
				if(td != null) {		
					final String tempTableName = td.getTableName();
					if(td.isTemplate() && !templateTables.contains(tempTableName)) {
						if(schemaChangeListener != null) {
							try {
								schemaChangeListener.handleDataTypeConversionForTemplateTables(td.getTableName());		
							} catch (Exception e) {
								LOGGER.log(Level.WARNING, e.getMessage(), e);
							}									
						}						
						templateTables.add(tempTableName);
						continue;
					}
					cd = td.getColumnDefinitionByName(colName);
					LOGGER.log(Level.INFO, "Going to change the datatype of column : {0} in the table: {1}", new Object[]{colName, tableName});	
					if(cd == null) {
						throw new IllegalArgumentException(
								"The column " + colName + " information is missing in the metadata of the table " + tableName);
					}
					
					atq = getATQForModifyColumn(tableName, cd);
					
					LOGGER.log(Level.INFO, "Going to execute the alter sql: {0}", getAlterQuey(atq));
					
					relationalAPI.getDBAdapter().alterTable(con, atq);
					
					LOGGER.log(Level.INFO, "Changed the datatype of column : {0} in the table: {1}", new Object[]{colName, tableName});
				}
				else
				{
					// Archive tables are resolved to their actual table because only the actual
					// table's definition holds the column types.
					if(TableArchiverUtil.isArchiveTableExists(tableName)) 
					{
						actualTableName = TableArchiverUtil.getActualTable(tableName);
						td =  MetaDataUtil.getTableDefinitionByName(actualTableName);
						if(td == null) 
						{
							throw new IllegalArgumentException(
									"Metadata of the table " + actualTableName + " is not present for the archieved table " + tableName);
						}
						
						cd=td.getColumnDefinitionByName(colName);
						LOGGER.log(Level.INFO, "Going to change the datatype of column : {0} in the table: {1}", new Object[]{colName, tableName});	
						if(cd == null) 
						{
							throw new IllegalArgumentException(
									"The column " + colName + " information is missing in the metadata of the table " + actualTableName);
						}
						alterSql = getModifyColumnSqlForArchivedTable(tableName, cd);
						LOGGER.log(Level.INFO, "The alter sql formed for archive table is {0}",alterSql);
						relationalAPI.execute(con, alterSql);
						LOGGER.log(Level.INFO, "Changed the column datatype of column : {0} in the table: {1}", new Object[]{colName, tableName});
					}
				}
							
			}
		}
		finally {
			if(rs != null)
				rs.close();
			if(pstmt != null)
				pstmt.close();			
		}
	}
	/**
	 * Every metadata CHAR column that the database holds as VARCHAR or TEXT is altered to NCHAR.
	 * Foreign keys and indexes on such a column are dropped first, because SQL Server refuses
	 * ALTER COLUMN on a column they use. The dropped definitions are collected in fks and
	 * del_indexes and recreated only after every table is done. Non-creatable tables are skipped,
	 * and template tables are only passed to the listener.
	 */
	private void convertAllCHARColumnsAsNCHARColumns() throws DataAccessException, MetaDataException, QueryConstructionException, SQLException, CloneNotSupportedException
	{
		List<String> sortedTableNames = getSortedTableNames();
		List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
		Map<String, List<IndexDefinition>> del_indexes = new HashMap<String, List<IndexDefinition>>();
		for(int i=sortedTableNames.size()-1; i>=0; i--) //Iterate reverse to handle the foreign keys
		{
			final String tableName = sortedTableNames.get(i);
			final TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			
			// ignore non creatable tables
			if(!td.creatable())
			{
				continue;
			}
			
			if(td.isTemplate()) {
				if(schemaChangeListener != null) {
					try {
						schemaChangeListener.handleDataTypeConversionForTemplateTables(td.getTableName());		
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, e.getMessage(), e);
					}			
				}
			} else {
				final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>(td.getColumnList());
				
				// A null set means the table is not partitioned, so no column is excluded.
				Set<String> partitionColumns = td.isPartitioned() ? getAllPartitionColumns(td) : null;
				
				for(ColumnDefinition cd : columns)
				{
					// partition columns are left unchanged
					if(partitionColumns != null && partitionColumns.stream().anyMatch(cd.getColumnName()::equalsIgnoreCase)) {
						continue;
					}
					// Queries JDBC metadata per column and throws IllegalArgumentException if the
					// column is absent from the database.
					String dbType = getDBType(tableName,cd.getColumnName());
					// A CHAR column the database already holds as NVARCHAR, for example, fails
					// this test and is left alone.
					if(cd.getDataType().equals("CHAR") && (dbType.equalsIgnoreCase("VARCHAR") || dbType.equalsIgnoreCase("TEXT")))
					{
						// Foreign keys in other tables that point at this column are dropped and
						// remembered for recreation.
						List<ForeignKeyDefinition> referringFKs = new ArrayList<ForeignKeyDefinition>(MetaDataUtil.getReferringForeignKeyDefinitions(tableName, cd.getColumnName()));
						for(ForeignKeyDefinition fk : referringFKs)
						{
							//Drop all the referring FKs
							fks.add(fk);
							AlterTableQuery atq = getATQForDropFK(fk);
							LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
							DataAccess.alterTable(atq);
						}
						// Then this table's own foreign keys whose child columns include the
						// column.
						referringFKs = new ArrayList<ForeignKeyDefinition>(td.getForeignKeyList());
						for(ForeignKeyDefinition fk : referringFKs)
						{
							if(fk.childColumnNames().contains(cd.getColumnName()))
							{
								//Drop the FKs of this table on the column
								fks.add(fk);
								AlterTableQuery atq = getATQForDropFK(fk);
								LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
								DataAccess.alterTable(atq);
							}
						}
						if(td.getIndexes() != null) {
							List<IndexDefinition> indexes = new ArrayList<IndexDefinition>(td.getIndexes());
							List<IndexDefinition> idxs = new ArrayList<IndexDefinition>();
							for(IndexDefinition idx : indexes)
							{
								if(idx.getColumns().contains(cd.getColumnName()))
								{
									idxs.add(idx);
									AlterTableQuery atq = getATQForDropIDX(tableName,idx);
									LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
									DataAccess.alterTable(atq);
								}
							}
							// Merges into any list already stored for the table, so indexes
							// dropped for several columns of one table are all recreated later.
							if(!idxs.isEmpty()) {
								if(!del_indexes.containsKey(tableName)) {
									del_indexes.put(tableName, idxs);
								}
								else {
									del_indexes.get(tableName).addAll(idxs);
								}
							}
						}
						
						// A clone keeps the table definition's own column object unchanged while
						// the data type is switched.
						ColumnDefinition newColDef = (ColumnDefinition) cd.clone();
						newColDef.setDataType("NCHAR");
						//Now alter the column
						AlterTableQuery atq = getATQForModifyColumn(tableName, newColDef);
						LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
						DataAccess.alterTable(atq);
						
						//Restore the CHAR type in the metadata without executing it in DB
						newColDef.setDataType("CHAR");
						AlterTableQuery atq2 = getATQForModifyColumn(tableName, newColDef);
						// The metadata goes back to CHAR but no SQL is sent, so the database keeps
						// the NCHAR type from the previous alter.
						atq2.setIsExecutable(false);
						LOGGER.log(Level.INFO, "Going to execute with IsExecutable as FALSE :: {0}", getAlterQuey(atq2));
						DataAccess.alterTable(atq2);
					}
					
				}				
			}
		}
		// Indexes and then foreign keys are rebuilt only after all tables are processed, so none
		// of them blocks a later ALTER COLUMN.
		for(String tableName : del_indexes.keySet()) {
			for(IndexDefinition idx : del_indexes.get(tableName)) {	
				AlterTableQuery atq = getATQForAddIDX(tableName, idx);
				LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
				DataAccess.alterTable(atq);
			}
		}
		for(ForeignKeyDefinition fk : fks)
		{
			AlterTableQuery atq = getATQForAddFK(fk);
			LOGGER.log(Level.INFO, "Going to execute :: {0}", getAlterQuey(atq));
			DataAccess.alterTable(atq);
		}
	}

	/**
	 * Follows the sub-partition chain to its end. A partition key on A with a sub-partition on B
	 * yields {A, B}, which the caller matches against column names ignoring case.
	 */
	private static Set<String> getAllPartitionColumns(TableDefinition td) {
		Set<String> partitionColumns = new HashSet<>();
		
		PartitionKeyDefinition pkd = td.getPartitionKeyDefinition();
		
		while(pkd!=null) {
			partitionColumns.addAll(pkd.partitionColumnNames());
			pkd=pkd.subPartitionKeyDefinition();
		}
		return partitionColumns;
	}

	/**
	 * Renders the query to SQL only so it can be logged before execution.
	 */
	private String getAlterQuey(AlterTableQuery alterTableQuery) throws QueryConstructionException, SQLException{
		return relationalAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(alterTableQuery);
	}

	/**
	 * The drop is issued on the slave table because the foreign key constraint belongs to the
	 * referencing table.
	 */
	private static AlterTableQuery getATQForDropFK(ForeignKeyDefinition fk) throws QueryConstructionException
	{
		AlterTableQuery atq = new com.adventnet.ds.query.AlterTableQueryImpl(fk.getSlaveTableName());
		atq.removeForeignKey(fk.getName());
		return atq;
	}
	private static AlterTableQuery getATQForAddFK (ForeignKeyDefinition fk) throws QueryConstructionException
	{
		AlterTableQuery atq = new com.adventnet.ds.query.AlterTableQueryImpl(fk.getSlaveTableName());
		atq.addForeignKey(fk);
		return atq;
	}

	/**
	 * Recreates an index from the IndexDefinition captured before it was dropped.
	 */
	private static AlterTableQuery getATQForAddIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
		AlterTableQuery atq = new com.adventnet.ds.query.AlterTableQueryImpl(tableName);
		atq.addIndex(id);
                return atq;

	}
	private static AlterTableQuery getATQForDropIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
		AlterTableQuery atq = new com.adventnet.ds.query.AlterTableQueryImpl(tableName);
		atq.dropIndex(id.getName());
                return atq;
	}

    /**
     * If the SQL generator returns the name unchanged, the lookup uses the lower-cased name, so
     * "SeqGenState" is searched as "seqgenstate". Otherwise the name is used as given. Null
     * catalog, schema and column patterns return every column of every matching table.
     */
    private ResultSet getTableMetaData(String tableName) throws SQLException
    {
        DatabaseMetaData databaseMetaData = con.getMetaData();
        String dbSpecificTableName = relationalAPI.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
        if(dbSpecificTableName.equals(tableName))
        {
            //Use lower case
            return databaseMetaData.getColumns(null, null, tableName.toLowerCase(Locale.ENGLISH), null);
        }
        return databaseMetaData.getColumns(null, null, tableName, null);
    }
	
    /**
     * Returns true only when SEQNAME is found and its TYPE_NAME equals NVARCHAR ignoring case. A
     * missing table or column gives false.
     */
    private boolean isCharColumnCreatedAsNCHAR()  throws SQLException
    {
        ResultSet tableMetaData = null;
        try
        {
            //The DB type of SeqGenState.SEQNAME tells whether CHAR columns were created as NVARCHAR
            tableMetaData = getTableMetaData("SeqGenState");
            while (tableMetaData.next()) {
                if(tableMetaData.getString("COLUMN_NAME").equals("SEQNAME"))
                {
                    String columnType = tableMetaData.getString("TYPE_NAME");
                    LOGGER.log(Level.INFO, "Type returned from DBMS :: {0}",columnType);
                    return columnType.equalsIgnoreCase("NVARCHAR");
                }
            }
            return false;
        }
        finally
        {
            if(tableMetaData != null)
            {
                tableMetaData.close();
            }
        }
    }
    
    /**
     * Returns the first column whose name matches ignoring case, as the raw JDBC TYPE_NAME, which
     * the caller compares ignoring case. No match throws IllegalArgumentException.
     */
    private String getDBType(String tableName,String colName) throws SQLException
    {
        ResultSet tableMetaData = null;
        try
        {
            tableMetaData = getTableMetaData(tableName);
            while (tableMetaData.next()) {
                if(tableMetaData.getString("COLUMN_NAME").equalsIgnoreCase(colName))
                {
                   return tableMetaData.getString("TYPE_NAME");
                }
            }
            throw new IllegalArgumentException("Either the table \""+tableName+"\" or the column \""+tableName+"\".\""+colName+"\" is missing in DB.");
        }
        finally
        {
            if(tableMetaData != null)
            {
                tableMetaData.close();
            }
        }
    }

    /**
     * Calling it again reuses the existing API instance and connection instead of opening another.
     */
    private void initialize() throws SQLException {
        if(relationalAPI == null)
        {
            relationalAPI = RelationalAPI.getInstance();
        }
        if (con == null) {
            con = relationalAPI.getConnection();
        }
    }
    
    private void closeConnection() throws SQLException {
        if(con != null) {
            con.close();
        }
    }
    
	/**
	 * Dynamic columns need modifyDynamicColumn, and every other column takes the ordinary
	 * modifyColumn path.
	 */
	private static AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition columnDefinition) throws QueryConstructionException
	{
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);

		if(columnDefinition.isDynamic()) {
			atq.modifyDynamicColumn(columnDefinition.getColumnName(), columnDefinition );
		}
		else {
			atq.modifyColumn(columnDefinition.getColumnName(), columnDefinition );
		}

		return  atq;
	}
	
	/**
	 * Names come back in the order PersistenceUtil.sortTables gives, and
	 * convertAllCHARColumnsAsNCHARColumns walks that order from the end.
	 */
	private static List<String> getSortedTableNames() throws MetaDataException, DataAccessException
	{
		List<TableDefinition> tables = MetaDataUtil.getTableDefinitions();
		List<String> tableNames = new ArrayList<String>(tables.size());
		for(TableDefinition td : tables)
		{
			tableNames.add(td.getTableName());
		}
		return PersistenceUtil.sortTables(tableNames);
	}
	
	/**
	 * A null or blank name leaves the listener null. Otherwise the class is loaded through the
	 * thread's context class loader and built with its no-argument constructor. Any failure,
	 * including a class that is not a SchemaChangeListener, is logged and leaves the listener
	 * null.
	 */
	private void initializeSchemaChangeListener(String schemaChangeListenerName) {    	
    	try {
    		if(schemaChangeListenerName != null && !schemaChangeListenerName.trim().isEmpty()) {
        		schemaChangeListener = (SchemaChangeListener) Thread.currentThread().getContextClassLoader().loadClass(schemaChangeListenerName).newInstance();
        	}
    	} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Some exception occurred while initializing schemachange listener", e);
		}
    }

}

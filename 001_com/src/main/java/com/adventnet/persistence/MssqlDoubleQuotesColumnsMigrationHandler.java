/*
 * Strips surrounding double quotes from column names stored in the ColumnDetails meta-data table
 * on mssql, renames the matching columns in each TableDefinition, and can undo both steps.
 * migrateColumnNames renames in the database first and uses the old names the UPDATE returns to
 * find each column's table before renaming the definitions. Each step records what it changed as
 * one key of a single-line JSON object in FILE, written even when the step fails partway.
 * revertColumnNames reads those keys back and applies the reverse renames.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MssqlDoubleQuotesColumnsMigrationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(MssqlDoubleQuotesColumnsMigrationHandler.class.getName());

	/**
	 * First line holds one JSON object: RENAMED_COLUMN_NAMES maps column id to the quoted name,
	 * and RENAMED_COLUMN_TABLE_NAMES maps table name to its quoted column names.
	 */
	private static final File FILE = Paths.get(UpdateManagerUtil.getBackUpDir(), "mssqlMigratedColumnDetails.txt").toFile();
	private static final String RENAMED_COLUMN_NAMES = "RenamedColumnNames";
	private static final String RENAMED_COLUMN_TABLE_NAMES = "RenamedColumnTableNames";

	/**
	 * To remove double quotes from the column name
	 * @param colName String
	 * @return String
	 */
	private static String getColumnNameWithoutQuotes(String colName) {
		// For example, "NAME" with its quotes becomes NAME; a name that does not both start and
		// end with a quote is returned unchanged.
		if(colName.startsWith("\"") && colName.endsWith("\"")) {
			return colName.substring(1, colName.length()-1);
		}
		return colName;
	}

	/**
	 * Get the table names for columns from the database
	 * @param colIdVsColName Map<Integer, String>
	 * @return Map<String, List<String>>
	 * @throws Exception
	 */
	private static Map<String, List<String>> getTableDetailsFromDB(Map<Integer, String> colIdVsColName) throws Exception {
		Map<String, List<String>> tableVsColumn = new HashMap<>();
		for(Map.Entry<Integer, String> entry : colIdVsColName.entrySet()) {
			// Each column id runs its own query on a fresh connection. Columns sharing a table are
			// grouped under that table's name, and an id yielding no row is left out.
			String query = "SELECT B.TABLE_NAME FROM ColumnDetails AS A "+
					"LEFT JOIN "+
					"TableDetails AS B "+
					"ON A.TABLE_ID=B.TABLE_ID "+
					"WHERE A.COLUMN_ID=?";
			int columnId = entry.getKey();
			String columnName = entry.getValue();
			try(
					Connection conn = RelationalAPI.getInstance().getConnection();
					DataSet ds = RelationalAPI.getInstance().executeQuery(conn, query, new Object[] {columnId});
					) {
				if(ds.next()) {
					String tableName =  ds.getValue(1).toString();
					if(tableVsColumn.get(tableName) == null) {
						tableVsColumn.put(tableName, new ArrayList<>());
					}
					tableVsColumn.get(tableName).add(columnName);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Problem while fetching table names for column {0} from the database.", MssqlDoubleQuotesColumnsMigrationHandler.getColumnNameWithoutQuotes(columnName));
				// Rethrown after logging, so one failed lookup stops the migration before any
				// table definition is renamed.
				throw e;
			}
		}
		return tableVsColumn;
	}

	/**
	 * Rename columns in the database
	 * @param file File
	 * @return Map<Integer, String>
	 * @throws Exception
	 */
	private static Map<Integer, String> renameColumnsInDB(File file) throws Exception {
		Map<Integer, String> renamedColIdVsColNameData = new HashMap<>();
		// One statement both renames and reports. SUBSTRING from position 2 for LEN-2 characters
		// drops the first and last character, so "AB" of length 4 becomes AB. OUTPUT returns each
		// row's id with its pre-update name taken from DELETED.
		String updateSql = "UPDATE ColumnDetails SET COLUMN_NAME=SUBSTRING(COLUMN_NAME,2, (LEN(COLUMN_NAME)-2)) OUTPUT INSERTED.COLUMN_ID , DELETED.COLUMN_NAME WHERE COLUMN_NAME LIKE '\"%\"'";
		try(
				Connection conn = RelationalAPI.getInstance().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet result = stmt.executeQuery(updateSql);)
		{
			while (result.next()) {
				int columnId = result.getInt("COLUMN_ID");
				String colName = result.getString("COLUMN_NAME");
				renamedColIdVsColNameData.put(columnId, colName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while renaming columns in ColumnDetails.");
			throw e;
		} finally {
			// Written in finally, so rows read before a failure are still recorded for revert.
			writeToFile(file, RENAMED_COLUMN_NAMES, renamedColIdVsColNameData);
		}
		return renamedColIdVsColNameData;
	}

	/**
	 * Revert column names in the database
	 * @param colIdVsColName Map<Integer, String>
	 * @throws Exception
	 */
	private static void revertColumnsInDB(Map<Integer, String> colIdVsColName) throws Exception {
		// All rows are updated on one connection, each getting back the quoted name kept in the
		// file. On failure, the column being processed is logged and the exception rethrown,
		// leaving later entries unreverted.
		String query = "UPDATE ColumnDetails SET COLUMN_NAME=? WHERE COLUMN_ID=?";
		Connection conn = null;
		String colName = null;
		int colId = 0;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			for(Map.Entry<Integer, String> entry : colIdVsColName.entrySet()) {
				colId = entry.getKey();
				colName = entry.getValue();
				RelationalAPI.getInstance().execute(conn, query, new Object[] {colName, colId});
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while reverting column {0} with id {1} in ColumnDetails.", new Object[] {MssqlDoubleQuotesColumnsMigrationHandler.getColumnNameWithoutQuotes(colName),colId});
			throw e;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Renaming columns in the table definition of the tables
	 * @param tableVsCol Map<String, List<String>>
	 * @param file File
	 * @param isRevert boolean
	 * @throws Exception
	 */
	private static void renameColumnsInTableDefinition(Map<String, List<String>> tableVsCol, File file, boolean isRevert) throws Exception {
		// Holds the last table and column attempted so both catch blocks can name them.
		String tabName = null;
		String oldColName = null;
		String newColName = null;
		Map<String, List<String>> renamedTabVsColData = new HashMap<>();
		try {
			for(Map.Entry<String, List<String>> entry : tableVsCol.entrySet()) {
				tabName = entry.getKey();
				TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tabName);
				List<String> colNames = entry.getValue();
				List<String> renamedColList = new ArrayList<>();
				try {
					for(String colName : colNames) {
						// On revert, the current unquoted name is derived from the stored quoted
						// name and renamed back. renamedColList stays empty here, and the null
						// file passed on revert skips the final write.
						if(isRevert) {
							oldColName = getColumnNameWithoutQuotes(colName); //oldColName does not have double quotes
							newColName = colName; //newColName has double quotes
							tabDef.renameColumn(oldColName, newColName);
						} else {
							oldColName = colName; //oldColName has double quotes
							newColName = getColumnNameWithoutQuotes(colName); //newColName does not have double quotes
							tabDef.renameColumn(oldColName, newColName);
							// Added only after renameColumn succeeds, so after a failure the list
							// holds just the columns actually changed.
							renamedColList.add(oldColName);
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Problem while renaming column {0} to {1} in Table Definition for {2}.", new Object[] {oldColName, newColName, tabName});
					throw e;
				} finally {
					// Stored in finally, so a table whose loop failed partway still records its
					// completed renames.
					renamedTabVsColData.put(tabName, renamedColList);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while renaming column {0} to {1} in Table Definition for {2}.", new Object[] {oldColName, newColName, tabName});
			throw e;
		} finally {
			writeToFile(file, RENAMED_COLUMN_TABLE_NAMES, renamedTabVsColData);
		}
	}

	/**
	 * To convert the JSONArray into the List of String
	 * @param jsonArray JSONArray
	 * @return List<String>
	 */
	private static List<String> jsonArrayToList(JSONArray jsonArray) {
		List<String> lst = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			lst.add(jsonArray.getString(i));
		}
		return lst;
	}

	/**
	 * Get the data from the file according to the key
	 * @param file File
	 * @param keyword String
	 * @return Map
	 * @throws Exception
	 */
	private static Map getMigratedData(File file, String keyword) throws Exception {
		// Keys are column ids parsed to Integer for RENAMED_COLUMN_NAMES, or table names mapped to
		// column lists for RENAMED_COLUMN_TABLE_NAMES.
		Map<Object, Object> dataMap = new HashMap<>();
		try {
			JSONObject fileData = new JSONObject(readFromFile(file));
			JSONObject jsonObj = fileData.getJSONObject(keyword);
			Iterator<String> iterator = jsonObj.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if (keyword.equals(RENAMED_COLUMN_NAMES)) {
					dataMap.put(Integer.parseInt(key), jsonObj.getString(key));
				}
				else if (keyword.equals(RENAMED_COLUMN_TABLE_NAMES)) {
					dataMap.put(key, jsonArrayToList(jsonObj.getJSONArray(key)));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot get {0} from the file. Either there is no data or file content is not in correct JSON format.", keyword);
			LOGGER.log(Level.WARNING, "ERROR :: {0}", e);
		}
		return dataMap;
	}

	public static void migrateColumnNames() throws Exception{
		// Order matters: the database update supplies the ids and quoted names that the table
		// lookup and definition renames depend on.
		Map<Integer, String> columnIdVsColumnName = renameColumnsInDB(FILE);
		renameColumnsInTableDefinition(getTableDetailsFromDB(columnIdVsColumnName), FILE, false);
	}

	public static void revertColumnNames() throws Exception{
		// Database names are restored first, then table definitions from the second key.
		Map<Integer, String> migratedColumnDetails = getMigratedData(FILE, RENAMED_COLUMN_NAMES);
		if (migratedColumnDetails != null) {
			revertColumnsInDB(migratedColumnDetails);
		}
		Map<String, List<String>> migratedTableDetails = getMigratedData(FILE, RENAMED_COLUMN_TABLE_NAMES);
		if (migratedTableDetails != null) {
			renameColumnsInTableDefinition(migratedTableDetails, null, true);
		}
	}

	/**
	 * To read the first line of the file and return it as the file content
	 * @param file
	 * @return String
	 * @throws IOException
	 */
	private static String readFromFile(File file) throws IOException{
		// Reading only the first line suffices because writeToFile writes the JSON object on one
		// line.
		String fileContent = "";
		if (file != null && file.exists()) {
			try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)){
				fileContent = br.readLine();
			}
		}
		return fileContent;
	}

	/**
	 * To add the key, value pair in the file
	 * @param file File
	 * @param key String
	 * @param value Object
	 * @throws IOException
	 */
	private static void writeToFile(File file, String key, Object value) throws IOException {
		// Merges rather than overwrites: the existing object is read, the key added or replaced,
		// and the whole object rewritten, so migration's two keys end up side by side.
		if (file != null) {
			JSONObject fileContent = new JSONObject();
			String fromFile = readFromFile(file);
			if(fromFile!= null && !fromFile.trim().isEmpty()){
				fileContent = new JSONObject(fromFile);
			}
			fileContent.put(key, value);
			try(FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(fileContent.toString());
			}
		}
	}
}

/*
 * Finds and repairs tables whose unique-value-generated columns already hold values beyond the
 * CURRENTBATCHEND stored for their generator in SeqGenState. The lookup methods scan each given
 * table, or every table the database adapter lists, and build a map of table name to a JSONArray
 * of diff objects. resolveIncorrectUVHValues takes such a map and raises each affected generator's
 * CURRENTBATCHEND. The Relational API must already be initialized, or the scan throws.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncorrectUVHValuesChecker {

  private static final Logger LOGGER = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());

  /**
   * A null or empty list gives an empty map. Tables with no findings get no key. Because the map
   * is case-insensitive, names that differ only in case share one entry.
   */
  public static Map<String, JSONArray> getIncorrectUVHValues(List<String> tableNamesWithUVHColumns) throws Exception {
    Map<String, JSONArray> incorrectUVHMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    if(Objects.isNull(tableNamesWithUVHColumns) || tableNamesWithUVHColumns.isEmpty()) {
      LOGGER.info("The tables list should not be null/empty.");
      return incorrectUVHMap;
    }

    for(String tableName:tableNamesWithUVHColumns){
      JSONArray diffArray = getIncorrectUVHValues(tableName);
      for(Object jsonObject : diffArray){
        if(!incorrectUVHMap.containsKey(tableName)){
          JSONArray jsonArray = new JSONArray();
          jsonArray.put(jsonObject);
          incorrectUVHMap.put(tableName,jsonArray);
        }
        else{
          incorrectUVHMap.get(tableName).put(jsonObject);
        }
      }
    }
    return incorrectUVHMap;
  }

  /**
   * Table names come from the adapter's getTableNamesLike with null name arguments. The connection
   * is closed once the list is read, and each later MAX query opens its own connection.
   */
  public static Map<String, JSONArray> getIncorrectUVHValues() throws Exception {
    checkRelationalAPIInitialization();
    try(Connection con = RelationalAPI.getInstance().getConnection()){
      return getIncorrectUVHValues(RelationalAPI.getInstance().getDBAdapter().getTableNamesLike(con, null, null));
    }
  }

  private static void checkRelationalAPIInitialization() throws Exception {
    if(Objects.isNull(RelationalAPI.getInstance())){
      throw new Exception("Relational API should be initialized.");
    }
  }

  /**
   * Each diff object leads to one SeqGenState update, matched on SEQNAME by generator name. A null
   * or empty map is a no-op. Updates are issued one at a time, and an exception stops the loop and
   * propagates.
   */
  public static void resolveIncorrectUVHValues(Map<String, JSONArray> tableNameVsDiffArray) throws Exception{
    if(Objects.isNull(tableNameVsDiffArray)||tableNameVsDiffArray.isEmpty()) {
      return ;
    }
    for(String key:tableNameVsDiffArray.keySet()){
      JSONArray diffArray = tableNameVsDiffArray.get(key);
      for(Object jsonObject : diffArray){
        JSONObject jsonObject1 = (JSONObject) jsonObject;
        if(Objects.nonNull(jsonObject1)){
          String generatorName = getGeneratorName(jsonObject1);
          if(Objects.nonNull(generatorName)) {
            UpdateQuery uq = new UpdateQueryImpl("SeqGenState");
            uq.setUpdateColumn("CURRENTBATCHEND", getBatchEndValue(jsonObject1));
            uq.setCriteria(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), generatorName, QueryConstants.EQUAL));
            DataAccess.update(uq);
          }
        }
      }
    }
  }

  /**
   * SeqGenState itself and names without a table definition give an empty array. A column is
   * reported only when its maximum is strictly greater than CURRENTBATCHEND; a generator with no
   * SeqGenState row is skipped.
   */
  private static JSONArray getIncorrectUVHValues(String tableName) throws Exception {
    String seqGenState = "SeqGenState";
    JSONArray diffArray = new JSONArray();
    if (tableName.equals(seqGenState)) {
      return diffArray;
    }
    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
    if (tableDef == null) {
      return diffArray;
    }
    List<ColumnDefinition> uvhCols = getUVHCols(tableDef);
    for (ColumnDefinition cd : uvhCols) {
      String colName = cd.getColumnName();
      long genValueInTable = getMaxValue(tableName, colName);
      DataObject sequenceGenDO = DataAccess.get(seqGenState, new Criteria(Column.getColumn(seqGenState, "SEQNAME"), cd.getUniqueValueGeneration().getGeneratorName(), QueryConstants.EQUAL));
      if (!sequenceGenDO.isEmpty()) {
        long batchValue = sequenceGenDO.getRow(seqGenState).getLong("CURRENTBATCHEND");
        if (genValueInTable > batchValue) {
          // Keys and values are paired by position, so both arrays must keep the same order and
          // length.
          JSONObject diffObject = getDiff(new Object[]{"moduleName","tableName", "diffType", "columnName","maxValue","batchEndValue"}, new Object[]{tableDef.getModuleName(),tableName, "incorrect_uvh_values", colName,genValueInTable, batchValue});
          diffArray.put(diffObject);
        }
      }
    }
    return diffArray;
  }

  /**
   * The sum reduces to maxValue plus the batch size. For example, batchEndValue 500, maxValue 820
   * and batch size 300 give 500 + 320 + 300 = 1120.
   */
  private static long getBatchEndValue(JSONObject jsonObject) {
    long batchEndValue = jsonObject.getLong("batchEndValue");
    batchEndValue += (jsonObject.getLong("maxValue") - jsonObject.getLong("batchEndValue"))+getDefaultBatchEndValue();
    return batchEndValue;
  }

  /**
   * Reads the SeqGenBatchSize setting and falls back to 300; a non-numeric value throws
   * NumberFormatException.
   */
  private static long getDefaultBatchEndValue() {
    String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
    return seqGenBatchSize!= null ?Long.parseLong(seqGenBatchSize) : 300;
  }

  /**
   * The stored names are first turned back into their defined table and column names, because the
   * generator is read from the table definition.
   */
  private static String getGeneratorName(JSONObject jsonObject) throws Exception {
    if(Objects.nonNull(jsonObject)) {
      String definedTableName = MetaDataUtil.getDefinedTableName(jsonObject.getString("tableName"));
      String definedColumnName = MetaDataUtil.getDefinedColumnName(definedTableName, jsonObject.getString("columnName"));
      return MetaDataUtil.getTableDefinitionByName(definedTableName).getColumnDefinitionByName(definedColumnName).getUniqueValueGeneration().getGeneratorName();
    }
    return "";
  }

  /**
   * Keeps, in column-list order, only the columns that have a UniqueValueGeneration.
   */
  private static List<ColumnDefinition> getUVHCols(TableDefinition tableDef) {
    List<ColumnDefinition> uvhCols = new ArrayList<>();
    List cols = tableDef.getColumnList();
    for (Object c : cols) {
      ColumnDefinition cd = (ColumnDefinition) c;
      if (cd.getUniqueValueGeneration() != null) {
        uvhCols.add(cd);
      }
    }
    return uvhCols;
  }

  /**
   * Runs SELECT MAX(column) on its own connection and returns 0 when the result has no rows.
   */
  private static long getMaxValue(String tableName, String columnName) throws Exception {
    checkRelationalAPIInitialization();
    SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
    query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
    try(Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = execute(query, con)){
      if (ds.next()) {
        // The maximum of an empty table is NULL: no value yet.
        return Objects.requireNonNullElse(ds.getAsLong(1), 0L);
      }
    }
    return 0;
  }

  private static DataSet execute(Query query, Connection con) throws Exception {
    checkRelationalAPIInitialization();
    return RelationalAPI.getInstance().executeQuery(query, con);
  }

  /**
   * Arrays of different lengths give an empty object instead of an error.
   */
  private static JSONObject getDiff(Object[] keys, Object[] values)throws JSONException {
    JSONObject diffObject = new JSONObject();
    if(keys.length == values.length){
      for(int i=0;i<keys.length;i++){
        diffObject.put(keys[i].toString(),values[i]);
      }
    }
    return diffObject;
  }
}

/*
 * Extends the Postgres SQL generator in two ways: it wraps values of encrypted columns in encrypt
 * and decrypt SQL function calls that carry a key from PMPAPI, and it narrows select, update and
 * delete statements to the current organization's id range. The scoping runs only when the
 * thread-local client-call flag is set and the skip-organization flag is not "true". It finds the
 * filter column in a static map from table name to column, which is filled lazily from MSPUtil. It
 * then builds a BETWEEN criteria from the organization's id range, ANDs it into the caller's
 * criteria and hands off to the parent generator.
 */
package com.adventnet.passtrix.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.organization.OrganizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PMPPGSQLGenerator extends PostgresSQLGenerator {
    private static final Logger LOG = Logger.getLogger(PMPPGSQLGenerator.class.getName());
    
    /**
     * Maps each organization-segregated table name to the column holding its id; one map shared by
     * all instances and threads, loaded from MSPUtil when it is null or empty.
     */
    private static Hashtable<String, String> tabNameVsId = null;
    
    public String getDBSpecificEncryptionString(Column column, String value) {
        if (column.isEncrypted()) {
            String dataType = column.getDefinition().getDataType();
            // A data type registered with DataTypeManager that has no base type produces its own
            // encryption SQL; a registered type with a base type falls through and is encrypted as
            // that base type.
            if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() == null) {
                return DataTypeManager.getDataTypeDefinition(column.getDataType()).getDTSQLGenerator(dbType).getDTSpecificEncryptionString(column, value);
            }
            else if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() != null){
                dataType = DataTypeManager.getDataTypeDefinition(dataType).getBaseType();
            }
            // SBLOB values use the bytea variant and get a ::BYTEA cast, while every other type
            // uses the text variant; the key goes in as the second, quoted argument, followed by
            // the s2k and cipher options string.
            String encryptFunctionName = ("SBLOB".equals(dataType) ? "pgp_sym_encrypt_bytea" : "pgp_sym_encrypt");
            return (new StringBuilder()).append(encryptFunctionName).append("(").append(value).append("SBLOB".equals(dataType) ? "::BYTEA" : "").append(",'").append(PMPAPI.getSecureKey(value, 3)).append("','s2k-mode=1").append(", cipher-algo=aes256").append("')").toString();
        }
        return value;
    }

    public String getDBSpecificDecryptionString(Column column, String value) {
        if (column.isEncrypted()) {
            String dataType = column.getDefinition().getDataType();
            if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() == null) {
                return DataTypeManager.getDataTypeDefinition(column.getDataType()).getDTSQLGenerator(dbType).getDTSpecificDecryptionString(column, value);
            }
            else if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() != null){
                dataType = DataTypeManager.getDataTypeDefinition(dataType).getBaseType();
            }
            // Decryption calls decryptsblob or decryptschar, chosen by the same SBLOB test as on
            // the encrypt side, with the key as a quoted literal.
            String encryptFunctionName = (dataType.equals("SBLOB") ? "decryptsblob" : "decryptschar");
            return encryptFunctionName + "(" + value + ",'" + PMPAPI.getSecureKey(value, 3) + "')";
        }
        return value;
        }
    
    /**
     * Works like the column-based decryption but from a bare data type name; a custom type is
     * given null as its column, and only the literal name SBLOB selects decryptsblob here.
     */
    public String getDecryptSQL(String value, String dataType) {
        if(DataTypeManager.isDataTypeSupported(dataType) && DataTypeManager.getDataTypeDefinition(dataType).getBaseType() == null) {
            return DataTypeManager.getDataTypeDefinition(dataType).getDTSQLGenerator(dbType).getDTSpecificDecryptionString(null, value);
        }
        String encryptFunctionName = ("SBLOB".equals(dataType) ? "decryptsblob" : "decryptschar");
        return (encryptFunctionName + "(" +  value + ",'"+PMPAPI.getSecureKey(value, 3)+"')");
    }

    public String getSQLWithHiddenEncryptionKey(String query) {
		// Only SQL that calls one of these encrypt or decrypt functions can carry the key, so any
		// other text is returned unchanged.
		if (query.contains("pgp_sym_encrypt")
				|| query.contains("pgp_sym_decrypt")
				|| query.contains("decryptschar")
				|| query.contains("decryptsblob")) {
			String key = PMPAPI.getSecureKey(null, 3);
			// String.replace swaps every quoted occurrence of the key for '****'; a null key
			// leaves the text as it is.
			if ((key != null) && query.contains('\'' + key + '\'')) {
				query = query.replace('\'' + key + '\'', "'****'");
			}
		}
		return query;
	}
    
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        boolean isOrgBasedScope = false;
        Criteria orgBasedCrit = null;
        try {
            String isClientCall = PMPThreadLocal.getIsClientCall();
    
            // Without the client-call flag the query is generated unscoped, and the same happens
            // whenever the skip-organization flag is "true".
            if(isClientCall == null) {
                return super.getSQLForSelect(query);
            }
        String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter();
        if(skipOrgFilter != null && skipOrgFilter.equals("true")){
           return super.getSQLForSelect(query);
        }
    
        // Filled on first need, and again whenever it comes back empty.
        if(tabNameVsId == null || tabNameVsId.isEmpty() || tabNameVsId.size() == 0){
            tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId(); 
        }
        if(query instanceof SelectQuery){
            List<String> tableNames = new ArrayList<>();
            Long orgId = null;
            SelectQuery sq = (SelectQuery)query;
            List tableList = sq.getTableList();
            //The table list may have more than one table. Only the first table that is segregated by organization is considered here.
            Iterator itr = tableList.iterator();
            // Table names are collected as the loop goes, so the usergroup check below sees only
            // tables up to and including the matched one.
            while(itr.hasNext()){
                Table tbl = (Table) itr.next();
                String tableName = tbl.getTableName();
                tableNames.add(tableName);
                String tableAlias = tbl.getTableAlias();
                if(tabNameVsId.containsKey(tableName)){
                    orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
					isOrgBasedScope = true;
					String colName = tabNameVsId.get(tableName);
					// The column is qualified by the table alias, so the filter binds to the
					// aliased table in the query.
					Column column = Column.getColumn(tableAlias, colName);
					HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
					// The array found for orgId in the range map supplies the two BETWEEN bounds.
					Long[] id = (Long[]) orgIdRangeMap.get(orgId);
					orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
					// When the matched column is Ptrx_UserGroup.USERGROUPID and Ptrx_OrgUserGroup
					// appears at or before it in the table list, rows in the MSP organization's id
					// range are also let through by an OR.
					if (orgBasedCrit != null && orgBasedCrit.getColumn().toString().contains("Ptrx_UserGroup.USERGROUPID") && tableNames.contains("Ptrx_OrgUserGroup")) {
						Long[] mspIdRange = MSPUtil.getIdRangeForOrg(MSPUtil.getMSPOrgId());
						Criteria mspOrgBasedCrit = new Criteria(column, mspIdRange, QueryConstants.BETWEEN);
						orgBasedCrit = orgBasedCrit.or(mspOrgBasedCrit);
                    }
                    break;
                }
            }
			if (isOrgBasedScope) {
				Criteria overallCrit = sq.getCriteria();
				// A criteria containing this marker widens the filter: the org range ORed with the
				// criteria from getCriteriaForACViewUserList is ANDed in, and SQL is generated at
				// once.
				if (overallCrit != null && overallCrit.toString().trim()
						.contains("AaaUser.DESCRIPTION != 'BYEPASSOVERALLCRITERIA'")) {
					Criteria cri = MSPUtil.getCriteriaForACViewUserList(orgId);
					overallCrit = overallCrit.and((orgBasedCrit.or(cri)));
					sq.setCriteria(overallCrit);
					QueryUtil.setDataType(query);
					return super.getSQLForSelect(query);
				}
				// Otherwise the org filter is ANDed onto the existing criteria, or becomes the
				// criteria when there is none; setCriteria changes the caller's SelectQuery
				// itself.
				if (overallCrit != null){
					overallCrit = overallCrit.and(orgBasedCrit);
				}
				else{
					overallCrit = orgBasedCrit;
				}
				sq.setCriteria(overallCrit);
			}
        }
        }
        catch(Exception ex){
            LOG.finest("Exception in PgSql getSQLForSelect :::"+ ex);
            ex.printStackTrace();
            // Any exception raised while building the filter is rethrown as
            // QueryConstructionException with the cause attached.
            throw new QueryConstructionException("EXCEPTION IN PassTrixPGSQLGenerator - getSQLForSelect()",ex);
        }
        // The early returns above skip setDataType; it runs here for scoped queries, for queries
        // that are not a SelectQuery, and for queries on unsegregated tables.
        QueryUtil.setDataType(query);
        return super.getSQLForSelect(query);
    }


	/**
	 * Scopes an update by its single target table; the filter column is qualified by the table
	 * name itself.
	 */
	public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException {
		boolean isOrgBasedScope = false;
		try {
			String isClientCall = PMPThreadLocal.getIsClientCall();
			String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter();
			if (isClientCall == null || (skipOrgFilter != null && skipOrgFilter.equals("true"))) {
				return super.getSQLForUpdate(tableName, newValues, criteria);
			}
			if (tabNameVsId == null || tabNameVsId.isEmpty() || tabNameVsId.size() == 0) {
				tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId();
			}
			Criteria orgBasedCrit = null;
			if (tabNameVsId.containsKey(tableName)) {
				isOrgBasedScope = true;
				Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
				String colName = tabNameVsId.get(tableName);
				Column column = new Column(tableName, colName);
				HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
				Long[] id = (Long[]) orgIdRangeMap.get(orgId);
				orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
			}
			if (isOrgBasedScope) {
				if (criteria != null) {
					// For example, criteria NAME = 'x' on a segregated table becomes NAME = 'x'
					// AND the org column BETWEEN the organization's lower and upper ids, so rows
					// of other organizations are not matched.
					criteria = criteria.and(orgBasedCrit);
				} else {
					criteria = orgBasedCrit;
				}
			}
		} catch (Exception ex) {
			LOG.finest("Exception in PgSql getSQLForUpdate() :::" + ex);
			ex.printStackTrace();
			// Wrapped with an empty message; the cause carries the detail.
			throw new QueryConstructionException("", ex);
		}
		// Runs on the final criteria whether or not the org filter was added.
		QueryUtil.setTypeForCriteria(criteria);
		return super.getSQLForUpdate(tableName, newValues, criteria);
	}

	/**
	 * Does for deletes what getSQLForUpdate does for updates: same flags, same lazy map load, same
	 * BETWEEN filter ANDed into the criteria.
	 */
	public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
		boolean isOrgBasedScope = false;
		try {
			String isClientCall = PMPThreadLocal.getIsClientCall();
			String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter();
			if (isClientCall == null || (skipOrgFilter != null && skipOrgFilter.equals("true"))) {
				return super.getSQLForDelete(tableName, criteria);
			}
			if (tabNameVsId == null || tabNameVsId.isEmpty() || tabNameVsId.size() == 0) {
				tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId();
			}
			Criteria orgBasedCrit = null;
			if (tabNameVsId.containsKey(tableName)) {
				isOrgBasedScope = true;
				Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
				String colName = tabNameVsId.get(tableName);
				Column column = new Column(tableName, colName);
				HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
				Long[] id = (Long[]) orgIdRangeMap.get(orgId);
				orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
			}
			if (isOrgBasedScope) {
				if (criteria != null) {
					criteria = criteria.and(orgBasedCrit);
				} else {
					criteria = orgBasedCrit;
				}
			}
		} catch (Exception ex) {
			LOG.finest("Exception in PgSql getSQLForDelete() :::" + ex);
			ex.printStackTrace();
			throw new QueryConstructionException("", ex);
		}
		QueryUtil.setTypeForCriteria(criteria);
		return super.getSQLForDelete(tableName, criteria);
	}

}

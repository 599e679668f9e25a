/*
 * Adds organization scoping to generated MSSQL SELECT, UPDATE and DELETE statements. For a thread
 * marked as a client call, and unless the skip-organization flag is "true", each method checks
 * whether a table is segregated in tabNameVsId. For such a table it fetches the ID range of the
 * thread's organization from OrganizationUtil and ANDs a BETWEEN criterion on the mapped column
 * into the query before delegating to the parent generator. tabNameVsId is a static map loaded
 * lazily from MSPUtil and shared by every instance and thread. A failure while building the filter
 * is rethrown as QueryConstructionException.
 */
package com.adventnet.passtrix.db.adapter;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.organization.OrganizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PMPMssqlSQLGenerator extends MssqlSQLGenerator{
	
	/**
	 * Maps a segregated table name to the column holding organization-ranged IDs; it is reloaded
	 * whenever found null or empty, so an empty result from MSPUtil is fetched again on the next
	 * call.
	 */
	private static Hashtable<String, String> tabNameVsId = null;
	
	private static final Logger LOG = Logger.getLogger(PMPMssqlSQLGenerator.class.getName());
	/**
	 * A query that is not a SelectQuery passes through unfiltered. For a SelectQuery, only the
	 * first segregated table in the table list sets the filter, using its alias so the column
	 * binds to that table instance. Example: with thread org id 5 and a range map giving {1000,
	 * 1999} for 5, the criterion is alias.col BETWEEN 1000 AND 1999, ANDed with any existing
	 * criteria.
	 */
	@Override
	public String getSQLForSelect(Query queryObj) throws QueryConstructionException  {
		boolean isOrgBasedScope = false;
        try{
        	String isClientCall = PMPThreadLocal.getIsClientCall();
        	// Without the client-call marker the query is generated unchanged.
        	if(isClientCall == null){
        		return super.getSQLForSelect(queryObj);
        	}
        	
        	String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter(); 
        	if(skipOrgFilter != null && skipOrgFilter.equals("true")){
        		return super.getSQLForSelect(queryObj);
        	}
        	
        	if(tabNameVsId==null || tabNameVsId.isEmpty() || tabNameVsId.size()==0){
        		tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId();
        	}
        	
	        if(queryObj instanceof SelectQuery){
	        	List<String> tableNames = new ArrayList<String>();
	        	Long orgId = null;
                Criteria orgBasedCrit = null;
                SelectQuery sq = (SelectQuery) queryObj;
	        		List tableList = sq.getTableList();
	                Iterator itr = tableList.iterator();
                    
	                while ( itr.hasNext()){
	        			Table tbl = (Table)itr.next();
	        			String tableName = tbl.getTableName();
	        			// tableNames holds only tables up to and including the matched one,
	        			// because the loop breaks on the first match.
	        			tableNames.add(tableName);
		        		String tableAlias = tbl.getTableAlias();
	        			if(tabNameVsId.containsKey(tableName)){
	        				orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
	        				isOrgBasedScope = true;
	        				String colName = tabNameVsId.get(tableName);
	        				Column column = Column.getColumn(tableAlias, colName);                                        
                                        sq.getSelectColumns();
                                        // org id -> id range of that organization
                                        HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
                                        Long[] id = (Long[]) orgIdRangeMap.get(orgId);                                            
                                        orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
                                        // The test is on the column's string form; when
                                        // Ptrx_OrgUserGroup appears before the matched table, rows
                                        // in the MSP organization's ID range are also let through
                                        // by ORing a second BETWEEN.
                                        if (orgBasedCrit != null && orgBasedCrit.getColumn().toString().contains("Ptrx_UserGroup.USERGROUPID") && tableNames.contains("Ptrx_OrgUserGroup")) {
                                        	Long[] mspIdRange = MSPUtil.getIdRangeForOrg(MSPUtil.getMSPOrgId());
                                            Criteria mspOrgBasedCrit = new Criteria(column, mspIdRange, QueryConstants.BETWEEN);
                                            orgBasedCrit = orgBasedCrit.or(mspOrgBasedCrit);
                                        }
	            		break;
	        		}
	        	}
	        	if(isOrgBasedScope){
	        		Criteria overallCrit = sq.getCriteria();
	        		 // When the criteria string contains this marker, the org range is ORed with
	        		 // the view-user criterion from MSPUtil, that pair is ANDed in, and SQL is
	        		 // generated at once.
	        		 if(overallCrit!=null && overallCrit.toString().trim().contains("AaaUser.DESCRIPTION != 'BYEPASSOVERALLCRITERIA'")){						        		
		        		Criteria cri = MSPUtil.getCriteriaForACViewUserList(orgId);
		        		overallCrit = overallCrit.and(orgBasedCrit.or(cri));
                                        sq.setCriteria(overallCrit);
                                        QueryUtil.setDataType(queryObj);
       		            return super.getSQLForSelect(queryObj);
		        	 }	        		
	        		// Otherwise the range is ANDed onto the existing criteria, or becomes the
	        		// whole criteria when the query had none.
	        		if(overallCrit!=null){
	        			overallCrit = overallCrit.and(orgBasedCrit);
	        		} else {
	        			overallCrit = orgBasedCrit;
	        		}
	        		sq.setCriteria(overallCrit);
	        	}
	        }
        }catch(Exception ex){
        	LOG.finest("Exception in MSSQL getSQLForSelect :::"+ex);
        	ex.printStackTrace();
        	// The original exception is kept as the cause; the printed stack trace and FINEST log
        	// are the only local record.
        	throw new QueryConstructionException("EXCEPTION IN PMPMssqlSQLGenerator - getSQLForSelect()",ex);
        }
        // Runs after the criteria may have been replaced, so it sees the added range criterion.
        QueryUtil.setDataType(queryObj);
        return super.getSQLForSelect(queryObj);
	}

	/**
	 * Unlike the select path, the column is built from the table name itself, with no alias. Both
	 * guards are one test: a missing client-call marker or a skip flag of "true" delegates
	 * unchanged.
	 */
	@Override
	public String getSQLForUpdate(String tableName, Map orgNewValues, Criteria orgCriteria) throws QueryConstructionException {
		boolean isOrgBasedScope = false;
		try{
			String isClientCall = PMPThreadLocal.getIsClientCall();
			String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter(); 
        	if(isClientCall == null || skipOrgFilter != null && skipOrgFilter.equals("true")){
        		return super.getSQLForUpdate(tableName, orgNewValues, orgCriteria);
        	}
        	
        	if(tabNameVsId == null || tabNameVsId.isEmpty() || tabNameVsId.size()==0){
        		tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId();
        	}
        	
        	Criteria orgBasedCrit = null;
        	if(tabNameVsId.containsKey(tableName)){
				isOrgBasedScope = true;
				Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
    			String colName = tabNameVsId.get(tableName);
                Column column = new Column(tableName, colName);
                HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
                // The range array is looked up by the org id from the thread; getSQLForDelete
                // repeats this lookup and BETWEEN criterion.
                Long[] id = (Long[]) orgIdRangeMap.get(orgId);                                            
                orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
			}
        	if(isOrgBasedScope){
        		if(orgCriteria!=null){
	    			orgCriteria = orgCriteria.and(orgBasedCrit);
	    		} else {
	    			orgCriteria = orgBasedCrit;
	    		}
        	}
		}catch(Exception ex){
        	LOG.finest("Exception in MSSQL getSQLForUpdate() :::"+ex);
        	ex.printStackTrace();
        	throw new QueryConstructionException("",ex);
        }
	    // Runs on the possibly extended criteria, so the added range is included.
	    QueryUtil.setTypeForCriteria(orgCriteria);
		return super.getSQLForUpdate(tableName, orgNewValues, orgCriteria);
	}
	
	/**
	 * Follows getSQLForUpdate step for step: on a segregated table the delete's criteria is
	 * narrowed to the org's ID range, so only rows inside that range match.
	 */
	@Override
	public String getSQLForDelete(String tableName, Criteria orgCriteria) throws QueryConstructionException {
		boolean isOrgBasedScope = false;
		try{
			String isClientCall = PMPThreadLocal.getIsClientCall();
			String skipOrgFilter = PMPThreadLocal.getSkipOrganizationFilter(); 
        	if(isClientCall == null || skipOrgFilter != null && skipOrgFilter.equals("true")){
        		return super.getSQLForDelete(tableName, orgCriteria);
        	}
        	
        	if(tabNameVsId == null || tabNameVsId.isEmpty() || tabNameVsId.size()==0){
        		tabNameVsId = MSPUtil.getInstance().getSegregatedTableNameVsId();
        	}
        	Criteria orgBasedCrit = null;
        	if(tabNameVsId.containsKey(tableName)){
				isOrgBasedScope = true;
				Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
    			String colName = tabNameVsId.get(tableName);
                Column column = new Column(tableName, colName);
                HashMap orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
                Long[] id = (Long[]) orgIdRangeMap.get(orgId);                                            
                orgBasedCrit = new Criteria(column, id, QueryConstants.BETWEEN);
			}
        	if(isOrgBasedScope){
        		if(orgCriteria!=null){
	    			orgCriteria = orgCriteria.and(orgBasedCrit);
	    		} else {
	    			orgCriteria = orgBasedCrit;
	    		}
        	}
			
		}catch(Exception ex){
        	LOG.finest("Exception in MSSQL getSQLForDelete() :::"+ex);
        	ex.printStackTrace();
        	// The wrapper's message is empty; the cause carries the detail.
        	throw new QueryConstructionException("",ex);
        }
		QueryUtil.setTypeForCriteria(orgCriteria);
		return super.getSQLForDelete(tableName, orgCriteria);
	}
}

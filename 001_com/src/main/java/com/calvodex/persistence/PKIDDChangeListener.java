package com.calvodex.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.calvodex.pki.util.PMPSPUtil;

public class PKIDDChangeListener extends DefaultDDChangeListener {


	/**
	 * Returns false after altering the table directly on a secondary postgres server during an
	 * update; every other case defers to the default listener.
	 */
	@Override
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception
    {
    	// UpdateOperation is parsed only on a secondary server; there a missing or non-numeric
    	// value throws before the database check.
    	String dbName = PMPSPUtil.getDBName();
    	/**
		 * On a secondary postgres server during an update operation, the table is altered
		 * directly and the default handling is skipped.
		 */ 
	  
		if (PMPSPUtil.isSecondaryServer() && new Integer(System.getProperty("UpdateOperation")) == 1 && "postgres".equals(dbName)){
			RelationalAPI relApi = RelationalAPI.getInstance();
			relApi.alterTable(alterTableQuery);
			return false;
		}
		
		return super.preInvokeForAlterTable(alterTableQuery);
    }

	/**
	 * Follows the same rule as alter, creating the table directly in place of the default
	 * handling.
	 */
	@Override
	public boolean preInvokeForCreateTable(TableDefinition paramTableDefinition ) throws Exception{
		String dbName = PMPSPUtil.getDBName();
			/**
			 * On a secondary postgres server during an update operation, the table is created
			 * directly and the default handling is skipped.
			 */ 
										
		if (PMPSPUtil.isSecondaryServer() && new Integer(System.getProperty("UpdateOperation")) == 1 && "postgres".equals(dbName)){
			RelationalAPI relApi = RelationalAPI.getInstance();
			relApi.createTable(paramTableDefinition,null);
			return false;
		}
		
		return super.preInvokeForCreateTable(paramTableDefinition);
	}
}

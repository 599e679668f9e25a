package com.adventnet.passtrix;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.passtrix.organization.OrganizationUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Organization scoping of the MSP mode. Every organization owns one block of ids; a table is
 * segregated by organization when its rows are keyed by one generated id.
 */
public class MSPUtil {
    public static boolean isMSPEnabled = false;
    private static final MSPUtil INSTANCE = new MSPUtil();

    public static MSPUtil getInstance() {
        return INSTANCE;
    }

    /** Segregated table name to its id column; none while the MSP mode is off. */
    public Hashtable<String, String> getSegregatedTableNameVsId() {
        Hashtable<String, String> tables = new Hashtable<>();
        if (!isMSPEnabled) {
            return tables;
        }
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            List<String> pk = td.getPrimaryKey().getColumnList();
            ColumnDefinition cd = pk.size() == 1 ? td.getColumnDefinitionByName(pk.get(0)) : null;
            if (cd != null && cd.isGenerated()) {
                tables.put(td.getTableName(), cd.getColumnName());
            }
        }
        return tables;
    }

    public static String getOrgIdFromThreadLocal() {
        return PMPThreadLocal.getOrganization();
    }

    public static Long getMSPOrgId() {
        return MSPConstants.MSPORGID;
    }

    public static Long[] getIdRangeForOrg(Long orgId) {
        return OrganizationUtil.getIdRange(orgId);
    }

    /** The users mapped to the organization, as a criteria on AaaUser. */
    public static Criteria getCriteriaForACViewUserList(Long orgId) throws DataAccessException {
        DataObject mappings = DataAccess.get("Ptrx_UserOrgnMapping", new Criteria(Column.getColumn("Ptrx_UserOrgnMapping", "ORGANIZATIONID"), orgId, QueryConstants.EQUAL));
        List<Object> userIds = new ArrayList<>();
        Iterator it = mappings.getRows("Ptrx_UserOrgnMapping");
        while (it.hasNext()) {
            userIds.add(((Row) it.next()).get("USERID"));
        }
        return new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), QueryConstants.IN);
    }
}

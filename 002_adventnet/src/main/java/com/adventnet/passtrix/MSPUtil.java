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
import com.adventnet.passtrix.ro.PMPROContextHandler;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;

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

    /** The table the audit trail of the current organization is kept in. */
    public static String getAuditTableName() {
        return "Ptrx_Audit";
    }

    /** True for a non-blank text. */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** True when MSP is on and the thread works for the MSP organization, or for no particular one. */
    public static boolean isMSPOrgInThread() {
        String orgId = getOrgIdFromThreadLocal();
        return isMSPEnabled && (orgId == null || MSPConstants.MSPORGID.equals(Long.valueOf(orgId)));
    }

    /** The id of the user with that login name in the organization (its id range with MSP on); 0 when none. */
    public static long getUserId(String loginName, Long orgId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        if (isMSPEnabled) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getIdRangeForOrg(orgId), QueryConstants.BETWEEN));
        }
        Object userId = DataAccess.get("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
        return userId == null ? 0L : (Long) userId;
    }

    /** Administrator slots the licence leaves: its administrator count less the users holding an administrator-type role. */
    public static int getAvailableAdminCount() throws Exception {
        int admins = 0;
        for (java.util.Map.Entry<String, java.util.Map<Long, String[]>> e : PMPUserUtil.getUsers(PMPUserUtil.getUserQuery()).entrySet()) {
            if (RoleUtil.isRoleCountedForLicense(e.getKey())) {
                admins += e.getValue().size();
            }
        }
        return PMPLicenseUtil.getLicenseAdminCount() - admins;
    }

    /**
     * Keeps the organizations a user group manages in step with its members: added members are
     * mapped to the group's organizations, removed ones unmapped.
     */
    public static void updateUserGroups(Long userGroupId, Long[] userIds, boolean isAdd) throws DataAccessException {
        Iterator orgs = DataAccess.get("Ptrx_OrgUserGroup", new Criteria(Column.getColumn("Ptrx_OrgUserGroup", "USERGROUPID"), userGroupId, QueryConstants.EQUAL)).getRows("Ptrx_OrgUserGroup");
        DataObject dobj = DataAccess.constructDataObject();
        while (orgs.hasNext()) {
            Object orgId = ((Row) orgs.next()).get("ORGANIZATIONID");
            for (Long userId : userIds) {
                Criteria mapping = new Criteria(Column.getColumn("Ptrx_UserOrgnMapping", "USERID"), userId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Ptrx_UserOrgnMapping", "ORGANIZATIONID"), orgId, QueryConstants.EQUAL));
                if (!isAdd) {
                    DataAccess.delete(mapping);
                } else if (DataAccess.get("Ptrx_UserOrgnMapping", mapping).isEmpty()) {
                    Row row = new Row("Ptrx_UserOrgnMapping");
                    row.set("USERID", userId);
                    row.set("ORGANIZATIONID", orgId);
                    dobj.addRow(row);
                }
            }
        }
        DataAccess.add(dobj);
    }

    /** True for an MSP administrator working in another organization than the MSP's own. */
    public static boolean isMSPAdminOnOtherOrg() {
        return "true".equalsIgnoreCase(PMPThreadLocal.getIsMSPAdmin()) && !MSPConstants.MSPORGID.toString().equals(getOrgIdFromThreadLocal());
    }

    /** The organization settings of this thread, to be set on another by setAllOrgSettingsFromThread. */
    public static Object getAllOrgSettingsThread() {
        return new PMPROContextHandler().getContext(null);
    }

    public static void setAllOrgSettingsFromThread(Object orgSettings) {
        new PMPROContextHandler().setContext(null, orgSettings);
    }

    public static String getOrgIdFromThreadLocal() {
        return PMPThreadLocal.getOrganization();
    }

    /** The organization whose id range holds the id. */
    public static Long getOrgIdForGivenId(Long id) {
        return (id - 1) / OrganizationUtil.ID_RANGE_SIZE + 1;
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

    /** The organization of this thread as a number; null when none is set. */
    public static Long getOrgIdLongFromThreadLocal() {
        String orgId = getOrgIdFromThreadLocal();
        return orgId == null ? null : Long.valueOf(orgId);
    }
}

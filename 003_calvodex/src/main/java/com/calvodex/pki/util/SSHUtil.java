/*
 * Serves SSH key-management lookups to the API layer by querying the resource, resource-user, key,
 * key-mapping, group and key-rotation-audit tables through PKILookupUtil's persistence. Most lists
 * are built as HashMaps or JSONObjects whose keys are the field names the API sends. Visibility is
 * narrowed in one place per kind of data: isAdminUser decides whether a login sees everything, and
 * getPMPUsersCriteria, getUserOwnedKeys and getSSHKeysListDO add the ownership filter for other
 * logins. Several methods read the login name from PKIApiAuthentication instead of taking it as an
 * argument. Criteria are merged with the null-tolerant and helper, so a null criteria means no
 * filter.
 */
package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pkiop.license.PKILicenseMgmt;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups of the SSH key management: resource users and their keys, the keys and users a login
 * user may work on, key and user groups, key rotation audits and the licence's limit of managed
 * users.
 */
public class SSHUtil
{
    /**
     * The class has no instance fields, so one shared instance can serve every caller.
     */
    private static final SSHUtil inst = new SSHUtil();

    public static SSHUtil getInstance()
    {
        return inst;
    }

    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Null stands for no filter: and(null, x) is x, and(x, null) is x, and both null gives null.
     * This lets the filter-building methods start from null and add clauses only for the filters
     * that are present.
     */
    private static Criteria and(Criteria a, Criteria b)
    {
        return a == null ? b : b == null ? a : a.and(b);
    }

    /**
     * True for a user who sees every resource: an Administrator of the standalone key manager, a
     * super administrator of the password manager.
     */
    public boolean isAdminUser(String loginName) throws Exception
    {
        // The standalone key manager keeps its own roles, so only its Administrator role counts
        // there; inside the password manager the super-admin check of that product decides
        // instead.
        if (PKIClientUtil.isKMP) {
            return "Administrator".equals(UserManagementUtil.getInstance().getUserRoleForUser(loginName));
        }
        return ResourceUtils.isSuperAdmin(loginName);
    }

    /** The ids of the SSH resources the user added. */
    public List<Long> getOwnedResourceIds(String loginName) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        // Resources are matched on the LOGIN_ID of the login, so a login that added no resources
        // gets an empty list.
        for (Iterator it = PKILookupUtil.getPersistence().get("SSHResourceInfo", eq("SSHResourceInfo", "LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName))).getRows("SSHResourceInfo"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("RESOURCEID"));
        }
        return ids;
    }

    /**
     * The criteria narrowed to the resource users the API user may work on (the users of the
     * resources the user added); unchanged for an administrator.
     */
    public Criteria getPMPUsersCriteria(Criteria criteria) throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        // A null login name, or an administrator, leaves the criteria untouched, so every resource
        // user stays visible.
        if (loginName == null || isAdminUser(loginName)) {
            return criteria;
        }
        // Filters on the mapping table's RESOURCEID, so any query using this must include
        // PKI_SSHResourceToUserMapping. A null incoming criteria yields just the ownership clause.
        return and(criteria, new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), getOwnedResourceIds(loginName), QueryConstants.IN));
    }

    /** The keys the API user added; null (all keys) for an administrator. */
    public Criteria getUserOwnedKeys() throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        // Returning null rather than a match-all criteria lets callers pass it straight to the and
        // helper.
        if (loginName == null || isAdminUser(loginName)) {
            return null;
        }
        return eq("PKI_SSHPrivPubKeys", "LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName));
    }

    /** The keys meeting the criteria that the user may see. */
    public DataObject getSSHKeysListDO(Criteria criteria, String loginName) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "*"));
        // Unlike the methods above, the login comes from the argument, not from the API
        // authentication; non-administrators see only keys whose LOGIN_ID is their own.
        sq.setCriteria(and(criteria, isAdminUser(loginName) ? null : eq("PKI_SSHPrivPubKeys", "LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName))));
        // Ascending key id, so keys come out in the order they were stored.
        sq.addSortColumn(new SortColumn("PKI_SSHPrivPubKeys", "PRIVATEKEYID", true));
        return PKILookupUtil.getPersistence().get(sq);
    }

    public String getKeyNameForKeyId(long keyId) throws Exception
    {
        return (String) PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", keyId)).getFirstValue("PKI_SSHPrivPubKeys", "KEYNAME");
    }

    /** {UserName, ResourceName} of a resource user. */
    public HashMap getResourceNameForUserId(long userId) throws Exception
    {
        // Fetching both tables under the mapping criteria lets the user name and the resource name
        // come from one read.
        DataObject dobj = PKILookupUtil.getPersistence().get(java.util.Arrays.asList("Resources", "PKI_SSHResourceToUserMapping"), eq("PKI_SSHResourceToUserMapping", "RESUSERID", userId));
        HashMap map = new HashMap();
        map.put("UserName", dobj.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME"));
        map.put("ResourceName", dobj.getFirstValue("Resources", "RESOURCENAME"));
        return map;
    }

    /** The members of the user groups (comma separated ids) as a criteria; null without group ids. */
    public Criteria getUsersGroupCriteria(String groupIds, String loginName) throws Exception
    {
        // A null or blank list returns null, which the and helper treats as no filter rather than
        // as matching nobody.
        if (groupIds == null || groupIds.trim().isEmpty()) {
            return null;
        }
        List<Object> users = new ArrayList<>();
        // The ids are split on commas and passed as strings: "3,7" gives the IN values "3" and
        // "7".
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_UsersGroupMembers", new Criteria(new Column("PKI_UsersGroupMembers", "USERS_GROUP_ID"), groupIds.split(","), QueryConstants.IN)).getRows("PKI_UsersGroupMembers"); it.hasNext();) {
            users.add(((Row) it.next()).get("RESUSERID"));
        }
        // The matched members' RESUSERIDs become an IN clause on the mapping table; a group with
        // no members gives an empty list here.
        return new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), users, QueryConstants.IN);
    }

    /** The members of the key groups (comma separated ids) as a criteria; null without group ids. */
    public Criteria getKeysGroupCriteria(String groupIds) throws Exception
    {
        if (groupIds == null || groupIds.trim().isEmpty()) {
            return null;
        }
        List<Object> keys = new ArrayList<>();
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_KeysGroupMembers", new Criteria(new Column("PKI_KeysGroupMembers", "KEYS_GROUP_ID"), groupIds.split(","), QueryConstants.IN)).getRows("PKI_KeysGroupMembers"); it.hasNext();) {
            keys.add(((Row) it.next()).get("KEY_ID"));
        }
        return new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keys, QueryConstants.IN);
    }

    /**
     * The resource users meeting the criteria that the user may see, under the name given, each
     * {UserID, UserName, ResourceID, ResourceName, DirPath, isAdmin, isCredAvailable}, and their ids
     * under "Userids".
     */
    public HashMap getAllResourceUsers(String name, Criteria criteria, String loginName)
    {
        ArrayList list = new ArrayList();
        ArrayList ids = new ArrayList();
        // The worker throws checked exceptions; wrapping them keeps this overload free of a throws
        // clause, so callers see an unchecked IllegalStateException.
        try {
            getAllResourceUsers(criteria, list, ids);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the resource users", ex);
        }
        HashMap result = new HashMap();
        result.put(name, list);
        // "Userids" holds the same users as the named list, in the same order.
        result.put("Userids", ids);
        return result;
    }

    private void getAllResourceUsers(Criteria criteria, ArrayList list, ArrayList ids) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("PKIResourceCredentials", "RESUSERID"));
        // The inner join drops mappings whose resource row is missing.
        sq.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.LEFT_JOIN));
        // The API login's ownership filter is applied here, whatever login name the public
        // overload received.
        sq.setCriteria(getPMPUsersCriteria(criteria));
        sq.addSortColumn(new SortColumn("PKI_SSHResourceToUserMapping", "RESUSERID", true));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        for (Iterator it = dobj.getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap map = new HashMap();
            map.put("UserID", row.get("RESUSERID"));
            map.put("UserName", row.get("USERNAME"));
            map.put("ResourceID", row.get("RESOURCEID"));
            // The resource name is picked from the Resources rows already fetched, so no extra
            // query runs per user.
            map.put("ResourceName", dobj.getValue("Resources", "RESOURCENAME", eq("Resources", "RESOURCEID", row.get("RESOURCEID"))));
            map.put("DirPath", row.get("DIR_PATH"));
            // Only an ISADMIN value equal to Integer 1 counts; null or any other value gives
            // false.
            map.put("isAdmin", Integer.valueOf(1).equals(row.get("ISADMIN")));
            // isCredAvailable is true exactly when the left join found a credentials row for this
            // user.
            map.put("isCredAvailable", dobj.getRow("PKIResourceCredentials", eq("PKIResourceCredentials", "RESUSERID", row.get("RESUSERID"))) != null);
            list.add(map);
            ids.add(row.get("RESUSERID"));
        }
    }

    /** Sends the resource users (all, or of the resource "resourceid"). */
    public void getAllResourceUsers(ApiRequestParams params) throws Exception
    {
        String resId = params.request.getParameter("resourceid");
        // Without "resourceid" every visible user is listed; a value that is not a number makes
        // Long.valueOf throw NumberFormatException.
        Criteria criteria = resId == null ? null : eq("PKI_SSHResourceToUserMapping", "RESOURCEID", Long.valueOf(resId));
        JsonResponse.getInstance().sendMapResponse(params, getAllResourceUsers("AllResourceUsers", criteria, PKIApiAuthentication.getInstance().getLoginName()));
    }

    /** Sends each resource the user may see with its users: {Resources: [{ResourceID, ResourceName, Users}]}. */
    public void getResourceWithUsers(ApiRequestParams params) throws Exception
    {
        ArrayList users = (ArrayList) getAllResourceUsers("Users", null, PKIApiAuthentication.getInstance().getLoginName()).get("Users");
        // The LinkedHashMap keeps resources in first-seen order, which follows the RESUSERID sort
        // of the user list.
        LinkedHashMap<Object, HashMap> resources = new LinkedHashMap<>();
        for (Object o : users) {
            HashMap user = (HashMap) o;
            // Groups users by resource: users 1 (resource 5), 2 (resource 9) and 3 (resource 5)
            // give resource 5 with users 1 and 3, then resource 9 with user 2.
            HashMap res = resources.computeIfAbsent(user.get("ResourceID"), k -> {
                HashMap r = new HashMap();
                r.put("ResourceID", user.get("ResourceID"));
                r.put("ResourceName", user.get("ResourceName"));
                r.put("Users", new ArrayList());
                return r;
            });
            ((ArrayList) res.get("Users")).add(user);
        }
        HashMap map = new HashMap();
        map.put("Resources", new ArrayList(resources.values()));
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    private SelectQueryImpl userKeysQuery()
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "FINGERPRINT"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "IS_DISCOVERED"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
        sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
        sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
        sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHPrivPubKeys", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHResourceToUserMapping", new String[]{"REUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        // Ascending MAPPINGID, so associations come out in the order they were made.
        sq.addSortColumn(new SortColumn("PKI_SSHPrivPubMappings", "MAPPINGID", true));
        return sq;
    }

    /** The key associations the user may see that meet the criteria, each with key, user and resource. */
    public ArrayList getUserKeys(Criteria criteria) throws Exception
    {
        SelectQueryImpl sq = userKeysQuery();
        // The ownership filter targets PKI_SSHResourceToUserMapping, which this query joins, so
        // the filter applies directly.
        sq.setCriteria(getPMPUsersCriteria(criteria));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        ArrayList list = new ArrayList();
        for (Iterator it = dobj.getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            Row row = (Row) it.next();
            // Key and user rows are picked from the joined result by id; the inner joins ensure
            // each mapping has both.
            Row key = dobj.getRow("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", row.get("PRIVATEKEYID")));
            Row user = dobj.getRow("PKI_SSHResourceToUserMapping", eq("PKI_SSHResourceToUserMapping", "RESUSERID", row.get("REUSERID")));
            HashMap map = new HashMap();
            map.put("KeyID", row.get("PRIVATEKEYID"));
            map.put("KeyName", key.get("KEYNAME"));
            map.put("FingerPrint", key.get("FINGERPRINT"));
            map.put("KeyType", key.get("ENCRYPTION_TYPE"));
            map.put("isDiscovered", key.get("IS_DISCOVERED"));
            map.put("VersionID", row.get("VERSION_ID"));
            map.put("UserID", row.get("REUSERID"));
            map.put("UserName", user.get("USERNAME"));
            map.put("ResourceID", user.get("RESOURCEID"));
            map.put("ResourceName", dobj.getValue("Resources", "RESOURCENAME", eq("Resources", "RESOURCEID", user.get("RESOURCEID"))));
            list.add(map);
        }
        return list;
    }

    /**
     * The users with their keys, filtered by resourcename and username (containing) and discoveredkey
     * (true or false): {UsersWithKeys: [...]}.
     */
    public HashMap getAllUsersKeys(HashMap<String, String> filters, String loginName) throws Exception
    {
        Criteria criteria = null;
        // Name filters use CONTAINS, so "web" matches a resource named "prod-web-01"; each present
        // filter narrows the result further.
        if (filters.containsKey("resourcename")) {
            criteria = and(criteria, new Criteria(new Column("Resources", "RESOURCENAME"), filters.get("resourcename"), QueryConstants.CONTAINS));
        }
        if (filters.containsKey("username")) {
            criteria = and(criteria, new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), filters.get("username"), QueryConstants.CONTAINS));
        }
        if (filters.containsKey("discoveredkey")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
            // filters for keys that were not discovered.
            criteria = and(criteria, eq("PKI_SSHPrivPubKeys", "IS_DISCOVERED", Boolean.parseBoolean(filters.get("discoveredkey"))));
        }
        HashMap map = new HashMap();
        map.put("UsersWithKeys", getUserKeys(criteria));
        return map;
    }

    /** {Keys: [...]} associated with the resource user. */
    public HashMap getKeyAssociatedToUser(long userId) throws Exception
    {
        HashMap map = new HashMap();
        map.put("Keys", getUserKeys(eq("PKI_SSHPrivPubMappings", "REUSERID", userId)));
        return map;
    }

    /** {Users: [...]} of the user group with its name and description. */
    public HashMap getUsersGroupUsersList(String groupId, String loginName) throws Exception
    {
        // groupId must be a single numeric id here, since Long.valueOf rejects a comma-separated
        // list.
        DataObject group = PKILookupUtil.getPersistence().get("PKI_UsersGroup", eq("PKI_UsersGroup", "USERS_GROUP_ID", Long.valueOf(groupId)));
        HashMap map = getAllResourceUsers("Users", getUsersGroupCriteria(groupId, loginName), loginName);
        // Only the user list is wanted, so the parallel id list is dropped before the group's name
        // and description are added.
        map.remove("Userids");
        map.put("USERS_GROUP_NAME", group.getFirstValue("PKI_UsersGroup", "USERS_GROUP_NAME"));
        map.put("UG_DESCRIPTION", group.getFirstValue("PKI_UsersGroup", "UG_DESCRIPTION"));
        return map;
    }

    /** The number of resource users that have a key associated. */
    public long getManagedUsersCount() throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
        java.util.HashSet users = new java.util.HashSet();
        // The set keeps each user once: mappings (u1,k1), (u1,k2), (u2,k1) count 2 managed users.
        // All mappings are read, with no ownership filter.
        for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            users.add(((Row) it.next()).get("REUSERID"));
        }
        return users.size();
    }

    /** True while the licence manages more users than have keys. */
    public boolean isKeyAdditionAllowedBasedOnLicense() throws Exception
    {
        // Strictly less: with a limit of 10 and 10 managed users, no further key addition is
        // allowed.
        return getManagedUsersCount() < PKILicenseMgmt.getInstance().getLicenseUserCount();
    }

    /** True when newMapCount more managed users stay within the licence. */
    public boolean isKeyAdditionAllowedBasedOnLicense(boolean isNewMapping, long newMapCount) throws Exception
    {
        // Less or equal, since the new users are already counted: limit 10, 8 managed, 2 new gives
        // 10 ≤ 10, allowed; 3 new is refused. With isNewMapping false only the current count is
        // checked.
        return getManagedUsersCount() + (isNewMapping ? newMapCount : 0) <= PKILicenseMgmt.getInstance().getLicenseUserCount();
    }

    private static JSONObject auditJSON(Row row)
    {
        JSONObject obj = new JSONObject();
        obj.put("KeyRotationAuditId", row.get("KEYROTATIONAUDITID"));
        obj.put("KeyIds", row.get("KEY_IDS"));
        obj.put("KeyNames", row.get("KEY_NAMES"));
        obj.put("Operation", row.get("OPERATION_TYPE"));
        obj.put("InvokedBy", row.get("STARTED_BY"));
        // Missing times become empty strings, so the JSON always carries both keys as text.
        obj.put("InvokedOn", row.get("START_TIME") == null ? "" : row.get("START_TIME").toString());
        obj.put("FinishTime", row.get("END_TIME") == null ? "" : row.get("END_TIME").toString());
        obj.put("Status", row.get("STATUS"));
        return obj;
    }

    /** The state of one key rotation or association run, with each user's outcome. */
    public JSONObject getIndividualKeyRotationStatus(long auditId) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get(java.util.Arrays.asList("PKIKeyRotationAudit", "PKIKeyRotationStateHolder"), eq("PKIKeyRotationAudit", "KEYROTATIONAUDITID", auditId));
        // An unknown audit id returns only Status "Failure", with none of the other fields.
        if (dobj.isEmpty()) {
            return new JSONObject().put("Status", "Failure");
        }
        JSONObject obj = auditJSON(dobj.getFirstRow("PKIKeyRotationAudit"));
        JSONArray users = new JSONArray();
        int done = 0;
        for (Iterator it = dobj.getRows("PKIKeyRotationStateHolder"); it.hasNext();) {
            Row row = (Row) it.next();
            // One extra query per state row fetches the user and resource names.
            HashMap names = getResourceNameForUserId((Long) row.get("RESUSERID"));
            users.put(new JSONObject().put("UserID", row.get("RESUSERID")).put("UserName", names.get("UserName")).put("ResourceName", names.get("ResourceName"))
                    .put("Status", row.get("STATUS")).put("Message", row.get("MESSAGE")));
            // Every state other than "Pending" counts as done: Success, Pending and Failed give
            // Completed 2 of Total 3.
            done += "Pending".equals(row.get("STATUS")) ? 0 : 1;
        }
        obj.put("Users", users);
        obj.put("Total", users.length());
        obj.put("Completed", done);
        return obj;
    }

    /**
     * The key rotation (keyState 0) or association (1) runs, -1 for all, filtered by SDAY/EDAY
     * (yyyy-MM-dd start days), keyname, status and the user who ran them: {rows: [...]}.
     */
    public JSONObject getKeyRotationAuditDetails(HashMap<String, String> filters, int keyState, long auditId, boolean unused, ApiRequestParams params) throws Exception
    {
        // A negative keyState adds no operation filter, so both rotation and association runs are
        // listed.
        Criteria criteria = keyState < 0 ? null : eq("PKIKeyRotationAudit", "OPERATION_TYPE", keyState);
        // Days are parsed in the server's default time zone; a malformed day makes parse throw
        // ParseException.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        if (filters.containsKey("SDAY")) {
            criteria = and(criteria, new Criteria(new Column("PKIKeyRotationAudit", "START_TIME"), new Timestamp(day.parse(filters.get("SDAY")).getTime()), QueryConstants.GREATER_EQUAL));
        }
        if (filters.containsKey("EDAY")) {
            // Adding 86400000 ms (one day) with LESS_THAN makes EDAY inclusive: runs started any
            // time on that day match, those from the next midnight on do not.
            criteria = and(criteria, new Criteria(new Column("PKIKeyRotationAudit", "START_TIME"), new Timestamp(day.parse(filters.get("EDAY")).getTime() + 86400000L), QueryConstants.LESS_THAN));
        }
        if (filters.containsKey("keyname")) {
            criteria = and(criteria, new Criteria(new Column("PKIKeyRotationAudit", "KEY_NAMES"), filters.get("keyname"), QueryConstants.CONTAINS));
        }
        if (filters.containsKey("status")) {
            criteria = and(criteria, eq("PKIKeyRotationAudit", "STATUS", filters.get("status")));
        }
        if (filters.containsKey("invokedon")) {
            // The "invokedon" filter is matched against STARTED_BY, the user who ran the job, as
            // an exact value.
            criteria = and(criteria, eq("PKIKeyRotationAudit", "STARTED_BY", filters.get("invokedon")));
        }
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        if (loginName != null && !isAdminUser(loginName)) {
            // Non-administrators see only their own runs; combined with an "invokedon" naming
            // another user, the two clauses match no rows.
            criteria = and(criteria, eq("PKIKeyRotationAudit", "STARTED_BY", loginName));
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKIKeyRotationAudit"));
        sq.addSelectColumn(new Column("PKIKeyRotationAudit", "*"));
        sq.setCriteria(criteria);
        // Descending audit id puts the newest runs first.
        sq.addSortColumn(new SortColumn("PKIKeyRotationAudit", "KEYROTATIONAUDITID", false));
        JSONArray rows = new JSONArray();
        for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows("PKIKeyRotationAudit"); it.hasNext();) {
            rows.put(auditJSON((Row) it.next()));
        }
        return new JSONObject().put("rows", rows);
    }
}

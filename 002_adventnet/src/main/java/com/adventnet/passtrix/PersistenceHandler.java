/*
 * Reads and writes the product's tables through one shared Persistence instance: lookups, user and
 * group creation, user deletion and audit rows. Most single-value reads go through the private
 * value helper, which runs an equality query with getObjects and takes the first row's column.
 * Writes either build rows in a fresh DataObject from getNewDO and hand it to persistence.add or
 * update, or remove rows by criteria with delete. Two static flags record, once at class load,
 * which database adapter is configured.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.ed.PMPAPI;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

/**
 * The product's access to its tables through the persistence framework: users, user groups,
 * resources, accounts and the audit trail.
 */
public class PersistenceHandler {
    /**
     * Every query and write in this class goes through this one static instance.
     */
    public static Persistence persistence = PersistenceImpl.getInstance();

    /** Which database the configured DB adapter (database_params.conf) is for. */
    public static boolean isPGSQL;
    public static boolean isMSSQL;

    static {
        // Starting from an empty text means an unreadable params file or a missing dbadapter key
        // leaves both flags at the PostgreSQL setting.
        String adapter = "";
        try {
            adapter = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath()).getProperty("dbadapter", "");
        } catch (IOException e) {
            // no settings yet: the default PostgreSQL adapter
        }
        // The match is a case-sensitive substring test, and isPGSQL is derived as its opposite, so
        // exactly one of the two flags is true.
        isMSSQL = adapter.contains("Mssql");
        isPGSQL = !isMSSQL;
    }

    /**
     * getTable passes a null criteria here to read every row of a table.
     */
    public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
        return persistence.get(tableName, criteria);
    }

    /**
     * This equality shortcut backs value and most of the single-row lookups in this file.
     */
    public static DataObject getObjects(String tableName, String columnName, Object value) throws DataAccessException {
        return persistence.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
    }

    /** Runs the query with the organization filter off, so every organization's rows are read. */
    public static DataObject getObjectsSkipMSPCriteria(SelectQuery query) throws Exception {
        // The lambda ignores its input and just runs the query; the result comes back as Object
        // and is cast here.
        return (DataObject) OrganizationUtil.doThisWhileSkippingOrganizationFilter(input -> persistence.get(query));
    }

    public static DataObject getNewDO() {
        return new WritableDataObject();
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return persistence.update(dataObject);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return persistence.delete(criteria);
    }

    /** Sets valueColumn of the row whose column is key, adding that row when there is none. */
    public static void setValue(String table, String column, Object key, String valueColumn, Object value) throws DataAccessException {
        // This is a read-then-write: for example, setValue("Ptrx_Configuration", "CONFKEY",
        // "ACCESSURL", "CONFVALUE", url) updates CONFVALUE when an ACCESSURL row exists, and
        // otherwise adds a row holding both key and value. The new row goes into the same
        // DataObject, so one update call covers both cases.
        DataObject dobj = getObjects(table, column, key);
        Row row = dobj.getFirstRow(table);
        if (row == null) {
            row = new Row(table);
            row.set(column, key);
            row.set(valueColumn, value);
            dobj.addRow(row);
        } else {
            row.set(valueColumn, value);
            dobj.updateRow(row);
        }
        update(dobj);
    }

    /**
     * A null key returns null without querying. Otherwise the first matching row's valueColumn is
     * returned, which is null when no row matches or the column is empty.
     */
    private static Object value(String table, String column, Object key, String valueColumn) throws DataAccessException {
        return key == null ? null : getObjects(table, column, key).getFirstValue(table, valueColumn);
    }

    /** The id of the user with that login name; 0 when there is none, the callers' "not found". */
    public static Long getUserId(String loginName) throws DataAccessException {
        Long userId = (Long) value("AaaLogin", "NAME", loginName, "USER_ID");
        // A name with no login comes back as 0L, never null, and isUserExists tests against that
        // 0.
        return userId == null ? 0L : userId;
    }

    /** The id of the request's user: its authenticated principal, else the user of this thread. */
    public static Long getUserId(javax.servlet.http.HttpServletRequest request) {
        // The request's authenticated principal wins; a principal whose name has no login yields 0
        // through getUserId(String).
        if (request.getUserPrincipal() != null) {
            try {
                return getUserId(request.getUserPrincipal().getName());
            } catch (DataAccessException e) {
                // The checked DataAccessException is wrapped as IllegalStateException, because
                // this overload declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        com.adventnet.authentication.util.AuthUtil.Credential credential = com.adventnet.authentication.util.AuthUtil.getUserCredential();
        // With neither a principal nor a thread credential, the result is null rather than 0, so
        // callers must handle both.
        return credential == null ? null : credential.getUserId();
    }

    public static boolean isUserExists(String loginName) throws DataAccessException {
        return getUserId(loginName) != 0;
    }

    /** The user's e-mail address (AaaContactInfo); null when there is none. */
    public static String getEmail(Long userId) throws DataAccessException {
        return (String) value("AaaContactInfo", "USER_ID", userId, "EMAILID");
    }

    /** The first row of the table whose column holds the value and that meets the criteria (none when null). */
    public static Row getValueFromTable(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        return getObjects(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL).and(criteria)).getFirstRow(tableName);
    }

    /**
     * Adds a user: AaaUser, its login, account, role, contact, status and login password (salted
     * SHA-512). Returns "SUCCESS", or why the user was not added.
     */
    public static String addNewUser(String loginName, String firstName, String email, String password, String policyName, String roleName,
            String department, String location, int serverPort, String fullName, Object notUsed, boolean domainUser, String lastName, boolean enabled) throws Exception {
        // Both checks run before any row is built, so returning one of these messages leaves the
        // database unchanged.
        if (isUserExists(loginName)) {
            return I18NUserUtil.getMsg("java.PersistenceHandler.User_already_exists");
        }
        Object roleId = value("AaaRole", "NAME", roleName, "ROLE_ID");
        if (roleId == null) {
            return I18NUserUtil.getMsg("java.PersistenceHandler.Role_does_not_exist", roleName);
        }
        // All eight rows go into this one DataObject and are stored by the single persistence.add
        // at the end.
        DataObject dobj = getNewDO();
        Row user = new Row("AaaUser");
        // A non-null fullName takes precedence over firstName for FIRST_NAME.
        user.set("FIRST_NAME", fullName != null ? fullName : firstName);
        user.set("LAST_NAME", lastName);
        user.set("DEPARTMENT", department);
        user.set("LOCATION", location);
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        // Each dependent row copies its key from the row it belongs to (AaaUser to AaaLogin to
        // AaaAccount to role and password), so the rows must be created in this order.
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", loginName);
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        dobj.addRow(account);
        Row authorized = new Row("AaaAuthorizedRole");
        authorized.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        authorized.set("ROLE_ID", roleId);
        dobj.addRow(authorized);
        Row contact = new Row("AaaContactInfo");
        contact.set("USER_ID", user.get("USER_ID"));
        contact.set("EMAILID", email);
        dobj.addRow(contact);
        Row userContact = new Row("AaaUserContactInfo");
        userContact.set("USER_ID", user.get("USER_ID"));
        userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        dobj.addRow(userContact);
        Row status = new Row("AaaUserStatus");
        status.set("USER_ID", user.get("USER_ID"));
        // The enabled flag maps to the status ACTIVE or DISABLED.
        status.set("STATUS", enabled ? "ACTIVE" : "DISABLED");
        dobj.addRow(status);
        Row pass = new Row("AaaPassword");
        // Each user gets a fresh salt, stored next to the hash in SALT so that the hash can be
        // computed again for a later password check.
        String salt = PasswordGenerator.generatePassword(15, 15, false, false, 0, false, true);
        pass.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        pass.set("SALT", salt);
        pass.set("ALGORITHM", "SHA-512");
        pass.set("PASSWORD", hash(password, salt));
        pass.set("POLICYNAME", policyName);
        dobj.addRow(pass);
        persistence.add(dobj);
        return "SUCCESS";
    }

    /** Hex of SHA-512 over the password's bytes followed by the salt's. */
    public static String hash(String password, String salt) throws Exception {
        // Feeding the password bytes and then the salt bytes is the same as hashing their
        // concatenation: hash("pw", "ab") digests the UTF-8 bytes of "pwab". The result is 64
        // bytes, written as 128 lowercase hex characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        digest.update(salt.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Deletes the users and everything that belongs to them. The message names the deleted users,
     * and carries the deletion-failed operation for each id that is not a user.
     */
    public static String deleteUser(String[] userIds, String ipAddress, String operatedBy, boolean audit) throws Exception {
        List<String> deleted = new ArrayList<>();
        StringBuilder failed = new StringBuilder();
        for (String id : userIds) {
            // A non-numeric id throws NumberFormatException here and ends the loop; users deleted
            // earlier in the loop stay deleted, and no message is returned.
            Long userId = Long.valueOf(id);
            String loginName = PMPUtils.getUserName(userId);
            // An id with no login name is recorded as a failure and skipped, so no rows are
            // touched for it.
            if (loginName == null) {
                failed.append(AuditConstants.userDeletionFailed).append(" : ").append(id).append(' ');
                continue;
            }
            // The deletion works inward to outward: role and password rows per account, then the
            // accounts per login, then the logins and the other user-keyed rows, with AaaUser
            // last.
            DataObject login = getObjects("AaaLogin", "USER_ID", userId);
            Iterator it = login.getRows("AaaLogin");
            while (it.hasNext()) {
                Object loginId = ((Row) it.next()).get("LOGIN_ID");
                Iterator accounts = getObjects("AaaAccount", "LOGIN_ID", loginId).getRows("AaaAccount");
                while (accounts.hasNext()) {
                    Object accountId = ((Row) accounts.next()).get("ACCOUNT_ID");
                    delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                    delete(new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                }
                delete(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            }
            // Each pair names a table and its user-id column. The list holds the user-keyed rows;
            // AaaUser, the row the others point to, comes last.
            for (String[] owned : new String[][]{{"AaaLogin", "USER_ID"}, {"AaaContactInfo", "USER_ID"}, {"AaaUserStatus", "USER_ID"},
                    {"Ptrx_UserGroupMembers", "USERID"}, {"Ptrx_SuperAdmin", "USERID"}, {"Ptrx_RestAPIAuthToken", "USERID"}, {"Ptrx_CLIUser", "USERID"},
                    {"Ptrx_UserTFA", "USERID"}, {"Ptrx_ResourceSharing", "USERID"}, {"Ptrx_AccountSharing", "USERID"}, {"AaaUser", "USER_ID"}}) {
                delete(new Criteria(Column.getColumn(owned[0], owned[1]), userId, QueryConstants.EQUAL));
            }
            // The audit row is written only when audit is true; operatedBy and ipAddress serve
            // nothing else.
            if (audit) {
                userAudit(loginName, operatedBy, ipAddress, AuditConstants.userDeleted);
            }
            deleted.add(loginName);
        }
        // For example, ids {"5", "9"} where only 5 is a user give the deleted-user message naming
        // user 5, then userDeletionFailed : 9. The trim removes the stray space when either part
        // is empty.
        String message = deleted.isEmpty() ? "" : I18NUserUtil.getMsg("java.api.user.User_Deleted_Sucess", String.join(", ", deleted));
        return (message + " " + failed).trim();
    }

    public static void addUserGroup(String groupName, String description, String ipAddress) throws Exception {
        DataObject dobj = getNewDO();
        Row group = new Row("Ptrx_UserGroup");
        group.set("GROUPNAME", groupName);
        group.set("DESCRIPTION", description);
        dobj.addRow(group);
        persistence.add(dobj);
        AuthUtil.Credential credential = AuthUtil.getUserCredential();
        // The group is audited under the current credential's login name, or under "System" when
        // the thread has no credential.
        userAudit(groupName, credential == null ? "System" : credential.getLoginName(), ipAddress, AuditConstants.userGroupAdded);
    }

    /** Adds the users to the group; those already in it are left as they are. */
    public static void addUserInUserGroup(Long userGroupId, String[] userIds) throws DataAccessException {
        // The new members are gathered in one DataObject and stored by a single add after the
        // loop.
        DataObject dobj = getNewDO();
        for (String id : userIds) {
            Criteria member = new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"), userGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), Long.valueOf(id), QueryConstants.EQUAL));
            // Each id costs one query for its (group, user) pair; only pairs with no existing row
            // are added.
            if (getObjects("Ptrx_UserGroupMembers", member).isEmpty()) {
                Row row = new Row("Ptrx_UserGroupMembers");
                row.set("USERGROUPID", userGroupId);
                row.set("USERID", Long.valueOf(id));
                dobj.addRow(row);
            }
        }
        persistence.add(dobj);
    }

    public static Long getUserGroupId(String groupName) throws DataAccessException {
        return (Long) value("Ptrx_UserGroup", "GROUPNAME", groupName, "USERGROUPID");
    }

    public static String getUserGroupName(Long userGroupId) throws DataAccessException {
        return (String) value("Ptrx_UserGroup", "USERGROUPID", userGroupId, "GROUPNAME");
    }

    private static DataObject audit(String auditType, String name, String accountName, String operatedBy, String ipAddress, String operationType,
            String reason, String userName, String auditTable, int clientType, String ticketId) throws DataAccessException {
        DataObject dobj = getNewDO();
        // A null auditTable falls back to MSPUtil.getAuditTableName(), which every overload below
        // relies on when it passes null.
        Row row = new Row(auditTable == null ? MSPUtil.getAuditTableName() : auditTable);
        row.set("AUDITTYPE", auditType);
        row.set("NAME", name);
        row.set("ACCOUNTNAME", accountName);
        row.set("OPERATEDBY", operatedBy);
        row.set("IPADDRESS", ipAddress);
        row.set("OPERATIONTYPE", operationType);
        row.set("REASON", reason);
        row.set("USERNAME", userName);
        // The audit time is taken on this server when the row is built, not passed in by the
        // caller.
        row.set("AUDITTIME", new Timestamp(System.currentTimeMillis()));
        row.set("CLIENTTYPE", clientType);
        row.set("TICKETID", ticketId);
        dobj.addRow(row);
        return persistence.add(dobj);
    }

    public static DataObject userAudit(String name, String operatedBy, String ipAddress, String operationType) throws DataAccessException {
        // The shorter overloads fill the gaps with a null reason, client type 1, no ticket and the
        // default table.
        return userAudit(name, operatedBy, ipAddress, operationType, null);
    }

    public static DataObject userAudit(String name, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
        return audit("User", name, null, operatedBy, ipAddress, operationType, reason, null, null, 1, null);
    }

    public static DataObject userAudit(String name, String operatedBy, String ipAddress, String operationType, String reason, Object ticketId, int clientType) throws DataAccessException {
        return userAudit(name, operatedBy, ipAddress, operationType, reason, ticketId, null, clientType);
    }

    public static DataObject userAudit(String name, String operatedBy, String ipAddress, String operationType, String reason, Object ticketId, String auditTable, int clientType) throws DataAccessException {
        // Any ticket object is stored as its toString text, and null stays null.
        return audit("User", name, null, operatedBy, ipAddress, operationType, reason, null, auditTable, clientType, ticketId == null ? null : ticketId.toString());
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
        return audit("Resource", resourceName, accountName, operatedBy, ipAddress, operationType, reason, null, null, 1, null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason,
            String userName, Object notUsed, String auditTable, int clientType, String ticketId) throws DataAccessException {
        return audit("Resource", resourceName, accountName, operatedBy, ipAddress, operationType, reason, userName, auditTable, clientType, ticketId);
    }

    /** The audit with three further values this server does not record. */
    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason,
            String userName, Object notUsed, String auditTable, int clientType, String ticketId, Object notUsed2, Object notUsed3, Long notUsed4) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operationType, reason, userName, notUsed, auditTable, clientType, ticketId);
    }

    public static String getResourceName(Long resourceId) {
        try {
            return (String) value("Ptrx_Resource", "RESOURCEID", resourceId, "RESOURCENAME");
        } catch (DataAccessException e) {
            // DataAccessException is turned into an unchecked IllegalStateException, since this
            // method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    public static String getResourceDomain(Long resourceId) throws DataAccessException {
        return (String) value("Ptrx_Resource", "RESOURCEID", resourceId, "DOMAINNAME");
    }

    public static String getOSType(Long resourceId) throws DataAccessException {
        return (String) value("Ptrx_Resource", "RESOURCEID", resourceId, "OSTYPE");
    }

    /** The password (Ptrx_Password), decrypted with the product's encryption. */
    public static String getPassword(Long passwordId) throws Exception {
        String encrypted = (String) value("Ptrx_Password", "PASSWDID", passwordId, "PASSWORD");
        // A missing row or an empty PASSWORD returns null without calling the decryptor.
        return encrypted == null ? null : PMPAPI.getInstance().getPMPED().decryptPassword(encrypted);
    }

    public static Long getPasswordId(Long accountId) throws DataAccessException {
        return (Long) value("Ptrx_Account", "ACCOUNTID", accountId, "PASSWDID");
    }

    /** The login names of the accounts that use the password. */
    public static String[] getAccountName(Long passwordId) throws DataAccessException {
        List<String> names = new ArrayList<>();
        Iterator it = getObjects("Ptrx_Account", "PASSWDID", passwordId).getRows("Ptrx_Account");
        while (it.hasNext()) {
            names.add((String) ((Row) it.next()).get("LOGINNAME"));
        }
        // A password id that no account uses gives an empty array, not null.
        return names.toArray(new String[0]);
    }

    public static boolean isPolicyExists(String policyName) throws DataAccessException {
        return value("Ptrx_PasswordPolicy", "POLICYNAME", policyName, "POLICYID") != null;
    }

    /** The user's own key, as Ptrx_PersonalSettings keeps it: encrypted under the product key. */
    public static String getUnpackKey(Long userId) throws DataAccessException {
        return (String) getObjects("Ptrx_PersonalSettings", "USERID", userId).getFirstValue("Ptrx_PersonalSettings", "UNPACKKEY");
    }

    /** All rows of the table. */
    public static DataObject getTable(String tableName) throws DataAccessException {
        return getObjects(tableName, null);
    }

    /** The product version the update manager records (version in conf/updatemanager.conf). */
    public static String getProductVersion() {
        // When server.home is unset, the path resolves against the working directory ".".
        return com.adventnet.tools.update.installer.UpdateManager.getProductVersion(new java.io.File(System.getProperty("server.home", "."), "conf/updatemanager.conf").getPath());
    }

    public static String getProductBuildNumber() {
        return com.calvodex.pki.util.PKIServerUtil.getKMPServerNumber();
    }

    /** The URL users reach this server at (ACCESSURL in Ptrx_Configuration); null when it is not set. */
    public static String getAccessURLWithOutOrg() {
        try {
            return (String) getObjects("Ptrx_Configuration", "CONFKEY", "ACCESSURL").getFirstValue("Ptrx_Configuration", "CONFVALUE");
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getDNSName(Long resourceId) throws DataAccessException {
        return (String) value("Ptrx_Resource", "RESOURCEID", resourceId, "DNSNAME");
    }

    /** The type of the resource of that name. */
    public static String getOSType(String resourceName) throws DataAccessException {
        return (String) value("Ptrx_Resource", "RESOURCENAME", resourceName, "OSTYPE");
    }

    /** The id of the resource type of that name. */
    public static Long getOsId(String osType) throws DataAccessException {
        return (Long) value("Ptrx_ResourceSystem", "OPERATINGSYSTEM", osType, "OSID");
    }

    /** The password policy that applies when none is chosen. */
    public static String getDefaultRule() {
        // getCustomRuleName filters this name out of the policy list.
        return "Strong";
    }

    /** The names of the other password policies, which users may choose. */
    public static List<String> getCustomRuleName() throws DataAccessException {
        List<String> names = new ArrayList<>();
        // The NOT_EQUAL filter drops only the default policy: policies Strong, Low and Custom1
        // give Low and Custom1, in the order the rows come back.
        Iterator it = getObjects("Ptrx_PasswordPolicy", new Criteria(Column.getColumn("Ptrx_PasswordPolicy", "POLICYNAME"), getDefaultRule(), QueryConstants.NOT_EQUAL)).getRows("Ptrx_PasswordPolicy");
        while (it.hasNext()) {
            names.add((String) ((Row) it.next()).get("POLICYNAME"));
        }
        return names;
    }
}

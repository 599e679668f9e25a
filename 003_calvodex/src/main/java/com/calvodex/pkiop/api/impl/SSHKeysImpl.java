/*
 * Serves the SSH key API. Each public method reads request parameters or arguments, queries the
 * key tables through PKILookupUtil or SSHUtil, and either returns a result map or sends it as JSON
 * through JsonResponse. Id lookups that go through getKey see only keys in SSHUtil's list for the
 * current login name, so an unseen key gives a "not found" status or an empty list rather than an
 * exception. Removing keys from users is handed to the association executor by dissociate, one
 * DissociateUserToPrivateKeyTask per SSH resource. deleteKeys relies on this for keys that are
 * still associated, while unassociated keys are deleted at once through deleteKeyRows. Status maps
 * hold "Status" ("Success" or "Failure") and a localized "Message".
 */
package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.AddNewSSHKey;
import com.calvodex.pkiop.ssh.DissociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The SSH keys: creating, listing, editing, exporting and deleting them, and the keys of users.
 */
public class SSHKeysImpl
{
    private static Logger logger = Logger.getLogger(SSHKeysImpl.class.getName());
    private static final SSHKeysImpl inst = new SSHKeysImpl();

    public static SSHKeysImpl getInstance()
    {
        return inst;
    }

    /**
     * Equality criterion on table.column; most queries here filter this way.
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Login name of the current API request, used to scope key lookups and as the audit actor.
     */
    private static String loginName()
    {
        return PKIApiAuthentication.getInstance().getLoginName();
    }

    private static HashMap status(boolean success, String message)
    {
        HashMap map = new HashMap();
        map.put("Status", success ? "Success" : "Failure");
        map.put("Message", message);
        return map;
    }

    /** The key row when the API user may see the key, else null. */
    private Row getKey(long keyId) throws Exception
    {
        // Only rows in the caller's visible key list can match, so a key that exists but is not
        // visible yields null just like an absent id.
        return SSHUtil.getInstance().getSSHKeysListDO(eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", keyId), loginName()).getFirstRow("PKI_SSHPrivPubKeys");
    }

    private static HashMap keyMap(Row row)
    {
        HashMap map = new HashMap();
        map.put("KeyID", row.get("PRIVATEKEYID"));
        map.put("KeyName", row.get("KEYNAME"));
        map.put("KeyType", row.get("ENCRYPTION_TYPE"));
        map.put("KeyLength", row.get("KEY_LENGTH"));
        map.put("FingerPrint", row.get("FINGERPRINT"));
        map.put("Comment", row.get("COMMENTS"));
        map.put("CreatedBy", row.get("CREATED_BY"));
        map.put("CreationTime", row.get("CREATION_TIME") == null ? "" : row.get("CREATION_TIME").toString());
        map.put("LastRotated", row.get("LAST_ROTATED_TIME") == null ? "" : row.get("LAST_ROTATED_TIME").toString());
        map.put("isDiscovered", row.get("IS_DISCOVERED"));
        return map;
    }

    /** Creates a key pair and stores it: {Status, Message, KeyId}; audited. */
    public HashMap sshKeyCreateAndSave(String keyName, String passPhrase, String comment, int keyLength, String keyType, HashMap auditMap) throws Exception
    {
        HashMap map;
        // Set before anything can fail, so the audit written later carries the key name in all
        // three outcomes.
        auditMap.put("key_params", keyName);
        try {
            // A nonzero id means another key already has this name, so the name is refused before
            // any key pair is generated.
            if (AddNewSSHKey.getInstance().getKeyIdByName(keyName) != 0) {
                map = status(false, I18N.getMsg("create.sshkey.failed.keynameexists", keyName));
                auditMap.put("reason", "create.sshkey.failed.keynameexists");
            } else {
                String[] pair = GenerateSSHKey.getInstance().generateKeyPair(keyType, keyLength, passPhrase, comment);
                // Only pair[0] and the passphrase are handed to saveSSHKey. The creating user is
                // taken from the audit map's "userName" entry.
                HashMap key = AddNewSSHKey.getInstance().saveSSHKey(keyName, pair[0], passPhrase, comment, keyType, keyLength, false, (String) auditMap.get("userName"));
                map = status(true, I18N.getMsg("create.sshkey.success", keyName));
                map.put("KeyId", key.get("KeyId"));
                auditMap.put("reason", "create.sshkey.success");
            }
        } catch (Exception ex) {
            // Any failure in generation or saving becomes a Failure status with a log entry
            // instead of an exception.
            logger.log(Level.INFO, "Cannot create the key " + keyName, ex);
            map = status(false, I18N.getMsg("create.sshkey.failed", keyName));
            auditMap.put("reason", "create.sshkey.failed");
        }
        // Reached on every branch, so each call writes exactly one audit entry with the reason set
        // above.
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return map;
    }

    /** Sends the keys the user may see ({Keys}), those whose name contains "keyname" when given. */
    public void getSSHKeys(ApiRequestParams params) throws Exception
    {
        String name = params.request.getParameter("keyname");
        // A missing or empty keyname means no filter. Otherwise CONTAINS matches the text anywhere
        // in the name, so "web" finds "prod-web-01".
        Criteria criteria = name == null || name.isEmpty() ? null : new Criteria(new Column("PKI_SSHPrivPubKeys", "KEYNAME"), name, QueryConstants.CONTAINS);
        DataObject dobj = SSHUtil.getInstance().getSSHKeysListDO(criteria, loginName());
        ArrayList keys = new ArrayList();
        for (Iterator it = dobj.getRows("PKI_SSHPrivPubKeys"); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap map = keyMap(row);
            // The associated-user count costs one mapping query per listed key.
            map.put("AssociatedUsers", PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", row.get("PRIVATEKEYID"))).size("PKI_SSHPrivPubMappings"));
            keys.add(map);
        }
        HashMap map = new HashMap();
        map.put("Keys", keys);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** Sends the details of the key (key_id) with its public key. */
    public void getSSHKeyDetail(ApiRequestParams params) throws Exception
    {
        // A missing or non-numeric key_id makes Long.parseLong throw NumberFormatException out of
        // the method.
        Row row = getKey(Long.parseLong(params.request.getParameter("key_id")));
        HashMap map;
        if (row == null) {
            map = status(false, I18N.getMsg("pki.sshkeys.notfound"));
        } else {
            map = keyMap(row);
            // The public key is stored encrypted and is decrypted here with
            // KMPMgmtUtil.decryptPassword.
            map.put("PublicKey", KMPMgmtUtil.decryptPassword((String) row.get("PUBLICKEY")));
            // Only whether a passphrase is stored is reported, never its value; a null or empty
            // stored value counts as not protected.
            map.put("isPassphraseProtected", row.get("PRIVKEYPASSWORD") != null && !row.get("PRIVKEYPASSWORD").toString().isEmpty());
            // Versions is the number of backup rows for this key.
            map.put("Versions", PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", eq("PKI_SSHKeyBackup", "KEYID", row.get("PRIVATEKEYID"))).size("PKI_SSHKeyBackup"));
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** Renames the key (keyName, when given) and sets its comment; sends {Status, Message}. */
    public void setSSHKeyDetail(ApiRequestParams params, String comment, boolean updateServers) throws Exception
    {
        long keyId = Long.parseLong(params.request.getParameter("key_id"));
        String keyName = params.request.getParameter("keyName");
        HashMap map;
        if (getKey(keyId) == null) {
            map = status(false, I18N.getMsg("pki.sshkeys.notfound"));
        } else if (keyName != null && !keyName.isEmpty() && AddNewSSHKey.getInstance().getKeyIdByName(keyName) != 0 && AddNewSSHKey.getInstance().getKeyIdByName(keyName) != keyId) {
            map = status(false, I18N.getMsg("create.sshkey.failed.keynameexists", keyName));
        } else {
            if (keyName != null && !keyName.isEmpty()) {
                // The row is read again directly because the update needs the owning DataObject,
                // which getKey does not return.
                DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", keyId));
                Row row = dobj.getFirstRow("PKI_SSHPrivPubKeys");
                row.set("KEYNAME", keyName);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
            // A null comment means a rename only. Otherwise updateSSHKeyComment builds the status
            // map and writes its own audit entry.
            map = comment == null ? status(true, I18N.getMsg("pki.sshkeys.details.updated")) : updateSSHKeyComment(keyId, comment, updateServers, loginName());
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /**
     * The keys (created between SDAY and EDAY, yyyy-MM-dd, in the key group groupId, meeting the
     * key criteria) with the chosen columns ("TABLE__COLUMN"): {columns, rows}.
     */
    public HashMap getSSHKeysReport(HashMap<String, String> filters, Criteria keyCriteria, String loginName, ApiRequestParams params, ArrayList chooseColumns) throws Exception
    {
        Criteria criteria = keyCriteria;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        if (filters.containsKey("SDAY")) {
            // SDAY is parsed as midnight of that day in the JVM's default time zone and is
            // inclusive. ParseException escapes on any other format.
            Criteria c = new Criteria(new Column("PKI_SSHPrivPubKeys", "CREATION_TIME"), new Timestamp(day.parse(filters.get("SDAY")).getTime()), QueryConstants.GREATER_EQUAL);
            // Each filter is ANDed onto whatever has been built so far; keyCriteria may be null,
            // in which case the first filter starts the chain.
            criteria = criteria == null ? c : criteria.and(c);
        }
        if (filters.containsKey("EDAY")) {
            // EDAY midnight plus 86,400,000 ms (24 hours) is the next midnight. With LESS_THAN,
            // this keeps every key created during the whole end day.
            Criteria c = new Criteria(new Column("PKI_SSHPrivPubKeys", "CREATION_TIME"), new Timestamp(day.parse(filters.get("EDAY")).getTime() + 86400000L), QueryConstants.LESS_THAN);
            criteria = criteria == null ? c : criteria.and(c);
        }
        if (filters.containsKey("groupId")) {
            Criteria c = SSHUtil.getInstance().getKeysGroupCriteria(filters.get("groupId"));
            criteria = criteria == null ? c : criteria.and(c);
        }
        ArrayList rows = new ArrayList();
        for (Iterator it = SSHUtil.getInstance().getSSHKeysListDO(criteria, loginName).getRows("PKI_SSHPrivPubKeys"); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap map = new HashMap();
            for (Object column : chooseColumns) {
                String[] tc = column.toString().split("__");
                // A column is kept only when it splits into exactly two parts, names
                // PKI_SSHPrivPubKeys, exists on the row and does not start with "PRIV". So
                // "PKI_SSHPrivPubKeys__KEYNAME" is kept, while "PKI_SSHPrivPubKeys__PRIVATEKEY"
                // and "..__PRIVATEKEYID" are dropped.
                if (tc.length == 2 && "PKI_SSHPrivPubKeys".equals(tc[0]) && row.getColumns().contains(tc[1]) && !tc[1].startsWith("PRIV")) {
                    Object value = row.get(tc[1]);
                    // Values are stored under the full "TABLE__COLUMN" string, matching the
                    // "columns" list, with timestamps turned into strings.
                    map.put(column, value instanceof Timestamp ? value.toString() : value);
                }
            }
            rows.add(map);
        }
        HashMap map = new HashMap();
        map.put("columns", chooseColumns);
        map.put("rows", rows);
        return map;
    }

    public boolean isPublicKeyAvailable(long keyId) throws Exception
    {
        Row row = getKey(keyId);
        // True only for a visible key whose stored public key value is non-null and non-empty; the
        // value is not decrypted for this check.
        return row != null && row.get("PUBLICKEY") != null && !row.get("PUBLICKEY").toString().isEmpty();
    }

    /** Sends the users the key (key_id) is associated with: {Users}. */
    public void getResourceUsersWithKey(ApiRequestParams params) throws Exception
    {
        HashMap map = new HashMap();
        Long keyId = Long.valueOf(params.request.getParameter("key_id"));
        // A key the caller cannot see gives an empty Users list rather than an error.
        map.put("Users", getKey(keyId) == null ? new ArrayList() : SSHUtil.getInstance().getUserKeys(eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", keyId)));
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    public HashMap getAssociatedUserKeys(long userId) throws Exception
    {
        return SSHUtil.getInstance().getKeyAssociatedToUser(userId);
    }

    /** {KeyID, KeyName} of each key the user may see. */
    public List getKeysList() throws Exception
    {
        ArrayList list = new ArrayList();
        // A null criterion lists every key visible to the caller.
        for (Iterator it = SSHUtil.getInstance().getSSHKeysListDO(null, loginName()).getRows("PKI_SSHPrivPubKeys"); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap map = new HashMap();
            map.put("KeyID", row.get("PRIVATEKEYID"));
            map.put("KeyName", row.get("KEYNAME"));
            list.add(map);
        }
        return list;
    }

    /** Deletes the keys and what refers to them; audited. */
    public void deleteKeyRows(String[] keyIds, String loginName) throws Exception
    {
        for (String keyId : keyIds) {
            // The name is read before the rows are deleted so the audit can still name the key.
            // Ids are trimmed, so " 12" is accepted.
            String name = SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyId.trim()));
            // Command rows that point at the key are removed first, then the key row itself. No
            // visibility check is made here.
            PKILookupUtil.getPersistence().delete(eq("PKI_UserKeyCommand", "KEY_ID", Long.valueOf(keyId.trim())));
            PKILookupUtil.getPersistence().delete(eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", Long.valueOf(keyId.trim())));
            AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.DELETE_SSH_KEY, "pki.sshkeys.delete.success", name);
        }
    }

    /**
     * Deletes the keys (KEYIDS) the user may see. Associated keys are first taken out of the users'
     * authorized keys, unless isdeleteWithoutDisassociation; they are deleted once that is done.
     */
    public void deleteKeys(ApiRequestParams params) throws Exception
    {
        // Boolean.parseBoolean treats a missing or non-"true" value as false, so dissociation
        // comes first by default.
        boolean withoutDissociation = Boolean.parseBoolean(params.request.getParameter("isdeleteWithoutDisassociation"));
        ArrayList<String> direct = new ArrayList<>();
        int queued = 0;
        for (String keyId : params.request.getParameter("KEYIDS").split(",")) {
            // Ids the caller cannot see are skipped without any message.
            if (getKey(Long.parseLong(keyId.trim())) == null) {
                continue;
            }
            DataObject mappings = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", Long.valueOf(keyId.trim())));
            // Keys with no user mappings, or every key when the flag is set, are deleted right
            // away.
            if (withoutDissociation || mappings.isEmpty()) {
                direct.add(keyId.trim());
                continue;
            }
            ArrayList<Long> users = new ArrayList<>();
            for (Iterator it = mappings.getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
                users.add((Long) ((Row) it.next()).get("REUSERID"));
            }
            // One dissociate call per key, with deleteKeys true, so the key id goes to the tasks,
            // which then get the deletion as well.
            dissociate(keyId.trim(), users, true);
            queued++;
        }
        // All direct deletions run together here, after the loop; an empty array deletes nothing.
        deleteKeyRows(direct.toArray(new String[0]), loginName());
        // For example, KEYIDS "3,9" where key 3 has no users and key 9 has users gives queued = 1
        // and the "delete.started" message. If every id is skipped, the result is a Failure "not
        // found".
        HashMap map = direct.isEmpty() && queued == 0 ? status(false, I18N.getMsg("pki.sshkeys.notfound")) : status(true, I18N.getMsg(queued == 0 ? "pki.sshkeys.delete.success" : "pki.sshkeys.delete.started"));
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** Queues the removal of the keys (comma separated ids) from the users, per resource. */
    private void dissociate(String keyIds, List<Long> users, boolean deleteKeys) throws Exception
    {
        HashMap<Long, ArrayList<Long>> byResource = new HashMap<>();
        for (Long userId : users) {
            // Users are grouped by SSH resource, so each resource gets one task covering all of
            // its users.
            byResource.computeIfAbsent(PKIClientUtil.getInstance().getSSHResourceIdFromUserId(userId), k -> new ArrayList<>()).add(userId);
        }
        // One SSHConnectionUtil is shared by every task of this call. Each user's entry is set to
        // false before any task is submitted.
        SSHConnectionUtil con = new SSHConnectionUtil();
        for (Long userId : users) {
            con.userMap.put(userId, false);
        }
        // left counts down as tasks are submitted. With three resources it goes 2, 1, 0, so only
        // the last submitted task gets deleteKeys true. Which resource that is depends on HashMap
        // iteration order.
        int left = byResource.size();
        for (Long resId : byResource.keySet()) {
            left--;
            PKIClientUtil.getInstance().getAssoExecutor().execute(new DissociateUserToPrivateKeyTask(PKIClientUtil.getInstance().getResourceName(resId), PKIClientUtil.getInstance().getSSHResourcePort(resId),
                    keyIds, byResource.get(resId), resId, deleteKeys && left == 0, false, con, users.size(), null, loginName(), false));
        }
    }

    /** Sends the keys (KEYIDS) the user may see as one text file of their private and public keys; audited. */
    public void exportKeys(ApiRequestParams params) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (String keyId : params.request.getParameter("KEYIDS").split(",")) {
            // Ids the caller cannot see are left out of the file and the audit.
            Row row = getKey(Long.parseLong(keyId.trim()));
            if (row != null) {
                // Each key becomes a block: a "# name" line, the decrypted private key trimmed,
                // the decrypted public key, then a blank line.
                sb.append("# ").append(row.get("KEYNAME")).append("\n").append(KMPMgmtUtil.decryptKey(row.get("PRIVATEKEY")).trim()).append("\n")
                        .append(KMPMgmtUtil.decryptPassword((String) row.get("PUBLICKEY"))).append("\n\n");
                names.append(names.length() == 0 ? "" : ",").append(row.get("KEYNAME"));
            }
        }
        AuditAPI.getInstance().addPKIAudit(loginName(), PKIOperations.AuditTypes.EXPORT_SSH_KEYS, "sshkey.export.success", names.toString());
        // The file name carries the current time to the minute.
        String fileName = "SSHKeys_" + new SimpleDateFormat("MMM-dd-yyyy-HH-mm").format(new Date()) + ".txt";
        PKIServerUtil.textFileDownload(params, fileName, PKIServerUtil.createTextFile(fileName, sb.toString()));
    }

    /** {Total, Success, Failed, InProgress} of the key rotation (0) or association (1) runs. */
    public JSONObject getManageKeyRotationAuditView(int keyState, String loginName) throws Exception
    {
        JSONObject counts = new JSONObject().put("Total", 0).put("Success", 0).put("Failed", 0).put("InProgress", 0);
        org.json.JSONArray rows = SSHUtil.getInstance().getKeyRotationAuditDetails(new HashMap<>(), keyState, 0L, false, null).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            String status = rows.getJSONObject(i).optString("Status");
            counts.put("Total", counts.getInt("Total") + 1);
            // Total counts every row. A status other than Success, Failed or InProgress, including
            // a missing one read as "", raises only Total.
            if (counts.has(status)) {
                counts.put(status, counts.getInt(status) + 1);
            }
        }
        return counts;
    }

    /** Sends {isAssociated, Users: count} of the key (key_id). */
    public void checkKeyAssociation(ApiRequestParams params) throws Exception
    {
        // Counts the mapping rows of the key; no visibility check is made here.
        int users = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", Long.valueOf(params.request.getParameter("key_id")))).size("PKI_SSHPrivPubMappings");
        HashMap map = new HashMap();
        map.put("isAssociated", users > 0);
        map.put("Users", users);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** Removes the associations of the keys (comma separated) with the user, here only; audited. */
    public HashMap keyDissociationLocally(String userId, String keyIds, PKIOperations.AuditTypes operation, String loginName) throws Exception
    {
        try {
            StringBuilder names = new StringBuilder();
            // Key names are resolved first so the audit still lists them after the mappings are
            // gone.
            for (String keyId : keyIds.split(",")) {
                names.append(names.length() == 0 ? "" : ",").append(SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyId.trim())));
            }
            // The regex split also removes spaces around commas, so " 4 , 5" becomes "4" and "5".
            // The IN list is ANDed with the single user.
            PKILookupUtil.getPersistence().delete(new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyIds.trim().split("\\s*,\\s*"), QueryConstants.IN)
                    .and(eq("PKI_SSHPrivPubMappings", "REUSERID", Long.valueOf(userId))));
            // The user's association flag is refreshed once the mapping rows are gone.
            SSHConnectionUtil.getInstance().refreshAssociationFlag(Long.parseLong(userId));
            HashMap names2 = SSHUtil.getInstance().getResourceNameForUserId(Long.parseLong(userId));
            // The audit detail joins key names, user name and resource name with "::".
            AuditAPI.getInstance().addPKIAudit(loginName, operation, "pki.sshkeys.dissociation.local", names + "::" + names2.get("UserName") + "::" + names2.get("ResourceName"));
            return status(true, I18N.getMsg("pki.sshkeys.dissociation.localsuccess"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in keyDissociationLocally", ex);
            return status(false, I18N.getMsg("pki.sshkeys.dissociation.failednotify"));
        }
    }

    /** Takes the keys (key_ids) out of the authorized keys of the users (USERIDS) and dissociates them. */
    public void keyDissociationRemotely(ApiRequestParams params) throws Exception
    {
        ArrayList<Long> users = new ArrayList<>();
        for (String id : params.request.getParameter("USERIDS").split(",")) {
            users.add(Long.valueOf(id.trim()));
        }
        HashMap map;
        // With five or more active tasks on the association executor, the request is refused and
        // nothing is queued.
        if (PKIClientUtil.getInstance().getAssoExecutor().getActiveCount() >= 5) {
            map = status(false, I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress"));
        } else {
            // deleteKeys false means the keys stay; only their presence on the users' servers is
            // removed.
            dissociate(params.request.getParameter("key_ids"), users, false);
            map = status(true, I18N.getMsg("pki.sshkeys.dissociation.started"));
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    public HashMap getSSHKeyComment(long keyId) throws Exception
    {
        Row row = getKey(keyId);
        HashMap map = new HashMap();
        // A key the caller cannot see gives a null comment rather than a Failure status.
        map.put("comment", row == null ? null : row.get("COMMENTS"));
        return map;
    }

    /**
     * Sets the key's comment; with updateServers the public key with the new comment is written
     * into the authorized keys of its users.
     */
    public HashMap updateSSHKeyComment(long keyId, String comment, boolean updateServers, String loginName) throws Exception
    {
        // Read directly by id, so this method does not depend on the caller's visible key list.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", keyId));
        Row row = dobj.getFirstRow("PKI_SSHPrivPubKeys");
        if (row == null) {
            return status(false, I18N.getMsg("pki.sshkeys.notfound"));
        }
        row.set("COMMENTS", comment);
        String publicKey = KMPMgmtUtil.decryptPassword((String) row.get("PUBLICKEY"));
        if (publicKey != null && SSHConnectionUtil.getKeyPart(publicKey) != null) {
            // The stored public key is rebuilt from SSHConnectionUtil.getKeyPart of the decrypted
            // key, then a space and the new comment. A null or empty comment stores the key part
            // alone, and the result is encrypted again.
            row.set("PUBLICKEY", KMPMgmtUtil.encryptPassword(SSHConnectionUtil.getKeyPart(publicKey) + (comment == null || comment.isEmpty() ? "" : " " + comment)));
        }
        dobj.updateRow(row);
        PKILookupUtil.getPersistence().update(dobj);
        AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.CREATE_SSH_KEY, "pki.sshkeys.comment.updated", (String) row.get("KEYNAME"));
        if (updateServers) {
            // User ids are collected as strings so they can be joined with commas for
            // singleUserAssociation.
            ArrayList users = new ArrayList();
            for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", keyId)).getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
                users.add(((Row) it.next()).get("REUSERID").toString());
            }
            // The server update runs only when the key has mapped users; the database change above
            // is saved either way.
            if (!users.isEmpty()) {
                SSHImpl.getInstance().singleUserAssociation(String.join(",", users), keyId, loginName, false);
            }
        }
        return status(true, I18N.getMsg("pki.sshkeys.comment.updatedsuccess"));
    }

    /** Sends the versions of the key (key_id): {History: [{VersionID, Version, FingerPrint, CreationTime}]}. */
    public void getKeyHistory(ApiRequestParams params) throws Exception
    {
        long keyId = Long.parseLong(params.request.getParameter("key_id"));
        ArrayList list = new ArrayList();
        // A key the caller cannot see gives an empty History rather than an error.
        if (getKey(keyId) != null) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHKeyBackup"));
            sq.addSelectColumn(new Column("PKI_SSHKeyBackup", "*"));
            sq.setCriteria(eq("PKI_SSHKeyBackup", "KEYID", keyId));
            // The ascending flag is false, so the highest VERSION comes first.
            sq.addSortColumn(new SortColumn("PKI_SSHKeyBackup", "VERSION", false));
            for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows("PKI_SSHKeyBackup"); it.hasNext();) {
                Row row = (Row) it.next();
                HashMap map = new HashMap();
                map.put("VersionID", row.get("VERSION_ID"));
                map.put("Version", row.get("VERSION"));
                map.put("FingerPrint", row.get("FINGERPRINT"));
                map.put("CreationTime", row.get("CREATION_TIME") == null ? "" : row.get("CREATION_TIME").toString());
                list.add(map);
            }
        }
        HashMap map = new HashMap();
        map.put("History", list);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** {Status, PassPhrase} of a key the user may see; audited. */
    public HashMap showPassphrase(long keyId, String loginName) throws Exception
    {
        Row row = getKey(keyId);
        if (row == null) {
            return status(false, I18N.getMsg("pki.sshkeys.notfound"));
        }
        // The audit entry is written before the passphrase is returned. The status message is left
        // empty.
        AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.EXPORT_SSH_KEYS, "pki.sshkeys.passphrase.shown", (String) row.get("KEYNAME"));
        HashMap map = status(true, "");
        map.put("PassPhrase", KMPMgmtUtil.decryptPassword((String) row.get("PRIVKEYPASSWORD")));
        return map;
    }

    /** {Keys: [{KeyID, KeyName, Command}]} associated with the user and the commands bound to them. */
    public HashMap getUserKeysWithCommands(long userId) throws Exception
    {
        ArrayList keys = (ArrayList) SSHUtil.getInstance().getKeyAssociatedToUser(userId).get("Keys");
        // The user's command rows are read once. Each key's Command is then looked up from this
        // DataObject by KEY_ID, and the key maps from SSHUtil are updated in place.
        DataObject commands = PKILookupUtil.getPersistence().get("PKI_UserKeyCommand", eq("PKI_UserKeyCommand", "USER_ID", userId));
        for (Object o : keys) {
            HashMap key = (HashMap) o;
            key.put("Command", commands.getValue("PKI_UserKeyCommand", "COMMAND", eq("PKI_UserKeyCommand", "KEY_ID", key.get("KeyID"))));
        }
        HashMap map = new HashMap();
        map.put("Keys", keys);
        return map;
    }
}

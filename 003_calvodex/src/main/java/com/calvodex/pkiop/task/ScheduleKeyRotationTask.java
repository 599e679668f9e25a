/*
 * Rotates SSH keys for the users they are associated with. getKeyUsers maps each requested key id
 * to the user ids joined to it, optionally narrowed by a user criteria.
 * processKeyIdArrayToBeRotated records a rotation audit and a per-user state holder, then hands
 * the keys to a background executor that calls rotate for each key. rotate makes one new key
 * version and then, for each user, connects, associates that version and optionally pushes the
 * private key file, recording every outcome against the shared audit id.
 * processKeyIdWithUserIdToBeRotated builds the same call from request parameters for a single
 * user.
 */
package com.calvodex.pkiop.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.AddNewSSHKey;
import com.calvodex.pkiop.ssh.AssociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;
import com.sshtools.scp.ScpClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Key rotation: a key gets a new key pair of its type and length (a new version), which replaces
 * the old one in the authorized keys of its users; with pushKeyFile the new private key is also
 * placed in each user's .ssh folder (named id_rsa etc. with defaultFileName, else after the key).
 */
public class ScheduleKeyRotationTask
{
    private static Logger logger = Logger.getLogger(ScheduleKeyRotationTask.class.getName());
    /**
     * Eager singleton; the class keeps no per-call instance fields, so concurrent callers can
     * share it.
     */
    private static final ScheduleKeyRotationTask inst = new ScheduleKeyRotationTask();

    public static ScheduleKeyRotationTask getInstance()
    {
        return inst;
    }

    /** The user ids of each key's associations that meet the user criteria, by key id. */
    private LinkedHashMap<String, List<Long>> getKeyUsers(String[] keyIds, Criteria userCrit) throws Exception
    {
        // An inner join on REUSERID = RESUSERID, so a mapping without a matching resource-user row
        // yields no user.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
        sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHResourceToUserMapping", new String[]{"REUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyIds, QueryConstants.IN);
        // With a null userCrit only the key-id filter applies.
        sq.setCriteria(userCrit == null ? criteria : criteria.and(userCrit));
        LinkedHashMap<String, List<Long>> map = new LinkedHashMap<>();
        // Every requested key is seeded with an empty list, so keys without users still appear, in
        // input order. Ids are trimmed here, and a duplicate id collapses into one entry.
        for (String keyId : keyIds) {
            map.put(keyId.trim(), new ArrayList<>());
        }
        for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            Row row = (Row) it.next();
            map.get(row.get("PRIVATEKEYID").toString()).add((Long) row.get("REUSERID"));
        }
        return map;
    }

    /** The keys that have associated users, followed by their count. */
    public String[] getKeywithAssociatedUsers(String[] keyIds, long scheduleId, String loginName) throws Exception
    {
        ArrayList<String> keys = new ArrayList<>();
        // The user filter here comes from getPMPUsersCriteria(null), not from a caller.
        for (java.util.Map.Entry<String, List<Long>> entry : getKeyUsers(keyIds, SSHUtil.getInstance().getPMPUsersCriteria(null)).entrySet()) {
            if (!entry.getValue().isEmpty()) {
                keys.add(entry.getKey());
            }
        }
        // The count is appended as the last element, so the array holds count plus one items: keys
        // 5 and 7 with users and 9 without give ["5","7","2"].
        keys.add(String.valueOf(keys.size()));
        return keys.toArray(new String[0]);
    }

    /**
     * Rotates the keys for their users that meet the user criteria, in the background, and sends
     * {Status, Message, keyRotationAuditId} when called from the API.
     */
    public void processKeyIdArrayToBeRotated(int pushKeyFile, boolean defaultFileName, long scheduleId, String[] keyIds, long scheduleAuditId, ApiRequestParams params, Object unused, Criteria userCrit,
            boolean isScheduled, Object unused2, String loginName) throws Exception
    {
        LinkedHashMap<String, List<Long>> keyUsers = getKeyUsers(keyIds, userCrit);
        // The user list is flattened across keys without removing duplicates: key 5 → [11,12] and
        // key 7 → [12] give ["11","12","12"].
        ArrayList<String> users = new ArrayList<>();
        for (List<Long> ids : keyUsers.values()) {
            for (Long id : ids) {
                users.add(id.toString());
            }
        }
        // The audit row is created first so that its generated KEYROTATIONAUDITID can tie together
        // every later status and the API response.
        long auditId = (Long) ScheduleAudit.getInstance().setPKIKeyRotationAuditDetails(keyIds, 0, loginName).getFirstValue("PKIKeyRotationAudit", "KEYROTATIONAUDITID");
        // The users are registered under the audit id before the background work starts, so their
        // statuses exist to be updated.
        ScheduleAudit.getInstance().setKeyRotationStateHolderDetails(auditId, users.toArray(new String[0]), new WritableDataObject());
        // The rotation runs asynchronously, and this method returns, and may send its response,
        // before any key is rotated.
        PKIClientUtil.getInstance().getAssoExecutor().execute(() -> {
            try {
                // The login user is set on the executor thread itself, because the calls made
                // there run on that thread, and it is cleared once all keys are done.
                PKIApiAuthentication.getInstance().setLoginUser(loginName);
                for (java.util.Map.Entry<String, List<Long>> entry : keyUsers.entrySet()) {
                    try {
                        rotate(Long.parseLong(entry.getKey()), entry.getValue(), pushKeyFile == 1, defaultFileName, auditId, loginName);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception in the rotation of key " + entry.getKey(), ex);
                        for (Long userId : entry.getValue()) {
                            ScheduleAudit.getInstance().setKeyRotationUserStatus(auditId, userId, false, "pki.keyrotation.failed");
                        }
                    }
                }
                // A zero scheduleAuditId means the call did not come from a schedule. Otherwise
                // the schedule audit is set to SUCCESS whatever the per-key outcomes were.
                if (scheduleAuditId != 0) {
                    ScheduleAudit.getInstance().setPKIScheduleAuditStatus("SUCCESS", scheduleAuditId);
                }
                PKIApiAuthentication.getInstance().setLoginUser(null);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in the key rotation", ex);
            }
        });
        // The response reports only that rotation has started. Scheduled calls pass no params and
        // get none.
        if (params != null) {
            HashMap map = new HashMap();
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.keyrotation.started"));
            map.put("keyRotationAuditId", auditId);
            JsonResponse.getInstance().sendMapResponse(params, map);
        }
    }

    /** Rotates one key for its users, recording each user's outcome in the run and the audit. */
    private void rotate(long keyId, List<Long> users, boolean pushKeyFile, boolean defaultFileName, long auditId, String loginName) throws Exception
    {
        DataObject key = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL));
        Row row = key.getFirstRow("PKI_SSHPrivPubKeys");
        String keyName = (String) row.get("KEYNAME");
        // The old passphrase is decrypted and reused, so the new version keeps the same
        // passphrase.
        String passPhrase = KMPMgmtUtil.decryptPassword((String) row.get("PRIVKEYPASSWORD"));
        long versionId;
        String privateKey;
        try {
            String type = (String) row.get("ENCRYPTION_TYPE");
            // A missing or zero length falls back to 2048, while a stored 4096 is kept.
            int length = row.get("KEY_LENGTH") == null || (Integer) row.get("KEY_LENGTH") == 0 ? 2048 : (Integer) row.get("KEY_LENGTH");
            // When the check fails, the thrown exception is caught below and handled like a
            // generation failure.
            if (!SSHConnectionUtil.getInstance().checkSshKeyPair(keyId)) {
                throw new Exception("Only the public key is known");
            }
            // Only element 0 of the generated pair is used, as the private key.
            privateKey = GenerateSSHKey.getInstance().generateKeyPair(type, length, passPhrase, (String) row.get("COMMENTS"))[0];
            // The returned version id is what each user is associated with below.
            versionId = AddNewSSHKey.getInstance().addKeyVersion(keyId, privateKey, passPhrase);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot make a new version of key " + keyName, ex);
            for (Long userId : users) {
                ScheduleAudit.getInstance().setKeyRotationUserStatus(auditId, userId, false, "pki.keyrotation.keygeneration.failed");
            }
            AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.KEY_ROTATION, "pki.keyrotation.keygeneration.failed", keyName);
            return;
        }
        for (Long userId : users) {
            // Each user has its own try, so one user's failure never stops the others.
            try {
                HashMap details = com.calvodex.pkiop.api.impl.SSHImpl.getInstance().getSSHConnectionDetails(userId);
                String userName = (String) details.get("username");
                String host = (String) details.get("hostname");
                long resId = (Long) details.get("resource_id");
                String reason;
                HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userId.toString(), String.valueOf(resId), true, true, null);
                // Only a "Success" status carries a connected SshClient in the map.
                if ("Success".equals(conMap.get("Status"))) {
                    SshClient ssh = (SshClient) conMap.get("ssh");
                    try {
                        AssociateUserToPrivateKeyTask.associate(ssh, keyId, versionId, userId, resId, userName, host);
                        if (pushKeyFile) {
                            // The file goes to the remote user's home path followed by /.ssh.
                            String dir = SSHConnectionUtil.getInstance().getRemoteUserHomePath(userId, userName) + "/.ssh";
                            String type = (String) row.get("ENCRYPTION_TYPE");
                            // The checks run in order on the key type: "ssh-rsa" gives id_rsa and
                            // "ssh-ed25519" gives id_ed25519, and a type matching none of them
                            // gives id_dsa. Without defaultFileName the key name is used with
                            // special characters removed.
                            String fileName = defaultFileName ? (type.contains("rsa") ? "id_rsa" : type.contains("ed25519") ? "id_ed25519" : type.contains("ecdsa") ? "id_ecdsa" : "id_dsa")
                                    : com.calvodex.pki.util.PKIServerUtil.getInstance().removeUnwantedSpecialCharInFileName(keyName);
                            // The byte length is passed separately because the copy needs the size
                            // before the stream.
                            byte[] bytes = privateKey.getBytes(StandardCharsets.UTF_8);
                            SSHConnectionUtil.getInstance().connectAndCopyKeyFileToUser(loginName, new ScpClient(ssh), ssh, bytes.length, new ByteArrayInputStream(bytes), dir, userName, host, fileName, keyName);
                        }
                        // Success is recorded only after both the association and the optional
                        // push complete.
                        reason = "pki.keyrotation.success";
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception in rotating the key of " + userName, ex);
                        reason = "pki.keyrotation.failed";
                    } finally {
                        // The connection is closed whether the association and push succeeded or
                        // failed.
                        ssh.disconnect();
                    }
                } else {
                    // For a failed connection, the reason is derived from the connection map under
                    // the pki.keyrotation. prefix.
                    reason = AssociateUserToPrivateKeyTask.getFailureReason(conMap, "pki.keyrotation.");
                }
                // The success flag comes from the reason text, so only reasons ending in
                // ".success" count as success.
                ScheduleAudit.getInstance().setKeyRotationUserStatus(auditId, userId, reason.endsWith(".success"), reason);
                AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.KEY_ROTATION, reason, keyName + "::" + userName + "::" + host);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in rotating key " + keyName + " for user " + userId, ex);
                ScheduleAudit.getInstance().setKeyRotationUserStatus(auditId, userId, false, "pki.keyrotation.failed");
            }
        }
    }

    /** Rotates the keys of the user (userid) for that user only. */
    public void processKeyIdWithUserIdToBeRotated(ApiRequestParams params) throws Exception
    {
        // A missing or non-numeric userid throws NumberFormatException before anything is sent.
        long userId = Long.parseLong(params.request.getParameter("userid"));
        // An absent pushkeyfile means 0, and only a value of 1 turns on the push.
        int pushKeyFile = params.request.getParameter("pushkeyfile") == null ? 0 : Integer.parseInt(params.request.getParameter("pushkeyfile"));
        // parseBoolean gives false for an absent value or any value other than "true".
        boolean defaultFileName = Boolean.parseBoolean(params.request.getParameter("defaultfilename"));
        ArrayList<String> keys = new ArrayList<>();
        for (Object o : (ArrayList) SSHUtil.getInstance().getKeyAssociatedToUser(userId).get("Keys")) {
            keys.add(((HashMap) o).get("KeyID").toString());
        }
        // If the user has no keys, a Failure response is sent and no audit is created.
        if (keys.isEmpty()) {
            HashMap map = new HashMap();
            map.put("Status", "Failure");
            map.put("Message", I18N.getMsg("js.sshkeydisassociation.noUsersAssociated"));
            JsonResponse.getInstance().sendMapResponse(params, map);
            return;
        }
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        // Zeros for scheduleId and scheduleAuditId skip the schedule audit update, and the
        // RESUSERID criteria limits every key to this one user.
        processKeyIdArrayToBeRotated(pushKeyFile, defaultFileName, 0L, keys.toArray(new String[0]), 0L, params, null,
                new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userId, QueryConstants.EQUAL), false, null, loginName);
    }
}

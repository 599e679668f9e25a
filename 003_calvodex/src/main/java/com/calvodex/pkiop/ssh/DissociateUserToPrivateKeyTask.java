/*
 * Removes one or more keys from the authorized keys of remote users on a resource, then cleans up
 * the stored state. run first gathers the key parts of every version and the names of all listed
 * keys. Then, for each user, it connects, calls updateAuthorizedKeys with nothing to add and those
 * parts to remove, and disconnects. Mapping rows are deleted, the association flag refreshed and,
 * if asked, the user deleted, but only when the change succeeded or removeOnFailure is set. After
 * the loop the keys may be deleted. The resources in resIdsToDelete are deleted by whichever task
 * locking the same sshConObj first finds no false entry left in its userMap.
 */
package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.api.impl.SSHKeysImpl;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes keys (comma separated ids) out of the authorized keys of remote users and removes the
 * associations. Then, as asked: the keys are deleted, the users are deleted, and once every user of
 * the operation (the shared userMap) is done the resources given are deleted. A user whose file
 * could not be changed keeps the association unless removeOnFailure.
 */
public class DissociateUserToPrivateKeyTask implements Runnable
{
    private static Logger logger = Logger.getLogger(DissociateUserToPrivateKeyTask.class.getName());
    private final String host;
    /**
     * Comma separated key ids such as '12,15'; run trims each piece before Long.parseLong.
     */
    private final String keyIds;
    private final List<Long> users;
    private final long resId;
    private final boolean deleteKeys;
    private final boolean deleteUsers;
    private final SSHConnectionUtil sshConObj;
    /**
     * When null, no resource deletion is attempted.
     */
    private final String[] resIdsToDelete;
    private final String loginName;
    /**
     * When true, a user's mappings are removed, and the user deleted if asked, even when the
     * authorized keys change failed.
     */
    private final boolean removeOnFailure;

    public DissociateUserToPrivateKeyTask(String host, int port, String keyIds, List<Long> users, long resId, boolean deleteKeys, boolean deleteUsers, SSHConnectionUtil sshConObj, int totalUserCount, String[] resIdsToDelete, String loginName, boolean removeOnFailure)
    {
        this.host = host;
        this.keyIds = keyIds;
        this.users = users;
        this.resId = resId;
        this.deleteKeys = deleteKeys;
        this.deleteUsers = deleteUsers;
        this.sshConObj = sshConObj;
        this.resIdsToDelete = resIdsToDelete;
        this.loginName = loginName;
        this.removeOnFailure = removeOnFailure;
    }

    /**
     * Selects the mapping rows of any listed key for this one user. For example, keyIds '12,15'
     * and user 7 match rows with PRIVATEKEYID in (12, 15) and REUSERID 7.
     */
    private static Criteria mappings(String keyIds, long userId)
    {
        return new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyIds.split(","), QueryConstants.IN)
                .and(new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userId, QueryConstants.EQUAL));
    }

    public void run()
    {
        try {
            PKIApiAuthentication.getInstance().setLoginUser(loginName);
            // A set, so key parts repeated across versions or repeated ids collapse into one
            // entry.
            Set<String> keyParts = new HashSet<>();
            StringBuilder keyNames = new StringBuilder();
            for (String keyId : keyIds.split(",")) {
                keyParts.addAll(SSHConnectionUtil.getInstance().getAllVersionKeyParts(Long.parseLong(keyId.trim())));
                // Names are joined with commas and no leading comma ('a', then 'a,b'), for the
                // audit parameter.
                keyNames.append(keyNames.length() == 0 ? "" : ",").append(SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyId.trim())));
            }
            for (Long userId : new ArrayList<>(users)) {
                try {
                    String userName = SSHConnectionUtil.getInstance().getResourceUserName(userId);
                    String reason;
                    HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userId.toString(), String.valueOf(resId), true, true, null);
                    if ("Success".equals(conMap.get("Status"))) {
                        SshClient ssh = (SshClient) conMap.get("ssh");
                        try {
                            // The empty add list makes this a pure removal of the gathered parts.
                            SSHConnectionUtil.getInstance().updateAuthorizedKeys(ssh, userId, userName, host, new ArrayList<>(), keyParts);
                            reason = "pki.sshkeys.dissociation.success";
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in dissociating the keys", ex);
                            reason = "pki.sshkeys.dissociation.failed";
                        } finally {
                            ssh.disconnect();
                        }
                    } else {
                        reason = AssociateUserToPrivateKeyTask.getFailureReason(conMap, "pki.sshkeys.dissociation.");
                    }
                    boolean success = reason.endsWith(".success");
                    // Without removeOnFailure, a user whose file could not be changed keeps its
                    // mapping rows and its account.
                    if (success || removeOnFailure) {
                        PKILookupUtil.getPersistence().delete(mappings(keyIds, userId));
                        SSHConnectionUtil.getInstance().refreshAssociationFlag(userId);
                        if (deleteUsers) {
                            // Only reached for users whose mappings were just removed.
                            SSHImpl.getInstance().deleteResourceUser(userId.toString(), null, true, loginName);
                        }
                    }
                    AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.DISSOCIATION, reason, keyNames + "::" + userName + "::" + host);
                } catch (Exception ex) {
                    // An error for one user is logged and the loop goes on; no audit entry is
                    // written for that user.
                    logger.log(Level.INFO, "Exception in dissociating the keys for user " + userId, ex);
                } finally {
                    // Marks the user done in every case, which the resource deletion check below
                    // depends on.
                    sshConObj.userMap.put(userId, true);
                }
            }
            // Runs after the whole loop, even when some users failed.
            if (deleteKeys) {
                SSHKeysImpl.getInstance().deleteKeyRows(keyIds.split(","), loginName);
            }
            // Locking the shared sshConObj makes the check and the resourcesDeleted marker one
            // step among tasks that lock the same object, so the resources are deleted at most
            // once.
            synchronized (sshConObj) {
                // userMap mixes user ids with the String key resourcesDeleted;
                // containsValue(false) stays true while any entry is still false.
                if (resIdsToDelete != null && !sshConObj.userMap.containsValue(false) && !sshConObj.userMap.containsKey("resourcesDeleted")) {
                    // The marker is set before the deletion, so if the deletion throws, no later
                    // task tries again.
                    sshConObj.userMap.put("resourcesDeleted", true);
                    String names = SSHImpl.getInstance().deleteResourcesWithoutDisassociation(resIdsToDelete);
                    AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.DELETE_SSH_RESOURCES, "resource.deletion.success", names);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DissociateUserToPrivateKeyTask", ex);
        } finally {
            try {
                PKIApiAuthentication.getInstance().setLoginUser(null);
            } catch (Exception ex) {
                logger.log(Level.FINE, "Cannot clear the task user", ex);
            }
        }
    }
}

/*
 * Hands a key's private and public key files to several remote users in the background: for each
 * user id it fetches that user's SSH connection details from SSHImpl and passes them, with the key
 * id, file names and login name, to getKeyContentToCopyToUser.
 */
package com.calvodex.pkiop.api.impl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Places the private and/or public key file of a key in the home folders of remote users.
 */
class copyKeyFileToUser implements Runnable
{
    private static Logger logger = Logger.getLogger(copyKeyFileToUser.class.getName());
    private final SSHImpl impl;
    private final long[] userIds;
    private final String keyId;
    private final String privateKeyFileName;
    private final String publicKeyFileName;
    private final String loginName;

    copyKeyFileToUser(SSHImpl impl, long[] userIds, String keyId, String privateKeyFileName, String publicKeyFileName, String loginName)
    {
        this.impl = impl;
        this.userIds = userIds;
        this.keyId = keyId;
        this.privateKeyFileName = privateKeyFileName;
        this.publicKeyFileName = publicKeyFileName;
        this.loginName = loginName;
    }

    public void run()
    {
        // Users are handled in array order, and an empty array does nothing.
        for (long userId : userIds) {
            try {
                HashMap details = impl.getSSHConnectionDetails(userId);
                // The details map must hold resource_id as Long, username and hostname as String
                // and port as Integer, or a cast throws and this user is skipped.
                impl.getKeyContentToCopyToUser(userId, (Long) details.get("resource_id"), (String) details.get("username"), (String) details.get("hostname"), (Integer) details.get("port"),
                        keyId, privateKeyFileName, publicKeyFileName, loginName);
            } catch (Exception ex) {
                // A failure is only logged, so one failing user does not stop the others.
                logger.log(Level.INFO, "Exception in copying the key files to user " + userId, ex);
            }
        }
    }
}

/*
 * Stand-in for the framework's hook that re-encrypts an application's own values when the crypt
 * tag changes (configured by the persistence configuration "EncryptionHandler").
 */
package com.zoho.framework.utils.crypto;

public interface EncryptionHandler {
    void handleConfigurationDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handlePasswordDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handleDataDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handleConfigurationDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;

    void handlePasswordDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;

    void handleDataDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;
}

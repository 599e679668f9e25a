/*
 * Stand-in for the persistence framework's database password provider: the password in
 * database_params.conf is kept encrypted with the crypt tag of the persistence configuration;
 * a value that does not decrypt is a plain password.
 */
package com.adventnet.persistence;

import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.util.Properties;

public class DBPasswordProvider {
    public String getEncryptedPassword(String password) throws PersistenceException {
        try {
            return password == null ? null : EnDecryptUtil.encrypt(password, algorithm());
        } catch (Exception e) {
            throw new PersistenceException("Cannot encrypt the password", e);
        }
    }

    /** The password of a value of database_params.conf: decrypted, or itself when plain. */
    public String getPassword(String value) {
        try {
            return EnDecryptUtil.decrypt(value, algorithm());
        } catch (Exception e) {
            return value;
        }
    }

    /** Decrypts the "password" with the "algorithm" (a number) given; IllegalArgumentException when it does not decrypt. */
    public String getPassword(Properties props) {
        try {
            return EnDecryptUtil.decrypt(props.getProperty("password"), Integer.parseInt(String.valueOf(props.get("algorithm"))));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an encrypted password", e);
        }
    }

    private static int algorithm() {
        return EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
    }
}

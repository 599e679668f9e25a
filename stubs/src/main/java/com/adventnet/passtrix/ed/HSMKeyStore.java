/*
 * Stand-in for the key storage inside an HSM, shared by the SafeNet Luna and Entrust nShield
 * stand-ins: a PKCS#12 key store file under <server.home>/hsm holding AES-256 keys by name,
 * opened with the partition password or softcard passphrase.
 */
package com.adventnet.passtrix.ed;

import com.adventnet.passtrix.PersistenceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

class HSMKeyStore {
    static File file(String... path) {
        return Paths.get(System.getProperty("server.home", "."), "hsm").resolve(Paths.get("", path)).toFile();
    }

    /** The key of that name, made and stored when the store does not hold it; a wrong password throws. */
    static Key openKey(File store, char[] password, String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (store.isFile()) {
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, password);
            }
        } else {
            ks.load(null, null);
        }
        if (!ks.containsAlias(name)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            ks.setEntry(name, new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(password));
            try (OutputStream out = new FileOutputStream(store)) {
                ks.store(out, password);
            }
        }
        return ks.getKey(name, password);
    }

    /** A value the product keeps in Ptrx_Configuration. */
    static String config(String key) throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", key).getFirstValue("Ptrx_Configuration", "CONFVALUE");
    }

    /** A value the product keeps in Ptrx_Configuration encrypted in software under its product key. */
    static String secret(String key) throws Exception {
        return new PMPEncryptDecryptImpl().decryptPassword(config(key), PMPAPI.get32BitKey());
    }
}

package com.adventnet.passtrix.ed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Entry point to the product's encryption keys. The database column key lives in
 * conf/pmp_key.key under the server home; it is made, at random, the first time it is needed.
 */
public class PMPAPI {
    private static String dbKey;

    /** The key of the given kind; kind 3, the only one used, is the database column key. */
    public static synchronized String getSecureKey(String value, int keyType) {
        if (dbKey == null) {
            File keyFile = Paths.get(System.getProperty("server.home", "."), "conf", "pmp_key.key").toFile();
            try {
                if (!keyFile.exists()) {
                    byte[] random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    keyFile.getParentFile().mkdirs();
                    Files.write(keyFile.toPath(), HexFormat.of().formatHex(random).getBytes(StandardCharsets.UTF_8));
                }
                dbKey = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the key file " + keyFile, e);
            }
        }
        return dbKey;
    }
}

package com.adventnet.passtrix.ed;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Entry point to the product's encryption keys. The database column key lives in
 * conf/pmp_key.key under the server home; it is made, at random, the first time it is needed.
 */
public class PMPAPI {
    private static String dbKey;
    private static final PMPAPI INSTANCE = new PMPAPI();
    private static String edClassName;
    private static PMPEncryptDecrypt pmped;
    private static String mssqlMasterKey;

    public static PMPAPI getInstance() {
        return INSTANCE;
    }

    /** The encryption in use, as conf/pmped.conf names it. */
    public synchronized PMPEncryptDecrypt getPMPED() throws Exception {
        if (pmped == null) {
            initializePMPED();
        }
        return pmped;
    }

    /** Loads the encryption class that EDCLASS of conf/pmped.conf names. */
    public static synchronized void initializePMPED() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("server.home", "."), "conf", "pmped.conf").toFile())) {
            props.load(in);
        }
        edClassName = props.getProperty("EDCLASS").trim();
        pmped = (PMPEncryptDecrypt) Class.forName(edClassName).getDeclaredConstructor().newInstance();
    }

    public static String getEDClassName() throws Exception {
        getInstance().getPMPED();
        return edClassName;
    }

    /** The product key of the software encryption: the 32 characters of the key file. */
    public static String get32BitKey() {
        return getSecureKey(null, 3);
    }

    /**
     * database_params.conf holds the database user's password as it is, so nothing needs
     * decrypting before the database is opened.
     */
    public static void decryptDatabaseUserPassword() {
    }

    /**
     * The SQL Server master key that ClientUtil.setPMPMasterKey set, else the one of the DB
     * adapter's settings (masterkey.password; none on PostgreSQL).
     */
    public static String getMSSQLMasterKey() {
        return mssqlMasterKey != null || RelationalAPI.getInstance() == null ? mssqlMasterKey
                : RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("masterkey.password");
    }

    public static void setMSSQLMasterKey(String masterKey) {
        mssqlMasterKey = masterKey;
    }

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

    /** The entry point; with reload, the encryption of conf/pmped.conf is loaded again. */
    public static PMPAPI getInstance(boolean reload) throws Exception {
        if (reload) {
            initializePMPED();
        }
        return INSTANCE;
    }

    /** The product's own (software) encryption, whatever conf/pmped.conf names. */
    public PMPEncryptDecryptImpl getPMPEDDefault() {
        return new PMPEncryptDecryptImpl();
    }

    /** Sets the key in database_params.conf. */
    public static void updatekeyindatabaseparams(String key, String value) throws IOException {
        com.adventnet.persistence.PersistenceUtil.addKeyInDBConf(key, value);
    }
}

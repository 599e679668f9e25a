/*
 * Supports moving the application's stored secrets onto a hardware-security-module encryption
 * class and reporting that module's state to the UI. The flow is a server-running check via a lock
 * file, then a database backup, then rotateAllSecureColumns, which decrypts every registered
 * column with the current implementation and old key and re-encrypts it with a newly loaded
 * implementation and key. After that, updatePMPEDConf rewrites the configuration line naming the
 * encryption class. The rotation fills the static column maps and the new encryptor, and the later
 * phases of the same run read them. The JSON helpers build tile and detail rows, marking a module
 * enabled only when its class name matches the active one.
 */
package com.adventnet.passtrix.hsm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.EntrustHSMManager;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PMPEncryptDecrypt;
import com.adventnet.passtrix.ed.SafeNetHSMManager;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.utils.BackupUtil;
import com.adventnet.passtrix.utils.KeyRotationUtils;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMPHSMUtils {
    private static Logger log = Logger.getLogger(PMPHSMUtils.class.getName());

    /**
     * Maps each "Table.Column" key to its table name; rotateAllSecureColumns replaces it on every
     * call and takes the part after the dot as the column.
     */
    private static Hashtable<String, String> encryptedColumns = new Hashtable<>();
    /**
     * Same "Table.Column" to table map, but for binary columns read and written as input streams.
     */
    private static Hashtable<String, String> encryptedBlobColumns = new Hashtable<>();
    /**
     * Columns whose encryption depends on each user's storage type; they are rotated in two
     * phases, PassKey rows first and OwnKeyStore rows later.
     */
    private static Hashtable personalEncryptedColumns = new Hashtable<>();
    /**
     * User id to that user's old key store, captured before any row changes; it decrypts
     * OwnKeyStore rows in the last phase.
     */
    private static Hashtable<Long, String> allUserPersonalOwnKeyStore = new Hashtable<>();
    /**
     * The new encryption implementation; it is null until rotateAllSecureColumns loads it, and it
     * encrypts every rewritten value.
     */
    private static PMPEncryptDecrypt pmpEncryptDecrypt = null;

    /**
     * Type codes accepted by updatePMPEDConf to pick which implementation class is written.
     */
    public static final int SAFENET = 1;
    public static final int ENTRUST = 2;

    /**
     * Returns true only when the lock file server.home/bin/.lock exists. If server.home is unset,
     * concatenation gives a path starting with "null", so the check is false. A thrown exception
     * is printed and also yields false.
     */
    public static boolean checkServerRunning() throws Exception {
        boolean isServerRunning = false;
        try {
            File file = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + ".lock");
            if (file.exists()) {
                isServerRunning = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isServerRunning = false;
        }
        return isServerRunning;
    }

    public static int getOldDBType(File src) throws Exception {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(src)) {
            prop.load(in);
        }
        String url = prop.getProperty("url");
        String pwd = prop.getProperty("password");
        if (url != null && pwd != null && url.indexOf("mysql") != -1) {
            return 1;
        } else if (url != null && pwd != null && url.indexOf("postgresql") != -1) {
            return 2;
        }
        return 3;
    }

    /**
     * Backs up the database before key rotation and returns false on failure, so the caller can
     * stop before any column is rewritten. On MSSQL it returns whatever the backup utility
     * reports. Otherwise any exception is printed and turned into false.
     */
    public static boolean backupDatabase() throws Exception {
        String backupDir = PMPUtils.getBackUpPath();
        if (PersistenceHandler.isMSSQL) {
            if (!BackupUtil.BackupMSSQLDatabase(backupDir)) {
                return false;
            }
        } else {
            try {
                File directory = new File(backupDir);
                if (!directory.exists()) {
                    log.log(Level.FINE, " Creating a backUp director for storing DB backUp files.");
                    // mkdir creates only the last directory, so the parent of the backup path must
                    // already exist.
                    directory.mkdir();
                }
                log.log(Level.INFO, "DB BackUp operation in Progress");
                BackupUtil.callMickeyDBBackUp(backupDir, "KeyRotation_Backup");
                log.log(Level.INFO, "DB BackUp operation completed successfully");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Re-encrypts every registered secret from oldKey under new256BitKey with the class named by
     * newPmpED, and returns true on success. Decryption always uses the currently active
     * implementation, and encryption always uses the freshly loaded one. Each column's DataObject
     * is persisted as soon as that column is done. So if an exception stops the run, the columns
     * already written stay under the new key, the error message is printed, and false is returned.
     */
    public static boolean rotateAllSecureColumns(String oldKey, String new256BitKey, String newPmpED) throws Exception {
        ResourceBundle rbundle = PMPApplicationResourcesUtil.getDefaultResourceBundle();
        try {
            // Instantiates the new implementation by class name through the thread's context class
            // loader; an unknown name or a class that is not a PMPEncryptDecrypt ends up in the
            // catch and returns false.
            pmpEncryptDecrypt = (PMPEncryptDecrypt) Thread.currentThread().getContextClassLoader().loadClass(newPmpED).newInstance();
            // Loaded before any rewriting so that the OwnKeyStore phase can still decrypt with
            // each user's pre-rotation key store.
            allUserPersonalOwnKeyStore = KeyRotationUtils.setUsersOwnKeyStore();
            encryptedColumns = KeyRotationUtils.setEncryptedColumns();
            encryptedBlobColumns = KeyRotationUtils.setEncryptedBlobColumns();
            personalEncryptedColumns = KeyRotationUtils.setPersonalEncryptedColumns();

            if (encryptedColumns != null && !encryptedColumns.isEmpty()) {
                Enumeration enumeration = encryptedColumns.keys();
                while (enumeration.hasMoreElements()) {
                    String columnName = (String) enumeration.nextElement();
                    String tableName = encryptedColumns.get(columnName);
                    // Keys look like "Table.Column"; index 1 is the bare column name used to read
                    // and set row values.
                    String[] colName = columnName.split("\\.");
                    columnName = colName[1];
                    Table baseTable = new Table(tableName);
                    SelectQuery query = new SelectQueryImpl(baseTable);
                    Column confColumn = new Column(tableName, "*");
                    query.addSelectColumn(confColumn);
                    // Only personal-settings rows stored as PassKey or OwnKeyStore are rotated
                    // here; other storage types are left untouched.
                    if ("Ptrx_PersonalSettings".equals(tableName)) {
                        Column col = new Column("Ptrx_PersonalSettings", "STORAGETYPE");
                        Criteria crit = new Criteria(col, "PassKey", QueryConstants.EQUAL);
                        crit = crit.or(new Criteria(col, "OwnKeyStore", QueryConstants.EQUAL));
                        query.setCriteria(crit);
                    }
                    DataObject dob = PersistenceHandler.persistence.get(query);
                    Iterator itr = dob.getRows(tableName);
                    log.log(Level.INFO, tableName + " : " + columnName + " is in progress....");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row.get(columnName) != null) {
                            String password = (String) row.get(columnName);
                            password = PMPAPI.getInstance().getPMPED().decryptPassword(password, oldKey);
                            // A null decryption result leaves the row as it was instead of writing
                            // an encrypted null.
                            if (password != null) {
                                row.set(columnName, pmpEncryptDecrypt.encryptPassword(password, new256BitKey));
                                dob.updateRow(row);
                            }
                        }
                    }
                    // One update per column writes all changed rows of that table together.
                    PersistenceHandler.persistence.update(dob);
                    log.log(Level.INFO, "....Updated");
                }
            }

            if (encryptedBlobColumns != null && !encryptedBlobColumns.isEmpty()) {
                Enumeration enumeration = encryptedBlobColumns.keys();
                while (enumeration.hasMoreElements()) {
                    String columnName = (String) enumeration.nextElement();
                    String tableName = encryptedBlobColumns.get(columnName);
                    String[] colName = columnName.split("\\.");
                    columnName = colName[1];
                    Table baseTable = new Table(tableName);
                    SelectQuery query = new SelectQueryImpl(baseTable);
                    Column confColumn = new Column(tableName, "*");
                    query.addSelectColumn(confColumn);
                    DataObject dob = PersistenceHandler.persistence.get(query);
                    log.log(Level.INFO, tableName + " : " + columnName + " is in progress....");
                    Iterator itr = dob.getRows(tableName);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row.get(columnName) != null) {
                            // Offline user files keep their ciphertext as text inside a binary
                            // column, so the bytes are decoded as UTF-8, handled as a password
                            // string, and stored back as the string's bytes.
                            if ("Ptrx_OfflineUserFiles".equals(tableName)) {
                                ByteArrayInputStream fis = null;
                                InputStream instream = null;
                                byte[] buf = null;
                                if (PersistenceHandler.isMSSQL) {
                                    instream = (InputStream) row.get(columnName);
                                    // available() sizes the buffer to the whole stream, so one
                                    // read is expected to fill it; on MSSQL the value is a generic
                                    // InputStream, elsewhere a ByteArrayInputStream.
                                    int length = instream.available();
                                    buf = new byte[length];
                                    instream.read(buf);
                                } else {
                                    fis = (ByteArrayInputStream) row.get(columnName);
                                    int length = fis.available();
                                    buf = new byte[length];
                                    fis.read(buf);
                                }
                                String pass = new String(buf, "UTF-8");

                                pass = PMPAPI.getInstance().getPMPED().decryptPassword(pass, oldKey);
                                pass = pmpEncryptDecrypt.encryptPassword(pass, new256BitKey);
                                // getBytes uses the platform default charset, while the read above
                                // decodes as UTF-8.
                                ByteArrayInputStream bais = new ByteArrayInputStream(pass.getBytes());
                                row.set(columnName, bais);
                                dob.updateRow(row);
                                // Skips the generic binary handling below, which would otherwise
                                // decrypt the same row a second time.
                                continue;
                            }
                            ByteArrayInputStream fis = null;
                            InputStream instream = null;
                            byte[] pass = null;
                            // For other binary columns, MSSQL yields a stream that is decrypted to
                            // a stream and then drained into a byte array; other databases decrypt
                            // the ByteArrayInputStream straight to bytes.
                            if (PersistenceHandler.isMSSQL) {
                                instream = (InputStream) row.get(columnName);
                                instream = PMPAPI.getInstance().getPMPED().decryptInputStream(instream, oldKey);
                                int length = instream.available();
                                pass = new byte[length];
                                instream.read(pass);
                            } else {
                                fis = (ByteArrayInputStream) row.get(columnName);
                                pass = PMPAPI.getInstance().getPMPED().decryptCertStream(fis, oldKey);
                            }

                            if (pass != null) {
                                byte[] encryptedCertArr = pmpEncryptDecrypt.encrypt(pass, new256BitKey);
                                ByteArrayInputStream bais = new ByteArrayInputStream(encryptedCertArr);
                                row.set(columnName, bais);
                                dob.updateRow(row);
                            }
                        }
                    }
                    PersistenceHandler.persistence.update(dob);
                    log.log(Level.INFO, "....Updated");
                }
            }

            // Phase three rotates per-user columns for PassKey users. It joins each table to
            // personal settings on USERID and skips rows whose column is null, in the query as
            // well as in the loop.
            if (personalEncryptedColumns != null && !personalEncryptedColumns.isEmpty()) {
                Enumeration enumeration = personalEncryptedColumns.keys();
                while (enumeration.hasMoreElements()) {
                    String columnName = (String) enumeration.nextElement();
                    String tableName = (String) personalEncryptedColumns.get(columnName);
                    String[] colName = columnName.split("\\.");
                    columnName = colName[1];
                    Table baseTable = new Table(tableName);
                    SelectQuery query = new SelectQueryImpl(baseTable);
                    Column confColumn = new Column(tableName, "*");
                    query.addSelectColumn(confColumn);
                    String[] confJoinCol1 = {"USERID"};
                    String[] confJoinCol2 = {"USERID"};
                    confColumn = new Column("Ptrx_PersonalSettings", "STORAGETYPE");
                    query.addSelectColumn(confColumn);
                    Join resourceConfJoin = new Join(tableName, "Ptrx_PersonalSettings", confJoinCol1, confJoinCol2, Join.INNER_JOIN);
                    query.addJoin(resourceConfJoin);
                    Column col = new Column("Ptrx_PersonalSettings", "STORAGETYPE");
                    Criteria crit = new Criteria(col, "PassKey", QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(new Column(tableName, columnName), null, QueryConstants.NOT_EQUAL));
                    query.setCriteria(crit);
                    log.log(Level.INFO, tableName + " : " + columnName + " is in progress....");
                    DataObject dob = PersistenceHandler.persistence.get(query);
                    Iterator itr = dob.getRows(tableName);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row.get(columnName) != null) {
                            String password = (String) row.get(columnName);
                            password = PMPAPI.getInstance().getPMPED().decryptPassword(password, oldKey);
                            if (password != null) {
                                row.set(columnName, pmpEncryptDecrypt.encryptPassword(password, new256BitKey));
                                dob.updateRow(row);
                            }
                        }
                    }
                    PersistenceHandler.persistence.update(dob);
                    log.log(Level.INFO, "....Updated");
                }
            }
            // Records the OwnKey users and their current implementation class before the
            // OwnKeyStore phase.
            updateOwnKeyUsersEntry();

            // Phase four handles OwnKeyStore users, whose values are encrypted with their own key
            // store rather than the global key.
            if (personalEncryptedColumns != null && !personalEncryptedColumns.isEmpty()) {
                Enumeration enumeration = personalEncryptedColumns.keys();
                Long userId = 0L;
                while (enumeration.hasMoreElements()) {
                    String columnName = (String) enumeration.nextElement();
                    String tableName = (String) personalEncryptedColumns.get(columnName);
                    String[] colName = columnName.split("\\.");
                    columnName = colName[1];
                    Table baseTable = new Table(tableName);
                    SelectQuery query = new SelectQueryImpl(baseTable);
                    Column confColumn = new Column(tableName, "*");
                    query.addSelectColumn(confColumn);
                    String[] confJoinCol1 = {"USERID"};
                    String[] confJoinCol2 = {"USERID"};
                    confColumn = new Column("Ptrx_PersonalSettings", "STORAGETYPE");
                    query.addSelectColumn(confColumn);
                    Join resourceConfJoin = new Join(tableName, "Ptrx_PersonalSettings", confJoinCol1, confJoinCol2, Join.INNER_JOIN);
                    query.addJoin(resourceConfJoin);
                    Column col = new Column("Ptrx_PersonalSettings", "STORAGETYPE");
                    Criteria crit = new Criteria(col, "OwnKeyStore", QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(new Column(tableName, columnName), null, QueryConstants.NOT_EQUAL));
                    query.setCriteria(crit);
                    log.log(Level.INFO, tableName + " : " + columnName + " is in progress....");
                    DataObject dob = PersistenceHandler.persistence.get(query);
                    String persKeyStore = null;
                    Iterator itr = dob.getRows(tableName);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row.get(columnName) != null) {
                            String password = (String) row.get(columnName);
                            userId = (Long) row.get("USERID");
                            // The key store comes from the map captured at the start, so it is the
                            // pre-rotation one even if stored values changed earlier in this run.
                            persKeyStore = allUserPersonalOwnKeyStore.get(userId);
                            password = PMPAPI.getInstance().getPMPED().decryptPassword(password, persKeyStore);
                            if (password != null) {
                                // re-encrypt with the user's own key store, unpacked with the new key
                                String unpackKey = PersistenceHandler.getUnpackKey(userId);
                                // The unpack key is decrypted with new256BitKey, so this phase
                                // must run after that stored value has been re-encrypted under the
                                // new key.
                                persKeyStore = pmpEncryptDecrypt.decryptPassword(unpackKey,new256BitKey);
                                row.set(columnName, pmpEncryptDecrypt.encryptPassword(password,persKeyStore));
                                dob.updateRow(row);
                            }
                        }
                    }
                    PersistenceHandler.persistence.update(dob);
                    log.log(Level.INFO, "....Updated");
                }
            }
            return true;
        } catch (Exception exception) {
            String message = "java.KeyRotationUtils.Error_CryptoMigration";
            ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, message, null));
            return false;
        }
    }

    /**
     * Adds one Ptrx_PersonalOwnKeyMigrated row per user whose storage type is "OwnKey". Each row
     * holds the USERID and the implementation class name active at call time. It matches "OwnKey",
     * not "OwnKeyStore", so it covers different users than phase four. Failures are printed and
     * swallowed, so rotation goes on.
     */
    public static void updateOwnKeyUsersEntry() {
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaUser"));
            Column selCol = new Column("Ptrx_PersonalSettings", "*");
            Join join = new Join("AaaUser", "Ptrx_PersonalSettings", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(new Column("Ptrx_PersonalSettings", "STORAGETYPE"), "OwnKey", QueryConstants.EQUAL);
            queryImpl.addJoin(join);
            queryImpl.addSelectColumn(selCol);
            queryImpl.setCriteria(criteria);

            DataObject dataObj = PersistenceHandler.persistence.get(queryImpl);
            String oldEDClassName = PMPAPI.getEDClassName();
            DataObject newDobj = PersistenceHandler.getNewDO();
            Long userId = 0L;
            Iterator<?> itr = dataObj.getRows("Ptrx_PersonalSettings");
            // The new rows are persisted only when the query returned settings rows; with no
            // matches nothing is written.
            if (dataObj.containsTable("Ptrx_PersonalSettings")) {
                while (itr.hasNext()) {
                    Row userRow = (Row) itr.next();
                    userId = (Long) userRow.get("USERID");
                    Row newRow = new Row("Ptrx_PersonalOwnKeyMigrated");
                    newRow.set("USERID", userId);
                    newRow.set("OLDEDCLASSNAME", oldEDClassName);
                    newDobj.addRow(newRow);
                }
                PersistenceHandler.update(newDobj);
                log.info("OwnKey Users entries updated in DB");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites server.home/conf/pmped.conf so that it names the implementation class for the given
     * type. The file is read first, so if it is missing the FileNotFoundException takes the
     * IOException path. That path prints a console message and rethrows as a plain Exception
     * naming the file.
     */
    public static void updatePMPEDConf(int type) throws Exception {
        String home = System.getProperty("server.home");
        String edFileName = home + File.separator + "conf" + File.separator + "pmped.conf";
        ResourceBundle rbundle = PMPApplicationResourcesUtil.getDefaultResourceBundle();
        BufferedWriter key = null;
        try {
            File file = new File(edFileName);
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            // FileWriter truncates the file, so after this line it holds only what is written
            // below.
            key = new BufferedWriter(new FileWriter(edFileName));

            if (type == SAFENET) {
                key.write("EDCLASS=com.adventnet.passtrix.ed.SafenetHSMEncryptDecryptImpl\n");
            } else if (type == ENTRUST) {
                key.write("EDCLASS=com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl\n");
            }
            log.log(Level.INFO, "Encryption key file has been updated with the new key successfully.");
        } catch (IOException e) {
            e.printStackTrace();
            ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Error_keyupdation", null) + " : " + edFileName);
            throw new Exception("Error occurred while updating the file : " + edFileName);
        } finally {
            // Closing in finally flushes the buffered line; without it the file could stay empty.
            if (key != null) {
                key.close();
            }
        }
    }

    /**
     * Builds one tile as JSON with title, helpURL, classname, details and isEnabled. The help link
     * depends on whether FeatureEditionMapper.isPAM() is true. isEnabled is true only when the
     * active class name equals that module's implementation. An unrecognised domID gives a tile
     * holding only its title.
     */
    public static JSONObject getHSMTileData(String domID) throws Exception {
        JSONObject tileDetails = new JSONObject();
        String edClass = PMPAPI.getEDClassName();
        tileDetails.put("title", domID);
        if ("Luna".equals(domID)) {
            String helpURL = FeatureEditionMapper.isPAM() ? "https://help.vendor.example/pam/help/safenet-hsm-encryption.html" : "https://help.vendor.example/pm/help/safenet-hsm-encryption.html";
            tileDetails.put("helpURL", helpURL);
            tileDetails.put("classname", "hsm-img safenetTile");
            tileDetails.put("details", getSafeNetServerDetails());
            // Defaults to disabled, then the check below turns it on when the active class
            // matches.
            tileDetails.put("isEnabled", false);

            if ("com.adventnet.passtrix.ed.SafenetHSMEncryptDecryptImpl".equals(edClass)) {
                tileDetails.put("isEnabled", true);
            }
        } else if ("nShield".equals(domID)) {
            String helpURL = FeatureEditionMapper.isPAM() ? "https://help.vendor.example/pam/help/entrust-nshield-hsm.html" : "https://help.vendor.example/pm/help/entrust-nshield-hsm.html";
            tileDetails.put("helpURL", helpURL);
            tileDetails.put("classname", "hsm-img entrustTile");
            tileDetails.put("details", getEntrustServerDetails());
            if ("com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl".equals(edClass)) {
                tileDetails.put("isEnabled", true);
            }
        }
        return tileDetails;
    }

    /**
     * Returns a string of length random decimal digits from SecureRandom whose first digit is 1 to
     * 9, so it never has a leading zero. For example, length 4 gives a first digit from
     * nextInt(9)+'1' followed by three digits from 0 to 9, such as "7032". A length of 0 throws
     * ArrayIndexOutOfBoundsException at the first assignment.
     */
    public static String generateRandom(int length) {
        SecureRandom random = new SecureRandom();
        char[] digits = new char[length];
        digits[0] = (char) (random.nextInt(9) + '1');
        for (int i = 1; i < length; i++) {
            digits[i] = (char) (random.nextInt(10) + '0');
        }
        return new String(digits);
    }

    /**
     * Pairs four localized labels with values; the values stay "N/A" unless the active class is
     * the matching implementation.
     */
    public static JSONArray getEntrustServerDetails() throws Exception {
        JSONArray details = new JSONArray();
        String[] labels = {I18NUserUtil.getMsg("sslstore.productname"), I18NUserUtil.getMsg("jsp.about.Version"),
                I18NUserUtil.getMsg("java.ConfigureHSM.Type"), I18NUserUtil.getMsg("java.ConfigureHSM.KeyName")};
        ArrayList<String> server = new ArrayList<>(Arrays.asList("N/A", "N/A", "N/A", "N/A"));
        if ("com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl".equals(PMPAPI.getEDClassName())) {
            server = PMPHSMUtils.getEntrustProductName();
        }
        // server.get(i) is read for indexes 0 to 3, so the fetched list needs at least four
        // entries or IndexOutOfBoundsException is thrown.
        for (int i = 0; i < labels.length; i++) {
            details.put(PMPHSMUtils.getDetailsRowJSON(labels[i], server.get(i)));
        }

        return details;
    }

    /**
     * Returns the manager's detail list, or an empty list if fetching throws. The exception
     * message is logged as a parameter of the SEVERE record, not as the throwable.
     */
    public static ArrayList getEntrustProductName() {
        ArrayList<String> details = new ArrayList<>();
        try {
            details = EntrustHSMManager.getDetails();
        } catch (Exception exp) {
            log.log(Level.SEVERE, "Exception while getting Server details ", exp.getMessage());
        }
        return details;
    }

    /**
     * One detail row shaped {"key": label, "value": value}, used by both detail builders.
     */
    public static JSONObject getDetailsRowJSON(String key, String value) {
        JSONObject detailsRow = new JSONObject();
        detailsRow.put("key", key);
        detailsRow.put("value", value);
        return detailsRow;
    }

    /**
     * Same four-row layout as getEntrustServerDetails, with the third label being the slot number;
     * the same four-entry requirement applies.
     */
    public static JSONArray getSafeNetServerDetails() throws Exception {
        JSONArray details = new JSONArray();
        String[] labels = {I18NUserUtil.getMsg("sslstore.productname"), I18NUserUtil.getMsg("jsp.about.Version"),
                I18NUserUtil.getMsg("java.ChangeEncryptionMechanismGUI.Slot_Number"), I18NUserUtil.getMsg("java.ConfigureHSM.KeyName")};
        ArrayList<String> server = new ArrayList<>(Arrays.asList("N/A", "N/A", "N/A", "N/A"));
        if ("com.adventnet.passtrix.ed.SafenetHSMEncryptDecryptImpl".equals(PMPAPI.getEDClassName())) {
            server = PMPHSMUtils.getSafeNetProductName();
        }
        for (int i = 0; i < labels.length; i++) {
            details.put(PMPHSMUtils.getDetailsRowJSON(labels[i], server.get(i)));
        }
        return details;
    }

    /**
     * Same fallback as getEntrustProductName: any failure gives an empty list after logging.
     */
    public static ArrayList getSafeNetProductName() {
        ArrayList<String> details = new ArrayList<>();
        try {
            details = SafeNetHSMManager.getDetails();
        } catch (Exception exp) {
            log.log(Level.SEVERE, "Exception while getting Server details ", exp.getMessage());
        }
        return details;
    }

}

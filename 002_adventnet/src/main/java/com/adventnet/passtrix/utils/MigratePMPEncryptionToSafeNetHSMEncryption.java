/*
 * Moves encrypted data from the software key to a SafeNet Luna HSM, run as an offline console
 * tool. The entry method refuses while the server runs, starts the database layer itself and
 * refuses on a secondary server. It then logs in to the HSM, backs the database up, stores the HSM
 * credentials, re-encrypts the secured columns through PMPHSMUtils and only then switches the
 * encryption configuration. Each step relies on the ones before it. Any exception is caught,
 * logged and turned into false.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TrashHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PMPEncryptDecryptImpl;
import com.adventnet.passtrix.ed.SafeNetHSMManager;
import com.adventnet.passtrix.hsm.PMPHSMUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves all secured columns from the existing key-based encryption to the SafeNet Luna HSM
 * implementation. It must be run with the server stopped.
 */
public class MigratePMPEncryptionToSafeNetHSMEncryption {
    private static Logger log = Logger.getLogger(MigratePMPEncryptionToSafeNetHSMEncryption.class.getName());

    /** Returns true only when every step succeeds; a failure is logged and printed, and gives false. */
    public static boolean migratePMPEncryptionToSafeNetHSMEncryption(String slotNumber, String password) throws Exception {
        // The bundle is fetched outside the try so the catch block can still print the failure
        // message.
        ResourceBundle rbundle = PMPApplicationResourcesUtil.getDefaultResourceBundle();
        try {
            PMPAPI.decryptDatabaseUserPassword();
            // With the server running, the message is printed and the thrown exception ends in the
            // catch, which gives false.
            if (PMPHSMUtils.checkServerRunning()) {
                ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Server_Already_running_Error", null));
                throw new Exception("Error: PMP server is running. Stop the server and try again.");
            }
            ConsoleOut.println("\n" + PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.migrate_ed_Status", null));
            // The tool brings up the database and persistence layer itself, because no running
            // server provides them.
            PersistenceInitializer.initializeDB(System.getProperty("server.home") + "/conf/");
            PersistenceInitializer.initializeMickey(true);
            ClientUtil.serverStatus();
            // A secondary server, PostgreSQL or SQL Server, gets false here, before any key or
            // data is changed.
            if (ClientUtil.isSlave || ClientUtil.isMSSQLSlave) {
                ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.migrate_notallowed", null));
                return false;
            }
            PMPAPI.initializePMPED();
            // The current key is read before setPMPMasterKey, and rotation and the keystore
            // password step both use it to decrypt the existing values.
            String oldKey = PMPAPI.get32BitKey();
            ClientUtil.setPMPMasterKey();
            // A wrong slot or password stops the migration before anything is changed.
            SafeNetHSMManager.login(slotNumber, password);
            // The backup is taken after the HSM login has succeeded and before any data changes,
            // so it holds the state from before the migration.
            if (!PMPHSMUtils.backupDatabase()) {
                ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Error_backup", null));
                throw new Exception("Error occurred while taking backup of the database.");
            }
            // The credentials are written before rotation, with the password encrypted under the
            // software key.
            updateSafeNetCredentials(slotNumber, password);
            // oldKey decrypts the current values; the class name selects the HSM implementation
            // for the new ones.
            if (!PMPHSMUtils.rotateAllSecureColumns(oldKey, null, "com.adventnet.passtrix.ed.SafenetHSMEncryptDecryptImpl")) { //No I18N
                throw new Exception("Error occurred while encrypting the secured columns with the HSM.");
            }
            PMPUtils.decryptServerKeystorePass(oldKey);
            // The configuration is switched to SAFENET only after rotation has succeeded, so an
            // earlier failure leaves the old setting in place.
            PMPHSMUtils.updatePMPEDConf(PMPHSMUtils.SAFENET);
            String successMessage = PMPApplicationResourcesUtil.getMsg(rbundle, "java.AuditConstants.Cryptography_Migrated", null);
            log.info(successMessage);
            ConsoleOut.println(successMessage);
            TrashHandler.emptyTrash(true);
            return true;
        } catch (Exception exception) {
            // Only the exception message is logged, without the stack trace.
            log.log(Level.SEVERE, exception.getMessage());
            ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Error_CryptoMigration", null));
            return false;
        }
    }

    /** Stores the slot and the partition password (encrypted in software) in Ptrx_Configuration. */
    private static void updateSafeNetCredentials(String slotNumber, String password) throws Exception {
        // Only the existing SAFENETSLOT and SAFENETPASSWORD rows are updated; a row that is absent
        // is not created.
        Criteria cri = new Criteria(new Column("Ptrx_Configuration", "CONFKEY"), new String[]{"SAFENETSLOT", "SAFENETPASSWORD"}, QueryConstants.IN); //No I18N
        DataObject dob = PersistenceHandler.getObjects("Ptrx_Configuration", cri); //No I18N
        Iterator itr = dob.getRows("Ptrx_Configuration"); //No I18N
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            boolean isSlot = "SAFENETSLOT".equals(row.get("CONFKEY"));
            // Any fetched row other than the slot row gets the encrypted password.
            row.set("CONFVALUE", isSlot ? slotNumber : new PMPEncryptDecryptImpl().encryptPassword(password, PMPAPI.get32BitKey())); //No I18N
            dob.updateRow(row);
        }
        PersistenceHandler.update(dob);
    }
}

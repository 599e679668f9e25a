/*
 * Moves the application's stored secrets from encryption under its own key to encryption through
 * an Entrust HSM, in an offline run while the server is stopped. The public method checks the
 * server is down, sets db.home and connects to the database, refuses on a replication secondary,
 * and backs up the database. It then checks the softcard, stores the Entrust settings, starts the
 * HSM manager, re-encrypts every secured column and switches the encryption configuration.
 * updateEntrustCredentials runs before EntrustHSMManager.init. The shared pmpEncryptDecrypt field
 * is filled lazily by getEntrustPMPEDInstance.
 */
package com.adventnet.passtrix.hsm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TrashHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.EntrustHSMManager;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PMPEncryptDecrypt;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigratePMPEncryptionToEntrustHSMEncryption {
    private static Logger log = Logger.getLogger(MigratePMPEncryptionToEntrustHSMEncryption.class.getName());
    private static String logFileName = "/logs/MigratePMPEncryptionToEntrustHSMEncryptionGUI.log";
    /**
     * Cached HSM encrypt/decrypt instance, created on first call to getEntrustPMPEDInstance and
     * reused afterwards.
     */
    private static PMPEncryptDecrypt pmpEncryptDecrypt = null;

    /**
     * Returns true only when every step completes. Exceptions thrown inside the try are logged and
     * turned into false, including the ones raised on purpose for a running server, a failed
     * backup, a missing softcard or a failed rotation.
     */
    public static boolean migratePMPEncryptionToEntrustHSMEncryption(boolean isSoftcard, String softcard, String passpharse) throws Exception {
    	ResourceBundle rbundle = PMPApplicationResourcesUtil.getDefaultResourceBundle();
		try {
			// The database user password is decrypted first, before the persistence layer connects
			// below.
			PMPAPI.decryptDatabaseUserPassword();
			boolean isServerRunning = PMPHSMUtils.checkServerRunning();
			if(isServerRunning){
				ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Server_Already_running_Error", null));
				throw new Exception("Error: PMP server is running. Stop the server and try again.");
			}
			String confFileDir = System.getProperty("server.home") + "/conf/";
			String dbParamsFileName = ServerUtil.getDatabaseParamsFilePath();
			File src = new File (dbParamsFileName);
			// The type code read from the database params file picks the bundled database home: 1
			// gives mysql, 2 gives pgsql, and any other value leaves db.home as it was.
			int dbase = PMPHSMUtils.getOldDBType(src);
			if (dbase == 1) {
			    System.setProperty("db.home",	System.getProperty("server.home") + File.separator+"mysql");
			}
			else if (dbase == 2) {
			    System.setProperty("db.home",	System.getProperty("server.home") + File.separator+"pgsql");
			}
			ConsoleOut.println("\n" + PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.migrate_ed_Status",null)); //No I18N
			try {
				PersistenceInitializer.initializeDB(confFileDir);
				PersistenceInitializer.initializeMickey(true);
			} catch (Exception e) {
				ConsoleOut.println("Error occurred while connecting the database. Check .." + logFileName + " file for more details.\n");
				e.printStackTrace();
				return false;
			}
			String dbType = PersistenceInitializer.getConfigurationValue("DBName");
			// The configured DBName is trimmed before comparing, and the MSSQL flag is set for the
			// persistence calls that follow.
			if("mssql".equals(dbType.trim())){
				PersistenceHandler.isMSSQL = true;
			}		
			// Refreshes the server status that holds the slave flags checked next.
			ClientUtil.serverStatus();
			// replication slave check.
			if (ClientUtil.isSlave || ClientUtil.isMSSQLSlave) {
				ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.migrate_notallowed",null));
				log.log(Level.INFO, "Cryptography Migration is not allowed in secondary server.");
				return false;
			}
                        
			PMPAPI.initializePMPED();
			// The current key is captured before anything is rewritten, because both the column
			// rotation and the keystore password step need it.
			String oldKey = PMPAPI.get32BitKey();
			ClientUtil.setPMPMasterKey();
                        
			// Take backup
			if(!PMPHSMUtils.backupDatabase()){
				ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Error_backup",null)); 
				throw new Exception("Error occurred while taking backup of the database.");
			}
                        if(!(EntrustHSMManager.checkAvailability(isSoftcard,softcard))){
                            ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.EntrustHSM.Mentionednotavailable",null));
                            throw new Exception("No mentioned SoftCard in connected Security World");
                        }
                        // The Entrust settings are written before the HSM manager is initialized
                        // and before any column is re-encrypted.
                        updateEntrustCredentials(isSoftcard,softcard,passpharse);
                        EntrustHSMManager.init();
                        pmpEncryptDecrypt = getEntrustPMPEDInstance();
			// Every secured column is re-encrypted from the old key using the HSM implementation,
			// named here by class name. A false result aborts the migration before the encryption
			// configuration is switched.
			if(!PMPHSMUtils.rotateAllSecureColumns(oldKey,null,"com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl")){ //No I18N
				throw new Exception("Error occurred while encrypting the secured columns with the HSM.");
			}
                        
			PMPUtils.decryptServerKeystorePass(oldKey);
			PMPHSMUtils.updatePMPEDConf(2);
                        
			String successMessage = PMPApplicationResourcesUtil.getMsg(rbundle, "java.AuditConstants.Cryptography_Migrated",null);
                        log.info(successMessage);
			ConsoleOut.println(successMessage);
			
			// The trash is emptied only after a successful migration.
			TrashHandler.emptyTrash(true);
			return true;
		} 
		catch(Exception exception){
			log.log(Level.SEVERE, exception.getMessage());
			ConsoleOut.println(PMPApplicationResourcesUtil.getMsg(rbundle, "java.KeyRotationUtils.Error_CryptoMigration",null)); 
			return false;
		}
	}
	/**
	 * Only existing Ptrx_Configuration rows with the four Entrust keys are touched; missing rows
	 * are not created. The ident is regenerated on every run. The softcard name and passphrase are
	 * written only when isSoftcard is true; otherwise their stored values stay. The passphrase is
	 * stored encrypted with the application's own key through PMPEncryptDecryptImpl, not with the
	 * HSM. All changes are saved in one update at the end.
	 */
	private static void updateEntrustCredentials(boolean isSoftcard, String softcardName, String passPhrase) throws Exception{
            Criteria cri = new Criteria(new Column("Ptrx_Configuration", "CONFKEY"), 
                    new String[]{"ENTRUSTIDENT","ENTRUSTISSOFTCARDENABLED","ENTRUSTSOFTCARDNAME","ENTRUSTPASSPHRASE"},QueryConstants.IN); //No I18N
            DataObject dob = PersistenceHandler.getObjects("Ptrx_Configuration", cri); //No I18N
            if(dob.containsTable("Ptrx_Configuration")){    //No I18N            
                Iterator itr = dob.getRows("Ptrx_Configuration"); //No I18N
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    String key =(String) row.get("CONFKEY"); //No I18N
                    if("ENTRUSTIDENT".equals(key)){
                        // The prefix depends on the edition: for example, "pmp-" followed by a
                        // random value from generateRandom(16).
                        String ident=(FeatureEditionMapper.isPAM()?"pam360-":"pmp-")+PMPHSMUtils.generateRandom(16);
                        row.set("CONFVALUE", ident);
                    }
                    if("ENTRUSTISSOFTCARDENABLED".equals(key)){
                        row.set("CONFVALUE", String.valueOf(isSoftcard));
                    }
                    if(isSoftcard){
                        if("ENTRUSTSOFTCARDNAME".equals(key)){
                            row.set("CONFVALUE",softcardName);
                        }else if("ENTRUSTPASSPHRASE".equals(key)){
                            PMPEncryptDecrypt pmpEncryptDecryptImpl = (PMPEncryptDecrypt) Thread.currentThread().getContextClassLoader().loadClass("com.adventnet.passtrix.ed.PMPEncryptDecryptImpl").newInstance(); //No I18N
                            row.set("CONFVALUE",pmpEncryptDecryptImpl.encryptPassword(passPhrase, PMPAPI.get32BitKey())); //No I18N
                        }
                    }
                    dob.updateRow(row);
                }
            }
            PersistenceHandler.update(dob);
        }
        /**
         * The implementation is loaded by reflection through the thread's context class loader on
         * first use, and later calls return the same instance.
         */
        private static PMPEncryptDecrypt getEntrustPMPEDInstance() throws Exception{
            if(pmpEncryptDecrypt==null){
            pmpEncryptDecrypt = (PMPEncryptDecrypt)Thread.currentThread().getContextClassLoader().loadClass("com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl").newInstance(); //No I18N
            }
            return pmpEncryptDecrypt;
	}
	
}

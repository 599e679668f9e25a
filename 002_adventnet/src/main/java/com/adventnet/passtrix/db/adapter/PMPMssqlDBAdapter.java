/*
 * Extends the MSSQL adapter so that database initialization carries a master key password and then
 * opens the encryption keys for the session. initialize reads the key through readMSSQLMasterKey
 * and stores it in the adapter properties. It then runs the parent initialization, and only after
 * that calls openMasterSymmetricKey. The key is looked up first in a properties file whose path is
 * named by conf/manage_key.conf, then in conf/masterkey.key.
 */
package com.adventnet.passtrix.db.adapter;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPMssqlDBAdapter extends MssqlDBAdapter{
    private static final Logger LOG = Logger.getLogger(PMPMssqlDBAdapter.class.getName());

    @Override
    public void initialize(Properties props) {
        try{
            String masterKey = readMSSQLMasterKey();
            if(masterKey == null){
                LOG.finest("Master key not present in pmp_key.key or masterkey.key");
                // Properties is a Hashtable and rejects null values, so a missing key is replaced
                // before setProperty is called.
                masterKey = "";
            }
            props.setProperty("masterkey.open", "true");
            props.setProperty("masterkey.password", masterKey);
            LOG.finest("MSSQL Adapter properties - included Master key password");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception occured in MSSQL DB Adapter initialize, stopping build. Exception : " +e.getMessage(), e);
            return;
        }
        super.initialize(props);
        try {
            openMasterSymmetricKey();
            LOG.log(Level.INFO, "Open Master Symmetric Key Invoked Successfully");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception occured in MSSQL DB Adapter initialize - Open Symmetric Key");
        }
    }

    /**
     * Returns the key from the first source that yields one, or null when neither does; each read
     * error is logged at INFO and treated as absent rather than thrown.
     */
    private String readMSSQLMasterKey(){
        String path = null;
        String masterkey = null;
        String manageKey = System.getProperty("server.home")+File.separator+"conf"+File.separator+"manage_key.conf";

        try (BufferedReader br = new BufferedReader(new FileReader(manageKey))) {
        	LOG.finest("Reading manage_key.conf");
            // Only the first line of manage_key.conf is used, as the path of the properties file
            // holding MASTERKEY; an unreadable file leaves path null and goes straight to
            // masterkey.key.
            path = br.readLine();
        } catch (IOException e) {
            LOG.log(Level.INFO, "Exception while reading from masterkey.key : " +e.getMessage(), e);
        }

        if(path != null){
            File keyFile = new File(path);
            if(keyFile.exists()){
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(keyFile)) {
                	LOG.finest("Reading from pmp_key.key");
                    props.load(fis);
                } catch (IOException e) {
                    LOG.log(Level.INFO, "Exception while reading from pmp_key.key : " +e.getMessage(), e);
                }
                if(props.containsKey("MASTERKEY")){
                    masterkey = props.getProperty("MASTERKEY");
                }
            }else{
                LOG.log(Level.INFO, "PMP_key.key file missing");
            }
            if(masterkey != null){
                return masterkey;
            }else{
            	LOG.finest("Master key not present in pmp_key.key");
            }
        }

        // Fallback source, used when manage_key.conf gives no path, the named file is missing, or
        // it has no MASTERKEY entry.
        String fileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"masterkey.key";
        File f = new File(fileName);

        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
        	LOG.finest("Reading from masterkey.key");
            String line = null;
            // first line that is not a comment holds the key
            while ((line = br.readLine()) != null) {
                // Lines starting with # are skipped, and the first other line is returned as is,
                // untrimmed.
                if (!line.startsWith("#")){
                    return line;
                }
            }
        } catch (IOException e) {
            LOG.log(Level.INFO, "Exception while reading from masterkey.key : "+e.getMessage(), e);
            }
            return null;
    }

    /**
     * Tries the symmetric key by certificate first, and only if that fails opens the master key by
     * password and retries. Failures inside the outer try are logged at INFO rather than thrown,
     * and the QueryUtil is closed in finally on every path through it. A null key from PMPAPI
     * returns before any statement runs.
     */
    public static void openMasterSymmetricKey() throws Exception{
        String masterKey = PMPAPI.getMSSQLMasterKey();
        if(masterKey == null)
            return;
        QueryUtil quObj = new QueryUtil();
        try {
            Properties mssqlProps = PersistenceInitializer.getConfigurationProps("mssql");
            // Key and certificate names come from the mssql configuration and are concatenated
            // into the statement as identifiers.
            String symmKeyName = mssqlProps.getProperty("symmetrickey.name");
            String certName = mssqlProps.getProperty("certificate.name");
            String symmQuery = "OPEN SYMMETRIC KEY "+symmKeyName+" DECRYPTION BY CERTIFICATE "+certName;
            try{
                quObj.execute(symmQuery);
                LOG.log(Level.FINEST,"Trying Symmetric Key Open success, so leaving MASTER KEY open");
            }catch(Exception e){
                LOG.log(Level.INFO,"Error occurred while opening symmetric key : "+e.getMessage(), e);
                // quotes in the password are doubled so it stays a single T-SQL literal
                String escapedMasterKey = masterKey.replace("'", "''");
                String openMasterKeyQuery = "OPEN MASTER KEY DECRYPTION BY PASSWORD = '"+escapedMasterKey+"'";
                String alterMasterKeyQuery = "ALTER MASTER KEY REGENERATE WITH ENCRYPTION BY PASSWORD = '"+escapedMasterKey+"'";
                try{
                    LOG.log(Level.FINEST,"Trying Symmetric Key open Failed, so going to open Master Key & then open symmetric key");
                    quObj.execute(openMasterKeyQuery);
                    // Only when the system property is exactly "true" is the master key
                    // regenerated with the same password, after opening it and before the
                    // symmetric key is retried.
                    if ("true".equals(System.getProperty("alter.masterkey.dbnodeswitching"))) {
                        quObj.execute(alterMasterKeyQuery);            
                    }
                    // Retries the statement that failed first; an error here or in the steps
                    // before it is logged and the method returns normally.
                    quObj.execute(symmQuery);
                }catch(Exception ex){
                    LOG.log(Level.INFO, "Error occurred while opening master key and symmetric key"+ex.getMessage(), ex);
                }
            }
        } catch(Exception e){
            LOG.log(Level.INFO, "Exception occured while openMasterSymmetricKey : " +e.getMessage(), e);
        } finally {
            quObj.safeClose();
        }
    }
}

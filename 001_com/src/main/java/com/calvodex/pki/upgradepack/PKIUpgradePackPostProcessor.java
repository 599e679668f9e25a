/*
 * Runs the database and file upgrade steps of a patch install as a post-processor hooked into the
 * parent's install lifecycle. installPatch resolves the real server home and writes it into the
 * server.dir, server.home and app.home properties, PMPSPUtil.home and serverHomeDir. It then
 * decides between two paths. A head server that is either not part of a failover pair or is its
 * master runs the parent's patch install and the file jobs. Any other node runs only the file
 * jobs. The remaining helpers rewrite configuration files (wrapper.conf, system_properties.conf,
 * server.xml) or database rows. They read the static isWindows and serverHomeDir fields, so they
 * rely on installPatch having set those first.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.ConfigurationUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.table.PKICustomColumnUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PMPSPUtil;
import com.zoho.mickey.tools.ChangePassword;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Overrides the parent's lifecycle hooks. The jTDS conversion hooks are left empty and
 * updateDOXmls is made conditional, while the other hooks delegate after their own preparation.
 */
public class PKIUpgradePackPostProcessor extends DefaultPostProcessor {

    private static Logger log = Logger.getLogger(PKIUpgradePackPostProcessor.class.getName());

    /**
     * Starts false and is only ever switched to true by installPatch, never back. Once a Windows
     * run sets it, it stays true for the life of the JVM, and it decides whether the Windows-only
     * copy helpers do anything.
     */
    public static boolean isWindows = false;
    private static boolean isSuPassEncrypted = false;

    private static List<URL>[] changedDDs = null;
    private static List<ArrayList>[] completeDiffTablesList = null;
    /**
     * Evaluated once at class load: it uses server.dir when that is neither null, "null" nor
     * empty, and otherwise server.home, which may itself be null. normalizeServerHome replaces it
     * with the canonical resolved home before any copy or config helper uses it.
     */
    private static String serverHomeDir = isValid(System.getProperty("server.dir"))
            ? System.getProperty("server.dir")
            : System.getProperty("server.home");

    private String superUserPassword = "";
    public static HashMap isProductionMap = new HashMap();

    /**
     * Adds the custom crypto jars to the classpath before the parent's pre-install runs, and
     * returns whatever status code the parent reports.
     */
    @Override
    public int preInstall(Properties properties) throws Exception {
        log.log(Level.INFO, "Entering into :: PMPUpgradePackPostProcessor :: preInstall");
        PMPSPUtil.setCustomCryptoJarsInClasspath();
        return super.preInstall(properties);
    }

    /**
     * The order matters. The home is resolved and normalized first, then system properties are
     * loaded, then the home is normalized again and the encryption API initialized. Only after
     * that are the failover checks and the database or file work run, so every later step reads
     * the final home path.
     */
    @Override
    public void installPatch(final Properties properties) throws Exception {
        log.log(Level.INFO, "Entering into :: PKIUpgradePackPostProcessor :: installPatch--");
        final String actualServerHome = getActualServerHome(properties);
        normalizeServerHome(actualServerHome);
        // On PostgreSQL the encryption API is set up before the system properties are loaded. It
        // is initialized again unconditionally after loading.
        if (PMPSPUtil.isPGSQL) {
            PMPAPI.initializePMPED();
        }
        final long systemTime = System.currentTimeMillis();
        final String osname = System.getProperty("os.name").toLowerCase();
        // The ternary can only set the flag to true: a non-Windows os.name leaves whatever value
        // the field already had.
        PKIUpgradePackPostProcessor.isWindows = ((osname.indexOf("windows") != -1) ? true : PKIUpgradePackPostProcessor.isWindows);
        PKIUpgradePackPostProcessor.log.info("Patch installation Running in " + osname + " : isWindows : " + PKIUpgradePackPostProcessor.isWindows);

        log.info("Loading system properties");
        PMPSPUtil.loadSystemProperties();
        // Normalizing again after loadSystemProperties makes server.dir, server.home, app.home and
        // serverHomeDir hold the resolved canonical home, whatever values the loaded properties
        // carried.
        normalizeServerHome(actualServerHome);
        PMPAPI.initializePMPED();

        final boolean isFOSConfigured = PMPSPUtil.isFailoverServiceConfigured();
        final boolean isFOSMaster = PMPSPUtil.isFOSMaster();

        PKIUpgradePackPostProcessor.log.info("MSSQL - Failover Service Configured : " + isFOSConfigured + " FOS Master Server : " + isFOSMaster);
        // Database work needs both conditions: a head server, and either no failover service or
        // this node as its master. For example, a head server that is the failover slave
        // (configured true, master false) takes the else branch and only updates files.
        if (ServerUtil.performThisOnlyOnHeadServer() && (!isFOSConfigured || isFOSMaster)) {
            PKIUpgradePackPostProcessor.log.info("Going to delete Default Backup Task Entry....");
            // The default backup task row is removed before the parent's installPatch runs.
            PMPSPUtil.deleteDefaultBackupTask();
            super.installPatch(properties);
            // Runs after the parent's patch install, and performs the KMP file jobs and binary
            // copies through doKMPUpgradeFileChanges.
            this.doKMPUpgradeJobs(properties);
            PKIUpgradePackPostProcessor.log.info(" Time Taken for install Patch is " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - systemTime) + " seconds. ");
        } else {
            log.info("Initializing file changes");
            // Nodes that skip the database work still receive both the PMP and the KMP file
            // changes.
            doUpgradeFileChanges();
        }
    }

    /**
     * Tries four candidates in this order: the "home" install property, server.dir, server.home
     * and user.dir. The first one that passes isValid and contains a "conf" directory wins and is
     * returned canonical. For example, if "home" is the string "null" and server.dir has no conf
     * folder, server.home is tried next.
     */
    private static String getActualServerHome(final Properties properties) throws IOException {
        final String[] serverHomeCandidates = new String[] {
            (properties != null) ? properties.getProperty("home") : null,
            System.getProperty("server.dir"),
            System.getProperty("server.home"),
            System.getProperty("user.dir")
        };

        for (final String serverHomeCandidate : serverHomeCandidates) {
            if (PKIUpgradePackPostProcessor.isValid(serverHomeCandidate)) {
                final File serverHome = new File(serverHomeCandidate);
                if (new File(serverHome, "conf").isDirectory()) {
                    return serverHome.getCanonicalPath();
                }
            }
        }

        // When no candidate has a conf directory, the canonical user.dir is returned even though
        // it lacks one too.
        return new File(System.getProperty("user.dir")).getCanonicalPath();
    }

    /**
     * An invalid argument (null, "null" or empty) is replaced by a fresh lookup with no install
     * properties, so the "home" property is not considered. The canonical result is written into
     * three system properties and two static fields. Helpers that read
     * System.getProperty("server.home") and those that read serverHomeDir therefore see the same
     * directory.
     */
    private static void normalizeServerHome(final String serverHome) throws IOException {
        String normalizedServerHome = serverHome;
        if (!isValid(normalizedServerHome)) {
            normalizedServerHome = getActualServerHome(null);
        }
        normalizedServerHome = new File(normalizedServerHome).getCanonicalPath();
        System.setProperty("server.dir", normalizedServerHome);
        System.setProperty("server.home", normalizedServerHome);
        System.setProperty("app.home", normalizedServerHome);
        PMPSPUtil.home = normalizedServerHome;
        serverHomeDir = normalizedServerHome;
        log.log(Level.INFO, "Normalized server home for upgrade postprocessor : {0}", normalizedServerHome);
    }

    @Override
    public void updateDOXmls() throws Exception {
        // The DO XML update is skipped only when all three conditions hold: secondary server,
        // failover configured, and not the failover master. Every other combination runs the
        // parent's update.
        if (PMPSPUtil.isSecondaryServer() && PMPSPUtil.isFailoverServiceConfigured() && !PMPSPUtil.isFOSMaster()) {
            log.info("Update DO XML files skipped in Secondary Server.");
        }
        else {
            super.updateDOXmls();
        }
    }

    /**
     * Reads and logs the old KMP build number, then runs the KMP file jobs; no database change is
     * made here.
     */
    private void doKMPUpgradeJobs(final Properties properties) throws Exception {
        log.log(Level.INFO, "In PKIUpgradePackPostProcessor.doKMPUpgradeJobs()");
        final String buildVersion = PMPSPUtil.getOldBuildVersionNoKMP();
        log.log(Level.INFO, "KMPBuild version number : " + buildVersion);
        log.log(Level.INFO, "dep type append job ended");
        doKMPUpgradeFileChanges();
    }

    /**
     * Updates only the PKIRebrand rows whose name column exactly equals the old default string, so
     * a customised name is left alone. All matching rows are changed in one persistence update. An
     * empty result returns without writing, and any exception is logged at INFO and swallowed.
     */
    private void updateBrandPlusProductName()
    {
        try
        {
            Criteria criteria = new Criteria(new Column("PKIRebrand", "BRANDPLUSPRODUCTNAME"), "Manage Engine Key Manager Plus", QueryConstants.EQUAL);
            DataObject dataObject = PKILookupUtil.getPersistence().get("PKIRebrand", criteria);
            if (dataObject == null || dataObject.isEmpty())
            {
                log.log(Level.INFO, "BRANDPLUSPRODUCTNAME does not have the old default value, skipping.");
                return;
            }
            Iterator rows = dataObject.getRows("PKIRebrand");
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                row.set("BRANDPLUSPRODUCTNAME", "CalvoDex Key Manager Plus");
                dataObject.updateRow(row);
            }
            PKILookupUtil.getPersistence().update(dataObject);
            log.log(Level.INFO, "BRANDPLUSPRODUCTNAME corrected to CalvoDex Key Manager Plus");
        }
        catch (Exception e)
        {
            log.log(Level.INFO, "Exception while updating BRANDPLUSPRODUCTNAME", e);
        }
    }

    /**
     * Generic form of the same pattern. It selects rows where the column exactly equals
     * oldClassName, sets that column to newClassName in each, and persists them in one update. For
     * example, rows with C = "a.Old" become "a.New", while rows with any other value are
     * untouched. No match means no write, and failures are logged and swallowed rather than
     * thrown.
     */
    private void migrateClassNameInTable(Persistence persistence, String tableName, String columnName,String oldClassName, String newClassName)
    {
        try
        {
            Criteria criteria = new Criteria(new Column(tableName, columnName), oldClassName, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get(tableName, criteria);
            if (dataObject == null || dataObject.isEmpty())
            {
                log.log(Level.INFO, "No entries found in {0}.{1} = {2}, skipping.",new Object[]{tableName, columnName, oldClassName});
                return;
            }
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                row.set(columnName, newClassName);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
            log.log(Level.INFO, "Successfully migrated {0}.{1} from {2} to {3}",new Object[]{tableName, columnName, oldClassName, newClassName});
        }
        catch (Exception e)
        {
            log.log(Level.INFO, "Exception while migrating " + tableName + "." + columnName + " from " + oldClassName + " to " + newClassName, e);
        }
    }

    /**
     * Both joins are inner joins, so a schedule missing its Task_Input or Calendar row yields an
     * empty DataObject. The result holds the Schedule, Task_Input and full Calendar rows for the
     * named schedule; all Calendar columns are selected so the row can be rebuilt or deleted
     * later.
     */
    private DataObject getScheduleBasedDataObject(String scheduleName)
            throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(new Table("Schedule"));
        query.addJoin(new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
        query.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
        query.addSelectColumn(new Column("Task_Input", "SCHEDULE_ID"));
        query.addSelectColumn(new Column("Task_Input", "INSTANCE_ID"));
        query.addSelectColumn(new Column("Task_Input", "SCHEDULE_TIME"));
        query.addSelectColumn(new Column("Calendar", "*"));
        Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
        query.setCriteria(crit);
        return PKILookupUtil.getPersistence().get(query);
    }

    /**
     * Removes only the Calendar row of the deployment schedule, leaving its Schedule and
     * Task_Input rows. An empty lookup simply returns. A missing Schedule or Calendar row throws a
     * RuntimeException that is not caught here, and a DataAccessException is rethrown wrapped in a
     * RuntimeException. Callers must therefore expect an unchecked failure.
     */
    private void updateAutoDeploymentSchedule() {
        DataObject data = null;
        try {
            data = getScheduleBasedDataObject("PublicCA_CertDeployment");
            if (data.isEmpty()) {
                log.info("No schedule found with name PublicCA_CertDeployment, so skipping the update of schedule time.");
                return;
            }
            Row scheduleRow = data.getFirstRow("Schedule");
            if (scheduleRow == null) {
                log.info("No schedule row found for PublicCA_CertDeployment schedule, so skipping the update of schedule time.");
                throw new RuntimeException("No schedule row found for PublicCA_CertDeployment schedule, so skipping the update of schedule time.");
            }
            Long scheduleId = (Long) scheduleRow.getLong("SCHEDULE_ID");
            log.log(Level.INFO, "ScheduleId for PublicCA_CertDeployment schedule is : " + scheduleId);
            // The Calendar row is matched against the schedule id already held in the fetched
            // DataObject, so no second query is made.
            Row calendarRow = data.getRow("Calendar", new Criteria(new Column("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (calendarRow == null) {
                log.info("No calendar row found for PublicCA_CertDeployment schedule, so skipping the update of schedule time.");
                throw new RuntimeException("No calendar row found for PublicCA_CertDeployment schedule, so skipping the update of schedule time.");
            }
            // Delete the existing schedule instance for PublicCA_CertDeployment schedule, so that it will be re-created with new schedule time when the server is restarted.
            data.deleteRow(calendarRow);
            // Persisting the DataObject applies the row deletion recorded on it.
            PKILookupUtil.getPersistence().update(data);
            log.info("Deleted the existing schedule instance for PublicCA_CertDeployment schedule, so that it will be re-created with new schedule time when the server is restarted.");
        } catch (DataAccessException e) {
            log.log(Level.INFO, "Exception in fetching the schedule details for PublicCA_CertDeployment schedule, so skipping the update of schedule time.", e);
            throw new RuntimeException("Exception in fetching the schedule details for PublicCA_CertDeployment schedule, so skipping the update of schedule time.", e);
        }
    }

    /**
     * Moves the renewal schedule to daily at 18:00:00. It rewrites the Calendar row and sets both
     * Task_Input times to today at 18:00 in the JVM's default zone. Unlike the deployment method,
     * an empty lookup throws instead of returning. For example, run at 09:30 the next run is 18:00
     * that day; run at 20:00, the stored time is 18:00 today, which has already passed.
     */
    private void updateAutoRenewalScheduleTime() {
        DataObject data = null;
        try {
            data = getScheduleBasedDataObject("PublicCA_AutoRenewal");
        } catch (DataAccessException e) {
            log.info("Exception in fetching the schedule details for PublicCA_AutoRenewal schedule, so skipping the update of schedule time.");
            throw new RuntimeException("Exception in fetching the schedule details for PublicCA_AutoRenewal schedule, so skipping the update of schedule time.");
        }
        if (data.isEmpty()) { log.info("No schedule found with name PublicCA_AutoRenewal, so skipping the update of schedule time.");throw new RuntimeException("No schedule found with name PublicCA_AutoRenewal, so skipping the update of schedule time.");}
        try {
            // Takes the id from the first Schedule row; the query is filtered by schedule name.
            Long scheduleId = (Long) data.getFirstValue("Schedule", "SCHEDULE_ID");
            Row calendarRow = data.getRow("Calendar", new Criteria(new Column("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            // CalendarRowConfig wraps the existing Calendar row so that only the schedule type and
            // execution time change.
            CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
            calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.DAILY);
            calRowConf.setExecutionTime(18, 0, 0);
            calendarRow = calRowConf.toCalendarRow();
            // SCHEDULE_ID is set explicitly on the row returned by toCalendarRow, tying it to this
            // schedule's key before it replaces the row in the DataObject.
            calendarRow.set("SCHEDULE_ID", scheduleId);
            data.updateRow(calendarRow);
            // Only the first Task_Input row gets the new times; any other instance rows keep
            // theirs.
            Row taskInputRow = data.getFirstRow("Task_Input");
			LocalDateTime dateTime = LocalDateTime.of(LocalDate.now(), LocalTime.of(18, 0));
			// Converts today's local 18:00 to epoch millis through the system default zone, so the
			// stored Timestamp means 18:00 wall-clock time on this host.
			Timestamp ts = new Timestamp(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			taskInputRow.set("SCHEDULE_TIME", ts);
			taskInputRow.set("ACTUAL_SCHEDULED_TIME", ts);
            data.updateRow(taskInputRow);
            PKILookupUtil.getPersistence().update(data);
            log.info("Schedule time for PublicCA_AutoRenewal schedule updated to 6 PM successfully.");
        } catch (DataAccessException e) {
            log.info("Exception in fetching the schedule instance id for PublicCA_AutoRenewal schedule, so skipping the update of schedule time.");
            throw new RuntimeException("Exception in fetching the schedule instance id for PublicCA_AutoRenewal schedule, so skipping the update of schedule time.");
        }
    }

    /**
     * Parses conf/server.xml under server.home and returns the keystoreFile attribute of the first
     * Connector, in document order, that has one. A relative value is joined to server.home by
     * string concatenation. For example, "conf/a.keystore" becomes server.home + separator +
     * "conf/a.keystore", while an absolute path is returned unchanged. No such connector, or any
     * parse error, gives null.
     */
    private String getKeystorePathFromServerXml()
    {
        try
        {
            String serverHome = System.getProperty("server.home");
            File serverXml = new File(serverHome + File.separator + "conf" + File.separator + "server.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(serverXml);

            NodeList connectors = doc.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++)
            {
                Element connector = (Element) connectors.item(i);

                if (connector.hasAttribute("keystoreFile"))
                {
                    String ksPath = connector.getAttribute("keystoreFile");
                    log.info("KEYSTORE_UPDATE_7072::keystore path found here is:::" + ksPath);

                    if (!new File(ksPath).isAbsolute())
                    {
                        ksPath = serverHome + File.separator + ksPath;
                    }
                    return ksPath;
                }
            }
        }
        catch (Exception e)
        {
            log.info("KEYSTORE_UPDATE_7072::Exception in getting the Keystore path from server.xml");
        }
        return null;
    }

    /**
     * Loads the connector's keystore and the bundled server_kmp_7072.keystore from conf. It
     * replaces every entry whose subject CN matches the target host, case-insensitively, and whose
     * serial equals the target serial. The replacement is the private-key entry stored under
     * "keymanagerplus.com" in the bundled keystore, and it keeps the original alias. The keystore
     * file is rewritten only if at least one entry was replaced.
     */
    private void deleteExpiredCertFromKeystore()
    {
        // Determine keystore path from server.xml using the helper method
        String keystorePath = getKeystorePathFromServerXml();
        log.info("KEYSTORE_UPDATE_7072:: keystore path found is:::" + keystorePath);

        // If keystore not found, just return
        if (keystorePath == null)
        {
            return;
        }

        String newKeystorePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server_kmp_7072.keystore";
        // One password literal opens both keystores, protects the copied entry and re-stores the
        // modified keystore.
        char[] keystorePassword = new String("RGJ6lNLuGFfvC9058").toCharArray();
        KeyStore ks = null;
        KeyStore newKs = null;
        String targetCN = "demo.keymanager.com";
        BigInteger targetSerial = new BigInteger("3e222266", 16);
        FileInputStream fis = null;
        FileInputStream newFis=null;
        try
        {
            log.info("KEYSTORE_UPDATE_7072::Loading keystore started");
            ks = KeyStore.getInstance("JKS");
            newKs = KeyStore.getInstance("JKS");
            fis = new FileInputStream(keystorePath);
            ks.load(fis, keystorePassword);
            log.info("KEYSTORE_UPDATE_7072::Keystore loaded successfully...");
            newFis=new FileInputStream(newKeystorePath);
            newKs.load(newFis, keystorePassword);
            if (ks.size() == 1)
            {
                log.warning("Only one certificate present in keystore. Skipping deletion.");
            }
        }
        catch (Exception e)
        {
            log.log(Level.INFO, "Keystore file cannot be loaded", e);
            return;
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }   
                if(newFis!=null){
                    newFis.close();
                }
            }
            catch (IOException e)
            {
                log.info("KEYSTORE_UPDATE::::unable to close the  inputstream");
            }
        }
        Enumeration<String> aliases = null;
        String alias = "";
         boolean isupdated=false;
        FileOutputStream fos=null;
        try
        {
            aliases = ks.aliases();
           
            while (aliases.hasMoreElements())
            {
                alias = aliases.nextElement();
                log.info("KEYSTORE_UPDATE_7072::Alias found:::" + alias);
                Certificate cert = ks.getCertificate(alias);
                if (!(cert instanceof X509Certificate))
                {
                    continue;
                }
                X509Certificate x509 = (X509Certificate) cert;
                log.info("KEYSTORE_UPDATE_7072::Cert :::" + x509.getSubjectX500Principal().getName());

                // Get Common Name using BouncyCastle
                String commonName = "";
                // X500Name parses the JDK's RFC 2253 subject string; the first CN value is taken.
                // A subject with no CN makes the [0] lookup throw, which goes to the outer catch,
                // ends the scan and skips the write.
                X500Name x500Name = new X500Name(x509.getSubjectX500Principal().getName());
                RDN cnRDN = x500Name.getRDNs(BCStyle.CN)[0];
                commonName = cnRDN.getFirst().getValue().toString();
                log.info("KEYSTORE_UPDATE_7072::Commonname of the certificate in the keystore ::" + commonName+" serialnumber:"+x509.getSerialNumber().toString());
                if (!"demo.keymanager.com".equalsIgnoreCase(commonName))
                {
                    log.info("KEYSTORE_UPDATE_7072:::commonname doesnt match");
                    continue;
                }
                else
                {
                    log.info("KEYSTORE_UPDATE_7072::commonname matches");
                }
                // Compare serial numbers
                if (!x509.getSerialNumber().equals(targetSerial))
                {
                    continue;
                }
                
                    // The old entry is deleted and the new private-key entry is set under the same
                    // alias, so the connector's configured alias keeps working.
                    ks.deleteEntry(alias);
                    log.info("KEYSTORE_UPDATE_7072:: Successfully deleted the expired certificate entry");
                    log.info("KEYSTORE_UPDATE_7072::adding new keystore to the server.keystore");
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) newKs.getEntry("keymanagerplus.com", new KeyStore.PasswordProtection(keystorePassword));
                    ks.setEntry(alias, entry, new KeyStore.PasswordProtection(keystorePassword));
                    isupdated=true;
                    

            }
            // Save keystore back to file

            if(isupdated)
            {
                 log.info("KEYSTORE_UPDATE_7072::going to write the content into server.keystore");
               
                // The original keystore path is overwritten in place, in JKS format, with the same
                // password.
                fos = new FileOutputStream(keystorePath);
                ks.store(fos, keystorePassword);
               
            }
            else
            {
                log.info("KEYSTORE_UDDATE_7072:::: keystore was not updated , so not writing to the file");
            }
        }
        catch (Exception exception)
        {
            
            // Any failure inside the loop or during store is only logged with the last alias seen.
            // If the failure came before store, the file on disk is unchanged.
            log.info("KEYSTORE_UPDATE_7072::Exception in getting the details for alias:" +alias);
           
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
                log.info("Unable to close the store");
            }
        }
       
    }

    /**
     * Null-safe emptiness check: a null DataObject counts as empty.
     */
    private boolean isDataObjectEmpty(final DataObject dataObject) {
        return dataObject == null || dataObject.isEmpty();
    }

    /**
     * Rejects null, the literal string "null" and the empty string. A whitespace-only string such
     * as " " counts as valid.
     */
    private static boolean isValid(final Object value) {
        return value != null && !value.equals("null") && !value.equals("");
    }


    /**
     * Collects every mapping row with IS_DEPLOYEDSERVER false into a map from COLUMN_NAME to
     * CUSTOM_COLUMN_NAME. If two rows share a COLUMN_NAME, the later row's value wins. The map is
     * then handed to the column-chooser update with the flags true, true, false. Nothing is sent
     * when no row matches, and exceptions are logged and swallowed.
     */
    private void updatetableViewXMLChanges() {
        try {
            PKILookupUtil.getPersistence();
            HashMap addUpdateTableChooserMap = new HashMap();
            Criteria criteria = new Criteria(new Column("PKI_CustomColumnNameValueMapping", "IS_DEPLOYEDSERVER"), false, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_CustomColumnNameValueMapping", criteria);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_CustomColumnNameValueMapping");
                while (itr.hasNext()) {
                    final Row row = (Row)itr.next();
                    final String colName = (String)row.get("COLUMN_NAME");
                    final String custColDefVal = (String)row.get("CUSTOM_COLUMN_NAME");
                    addUpdateTableChooserMap.put(colName, custColDefVal);
                }
                PKICustomColumnUtil.getInstance().addUpdateCustomColumnToColumnChooserAdditionalField(addUpdateTableChooserMap, true, true, false);
            }
        }
        catch (Exception ex) {
            PKIUpgradePackPostProcessor.log.log(Level.INFO, "Exception in updateCustomColumnNameValMapping :", ex);
        }
    }

    /**
     * PMP file jobs run before KMP file jobs.
     */
    public void doUpgradeFileChanges() throws Exception {
        this.doPMPUpgradeFileChanges();
        this.doKMPUpgradeFileChanges();
    }

    /**
     * For each export-settings row tied to an account, it reads that account's password and stores
     * it, encrypted with KMPMgmtUtil, in PASSPHRASE. It also sets IS_PMP_ACCOUNT to false. All
     * changed rows are persisted in one update at the end, and any exception is logged and
     * swallowed.
     */
    public void updateExportPasswords() {
        log.info("Going to Update Export Passwords....");
        try {
            DataObject dobj = PKILookupUtil.getPersistence().get("Ptrx_ExportSettings", (Criteria)null);
            if (!dobj.isEmpty()) {
                log.info("Update Password row counts:::" + dobj.size("Ptrx_ExportSettings"));
                Iterator it = dobj.getRows("Ptrx_ExportSettings");
                while (it.hasNext()) {
                    final Row row = (Row)it.next();
                    final Long userId = row.getLong("USERID");
                    // The null check comes first so that unboxing for the != 0L comparison cannot
                    // fail. Rows with a null or 0 ACCOUNTID are left as they are.
                    if (row.getLong("ACCOUNTID") != null && row.getLong("ACCOUNTID") != 0L) {
                        final Long accId = row.getLong("ACCOUNTID");
                        final String password = PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accId));
                        // Null, empty or whitespace-only passwords are skipped, so those rows keep
                        // their existing passphrase and flag.
                        if (password == null || password.isEmpty() || password.isBlank()) {
                            log.log(Level.INFO,"Skipping updating export password for row with userId:{0}", userId);
                        } else {
                            final String encryptedPassword = KMPMgmtUtil.encryptPassword(password);
                            row.set("PASSPHRASE", encryptedPassword);
                            row.set("IS_PMP_ACCOUNT", false);
                            dobj.updateRow(row);
                        }
                    }
                }
                PKILookupUtil.getPersistence().update(dobj);
                log.info("Updated Export Passwords successfully.");
            }
        }
        catch (Exception e) {
            log.log(Level.INFO, "Exception in updating Export Password...", e);
        }
    }

    /**
     * The default KMP file jobs run before the binary copies. The four exe copies do nothing
     * unless isWindows is true, while copyKMPNativeFile has no OS check and runs on every
     * platform.
     */
    public void doKMPUpgradeFileChanges() throws Exception {
       PMPSPUtil.doDefaultPostProcessorFileJobsKMP();
       final String buildVersion = PMPSPUtil.getOldBuildVersionNoKMP();
       log.log(Level.INFO, "KMPBuild version number : " + buildVersion);
           this.copyKMPAgentFolderExeFile("Pfx2Pem.exe");
           this.copyKMPAgentFolderExeFile("GetDotNetStatus.exe");
           this.copyKMPAgentFolderExeFile("certStore_c.exe");
           this.copyKMPAgentFolderExeFile("certStore_sharp.exe");
           this.copyKMPNativeFile();
    }

    /**
     * Builds a map from each config row's CA_ID to its CA_ID_AG, then rewrites CA_ID on every
     * fetched order and audit row using that map. Orders and audits are reached only through the
     * CA_ID join, so each of their CA_IDs is a key in the map. If a config has a null CA_ID_AG,
     * its children's CA_ID is set to null.
     */
    private void updateCAIDsWithUVG() throws Exception {
        log.log(Level.INFO, "In PKIUpgradePackPostProcessor.updateCAIDsWithUVG()");
        SelectQueryImpl query = new SelectQueryImpl(new Table("PKI_PublicCAAutoRenewalConfig"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalConfig", "CA_ID", "config_ca_id"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalConfig", "CA_ID_AG"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalConfig", "CA_NAME"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalOrders", "CA_ID", "orders_ca_id"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalOrders", "ORDER_ID"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "AUDIT_ID"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "CA_ID", "audit_ca_id"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "ORDER_ID"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "NEW_ORDER_ID"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "STATUS"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "EXECUTION_TIME"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "MESSAGE"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "COMMON_NAME"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "PARENT_AUDIT_ID"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "CERT_FETCH_STATUS"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "CERT_FETCH_TIME"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "CERT_FETCH_MESSAGE"));
        query.addSelectColumn(new Column("PKI_PublicCAAutoRenewalAudit", "SSL_RES_ID"));
        // Left joins keep configs that have no orders or audits, so their ids still enter the map.
        query.addJoin(new Join("PKI_PublicCAAutoRenewalConfig", "PKI_PublicCAAutoRenewalOrders", new String[] { "CA_ID" }, new String[] { "CA_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("PKI_PublicCAAutoRenewalConfig", "PKI_PublicCAAutoRenewalAudit", new String[] { "CA_ID" }, new String[] { "CA_ID" }, Join.LEFT_JOIN));
        query.addSortColumn(new SortColumn(new Column("PKI_PublicCAAutoRenewalConfig", "CA_ID"), true));
        final DataObject dobj = PKILookupUtil.getPersistence().get(query);

        Iterator<Row> rowIterator = dobj.getRows("PKI_PublicCAAutoRenewalConfig");
        HashMap<Long, Long> caIdMapping = new HashMap<>();
        while (rowIterator.hasNext()) {
            final Row row = rowIterator.next();
            final Long newCAID = (Long)row.get("CA_ID_AG");
            final Long oldCAID = (Long)row.get("CA_ID");
            caIdMapping.put(oldCAID, newCAID);
        }
        Iterator<Row> orderIterator = dobj.getRows("PKI_PublicCAAutoRenewalOrders");
        while (orderIterator.hasNext()) {
            final Row row = orderIterator.next();
            final Long oldCAID = (Long)row.get("CA_ID");
            final Long newCAID = caIdMapping.get(oldCAID);
            log.log(Level.INFO, "Updating CA_ID for CAID: " + oldCAID + " to newCAID: " + newCAID + " in PKI_PUBLICCAAUTORENEWALORDERS for OrderID: " + row.get("ORDER_ID"));
            row.set("CA_ID", caIdMapping.get(oldCAID));
            dobj.updateRow(row);
        }
        Iterator<Row> auditIterator = dobj.getRows("PKI_PublicCAAutoRenewalAudit");
        while (auditIterator.hasNext()) {
            final Row row = auditIterator.next();
            final Long oldCAID = (Long)row.get("CA_ID");
            final Long newCAID = caIdMapping.get(oldCAID);
            log.log(Level.INFO, "Updating CA_ID for CAID: " + oldCAID + " to newCAID: " + newCAID + " in PKI_PUBLICCAAUTORENEWALAUDIT for AuditID: " + row.get("AUDIT_ID"));
            row.set("CA_ID", caIdMapping.get(oldCAID));
            dobj.updateRow(row);
        }
        // Unlike most helpers here, a failed update is logged, printed and rethrown as a checked
        // Exception, which stops the caller.
        try {
            PKILookupUtil.getPersistence().update(dobj);
            log.log(Level.INFO, "Successfully updated CA_IDs in PKI_PUBLICCAAUTORENEWALORDERS and PKI_PUBLICCAAUTORENEWALAUDIT");
        }
        catch (Exception ex) {
            log.log(Level.INFO, "Exception while updating CA_IDs in PKI_PUBLICCAAUTORENEWALORDERS and PKI_PUBLICCAAUTORENEWALAUDIT", ex);
            ex.printStackTrace();
            throw new Exception("Exception while updating CA_IDs in PKI_PUBLICCAAUTORENEWALORDERS and PKI_PUBLICCAAUTORENEWALAUDIT", ex);
        }
    }

    /**
     * Appends the given JVM options to wrapper.conf after the highest active
     * wrapper.java.additional index. It renumbers existing commented entries above the new ones
     * and then adds three commented debug entries. If the file has no active entries, maxIndex
     * stays -1 and numbering starts at 0. Any exception is logged and swallowed.
     */
    private void addWrapperConfEntries(List<String> newValues) throws Exception {
        BufferedWriter buffWriter = null;
        try {
            log.log(Level.INFO, "PKIUpgradePackPostProcessor.addWrapperConfEntries() : adding new properties in wrapper.conf file");
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf";
            
            File file = new File(filePath);
            List<String> lines = Files.readAllLines(file.toPath());
            List<String> updatedLines = new ArrayList<>();

            // Step 1: Collect active indexes
            int maxIndex = -1;

            // Track commented line indexes and their positions
            List<Integer> commentedLines = new ArrayList<>();

            // Regex to match active lines: wrapper.java.additional.<number>=...
            Pattern activePattern = Pattern.compile("^\\s*wrapper\\.java\\.additional\\.(\\d+)=.*");
            // Regex to match commented lines: # wrapper.java.additional.<number>=...
            Pattern commentPattern = Pattern.compile("^\\s*#\\s*wrapper\\.java\\.additional\\.(\\d+)=.*");

            // Scan original file for active and commented lines
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);

                // The active pattern is anchored at line start and allows only whitespace before
                // the key, so a commented line never raises maxIndex.
                Matcher m1 = activePattern.matcher(line);
                if (m1.find()) {
                    int index = Integer.parseInt(m1.group(1));
                    maxIndex = Math.max(maxIndex, index);
                }

                Matcher m2 = commentPattern.matcher(line);
                if (m2.find()) {
                    commentedLines.add(i);
                }
            }

            // Step 2: Reindex commented lines AFTER new properties
            int nextIndex = maxIndex + 1;
            // Example: active indexes up to 5 and two new values give nextIndex 6 and a starting
            // commentIndex of 8. Commented lines then become 8, 9, … in file order, and the new
            // values become 6 and 7.
            int commentIndex = nextIndex + newValues.size(); // shift by number of new props

            // Step 3: Build new lines
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (commentedLines.contains(i)) {
                    // Replace with incremented index
                    line = line.replaceAll("wrapper\\.java\\.additional\\.\\d+", "wrapper.java.additional." + commentIndex);
                    commentIndex++;
                }
                updatedLines.add(line);
            }

            // Step 4: Append new values at the end of current max index
            for (String newValue : newValues) {
                // New entries go at the end of the file with consecutive indexes starting right
                // after the old maximum.
                updatedLines.add("wrapper.java.additional." + nextIndex + "=" + newValue);
                nextIndex++;
            }
            // Append the commented debug options after the new entries
            updatedLines.add("#wrapper.java.additional." + nextIndex + "=-Xdebug");
            updatedLines.add("#wrapper.java.additional." + (nextIndex + 1) + "=-Xnoagent");
            updatedLines.add("#wrapper.java.additional." + (nextIndex + 2) + "=-Xrunjdwp:transport=dt_socket,address=8787,server=y,suspend=n");

            // Step 5: Write back to file
            Files.write(file.toPath(), updatedLines);

            log.log(Level.INFO, "PKIUpgradePackPostProcessor.addWrapperConfEntries() : wrapper.conf updated successfully");
        } catch (Exception e) {
            log.log(Level.INFO, "Exception occured while adding wrapper.conf configuration : " + e.getMessage(), (Throwable)e);
        } finally {
             if (buffWriter != null) {
                buffWriter.close();
        }
        }
    }

    /**
     * Sets the PMP default values on every node. Configuration, audit configuration and system
     * audit entries are added only on a non-secondary server.
     */
    private void doPMPDefaultPostProcessorTasks() throws Exception
    {
        PMPSPUtil.initializePMPDefaultValues();
        if (!PMPSPUtil.isSecondaryServer())
        {
            ConfigurationUtil.addConfiguration();
            PMPSPUtil.addAuditConfiguration();
            if (!PMPSPUtil.isSecondaryServer())
            {
                PMPSPUtil.addSystemAudit();
            }
        }
    }

    /**
     * Logs the old PMP build number, then runs the default tasks before the PMP file jobs.
     */
    private void doPMPUpgradeJobs(final Properties properties) throws Exception
    {
        log.log(Level.INFO, "In PKIUpgradePackPostProcessor.doPMPUpgradeJobs()");
        final String buildVersion = PMPSPUtil.getOldBuildVersionNo();
        log.log(Level.INFO, "PMPBuild version number : " + buildVersion);
        doPMPDefaultPostProcessorTasks();
        doPMPUpgradeFileChanges();
    }

    /**
     * Only logs the old build number and delegates the file work to PMPSPUtil.
     */
    private void doPMPUpgradeFileChanges() throws Exception
    {
        log.log(Level.INFO, "In PMPUpgradePackPostProcessor.doPMPUpgradeFileChanges()");
        final String buildVersion = PMPSPUtil.getOldBuildVersionNo();
        log.log(Level.INFO, "Build version number PMP : " + buildVersion);
        PMPSPUtil.doDefaultPostProcessorFileJobs();
    }

    /**
     * Opens system_properties.conf in append mode and adds a blank line, the attachment size
     * property and a newline. It does not check whether the key is already present, so each call
     * appends another copy.
     */
    private void addSystemPropConfEntries() throws Exception {
        BufferedWriter buffWriter = null;
        try {
            log.log(Level.INFO, "PKIUpgradePackPostProcessor.addSystemPropConfEntries() : adding new properties in system_properties.conf file");
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf";
            buffWriter = new BufferedWriter(new FileWriter(new File(filePath), true));
            buffWriter.newLine();
            buffWriter.write("email.attachment.max.size.mb=30");
            buffWriter.newLine();
        } catch (Exception e) {
            log.log(Level.INFO, "Exception occured while adding system properties configuration : " + e.getMessage(), (Throwable)e);
        } finally {
            if (buffWriter != null) {
                buffWriter.close();
            }
        }
        log.log(Level.INFO, "PKIUpgradePackPostProcessor.addSystemPropConfEntries() : added successfully");
    }

    /**
     * Windows only. It copies KMPAgent_MSCA/64bit/<fileName> into bin, and FileUtils overwrites a
     * file of the same name there. A missing source is only logged, and exceptions are swallowed
     * despite the throws clause.
     */
    public void copyKMPAgentFolderExeFile(final String fileName) throws Exception {
        try {
            if (!(PKIUpgradePackPostProcessor.isWindows)) {
                return;
            }
            PKIUpgradePackPostProcessor.log.info("Copying " + fileName + " to bin folder started");
            File source = null;
            File dest = new File(PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "bin");
            final String sourcePath = PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "KMPAgent_MSCA" + File.separator + "64bit";
            source = new File(sourcePath + File.separator + fileName);
            if (source.isFile()) {
                FileUtils.copyFileToDirectory(source, dest);
                PKIUpgradePackPostProcessor.log.info("Copying " + fileName + " to bin folder end");
            }
            else {
                PKIUpgradePackPostProcessor.log.info("source:" + source.getCanonicalPath() + " is not a file");
            }
        }
        catch (Exception ex) {
            PKIUpgradePackPostProcessor.log.log(Level.INFO, "Exception in copyKMPAgentFolderExeFile :", ex);
        }
    }

    /**
     * Copies KMPAgent_MSCA/native/x64/KMPNativeUtil.dll into lib/native on any OS; a missing
     * source is logged and the method still logs completion.
     */
    public void copyKMPNativeFile() throws Exception {
        try {
            PKIUpgradePackPostProcessor.log.info("Copying KMPNativeUtil.dll to lib folder start");
            File source = null;
            File dest = new File(PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "lib" + File.separator + "native");
            final String sourcePath = PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "KMPAgent_MSCA" + File.separator + "native";
            source = new File(sourcePath + File.separator + "x64" + File.separator + "KMPNativeUtil.dll");
            if (source.isFile()) {
                FileUtils.copyFileToDirectory(source, dest);
            }
            else {
                PKIUpgradePackPostProcessor.log.info("File::" + source.getCanonicalPath() + " is not a valid File");
            }
            PKIUpgradePackPostProcessor.log.info("Copying KMPNativeUtil.dll to lib folder end");
        }
        catch (Exception ex) {
            PKIUpgradePackPostProcessor.log.log(Level.INFO, "Exception in copyKMPNativeFile :", ex);
        }
    }

    /**
     * Windows only. It copies remoteexec_native.dll and then remoteexec.dll from KMPNatives into
     * lib/native, checking each one on its own. Both copies share one try, so an exception on the
     * first skips the second.
     */
    public void copyRemoteExecNativeFiles() throws Exception {
        try {
            if (!(PKIUpgradePackPostProcessor.isWindows)) {
                return;
            }
            PKIUpgradePackPostProcessor.log.info("Copying remoteexec native DLLs to lib folder start");
            File dest = new File(PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "lib" + File.separator + "native");
            final String sourcePath = PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "KMPNatives";
            File remoteExecNative = new File(sourcePath + File.separator + "remoteexec_native.dll");
            if (remoteExecNative.isFile()) {
                FileUtils.copyFileToDirectory(remoteExecNative, dest);
            } else {
                PKIUpgradePackPostProcessor.log.info("File::" + remoteExecNative.getCanonicalPath() + " is not a valid File");
            }
            remoteExecNative = new File(sourcePath + File.separator + "remoteexec.dll");
            if (remoteExecNative.isFile()) {
                FileUtils.copyFileToDirectory(remoteExecNative, dest);
            } else {
                PKIUpgradePackPostProcessor.log.info("File::" + remoteExecNative.getCanonicalPath() + " is not a valid File");
            }
            PKIUpgradePackPostProcessor.log.info("Copying remoteexec native DLLs to lib folder end");
        }
        catch (Exception ex) {
            PKIUpgradePackPostProcessor.log.log(Level.INFO, "Exception in copyRemoteExecNativeFiles :", ex);
        }
    }

    /**
     * Copies ADNativeUtil.dll from KMPAgent_MSCA/native/64bit into lib/native with no OS check. A
     * missing file is logged, and exceptions are logged and swallowed.
     */
    public void copyADNativeUtilDLLFile() {
        try {
            PKIUpgradePackPostProcessor.log.info("Copying ADNativeUtil.dll to lib folder start");
            File source = null;
            File dest = new File(PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "lib" + File.separator + "native");
            final String sourcePath = PKIUpgradePackPostProcessor.serverHomeDir + File.separator + "KMPAgent_MSCA" + File.separator + "native" + File.separator + "64bit";
            source = new File(sourcePath + File.separator + "ADNativeUtil.dll");
            if (source.isFile()) {
                FileUtils.copyFileToDirectory(source, dest);
            } else {
                PKIUpgradePackPostProcessor.log.info("File::" + source.getCanonicalPath() + " is not a valid File");
            }
            PKIUpgradePackPostProcessor.log.info("Copying ADNativeUtil.dll to lib folder end");
        }
        catch (Exception ex) {
            PKIUpgradePackPostProcessor.log.log(Level.INFO, "Exception in copyKMPNativeFile :", ex);
        }
    }

    /**
     * Deletes each named jar under the home's lib folder if it exists. A failed delete is silent,
     * and an empty list returns before anything is logged.
     */
    public void deleteOldJarFiles(final ArrayList<String> jarsList) throws Exception {
        if (jarsList.isEmpty()) {
            return;
        }
        PKIUpgradePackPostProcessor.log.info("Deleting the old jar files");
        String newServerHome = PKIUpgradePackPostProcessor.serverHomeDir;
        // Forward slashes in the home path become the platform separator before the lib path is
        // built.
        newServerHome = newServerHome.replace('/', File.separatorChar);
        PKIUpgradePackPostProcessor.log.info(newServerHome);
        for (int i = 0; i < jarsList.size(); ++i) {
            final String jarName = jarsList.get(i);
            final File source = new File(newServerHome + File.separator + "lib" + File.separator + jarName);
            PKIUpgradePackPostProcessor.log.info("Going to delete OlderVersionJar:" + newServerHome + File.separator + "lib" + File.separator + jarName);
            if (source.exists() && source.delete()) {
                PKIUpgradePackPostProcessor.log.info("Successfully deleted:" + jarName);
            }
        }
    }

    /**
     * Backs up system_properties.conf into the upgrade backup directory, then strips five fixed
     * entrust entries. For each entry it reads the whole file, removes the text and writes the
     * file back.
     */
    private void deleteSystemPropertiesConf() throws Exception
    {
        log.log(Level.INFO, "PKIUpgradePackPostProcessor.deleteSystemPropertiesConf() : delete system properties that are duplicated");
        final String filePath = serverHomeDir + File.separator + "conf" + File.separator + "system_properties.conf";
        File backUpPropConfFile = Paths.get(backUpDir.toString(), new String[]
        {
            "conf",
            "system_properties.conf"
        }).toFile();
        File propertiesConfFile = Paths.get(serverHomeDir, new String[]
        {
            "conf",
            "system_properties.conf"
        }).toFile();
        PKIUpgradePackPostProcessor.log.info("Creating backup of system_properties.conf before updating server.class");
        FileUtils.copyFile(propertiesConfFile, backUpPropConfFile);
        final ArrayList<String> systemPropertiesToBeDeleted = new ArrayList<String>();
        systemPropertiesToBeDeleted.add("entrust.users.api.limit=1000");
        systemPropertiesToBeDeleted.add("entrust.domains.api.limit=1000");
        systemPropertiesToBeDeleted.add("entrust.orders.summary.api.limit=1000");
        systemPropertiesToBeDeleted.add("entrust.get.maxRequests.perThirtySeconds=60");
        systemPropertiesToBeDeleted.add("entrust.httpclient.ignoresslvalidation=false");
        for (int i = 0; i < systemPropertiesToBeDeleted.size(); ++i) {
            final String systemPropertyToBeDeleted = systemPropertiesToBeDeleted.get(i);
            final String fileContent = readFile(new File(filePath));
            // replaceAll treats each entry as a regex, so its dots match any character. A matched
            // line is blanked but its line break remains: "entrust.users.api.limit=1000\n" becomes
            // "\n".
            final String str = fileContent.replaceAll(systemPropertyToBeDeleted, "");
            writeIntoFile(new File(filePath), str);
        }
        PKIUpgradePackPostProcessor.log.log(Level.INFO, "PKIUpgradePackPostProcessor.deleteSystemPropertiesConf() : Deletion operation completed");
    }

    /**
     * Backs up system_properties.conf, then replaces every server.class line naming the mfw Server
     * with the MEServer class. Here text holds the value searched for and toBeReplaced holds the
     * replacement. A file without the old value is rewritten unchanged.
     */
    private void editSystemPropertiesConf() throws Exception
    {
        log.log(Level.INFO, "PMPUpgradePackPostProcessor.editSystemPropertiesConf() : update system_properties.conf file with new entries.");
        final String filePath = serverHomeDir + File.separator + "conf" + File.separator + "system_properties.conf";
        File backUpPropConfFile = Paths.get(backUpDir.toString(), new String[]
        {
            "conf",
            "system_properties.conf"
        }).toFile();
        File propertiesConfFile = Paths.get(serverHomeDir, new String[]
        {
            "conf",
            "system_properties.conf"
        }).toFile();
        PKIUpgradePackPostProcessor.log.info("Creating backup of system_properties.conf before updating server.class");
        FileUtils.copyFile(propertiesConfFile, backUpPropConfFile);
        final String toBeReplaced = "server.class=com.zoho.mickey.startup.MEServer";
        final String text = "server.class=com.adventnet.mfw.Server";
        final String fileContent = readFile(new File(filePath));
        // As a regex, the dots in the searched value match any character.
        final String str = fileContent.replaceAll(text, toBeReplaced);
        writeIntoFile(new File(filePath), str);
    }

    /**
     * Reads the file line by line and appends "\n" after each line. CRLF endings therefore come
     * back as LF, the result always ends with a newline unless the file is empty, and an empty
     * file gives "". The platform default charset is used.
     */
    private String readFile(final File file) throws IOException {
        final StringBuilder content = new StringBuilder();
        BufferedReader breader = null;
        FileReader freader = null;
        try {
            freader = new FileReader(file);
            breader = new BufferedReader(freader);
            for (String line = breader.readLine(); line != null; line = breader.readLine()) {
                content.append(line);
                content.append("\n");
            }
        }
        finally {
            if (breader != null) {
                breader.close();
            }
            if (freader != null) {
                freader.close();
            }
        }
        return content.toString();
    }

    /**
     * Truncates and rewrites the file with the given content in the platform default charset; the
     * writers are closed even if write fails.
     */
    private void writeIntoFile(final File file, final String content) throws IOException {
        FileWriter fwriter = null;
        BufferedWriter bwriter = null;
        try {
            fwriter = new FileWriter(file);
            bwriter = new BufferedWriter(fwriter);
            bwriter.write(content);
        }
        finally {
            if (bwriter != null) {
                bwriter.close();
            }
            if (fwriter != null) {
                fwriter.close();
            }
        }
    }

    /**
     * The empty body means the parent's jTDS-to-JDBC conversion does nothing in this upgrade.
     */
    @Override
    protected void handleJtdsToJdbcConversion() throws Exception {
    }

    /**
     * Kept empty to match the conversion hook above, so there is nothing to revert.
     */
    @Override
    protected void handleRevertForJtdsToJdbcConversion() throws IOException {
    }

    /**
     * Delegates to the parent's post-install with the same properties and return value.
     */
    @Override
    public void postInstall(Properties properties, int returnVal) throws Exception {
       super.postInstall(properties, returnVal);
    }

    /**
     * For each of the six Windows and Linux wrapper conf variants that exist, it backs the file up
     * to the upgrade backup's wrapperConf folder. It then inserts whichever of the two include
     * lines is missing, followed by a blank line. A failure on one file is logged and the loop
     * moves on to the next.
     */
    private void ensureWrapperConfIncludes() throws Exception {
        log.log(Level.INFO, "Ensuring wrapper.conf include headers are present");
        // This local shadows any backUpDir field and is taken fresh from UpdateManagerUtil.
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        final String[] fileNames = new String[] {
            "wrapper.conf",
            "wrapper.conf_mssql",
            "wrapper.conf_pgsql",
            "wrapper_lin.conf",
            "wrapper_lin.conf_mssql",
            "wrapper_lin.conf_pgsql"
        };
        List<String> includeLines = Arrays.asList(
            "#include.required ../conf/framework_wrapper.conf",
            "#include.required ../conf/wrapper-license.conf",
            ""
        );

        for (final String fileName : fileNames) {
            File backUpWrapperConfFile = Paths.get(backUpDir, new String[] {
                        "wrapperConf",
                        fileName
                    })
                    .toFile();
            File wrapperConfFile = Paths.get(serverHomeDir, new String[] {
                        "conf",
                        fileName
                    })
                    .toFile();
            try {
                if (!wrapperConfFile.exists()) {
                    log.log(Level.INFO, "Wrapper conf file not found, skipping includes: " + wrapperConfFile.getAbsolutePath());
                    continue;
                }

                log.info("Backing up " + fileName + " before ensuring include headers");
                FileUtils.copyFile(wrapperConfFile, backUpWrapperConfFile);

                List<String> lines = Files.readAllLines(wrapperConfFile.toPath());
                boolean hasFramework = false;
                boolean hasLicenseInclude = false;
                // Lines are trimmed before comparing, so indented include lines count as present.
                for (String l : lines) {
                    String t = l.trim();
                    if (t.equals(includeLines.get(0))) {
                        hasFramework = true;
                    }
                    if (t.equals(includeLines.get(1))) {
                        hasLicenseInclude = true;
                    }
                }

                if (hasFramework && hasLicenseInclude) {
                    log.info(fileName + " already contains include headers, skipping");
                    continue;
                }

                // Insertion point is the first line that is neither blank nor starting with "#".
                // For example, ["# header", "", "wrapper.java.command=java"] gives index 2, so the
                // includes go after the header block. If every line is a comment or blank, the
                // index stays 0 and the includes go at the top.
                int insertIdx = 0;
                for (int i = 0; i < lines.size(); i++) {
                    String t = lines.get(i).trim();
                    if (!t.startsWith("#") && t.length() != 0) {
                        insertIdx = i;
                        break;
                    }
                }

                List<String> updated = new ArrayList<>();
                updated.addAll(lines.subList(0, insertIdx));

                if (!hasFramework) {
                    updated.add(includeLines.get(0));
                }
                if (!hasLicenseInclude) {
                    updated.add(includeLines.get(1));
                }
                updated.add("");

                // The original lines from the insertion point on are kept unchanged after the
                // inserted block.
                updated.addAll(lines.subList(insertIdx, lines.size()));
                Files.write(wrapperConfFile.toPath(), (Iterable<? extends CharSequence>)updated);
                log.log(Level.INFO, "Inserted include headers into " + fileName);
            }
            catch (Exception e) {
                log.log(Level.INFO, "Exception while updating includes for " + fileName + " : " + e.getMessage(), (Throwable)e);
            }
        }
    }

    /**
     * Changes the postgres role's password from the placeholder current value to the given one
     * through ChangePassword. It then encrypts the given password with the default PMP ED
     * instance. The encrypted value is stored under new_superuser_pass only when the change
     * reported success. Any exception is logged without details and rethrown.
     */
    public void updateOldPasswordtoPostgresUser(String oldPasswordofPostgres) throws Exception {
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        String username = "postgres";
        try {
            String currentPassword = "<POSTGRES_DEFAULT_PASSWORD>";
            boolean isPasswordChanged = ChangePassword.changePassword( dbAdapter, username, currentPassword, oldPasswordofPostgres);
            oldPasswordofPostgres = PMPAPI.getInstance(true).getPMPEDDefault().encryptDatabasePassword(oldPasswordofPostgres);
            if(isPasswordChanged)
            {
                PMPAPI.updatekeyindatabaseparams("new_superuser_pass", oldPasswordofPostgres);
                log.log(Level.INFO, "Postgres superuser password encrypted and updated");
            } else {
                log.log(Level.INFO, "Postgres superuser password not changed.");
            }
        } catch (Exception exception) {
            log.log(Level.INFO, "Exception occured while changing postgres password");
            throw exception;
        }
    }
    /**
     * Removes every Catalina SingleSignOn Valve from conf/server.xml and rewrites the file only
     * when at least one was removed. Output is indented by 2 and declared as ISO-8859-1. Any
     * failure is logged at WARNING and swallowed.
     */
    public static void removeSingleSignOnValve()
    {
        log.log(Level.INFO, "PKIUpgradePackPostProcessor.removeSingleSignOnValve() : Checking server.xml for SingleSignOn valve");

        FileInputStream fis = null;
        try {
            final String filename = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";

            File file = new File(filename);
            fis = new FileInputStream(file);
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
            // The input stream is closed and nulled right after parsing, so the file can be
            // rewritten and the finally block does not close it again.
            fis.close();
            fis = null;
            boolean removed = false;

            final NodeList valveList = doc.getElementsByTagName("Valve");
            // getElementsByTagName returns a live list that shrinks as valves are removed, so
            // walking it from the end keeps every remaining index valid.
            for (int i = valveList.getLength() - 1; i >= 0; i--) {
                final Element valve = (Element) valveList.item(i);
                final String className = valve.getAttribute("className");
                if ("org.apache.catalina.authenticator.SingleSignOn".equals(className)) {
                    valve.getParentNode().removeChild(valve);
                    removed = true;
                    log.log(Level.INFO, "Removed SingleSignOn valve from server.xml");
                }
            }
            if (removed) {
                final BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
                final Transformer transformer = TransformerFactory.newInstance().newTransformer();
                final DOMSource source = new DOMSource(doc);
                final StreamResult result = new StreamResult(writer);
                final Properties prop = new Properties();
                prop.put("indent", "yes");
                prop.put("encoding", "ISO-8859-1");
                prop.put("method", "xml");
                transformer.setOutputProperties(prop);
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(source, result);
                writer.close();
                log.log(Level.INFO, "server.xml updated - SingleSignOn valve removed successfully.");
            } else {
                log.log(Level.INFO, "SingleSignOn valve not found in server.xml. No changes needed.");
            }
        }
        catch (Exception ex) {
            log.log(Level.WARNING, "Exception occurred while removing SingleSignOn valve from server.xml", ex);
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Adds a MEAccessLogValve under the first Host only, then removes every Catalina
     * AccessLogValve from anywhere in server.xml. The file is always rewritten, even if no Host or
     * no old valve was found. There is no check for an existing MEAccessLogValve, so each run adds
     * another one. Exceptions are logged and swallowed.
     */
    public static void updateServerXmlAccessLogValve() throws Exception {
        log.log(Level.INFO, "PMPUpgradePackPostProcessor.updateServerXmlAccessLogValve() : Going to update server.xml - to configure ME Access Log");
        FileInputStream fis=null;
        try
        {
            final String filename = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
            File file=new File(filename);
            fis=new FileInputStream(file);
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
            fis.close();

            // Add MEAccessLogValve under Host
            final NodeList hostList = doc.getElementsByTagName("Host");
            if (hostList.getLength() > 0) {
                final Element host = (Element) hostList.item(0);
                final Element meAccessLogValve = doc.createElement("Valve");
                meAccessLogValve.setAttribute("className", "org.apache.catalina.valves.MEAccessLogValve");
                meAccessLogValve.setAttribute("directory", "logs");
                meAccessLogValve.setAttribute("prefix", "extended_access_log.");
                meAccessLogValve.setAttribute("suffix", "txt");
                // The pattern fixes the columns written to extended_access_log.<date>.txt; files
                // rotate daily by the dd-MM-yyyy name and are kept 7 days.
                meAccessLogValve.setAttribute("pattern", "date x-H(remoteUser) time-taken cs-method x-H(characterEncoding) sc-status cs-uri c-ip s-ip bytes x-H(requestedSessionId) x-P(all) cs(all)");
                meAccessLogValve.setAttribute("resolveHosts", "false");
                meAccessLogValve.setAttribute("fileDateFormat", "dd-MM-yyyy");
                meAccessLogValve.setAttribute("maxDays", "7");
                meAccessLogValve.setAttribute("rotatable", "true");
                host.appendChild(meAccessLogValve);
            }

            // Remove org.apache.catalina.valves.AccessLogValve
            final NodeList valveList = doc.getElementsByTagName("Valve");
            // The new valve has a different className, so this backward pass over the live list
            // removes only the Catalina AccessLogValve entries.
            for (int i = valveList.getLength() - 1; i >= 0; i--) {
                final Element valve = (Element) valveList.item(i);
                final String className = valve.getAttribute("className");
                if ("org.apache.catalina.valves.AccessLogValve".equals(className)) {
                    valve.getParentNode().removeChild(valve);
                }
            }

            // FileWriter truncates server.xml before the transform writes the updated document
            // into it.
            final BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
            final String encoding = "ISO-8859-1";
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final DOMSource source = new DOMSource(doc);
            final StreamResult result = new StreamResult(writer);
            final Properties prop = new Properties();
            prop.put("indent", "yes");
            prop.put("encoding", encoding);
            prop.put("method", "xml");
            transformer.setOutputProperties(prop);
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(source, result);
            writer.close();
            log.log(Level.INFO, "server.xml successfully updated with MEAccessLogValve.");
        }
        catch (Exception ex) {
            log.log(Level.INFO, "Exception occurred while updating server.xml accesslog valve", ex);
        }
        finally
        {
            if(fis!=null){
                fis.close();
            }
        }
    }

}

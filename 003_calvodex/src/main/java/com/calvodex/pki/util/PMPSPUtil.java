package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.pki.framework.management.KmpSystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facts and jobs of this installation that the upgrade-pack processors use.
 */
public class PMPSPUtil {
    private static final Logger LOG = Logger.getLogger(PMPSPUtil.class.getName());
    /** The name of the default scheduled database backup. */
    private static final String DEFAULT_BACKUP_SCHEDULE = "Scheduled Backup";

    /** The server home the upgrade works on. */
    public static String home = System.getProperty("server.home", ".");

    /** Whether the database is PostgreSQL (not SQL Server). */
    public static boolean isPGSQL = !"mssql".equalsIgnoreCase(getDBName());

    /** The database type of the persistence configuration: postgres or mssql. */
    public static String getDBName() {
        return PersistenceInitializer.getConfigurationValue("DBName");
    }

    /** A secondary server is one whose database replays a primary's. */
    public static boolean isSecondaryServer() {
        return ClientUtil.isSlaveServer();
    }

    public static boolean isFailoverServiceConfigured() {
        return FOS.isEnabled();
    }

    /** This node serves (no other node of the fail-over service is alive). */
    public static boolean isFOSMaster() throws Exception {
        if (!FOS.isEnabled()) {
            return false;
        }
        FOS fos = new FOS();
        fos.initialize();
        return fos.isLastServingNode();
    }

    /**
     * Puts the jars of an installed custom crypto provider (system_properties.conf
     * custom.crypto.jars, paths under the server home) on the class path of this thread.
     */
    public static void setCustomCryptoJarsInClasspath() throws Exception {
        String jars = KmpSystemProperties.getProperty("custom.crypto.jars");
        if (jars == null || jars.isBlank()) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        for (String jar : jars.split(",")) {
            urls.add(Paths.get(home, jar.trim()).toUri().toURL());
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()));
    }

    /** Makes the entries of conf/system_properties.conf system properties (those not set already). */
    public static void loadSystemProperties() throws Exception {
        File file = Paths.get(home, "conf", "system_properties.conf").toFile();
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String key : props.stringPropertyNames()) {
                if (System.getProperty(key) == null) {
                    System.setProperty(key, props.getProperty(key));
                }
            }
        }
        isPGSQL = !"mssql".equalsIgnoreCase(getDBName());
    }

    /** Removes the default scheduled backup (its schedule, calendar and task). */
    public static void deleteDefaultBackupTask() throws Exception {
        Criteria byName = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), DEFAULT_BACKUP_SCHEDULE, QueryConstants.EQUAL);
        DataObject schedules = DataAccess.get("Schedule", byName);
        Iterator it = schedules.getRows("Schedule");
        while (it.hasNext()) {
            Object id = ((Row) it.next()).get("SCHEDULE_ID");
            for (String table : new String[]{"Task_Input", "Calendar", "Periodic"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), id, QueryConstants.EQUAL));
            }
        }
        DataAccess.delete(byName);
    }

    /** The product version from before the patch, as the update manager knows it. */
    public static String getOldBuildVersionNo() {
        return UpdateManager.getProductVersion(UpdateManager.getUpdateConfPath());
    }

    /** The PKI part shares the product's version. */
    public static String getOldBuildVersionNoKMP() {
        return getOldBuildVersionNo();
    }

    /** The files a patch brings without their permissions: the server scripts become executable again. */
    public static void doDefaultPostProcessorFileJobs() {
        makeExecutable(Paths.get(home, "bin").toFile());
    }

    /** The same for the scripts of the PKI agents shipped with the server. */
    public static void doDefaultPostProcessorFileJobsKMP() {
        File[] agents = new File(home).listFiles((d, n) -> n.startsWith("KMPAgent"));
        for (File agent : agents == null ? new File[0] : agents) {
            makeExecutable(agent);
        }
    }

    private static void makeExecutable(File dir) {
        File[] scripts = dir.listFiles((d, n) -> n.endsWith(".sh"));
        for (File script : scripts == null ? new File[0] : scripts) {
            if (!script.setExecutable(true)) {
                LOG.log(Level.WARNING, "Cannot make {0} executable", script);
            }
        }
    }

    /** Loads the product's encryption and finds out whether this server is a secondary one. */
    public static void initializePMPDefaultValues() throws Exception {
        PMPAPI.initializePMPED();
        ClientUtil.serverStatus();
    }

    /** Adds the audit operation "Patch Applied" when the audit does not know it yet. */
    public static void addAuditConfiguration() throws Exception {
        Criteria c = new Criteria(Column.getColumn("Ptrx_AuditOperation", "OPERATIONTYPE"), "Patch Applied", QueryConstants.EQUAL);
        if (DataAccess.get("Ptrx_AuditOperation", c).isEmpty()) {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("Ptrx_AuditOperation");
            row.set("OPERATIONTYPE", "Patch Applied");
            row.set("AUDITTYPE", "User");
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }

    /** Audits, as the system, that the patch was applied. */
    public static void addSystemAudit() throws Exception {
        PersistenceHandler.userAudit("System", "System", "127.0.0.1", "Patch Applied");
    }
}

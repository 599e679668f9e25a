/*
 * Runs upgrade-pack jobs through PatchRun, which builds a home and a patch folder, writes inf.xml
 * entries, and installs or reverts with an exit code. The tests expect 0 on success, 2 when a
 * validator refuses, and 1 when an install fails. shop prepares a home backed by a database, with
 * a module Shop whose schema, rows and module order the patch changes, so processors can be
 * checked for migrating and reverting the database. sql, items, shopModuleOrder and exists change
 * and read that database directly. Most tests check the home after install and again after revert.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.tools.update.installer.PatchRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The upgrade-pack processors and validators, each run by the UpdateManager command. */
class UpgradePackJobsTest {

    @Test
    void customPatchValidatorRefusesWhilePpmErrExists() throws Exception {
        PatchRun run = new PatchRun("pki-validator");
        run.inf("<FileGroup><File name=\"conf/a.txt\"/></FileGroup>");
        // The validator element is placed just before <Context in the inf.xml that run.inf wrote.
        run.write(run.patch.resolve("inf.xml"), Files.readString(run.patch.resolve("inf.xml"))
                .replace("<Context", "<Validator class=\"com.calvodex.pki.upgradepack.PKICustomPatchValidator\"/><Context"));
        PatchRun.write(run.patch.resolve("conf/a.txt"), "a");
        // Only the presence of Patch/ppm.err matters: it makes the validator refuse with 2 and
        // copy nothing. Once the file is deleted, the same patch installs.
        PatchRun.write(run.home.resolve("Patch/ppm.err"), "");

        assertEquals(2, run.install());
        assertFalse(Files.exists(run.home.resolve("conf/a.txt")));
        Files.delete(run.home.resolve("Patch/ppm.err"));
        assertEquals(0, run.install());
        assertTrue(Files.exists(run.home.resolve("conf/a.txt")));
    }

    @Test
    void wrapperPostProcessorEditsBothWrapperConfsAndRevertRestoresThem() throws Exception {
        PatchRun run = new PatchRun("wrapper");
        String conf = "# Java Application\nwrapper.java.classpath.1=../lib/a.jar\nwrapper.java.additional.1=-Dcheck.tomcatport=true\n"
                + "wrapper.java.additional.2=-Xmx512m\nwrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE\n";
        for (String name : new String[]{"wrapper.conf", "wrapper_linux.conf"}) {
            PatchRun.write(run.home.resolve("conf").resolve(name), conf);
        }
        // jreCorrector.sh exits with 1970, and the edited conf is expected to send that exit code
        // to SHUTDOWN, ahead of the default on_exit line.
        PatchRun.write(run.home.resolve("bin/jreCorrector.sh"), "#!/bin/sh\nexit 1970\n");
        PatchRun.write(run.home.resolve("bin/jreCorrector.bat"), "exit /b %error%\n");
        run.inf("<PostInstall class=\"com.zoho.mickey.wrapper.WrapperPostProcessor\"/>");

        assertEquals(0, run.install());
        for (String name : new String[]{"wrapper.conf", "wrapper_linux.conf"}) {
            String edited = Files.readString(run.home.resolve("conf").resolve(name));
            // The new classpath and java.additional entries are numbered after the existing ones,
            // and the tomcatport option is removed.
            assertTrue(edited.contains("wrapper.java.classpath.2=../lib/conf.jar"), edited);
            assertTrue(edited.contains("wrapper.java.additional.3=-Dfile.encoding=UTF-8"), edited);
            assertFalse(edited.contains("tomcatport"), edited);
            assertTrue(edited.contains("on_exit.1970=SHUTDOWN\nwrapper.event.jvm_prelaunch.command.on_exit.default"), edited);
        }

        assertEquals(0, run.revert());
        // Revert must restore the original text exactly; this is checked on the Linux conf.
        assertEquals(conf, Files.readString(run.home.resolve("conf/wrapper_linux.conf")));
    }

    @Test
    void mickeyliteSetupMovesTheOldPersistenceJarAsideAndBack() throws Exception {
        PatchRun run = new PatchRun("mickeylite");
        Path jar = run.home.resolve("server/default/lib/AdventNetPersistence.jar");
        PatchRun.write(jar, "old jar");
        run.inf("<PostInstall class=\"com.adventnet.persistence.MickeyliteSetupPostProcessor\"/>");

        assertEquals(0, run.install());
        assertFalse(Files.exists(jar));
        // Install moves the jar out of lib into the patch's backup folder, and revert moves it
        // back.
        assertEquals("old jar", Files.readString(run.home.resolve("Patch/SP-1/Security/backup/AdventNetPersistence.jar")));

        assertEquals(0, run.revert());
        assertEquals("old jar", Files.readString(jar));

        // A directory at the backup file's path makes the copy fail. The install then returns 1
        // and leaves the jar in place.
        Files.createDirectories(run.home.resolve("Patch/SP-1/Security/backup/AdventNetPersistence.jar"));
        assertEquals(1, run.install(), "a failed copy to the backup fails the install: " + run.output);
        assertEquals("old jar", Files.readString(jar), "and keeps the jar");
    }

    @Test
    void dbBackupOfAnInstalledPatchIsCleanedUp() throws Exception {
        PatchRun run = new PatchRun("db-backup");
        run.inf("<Checkpoint class=\"com.zoho.mickey.updatemanager.checkpoint.DefaultDBBackupRestorePostImpl\">"
                + "<Property name=\"DBName\" value=\"postgres\"/></Checkpoint>");
        // What the database checkpoint of the run leaves: a dump and the file that names it.
        Path dump = run.home.resolve("Patch/SP-1/Security/checkpoint/db/securitydb.dump");
        PatchRun.write(dump, "-- PostgreSQL database dump\n");
        // Forward slashes, because a backslash is an escape character in a properties value and
        // would corrupt a Windows path.
        PatchRun.write(dump.resolveSibling("backup.properties"), "backup_file=" + dump.toString().replace("\\", "/") + "\n");

        assertEquals(0, run.install());
        // After a successful install the checkpoint's dump is removed.
        assertFalse(Files.exists(dump));
    }

    /**
     * Shop's schema before the patch: ShopItem, with an ITEM_ID primary key, NAME of up to 50
     * characters, and a unique key on that same column.
     */
    private static final String SHOP_V1 = "<data-dictionary name=\"Shop\"><table name=\"ShopItem\">"
            + "<column name=\"ITEM_ID\" data-type=\"BIGINT\" nullable=\"false\"/><column name=\"NAME\" data-type=\"CHAR\" max-size=\"50\"/>"
            + "<primary-key>ITEM_ID</primary-key><unique-key name=\"ShopItem_UK\">ITEM_ID</unique-key></table></data-dictionary>";

    /**
     * A home whose module Shop has the table ShopItem (a unique key on its primary key, a
     * duplicate index) with rows from its DO-XML file, and a patch that adds a column, a table
     * and changes the rows.
     */
    private static PatchRun shop(String name, String postInstall) throws Exception {
        PatchRun run = PatchRun.withDatabase(name);
        // The crypt tag configured here is what the default processor test later expects to be
        // missing from customer-config.xml.
        PatchRun.write(run.home.resolve("conf/Persistence/persistence-configurations.xml"), "<persistence-configurations>"
                + "<configuration name=\"DBName\" value=\"postgres\"/><configuration name=\"StartDBServer\" value=\"false\"/>"
                + "<configuration name=\"CryptTag\" value=\"MLITE_ENCRYPT_DECRYPT\"/><configuration name=\"cryptAlgo\" value=\"AES256\"/>"
                + "</persistence-configurations>");
        PatchRun.write(run.home.resolve("conf/module.xml"), "<module-config><Module modulename=\"Shop\" moduleorder=\"1\"/>"
                + "<Module modulename=\"PassTrix\" moduleorder=\"2\"/></module-config>");
        PatchRun.write(run.home.resolve("conf/Shop/data-dictionary.xml"), SHOP_V1);
        PatchRun.write(run.home.resolve("conf/Shop/conf-files.xml"), "<conf-files><ConfFile URL=\"shop-data.xml\"/></conf-files>");
        PatchRun.write(run.home.resolve("conf/Shop/shop-data.xml"), "<data><ShopItem ITEM_ID=\"1\" NAME=\"pen\"/><ShopItem ITEM_ID=\"2\" NAME=\"ink\"/></data>");
        // PassTrix's privacy_settings.xml also holds a ShopItem row, 7. Whether that row changes
        // shows whether a processor applies or skips that file.
        PatchRun.write(run.home.resolve("conf/PassTrix/conf-files.xml"), "<conf-files><ConfFile URL=\"privacy_settings.xml\"/></conf-files>");
        PatchRun.write(run.home.resolve("conf/PassTrix/privacy_settings.xml"), "<data><ShopItem ITEM_ID=\"7\" NAME=\"kept\"/></data>");
        PatchRun.write(run.home.resolve("conf/system_properties.conf"), "");
        PatchRun.write(run.home.resolve("conf/wrapper.conf"), "wrapper.java.classpath.1=../lib/a.jar\n");
        // ShopOrder is dropped first because its foreign key to ShopItem would block dropping
        // ShopItem. The live table then matches version 1, plus a duplicate index and row 7.
        sql("DROP TABLE IF EXISTS ShopOrder", "DROP TABLE IF EXISTS ShopItem",
                "CREATE TABLE ShopItem (ITEM_ID BIGINT PRIMARY KEY, NAME VARCHAR(50))", "ALTER TABLE ShopItem ADD CONSTRAINT ShopItem_UK UNIQUE (ITEM_ID)",
                "CREATE INDEX shopitem_dup ON ShopItem (ITEM_ID)", "INSERT INTO ShopItem VALUES (1, 'pen'), (2, 'ink'), (7, 'kept')");
        // Version 2 widens NAME to 100, adds PRICE with default 0, and adds ShopOrder with a
        // foreign key to ShopItem.
        PatchRun.write(run.patch.resolve("conf/Shop/data-dictionary.xml"), SHOP_V1.replace("max-size=\"50\"/>",
                "max-size=\"100\"/><column name=\"PRICE\" data-type=\"INTEGER\" default-value=\"0\"/>").replace("</data-dictionary>",
                "<table name=\"ShopOrder\"><column name=\"ORDER_ID\" data-type=\"BIGINT\" nullable=\"false\"/><column name=\"ITEM_ID\" data-type=\"BIGINT\"/>"
                + "<primary-key>ORDER_ID</primary-key><foreign-key name=\"ShopOrder_FK\" master=\"ShopItem\" columns=\"ITEM_ID\" references=\"ITEM_ID\"/>"
                + "</table></data-dictionary>"));
        // Row 1 is renamed and priced, row 3 is added, and row 2 is absent from the new data.
        PatchRun.write(run.patch.resolve("conf/Shop/shop-data.xml"), "<data><ShopItem ITEM_ID=\"1\" NAME=\"fountain pen\" PRICE=\"5\"/>"
                + "<ShopItem ITEM_ID=\"3\" NAME=\"paper\" PRICE=\"1\"/></data>");
        PatchRun.write(run.patch.resolve("conf/PassTrix/privacy_settings.xml"), "<data><ShopItem ITEM_ID=\"7\" NAME=\"changed\"/></data>");
        // Raises Shop's module order from 1 to 3.
        PatchRun.write(run.patch.resolve("conf/module.xml"), Files.readString(run.home.resolve("conf/module.xml")).replace("moduleorder=\"1\"", "moduleorder=\"3\""));
        run.inf("<FileGroup><File name=\"conf/Shop/data-dictionary.xml\"/><File name=\"conf/Shop/shop-data.xml\"/>"
                + "<File name=\"conf/PassTrix/privacy_settings.xml\"/><File name=\"conf/module.xml\"/></FileGroup>" + postInstall);
        return run;
    }

    private static void sql(String... statements) throws Exception {
        for (String statement : statements) {
            RelationalAPI.getInstance().execute(statement);
        }
    }

    private static String items() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM ShopItem ORDER BY ITEM_ID")) {
            while (rs.next()) {
                // Each row is written as id=name, plus "/" and the third column when one exists.
                // Version 1 reads "1=pen" and version 2 reads "1=fountain pen/5".
                sb.append(rs.getLong(1)).append('=').append(rs.getString(2)).append(rs.getMetaData().getColumnCount() > 2 ? "/" + rs.getObject(3) : "").append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static String shopModuleOrder() throws Exception {
        // MODULEORDER of the Shop row in Module, as a string.
        return String.valueOf(DataAccess.get("Module", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Module", "MODULENAME"), "Shop", 0))
                .getFirstValue("Module", "MODULEORDER"));
    }

    private static boolean exists(String relation) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT to_regclass('" + relation + "') IS NOT NULL")) {
            rs.next();
            return rs.getBoolean(1);
        }
    }

    @Test
    void defaultPostProcessorMigratesTheDatabaseAndRevertUndoesIt() throws Exception {
        PatchRun run = shop("dpp", "<PostInstall class=\"com.adventnet.persistence.DefaultPostProcessor\"/>");
        // A relative ConfFile URL that install must leave as it is; the row is removed in finally.
        sql("INSERT INTO ConfFile (FILEID, URL) VALUES (1, 'Shop/conf-files.xml')");

        try {
            assertEquals(0, run.install(), run.output);
            assertEquals("Shop/conf-files.xml", DataAccess.get("ConfFile", (com.adventnet.ds.query.Criteria) null).getFirstValue("ConfFile", "URL"),
                    "a relative ConfFile URL is left alone");
        } finally {
            sql("DELETE FROM ConfFile WHERE FILEID = 1");
        }
        // Row 2 is gone, 1 and 3 follow the new data, and 7 follows privacy_settings.xml. PRICE
        // takes its default, 0, for row 7.
        assertEquals("1=fountain pen/5 3=paper/1 7=changed/0", items());
        assertTrue(exists("shoporder"));
        String customerConfig = Files.readString(run.home.resolve("conf/customer-config.xml"));
        assertFalse(customerConfig.contains("MLITE_ENCRYPT_DECRYPT"), customerConfig);
        // The plain password no longer appears in database_params.conf, and the wrapper conf gains
        // conf.jar.
        assertFalse(Files.readString(run.home.resolve("conf/database_params.conf")).contains("password=security"));
        assertTrue(Files.readString(run.home.resolve("conf/wrapper.conf")).contains("=../lib/conf.jar"));
        assertEquals("3", shopModuleOrder(), "the Module row follows module.xml");

        assertEquals(0, run.revert(), run.output);
        // Revert restores the version 1 rows and removes PRICE, so no third column is printed.
        assertEquals("1=pen 2=ink 7=kept", items());
        assertEquals("1", shopModuleOrder());
        assertFalse(exists("shoporder"));
        assertTrue(Files.readString(run.home.resolve("conf/database_params.conf")).contains("password=security"));
        assertFalse(Files.exists(run.home.resolve("conf/customer-config.xml")));

        // A table with an unknown data type makes the migration fail with 1, and ShopOrder from
        // the same patch is not left behind.
        PatchRun.write(run.patch.resolve("conf/Shop/data-dictionary.xml"), Files.readString(run.patch.resolve("conf/Shop/data-dictionary.xml")).replace("</data-dictionary>",
                "<table name=\"ShopBad\"><column name=\"BAD_ID\" data-type=\"NOSUCHTYPE\"/></table></data-dictionary>"));
        assertEquals(1, run.install(), run.output);
        assertFalse(exists("shoporder"), "a failed migration leaves no new table");
    }

    @Test
    void pkiPostProcessorWithItsListenersLeavesProductXmlsAloneAndFixesKeysAndIndexes() throws Exception {
        PatchRun run = shop("pki", "<PostInstall class=\"com.calvodex.pki.upgradepack.PKIUpgradePackPostProcessor\">"
                + "<Property name=\"ddxml.listener\" value=\"com.calvodex.persistence.PKIDDChangeListener\"/>"
                + "<Property name=\"doxml.listener\" value=\"com.calvodex.persistence.PKIDOXMLChangeListener\"/></PostInstall>");
        // Replaces UVHValues' unique key with a differently named one, which install is expected
        // to bring back to uvhvalues_uk0.
        sql("ALTER TABLE UVHValues DROP CONSTRAINT IF EXISTS uvhvalues_uk0", "ALTER TABLE UVHValues DROP CONSTRAINT IF EXISTS uvhvalues_old_uk",
                "ALTER TABLE UVHValues ADD CONSTRAINT uvhvalues_old_uk UNIQUE (TABLE_NAME, PATTERN)");

        assertEquals(0, run.install(), run.output);
        // Shop's rows change as with the default processor, but row 7 stays "kept" because the
        // listener skips privacy_settings.xml.
        assertEquals("1=fountain pen/5 3=paper/1 7=kept/0", items(), "the product's privacy_settings.xml is skipped");
        assertFalse(exists("shopitem_dup"), "the index duplicating the primary key is dropped");
        assertFalse(exists("shopitem_uk"), "the unique key duplicating the primary key is dropped");
        assertTrue(exists("uvhvalues_uk0") && !exists("uvhvalues_old_uk"), "UVHValues' key takes the metadata's name");

        assertEquals(0, run.revert(), run.output);
        // Revert recreates the index that install dropped.
        assertTrue(exists("shopitem_dup"), "the dropped index is made again");
    }

    @Test
    void defaultPatchValidatorRefusesWhileAnErrorOrARunningServerIsThereAndAcceptsOtherwise() throws Exception {
        PatchRun run = PatchRun.withDatabase("validator");
        int port = com.adventnet.mfw.TestHome.freePort();
        PatchRun.write(run.home.resolve("conf/server.xml"), "<Server><Service><Connector port=\"" + port + "\"/></Service></Server>");
        PatchRun.write(run.home.resolve("conf/module.xml"), "<module-config><Module modulename=\"Security\" moduleorder=\"1\"/></module-config>");
        run.inf("<FileGroup><File name=\"conf/a.txt\"/></FileGroup>");
        run.write(run.patch.resolve("inf.xml"), Files.readString(run.patch.resolve("inf.xml"))
                .replace("<Context", "<Validator class=\"com.adventnet.persistence.DefaultPatchValidator\"/><Context"));
        PatchRun.write(run.patch.resolve("conf/a.txt"), "a");
        String host = java.net.InetAddress.getLocalHost().getHostName();
        // A ServerStatus row for this host, with any quote in the name doubled for the SQL
        // literal.
        sql("DELETE FROM ServerStatus", "INSERT INTO ServerStatus VALUES ('" + host.replace("'", "''") + "', 1)");

        PatchRun.write(run.home.resolve("Patch/ppm.err"), "");
        assertEquals(2, run.install(), run.output);
        Files.delete(run.home.resolve("Patch/ppm.err"));
        // Holding the connector port open makes the server look running, so the install is refused
        // while the socket is open.
        try (java.net.ServerSocket running = new java.net.ServerSocket(port)) {
            assertEquals(2, run.install(), run.output);
        }
        // A status of 6 is also refused.
        sql("UPDATE ServerStatus SET STATUS = 6");
        assertEquals(2, run.install(), "a previous patch failed: " + run.output);
        sql("UPDATE ServerStatus SET STATUS = 1");
        // None of the refused runs copied the file.
        assertFalse(Files.exists(run.home.resolve("conf/a.txt")));
        assertEquals(0, run.install(), run.output);
        assertTrue(Files.exists(run.home.resolve("conf/a.txt")));

        // With SeqGenState renamed away the database looks empty, and the install is refused with
        // 2. The finally block drops any SeqGenState a run created and restores the original.
        sql("ALTER TABLE SeqGenState RENAME TO SeqGenState_away");
        try {
            assertEquals(2, run.install(), "an empty database is refused, not filled: " + run.output);
        } finally {
            sql("DROP TABLE IF EXISTS SeqGenState", "ALTER TABLE SeqGenState_away RENAME TO SeqGenState");
        }
    }

    @Test
    void uvhGeneratorsBehindTheDataAreFoundAndMovedPastIt() throws Exception {
        com.adventnet.mfw.TestHome.init();
        // Resets the OPERATIONID generator state to 2, below the table's data, so the checker
        // reports it. roinfo is scanned too but not reported.
        sql("DELETE FROM SeqGenState WHERE SEQNAME = 'Ptrx_AuditOperation.OPERATIONID'",
                "INSERT INTO SeqGenState VALUES ('Ptrx_AuditOperation.OPERATIONID', 2)");
        long max;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(OPERATIONID) FROM Ptrx_AuditOperation")) {
            rs.next();
            max = rs.getLong(1);
        }
        java.util.Map<String, org.json.JSONArray> behind = IncorrectUVHValuesChecker.getIncorrectUVHValues(java.util.List.of("Ptrx_AuditOperation", "roinfo"));
        assertEquals(java.util.Set.of("Ptrx_AuditOperation"), behind.keySet());
        // maxValue is the column's current maximum read above.
        assertEquals(max, behind.get("Ptrx_AuditOperation").getJSONObject(0).getLong("maxValue"));
        assertTrue(IncorrectUVHValuesChecker.getIncorrectUVHValues().containsKey("Ptrx_AuditOperation"), "the scan of every table finds it too");

        // Resolving moves the batch end to 300 past that maximum, after which the checker reports
        // nothing for the table.
        IncorrectUVHValuesChecker.resolveIncorrectUVHValues(behind);
        assertTrue(IncorrectUVHValuesChecker.getIncorrectUVHValues(java.util.List.of("Ptrx_AuditOperation")).isEmpty());
        assertEquals(max + 300, DataAccess.get("SeqGenState", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SeqGenState", "SEQNAME"),
                "Ptrx_AuditOperation.OPERATIONID", 0)).getFirstValue("SeqGenState", "CURRENTBATCHEND"));
    }

    @Test
    void fosProcessorsMirrorThePatchedHomeToThePeerOverSsh() throws Exception {
        // Skipped unless passwordless ssh to the loopback address works.
        org.junit.jupiter.api.Assumptions.assumeTrue(new ProcessBuilder("ssh", "-o", "BatchMode=yes", "127.0.0.1", "true").start().waitFor() == 0,
                "needs rsync and ssh to 127.0.0.1 without a password (set up by .ci/run)");
        PatchRun run = PatchRun.withDatabase("fos");
        Path peer = run.home.resolveSibling("peer");
        Files.createDirectories(peer);
        Files.createDirectories(run.home.resolve("bin"));
        // Both nodes are on the loopback address, with a free peer port. The peer folder serves as
        // the remote installation, so the mirror can be inspected on disk.
        PatchRun.write(run.home.resolve("conf/fos.conf"), "ipaddr=127.0.0.1\npeer.ipaddr=127.0.0.1\npeer.port=" + com.adventnet.mfw.TestHome.freePort()
                + "\nrepl.remoteinstallationDir=" + peer + "\n");
        PatchRun.write(run.home.resolve("conf/a.txt"), "old");
        PatchRun.write(run.patch.resolve("conf/a.txt"), "new");
        // Node-local files that must not reach the peer.
        for (String kept : new String[]{"logs/server.log", "conf/secret.key", "jre.lock"}) {
            PatchRun.write(run.home.resolve(kept), "this node's");
        }
        String versionHandler = "<Property name=\"versionHandler\" value=\"com.adventnet.passtrix.server.util.ProductVersionHandler\"/>";
        run.inf("<PreInstall class=\"com.adventnet.persistence.FOSPreProcessor\">" + versionHandler + "</PreInstall>"
                + "<FileGroup><File name=\"conf/a.txt\"/></FileGroup>"
                + "<PostInstall class=\"com.adventnet.persistence.FOSPostProcessor\">" + versionHandler
                + "<Property name=\"toExclude\" value=\"logs\"/><Property name=\"toExcludeFiles\" value=\"conf/secret.key\"/></PostInstall>");
        // FOSNodeDetails is emptied so the single row read below is the one this run writes.
        sql("DELETE FROM FOSNodeDetails");

        assertEquals(0, run.install(), run.output);
        assertEquals("new", Files.readString(peer.resolve("conf/a.txt")));
        assertTrue(Files.exists(peer.resolve("Patch/SP-1/pushChanges.txt")));
        // logs is left out by toExclude and conf/secret.key by toExcludeFiles. jre.lock is named
        // in neither property, yet is expected to stay off the peer as well.
        for (String kept : new String[]{"logs", "conf/secret.key", "jre.lock"}) {
            assertFalse(Files.exists(peer.resolve(kept)), kept + " stays off the peer");
        }
        // The run writes BUILD_NUMBER 10 to FOSNodeDetails.
        assertEquals(10L, DataAccess.get("FOSNodeDetails", (com.adventnet.ds.query.Criteria) null).getFirstValue("FOSNodeDetails", "BUILD_NUMBER"));

        assertEquals(0, run.revert(), run.output);
        // Revert mirrors the restored file to the peer as well.
        assertEquals("old", Files.readString(peer.resolve("conf/a.txt")));
    }
}

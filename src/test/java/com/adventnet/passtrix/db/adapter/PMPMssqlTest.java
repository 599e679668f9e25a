/*
 * Checks the SQL Server adapter and SQL generator in three ways: where the adapter's initialize
 * finds the master-key password, which statement the adapter issues when the relational API starts
 * on a SQL Server configuration, and how the generator limits select, update and delete SQL to the
 * organization of a client call. The key-file test writes config files into the test home. Its
 * finally block points the API back at the test home's conf directory and deletes those files, so
 * later tests see the starting setup. The organization test sets static MSP and thread-local state
 * and resets both when it ends.
 */
package com.adventnet.passtrix.db.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PMPMssqlTest {

    /** The adapter as the server makes it on SQL Server; it keeps the statements it is given instead of running them here. */
    public static class Sending extends PMPMssqlDBAdapter {
        /**
         * Static, so statements sent through any instance the persistence layer creates are
         * visible to the test. It is never cleared, so the exact-list assertion in the key-file
         * test holds only if nothing else went through Sending before it.
         */
        static final List<String> SENT = new ArrayList<>();

        @Override
        public boolean execute(Statement statement, String sql) {
            SENT.add(sql);
            // Reports success without touching the statement, so initialization goes on past the
            // key-opening step.
            return true;
        }
    }

    /**
     * Runs initialize on a fresh adapter with only the generator property set, then reads back the
     * two properties it fills in. The test calls this three times, and masterkey.open must be
     * "true" each time, even when no key source exists.
     */
    private static String masterKeyPassword() {
        Properties props = new Properties();
        props.setProperty("sqlgenerator", PMPMssqlSQLGenerator.class.getName());
        new PMPMssqlDBAdapter().initialize(props);
        assertEquals("true", props.getProperty("masterkey.open"));
        return props.getProperty("masterkey.password");
    }

    @Test
    void theMasterKeyComesFromTheKeyFileThatManageKeyConfNamesElseFromMasterkeyKey() throws Exception {
        Path conf = TestHome.init().resolve("conf");
        Path keyFile = conf.resolve("mssql_key.properties");
        // manage_key.conf holds the absolute path of a properties file that carries a MASTERKEY
        // entry; masterkey.key holds a # line followed by the key.
        Files.writeString(conf.resolve("manage_key.conf"), keyFile + "\n");
        Files.writeString(keyFile, "MASTERKEY=key of the key file\n");
        Files.writeString(conf.resolve("masterkey.key"), "# the master key\nkey of masterkey.key\n");
        try {
            // With both sources present, the MASTERKEY entry of the file named in manage_key.conf
            // wins.
            assertEquals("key of the key file", masterKeyPassword());
            Files.writeString(keyFile, "OTHERKEY=x\n");
            // Once the named file has no MASTERKEY entry, the key line of masterkey.key is used,
            // with its # line skipped.
            assertEquals("key of masterkey.key", masterKeyPassword());
            Files.delete(conf.resolve("masterkey.key"));
            // With neither source, the password is the empty string rather than null.
            assertEquals("", masterKeyPassword());
            // The key file is restored so the lookup through PMPAPI at the end can find it.
            Files.writeString(keyFile, "MASTERKEY=key of the key file\n");
            Path mssql = Files.createDirectories(TestHome.HOME.resolve("mssql"));
            // Builds a SQL Server configuration from the test home's database_params.conf. It
            // swaps the PostgreSQL adapter and generator class names for Sending and the SQL
            // Server generator, and appends the key and certificate names used in the OPEN
            // statement.
            Files.writeString(mssql.resolve("database_params.conf"), Files.readString(conf.resolve("database_params.conf"))
                    .replace(PMPPostgresDBAdapter.class.getName(), Sending.class.getName()).replace(PMPPGSQLGenerator.class.getName(), PMPMssqlSQLGenerator.class.getName())
                    + "symmetrickey.name=PMP_SYMKEY\ncertificate.name=PMP_CERT\n");
            PersistenceInitializer.initializeRelationalAPI(mssql.toString());
            // Initialization sends exactly one statement, built from symmetrickey.name and
            // certificate.name.
            assertEquals(List.of("OPEN SYMMETRIC KEY PMP_SYMKEY DECRYPTION BY CERTIFICATE PMP_CERT"), Sending.SENT);
            assertEquals("key of the key file", PMPAPI.getMSSQLMasterKey());
        } finally {
            // Points the persistence layer back at the test home's configuration even when an
            // assertion failed.
            PersistenceInitializer.initializeRelationalAPI(conf.toString());
            for (String file : new String[]{"manage_key.conf", "mssql_key.properties", "masterkey.key"}) {
                Files.deleteIfExists(conf.resolve(file));
            }
        }
    }

    @Test
    void clientCallsOfAnOrganizationGetItsIdRangeInSelectUpdateAndDelete() throws Exception {
        TestHome.init();
        PMPMssqlSQLGenerator generator = new PMPMssqlSQLGenerator();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Ptrx_Trash"));
        query.addSelectColumn(Column.getColumn("Ptrx_Trash", "TRASHID"));
        // Criteria TRASHID = 5, shared by the update and delete checks.
        Criteria one = new Criteria(Column.getColumn("Ptrx_Trash", "TRASHID"), 5L, QueryConstants.EQUAL);
        // Outside a client call, the select carries no WHERE clause.
        assertEquals("SELECT Ptrx_Trash.TRASHID FROM Ptrx_Trash", generator.getSQLForSelect(query));
        // All three settings are needed for the scoping: MSP enabled, the thread marked as a
        // client call, and organization 1.
        MSPUtil.isMSPEnabled = true;
        PMPThreadLocal.setIsClientCall("true");
        PMPThreadLocal.setOrganization("1");
        try {
            // For organization 1 the ID range is 1 to 1000000000000. A select gets it as its only
            // condition; update and delete AND it after their own criteria.
            String range = "Ptrx_Trash.TRASHID BETWEEN 1 AND 1000000000000";
            assertEquals("SELECT Ptrx_Trash.TRASHID FROM Ptrx_Trash WHERE (" + range + ")", generator.getSQLForSelect(query));
            assertEquals("UPDATE Ptrx_Trash SET TRASHID = 6 WHERE ((Ptrx_Trash.TRASHID = 5) AND (" + range + "))",
                    generator.getSQLForUpdate("Ptrx_Trash", Map.of("TRASHID", 6L), one));
            assertEquals("DELETE FROM Ptrx_Trash WHERE ((Ptrx_Trash.TRASHID = 5) AND (" + range + "))", generator.getSQLForDelete("Ptrx_Trash", one));
        } finally {
            // The static flag and thread settings are reset so other tests on this thread generate
            // unscoped SQL.
            MSPUtil.isMSPEnabled = false;
            PMPThreadLocal.clearClientThreadSettings();
        }
    }
}

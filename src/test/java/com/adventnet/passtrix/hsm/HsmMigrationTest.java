/*
 * Tests the migrations from software encryption to hardware-module encryption by running them in
 * child JVMs on a separate server home under target. That home's conf is copied from the test
 * home, and its encryption class is reset to software before each test. main is the entry point of
 * those child JVMs, so this class both launches them and is launched in them. Each test checks the
 * migrator's console output, the EDCLASS line of pmped.conf, and whether the stored secrets still
 * read back afterward.
 */
package com.adventnet.passtrix.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PMPEncryptDecryptImpl;
import com.adventnet.passtrix.utils.MigratePMPEncryptionToSafeNetHSMEncryption;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The migrations run with the server stopped, so on a server home of their own over the test database. */
class HsmMigrationTest {
    /**
     * Passed to run by name only, so it is loaded in a child JVM.
     */
    private static final String GUI = "com.adventnet.passtrix.MigratePMPEncryptionToSafeNetHSMEncryptionGUI";
    /**
     * Absolute, because child JVMs receive it as server.home and may have another working
     * directory.
     */
    private static final Path HOME = Paths.get("target", "hsm-home").toAbsolutePath();

    /** In a JVM of its own on that home: the SafeNet migration with slot and password, or else the stored proxy password read back. */
    public static void main(String[] args) throws Exception {
        // Two arguments are slot and password. With none, the child initializes the database from
        // HOME's conf and prints element 4 of the proxy details, which the tests expect to be the
        // decrypted password.
        if (args.length == 2) {
            System.out.println("migrated " + MigratePMPEncryptionToSafeNetHSMEncryption.migratePMPEncryptionToSafeNetHSMEncryption(args[0], args[1]));
        } else {
            PersistenceInitializer.initializeDB(HOME.resolve("conf").toString());
            System.out.println("proxy password " + ProxyServerUtil.getProxyServerDetails().get(4));
        }
    }

    private static String run(String mainClass, String... args) throws Exception {
        // Uses the same java binary and classpath as the test JVM, with server.home pointing at
        // HOME.
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + HOME, mainClass));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so error messages are part of the text the tests search.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** The test home's settings with software encryption; one stored proxy password, one user key and one trashed item. */
    @BeforeEach
    void softwareEncryptedData() throws Exception {
        Path conf = TestHome.init().resolve("conf");
        // The key is taken from the test home's settings, and the seeded secrets below are
        // encrypted with it.
        String key = PMPAPI.get32BitKey();
        try (var files = Files.walk(conf)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before its files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = HOME.resolve("conf").resolve(conf.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Rewrites the class a previous test's migration may have switched, so every test starts
        // on software encryption.
        Files.writeString(HOME.resolve("conf/pmped.conf"), "EDCLASS=com.adventnet.passtrix.ed.PMPEncryptDecryptImpl\n");
        // Clears rows an earlier test left before seeding.
        clear();
        DataObject dobj = PersistenceHandler.getNewDO();
        Row proxy = new Row("Ptrx_ProxySettings");
        proxy.set("DIRECT_CONNECTION", false);
        proxy.set("PROXY_SERVER", "localhost");
        proxy.set("PROXY_PORT", 3128);
        proxy.set("USERNAME", "proxyuser");
        // Encrypted with the software key, so the proxy password reads back as proxy secret after
        // migration only if the migration re-encrypted it.
        proxy.set("PASSWORD", new PMPEncryptDecryptImpl().encryptPassword("proxy secret", key));
        dobj.addRow(proxy);
        Row user = new Row("Ptrx_PersonalSettings");
        user.set("USERID", 1L);
        user.set("STORAGETYPE", "OwnKeyStore");
        user.set("UNPACKKEY", new PMPEncryptDecryptImpl().encryptPassword("0123456789abcdef0123456789abcdef", key));
        dobj.addRow(user);
        // An empty trash row. A completed module-key migration leaves the trash empty; a stopped
        // one leaves this row.
        dobj.addRow(new Row("Ptrx_Trash"));
        PersistenceHandler.update(dobj);
    }

    @AfterEach
    void clear() throws Exception {
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_ProxySettings", "PROXYID"), null, QueryConstants.NOT_EQUAL));
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_PersonalSettings", "USERID"), null, QueryConstants.NOT_EQUAL));
    }

    private static String storedProxyPassword() throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_ProxySettings", null).getFirstValue("Ptrx_ProxySettings", "PASSWORD");
    }

    private static String edClass() throws Exception {
        return Files.readString(HOME.resolve("conf/pmped.conf")).trim();
    }

    @Test
    void consoleModeMovesTheSecretsUnderTheEntrustModuleKey() throws Exception {
        Files.createDirectories(HOME.resolve("hsm/nshield"));
        String out = run(GUI, "-c", "-m");
        assertTrue(out.contains("The encryption is migrated to the HSM."), out);
        assertEquals("EDCLASS=com.adventnet.passtrix.ed.EntrustHSMEncryptDecryptImpl", edClass());
        // The migration stores a key identity of pmp- followed by 16 digits.
        assertTrue(((String) PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", "ENTRUSTIDENT").getFirstValue("Ptrx_Configuration", "CONFVALUE")).matches("pmp-\\d{16}"));
        // The proxy password no longer decrypts with the software key.
        assertThrows(Exception.class, () -> new PMPEncryptDecryptImpl().decryptPassword(storedProxyPassword(), PMPAPI.get32BitKey()));
        // A fresh child JVM, reading through the switched class, still gets the original proxy
        // password.
        assertTrue(run(HsmMigrationTest.class.getName()).contains("proxy password proxy secret"));
        assertTrue(PersistenceHandler.getObjects("Ptrx_Trash", null).isEmpty());
    }

    @Test
    void aColumnThatCannotBeReencryptedStopsTheMigrationBeforeTheSwitch() throws Exception {
        Files.createDirectories(HOME.resolve("hsm/nshield"));
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_PersonalSettings", "USERID", 1L);
        Row user = dobj.getFirstRow("Ptrx_PersonalSettings");
        // A stored value that isn't ciphertext under the software key, so this column cannot be
        // re-encrypted.
        user.set("UNPACKKEY", "bm90IGVuY3J5cHRlZCB3aXRoIHRoZSBrZXk=");
        dobj.updateRow(user);
        PersistenceHandler.update(dobj);
        String out = run(GUI, "-c", "-m");
        assertFalse(out.contains("The encryption is migrated to the HSM."), out);
        // The class switch and the trash clearing both come after re-encryption, so neither
        // happens.
        assertEquals("EDCLASS=com.adventnet.passtrix.ed.PMPEncryptDecryptImpl", edClass());
        assertFalse(PersistenceHandler.getObjects("Ptrx_Trash", null).isEmpty());
    }

    @Test
    void safeNetMigrationRefusesARunningServerAndAWrongPasswordThenMigrates() throws Exception {
        // Writes an empty PKCS12 keystore as slot7.p12 under hsm/luna, protected by the password
        // the migration must be given for slot 7.
        Path partition = Files.createDirectories(HOME.resolve("hsm/luna")).resolve("slot7.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(partition.toFile())) {
            ks.store(out, "partition pw".toCharArray());
        }
        String stored = storedProxyPassword();
        // A bin/.lock file holding a port makes the migration report the server as running.
        Path lock = Files.createDirectories(HOME.resolve("bin")).resolve(".lock");
        Files.writeString(lock, "8080");
        try {
            assertTrue(run(HsmMigrationTest.class.getName(), "7", "partition pw").contains("is running. Stop it and try again."));
        } finally {
            // Deleted in finally so the later runs don't see a running server.
            Files.delete(lock);
        }
        // A wrong password gives false and leaves the stored ciphertext and EDCLASS unchanged.
        assertTrue(run(HsmMigrationTest.class.getName(), "7", "wrong pw").contains("migrated false"));
        assertEquals(stored, storedProxyPassword());
        assertEquals("EDCLASS=com.adventnet.passtrix.ed.PMPEncryptDecryptImpl", edClass());

        // With the right password the class switches, and slot 7 is stored in Ptrx_Configuration.
        assertTrue(run(HsmMigrationTest.class.getName(), "7", "partition pw").contains("migrated true"));
        assertEquals("EDCLASS=com.adventnet.passtrix.ed.SafenetHSMEncryptDecryptImpl", edClass());
        assertEquals("7", PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", "SAFENETSLOT").getFirstValue("Ptrx_Configuration", "CONFVALUE"));
        assertTrue(run(HsmMigrationTest.class.getName()).contains("proxy password proxy secret"));
    }
}

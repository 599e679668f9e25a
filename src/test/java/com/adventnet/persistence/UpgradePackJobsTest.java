package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.PatchRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The upgrade-pack processors and validators, each run by the UpdateManager command. */
class UpgradePackJobsTest {

    @Test
    void customPatchValidatorRefusesWhilePpmErrExists() throws Exception {
        PatchRun run = new PatchRun("pki-validator");
        run.inf("<FileGroup><File name=\"conf/a.txt\"/></FileGroup>");
        run.write(run.patch.resolve("inf.xml"), Files.readString(run.patch.resolve("inf.xml"))
                .replace("<Context", "<Validator class=\"com.calvodex.pki.upgradepack.PKICustomPatchValidator\"/><Context"));
        PatchRun.write(run.patch.resolve("conf/a.txt"), "a");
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
        PatchRun.write(run.home.resolve("bin/jreCorrector.sh"), "#!/bin/sh\nexit 1970\n");
        PatchRun.write(run.home.resolve("bin/jreCorrector.bat"), "exit /b %error%\n");
        run.inf("<PostInstall class=\"com.zoho.mickey.wrapper.WrapperPostProcessor\"/>");

        assertEquals(0, run.install());
        for (String name : new String[]{"wrapper.conf", "wrapper_linux.conf"}) {
            String edited = Files.readString(run.home.resolve("conf").resolve(name));
            assertTrue(edited.contains("wrapper.java.classpath.2=../lib/conf.jar"), edited);
            assertTrue(edited.contains("wrapper.java.additional.3=-Dfile.encoding=UTF-8"), edited);
            assertFalse(edited.contains("tomcatport"), edited);
            assertTrue(edited.contains("on_exit.1970=SHUTDOWN\nwrapper.event.jvm_prelaunch.command.on_exit.default"), edited);
        }

        assertEquals(0, run.revert());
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
        assertEquals("old jar", Files.readString(run.home.resolve("Patch/SP-1/Security/backup/AdventNetPersistence.jar")));

        assertEquals(0, run.revert());
        assertEquals("old jar", Files.readString(jar));
    }

    @Test
    void dbBackupOfAnInstalledPatchIsCleanedUp() throws Exception {
        PatchRun run = new PatchRun("db-backup");
        run.inf("<Checkpoint class=\"com.zoho.mickey.updatemanager.checkpoint.DefaultDBBackupRestorePostImpl\">"
                + "<Property name=\"DBName\" value=\"postgres\"/></Checkpoint>");
        // What the database checkpoint of the run leaves: a dump and the file that names it.
        Path dump = run.home.resolve("Patch/SP-1/Security/checkpoint/db/securitydb.dump");
        PatchRun.write(dump, "-- PostgreSQL database dump\n");
        PatchRun.write(dump.resolveSibling("backup.properties"), "backup_file=" + dump.toString().replace("\\", "/") + "\n");

        assertEquals(0, run.install());
        assertFalse(Files.exists(dump));
    }
}

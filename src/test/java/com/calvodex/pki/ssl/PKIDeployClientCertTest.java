package com.calvodex.pki.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.pki.PkiTestData;
import com.calvodex.pkiop.ssh.SshAccountsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Browser client-certificate deployment to a Linux host over SSH, into its NSS databases. */
class PKIDeployClientCertTest {

    static String run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static PKISSLDeploymentParams params(SshAccountsServer ssh, String password) {
        PKISSLDeploymentParams params = new PKISSLDeploymentParams();
        params.deployType = "Linux";
        params.serverName = "127.0.0.1";
        params.linuxPort = ssh.port();
        HashMap cred = new HashMap();
        cred.put("userName", "deployer");
        cred.put("password", password);
        params.linuxCredList = new ArrayList(List.of(cred));
        params.path = ssh.home("deployer").toString();
        params.toDeployKeyStore = true;
        params.isChrome = true;
        params.pk12util_path = "/usr/bin/";
        params.userName = "admin";
        return params;
    }

    @Test
    void deploysIntoChromeAndFirefoxDatabasesOverSsh() throws Exception {
        assumeTrue(new File("/usr/bin/pk12util").canExecute(), "pk12util (libnss3-tools) is not installed");
        PkiTestData.user("admin", "Administrator");
        Long sslId = PkiTestData.addCert("client.example.test", "Client", null, "admin");
        try (SshAccountsServer ssh = new SshAccountsServer("deployer", "pw1")) {
            Path home = ssh.home("deployer");
            Path chrome = Files.createDirectories(home.resolve(".pki/nssdb"));
            Path firefox = Files.createDirectories(home.resolve(".mozilla/firefox/ab12.default"));
            for (Path db : new Path[]{chrome, firefox}) {
                run(home, "certutil", "-N", "-d", "sql:" + db, "--empty-password");
            }
            PKISSLDeploymentParams params = params(ssh, "pw1");
            params.isFirefox = true;
            params.profiles_paths.add(firefox.toString());
            HashMap result = PKIDeployClientCert.getInstance().deployClientCertificate(params, new String[]{sslId.toString()});
            assertEquals("Success", result.get("Status"), result.toString());
            for (Path db : new Path[]{chrome, firefox}) {
                assertTrue(run(home, "certutil", "-L", "-d", "sql:" + db).contains("client.example.test"), db.toString());
            }
            // the keystore copied over for the import is removed again
            assertTrue(Files.list(home).noneMatch(p -> p.getFileName().toString().endsWith(".pfx")));

            HashMap refused = PKIDeployClientCert.getInstance().deployClientCertificate(params(ssh, "wrong"), new String[]{sslId.toString()});
            assertEquals("Failure", refused.get("Status"), refused.toString());
        }
    }
}

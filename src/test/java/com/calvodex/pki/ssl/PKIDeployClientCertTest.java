/*
 * Deploys a client certificate to a Linux host through an embedded SSH server, then checks that it
 * reached the browsers' NSS databases. The run helper calls the local NSS tools to create and list
 * those databases. The deploy helper builds the form for the ssl deployClientCertificate API call.
 * The test creates both databases before deploying, then checks the refusal messages for a wrong
 * password and for no browser flags.
 */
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

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Browser client-certificate deployment to a Linux host over SSH, into its NSS databases, through
 * the PKI REST dispatcher (AgentServletTest has the Windows way, through the agent).
 */
class PKIDeployClientCertTest {

    /**
     * Error output is merged into standard output, and all output is read before waitFor so a full
     * pipe cannot stall the process; the exit code is ignored, so callers check the returned text.
     */
    static String run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /**
     * The form is alternating keys and values; browser flags are appended as further pairs, and
     * passing none leaves out every browser flag.
     */
    static JSONObject deploy(SshAccountsServer ssh, Long sslId, String password, Object... browsers) throws Exception {
        Object[] form = {"sslids", sslId, "deployType", "Linux", "serverName", "127.0.0.1", "linuxPort", ssh.port(), "loginName", "deployer",
                "password", password, "path", ssh.home("deployer"), "toDeployKeyStore", "true"};
        // copyOf pads the array with nulls up to the combined length, and arraycopy fills those
        // slots with the browser pairs.
        Object[] all = java.util.Arrays.copyOf(form, form.length + browsers.length);
        System.arraycopy(browsers, 0, all, form.length, browsers.length);
        return PkiTestData.api("ssl", "deployClientCertificate", all);
    }

    @Test
    void deploysIntoChromeAndFirefoxDatabasesOverSsh() throws Exception {
        // The assumption skips the test, rather than failing it, when pk12util is missing.
        assumeTrue(new File("/usr/bin/pk12util").canExecute(), "pk12util (libnss3-tools) is not installed");
        PkiTestData.user("admin", "Administrator");
        Long sslId = PkiTestData.addCert("client.example.test", "Client", null, "admin");
        // try-with-resources closes the SSH server even when an assertion fails.
        try (SshAccountsServer ssh = new SshAccountsServer("deployer", "pw1")) {
            Path home = ssh.home("deployer");
            Path chrome = Files.createDirectories(home.resolve(".pki/nssdb"));
            Path firefox = Files.createDirectories(home.resolve(".mozilla/firefox/ab12.default"));
            for (Path db : new Path[]{chrome, firefox}) {
                // The sql: prefix makes certutil create an SQLite database, and the empty password
                // lets the later import proceed without a database password.
                run(home, "certutil", "-N", "-d", "sql:" + db, "--empty-password");
            }
            // pk12util is found in its default folder
            JSONObject result = deploy(ssh, sslId, "pw1", "isChrome", "true", "isFirefox", "true", "profiles_paths", firefox);
            assertEquals("Success", result.getString("Status"), result.toString());
            for (Path db : new Path[]{chrome, firefox}) {
                // certutil -L lists the stored certificates, so the common name must appear in
                // both the Chrome and the Firefox database.
                assertTrue(run(home, "certutil", "-L", "-d", "sql:" + db).contains("client.example.test"), db.toString());
            }
            // the keystore copied over for the import is removed again
            assertTrue(Files.list(home).noneMatch(p -> p.getFileName().toString().endsWith(".pfx")));

            // A wrong SSH password comes back as a Failure status with a login message instead of
            // an exception.
            JSONObject refused = deploy(ssh, sslId, "wrong", "isChrome", "true");
            assertEquals("Failure", refused.getString("Status"), refused.toString());
            assertEquals("The login to 127.0.0.1 failed.", refused.getString("Message"));
            // Omitting every browser flag yields the not-selected message.
            assertEquals("The browsers to deploy to are not selected.", deploy(ssh, sslId, "pw1").getString("Message"));
        }
    }
}

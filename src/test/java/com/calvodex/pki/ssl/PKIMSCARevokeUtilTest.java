/*
 * Tests revoking and deleting MS CA certificates from end to end. mscaCert adds a certificate
 * record and appends a matching issued row to the CA database file. revoke and the
 * deleteCertFromMSCA call go through PkiTestData.api. The assertions then read both that file and
 * the PKI tables through the sql helper. init must run first because it resets the file that later
 * appends extend, and each test uses its own request ids so their rows stay apart. The SSH test
 * points remote execution at a local SSH server through system properties and clears them
 * afterwards.
 */
package com.calvodex.pki.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.SshTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Revoking and deleting MS CA certificates with CertUtil on this server and on the CA host over
 * SSH, through the PKI REST dispatcher (AgentServletTest has the agent's way). CertUtil's stand-in keeps the CA's database in the file $CERTUTIL_CA_DB.
 */
class PKIMSCARevokeUtilTest {
    /**
     * The assertions read this path, so it must be the same file the server's CertUtil run reads
     * and rewrites; without the CERTUTIL_CA_DB variable it is certutil-ca.db in the working
     * directory.
     */
    static final Path CA_DB = Paths.get(System.getenv().getOrDefault("CERTUTIL_CA_DB", "certutil-ca.db"));

    @BeforeAll
    static void init() throws Exception {
        TestHome.init();
        // Files.write without options truncates, so every run starts from the config line alone;
        // rows appended later follow the form requestId|serial|status|reason.
        Files.write(CA_DB, List.of("#config ca01\\Test Issuing CA"));
    }

    /**
     * Runs one statement on its own connection and returns the first column of the first row as
     * text. It returns null when the statement gave no result set (an insert or delete) or no
     * rows, which is how the tests check that a row is gone.
     */
    static String sql(String sql) throws Exception {
        try (var c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); var st = c.createStatement()) {
            if (!st.execute(sql)) {
                return null;
            }
            var rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** An MS CA certificate issued by CA ca01 and known to its database as request requestId. */
    static Long mscaCert(String cn, String type, String caHost, int requestId) throws Exception {
        Long id = PkiTestData.addCert(cn, type, caHost, PkiTestData.user("caadmin", "Administrator"));
        // Appends a row such as "11|serial|Issued|" so the CA knows the request; the empty last
        // field is where the revoke reason shows up once the certificate is revoked.
        Files.write(CA_DB, List.of(requestId + "|" + serial(id) + "|Issued|"), java.nio.file.StandardOpenOption.APPEND);
        return id;
    }

    static String serial(Long id) throws Exception {
        return sql("select SERIALNUMBER from PKI_SSLCertificateDetails where SSL_RESOURCEID=" + id);
    }

    /** Revokes the certificate as superseded (4), through the PKI REST dispatcher. */
    static JSONObject revoke(Long id, boolean isServer) throws Exception {
        // isServer true runs CertUtil on this server; false sends it to the CA host named when the
        // certificate was added.
        return PkiTestData.api("ssl", "revokeMSCACertificate", "sslids", id, "revokeReason", 4, "isServer", isServer);
    }

    @Test
    void revokesAndDeletesWithCertUtilOnThisServerAndReportsIt() throws Exception {
        // Request id 11 is how the row is found in CA_DB later: revocation turns it into
        // 11|serial|Revoked|Superseded, and deletion removes every line starting with "11|".
        Long id = mscaCert("msca1.example.com", "MSCA", "ca01", 11);
        JSONObject revoked = revoke(id, true);
        assertEquals("Success", revoked.get("Status"));
        assertEquals("The certificate msca1.example.com was revoked.", revoked.get("Message"));
        assertTrue(Files.readString(CA_DB).contains("11|" + serial(id) + "|Revoked|Superseded"));
        assertEquals("Revoked", sql("select CURRENT_STATUS from PKI_SSLMSCACertificateStatus where SSL_RESOURCEID=" + id));
        HashMap report = PKIMSCARevokeUtil.getInstance().getMscaRevokeReport(null, null, "caadmin");
        assertTrue(report.get("MscaRevokeReport").toString().contains("PKI_SSLMSCACertificateStatusReport__REVOKE_REASON=Superseded"), report.toString());
        JSONObject deleted = PkiTestData.api("ssl", "deleteCertFromMSCA", "RESOURCEIDS", id, "isServer", true);
        assertEquals("Success", deleted.get("Status"));
        assertEquals("The certificate msca1.example.com was deleted from the MS CA.", deleted.get("Message"));
        assertTrue(Files.readAllLines(CA_DB).stream().noneMatch(line -> line.startsWith("11|")));
        assertEquals(null, sql("select SSL_RESOURCEID from PKI_SSLCoreCertData where SSL_RESOURCEID=" + id));
        assertEquals("Deleted", sql("select DELETE_STATUS from PKI_SSLMSCACertificateStatusReport where SSL_RESOURCEID=" + id));
        // This certificate has no row in CA_DB, so the CA does not know it: the revoke answers
        // with a failure message instead of throwing, and the failure is stored in the status
        // report.
        Long unknown = PkiTestData.addCert("msca2.example.com", "MSCA", "ca01", "caadmin");
        assertEquals("The certificate msca2.example.com could not be revoked.", revoke(unknown, true).get("Message"));
        assertEquals("Failure", sql("select REVOKE_STATUS from PKI_SSLMSCACertificateStatusReport where SSL_RESOURCEID=" + unknown));
    }

    @Test
    void revokesOnTheCaHostOverSsh() throws Exception {
        try (SshTestServer ssh = new SshTestServer()) {
            // These two properties send the SSH connection to the local test server with its
            // client key; finally clears them so the code after the block no longer reaches that
            // server.
            System.setProperty("remote.exec.port", String.valueOf(ssh.port()));
            System.setProperty("remote.exec.identity", ssh.clientKeyFile.toString());
            Long id = mscaCert("msca3.example.com", "MSCA", "localhost", 13);
            assertEquals("Success", revoke(id, false).get("Status"));
            assertTrue(Files.readString(CA_DB).contains("13|" + serial(id) + "|Revoked|Superseded"));
        } finally {
            System.clearProperty("remote.exec.port");
            System.clearProperty("remote.exec.identity");
        }
        // The SSH server is closed and the properties are cleared, so the same kind of request to
        // localhost cannot connect and is reported as an unreachable MS CA server.
        Long id = mscaCert("msca4.example.com", "MSCA", "localhost", 14);
        assertEquals("The MS CA server could not be reached.", revoke(id, false).get("Message"));
    }
}

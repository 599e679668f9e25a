/*
 * Exercises the Linux certificate operations end to end against an SSH server on loopback. The
 * covered operations are certificate deployment and file push, ACME challenge files in an agent's
 * web root, reading a profiles.ini, path discovery both on demand and by a scheduled task, and
 * connecting through a landing server. start runs once before all tests and brings up the test
 * server, an admin user and an SSH server with the accounts alice and root; stop closes that
 * server and deletes its homes. Each test calls operations through linux, then checks files in
 * alice's home or rows read with DataAccess. All tests share the one SSH server and database, so
 * files and rows one test adds stay for the later ones.
 */
package com.calvodex.pkiop.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.schedule.LinuxPathDiscoveryScheduleTask;
import com.calvodex.pki.ssh.PKIResourceDiscovery;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Linux certificate operations (PKILinuxUtil, through PKIClassUtil) on a local SSH server,
 * through the PKI REST dispatcher, and the scheduled discovery of a kept path.
 */
class PKILinuxUtilTest {
    /**
     * Shared by every test: created in start and closed in stop, so its port and home folders stay
     * the same for the whole class.
     */
    static SshAccountsServer ssh;

    @BeforeAll
    static void start() throws Exception {
        // Brings up the test server before the admin user is created and before any API call or
        // DataAccess query the tests make.
        TestHome.server();
        PkiTestData.user("admin", "Administrator");
        // Arguments are user and password pairs, giving accounts alice and root, each with a home
        // folder under a temporary root; root is the landing server's login later.
        ssh = new SshAccountsServer("alice", "alicepw", "root", "rootpw");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the server and deletes every home folder along with the files the tests wrote
        // there.
        ssh.close();
    }

    /** The answer of the Linux operation, as admin on the test server's account alice. */
    static JSONObject linux(String api, Object... form) throws Exception {
        // form is a flat list of alternating field names and values, passed on with the API group
        // ssl and the operation name.
        return PkiTestData.api("ssl", api, form);
    }

    /** A deployment to the path of alice's account with the password. */
    static Object[] deployment(String password, Path path, Object... more) {
        // Builds the fields shared by the Linux calls for loopback and the test server's port,
        // then appends the extra pairs in more; passing a wrong password gives the failure cases.
        return append(new Object[]{"deployType", "Linux", "serverName", "127.0.0.1", "linuxPort", ssh.port(), "loginName", "alice", "password", password, "path", path}, more);
    }

    /**
     * Polls done every 200 ms up to 150 times, about 30 seconds, for results that appear after the
     * call returns; the final assertTrue fails the test if done is still false.
     */
    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call());
    }

    static int audits(String reason) throws Exception {
        return DataAccess.get("PKI_Audit", new Criteria(new Column("PKI_Audit", "REASON"), reason, QueryConstants.EQUAL)).size("PKI_Audit");
    }

    @Test
    void deploysCertificatesAndPushesTheirFiles() throws Exception {
        // addCert returns the id that the deployment and push calls below take as sslids and
        // sslId.
        long sslId = PkiTestData.addCert("web.test", "Domain", "web.test", "admin");
        // The target folder is created beforehand in alice's home, where the deployment writes as
        // alice.
        Path dir = Files.createDirectories(ssh.home("alice").resolve("certs"));
        // Asks for the certificate as CRT and the keystore as PFX, so both web.test.crt and
        // web.test.pfx are expected in dir.
        JSONObject result = linux("deployCertificate_Linux", deployment("alicepw", dir, "sslids", sslId, "toDeployX509", "true", "certExportType", "CRT", "toDeployKeyStore", "true", "keyExportType", "PFX"));
        assertEquals("Success", result.get("Status"));
        assertTrue(Files.readString(dir.resolve("web.test.crt")).contains("BEGIN CERTIFICATE") && Files.size(dir.resolve("web.test.pfx")) > 0);
        // The same request with a wrong password must answer Failure.
        assertEquals("Failure", linux("deployCertificate_Linux", deployment("wrong", dir, "sslids", sslId, "toDeployX509", "true", "certExportType", "CRT")).get("Status"));
        // F1: the certificate, its chain, key and keystore pushed into a folder the server makes
        Row version = DataAccess.get("PKI_SSLCertVersion", new Criteria(new Column("PKI_SSLCertVersion", "CERT_DOMAIN_NAME"), "web.test", QueryConstants.EQUAL)).getFirstRow("PKI_SSLCertVersion");
        Path push = ssh.home("alice").resolve("pushed");
        // Both passes send the same push, but the wrong-password pass aims at push + "2", so the
        // check below that this folder never appeared shows a failed login writes nothing.
        for (String password : new String[]{"alicepw", "wrong"}) {
            linux("pushCertificateFile", "sslId", sslId, "domain", "web.test", "serverName", "127.0.0.1", "loginName", "alice", "password", password, "port", ssh.port(),
                    "certSerial", version.get("SERIALNUMBER"), "certPath", password.equals("wrong") ? push + "2" : push, "certFileName", "cert.pem", "keyFileName", "key.pem",
                    "storeFileName", "store.pfx", "fullChainFileName", "chain.pem");
        }
        // key.pem must hold a private key and chain.pem at least one certificate.
        assertTrue(Files.readString(push.resolve("key.pem")).contains("PRIVATE KEY") && Files.readString(push.resolve("chain.pem")).contains("BEGIN CERTIFICATE"));
        assertFalse(Files.exists(Path.of(push + "2")));
    }

    @Test
    void pushesAcmeChallengeFilesToTheAgentsWebRoot() throws Exception {
        // Registers alice's account as an agent; the returned agentId ties the domain mapping
        // below to it.
        String agentId = linux("AddLinuxAgent", "serverName", "127.0.0.1", "loginName", "alice", "password", "alicepw", "port", ssh.port()).getString("agentId");
        DataObject dobj = new WritableDataObject();
        // Maps acme.test to a www folder under alice's home; that folder is never created here,
        // yet the challenge file is read from www/.well-known/acme-challenge afterwards.
        Row domain = new Row("PKI_KMPAgentDomainMapping");
        domain.set("AGENT_ID", Long.valueOf(agentId));
        domain.set("DOMAIN", "acme.test");
        domain.set("WEBROOT_PATH", ssh.home("alice").resolve("www").toString());
        dobj.addRow(domain);
        DataAccess.add(dobj);
        // filename names the file and content is its body, placed under .well-known and then
        // validationFolder inside the mapped web root.
        JSONObject pushed = linux("pushChallengeFile", "domain", "acme.test", "filename", "token1", "content", "token1.thumb", "validationFolder", "acme-challenge", "agentId", agentId);
        assertEquals("Success", pushed.get("Status"));
        // The written file carries a trailing newline after the content.
        assertEquals("token1.thumb\n", Files.readString(ssh.home("alice").resolve("www/.well-known/acme-challenge/token1")));
        // A domain with no mapping for this agent answers Failure.
        assertEquals("Failure", linux("pushChallengeFile", "domain", "unknown.test", "filename", "token2", "content", "x", "validationFolder", "acme-challenge", "agentId", agentId).get("Status"));
    }

    @Test
    void readsFirefoxProfiles() throws Exception {
        Path home = ssh.home("alice");
        Files.createDirectories(home.resolve(".mozilla/firefox"));
        // One profile with IsRelative=1 and Path abcd.default, so its full path is the profiles
        // folder joined with abcd.default.
        Files.writeString(home.resolve(".mozilla/firefox/profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=abcd.default\n");
        JSONObject profiles = linux("getFireFoxProfiles", deployment("alicepw", home));
        // profile_paths maps each profile's Path value to its full path under alice's home.
        assertEquals(home + "/.mozilla/firefox/abcd.default", profiles.getJSONObject("profile_paths").get("abcd.default"));
        assertEquals("Failure", linux("getFireFoxProfiles", deployment("wrong", home)).get("Status"));
    }

    static String pem(String cn) throws Exception {
        java.io.StringWriter sw = new java.io.StringWriter();
        // Closing the writer in try-with-resources flushes it before sw is read.
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            // issue returns an array whose first element is a certificate array; the first
            // certificate of that array is written.
            w.writeObject(((X509Certificate[]) PkiTestData.issue(cn)[0])[0]);
        }
        return sw.toString();
    }

    @Test
    void discoversCertificatesOnLinuxPathsAndOnSchedule() throws Exception {
        Path dir = Files.createDirectories(ssh.home("alice").resolve("ssl"));
        // notes.txt holds no certificate, yet it is selected below as well and the import still
        // answers Success.
        Files.writeString(dir.resolve("found.pem"), pem("found.test"));
        Files.writeString(dir.resolve("notes.txt"), "no certificate");
        // Fields shared by the discovery calls; each call appends its own path and, for the
        // import, selectedFiles.
        Object[] server = {"machineName", "127.0.0.1", "userName", "alice", "pwd", "alicepw", "port", ssh.port(), "isPassword", "true", "devType", 1, "lbType", 0};
        JSONObject list = linux("discoverCertificatesListFromLinuxBasedDevices", append(server, "path", dir));
        assertTrue(list.get("CertificateFiles").toString().contains("found.pem"));
        // A missing folder under dir answers Status Failed, the word these discovery calls use
        // instead of Failure.
        assertEquals("Failed", linux("discoverCertificatesListFromLinuxBasedDevices", append(server, "path", dir + "/missing")).get("Status"));
        // selectedFiles is a comma-separated list of file names inside path.
        assertEquals("Success", linux("discoverCertificatesFromLinuxBasedDevices", append(server, "path", dir, "selectedFiles", "found.pem,notes.txt")).get("Status"));
        // The import finishes after the call returns, so the test polls until exactly one
        // PKI_SSLCoreCertData row has the domain found.test.
        await(() -> DataAccess.get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"), "found.test", QueryConstants.EQUAL)).size("PKI_SSLCoreCertData") == 1);
        // the schedule discovers the kept path again, and its audit records the run's end
        Files.writeString(dir.resolve("found.pem"), pem("again.test"));
        // Keeps the path under schedule id 77, the same id the Task_Input row and the audit query
        // use.
        linux("addLinuxServerPathInfo", "osType", 1, "serverName", "127.0.0.1", "userName", "alice", "port", ssh.port(), "isKey", "false", "password", "alicepw", "path", dir, "scheduleId", 77, "lbType", 0);
        DataObject task = new WritableDataObject();
        // Task_Input row for schedule 77 naming the discovery task class; its INSTANCE_ID is read
        // for the TaskContext only after DataAccess.add.
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", 77L);
        input.set("CLASS_NAME", LinuxPathDiscoveryScheduleTask.class.getName());
        input.set("ADMIN_STATUS", 0);
        task.addRow(input);
        DataAccess.add(task);
        // Runs the task directly on this thread instead of waiting for the scheduler to start it.
        new LinuxPathDiscoveryScheduleTask().executeTask(new TaskContext((Long) input.get("INSTANCE_ID")));
        await(() -> DataAccess.get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"), "again.test", QueryConstants.EQUAL)).size("PKI_SSLCoreCertData") == 1);
        Criteria run = new Criteria(new Column("PKIScheduleAudit", "SCHEDULE_ID"), 77L, QueryConstants.EQUAL);
        // The audit row's STATUS reaches SUCCESS once the run ends, after which its END_TIME must
        // be set.
        await(() -> "SUCCESS".equals(DataAccess.get("PKIScheduleAudit", run).getFirstValue("PKIScheduleAudit", "STATUS")));
        assertNotNull(DataAccess.get("PKIScheduleAudit", run).getFirstValue("PKIScheduleAudit", "END_TIME"));
    }

    static Object[] append(Object[] form, Object... more) {
        // Returns a new array holding form followed by more, changing neither; for a form of 4
        // items and a more of 2, all has 6, with more copied to indices 4 and 5.
        Object[] all = java.util.Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }

    @Test
    void reachesResourcesThroughALandingServer() throws Exception {
        // Records a resource for the loopback server and keeps its id as the landing server for
        // the rows and calls below.
        long ls = PKIResourceDiscovery.getInstance().updateResourceDiscoveryStatus("ls.test", "127.0.0.1", ssh.port(), null, "NA", null, "admin");
        DataObject dobj = new WritableDataObject();
        // Maps user root, with ISADMIN 1, to that resource, and stores root's password encrypted
        // by KMPMgmtUtil in the matching credentials row.
        Row user = new Row("PKI_SSHResourceToUserMapping");
        user.set("RESOURCEID", ls);
        user.set("USERNAME", "root");
        user.set("ISADMIN", 1);
        Row cred = new Row("PKIResourceCredentials");
        cred.set("RESUSERID", user.get("RESUSERID"));
        cred.set("RESOURCEID", ls);
        cred.set("USER_NAME", "root");
        cred.set("PASSWORD", KMPMgmtUtil.encryptPassword("rootpw"));
        dobj.addRow(user);
        dobj.addRow(cred);
        DataAccess.add(dobj);
        JSONObject check = linux("getLSSSHConnectCheck", "landingServer", ls, "hostName", "127.0.0.1", "port", ssh.port(), "ipAddress", "127.0.0.1", "timeout", 30);
        assertEquals(true, check.get("successFlag"));
        // Finds the end box by resource name, then checks that its PKI_LandingServerMapping row
        // points to ls.
        Long endBox = (Long) DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), "127.0.0.1", QueryConstants.EQUAL)).getFirstValue("Resources", "RESOURCEID");
        assertEquals(ls, DataAccess.get("PKI_LandingServerMapping", new Criteria(new Column("PKI_LandingServerMapping", "RESOURCEID"), endBox, QueryConstants.EQUAL)).getFirstValue("PKI_LandingServerMapping", "LS_RESOURCEID"));
        // the end box is now reached through the landing server; a closed port fails there
        HashMap reached = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(null, String.valueOf(endBox), false, true, SSHConnectionUtil.generateCredentialList("alice", "alicepw"));
        assertEquals("Success", reached.get("Status"));
        ((com.maverick.ssh.SshClient) reached.get("ssh")).disconnect();
        // Port 1 on loopback is expected closed, so the check reports successFlag false.
        assertEquals(false, linux("getLSSSHConnectCheck", "landingServer", ls, "hostName", "closed.test", "port", 1, "ipAddress", "127.0.0.1", "timeout", 30).get("successFlag"));
        // an unknown landing server: the failure to log in to it
        assertEquals("Failed", linux("getLSSSHConnectCheck", "landingServer", 999999, "hostName", "web2.test", "port", 22, "ipAddress", "127.0.0.1", "timeout", 30).get("Status"));
    }
}

package com.calvodex.pkiop.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.calvodex.pki.discovery.ssl.PKISSLDiscoveryUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.util.PKIClassUtil;
import com.calvodex.pki.schedule.LinuxPathDiscoveryScheduleTask;
import com.calvodex.pki.ssh.PKIResourceDiscovery;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Linux certificate operations (PKILinuxUtil, through PKIClassUtil where the certificate classes
 * reach it) on a local SSH server. Nothing in the first commit routes them from the REST API.
 */
class PKILinuxUtilTest {
    static SshAccountsServer ssh;
    static PKILinuxUtil linux;

    @BeforeAll
    static void start() throws Exception {
        TestHome.server();
        PkiTestData.user("admin", "Administrator");
        ssh = new SshAccountsServer("alice", "alicepw", "root", "rootpw");
        linux = (PKILinuxUtil) PKIClassUtil.getLinuxUtilClass();
    }

    @AfterAll
    static void stop() throws Exception {
        ssh.close();
    }

    static PKISSLDeploymentParams params(String password, Path path) {
        PKISSLDeploymentParams p = new PKISSLDeploymentParams();
        p.serverName = "127.0.0.1";
        p.linuxPort = ssh.port();
        p.linuxCredList = SSHConnectionUtil.generateCredentialList("alice", password);
        p.path = path.toString();
        p.userName = "admin";
        p.loginName = "admin";
        p.deployType = "Linux";
        return p;
    }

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
        long sslId = PkiTestData.addCert("web.test", "Domain", "web.test", "admin");
        Path dir = Files.createDirectories(ssh.home("alice").resolve("certs"));
        PKISSLDeploymentParams p = params("alicepw", dir);
        p.toDeployX509 = true;
        p.certExportType = "CRT";
        p.toDeployKeyStore = true;
        p.keyExportType = "PFX";
        HashMap result = PKIClassUtil.getLinuxUtilClass().deployCertificate_Linux(p, new String[]{String.valueOf(sslId)});
        assertEquals("Success", result.get("Status"));
        assertTrue(Files.readString(dir.resolve("web.test.crt")).contains("BEGIN CERTIFICATE") && Files.size(dir.resolve("web.test.pfx")) > 0);
        assertEquals("Failure", PKIClassUtil.getLinuxUtilClass().deployCertificate_Linux(params("wrong", dir), new String[]{String.valueOf(sslId)}).get("Status"));
        // F1: the certificate, its chain, key and keystore pushed into a folder the server makes
        Row version = DataAccess.get("PKI_SSLCertVersion", new Criteria(new Column("PKI_SSLCertVersion", "CERT_DOMAIN_NAME"), "web.test", QueryConstants.EQUAL)).getFirstRow("PKI_SSLCertVersion");
        Path push = ssh.home("alice").resolve("pushed");
        linux.pushCertificateFile(String.valueOf(sslId), "web.test", "127.0.0.1", "alice", "alicepw", ssh.port(), "admin", (String) version.get("SERIALNUMBER"), push.toString(), "cert.pem", "key.pem", "store.pfx", "chain.pem");
        assertTrue(Files.readString(push.resolve("key.pem")).contains("PRIVATE KEY") && Files.readString(push.resolve("chain.pem")).contains("BEGIN CERTIFICATE"));
        linux.pushCertificateFile(String.valueOf(sslId), "web.test", "127.0.0.1", "alice", "wrong", ssh.port(), "admin", (String) version.get("SERIALNUMBER"), push + "2", "cert.pem", "no", "no", "chain.pem");
        assertFalse(Files.exists(Path.of(push + "2")));
    }

    @Test
    void pushesAcmeChallengeFilesToTheAgentsWebRoot() throws Exception {
        DataObject dobj = new WritableDataObject();
        Row agent = new Row("PKI_KMPAgentsInfo");
        agent.set("AGENT_NAME", "127.0.0.1");
        agent.set("LOGINNAME", "alice");
        agent.set("PASSWORD", KMPMgmtUtil.encryptPassword("alicepw"));
        agent.set("PORT", ssh.port());
        dobj.addRow(agent);
        Row domain = new Row("PKI_KMPAgentDomainMapping");
        domain.set("AGENT_ID", agent.get("AGENT_ID"));
        domain.set("DOMAIN", "acme.test");
        domain.set("WEBROOT_PATH", ssh.home("alice").resolve("www").toString());
        dobj.addRow(domain);
        DataAccess.add(dobj);
        String agentId = agent.get("AGENT_ID").toString();
        assertTrue(linux.pushChallengeFile("acme.test", "token1", "token1.thumb", "acme-challenge", agentId, "admin"));
        assertEquals("token1.thumb\n", Files.readString(ssh.home("alice").resolve("www/.well-known/acme-challenge/token1")));
        assertFalse(linux.pushChallengeFile("unknown.test", "token2", "x", "acme-challenge", agentId, "admin"));
    }

    @Test
    void readsFirefoxProfiles() throws Exception {
        Path home = ssh.home("alice");
        PKISSLDeploymentParams p = params("alicepw", home);
        Files.createDirectories(home.resolve(".mozilla/firefox"));
        Files.writeString(home.resolve(".mozilla/firefox/profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=abcd.default\n");
        HashMap profiles = PKIClassUtil.getLinuxUtilClass().getFireFoxProfiles(p);
        assertEquals(home + "/.mozilla/firefox/abcd.default", ((HashMap) profiles.get("profile_paths")).get("abcd.default"));
        assertEquals("Failure", PKIClassUtil.getLinuxUtilClass().getFireFoxProfiles(params("wrong", home)).get("Status"));
    }

    static String pem(String cn) throws Exception {
        java.io.StringWriter sw = new java.io.StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            w.writeObject(((X509Certificate[]) PkiTestData.issue(cn)[0])[0]);
        }
        return sw.toString();
    }

    @Test
    void discoversCertificatesOnLinuxPathsAndOnSchedule() throws Exception {
        Path dir = Files.createDirectories(ssh.home("alice").resolve("ssl"));
        Files.writeString(dir.resolve("found.pem"), pem("found.test"));
        Files.writeString(dir.resolve("notes.txt"), "no certificate");
        HashMap list = linux.discoverCertificatesListFromLinuxBasedDevices("127.0.0.1", "alice", "alicepw", dir.toString(), ssh.port(), true, null, null, 1, 0, false, false, "admin");
        assertTrue(list.get("CertificateFiles").toString().contains("found.pem"));
        assertEquals("Failed", linux.discoverCertificatesListFromLinuxBasedDevices("127.0.0.1", "alice", "alicepw", dir + "/missing", ssh.port(), true, null, null, 1, 0, false, false, "admin").get("Status"));
        HashMap started = linux.discoverCertificatesFromLinuxBasedDevices("127.0.0.1", "alice", "alicepw", dir.toString(), ssh.port(), true, null, null, null, "found.pem,notes.txt", 1, 0, null, "admin", false, false, null, "admin");
        assertEquals("Success", started.get("Status"));
        await(() -> DataAccess.get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"), "found.test", QueryConstants.EQUAL)).size("PKI_SSLCoreCertData") == 1);
        // the schedule discovers the kept path again
        Files.writeString(dir.resolve("found.pem"), pem("again.test"));
        Long pathId = PKISSLDiscoveryUtil.getInstance().addLinuxServerPathInfo(1, "127.0.0.1", "alice", ssh.port(), false, "alicepw", null, null, null, dir.toString(), 77L, 0);
        DataObject dobj = DataAccess.get("PKI_LinuxPathInfo", new Criteria(new Column("PKI_LinuxPathInfo", "PATH_INFO_ID"), pathId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKI_LinuxPathInfo");
        row.set("SELECTED_FILES", "found.pem");
        dobj.updateRow(row);
        DataAccess.update(dobj);
        DataObject task = new WritableDataObject();
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", 77L);
        input.set("CLASS_NAME", LinuxPathDiscoveryScheduleTask.class.getName());
        input.set("ADMIN_STATUS", 0);
        task.addRow(input);
        DataAccess.add(task);
        new LinuxPathDiscoveryScheduleTask().executeTask(new TaskContext((Long) input.get("INSTANCE_ID")));
        await(() -> DataAccess.get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"), "again.test", QueryConstants.EQUAL)).size("PKI_SSLCoreCertData") == 1);
    }

    @Test
    void reachesResourcesThroughALandingServer() throws Exception {
        long ls = PKIResourceDiscovery.getInstance().updateResourceDiscoveryStatus("ls.test", "127.0.0.1", ssh.port(), null, "NA", null, "admin");
        DataObject dobj = new WritableDataObject();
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
        HashMap cMap = linux.getLSSshClient(String.valueOf(ls), null, "", false, false, null);
        HashMap check = linux.getLSSSHConnectCheck(cMap, 30, "127.0.0.1", ssh.port(), "127.0.0.1", String.valueOf(ls), "admin");
        assertEquals(true, check.get("successFlag"));
        Long endBox = (Long) DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), "127.0.0.1", QueryConstants.EQUAL)).getFirstValue("Resources", "RESOURCEID");
        assertEquals(ls, DataAccess.get("PKI_LandingServerMapping", new Criteria(new Column("PKI_LandingServerMapping", "RESOURCEID"), endBox, QueryConstants.EQUAL)).getFirstValue("PKI_LandingServerMapping", "LS_RESOURCEID"));
        // the end box is now reached through the landing server; a closed port fails there
        HashMap reached = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(null, String.valueOf(endBox), false, true, SSHConnectionUtil.generateCredentialList("alice", "alicepw"));
        assertEquals("Success", reached.get("Status"));
        ((com.maverick.ssh.SshClient) reached.get("ssh")).disconnect();
        HashMap closed = linux.getLSSSHConnectCheck(linux.getLSSshClient(String.valueOf(ls), null, "", false, false, null), 30, "closed.test", 1, "127.0.0.1", String.valueOf(ls), "admin");
        assertEquals(false, closed.get("successFlag"));
    }
}

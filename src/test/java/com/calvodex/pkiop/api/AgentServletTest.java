/*
 * Drives AgentServlet the way an agent does. Each test installs an agent with an install key from
 * its own loopback address, then calls with the returned authToken. The agent fetches jobs that
 * the server side queues through AgentUtil.addAgentJob or the PKI REST dispatcher, downloads the
 * files a job needs and posts results back. body and bytes send headers only, and post adds a
 * request body; sql reads and changes tables directly to check the job queue, reports and audits.
 * A job moves from new to pulled when FetchJobs hands it out, and to completed when the agent
 * reports on it.
 */
package com.calvodex.pkiop.api;

import static com.calvodex.pki.PkiTestData.headers;
import static com.calvodex.pki.PkiTestData.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.CreateCert.GenerateCSR;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent's side of AgentServlet over HTTP: each agent calls from a loopback address of its own. */
class AgentServletTest {
    /**
     * Set once before any test; each request URL is this prefix followed by a query string.
     */
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = TestHome.server() + "/AgentServlet?";
    }

    /**
     * Returns the first column of the first row as text, or null for statements without a result
     * set (inserts, deletes) or without rows.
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

    /**
     * Inserts the key row directly with CREATED_TIME createdAgo milliseconds in the past, so a
     * test can hand in a key that is already older than the validity window; returns the key.
     */
    static String installKey(String user, String key, long createdAgo) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_KMPAgentInstallKey");
        row.set("USERNAME", user);
        row.set("AGENT_INSTALL_KEY", key);
        row.set("CREATED_TIME", new Timestamp(System.currentTimeMillis() - createdAgo));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
        return key;
    }

    /** Installs an agent from the address; its auth token. */
    static String install(String ip, String agent, String user) throws Exception {
        // The key is named after the agent and created now, so it is within any validity window.
        String key = installKey(user, agent + "-key", 0);
        String body = body(ip, "RequestType=InstallAgent&agentname=" + agent + "&username=" + user + "&os=Windows&version=6600", "installKey", key);
        // The install reply is JSON carrying the agent's authToken; it is trimmed before parsing.
        return new JSONObject(body.trim()).getString("authToken");
    }

    static String body(String ip, String query, String... headerPairs) throws Exception {
        // http returns an array whose second element is the response body as bytes; headerPairs
        // alternate header name and value.
        return new String((byte[]) http(ip, url + query, headers(headerPairs), null)[1], StandardCharsets.UTF_8);
    }

    static byte[] bytes(String ip, String query, String token) throws Exception {
        // Returns the raw body for binary downloads such as PKCS12 keystores and DER certificates.
        return (byte[]) http(ip, url + query, headers("authToken", token), null)[1];
    }

    static String post(String ip, String query, String token, String output) throws Exception {
        // output is sent as the request body, as an agent reports a job's result; the jobType and
        // jobId in the query tell the servlet what the result is for.
        return new String((byte[]) http(ip, url + query, headers("authToken", token), output)[1], StandardCharsets.UTF_8);
    }

    static String job(String agent, String operation, String user, String id1, String id2, String id3) throws Exception {
        // Resolves the agent id from its name and queues the operation for it. id1 to id3 are
        // job-specific references, such as a deployment info id and a binding id, or JSON for
        // fetchKeyStore. Returns the new job id as text.
        return AgentUtil.getInstance().addAgentJob(operation, AgentUtil.getInstance().getAgentId(null, agent), user, id1, id2, id3).toString();
    }

    @Test
    void installAuthenticatePollAndCompleteJobs() throws Exception {
        PkiTestData.user("agentadmin", "Administrator");
        String token = install("127.0.0.11", "winA", "agentadmin");
        String q = "agentname=winA&username=agentadmin&";
        // A second InstallAgent for an agent name that is already installed is refused, even with
        // a valid fresh key.
        assertEquals("ALREADY_AVAILABLE", body("127.0.0.11", q + "RequestType=InstallAgent&os=Windows", "installKey", installKey("agentadmin", "k2", 0)).trim());
        assertEquals("PING_SUCCESSS", body("127.0.0.11", "RequestType=pingTest"));
        // Authenticating with a version replaces the 6600 recorded at install with 6601.
        assertEquals("AUTHENTICATED", body("127.0.0.11", q + "RequestType=AuthenticateAgent&version=6601", "authToken", token).trim());
        assertEquals("6601", sql("select VERSION from PKI_KMPAgentsInfo where AGENT_NAME='winA'"));
        String jobId = job("winA", "GetCA", "agentadmin", null, null, null);
        // FetchJobs hands out the queued job as one JSON line with its name and id, and marks it
        // pulled in PKI_KMPJobQueue.
        String lines = body("127.0.0.11", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim();
        assertEquals("{\"jobName\":\"GetCA\",\"jobId\":\"" + jobId + "\"}", lines);
        assertEquals("pulled", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + jobId));
        body("127.0.0.11", q + "RequestType=JobComplete&jobId=" + jobId, "authToken", token);
        assertEquals("completed", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + jobId));
        // Posting the GetCA result stores the posted CA name on the agent's record.
        post("127.0.0.11", q + "jobType=GetCA&jobId=" + jobId, token, "ca01\\Issuing CA");
        assertEquals("ca01\\Issuing CA", sql("select CA_NAME from PKI_KMPAgentsInfo where AGENT_NAME='winA'"));
        // ReInstallAgent with a new key issues a new token, after which the old token fails
        // authentication and only the new one works.
        String reinstalled = new JSONObject(body("127.0.0.11", q + "RequestType=ReInstallAgent&os=Windows", "installKey", installKey("agentadmin", "k3", 0)).trim()).getString("authToken");
        assertEquals("AUTHENTICATION_FAILED", body("127.0.0.11", q + "RequestType=AuthenticateAgent", "authToken", token).trim());
        assertEquals("AUTHENTICATED", body("127.0.0.11", q + "RequestType=AuthenticateAgent", "authToken", reinstalled).trim());
    }

    @Test
    void refusesExpiredKeysOtherAgentsJobsAndOperatorJobsOutsideItsList() throws Exception {
        PkiTestData.user("agentop", "Operator");
        AgentUtil.getInstance().setAgentInstallKeyValidity(-1, "agentop");
        // Both the validity and the maximum are 1 hour, so the key created two hours ago below is
        // expired and the install is refused.
        sql("insert into PKI_PropertyList values ('AGENT_INSTALLKEY','AGENT_INSTALLKEY_VALIDITY_HOURS','1'),('AGENT_INSTALLKEY','AGENT_INSTALLKEY_VALIDITY_MAXHOURS','1') on conflict (PROPERTY_TYPE,PROPERTY_NAME) do update set PROPERTY_VALUE='1'");
        String old = installKey("agentop", "old-key", 2 * 3600_000L);
        assertEquals("invalid user or installkey", body("127.0.0.12", "RequestType=InstallAgent&agentname=winB&username=agentop&os=Windows", "installKey", old).trim());
        // Dropping the AGENT_INSTALLKEY properties removes the window again, so the next install
        // with a fresh key succeeds.
        sql("delete from PKI_PropertyList where PROPERTY_TYPE='AGENT_INSTALLKEY'");
        String token = install("127.0.0.12", "winB", "agentop");
        String q = "agentname=winB&username=agentop&";
        String fetchKey = job("winB", "fetchPrivateKey", "agentop", "1", "k.key", "/tmp");
        String storesList = job("winB", "GetStoresList", "agentop", null, null, null);
        // This agent belongs to an Operator: fetchKeyStore for its fetchPrivateKey job returns an
        // empty body, and completing its GetStoresList job answers pki.agentstatus.authfail.
        assertEquals("", body("127.0.0.12", q + "RequestType=fetchKeyStore&reqId=1&jobId=" + fetchKey, "authToken", token).trim());
        assertEquals("pki.agentstatus.authfail", body("127.0.0.12", q + "RequestType=JobComplete&jobId=" + storesList, "authToken", token).trim());
        PkiTestData.user("agentadmin", "Administrator");
        install("127.0.0.13", "winC", "agentadmin");
        String otherAgentsJob = job("winC", "GetCA", "agentadmin", null, null, null);
        // winC's job is not found for winB: completion is refused, the job stays new, and a posted
        // GetCA result for it is refused as well.
        assertTrue(body("127.0.0.12", q + "RequestType=JobComplete&jobId=" + otherAgentsJob, "authToken", token).startsWith("JOBID_NOT_FOUND"));
        assertEquals("new", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + otherAgentsJob));
        assertTrue(post("127.0.0.12", q + "jobType=GetCA&jobId=" + otherAgentsJob, token, "ca01\\Other CA").startsWith("JOBID_NOT_FOUND"));
        assertEquals("AUTHENTICATION_FAILED", body("127.0.0.12", q + "RequestType=FetchJobs", "authToken", "wrong").trim());
    }

    @Test
    void servesDeploymentFilesAndAuditsTheAgentsReplies() throws Exception {
        PkiTestData.user("agentadmin", "Administrator");
        String token = install("127.0.0.14", "winD", "agentadmin");
        String q = "agentname=winD&username=agentadmin&";
        Long sslId = PkiTestData.addCert("deploy.example.com", "Domain", null, "agentadmin");
        // The REST deploy call queues an AGENT_DEPLOY_MSSTORE job for winD instead of deploying
        // directly.
        JSONObject queued = PkiTestData.api("ssl", "deployClientCertificate", "sslids", sslId, "deployType", "Windows", "serverName", "winD", "isIE", "true");
        assertEquals("The job was added for the agent.", queued.getString("Message"));
        JSONObject job = new JSONObject(body("127.0.0.14", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim());
        assertEquals("AGENT_DEPLOY_MSSTORE", job.getString("jobName"));
        // The job passes the keystore password in deployment0, and the same password opens the
        // PKCS12 downloaded next.
        assertEquals("changeit", job.getJSONObject("deployment0").getString("keyPass"));
        // d is the shared query prefix for this job and certificate; each download appends its own
        // RequestType.
        String d = q + "jobId=" + job.getString("jobId") + "&certId=" + sslId + "&RequestType=";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(bytes("127.0.0.14", d + "AGENT_MSSTORE_DEPLOY_KEYSTORE", token)), "changeit".toCharArray());
        assertTrue(ks.isKeyEntry("deploy.example.com"));
        // deployStatus carries certId:code; sending it completes the job and writes a SUCCESS
        // deployment report that PKI_AgentJobDeploymentReport links to the job.
        body("127.0.0.14", d + "AGENT_DEPLOY_MSSTORE_AUDIT&deployStatus=" + sslId + ":16", "authToken", token);
        assertEquals("completed", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + job.getString("jobId")));
        assertEquals("SUCCESS", sql("select r.STATUS from PKI_CertDeploymentReport r join PKI_AgentJobDeploymentReport j on r.REPORT_ID=j.REPORT_ID where j.JOB_ID=" + job.getString("jobId")));

        // Saves a Windows path deployment for winD (DER certificate, PEM key store, folder
        // C:/certs); the AGENT_DEPLOY_WINDOWS job then refers to it by its DEPLOYMENT_INFO_ID.
        PKISSLDeploymentParams path = new PKISSLDeploymentParams();
        path.deployType = "Agent_Windows";
        path.serverName = "winD";
        path.path = "C:/certs";
        path.toDeployX509 = path.toDeployKeyStore = true;
        path.certExportType = "DER";
        path.keyExportType = "PEM";
        path.x509FileName = "d.der";
        path.keyStoreFileName = "d.pem";
        assertTrue(PKIDeployCertificate.getInstance().updateServerInfo(sslId, "deploy.example.com", path));
        String depId = sql("select DEPLOYMENT_INFO_ID from PKI_SSLDeploymentInfo where DEPLOY_TYPE='Agent_Windows' and SSL_RESOURCEID=" + sslId);
        String pathJob = job("winD", "AGENT_DEPLOY_WINDOWS", "agentadmin", depId, null, null);
        JSONObject dep = new JSONObject(body("127.0.0.14", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim()).getJSONObject("deployment0");
        assertEquals("C:/certs", dep.getString("path"));
        // FetchJobs copies the path and key file type from that deployment info into deployment0.
        assertEquals("PEM", dep.getString("keystorefiletype"));
        d = q + "jobId=" + pathJob + "&certId=" + sslId + "&RequestType=";
        X509Certificate cert = PKIClientUtil.getInstance().getCertificate(new ByteArrayInputStream(bytes("127.0.0.14", d + "AGENT_WINDOWS_DEPLOY_X509&certFileType=DER", token)))[0];
        assertTrue(cert.getSubjectX500Principal().getName().contains("deploy.example.com"));
        // Asked for PEM, the key store download holds both the certificate and the private key in
        // one text.
        String pem = new String(bytes("127.0.0.14", d + "AGENT_WINDOWS_DEPLOY_KEYSTORE&keyFileType=PEM", token), StandardCharsets.UTF_8);
        assertTrue(pem.contains("BEGIN CERTIFICATE") && pem.contains("PRIVATE KEY"));
        // A TIMEOUT status is recorded in the deployment report as the agent timeout reason under
        // deploy type Windows.
        body("127.0.0.14", d + "AGENT_DEPLOY_WINDOWS_AUDIT&deployStatus=TIMEOUT", "authToken", token);
        assertEquals("pki.ssl.deploy.agent.timeout", sql("select REASON from PKI_CertDeploymentReport where DEPLOY_TYPE='Windows' and SSL_RESOURCEID=" + sslId));

        // Adds an IIS binding to the deployment; the binding job refers to both the deployment id
        // and the binding id.
        sql("insert into PKI_IISBindingInfo(DEPLOYMENT_INFO_ID,SSL_RESOURCEID,BIND_IP,BIND_PORT,BIND_HOST,SITE_NAME,RESTART) values (" + depId + "," + sslId + ",'*',443,'deploy.example.com','Default Web Site',true)");
        String bindId = sql("select BIND_INFO_ID from PKI_IISBindingInfo where DEPLOYMENT_INFO_ID=" + depId);
        String bindJob = job("winD", "AGENT_DEPLOY_IISBINDING", "agentadmin", depId, bindId, null);
        assertEquals("IISBINDING_DEPLOY_PARAMS_SENT", new JSONObject(body("127.0.0.14", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim()).getString("paramsType"));
        // The reply to the deploy audit carries the binding commands for this binding id, opened
        // by START_BINDING_COMMANDS and its id and closed by IISBINDING_DEPLOY_PARAMS_SENT,
        // including New-WebBinding.
        String commands = body("127.0.0.14", q + "jobId=" + bindJob + "&RequestType=AGENT_DEPLOY_IISBINDING_AUDIT&deployStatus=" + sslId + ":1", "authToken", token);
        assertTrue(commands.startsWith("START_BINDING_COMMANDS\n" + bindId + "\n") && commands.contains("New-WebBinding") && commands.trim().endsWith("IISBINDING_DEPLOY_PARAMS_SENT"), commands);
        // Reporting bindId:2 completes the job and writes an audit row keyed by site name and
        // agent name with the restart-success reason.
        body("127.0.0.14", q + "jobId=" + bindJob + "&RequestType=IIS_BINDING_AUDIT&bindingStatus=" + bindId + ":2", "authToken", token);
        assertEquals("completed", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + bindJob));
        assertEquals("pki.deploy.iisbind.restartSuccess", sql("select REASON from PKI_Audit where KEY_PARAMS='Default Web Site::winD'"));
    }

    @Test
    void handsKeystoresAndCsrsToTheAgentAndAppliesItsReplies() throws Exception {
        PkiTestData.user("agentadmin", "Administrator");
        String token = install("127.0.0.15", "winE", "agentadmin");
        String q = "agentname=winE&username=agentadmin&";
        Long sslId = PkiTestData.addCert("store.example.com", "Domain", null, "agentadmin");
        String serial = sql("select SERIALNUMBER from PKI_SSLCertificateDetails where SSL_RESOURCEID=" + sslId);
        // The last id is JSON naming the certificate by serial and common name with a file name
        // and folder. FetchJobs answers with reqid -1 and a mkdir command for that folder, and the
        // keystore is then fetched with the same reqId.
        String fetch = job("winE", "fetchKeyStore", "agentadmin", null, null, new JSONObject().put("Serial", serial).put("commonName", "store.example.com").put("storeFileName", "s.pfx").put("certPath", "C:/c").toString());
        JSONObject line = new JSONObject(body("127.0.0.15", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim());
        assertEquals("-1", line.getString("reqid"));
        assertEquals("mkdir \"C:/c\"", line.getString("directory"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(bytes("127.0.0.15", q + "RequestType=fetchKeyStore&reqId=-1&jobId=" + fetch, token)), "changeit".toCharArray());
        assertTrue(ks.isKeyEntry("store.example.com"));

        String csr = GenerateCSR.generatePKCS10("CN=sign.example.com", ((java.security.KeyPair) PkiTestData.issue("sign.example.com")[2]).getPrivate(),
                ((java.security.KeyPair) PkiTestData.issue("sign.example.com")[2]).getPublic(), "SHA256withRSA", null, null, null);
        // The CSR is stored encrypted in PKIGeneratedCert, and the MSCASigning job refers to that
        // row by the highest NEWCERTID, with template WebServer.
        sql("insert into PKIGeneratedCert(GEN_CERTIFICATE) values ('" + KMPMgmtUtil.encryptPassword(csr) + "')");
        String sign = job("winE", "MSCASigning", "agentadmin", "WebServer", sql("select max(NEWCERTID) from PKIGeneratedCert"), null);
        assertEquals("WebServer", new JSONObject(body("127.0.0.15", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim()).getString("template"));
        String body = body("127.0.0.15", q + "RequestType=FetchCSRSignKeyStore&jobId=" + sign, "authToken", token);
        // FetchCSRSignKeyStore returns only the CSR's base64 body, without the PEM header, footer
        // or newlines.
        assertEquals(csr.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "").replace("\n", ""), body);

        Long renew = PkiTestData.addCert("renew.example.com", "MSCA_SSL", "ca01", "agentadmin");
        String agentId = AgentUtil.getInstance().getAgentId(null, "winE");
        // Linking the certificate to a WebServer template of winE on ca01 lets the MSCARenewal job
        // carry the CA name, which FetchJobs reports as server\name.
        Long template = AgentSSLDiscoveryUtil.getInstance().addMSCATemplateInfo(Long.valueOf(agentId), "ca01", "WebServer", "Web Server", false, false, null, null);
        AgentSSLDiscoveryUtil.getInstance().addCertMapping(new java.util.ArrayList(java.util.List.of(renew)), "AGENT_TEMPLATE_ID", template, null, null);
        String renewJob = job("winE", "MSCARenewal", "agentadmin", "WebServer", renew.toString(), null);
        assertEquals("ca01\\Test Issuing CA", new JSONObject(body("127.0.0.15", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim()).getString("caName"));
        // The agent receives the renewal request body without PEM markers; the test wraps it,
        // signs it and posts the certificate back. The renewal is then recorded as SUCCESS, and
        // the certificate has two versions.
        String request = body("127.0.0.15", q + "RequestType=MSCARenewal&reqId=" + renew + "&jobId=" + renewJob, "authToken", token);
        String signed = PkiTestData.signCsr("-----BEGIN CERTIFICATE REQUEST-----" + request + "-----END CERTIFICATE REQUEST-----");
        post("127.0.0.15", q + "jobType=MSCARenewal&caName=Test%20Issuing%20CA&caServerName=ca01&jobId=" + renewJob, token, signed);
        assertEquals("SUCCESS", sql("select STATUS from PKI_CertRenewalReport where SSL_RESOURCEID=" + renew));
        assertEquals("2", sql("select count(*) from PKI_ResourceToVersionMapping where SSL_RESOURCEID=" + renew));

        sql("insert into PKI_SSLSyncMapping(SSL_RESOURCEID,SERVER_NAME,PORT) values (" + sslId + ",'web01',443)");
        // The job refers to the sync mapping (server web01, port 443), and FetchJobs sends check0
        // with a value ending in server, port and the certificate's serial.
        String sync = job("winE", "SyncStatusCheck", "agentadmin", sql("select max(MAPPING_ID) from PKI_SSLSyncMapping"), null, null);
        String check = new JSONObject(body("127.0.0.15", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim()).getJSONObject("check0").getString("paramsValue");
        assertTrue(check.endsWith(",web01,443," + serial), check);
        // The posted output is stored unchanged for this job, and the job is completed.
        assertEquals("Recieved_Syncstatus_data", post("127.0.0.15", q + "jobType=SyncStatusCheck&jobId=" + sync, token, "in sync").trim());
        assertEquals("in sync", sql("select STATUS_OUTPUT from PKI_SyncStatus where JOB_ID=" + sync));
        assertEquals("completed", sql("select STATUS from PKI_KMPJobQueue where JOB_ID=" + sync));
        String bigSync = job("winE", "SyncStatusCheck", "agentadmin", sql("select max(MAPPING_ID) from PKI_SSLSyncMapping"), null, null);
        // Posts 10 * 1024 * 1024 + 1 = 10485761 characters, and the full length is stored.
        post("127.0.0.15", q + "jobType=SyncStatusCheck&jobId=" + bigSync, token, "s".repeat(10 * 1024 * 1024 + 1));
        assertEquals("10485761", sql("select length(STATUS_OUTPUT) from PKI_SyncStatus where JOB_ID=" + bigSync));
    }

    @Test
    void revokesAndDeletesMscaCertificatesThroughTheAgent() throws Exception {
        PkiTestData.user("agentadmin", "Administrator");
        String token = install("127.0.0.16", "winF", "agentadmin");
        String q = "agentname=winF&username=agentadmin&";
        body("127.0.0.16", q + "RequestType=AuthenticateAgent", "authToken", token);
        Long revoke = PkiTestData.addCert("msca5.example.com", "MSCA_SSL", "ca01", "agentadmin");
        Long delete = PkiTestData.addCert("msca6.example.com", "MSCA_SSL", "ca01", "agentadmin");
        // Both certificates are mapped to a template of winF on ca01, so with isServer false the
        // revoke and the delete are queued as jobs for this agent.
        Long template = AgentSSLDiscoveryUtil.getInstance().addMSCATemplateInfo(Long.valueOf(AgentUtil.getInstance().getAgentId(null, "winF")), "ca01", "WebServer", null, false, false, null, null);
        AgentSSLDiscoveryUtil.getInstance().addCertMapping(new java.util.ArrayList(java.util.List.of(revoke, delete)), "AGENT_TEMPLATE_ID", template, null, null);
        String serial = sql("select SERIALNUMBER from PKI_SSLCertificateDetails where SSL_RESOURCEID=" + revoke);
        assertEquals("Success", PkiTestData.api("ssl", "revokeMSCACertificate", "sslids", revoke, "revokeReason", 4, "isServer", false).get("Status"));
        JSONObject job = new JSONObject(body("127.0.0.16", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim());
        // Revoke reason 4 becomes CRL_REASON_SUPERSEDED in a CertUtil command built from the CA
        // config and the certificate's serial.
        assertEquals("CertUtil -config \"ca01\\Test Issuing CA\" -revoke " + serial + " CRL_REASON_SUPERSEDED", job.getString("cmdargs"));
        // Posting CertUtil's success output for the revoke job marks the certificate Revoked in
        // the status report.
        post("127.0.0.16", q + "jobType=AGENT_MSCA_CERT_REVOKE&jobId=" + job.getString("jobId"), token, "Revoking \"" + serial + "\" -- Reason: Superseded\nCertUtil: -revoke command completed successfully.");
        assertEquals("Revoked", sql("select REVOKE_STATUS from PKI_SSLMSCACertificateStatusReport where SSL_RESOURCEID=" + revoke));
        assertEquals("Success", PkiTestData.api("ssl", "deleteCertFromMSCA", "RESOURCEIDS", delete, "isServer", false).get("Status"));
        job = new JSONObject(body("127.0.0.16", q + "RequestType=FetchJobs&os=Windows", "authToken", token).trim());
        assertTrue(job.getString("cmdargs").contains("-deleteRow"));
        // what CertUtil prints for the view and the delete the job runs
        post("127.0.0.16", q + "jobType=AGENT_MSCA_CERT_DELETE&jobId=" + job.getString("jobId"), token, "Row 1:\n  Request ID: 0xd (13)\n\n1 Rows\n"
                + "CertUtil: -view command completed successfully.\nDeleted 1 Row(s).\nCertUtil: -deleteRow command completed successfully.");
        // The certificate is marked Deleted in the status report and its PKI_SSLCoreCertData row
        // is removed.
        assertEquals("Deleted", sql("select DELETE_STATUS from PKI_SSLMSCACertificateStatusReport where SSL_RESOURCEID=" + delete));
        assertEquals(null, sql("select SSL_RESOURCEID from PKI_SSLCoreCertData where SSL_RESOURCEID=" + delete));
    }
}

/*
 * Moves certificates, keys and challenge files to Linux and Mac hosts over SSH and SCP, imports
 * client certificates into browsers there, and discovers certificate files on Linux hosts and load
 * balancers. Push and deploy methods load and decrypt stored material through KMPMgmtUtil, open an
 * authenticated SshClient through SSHConnectionUtil, upload with ScpClient, and then record
 * outcome maps through AuditAPI and PKIReports. Discovery runs in two stages. First,
 * startPKILinuxPathDiscovery checks the connection and settles the file list while the caller
 * waits. It then queues a PKISSLDiscoveryTask_Linux, which splits the files into
 * LinuxPathDiscoveryTask batches that share one PKILinuxPathSSLDiscovery and one SshClient
 * reference and fill it through collectNewLinuxPathSSLObjects. The outer task polls the batches'
 * isCompleted flags before it writes results to the database, and both task types copy the
 * caller's thread-local organization and session values onto their worker threads.
 */
package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PostDeployment.PKIPostDeployment;
import com.calvodex.pki.acme.ACMEIntegration;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.DiscoveryAPI;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.azure.PKIAzureUtil;
import com.calvodex.pki.discovery.PKIDiscoverLocalCA;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscovery;
import com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscoveryItem;
import com.calvodex.pki.discovery.ssl.PKISSLDiscoveryUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.framework.util.PKIClassImplInterface;
import com.calvodex.pki.landingserver.LandingServerAPI;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.mail.EmailScheduleReportUtil;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.report.PKIReportsUtil;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.security.PKISecurityImpl;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.ssh.PKILoadBalancerDiscoveryUtil;
import com.calvodex.pki.ssh.PKIResourceDiscovery;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKIDeployClientCert;
import com.calvodex.pki.ssl.PKIKeyStoreConversionUtil;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.Shell;
import com.maverick.ssh.ShellProcess;
import com.maverick.ssh.ShellProcessController;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.SshTunnel;
import com.sshtools.scp.ScpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class PKILinuxUtil implements PKIClassImplInterface {

    /**
     * Shared by all methods and inner tasks; every logger call in this class uses INFO level,
     * including the ones that report exceptions, so failures show up only at that level.
     */
    private static Logger logger = Logger.getLogger(PKILinuxUtil.class.getName());

    /**
     * Pushes files for one stored certificate version, found by domain and serial, into certPath
     * on a remote host with password login. It can send the PEM certificate, the PEM chain and
     * private key taken from the stored keystore, and the keystore itself; a file name given as
     * "no" is skipped. Audit and deployment report entries are written only when at least one
     * upload step ran. Exceptions inside the try are logged and not rethrown.
     */
    public void pushCertificateFile(String sslId, String domain, String serverName, String loginName, String password, int port, String userName, String certSerial, String certPath,String certFileName,String keyFileName,String storeFileName,String fullChainFileName) throws Exception 
    {
        
        // Both maps are filled in two stages: the fixed fields are set now, and status, reason and
        // key_params are added after the transfer.
        HashMap auditMap = new HashMap();
        HashMap deployMap = new HashMap();
        deployMap.put("commonName", domain);
        // sslId is parsed to a Long before the try, so a non-numeric id throws to the caller
        // instead of reaching the catch below.
        deployMap.put("cert_id", Long.valueOf(sslId));
        deployMap.put("serverName", serverName);
        deployMap.put("loginName", loginName);
        deployMap.put("path", certPath);
        auditMap.put("userName", userName);
        deployMap.put("depType", "Linux");
        deployMap.put("userName", userName);
        deployMap.put("port", port);
        String key_params = "";
        // The defaults describe a failure. They are replaced only when the SSH checks pass and at
        // least one upload step runs.
        String status = "FAILURE";
        String reason = "letsencrypt.pushcertificatefile.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.SSLSTORE_PUSH_CERT;
        boolean success = false;
        try {
            Persistence persistence = PKILookupUtil.getPersistence();
            Criteria criteria = new Criteria(new Column("PKI_SSLCertVersion", "CERT_DOMAIN_NAME"), domain, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_SSLCertVersion", "SERIALNUMBER"), certSerial, QueryConstants.EQUAL));
            // The criteria match both domain and serial. getFirstRow takes the first matching
            // version row, and every later value comes from that row.
            DataObject dobj = persistence.get("PKI_SSLCertVersion", criteria);
            Row row = dobj.getFirstRow("PKI_SSLCertVersion");
            InputStream keystorestream = null;
            String keyPass = null;
            // Keystore material is optional. When the column is null or empty, no chain or key
            // stream is built, so only the certificate file can be sent.
            if (row.get("KEYSTORE_CONTENT") != null && !row.get("KEYSTORE_CONTENT").equals("")) {
                keystorestream = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                keyPass = KMPMgmtUtil.decryptPassword(row.get("KEYSTORE_PASS").toString());
            }
            // The stored certificate is encrypted. It is decrypted to PEM text and wrapped in a
            // byte stream, whose available() gives its full length; the SCP upload uses that
            // length as the file size.
            String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
            InputStream certStream = new ByteArrayInputStream(certContent.getBytes());
            InputStream keyStream = null;
            InputStream chainStream = null;
            if (keystorestream != null) {
                // The keystore stream is read once to load the KeyStore and then reset, so that
                // the same bytes can be uploaded unchanged as the store file further down.
                KeyStore ks = PKIClientUtil.getInstance().getKeyStore(keystorestream, keyPass);
                keystorestream.reset();
                String fullChain = null;
                // The chain is taken from the first alias only. Each certificate is written as its
                // own PEM block, and the blocks are joined with a newline: a leaf plus one
                // intermediate gives the leaf PEM, a newline, then the intermediate PEM.
                Certificate[] certs = ks.getCertificateChain((String) ks.aliases().nextElement());
                for (int i = 0; i < certs.length; i++) {
                    Certificate cert = certs[i];
                    StringWriter sw = new StringWriter();
                    JcaPEMWriter writer = new JcaPEMWriter(sw);
                    writer.writeObject((Object) cert);
                    writer.close();
                    if (fullChain == null) {
                        fullChain = sw.getBuffer().toString();
                        continue;
                    }
                    fullChain = fullChain + "\n" + sw.getBuffer().toString();
                }
                chainStream = new ByteArrayInputStream(fullChain.getBytes());
                PrivateKey privateKey = null;
                // Walks the aliases and stops at the first key entry whose key can be recovered
                // with the keystore password; entries that are not keys, or whose key comes back
                // null, are passed over.
                for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                    String strAlias = (String) aliases.nextElement();
                    if (!ks.isKeyEntry(strAlias)) continue;
                    privateKey = (PrivateKey) ks.getKey(strAlias, keyPass.toCharArray());
                    if (privateKey == null) continue;
                    break;
                }
                // The recovered key is turned into text by PKIClientUtil.savePrivateKey and sent
                // as UTF-8 bytes.
                keyStream = new ByteArrayInputStream(PKIClientUtil.savePrivateKey(privateKey).getBytes(StandardCharsets.UTF_8));
            }
            // The audit parameter string is the domain and the server joined by "::", for example
            // "example.org::web01".
            key_params = domain + "::" + serverName;
            // Password login only: a single credential map with isKey false is passed to
            // SSHConnectionUtil.
            ArrayList credentialList = new ArrayList();
            HashMap map = new HashMap();
            map.put("userName", loginName);
            map.put("password", password);
            map.put("isKey", false);
            credentialList.add(map);
            SshClient ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(serverName, port, credentialList, false);
            // Uploads need the client to be both authenticated and connected; either missing state
            // leads to one of the failure reasons below.
            if (ssh.isAuthenticated() && ssh.isConnected()) {
                logger.log(Level.INFO, "Authentication completed for :" + serverName);
                ScpClient scp = new ScpClient(ssh);
                SshSession session = ssh.openSessionChannel();
                // When the system property lets.pushcertificate.folder is "yes", the files go into
                // a new subfolder of certPath. Because date already begins with the domain, the
                // folder name holds the domain twice, in the form domain_domain_MM_dd_HH_mm_ss.
                SimpleDateFormat df = new SimpleDateFormat("MM_dd_HH_mm_ss");
                String date = df.format(new Date());
                date = domain + "_" + date;
                if (System.getProperty("lets.pushcertificate.folder").equals("yes")) {
                    certPath = certPath + "/" + domain + "_" + date;
                }
        
                // The path first passes through PKISecurityImpl.checkMatchesRCEPatternLinux. The
                // mkdir command built from it runs only if it contains none of the shell
                // characters listed; otherwise the command is skipped and a log line is written.
                String command = "mkdir " + PKISecurityImpl.checkMatchesRCEPatternLinux(certPath);
                if(command.contains("<") || command.contains(">") || command.contains("'") || command.contains("\"")  || command.contains("&") || command.contains("|") || command.contains("%") || command.contains("$") || command.contains(";") || command.contains(":")) {
                    success = false;
                    logger.log(Level.INFO , "PUSH_CHALLANGE_FILE::: INSECURED COMMAND EXECUTION.. Change the directoryname");
                }else {
                    session.executeCommand(command);
                }
                // The certificate and the chain go together, and the chain goes only when a
                // keystore was loaded. success is set before each upload call, so it records that
                // an upload was attempted; the call's boolean result is not used.
                if (!certFileName.equals("no")) {
                    success = true;
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, certStream.available(), certStream, certPath + "/" + certFileName);
                    if (chainStream != null) {
                        SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, chainStream.available(), chainStream, certPath + "/" + fullChainFileName);
                    }
                }
                // The key file needs a recovered key stream, and the store file needs the keystore
                // stream, in addition to a file name other than "no".
                if (!keyFileName.equals("no") && keyStream != null) {
                    success = true;
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, keyStream.available(), keyStream, certPath + "/" + keyFileName);
                }
                if (!storeFileName.equals("no") && keystorestream != null) {
                    success = true;
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, keystorestream.available(), keystorestream, certPath + "/" + storeFileName);
                }
                if (success) {
                    status = "SUCCESS";
                    reason = "letsencrypt.pushcetificatefile.success";
                }
            } else if (!ssh.isAuthenticated()) {
                reason = "letsencrypt.pushcertificatefile.authenticationfail";
                logger.log(Level.INFO, "Authentication failed for:" + serverName);
            } else {
                reason = "letsencrypt.pushcertificatefile.connectionfail";
                logger.log(Level.INFO, "Connection failed for:" + serverName);
            }
            ssh.disconnect();
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in sslstoredeploy pushCertificateFile:" + ex.getMessage());
            ex.printStackTrace();
        }
        // Every failure path leaves success false, so no audit or deployment report entry is
        // written for it.
        if (success) {
            deployMap.put("reason", reason);
            deployMap.put("status", status);
            deployMap.put("key_params", key_params);
            auditMap.put("reason", reason);
            auditMap.put("key_params", key_params);
            auditMap.put("operation", operation);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            PKIReports.getInstance().populateCertDeploymentReport(deployMap);
        }
    }

    /**
     * Pushes the files of one ACME request, identified by req_id, from PKI_LetsEncryptRequests:
     * the certificate, the certificate plus its intermediate as a chain, the private key, and the
     * keystore. Unlike the serial-based overload, each selected file is sent without checking that
     * its content exists. Audit and report entries are written whatever the outcome, with cert_id
     * and cert_owner_id fixed at -1.
     */
    public void pushCertificateFile(String domain, String serverName, String loginName, String password,int port, String userName, String req_id, String certPath,String certFileName,String keyFileName,String storeFileName,String fullChainFileName) throws Exception {
        HashMap auditMap = new HashMap();
        HashMap deployMap = new HashMap();
        deployMap.put("commonName", domain);
        deployMap.put("cert_id", Long.valueOf(-1L));
        deployMap.put("cert_owner_id", Long.valueOf(-1L));
        deployMap.put("serverName", serverName);
        deployMap.put("loginName", loginName);
        deployMap.put("path", certPath);
        auditMap.put("userName", userName);
        deployMap.put("depType", "Linux");
        deployMap.put("userName", userName);
        deployMap.put("port", port);
        String key_params = "";
        String status = "FAILURE";
        String reason = "acmeca.pushcertificatefile.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.LETSENCRYPT_PUSHCERTIFICATE_FILE;
        try {
            // req_id is compared as given in the criteria; the query is limited further below to
            // the caller's own requests.
            Criteria criteria = new Criteria(new Column("PKI_LetsEncryptRequests", "REQUEST_ID"), req_id, QueryConstants.EQUAL);
            // For users other than admins, the logged-in-user criteria on REQUESTER_ID keep only
            // requests they made, so another user's request id finds no row.
            criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_LetsEncryptRequests", "REQUESTER_ID"), userName);
            // The request-to-server mapping query also returns PKI_ACME_SERVER_REQUEST_MAPPPING,
            // which supplies the ACME_SERVER_ID used for key_params below.
            SelectQuery query = ACMEIntegration.getInstance().getRequestServerMappingQuery();
            query.setCriteria(criteria);
            Persistence persistence = PKILookupUtil.getPersistence();
            DataObject dobj = persistence.get(query);
            Row row = dobj.getFirstRow("PKI_LetsEncryptRequests");
            InputStream keystorestream = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
            String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
            InputStream certStream = new ByteArrayInputStream(certContent.getBytes());
            // KEY_CONTENT holds the private key in encrypted form; it is decrypted to text and
            // sent as it is, with no key recovery from a store.
            String keyContent = KMPMgmtUtil.decryptKey(row.get("KEY_CONTENT"));
            InputStream keyStream = new ByteArrayInputStream(keyContent.getBytes());
            // INTERMEDIATE_ID selects the issuing intermediate, and its PEM text is fetched
            // through LetsEncryptImpl.
            String interId = row.get("INTERMEDIATE_ID").toString();
            String interCert = LetsEncryptImpl.getInstance().getIntermediateCertificate(interId);
            // The chain is the certificate text followed directly by the intermediate text. No
            // separator is added, so the stored certificate text is expected to end with its own
            // line break.
            String fullChain = certContent + interCert;
            InputStream chainStream = new ByteArrayInputStream(fullChain.getBytes());
            long acmeServerId = ((Long) dobj.getFirstValue("PKI_ACME_SERVER_REQUEST_MAPPPING", "ACME_SERVER_ID")).longValue();
            // key_params has three parts here: domain, server and ACME server name, for example
            // "example.org::web01::ca1".
            key_params = domain + "::" + serverName + "::" + ACMEIntegration.getInstance().getACMEServerNameFromServerId(acmeServerId);
            ArrayList credentialList = new ArrayList();
            HashMap map = new HashMap();
            map.put("userName", loginName);
            map.put("password", password);
            map.put("isKey", false);
            credentialList.add(map);
            SshClient ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(serverName, port, credentialList, false);
            if (ssh.isAuthenticated() && ssh.isConnected()) {
                logger.log(Level.INFO, "Authentication completed for :" + serverName);
                ScpClient scp = new ScpClient(ssh);
                SshSession session = ssh.openSessionChannel();
                SimpleDateFormat df = new SimpleDateFormat("MM_dd_HH_mm_ss");
                String date = df.format(new Date());
                date = domain + "_" + date;
                if (System.getProperty("lets.pushcertificate.folder").equals("yes")) {
                    certPath = certPath + "/" + domain + "_" + date;
                }
                // Creates the target folder. The command's output is not read, so an existing
                // folder, or a failed mkdir, does not stop the uploads that follow.
                String command = "mkdir " + PKISecurityImpl.checkMatchesRCEPatternLinux(certPath);
                session.executeCommand(command);
                if (!certFileName.equals("no")) {
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, certStream.available(), certStream, certPath + "/" + certFileName);
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, chainStream.available(), chainStream, certPath + "/" + fullChainFileName);
                }
                if (!keyFileName.equals("no")) {
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, keyStream.available(), keyStream, certPath + "/" + keyFileName);
                }
                if (!storeFileName.equals("no")) {
                    SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, keystorestream.available(), keystorestream, certPath + "/" + storeFileName);
                }
                // SUCCESS is set once every selected upload call has returned; the boolean results
                // of those calls are not checked.
                status = "SUCCESS";
                reason = "acmeca.pushcetificatefile.success";
            } else if (!ssh.isAuthenticated()) {
                reason = "acmeca.pushcertificatefile.authenticationfail";
                logger.log(Level.INFO, "Authentication failed for:" + serverName);
            } else {
                reason = "acmeca.pushcertificatefile.connectionfail";
                logger.log(Level.INFO, "Connection failed for:" + serverName);
            }
            ssh.disconnect();
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil pushCertificateFile:" + ex.getMessage());
            ex.printStackTrace();
        }
        // The outcome fields are added after the try, so exceptions are audited too. The reason
        // keeps its default when the exception struck before the SSH step.
        deployMap.put("reason", reason);
        deployMap.put("status", status);
        deployMap.put("key_params", key_params);
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        auditMap.put("operation", operation);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        PKIReports.getInstance().populateCertDeploymentReport(deployMap);
    }

    /**
     * Publishes an ACME challenge for an agent's server. The token becomes the file name, and
     * challengeContent plus a newline becomes the content, placed under the web root's
     * .well-known/acme-challenge. The first entry of the agent's credential list gives host and
     * port. The file is staged in the server's Reports folder, copied over SCP and removed
     * locally. Returns true only after the copy; the audit entry is written after the try, for
     * success and failure alike.
     */
    @Override
    public boolean pushChallengeFile(String challengeId, String agentId, String userName) throws Exception {
        boolean status = false;
        FileOutputStream fileout = null;
        HashMap auditMap = new HashMap();
        auditMap.put("userName", userName);
        String key_params = "";
        String reason = "acmeca.pushchallengefile.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.LETSENCRYPT_PUSHCHALLLENGE_FILE;
        // A local scratch name that scp.put is given. finally deletes it whether or not the copy
        // ran.
        String scptemp = SSHConnectionUtil.getFileNameForSCP("");
        try {
            // parsedChallengeForAgent supplies domain, token, challengeContent and acmeServerId,
            // all as strings.
            HashMap challenge = LetsEncryptImpl.getInstance().parsedChallengeForAgent(challengeId);
            String domain = (String) challenge.get("domain");
            String filename = (String) challenge.get("token");
            String content = (String) challenge.get("challengeContent");
            // acmeServerId arrives as text and is parsed here; a non-numeric value ends up in the
            // catch with the failure reason.
            long acmeServerId = Long.parseLong((String) challenge.get("acmeServerId"));
            String path = AgentUtil.getInstance().getWebRootPath(domain, agentId);
            // mkdir -p creates every missing parent and does not fail when the folder is already
            // there.
            String directory = "mkdir -p " + path + "/.well-known/acme-challenge";
            ArrayList credentialList = AgentUtil.getInstance().getAgentCredentialList(agentId);
            HashMap map = (HashMap) credentialList.get(0);
            String serverName = map.get("serverName").toString();
            int port = Integer.parseInt(map.get("port").toString());
            // key_params joins domain, server and ACME server name, for example
            // "example.org::web01::ca1".
            key_params = domain + "::" + serverName + "::" + LetsEncryptImpl.getInstance().getACMEServerName(acmeServerId);
            SshClient ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(serverName, port, credentialList, false);
            if (ssh.isAuthenticated() && ssh.isConnected()) {
                logger.log(Level.INFO, "Authentication completed for :" + serverName);
                SshSession session = ssh.openSessionChannel();
                logger.log(Level.INFO, "Comand Execution at a time of pushChallengeFile :" + directory);
                PKISecurityImpl.checkMatchesRCEPatternLinux(directory);
                // The command runs only when none of the listed shell characters appear in it.
                // Otherwise status stays false and the audit keeps the failure reason.
                if(!directory.contains("<") && !directory.contains(">") && !directory.contains("'") && !directory.contains("\"") && !directory.contains("&") && !directory.contains("|") && !directory.contains("%") && !directory.contains("$") && !directory.contains(";") && !directory.contains(":")){
                    session.executeCommand(directory);
                    File fileHome = new File(PKIServerUtil.server_home + PKIServerUtil.FS + "Reports");
                    if (!fileHome.exists()) {
                        fileHome.mkdirs();
                    }
                    // The staging file is named by the token and lives in <server_home>/Reports.
                    // It is written, closed, opened again for reading and deleted once the copy is
                    // done.
                    String fileName = fileHome.getAbsolutePath() + PKIServerUtil.FS + filename;
                    File file = new File(fileName);
                    fileout = PKISecurityUtil.getFileOutputStream_PKISecured(file, false);
                    content = content + "\n";
                    byte[] contentInBytes = content.getBytes();
                    fileout.write(contentInBytes);
                    fileout.close();
                    InputStream is = new FileInputStream(file);
                    ScpClient scp = new ScpClient(ssh);
                    // scp.put needs the byte count up front. It comes from the closed local file,
                    // so it includes the newline that was appended.
                    scp.put(is, file.length(), scptemp, path + "/.well-known/acme-challenge/" + filename);
                    is.close();
                    file.delete();
                    session.close();
                    ssh.disconnect();
                    reason = "acmeca.pushchallengefile.success";
                    status = true;
                }else {
                    logger.log(Level.INFO , "PUSH_CHALLANGE_FILE::: INSECURED COMMAND EXECUTION.. Change the directoryname");
                }
            } else {
                // A client that is not connected gets the connection reason; a connected but
                // unauthenticated one gets the authentication reason.
                if (!ssh.isConnected()) {
                    reason = "acmeca.pushchallengefile.connectionfail";
                } else {
                    reason = "acmeca.pushchallengefile.authenticationfail";
                }
                status = false;
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil pushChallengeFIle:" + ex.getMessage());
            ex.printStackTrace();
            status = false;
        }
        finally {
            // fileout is closed again here in case an exception struck between opening the stream
            // and the normal close above.
            if (fileout != null) {
                fileout.close();
            }
            PKIServerUtil.deleteFileIfExists(scptemp);
        }
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        auditMap.put("operation", operation);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return status;
    }

    /**
     * Deploys each selected SSL certificate to one Linux host over a single SSH connection and
     * returns Status, Message, successCount and reportIds. check records the connection state: 0
     * ready, -1 not connected (also when ssh is null), -2 not authenticated. On failure each
     * certificate gets a failure audit entry. Otherwise each row goes through doLinuxDeployment,
     * and its return code drives the audit text and the counters. Audits and deployment reports
     * are written in bulk for both branches.
     */
    @Override
    public HashMap deployCertificate_Linux(PKISSLDeploymentParams params, String[] cert_ids) throws Exception {
        int check = -1;
        int successCnt = 0;
        // Decides whether audit reasons get a suffix that names the credential user.
        boolean isUserNameNotEmpty = params.userName != null && !params.userName.equalsIgnoreCase("");
        SshClient ssh = null;
        ScpClient scp = null;
        HashMap resultMap = new HashMap();
        // Maps resource id to display name. It is used for audit names and for the default remote
        // file names.
        HashMap namesMap = PKIClientUtil.getInstance().getSSLResourceNames(cert_ids);
        ArrayList auditList = new ArrayList();
        // Starts as the generic success text. For a single certificate it is replaced by that
        // certificate's own result message.
        String message = I18N.getMsg("pki.ssl.deploy.success", new Object[0]);
        ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(params.serverName, params.linuxPort, params.linuxCredList, false);
        if (ssh != null && ssh.isConnected() && ssh.isAuthenticated()) {
            scp = new ScpClient(ssh);
            check = 0;
        } else if (ssh != null && !ssh.isConnected()) {
            check = -1;
        } else if (ssh != null && !ssh.isAuthenticated()) {
            check = -2;
        }
        if (check != 0) {
            logger.log(Level.INFO, "SSH Connection failed for linux deployment:::DeployParams:::" + params);
            resultMap.put("Status", "Failure");
            String reason = I18N.getMsg(PKIDeployCertificate.getInstance().getDeployAuditMessage(check), params.serverName);
            resultMap.put("Message", reason);
            auditList = params.getFailureAuditInfoMapList(namesMap, check, false);
            // Adds the username suffix only to entries that already carry a reason, and only when
            // a username was given.
            for (int i = 0; i < auditList.size(); ++i) {
                HashMap map = (HashMap) auditList.get(i);
                if (!map.containsKey("reason") || !isUserNameNotEmpty) continue;
                String tempReason = (String) map.get("reason");
                tempReason = tempReason + " " + I18N.getMsg("pki.ssl.deploy.username.credential", params.userName);
                map.put("reason", tempReason);
            }
        } else {
            // The ids are matched with IN. The Success test below compares successCnt with
            // cert_ids.length, so each id must yield a row that deploys.
            Criteria criteria = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), cert_ids, QueryConstants.IN);
            SelectQuery query = InventoryAPI.getInstance().getSelectQueryToGetCertDetails();
            query.setCriteria(criteria);
            DataObject doi = PKILookupUtil.getPersistence().get(query);
            Iterator itr = doi.getRows("PKI_SSLCertificateDetails");
            while (itr.hasNext()) {
                HashMap auditMap = params.getNewAuditInfoMap();
                Row row = (Row) itr.next();
                long cert_id = ((Long) row.get("SSL_RESOURCEID")).longValue();
                String keyStoreType = (String) row.get("KEYSTORE_TYPE");
                logger.log(Level.INFO, "LINUX_DEPLOYMENT::::Starting Deployment for cert_id" + cert_id + ":::DeployParams:::" + params);
                String cName = (String) namesMap.get(cert_id);
                // Starts as server::name with the name's spaces turned into dashes, for example
                // "web01::My-Cert of format ". getAuditKeyParams completes it from the return code
                // and the export formats.
                String key_params = params.serverName + "::" + cName.replace(" ", "-") + " of format ";
                int returnValue = this.doLinuxDeployment(scp, row, params);
                // The format text for the audit is " JKS/PKCS " when the row has no keystore type;
                // otherwise it is the requested key export type.
                keyStoreType = keyStoreType == null ? " JKS/PKCS " : params.keyExportType;
                key_params = PKIDeployCertificate.getInstance().getAuditKeyParams(returnValue, key_params, params.certExportType, keyStoreType, params.serverName, cName);
                String reason = PKIDeployCertificate.getInstance().getDeployAuditMessage(returnValue);
                // The audit message template receives the parts of key_params, split on "::", as
                // its arguments.
                message = I18N.getMsg(reason, key_params.split("::"));
                if (isUserNameNotEmpty) {
                    reason = message + " " + I18N.getMsg("pki.ssl.deploy.username.credential", params.userName);
                }
                // Negative codes mark the audit FAILURE. Positive codes count toward successCnt
                // and trigger the server info update and the post-deployment hook.
                String status = returnValue < 0 ? "FAILURE" : "SUCCESS";
                if (returnValue > 0) {
                    ++successCnt;
                    // Server info is updated only when the deployment does not use a PMP server
                    // account. The post-deployment trigger runs in either case, with the params
                    // login name or, when that is null, the API caller's login name.
                    if (!params.isPMPServerAccount && PKIDeployCertificate.getInstance().updateServerInfo(cert_id, cName, params)) {
                        logger.log(Level.INFO, "LINUX_DEPLOYMENT::Deployment and update serverinfo completed:::DeployParams:::" + params);
                    } else {
                        logger.log(Level.INFO, "LINUX_DEPLOYMENT::Update serverinfo not completed and isPMPServerAccount=" + params.isPMPServerAccount);
                    }
                    PKIPostDeployment.triggerPostDeployment(params.deploymentInfoId, "LINUX_POST_DEPLOYMENT", cert_id, params.isAutoDeployment, params.loginName != null ? params.loginName : PKIApiAuthentication.getInstance().getLoginName(), cName);
                }
                auditMap.put("commonName", cName);
                auditMap.put("cert_id", cert_id);
                // cert_owner_id is read from the PKI_SSLCoreCertData rows fetched by the same
                // query, filtered by this certificate's id.
                auditMap.put("cert_owner_id", doi.getValue("PKI_SSLCoreCertData", "LOGIN_ID", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL)));
                auditMap.put("reason", reason);
                auditMap.put("key_params", key_params);
                auditMap.put("status", status);
                auditList.add(auditMap);
                logger.log(Level.INFO, "LINUX_DEPLOYMENT::::finished Deployment for cert_id" + cert_id + ":::DeployParams:::" + params);
            }
            if (ssh != null) {
                ssh.disconnect();
            }
            // Example: three ids with two successes give Status Failure and a count message built
            // from "2" and "3". For one id, Message is that certificate's own result text.
            if (cert_ids.length == 1) {
                resultMap.put("Status", successCnt == 1 ? "Success" : "Failure");
                resultMap.put("Message", message);
            } else {
                resultMap.put("Status", successCnt == cert_ids.length ? "Success" : "Failure");
                resultMap.put("Message", I18N.getMsg("pki.ssl.deploy.successCount", String.valueOf(successCnt), String.valueOf(cert_ids.length)));
            }
            resultMap.put("successCount", successCnt);
        }
        // Runs for both branches. The report ids returned by the bulk report call are passed back
        // to the caller in the result map.
        resultMap.put("reportIds", PKIReports.getInstance().populateBulkCertDeploymentReport(auditList));
        AuditAPI.getInstance().populateBulkPKIAudit(auditList);
        return resultMap;
    }

    /**
     * Certificate and store deployment without the JKS-to-PKCS12 conversion that browser imports
     * use.
     */
    public int doLinuxDeployment(ScpClient scp, Row row, PKISSLDeploymentParams params) throws Exception {
        return this.doLinuxDeployment(scp, row, params, false);
    }

    /**
     * Uploads a row's certificate and/or store to params.path and returns a code. 1 means
     * certificate only, 2 store only, 3 both. -3 means the certificate failed with no store
     * requested, and -5 a failure while both were requested. -4 means the store is missing or
     * failed without a certificate, or neither part was requested. -14 means P7B creation failed,
     * and -7/-8/-9 come from the exception text. Scratch files under <server.dir>/bin/certs are
     * removed in finally.
     */
    public int doLinuxDeployment(ScpClient scp, Row row, PKISSLDeploymentParams params, boolean isClientCertBrowserDeployment) throws Exception {
        String fileName = "";
        File file = null;
        int returnInt = -100;
        try {
            long cert_id = ((Long) row.get("SSL_RESOURCEID")).longValue();
            String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
            String cName = PKIClientUtil.getInstance().getSSLResourceName(cert_id);
            // Availability is decided only by whether the keystore column is non-null.
            boolean isKeyStoreAvailable = row.get("KEYSTORE_CONTENT") != null;
            InputStream stream = null;
            int length = 0;
            if (params.toDeployX509) {
                // Any export type other than null, CER or CRT needs a conversion: DER sends the
                // encoded first certificate, and every other value builds a P7B file. Null, CER
                // and CRT send the stored PEM text as it is.
                if (params.certExportType != null && !"CER".equals(params.certExportType) && !"CRT".equals(params.certExportType)) {
                    if ("DER".equals(params.certExportType)) {
                        X509Certificate curCert = PKIClientUtil.getInstance().getCertificate(certContent)[0];
                        byte[] der = curCert.getEncoded();
                        stream = new ByteArrayInputStream(der);
                        length = der.length;
                    } else {
                        long timeStamp = new Date().getTime();
                        String SERVER_HOME = System.getProperty("server.dir");
                        // The P7B file is named by the current millisecond time inside
                        // <server.dir>/bin/certs, then read back as a stream, and its size becomes
                        // the upload length.
                        String srcFile = SERVER_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "certs" + System.getProperty("file.separator") + timeStamp;
                        file = new File(srcFile);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            // A false result ends the method with -14. The inner finally closes
                            // the output stream, and the outer finally deletes the file.
                            if (!PKIDeployCertificate.getInstance().createP7BFile(cert_id, fos)) {
                                return -14;
                            }
                            length = Integer.parseInt("" + file.length());
                            stream = new FileInputStream(file);
                        }
                        catch (Exception e) {
                            logger.log(Level.INFO, "Exception in convering to p7b", e);
                        }
                        finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                } else {
                    // The length passed to SCP is the character count. It equals the UTF-8 byte
                    // count only while the PEM text is plain ASCII.
                    length = certContent.length();
                    stream = new ByteArrayInputStream(certContent.getBytes(StandardCharsets.UTF_8));
                }
                // Export type to extension: null or CER gives .cer, CRT .crt, DER .der, P7B .p7b,
                // and any other value .cer.
                String fileTypeExtn = params.certExportType == null ? ".cer" : ("CER".equals(params.certExportType) ? ".cer" : ("CRT".equals(params.certExportType) ? ".crt" : ("DER".equals(params.certExportType) ? ".der" : ("P7B".equals(params.certExportType) ? ".p7b" : ".cer"))));
                // Without an explicit file name, the display name with spaces turned into dashes
                // plus the extension is used; "My Cert" with CRT becomes My-Cert.crt.
                fileName = params.x509FileName == null || params.x509FileName.equals("") ? cName.replace(" ", "-") + fileTypeExtn : params.x509FileName;
                String rempath = params.path + "/" + fileName;
                if (!SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, length, stream, rempath)) {
                    logger.log(Level.INFO, "LINUX_DEPLOYMENT:Deploy failed for Linux::" + cName + ":::DeployParams:::" + params);
                    return params.toDeployKeyStore ? -5 : -3;
                }
                // When no store is requested, a successful certificate upload ends the method here
                // with 1.
                if (!params.toDeployKeyStore) {
                    logger.log(Level.INFO, "LINUX_DEPLOYMENT:Store Deploy not found. Finshinig deployment" + cName + ":::DeployParams:::" + params);
                    return 1;
                }
                logger.log(Level.INFO, "LINUX_DEPLOYMENT:Going to Deploy keystore flie in Linux:" + cName + ":::DeployParams:::" + params);
                // Deletes the P7B scratch file before the store step, which reuses the same
                // variable for its own scratch file.
                if (file != null) {
                    file.delete();
                }
            }
            if (params.toDeployKeyStore) {
                // A row without keystore content still returns success (1) when the certificate
                // was already sent; without a certificate it fails with -4.
                if (!isKeyStoreAvailable) {
                    return params.toDeployX509 ? 1 : -4;
                }
                InputStream certStream = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                String keyStoreType = (String) row.get("KEYSTORE_TYPE");
                String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                // For browser imports a JKS store is converted to PKCS12 with the store and key
                // passwords. The type is then relabelled PKCS so that the extension choice and
                // convertKeyFile treat it as PKCS.
                if (isClientCertBrowserDeployment && row.get("KEYSTORE_TYPE").toString().equalsIgnoreCase("jks")) {
                    certStream = PKIKeyStoreConversionUtil.convertKeyStore(certStream, password, "jks", "pkcs12", keypassword);
                    keyStoreType = "PKCS";
                }
                // An explicit key export type wins: JKS gives .keystore, PFX or PKCS .pfx, PEM
                // .pem, KEY or PKCS8KEY .key. Without one, the stored type decides: containing JKS
                // gives .keystore, containing PKCS or PFX gives .pfx, and .key is the fallback.
                String fileTypeExtn = params.keyExportType != null && "JKS".equals(params.keyExportType) ? ".keystore" : (params.keyExportType != null && ("PFX".equals(params.keyExportType) || "PKCS".equals(params.keyExportType)) ? ".pfx" : (params.keyExportType != null && "PEM".equals(params.keyExportType) ? ".pem" : (params.keyExportType != null && "KEY".equals(params.keyExportType) ? ".key" : (params.keyExportType != null && "PKCS8KEY".equals(params.keyExportType) ? ".key" : (keyStoreType != null && keyStoreType.contains("JKS") ? ".keystore" : (keyStoreType != null && (keyStoreType.contains("PKCS") || keyStoreType.contains("PFX")) ? ".pfx" : ".key"))))));
                fileName = params.keyStoreFileName == null || params.keyStoreFileName.equals("") ? cName.replace(" ", "-") + fileTypeExtn : params.keyStoreFileName;
                String rempath = params.path + "/" + fileName;
                long timeStamp = new Date().getTime();
                String SERVER_HOME = System.getProperty("server.dir");
                String srcFile = SERVER_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "certs" + System.getProperty("file.separator") + timeStamp;
                // The stream was read once for the availability check path; it is reset so that
                // conversion reads it from the start.
                certStream.reset();
                // Spaces in the remote path are escaped for the remote side before the upload.
                rempath = PKIDeployClientCert.getInstance().getPathAfterEscapingSpaces(rempath);
                // convertKeyFile produces the requested format from the stored store, the
                // certificate text and both passwords. getFile writes it to the scratch path so
                // its size is known, and the stream is reset before it is sent.
                InputStream isToSend = PKIDeployCertificate.getInstance().convertKeyFile(keyStoreType, params.keyExportType, certContent, certStream, password, keypassword);
                file = PKIDeployCertificate.getInstance().getFile(isToSend, srcFile);
                if (file != null) {
                    length = Integer.parseInt("" + file.length());
                    isToSend.reset();
                    // 3 means the certificate and the store were both sent, 2 the store only. On
                    // failure the same pairing gives -5 or -4.
                    if (SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, length, isToSend, rempath)) {
                        file.delete();
                        return params.toDeployX509 ? 3 : 2;
                    }
                    file.delete();
                    logger.log(Level.INFO, "LINUX_DEPLOYMENT:Store File deployment failed in linux:::DeployParams:::" + params);
                    return params.toDeployX509 ? -5 : -4;
                }
                // A null file means the converted store could not be written to the scratch path.
                // The method then falls through to -4.
                logger.log(Level.INFO, "WINDOWS_DEPLOY:KeyStoreFile Read Error" + cName + ":::DeployParams:::" + params);
                returnInt = -10;
            }
            return -4;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The exception text is searched for these markers, in this order, and each maps to
            // its own code; getDeployAuditMessage turns the code into audit text.
            if (ex.getMessage() != null && ex.getMessage().contains("ERROR_PATH_NOT_FOUND")) {
                return -7;
            }
            if (ex.getMessage() != null && ex.getMessage().contains("ERROR_ACCESS_DENIED")) {
                return -8;
            }
            if (ex.getMessage() != null && ex.getMessage().contains("ERROR_NOT_ENOUGH_MEMORY")) {
                return -9;
            }
            return -100;
        }
        finally {
            // Removes any scratch file left behind by an early return or an exception.
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Deploys client certificates and imports them into browsers on a Linux or Mac host.
     * serverType "Linux" (any case) selects the Linux import; any other value selects the Mac
     * import. Each row's store is uploaded through doLinuxDeployment with browser conversion,
     * imported, and then removed from the host with rm. The connection checks and the result map
     * follow deployCertificate_Linux, but only audits are written here, not deployment reports.
     */
    @Override
    public HashMap deployClientCertificate_usingSSH(PKISSLDeploymentParams params, String[] cert_ids, String serverType) throws Exception {
        int check = -1;
        int successCnt = 0;
        SshClient ssh = null;
        ScpClient scp = null;
        HashMap resultMap = new HashMap();
        HashMap namesMap = PKIClientUtil.getInstance().getSSLResourceNames(cert_ids);
        ArrayList auditList = new ArrayList();
        I18N.getMsg("pki.ssl.clientcert.browserDeployment.success", new Object[0]);
        ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(params.serverName, params.linuxPort, params.linuxCredList, false);
        if (ssh != null && ssh.isConnected() && ssh.isAuthenticated()) {
            scp = new ScpClient(ssh);
            check = 0;
        } else if (ssh != null && !ssh.isConnected()) {
            check = -1;
        } else if (ssh != null && !ssh.isAuthenticated()) {
            check = -2;
        }
        if (check != 0) {
            logger.log(Level.INFO, "SSH Connection failed for linux deployment:::DeployParams:::");
            resultMap.put("Status", "Failure");
            String reason = I18N.getMsg(PKIDeployClientCert.getInstance().getDeployAuditMessage(check), params.serverName);
            resultMap.put("Message", reason);
            auditList = params.getFailureAuditInfoMapList(namesMap, check, true);
        } else {
            Criteria criteria = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), cert_ids, QueryConstants.IN);
            DataObject doi = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", criteria);
            Iterator itr = doi.getRows("PKI_SSLCertificateDetails");
            while (itr.hasNext()) {
                HashMap auditMap = PKIDeployClientCert.getInstance().getAuditMap();
                Row row = (Row) itr.next();
                long cert_id = ((Long) row.get("SSL_RESOURCEID")).longValue();
                String keyStoreType = (String) row.get("KEYSTORE_TYPE");
                String cName = (String) namesMap.get(cert_id);
                String key_params = params.serverName + "::" + cName.replace(" ", "-") + " of format ";
                logger.log(Level.INFO, serverType + "_DEPLOYMENT::::Starting Deployment for cert_id" + cert_id + ":::DeployParams:::" + params);
                int returnValue = this.doLinuxDeployment(scp, row, params, true);
                // Codes 2 and 3 mean a store file reached the host, so only then is a browser
                // import attempted.
                if (returnValue == 2 || returnValue == 3) {
                    // doLinuxDeployment converted a JKS store to PKCS12 before the upload, so the
                    // type is relabelled here to rebuild the same remote file name.
                    if ("jks".equalsIgnoreCase(keyStoreType)) {
                        keyStoreType = "PKCS";
                    }
                    String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                    // Rebuilds the remote store path from the stored type: .pfx for PKCS,
                    // .keystore for JKS, .key otherwise, or keyStoreFileName when given. The
                    // import and the later rm both act on this path.
                    String fileName = params.keyStoreFileName == null || params.keyStoreFileName.equals("") ? ((keyStoreType != null && keyStoreType.contains("PKCS")) ? cName.replace(" ", "-") + ".pfx" : ((keyStoreType != null && keyStoreType.contains("JKS")) ? cName.replace(" ", "-") + ".keystore" : cName.replace(" ", "-") + ".key")) : params.keyStoreFileName;
                    String rempath = params.path + "/" + fileName;
                    rempath = PKIDeployClientCert.getInstance().getPathAfterEscapingSpaces(rempath);
                    // returnValue now holds the browser import status, so successCnt below counts
                    // successful imports, not uploads.
                    returnValue = "Linux".equalsIgnoreCase(serverType) ? this.doLinuxBrowserDeployment(ssh, scp, rempath, password, params, auditList, cName) : this.doMacBrowserDeployment(ssh, scp, rempath, password, params, auditList, cName);
                    try {
                        // The uploaded store is removed after the import attempt, whatever its
                        // result; a failed removal is only logged.
                        String deleteRemoteFile = this.getSSHSessionCommandExecutionResult("rm " + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath), ssh);
                        logger.log(Level.INFO, "Delete remote file_browser_deployment for " + params.deployType + " server::" + params.serverName + " result::" + deleteRemoteFile);
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, "Browser_DEPLOY:: Errror in browser deployment_deleteRemoteFile :: for " + params.deployType + " server::" + params.serverName, ex);
                    }
                } else {
                    // Upload failures map to client-deployment codes: -7 becomes -20, -8 becomes
                    // -21, and every other code becomes -12.
                    int status = -12;
                    if (returnValue == -7) {
                        status = -20;
                    } else if (returnValue == -8) {
                        status = -21;
                    }
                    auditMap.put("reason", PKIDeployClientCert.getInstance().getDeployAuditMessage(status));
                    auditMap.put("key_params", PKIDeployClientCert.getInstance().getAuditKeyParams(status, params.serverName, cName, serverType, "", PKIDeployClientCert.getInstance().getBrowsersNameForAudit(params)));
                    auditList.add(auditMap);
                }
                // Only positive statuses count as successes and lead to the server info update for
                // non-PMP accounts.
                if (returnValue <= 0) continue;
                ++successCnt;
                if (!params.isPMPServerAccount && PKIDeployCertificate.getInstance().updateServerInfo(cert_id, cName, params)) {
                    logger.log(Level.INFO, serverType + "_BrowserDEPLOYMENT::BrowserDeployment and update serverinfo completed:::DeployParams:::" + params);
                    continue;
                }
                logger.log(Level.INFO, serverType + "_BrowserDEPLOYMENT::Update serverinfo not completed and isPMPServerAccount=" + params.isPMPServerAccount);
            }
            if (ssh != null) {
                ssh.disconnect();
            }
            if (cert_ids.length == 1) {
                resultMap.put("Status", successCnt == 1 ? "Success" : "Failure");
                resultMap.put("Message", successCnt == 1 ? I18N.getMsg("pki.ssl.clientcert.browserDeployment.success", new Object[0]) : I18N.getMsg("pki.ssl.clientcert.browserDeployment.failure", new Object[0]));
            } else {
                resultMap.put("Status", successCnt == cert_ids.length ? "Success" : "Failure");
                resultMap.put("Message", I18N.getMsg("pki.ssl.deploy.successCount", String.valueOf(successCnt), String.valueOf(cert_ids.length)));
            }
            resultMap.put("successCount", successCnt);
        }
        AuditAPI.getInstance().populateBulkPKIAudit(auditList);
        return resultMap;
    }

    /**
     * Imports the uploaded PKCS12 file with pk12util into Chrome's NSS database under
     * $HOME/.pki/nssdb and, for Firefox, into each chosen profile. One audit entry is added per
     * Chrome import and per profile. Returns the last status set: 11 for Chrome success, 24 for
     * Firefox success, -25 as the per-profile default, -26 when Firefox has no profiles, and -12
     * when neither browser is chosen. Success is recognised only by "IMPORT SUCCESSFUL" in
     * standard output.
     */
    public int doLinuxBrowserDeployment(SshClient ssh, ScpClient scp, String rempath, String password, PKISSLDeploymentParams params, ArrayList auditList, String cName) throws Exception {
        int status;
        SshSession sshsession = ssh.openSessionChannel();
        status = -12;
        if (params.isChrome) {
            HashMap auditMap = PKIDeployClientCert.getInstance().getAuditMap();
            try {
                // The input stream is taken before executeCommand. IOUtils.toString then reads
                // until the remote command closes its output.
                InputStream in = sshsession.getInputStream();
                // The tool directory from params is validated and then prefixed to pk12util. The
                // file path and the password are placed inside double quotes for the remote shell.
                String validatedPath = PKISecurityImpl.validateNSSToolPath(params.pk12util_path);
                String command = "\"" + validatedPath + "pk12util\" -i \"" + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath) + "\" -d sql:$HOME/.pki/nssdb -W \"" + password + "\"";
                sshsession.executeCommand(command);
                String result = IOUtils.toString(in, "UTF-8");
                if (result.contains("IMPORT SUCCESSFUL")) {
                    status = 11;
                    logger.log(Level.INFO, "Result:: Browser Deployment Success ::pk12util: PKCS12 IMPORT SUCCESSFUL for linux server" + params.serverName);
                } else {
                    // Empty standard output means pk12util wrote to stderr instead. That text is
                    // mapped to a status, with -27 passed as the fallback.
                    if (result.isEmpty()) {
                        String errMsg = this.getErrStreamForSSHSession(sshsession);
                        status = PKIDeployClientCert.getInstance().getStatusForErrorMsg(errMsg, -27);
                        result = errMsg;
                    }
                    logger.log(Level.INFO, "Browser_DEPLOY:: Errror in browser deployment :: " + result + "for linux server" + params.serverName);
                }
            }
            catch (Exception ex) {
                logger.log(Level.INFO, " Errror in browser deployment :: " + params.deployType + "::server " + params.serverName, ex);
            }
            // The Chrome audit entry is added once, after the try, even when the import threw.
            auditMap.put("reason", PKIDeployClientCert.getInstance().getDeployAuditMessage(status));
            auditMap.put("key_params", PKIDeployClientCert.getInstance().getAuditKeyParams(status, params.serverName, cName, params.deployType, "", "Chrome"));
            auditList.add(auditMap);
        }
        if (params.isFirefox) {
            // -26 stays as the result only when the profile list turns out empty.
            status = -26;
            ArrayList profilePaths = new ArrayList();
            // The special entry "-selectAllProfiles-" expands to every profile in the host's
            // profiles.ini; otherwise the given paths are used as they are.
            profilePaths = params.profiles_paths.contains("-selectAllProfiles-") ? this.getAll_FFProfiles(params.deployType, PKIDeployClientCert.getInstance().getProfilesIniFolderPath(params.deployType, null), scp, ssh, false) : params.profiles_paths;
            Iterator iter = profilePaths.iterator();
            while (iter.hasNext()) {
                HashMap auditMap = PKIDeployClientCert.getInstance().getAuditMap();
                String ff_profilepath = PKIDeployClientCert.getInstance().getPathAfterEscapingSpaces((String) iter.next());
                status = -25;
                try {
                    // A new session channel is opened for each profile, because each channel runs
                    // one command.
                    sshsession = ssh.openSessionChannel();
                    InputStream ins = sshsession.getInputStream();
                    String validatedPath = PKISecurityImpl.validateNSSToolPath(params.pk12util_path);
                    // Same import as for Chrome, but the database directory is the profile folder,
                    // checked by checkMatchesRCEPatternLinux and quoted.
                    String command2 = "\"" + validatedPath + "pk12util\" -i \"" + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath) + "\" -d sql:\"" + PKISecurityImpl.checkMatchesRCEPatternLinux(ff_profilepath) + "\" -W \"" + password + "\"";
                    sshsession.executeCommand(command2);
                    String results = IOUtils.toString(ins, "UTF-8");
                    if (results.contains("IMPORT SUCCESSFUL")) {
                        status = 24;
                        logger.log(Level.INFO, "Result:: Browser Deployment Success Firefox ::pk12util: PKCS12 IMPORT SUCCESSFUL for linux server" + params.serverName + " for profile " + ff_profilepath);
                    } else {
                        if (results.isEmpty()) {
                            String errMsg = this.getErrStreamForSSHSession(sshsession);
                            status = PKIDeployClientCert.getInstance().getStatusForErrorMsg(errMsg, -28);
                            results = errMsg;
                        }
                        logger.log(Level.INFO, "FireFox_DEPLOY:: Errror in deploying:: " + results);
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.INFO, "failed to deploy in profile " + ff_profilepath + " in linux", ex);
                }
                auditMap.put("reason", PKIDeployClientCert.getInstance().getDeployAuditMessage(status));
                auditMap.put("key_params", PKIDeployClientCert.getInstance().getAuditKeyParams(status, params.serverName, cName, params.deployType, PKIDeployClientCert.getInstance().getProfileNameGivenProfilePath(ff_profilepath, params.deployType), "Firefox"));
                auditList.add(auditMap);
            }
        }
        return status;
    }

    /**
     * Reads the session's whole stderr as UTF-8. Any failure returns an empty string, so callers
     * cannot tell "no message" from "could not read".
     */
    public String getErrStreamForSSHSession(SshSession sshSession) {
        String errMsg = "";
        try {
            InputStream inErr = sshSession.getStderrInputStream();
            errMsg = IOUtils.toString(inErr, "UTF-8");
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getErrStreamForSSHSession - fetching error message from command fails::", ex);
        }
        return errMsg;
    }

    /**
     * Mac counterpart of doLinuxBrowserDeployment. For Safari it unlocks the login keychain with
     * the password from params, imports the file with the security tool and locks the keychain
     * again; the steps are chained with &&, so a failed step stops the rest. Firefox profiles are
     * handled as on Linux with pk12util. Status codes and audit entries follow the Linux method,
     * except that the Safari audit names no browser.
     */
    public int doMacBrowserDeployment(SshClient ssh, ScpClient scp, String rempath, String password, PKISSLDeploymentParams params, ArrayList auditList, String cName) throws Exception {
        int status = -12;
        SshSession sshsession = ssh.openSessionChannel();
        if (params.isSafari) {
            HashMap auditMap = PKIDeployClientCert.getInstance().getAuditMap();
            try {
                InputStream in = sshsession.getInputStream();
                String command = "security unlock-keychain -p " + params.getUnlockKeychainPass() + " login.keychain && security import " + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath) + " -k \"$HOME/Library/Keychains/login.keychain\" -P \"" + password + "\" && security lock-keychain login.keychain";
                sshsession.executeCommand(command);
                String result = IOUtils.toString(in, "UTF-8");
                // Any of the three texts counts as success. Non-empty output that matches none of
                // them leaves status at -12, with no retry.
                if (result.contains("IMPORT SUCCESSFUL") || result.contains("certificate imported") || result.contains("identity imported")) {
                    status = 11;
                    logger.log(Level.INFO, "Result:: Browser Deployment Success  ::security import: PKCS12 IMPORT SUCCESSFUL for Mac server" + params.serverName);
                } else if (result.isEmpty()) {
                    // Retry against the login.keychain-db keychain used by newer macOS versions
                    String errMsg = this.getErrStreamForSSHSession(sshsession);
                    result = errMsg;
                    sshsession = ssh.openSessionChannel();
                    in = sshsession.getInputStream();
                    command = "security unlock-keychain -p " + params.getUnlockKeychainPass() + " login.keychain-db && security import " + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath) + " -k \"$HOME/Library/Keychains/login.keychain-db\" -P \"" + password + "\" && security lock-keychain login.keychain-db";
                    sshsession.executeCommand(command);
                    result = IOUtils.toString(in, "UTF-8");
                    // The retry accepts only two of the success texts, and output that is still
                    // empty sets -27 directly without mapping the error.
                    if (result.contains("IMPORT SUCCESSFUL") || result.contains("certificate imported")) {
                        status = 11;
                        logger.log(Level.INFO, "Result:: Browser Deployment Success  ::security import: PKCS12 IMPORT SUCCESSFUL for Mac server" + params.serverName);
                    } else {
                        if (result.isEmpty()) {
                            String errMsg1 = this.getErrStreamForSSHSession(sshsession);
                            status = -27;
                            result = errMsg1;
                        }
                        logger.log(Level.INFO, "Browser_DEPLOY_MAC:: Errror in deploying:: " + result);
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.INFO, "failed to browser deploy in mac " + params.serverName, ex);
            }
            // One Safari audit entry is added after the try, even when the import threw.
            auditMap.put("reason", PKIDeployClientCert.getInstance().getDeployAuditMessage(status));
            auditMap.put("key_params", PKIDeployClientCert.getInstance().getAuditKeyParams(status, params.serverName, cName, params.deployType, "", ""));
            auditList.add(auditMap);
        }
        if (params.isFirefox) {
            status = -26;
            ArrayList profilePaths = new ArrayList();
            profilePaths = params.profiles_paths.contains("-selectAllProfiles-") ? this.getAll_FFProfiles(params.deployType, PKIDeployClientCert.getInstance().getProfilesIniFolderPath(params.deployType, null), scp, ssh, false) : params.profiles_paths;
            Iterator iter = profilePaths.iterator();
            while (iter.hasNext()) {
                HashMap auditMap = PKIDeployClientCert.getInstance().getAuditMap();
                String ff_profilepath = PKIDeployClientCert.getInstance().getPathAfterEscapingSpaces((String) iter.next());
                status = -25;
                try {
                    sshsession = ssh.openSessionChannel();
                    InputStream ins = sshsession.getInputStream();
                    String validatedPath = PKISecurityImpl.validateNSSToolPath(params.pk12util_path);
                    String command2 = "\"" + validatedPath + "pk12util\" -i \"" + PKISecurityImpl.checkMatchesRCEPatternLinux(rempath) + "\" -d sql:\"" + PKISecurityImpl.checkMatchesRCEPatternLinux(ff_profilepath) + "\" -W \"" + password + "\"";
                    sshsession.executeCommand(command2);
                    String results = IOUtils.toString(ins, "UTF-8");
                    if (results.contains("IMPORT SUCCESSFUL")) {
                        status = 24;
                        logger.log(Level.INFO, "Result:: Browser Deployment Success Firefox ::pk12util: PKCS12 IMPORT SUCCESSFUL for Mac server" + params.serverName + " for profile " + ff_profilepath);
                    } else {
                        if (results.isEmpty()) {
                            String errMsg = this.getErrStreamForSSHSession(sshsession);
                            status = PKIDeployClientCert.getInstance().getStatusForErrorMsg(errMsg, -28);
                            results = errMsg;
                        }
                        logger.log(Level.INFO, "FireFox_DEPLOY_MAC:: Errror in deploying:: " + results + " for server " + params.serverName + " for profile " + ff_profilepath);
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.INFO, "failed to deploy in profile firefox " + ff_profilepath + " in mac", ex);
                }
                auditMap.put("reason", PKIDeployClientCert.getInstance().getDeployAuditMessage(status));
                auditMap.put("key_params", PKIDeployClientCert.getInstance().getAuditKeyParams(status, params.serverName, cName, params.deployType, PKIDeployClientCert.getInstance().getProfileNameGivenProfilePath(ff_profilepath, params.deployType), "Firefox"));
                auditList.add(auditMap);
            }
        }
        return status;
    }

    /**
     * Runs one command on a new session and returns its standard output, or standard error when
     * the output is empty. It is used for the sw_vers probes and the remote rm. The session is
     * closed, while the SshClient stays open for the caller.
     */
    public String getSSHSessionCommandExecutionResult(String command, SshClient ssh) throws Exception {
        SshSession sshsession = ssh.openSessionChannel();
        InputStream in = sshsession.getInputStream();
        sshsession.executeCommand(command);
        String result = IOUtils.toString(in, "UTF-8");
        if (result.isEmpty()) {
            String errMsg = this.getErrStreamForSSHSession(sshsession);
            result = errMsg;
        }
        sshsession.close();
        return result;
    }

    /**
     * Profile lookup without SSH clients. Only the Windows branch, which reads profiles.ini from
     * the local file system, can produce entries through it.
     */
    @Override
    public ArrayList getAll_FFProfiles(String serverType, String profile_path, boolean getOnlyProfileName) {
        return this.getAll_FFProfiles(serverType, profile_path, null, null, getOnlyProfileName);
    }

    /**
     * Reads a Firefox profiles.ini and returns one entry per section that has a Path key: the full
     * profile folder, or the profile name when getOnlyProfileName is true. Linux and Mac read the
     * file over SCP after replacing $HOME in profile_path with the remote home; Windows reads it
     * locally. Any failure is logged and returns whatever was collected up to that point, possibly
     * nothing.
     */
    public ArrayList getAll_FFProfiles(String serverType, String profile_path, ScpClient scp, SshClient ssh, boolean getOnlyProfileName) {
        ArrayList<String> profilePaths = new ArrayList<String>();
        Ini profilesIni = null;
        try {
            File profileFolder = null;
            File profilesIniFile = null;
            switch (serverType) {
                case "Linux": 
                case "Mac": {
                    SshSession sshsession = ssh.openSessionChannel();
                    try (InputStream homeStream = sshsession.getInputStream()){
                        // The remote shell expands $HOME, and its trimmed output replaces the
                        // first literal $HOME: "$HOME/.mozilla/firefox/profiles.ini" with home
                        // /home/u becomes /home/u/.mozilla/firefox/profiles.ini.
                        sshsession.executeCommand("echo $HOME");
                        String homePath = IOUtils.toString(homeStream, StandardCharsets.UTF_8.name());
                        profile_path = profile_path.replaceFirst("\\$HOME", homePath.trim());
                    }
                    catch (IOException e) {
                        logger.log(Level.INFO, "Failed to fetch firefox profiles Home Path ");
                    }
                    // The ini file is streamed over SCP and parsed straight from the stream; no
                    // local copy is kept.
                    InputStream ins = scp.get(profile_path);
                    profilesIni = new Ini(ins);
                    break;
                }
                case "Windows": {
                    File fileToRead = new File(profile_path);
                    // The path goes to a URL and back to a File through getFile. profilesIni stays
                    // null when the file is missing, which yields an empty list.
                    URL url = fileToRead.toURL();
                    profilesIniFile = new File(url.getFile());
                    if (profilesIniFile.exists()) {
                        profilesIni = new Ini(profilesIniFile);
                    }
                    break;
                }
                default:
                    break;
            }
            if (profilesIni != null) {
                for (Map.Entry<String, Profile.Section> entry : profilesIni.entrySet()) {
                    Profile.Section map = entry.getValue();
                    if (!map.containsKey("Path")) continue;
                    // IsRelative=1 means Path is relative to the folder that holds profiles.ini.
                    // Remote paths find that folder by cutting "profiles.ini" from profile_path
                    // and turning "\ " back into spaces. Path abc.default then resolves to
                    // /home/u/.mozilla/firefox/abc.default.
                    if ("1".equals(entry.getValue().get("IsRelative"))) {
                        if (profilesIniFile != null) {
                            profileFolder = new File(profilesIniFile.getParentFile().getAbsolutePath(), (String)entry.getValue().get("Path"));
                        } else {
                            String pfpath = profile_path.replace("profiles.ini", "");
                            if (!serverType.equalsIgnoreCase("Windows")) {
                                pfpath = pfpath.replaceAll("\\\\ ", " ");
                            }
                            profileFolder = new File(pfpath, (String)entry.getValue().get("Path"));
                        }
                    } else {
                        // Absolute paths are used exactly as written in the ini file.
                        profileFolder = new File((String)entry.getValue().get("Path"));
                    }
                    String fullpath = profileFolder.getPath();
                    if (!getOnlyProfileName) {
                        // File may join the parts with the server's own separator, so backslashes
                        // are turned into forward slashes for Linux and Mac targets.
                        if (!serverType.equalsIgnoreCase("Windows")) {
                            fullpath = fullpath.replaceAll("\\\\", "/");
                        }
                        profilePaths.add(fullpath);
                        continue;
                    }
                    // The name form asks getProfileNameGivenProfilePath to derive the name from
                    // the full path.
                    profilePaths.add(PKIDeployClientCert.getInstance().getProfileNameGivenProfilePath(fullpath, serverType));
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Failed to fetch firefox profiles for serverType " + serverType, ex);
        }
        return profilePaths;
    }

    /**
     * Connects to the target and returns Status, Message and, on success, profile_paths mapping
     * each profile name to its folder. Non-Windows targets use a new SSH connection. Windows uses
     * the connection in params, creating one when connectionCheckInt is not zero. A check of 2
     * selects the login-failure message; any other non-zero value selects the connection-failure
     * message.
     */
    @Override
    public HashMap getFireFoxProfiles(PKISSLDeploymentParams params) throws Exception {
        HashMap resultMap = new HashMap();
        ScpClient scp = null;
        SshClient ssh = null;
        int check = -1;
        if (!"Windows".equalsIgnoreCase(params.deployType)) {
            ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(params.serverName, params.linuxPort, params.linuxCredList, false);
            if (ssh != null && ssh.isConnected() && ssh.isAuthenticated()) {
                scp = new ScpClient(ssh);
                check = 0;
            }
        } else {
            check = params.connectionCheckInt != 0 ? params.createConnection() : params.connectionCheckInt;
        }
        if (check != 0) {
            logger.log(Level.INFO, "Get Firefox Profiles :: Connection Failure for serverType :::" + params.deployType);
            resultMap.put("Status", "Failure");
            String reason = I18N.getMsg("pki.browserDeployment.getFirefoxProfiles.failed.connectionfailure", params.serverName);
            if (check == 2) {
                reason = I18N.getMsg("pki.browserDeployment.getFirefoxProfiles.failed.loginfailure", params.serverName);
            }
            resultMap.put("Message", reason);
        } else {
            String profile_path = "";
            try {
                profile_path = PKIDeployClientCert.getInstance().get_firefoxProfileIni_path(params.deployType, params.serverName);
                ArrayList profilePaths = this.getAll_FFProfiles(params.deployType, profile_path, scp, ssh, false);
                HashMap profileNameVsPath = new HashMap();
                Iterator iter = profilePaths.iterator();
                while (iter.hasNext()) {
                    String path = (String)iter.next();
                    // Names are the map keys, so two profiles with the same name keep only the
                    // path seen later.
                    profileNameVsPath.put(PKIDeployClientCert.getInstance().getProfileNameGivenProfilePath(path, params.deployType), path);
                }
                resultMap.put("Status", "Success");
                resultMap.put("Message", I18N.getMsg("pki.browserDeployment.getFirefoxProfiles.success", new Object[0]));
                resultMap.put("profile_paths", profileNameVsPath);
            }
            catch (Exception ex) {
                resultMap.put("Status", "Failure");
                resultMap.put("Message", I18N.getMsg("pki.browserDeployment.getFirefoxProfiles.failed", new Object[0]));
                logger.log(Level.INFO, "Get Firefox Profiles :: Failed to fetch firefox profile for server :::" + params.serverName, ex);
            }
            if (ssh != null) {
                ssh.disconnect();
            }
            // closeConnection runs for every deploy type once the connection succeeded; the SSH
            // client, when present, is disconnected separately just above.
            params.closeConnection();
        }
        return resultMap;
    }

    /**
     * Publishes a domain validation file under the agent's web root: the content plus a newline
     * goes to <webroot>/.well-known/<validationFolder>/<filename>. The flow matches the
     * challenge-id overload, but the name and content come from the caller, and the staging file
     * is read and deleted through the PKISecurityUtil helpers. Returns true only after the copy;
     * the audit entry is written after the try in both outcomes.
     */
    public boolean pushChallengeFile(String domain, String filename, String content, String validationFolder, String agentId, String userName) throws Exception {
        boolean status = false;
        FileOutputStream fileout = null;
        HashMap auditMap = new HashMap();
        auditMap.put("userName", userName);
        String key_params = "";
        String reason = "letsencrypt.pushchallengefile.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.SSLSTORE_PUSH_CHALLENGEFILE;
        String scptemp = SSHConnectionUtil.getFileNameForSCP("");
        try {
            String path = AgentUtil.getInstance().getWebRootPath(domain, agentId);
            // The web root and the validation folder each pass through checkMatchesRCEPatternLinux
            // before the mkdir -p command is built.
            String directory = "mkdir -p " + PKISecurityImpl.checkMatchesRCEPatternLinux(path)+ "/.well-known/" + PKISecurityImpl.checkMatchesRCEPatternLinux(validationFolder);
            ArrayList credentialList = AgentUtil.getInstance().getAgentCredentialList(agentId);
            // The first credential entry supplies host and port, and the whole list is passed to
            // SSHConnectionUtil for authentication.
            HashMap map = (HashMap) credentialList.get(0);
            String serverName = map.get("serverName").toString();
            int port = Integer.parseInt(map.get("port").toString());
            // key_params has two parts here, for example "example.org::web01".
            key_params = domain + "::" + serverName;
            SshClient ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(serverName, port, credentialList, false);
            if (ssh.isAuthenticated() && ssh.isConnected()) {
                logger.log(Level.INFO, "Authentication completed for :" + serverName);
                SshSession session = ssh.openSessionChannel();
                logger.log(Level.INFO, "Comand Execution at a time of pushChallengeFile :" + directory);
                session.executeCommand(directory);
                File fileHome = new File(PKIServerUtil.server_home + PKIServerUtil.FS + "Reports");
                if (!fileHome.exists()) {
                    fileHome.mkdirs();
                }
                String fileName = fileHome.getAbsolutePath() + PKIServerUtil.FS + filename;
                File file = new File(fileName);
                fileout = PKISecurityUtil.getFileOutputStream_PKISecured(file, false);
                content = content + "\n";
                byte[] contentInBytes = content.getBytes();
                fileout.write(contentInBytes);
                fileout.close();
                InputStream is = PKISecurityUtil.getFileInputStream_PKISecured(file);
                ScpClient scp = new ScpClient(ssh);
                // The remote target repeats the directory used for mkdir, with the file name
                // checked the same way.
                scp.put(is, file.length(), scptemp, PKISecurityImpl.checkMatchesRCEPatternLinux(path) + "/.well-known/" + validationFolder + "/" + PKISecurityImpl.checkMatchesRCEPatternLinux(filename));
                is.close();
                PKISecurityUtil.deleteFile_PKISecured(file);
                session.close();
                ssh.disconnect();
                reason = "letsencrypt.pushchallengefile.success";
                status = true;
            } else {
                if (!ssh.isConnected()) {
                    reason = "letsencrypt.pushchallengefile.connectionfail";
                } else {
                    reason = "letsencrypt.pushchallengefile.authenticationfail";
                }
                status = false;
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSLStoreDeploy pushChallengeFIle:",ex);
            status = false;
        }
        finally {
            if (fileout != null) {
                fileout.close();
            }
            PKIServerUtil.deleteFileIfExists(scptemp);
        }
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        auditMap.put("operation", operation);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return status;
    }

    /**
     * Returns keyName, privateKey, publicKey, passPhrase and keyType for one SSH key; all five are
     * empty strings when no row matches. With userId 0 the key's own stored columns are used.
     * Otherwise the key must be mapped to that user, the private key comes from the backup version
     * the mapping points to, and the public key is rebuilt from it. An exception leaves the map
     * empty.
     */
    public static HashMap getPrivKeyString(long keyId, long userId) {
        HashMap map = new HashMap();
        String privKey = "";
        String pubKey = "";
        String keyName = "";
        String passPhrase = "";
        String keyType = "";
        try {
            Persistence persistence = PKILookupUtil.getPersistence();
            SelectQueryImpl query = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEY"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE"));
            Criteria keyCrit = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL);
            // The inner joins require both a backup row and a mapping row. The criteria are then
            // replaced so that they filter on the mapping's key id and user.
            if (userId != 0L) {
                query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHKeyBackup", new String[]{"PRIVATEKEYID"}, new String[]{"KEYID"}, Join.INNER_JOIN));
                query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHPrivPubMappings", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.INNER_JOIN));
                query.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
                query.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
                query.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
                query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
                query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
                query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
                query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "VERSION_ID"));
                keyCrit = new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL);
                Criteria versionCrit = new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userId, QueryConstants.EQUAL);
                keyCrit = keyCrit.and(versionCrit);
            }
            query.setCriteria(keyCrit);
            DataObject dobj = persistence.get(query);
            if (!dobj.isEmpty()) {
                keyName = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "KEYNAME");
                // Mapping rows appear only in the joined per-user query, so this test tells the
                // two query shapes apart.
                if (dobj.containsTable("PKI_SSHPrivPubMappings")) {
                    // VERSION_ID from the first mapping row selects the matching backup row, so
                    // the user receives the private key version assigned to them.
                    long versionId = (Long) dobj.getFirstValue("PKI_SSHPrivPubMappings", "VERSION_ID");
                    Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, QueryConstants.EQUAL);
                    privKey = KMPMgmtUtil.decryptKey(dobj.getValue("PKI_SSHKeyBackup", "PRIVATEKEY", verCrit));
                    passPhrase = KMPMgmtUtil.decryptPassword((String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
                    keyType = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE");
                    String comment = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "COMMENTS");
                    // The public key is derived from the decrypted private key, its passphrase and
                    // the stored comment, rather than read from storage.
                    pubKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privKey, passPhrase, comment);
                } else {
                    privKey = KMPMgmtUtil.decryptKey(dobj.getFirstValue("PKI_SSHPrivPubKeys", "PRIVATEKEY"));
                    // In the unjoined case the public key is stored encrypted and is decrypted
                    // with decryptPassword, not rebuilt.
                    pubKey = KMPMgmtUtil.decryptPassword((String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "PUBLICKEY"));
                    passPhrase = KMPMgmtUtil.decryptPassword((String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
                    keyType = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE");
                }
            }
            map.put("keyName", keyName);
            map.put("privateKey", privKey);
            map.put("publicKey", pubKey);
            map.put("passPhrase", passPhrase);
            map.put("keyType", keyType);
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting private key to export:", ex);
        }
        return map;
    }

    /**
     * Lists the keys mapped to user_id: one map per mapping row, holding keyName, privateKey,
     * publicKey and passPhrase but no keyType. For each row the key's columns are found by
     * PRIVATEKEYID and the private key by the mapping's VERSION_ID, and then the public key is
     * rebuilt. A further restriction from SSHUtil.getUserOwnedKeys is added when that call returns
     * one. An exception stops the walk and returns the keys collected so far.
     */
    public static ArrayList getPrivKeyStringForAllKeysAssociatedToUser(long user_id) {
        ArrayList keylist = new ArrayList();
        String privKey = "";
        String pubKey = "";
        String keyName = "";
        String passPhrase = "";
        try {
            Persistence persistence = PKILookupUtil.getPersistence();
            SelectQueryImpl query = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEY"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "VERSION_ID"));
            query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHKeyBackup", new String[]{"PRIVATEKEYID"}, new String[]{"KEYID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHPrivPubMappings", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), user_id, QueryConstants.EQUAL);
            Criteria keycriteria = SSHUtil.getInstance().getUserOwnedKeys();
            if (keycriteria != null) {
                criteria = criteria.and(keycriteria);
            }
            query.setCriteria(criteria);
            DataObject dobj = persistence.get(query);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_SSHPrivPubMappings");
                while (itr.hasNext()) {
                    HashMap map = new HashMap();
                    Row row = (Row) itr.next();
                    long key_id = (Long) row.get("PRIVATEKEYID");
                    long versionId = (Long) row.get("VERSION_ID");
                    // The key's columns are looked up inside the fetched DataObject by key id,
                    // because the mapping row carries only ids.
                    keyName = (String) dobj.getValue("PKI_SSHPrivPubKeys", "KEYNAME", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), key_id, QueryConstants.EQUAL));
                    Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, QueryConstants.EQUAL);
                    privKey = KMPMgmtUtil.decryptKey(dobj.getValue("PKI_SSHKeyBackup", "PRIVATEKEY", verCrit));
                    passPhrase = KMPMgmtUtil.decryptPassword((String) dobj.getValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), key_id, QueryConstants.EQUAL)));
                    String comment = (String) dobj.getValue("PKI_SSHPrivPubKeys", "COMMENTS", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), key_id, QueryConstants.EQUAL));
                    pubKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privKey, passPhrase, comment);
                    map.put("keyName", keyName);
                    map.put("privateKey", privKey);
                    map.put("publicKey", pubKey);
                    map.put("passPhrase", passPhrase);
                    keylist.add(map);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting private key to export:", ex);
        }
        return keylist;
    }

    /**
     * Sends an SSH key as a text download and audits it. key "Private" gives the private key plus
     * a line separator in a .ppk file; "Public" gives the public key alone in a .pub file; the
     * match ignores case. Any other value gives empty content in a .ppk file with the generic
     * reason. For a user-bound key the resource user name is prefixed, for example
     * root_<key>_<timestamp>.pub.
     */
    public static void exportKeyFile(ApiRequestParams params, HashMap auditMap, long keyId, long userId, String key) throws Exception 
    {
        String fileName = "";
        String reason = "sshkey.export.success";
        String password = null;
        password = PKIReportsUtil.getInstance().getExportFilePassword(PKIApiAuthentication.getInstance().getLoginName(), false);
        if (userId != 0L) {
            String user_name = "";
            try {
                user_name = SSHConnectionUtil.getInstance().getResourceUserName(userId);
            }
            catch (Exception ex) {
                logger.log(Level.INFO, "Exception while getting userName for userid:", ex);
            }
            // If the user name lookup fails, the prefix is just "_".
            fileName = user_name + "_";
        }
        HashMap keyMap = getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        String keyName = (String) keyMap.get("keyName");
        String newline = System.getProperty("line.separator");
        Boolean isPrivate = key.equalsIgnoreCase("Private");
        Boolean isPublic = key.equalsIgnoreCase("Public");
        String str = "";
        // The private part comes first, followed by the platform line separator, so a public key
        // appended after it would start on a new line.
        str = isPrivate != false ? privateKey + newline : "";
        if (publicKey != null && isPublic != false) {
            str = str + publicKey;
        }
        reason = isPublic != false ? "sshkey.public.export.success" : (isPrivate != false ? "sshkey.private.export.success" : reason);
        Date today = Calendar.getInstance().getTime();
        // The pattern uses the server's default locale, so the month abbreviation follows that
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy-HH:mm");
        String datenewformat = formatter.format(today);
        // The key name is cleaned for file use by removeUnwantedSpecialCharInFileName, while the
        // audit records the raw name.
        String keyNameForFile = PKIServerUtil.getInstance().removeUnwantedSpecialCharInFileName(keyName);
        if (publicKey != null && isPublic != false) {
            fileName = fileName + keyNameForFile + "_" + datenewformat + ".pub";
        } else {
            fileName = fileName + keyNameForFile + "_" + datenewformat + ".ppk";
        }
        auditMap.put("key_params", keyName);
        File file = PKIServerUtil.createTextFile(fileName, str);
        PKIServerUtil.textFileDownload(params, fileName, file);
        auditMap.put("reason", reason);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

    /**
     * Older export that writes the private key, a line separator and, when present, the public key
     * into one .ppk file. The key name is cleaned only by turning commas and spaces into
     * underscores, so "web key,2" becomes web_key_2, and that cleaned name is also what the audit
     * records.
     */
    public static void exportKeyFile(ApiRequestParams params, HashMap auditMap, long keyId, long userId) throws IOException {
        String fileName = "";
        String password = null;
        password = PKIReportsUtil.getInstance().getExportFilePassword(PKIApiAuthentication.getInstance().getLoginName(), false);
        if (userId != 0L) {
            String user_name = "";
            try {
                user_name = SSHConnectionUtil.getInstance().getResourceUserName(userId);
            }
            catch (Exception ex) {
                logger.log(Level.INFO, "Exception while getting userName for userid:", ex);
            }
            fileName = user_name + "_";
        }
        HashMap keyMap = getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        String keyName = (String) keyMap.get("keyName");
        keyName = keyName.replace(",", "_");
        keyName = keyName.replace(" ", "_");
        String newline = System.getProperty("line.separator");
        String str = privateKey + newline;
        if (publicKey != null) {
            str = str + publicKey;
        }
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy-HH:mm");
        String datenewformat = formatter.format(today);
        fileName = fileName + keyName + "_" + datenewformat + ".ppk";
        auditMap.put("key_params", keyName);
        File file = PKIServerUtil.createTextFile(fileName, str);
        PKIServerUtil.textFileDownload(params, fileName, file);
        auditMap.put("reason", "sshkey.export.success");
        AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

    /**
     * Lists candidate certificate file names in one remote directory for the user to choose from.
     * It returns Status ("Failed" unless files are found), Message and CertificateFiles. lbType
     * selects the listing command; lbType 3 and 4 skip the SSH listing and return the failure map.
     * One audit entry is written unless an exception reaches the catch.
     */
    public HashMap discoverCertificatesListFromLinuxBasedDevices(String machineName, String userName, String pwd, String path, int port, boolean isPassword, String keyContent, String key_passphrase, int devType, int lbType, boolean byPassProxy,boolean citrixvaultcheck,String loginName) throws Exception {
        HashMap auditMap = new HashMap();
        // devType 0 is audited as a load balancer listing; any other value as a Linux listing.
        PKIOperations.AuditTypes operation = devType == 0 ? PKIOperations.AuditTypes.LB_FILESLIST : PKIOperations.AuditTypes.LINUX_FILESLIST;
        String auditMsg = I18N.getMsg("pki.audit.linuxfileslist.failed", path, machineName);
        auditMap.put("operation", operation);
        auditMap.put("userName", loginName);
        auditMap.put("reason", auditMsg);
        HashMap map = new HashMap();
        map.put("Status", "Failed");
        try {
            if (lbType != 3 && lbType != 4) {
                // A target counts as local when its name is empty, is localhost, or resolves to
                // this server's IP. Listing a path under the product's own home is then refused.
                // The comparison uses the canonical, lowercased path, so ../ segments and letter
                // case do not change the result.
                boolean isLocalHost = machineName == null || machineName.equals("") || PKIDiscoverLocalCA.getInstance().getLocalIPAddress().equals(SSLDiscovery.getInstance().getIpAddress(machineName)) || machineName.equalsIgnoreCase("localhost");
                if (isLocalHost && new File(path).getCanonicalPath().toLowerCase().startsWith(PKIServerUtil.server_home.toLowerCase())) {
                    map.put("Message", I18N.getMsg("pki.discovery.discoveryfromProductHomeIsnotAllowed", PKIServerUtil.productName));
                    auditMsg = I18N.getMsg("pki.discovery.discoveryfromProductHomeIsnotAllowed", PKIServerUtil.productName);
                } else {
                    ArrayList credentialList = null;
                    // Password or key credentials are built, depending on isPassword; the key form
                    // also carries the key passphrase.
                    credentialList = isPassword ? SSHConnectionUtil.generateCredentialList(userName, pwd) : SSHConnectionUtil.generateCredentialList(userName, keyContent, key_passphrase);
                    String listPath = PKISecurityImpl.checkMatchesRCEPatternLinux(path);
                    SshClient ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(machineName, port, credentialList, true);
                    if (ssh.isConnected() && ssh.isAuthenticated()) {
                        // ls -p marks folders with a trailing slash and grep -v / removes them.
                        // lbType 1 sends the listing through run /util unix-ls with no grep, and
                        // lbType 2 through shell with the same grep.
                        String command = "ls -p " + listPath + " | grep -v /";
                        if (lbType == 1) {
                            command = "run /util unix-ls -p " + listPath;
                        } else if (lbType == 2) {
                            command = "shell ls -p " + listPath + " | grep -v /";
                        }
                        SshSession sshsession = ssh.openSessionChannel();
                        sshsession.executeCommand(command);
                        InputStream in = sshsession.getInputStream();
                        // The whole standard output is read once the command ends, then split into
                        // one name per line.
                        String result = IOUtils.toString(in, "UTF-8");
                        String[] files = result.trim().split("\n");
                        ArrayList fileList = new ArrayList();
                        for (int i = 0; i < files.length; ++i) {
                            String f = files[i].trim();
                            // Each line must consist only of characters from this allow-list,
                            // which includes non-ASCII letters and whitespace. Lines with any
                            // other character, such as < or >, are logged and dropped.
                            if (!Pattern.matches("^[0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\[\\{\\]\\}\\\\\\|\\;\\`\\~\\#\\%\\^\\\\*\\(\\)\\+\\=\"&\\P{InBasicLatin}\\s]+$", f)) {
                                logger.log(Level.INFO, "Vulnerable FileName found,and rejected in discovery::" + f);
                                continue;
                            }
                            // Blank lines and a line that reads done are skipped. The names that
                            // are kept are HTML-encoded before they go back in the result.
                            if (f.equals("") || f.equalsIgnoreCase("done")) continue;
                            fileList.add(IAMEncoder.encodeHTML(f));
                        }
                        if (fileList.size() > 0) {
                            map.put("Status", "Success");
                            map.put("CertificateFiles", fileList);
                            auditMsg = I18N.getMsg("pki.audit.windowsfileslist.success", path, machineName);
                        } else {
                            in = sshsession.getStderrInputStream();
                            result = IOUtils.toString(in, "UTF-8");
                            logger.log(Level.INFO, "List Command Exceution failed :" + result);
                            if (result.contains("Permission denied")) {
                                map.put("Message", I18N.getMsg("pki.discovery.ms.ca.access.denied", new Object[0]));
                                auditMsg = I18N.getMsg("pki.discovery.audit.lb.access.denied", path, machineName);
                            } else if (result.contains("No such file or directory")) {
                                map.put("Message", I18N.getMsg("pki.discovery.directory.not.available", new Object[0]));
                                auditMsg = I18N.getMsg("pki.discovery.lbaudit.directory.not.available", path, machineName);
                            } else {
                                map.put("Message", I18N.getMsg("pki.discovery.no.certificate.available", new Object[0]));
                                // The exec channel gave no output; run the listing again through an interactive shell
                                Shell shell = new Shell(ssh);
                                // Starts bash in an interactive shell, types the listing command
                                // and throws away the first line read. The remaining lines up to
                                // the end of the stream are filtered the same way but are not
                                // HTML-encoded.
                                ShellProcess shellProcess = shell.executeCommand("bash");
                                ShellProcessController shellProcessController = new ShellProcessController(shellProcess);
                                shellProcessController.typeAndReturn(command);
                                shellProcessController.readLine();
                                logger.log(Level.INFO, "Has Shell Process :" + shellProcess.hasSucceeded());
                                shell.close();
                                result = "";
                                String line;
                                while ((line = shellProcessController.readLine()) != null) {
                                    if (!Pattern.matches("^[0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\[\\{\\]\\}\\\\\\|\\;\\`\\~\\#\\%\\^\\\\*\\(\\)\\+\\=\"&\\P{InBasicLatin}\\s]+$", line)) {
                                        logger.log(Level.INFO, "Vulnerable FileName found,and rejected in discovery::" + line);
                                        continue;
                                    }
                                    fileList.add(line);
                                    result = result + line + "\n";
                                }
                                if (result.contains("Permission denied")) {
                                    map.put("Message", I18N.getMsg("pki.discovery.ms.ca.access.denied", new Object[0]));
                                    auditMsg = I18N.getMsg("pki.discovery.audit.lb.access.denied", path, machineName);
                                } else if (result.contains("No such file or directory")) {
                                    map.put("Message", I18N.getMsg("pki.discovery.directory.not.available", new Object[0]));
                                    auditMsg = I18N.getMsg("pki.discovery.lbaudit.directory.not.available", path, machineName);
                                } else if (fileList.size() > 0) {
                                    // The last collected line is dropped before the list is
                                    // returned as a success.
                                    fileList.remove(fileList.size() - 1);
                                    map.put("Status", "Success");
                                    map.put("CertificateFiles", fileList);
                                    auditMsg = I18N.getMsg("pki.audit.windowsfileslist.success", path, machineName);
                                }
                            }
                        }
                        sshsession.close();
                        ssh.disconnect();
                    } else if (!ssh.isAuthenticated()) {
                        map.put("Message", I18N.getMsg("pki.sshkeys.CreateAndDeploy.SSHkeyAuthenticationFailed", userName, machineName));
                        auditMsg = I18N.getMsg("pki.sshkeys.CreateAndDeploy.SSHkeyAuthenticationFailed", userName, machineName);
                    } else {
                        map.put("Message", I18N.getMsg("pki.discovery.directory.failed", new Object[0]));
                        auditMsg = I18N.getMsg("pki.audit.linuxfileslist.failed", path, machineName);
                    }
                }
            }
            // Runs on every path that does not throw, including the lbType 3 and 4 skip, with the
            // last audit message chosen.
            auditMap.put("reason", auditMsg);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception in discoverCertificatesListFromLinuxBasedDevices :", ex);
            // An exception leaves Status "Failed" and sets a generic failure message naming the
            // machine; no audit is written in this case.
            map.put("Message", I18N.getMsg("pki.ssl.deploy.failure1", machineName));
        }
        return map;
    }

    /**
     * Validates access, settles the file list, opens a discovery audit and queues the background
     * task. It returns Success as soon as the task is queued, so results arrive later through the
     * discovery audit. Each early failure goes through flushAndReturnStatusMap. On success the SSH
     * client stays open, because the background task uses it and disconnects it.
     */
    public HashMap startPKILinuxPathDiscovery(PKILinuxPathSSLDiscovery disc,String loginName) throws Exception {
        SshClient ssh = null;
        // sessionid is null here and is passed on unchanged to the file listing and the tasks.
        String sessionid = null;
        // lbType 4 works without SSH, so ssh stays null for it.
        if (disc.lbType != 4) {
            ArrayList credentList = disc.getSSHClientAuthenticationCrentialList();
            ssh = SSHConnectionUtil.getInstance().getSSHClientWithAuthentication(disc.machineName, disc.port, credentList, true);
            if (ssh == null) {
                String message = I18N.getMsg("pki.ssl.deploy.failure1", disc.machineName);
                return this.flushAndReturnStatusMap(disc, false, message);
            }
            if (!ssh.isConnected() || !ssh.isAuthenticated()) {
                // An unauthenticated client gets the credential message; a client that is
                // authenticated but not connected gets the generic directory failure.
                String message = !ssh.isAuthenticated() ? I18N.getMsg("pki.sshkeys.CreateAndDeploy.SSHkeyAuthenticationFailed", disc.userName, disc.machineName) : I18N.getMsg("pki.discovery.directory.failed", new Object[0]);
                return this.flushAndReturnStatusMap(disc, false, message);
            }
        }
        // The product-home guard applies to lbType 0 and 1 only.
        if (disc.lbType == 0 || disc.lbType == 1) {
            boolean isLocalHost = disc.machineName == null || disc.machineName.equals("") || PKIDiscoverLocalCA.getInstance().getLocalIPAddress().equals(SSLDiscovery.getInstance().getIpAddress(disc.machineName)) || disc.machineName.equalsIgnoreCase("localhost");
            if (isLocalHost && new File(disc.path).getCanonicalPath().toLowerCase().startsWith(PKIServerUtil.server_home.toLowerCase())) {
                String message = I18N.getMsg("pki.discovery.discoveryfromProductHomeIsnotAllowed", PKIServerUtil.productName);
                if (ssh != null) {
                    ssh.disconnect();
                }
                return this.flushAndReturnStatusMap(disc, false, message);
            }
        }
        if (disc.lbType == 1) {
            try {
                // sw_vers is a macOS command. Output containing MACOS moves lbType 1 to 2;
                // otherwise it stays 1, and an exception leaves it unchanged.
                String result = this.getSSHSessionCommandExecutionResult("sw_vers", ssh);
                logger.log(Level.INFO, "FINDING  LINUX/MAC with result:" + result);
                disc.lbType = result != null && result.toUpperCase().contains("MACOS") ? 2 : 1;
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception in confirming mac/linux version", e);
            }
            logger.log(Level.INFO, "Linux Discovery:::: OsType:" + disc.lbType);
        }
        // Audit label: osType 0 gives LBDiscovery, 1 gives Linux, anything else Mac, each with a
        // _Redisc variant for rediscovery.
        String discoveryTypeDisplay = disc.osType == 0 ? (!disc.isRediscovery ? "LBDiscovery" : "LB_Redisc") : (disc.osType == 1 ? (!disc.isRediscovery ? "Linux" : "Linux_Redisc") : (!disc.isRediscovery ? "Mac" : "Mac_Redisc"));
        // Files chosen up front are used as given; otherwise the directory is listed now, over the
        // connection opened above.
        disc.selectedFiles = disc.selectedFiles.isEmpty() ? this.getFilesListFromLinuxDevice(disc, ssh, sessionid) : disc.selectedFiles;
        if (disc.selectedFiles.isEmpty()) {
            if (ssh != null) {
                ssh.disconnect();
            }
            return this.flushAndReturnStatusMap(disc, false, I18N.getMsg("pki.discovery.directory.failed", new Object[0]));
        }
        logger.log(Level.INFO, "LINUX_DISCOVERY::: GOING to get " + disc.selectedFiles.size() + " no.of certificates");
        // The audit id is assigned only here, so status messages from earlier failures are not
        // attached to any audit (see flushAndReturnStatusMap).
        disc.discoveryAuditId = ScheduleAudit.getInstance().setPKIDiscoveryAuditDetails(disc.machineName + " (" + disc.path + ")", discoveryTypeDisplay, false,loginName);
        disc.setStatus(I18N.getMsg("pki.discovery.sslOperationstarted", new Object[0]));
        // An inner-class instance bound to this PKILinuxUtil. It carries the open client, which
        // the batches share.
        PKISSLDiscoveryTask_Linux linDiscoveryTask = this.new PKISSLDiscoveryTask_Linux(disc, ssh, sessionid,loginName);
        KmpTaskThreadMgmt.doKmpRunTimeDiscoveryScheduledTasks(linDiscoveryTask);
        logger.log(Level.INFO, "LINUX_DISCOVERY::: Discoveryaudit id set with value::::" + disc.discoveryAuditId);
        HashMap map = new HashMap();
        map.put("Status", "Success");
        map.put("Message", I18N.getMsg("pki.discovery.sslOperationstarted", new Object[0]));
        return map;
    }

    /**
     * Returns the file names to read. lbType 3 asks the device's vault interface or its REST
     * interface, depending on citrixvaultcheck; lbType 4 asks its REST interface; other types list
     * the directory over SSH. A REST failure writes a status message to disc and returns an empty
     * list. SSH-side exceptions are logged and rethrown.
     */
    private ArrayList<String> getFilesListFromLinuxDevice(PKILinuxPathSSLDiscovery disc, SshClient ssh, String sessionid) throws Exception {
        ScpClient scp = new ScpClient(ssh);
        ArrayList fileList = new ArrayList();
        try {
            HashMap map;
            String status;
            if (disc.lbType == 3 && disc.citrixvaultcheck) {
                map = disc.citrixVaultData(sessionid);
                status = (String)map.get("Status");
                if (!status.equalsIgnoreCase("Success")) {
                    String message = (String)map.get("Message");
                    message = I18N.getMsg("citrix.pki.audit.windowsfileslist.failed", disc.path, disc.machineName, message);
                    disc.setStatus(message);
                    return fileList;
                }
                fileList = (ArrayList<String>)map.get("CertificateFiles");
                return fileList;
            }
            if (disc.lbType == 3 && !disc.citrixvaultcheck) {
                map = disc.citrixRESTAPIGetFileNames(sessionid);
                status = (String)map.get("Status");
                if (!status.equalsIgnoreCase("Success")) {
                    String message = (String)map.get("Message");
                    message = I18N.getMsg("citrix.pki.audit.windowsfileslist.failed", disc.path, disc.machineName, message);
                    disc.setStatus(message);
                    return fileList;
                }
                fileList = (ArrayList<String>)map.get("CertificateFiles");
                return fileList;
            }
            if (disc.lbType == 4) {
                map = disc.fortigateRESTAPIGetFileNames();
                status = (String)map.get("Status");
                if (!status.equalsIgnoreCase("Success")) {
                    String message = (String)map.get("Message");
                    message = I18N.getMsg("citrix.pki.audit.windowsfileslist.failed", disc.path, disc.machineName, message);
                    disc.setStatus(message);
                    return fileList;
                }
                fileList = (ArrayList<String>)map.get("CertificateFiles");
                return fileList;
            }
            scp = new ScpClient(ssh);
            // Same command choice as the interactive listing: lbType 1 and 2 use prefixed forms,
            // and the other types use ls -p with grep -v /.
            String command = "ls -p " + PKISecurityImpl.checkMatchesRCEPatternLinux(disc.path) + " | grep -v /";
            if (disc.lbType == 1) {
                command = "run /util unix-ls -p " + PKISecurityImpl.checkMatchesRCEPatternLinux(disc.path);
            }
            if (disc.lbType == 2) {
                command = "shell ls -p " + PKISecurityImpl.checkMatchesRCEPatternLinux(disc.path) + " | grep -v /";
            }
            SshSession sshsession = ssh.openSessionChannel();
            // The same sw_vers probe as in startPKILinuxPathDiscovery, but keyed on osType. It
            // runs on a separate session before the listing command.
            if (disc.osType == 1) {
                try {
                    String osResult = this.getSSHSessionCommandExecutionResult("sw_vers", ssh);
                    logger.log(Level.INFO, "FINDING  LINUX/MAC with result:" + osResult);
                    disc.osType = osResult != null && osResult.toUpperCase().contains("MACOS") ? 2 : 1;
                }
                catch (Exception e) {
                    logger.log(Level.INFO, "Exception in confirming mac/linux version", e);
                }
                logger.log(Level.INFO, "Linux Discovery:::: OsType:" + disc.osType);
            }
            InputStream in = null;
            sshsession.executeCommand(command);
            in = sshsession.getInputStream();
            String result = IOUtils.toString(in, "UTF-8");
            String[] files = result.trim().split("\n");
            for (int i = 0; i < files.length; ++i) {
                String f = files[i].trim();
                if (!Pattern.matches("^[0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\[\\{\\]\\}\\\\\\|\\;\\`\\~\\#\\%\\^\\\\*\\(\\)\\+\\=\"&\\P{InBasicLatin}\\s]+$", f)) {
                    logger.log(Level.INFO, "Vulnerable FileName found,and rejected in discovery::" + f);
                    continue;
                }
                // Names with a trailing slash, blank lines and done are skipped. Unlike the list
                // shown to users, names are not HTML-encoded, because they are used to fetch the
                // files.
                if (f.equals("") || f.endsWith("/") || f.equalsIgnoreCase("done")) continue;
                fileList.add(f);
            }
            logger.log(Level.INFO, "Linux Discovery:::  Found files count:" + fileList.size());
            return fileList;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting FilesList", e);
            throw e;
        }
    }

    /**
     * Ends a discovery attempt. It sets the status text only when an audit id exists (-1 means
     * none yet), flushes disc in every case, and returns a Status/Message map with "Success" or
     * "Failed".
     */
    private HashMap flushAndReturnStatusMap(PKILinuxPathSSLDiscovery disc, boolean status, String message) {
        if (disc.discoveryAuditId != -1L) {
            disc.setStatus(message);
        }
        disc.flush();
        HashMap map = new HashMap();
        map.put("Status", status ? "Success" : "Failed");
        map.put("Message", message);
        return map;
    }

    /**
     * Polling helper whose monitor the outer task waits on. It stores a task map but checks the
     * map passed to isAllThreadCompleted.
     */
    public class PKILinuxPathSSLDiscoveryWaiter {
        public HashMap taskMap = null;

        public PKILinuxPathSSLDiscoveryWaiter(HashMap taskMap) {
            this.taskMap = taskMap;
        }

        /**
         * Counts the tasks whose isCompleted flag is set. Returns true once the count equals the
         * map size, which for an empty map is immediate.
         */
        public synchronized boolean isAllThreadCompleted(HashMap taskMap) {
            int completedCount = 0;
            Iterator it = taskMap.keySet().iterator();
            while (it.hasNext()) {
                String threadName = (String)it.next();
                LinuxPathDiscoveryTask task = (LinuxPathDiscoveryTask)taskMap.get(threadName);
                if (!task.isCompleted) continue;
                ++completedCount;
            }
            return completedCount == taskMap.size();
        }
    }

    /**
     * Background driver of one discovery. It splits selectedFiles into batch tasks and waits for
     * them. It then writes SSL groups, certificate mappings, keystore files and the closing audit
     * to the database and, for scheduled runs, mails the report.
     */
    public class PKISSLDiscoveryTask_Linux
    implements Runnable,
    Serializable {
        PKILinuxPathSSLDiscovery disc = null;
        SshClient ssh = null;
        String sessionid = null;
        private String organizationId;
        private String isMSPUser;
        private String isMSPAdmin;
        private String sessionSSO;  
        private String loginName;  

        /**
         * Runs on the request thread, so it captures the thread-local organization, the MSP flags
         * and the SSO session id, which run() restores on the worker thread.
         */
        PKISSLDiscoveryTask_Linux(PKILinuxPathSSLDiscovery disc, SshClient ssh, String sessionid,String loginName) {
            this.loginName=loginName;
            this.disc = disc;
            this.sessionid = sessionid;
            this.ssh = ssh;
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
                this.isMSPUser = PMPThreadLocal.getIsMSPUser();      
                this.isMSPAdmin  = PMPThreadLocal.getIsMSPAdmin();          
            }
            if (!PKIClientUtil.isKMP) {
                this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
            }
        }

        /**
         * Restores the captured context before any database work, so that organization filtering
         * matches the user who started the discovery, then queues the batches, waits and persists
         * the results.
         */
        @Override
        public void run() {
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                PMPThreadLocal.setIsClientCall("true");
                PMPThreadLocal.setSkipOrganizationFilter("false"); 
                PMPThreadLocal.setOrganization(this.organizationId);
                PMPThreadLocal.setIsMSPUser(this.isMSPUser);
                PMPThreadLocal.setIsMSPAdmin(this.isMSPAdmin);
            }
            if (!PKIClientUtil.isKMP) {
                PassTrixFilter.sessionIDSSOFromCookie.set(this.sessionSSO);
            }
            int size = this.disc.selectedFiles.size();
            HashMap taskMap = new HashMap();
            try {
                // Large file lists are split into batches of 100, each read by its own task
                if (size > 100) {
                    int endIndex = 0;
                    int index = 0;
                    // Batches cover [0,100), [100,200) and so on. For 250 files that gives three
                    // tasks of 100, 100 and 50 files, named LINUX_PATH_DISC_TASK_<auditId>__0 to
                    // __2.
                    for (int i = 0; i < size && endIndex < size; i += 100) {
                        String threadName = "LINUX_PATH_DISC_TASK_" + this.disc.discoveryAuditId + "__" + index;
                        ++index;
                        ArrayList subList = new ArrayList();
                        endIndex = size > endIndex + 100 ? endIndex + 100 : size;
                        // subList is a view of the shared list, so each batch copies its range
                        // into its own list before handing it off.
                        subList.addAll(this.disc.selectedFiles.subList(i, endIndex));
                        logger.log(Level.INFO, "Created Discovery thread name:" + threadName + ". Files Count:" + subList.size() + " with files:" + subList);
                        LinuxPathDiscoveryTask task = PKILinuxUtil.this.new LinuxPathDiscoveryTask(this.disc, this.ssh, this.sessionid, subList, threadName,this.loginName);
                        taskMap.put(threadName, task);
                        KmpTaskThreadMgmt.doKmpRunTimeAgentDiscoveryScheduledTasks(task);
                    }
                } else {
                    logger.log(Level.INFO, "LINUX_DISCOVERY:::: Going to read " + size + " Files from path");
                    // Small lists give the shared selectedFiles list itself to a single task.
                    LinuxPathDiscoveryTask task = PKILinuxUtil.this.new LinuxPathDiscoveryTask(this.disc, this.ssh, this.sessionid, this.disc.selectedFiles, "LINUX_PATH_DISC_TASK",this.loginName);
                    KmpTaskThreadMgmt.doKmpRunTimeAgentDiscoveryScheduledTasks(task);
                    taskMap.put("LINUX_PATH_DISC_TASK", task);
                }
            }
            catch (Exception exception) {
                logger.log(Level.INFO, "Exception while trying to execute the agentDiscoveryScheduler {0}", exception);
            }
            PKILinuxPathSSLDiscoveryWaiter waiter = PKILinuxUtil.this.new PKILinuxPathSSLDiscoveryWaiter(taskMap);
            int waiterCount = 0;
            // maxTimeout is compared with the number of wait rounds, each lasting up to one
            // second. 250 files give (2+10)*1000 = 12000 rounds; 100 or fewer give 5000.
            int maxTimeout = size > 100 ? (size / 100 + 10) * 1000 : 5000;
            logger.log(Level.INFO, "LINUX_PATH_DISC_TASK_::: MAX timeout set is ::" + maxTimeout);
            boolean isAllThreadCompleted = waiter.isAllThreadCompleted(taskMap);
            // The batch tasks do not call notify on this monitor, so completion is noticed only
            // when a one-second wait ends.
            synchronized (waiter) {
                while (!isAllThreadCompleted) {
                    if (++waiterCount > maxTimeout) {
                        logger.log(Level.INFO, "Timeout in collecting ssl files from path");
                        break;
                    }
                    try {
                        waiter.wait(1000L);
                    }
                    catch (InterruptedException ex) {
                        logger.log(Level.INFO, "LINUX_DISCOVERY:::: Operation interrupted");
                    }
                    isAllThreadCompleted = waiter.isAllThreadCompleted(taskMap);
                }
            }
            try {
                logger.log(Level.INFO, "Going to populate Certificate Files in DB");
                // The database writes run after the wait even when it timed out, using whatever
                // the batches had added to disc.
                ArrayList<Long> sslIdsList = AgentSSLDiscoveryUtil.getInstance().populateSSLGroups(this.disc);
                AgentSSLDiscoveryUtil.getInstance().addCertMapping(sslIdsList, "LINUX_PATH_ID", this.disc.pathInfoId, this.disc.sslIdsToFileNamesMapping, null);
                AgentSSLDiscoveryUtil.getInstance().addKeystoreFilesInDB(this.disc);
                AgentSSLDiscoveryUtil.getInstance().completeDiscoveryAudit(this.disc);
                ScheduleAudit.getInstance().setDiscoveryEndTimeDetail(this.disc.discoveryAuditId, System.currentTimeMillis());
                // Only scheduled discoveries mark the schedule audit SUCCESS, link it to this
                // discovery audit and send the PDF report mail.
                if (this.disc.scheduleId != null) {
                    HashMap<String, String> scheduleEmailFilterMap;
                    logger.log(Level.INFO, "Associated ScheduleId for this agentDiscovery with is:" + this.disc.scheduleId);
                    ScheduleAudit.getInstance().setPKIScheduleAuditStatus("SUCCESS", this.disc.scheduleAuditId);
                    ScheduleAudit.getInstance().setPKISchedulediscoveryAuditDetails(this.disc.scheduleAuditId, this.disc.discoveryAuditId);
                    // osType 0 is labelled LB in the mail, 1 Linux, and anything else Mac.
                    String discoveryType = this.disc.osType == 0 ? "LB" : (this.disc.osType == 1 ? "Linux" : "Mac");
                    scheduleEmailFilterMap = new HashMap<String, String>();
                    scheduleEmailFilterMap.put("DiscType", discoveryType);
                    scheduleEmailFilterMap.put("PATH", this.disc.path);
                    String machineNameDisplay = I18N.getMsg("pdf.server_name", new Object[0]) + " : " + this.disc.machineName;
                    scheduleEmailFilterMap.put("machineNameDisplay", machineNameDisplay);
                    // The selected file names are listed in the mail, one per line, only when
                    // files were chosen or this is a rediscovery.
                    if ((this.disc.isWithFileSelection || this.disc.isRediscovery) && !this.disc.selectedFiles.isEmpty()) {
                        StringBuffer sb = new StringBuffer("");
                        for (int i = 0; i < this.disc.selectedFiles.size(); ++i) {
                            sb.append(i == 0 ? "" : "\n").append((String)this.disc.selectedFiles.get(i));
                        }
                        scheduleEmailFilterMap.put("SelectedFiles", sb.toString());
                    }
                    EmailScheduleReportUtil.getInstance().sendMailWithPdfAttachment(this.disc.scheduleAuditId, this.disc.scheduleId, "discovery", null, scheduleEmailFilterMap,false,null);
                }
            }
            catch (Exception ex) {
                logger.log(Level.INFO, "LINUX_DISCOVERY:::: Exception  inpopulating data", ex);
            }
            finally {
                // The shared client is disconnected here, after every batch has finished or the
                // wait has run out.
                if (this.ssh != null) {
                    this.ssh.disconnect();
                }
                this.disc.flush();
                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.clearClientThreadSettings();
                }
            }
        }
    }

    /**
     * One batch of file reads. It shares disc and the SSH client with its sibling batches and
     * calls collectNewLinuxPathSSLObjects on the enclosing instance.
     */
    public class LinuxPathDiscoveryTask
    implements Runnable,
    Serializable {
        PKILinuxPathSSLDiscovery disc = null;
        SshClient ssh = null;
        String sessionid = null;
        public ArrayList<String> fileList = new ArrayList<String>();
        /**
         * volatile so that the waiting thread sees the update. It is set only when collection
         * returns without throwing, so a batch that throws stays incomplete until the waiter's
         * timeout.
         */
        public volatile boolean isCompleted = false;
        /**
         * Holds collectNewLinuxPathSSLObjects' result: true only when the whole list was walked.
         */
        public boolean isSuccess = false;
        public String threadName = null;
        private String organizationId;
        private String isMSPUser;
        private String isMSPAdmin;
        private String sessionSSO;
        private String loginName;

        /**
         * Like the outer task, it captures the thread-local context at construction. Batches are
         * built on the outer task's worker thread, after that thread's values were restored.
         */
        public LinuxPathDiscoveryTask(PKILinuxPathSSLDiscovery disc, SshClient ssh, String sessionid, ArrayList<String> filesList, String threadName,String loginName) {
            this.loginName=loginName;
            this.disc = disc;
            this.ssh = ssh;
            this.sessionid = sessionid;
            this.threadName = threadName;
            this.fileList = filesList;
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
                this.isMSPUser = PMPThreadLocal.getIsMSPUser();     
                this.isMSPAdmin  = PMPThreadLocal.getIsMSPAdmin();          
            }
            if (!PKIClientUtil.isKMP) {
                this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
            }
        }

        /**
         * Restores the captured context, collects its file list and records isSuccess. For MSP
         * setups the client thread settings are cleared in finally, while the SSO session value
         * stays set on the thread.
         */
        @Override
        public void run() {
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                PMPThreadLocal.setIsClientCall("true");
                PMPThreadLocal.setSkipOrganizationFilter("false"); 
                PMPThreadLocal.setOrganization(this.organizationId);
                PMPThreadLocal.setIsMSPUser(this.isMSPUser);
                PMPThreadLocal.setIsMSPAdmin(this.isMSPAdmin);
            }
            if (!PKIClientUtil.isKMP) {
                PassTrixFilter.sessionIDSSOFromCookie.set(this.sessionSSO);
            }
            try {
                logger.log(Level.INFO, "DISCOVERY_LINUX_TASK:::" + this.threadName + "  STARTED...");
                this.isSuccess = PKILinuxUtil.this.collectNewLinuxPathSSLObjects(this.disc, this.ssh, this.sessionid, this.fileList, this.threadName,this.loginName);
                logger.log(Level.INFO, "DISCOVERY_LINUX_TASK:::" + this.threadName + " FIISHED with status" + this.isSuccess);
                this.isCompleted = true;
            }
            catch (Exception e) {
                logger.log(Level.INFO, "DISCOVERY_LINUX_TASK::: Exception in collecting Linux SSLObjects", e);
            }
            finally {
                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.clearClientThreadSettings();
                }
            }
        }
    }

    /**
     * Starts a discovery for files the user picked. It stores the server path information first,
     * writes a start audit, and then builds disc with selectedFiles split on commas and
     * isWithFileSelection set. The audit id starts at -1 and is set by startPKILinuxPathDiscovery
     * once its checks pass.
     */
    public HashMap discoverCertificatesFromLinuxBasedDevices(String machineName, String userName, String pwd, String path, int port, boolean isPassword, String keyFileName, String keyContent, String key_passphrase, String selectedFiles, int devType, int lbType, Long scheduleId, String started_by, boolean byPassProxy,boolean citrixvaultcheck,String lbpasswordsservername,String loginName) throws Exception {
        Long pathInfoId = PKISSLDiscoveryUtil.getInstance().addLinuxServerPathInfo(devType, machineName, userName, port, !isPassword, pwd, keyFileName, keyContent, key_passphrase, path, null, lbType);
        long discoveryAuditId = -1L;
        try {
            String discoveryType = "";
            // devType 1 is labelled a shared path; any other value a load balancer.
            discoveryType = devType == 1 ? I18N.getMsg("pki.discovery.type.sharedpath", new Object[0]) : I18N.getMsg("pki.discovery.type.loadbalancer", new Object[0]);
            HashMap auditMap = new HashMap();
            auditMap.put("operation", PKIOperations.AuditTypes.SSL_DISCOVERY_AUDIT);
            auditMap.put("reason", "pki.loadbalancer.discoveryaudit");
            auditMap.put("key_params", discoveryType + "::" + machineName);
            auditMap.put("userName", started_by);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured in resource discovery audit in user:", ex);
            ex.printStackTrace();
        }
        PKILinuxPathSSLDiscovery disc = new PKILinuxPathSSLDiscovery(discoveryAuditId, pathInfoId, path, lbType, devType, UserManagementUtil.getInstance().getLoginID(started_by), started_by, byPassProxy,citrixvaultcheck,lbpasswordsservername);
        disc.setServerInfo(machineName, userName, pwd, keyContent, key_passphrase, port);
        // The comma-separated selection is split as it is, with no trimming;
        // collectNewLinuxPathSSLObjects trims each name before it reads the file.
        String[] filesList = selectedFiles.split(",");
        disc.selectedFiles = new ArrayList<String>(Arrays.asList(filesList));
        disc.isWithFileSelection = true;
        disc.scheduleId = scheduleId;
        return this.startPKILinuxPathDiscovery(disc,loginName);
    }

    /**
     * Builds a discovery of all files through PKILoadBalancerDiscoveryUtil, then starts it with
     * started_by as the login name.
     */
    public HashMap discoverAllCertificatesFromLBDevices(String machineName, String userName, String pwd, String path, int port, boolean isPassword, String keyFileName, String keyContent, String key_passphrase, String started_by, int devType, int lbType, HashMap rediscDetails, boolean byPassProxy,boolean citrixvaultcheck,String lbpasswordsservername) throws Exception {
        PKILinuxPathSSLDiscovery linuxPathSSLDiscovery = PKILoadBalancerDiscoveryUtil.getInstance().discoveryAllCertFromLinuxLBDevices(machineName, userName, pwd, path, port, isPassword, keyFileName, keyContent, key_passphrase, started_by, devType, lbType, rediscDetails, byPassProxy,citrixvaultcheck,lbpasswordsservername);
        return this.startPKILinuxPathDiscovery(linuxPathSSLDiscovery,started_by);
    }

    /**
     * Reads each file of one batch and records it in disc as a valid certificate or a classified
     * failure: 6 not found, 5 over the size limit or unparseable, 7 not a valid certificate.
     * Stores that need a password go to the encrypted list. Errors for a single file are caught
     * and the loop moves on. Returns true only when the whole list was walked, and flushes disc in
     * every case.
     */
    private boolean collectNewLinuxPathSSLObjects(PKILinuxPathSSLDiscovery disc, SshClient ssh, String sessionid, ArrayList<String> fileList, String threadName,String loginName) {
        ByteArrayInputStream in = null;
        String certvaultdetails = "";
        ArrayList vaultdata = new ArrayList();
        HashMap vaultmap = new HashMap();
        // The size limit is given in KB by pki.sharedPath.fileSizeLimit, with a default of 30,
        // which is 30 * 1024 = 30720 bytes. A file is rejected only when available() exceeds it.
        String fileSizeLimitInKB = System.getProperty("pki.sharedPath.fileSizeLimit", "30");
        long fileSizeLimit = Long.parseLong(fileSizeLimitInKB);
        boolean returnVal = false;
        HashMap certmap = new HashMap();
        try {
            // lbType 4 fetches a certificate map once per batch and hands it to each file fetch
            // below.
            if (disc.lbType == 4) {
                try {
                    certmap = disc.fortigateRESTAPIGetFileNames();
                    certmap = (HashMap)certmap.get("certmap");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for (int i = 0; i < fileList.size(); ++i) {
                in = null;
                vaultdata = new ArrayList();
                String fileName = fileList.get(i).trim();
                String auditMessage = null;
                logger.log(Level.INFO, "LINUX Discovery::" + threadName + " Getting file:" + fileName);
                // Source of the bytes: lbType 3 with the vault check fills vaultdata instead of a
                // stream; lbType 3 otherwise, and lbType 4, use device interfaces; all other types
                // copy disc.path/fileName over SCP.
                if (disc.lbType == 3 && disc.citrixvaultcheck) {

                    try {
                        vaultmap = disc.citrixVaultData(fileName, sessionid, false);
                        if (!vaultmap.isEmpty() && vaultmap != null && vaultmap.containsKey("name")) {
                            vaultmap.put("vaultdata", "true");
                            certvaultdetails = vaultmap.get("name").toString();
                            certvaultdetails = certvaultdetails + "," + vaultmap.get("serial");
                            // Vault dates are parsed in English as month day time year zone and
                            // rewritten as day-month-year. vaultdata then holds one text: name,
                            // serial, valid-from and valid-to, separated by commas.
                            SimpleDateFormat inputFormat = new SimpleDateFormat("MMM d HH:mm:ss yyyy z", Locale.ENGLISH);
                            Date date = inputFormat.parse(vaultmap.get("validfrom").toString());
                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                            certvaultdetails = certvaultdetails + "," + outputFormat.format(date);
                            date = inputFormat.parse(vaultmap.get("validto").toString());
                            outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                            certvaultdetails = certvaultdetails + "," + outputFormat.format(date);
                            vaultdata.add(certvaultdetails);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (disc.lbType == 3) {
                    try {
                        HashMap map = disc.getCitrixFileInputStream(fileName, sessionid);
                        in = (ByteArrayInputStream) map.get("InputStream");
                        auditMessage = (String) map.get("message");
                        auditMessage = I18N.getMsg("citrix.addcert.failed", new Object[]{fileName + "::" + auditMessage});
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "LINUX Discovery::" + threadName + " Unable to read CitrixLB file :" + fileName, e);
                    }
                } else if (disc.lbType == 4) {
                    try {
                        HashMap map = disc.fortigateFile(fileName, disc.byPassProxy, certmap);
                        in = (ByteArrayInputStream)map.get("InputStream");
                        auditMessage = (String)map.get("message");
                        auditMessage = I18N.getMsg("citrix.addcert.failed", new Object[]{fileName + "::" + auditMessage});
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, "LINUX Discovery::" + threadName + " Unable to read Fortigate file :" + fileName);
                    }
                } else {
                    try {
                        ScpClient scp = new ScpClient(ssh);
                        in = (ByteArrayInputStream)SSHConnectionUtil.getInstance().getRemoteCertificateFile(scp, disc.path + "/" + fileName, fileName);
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "LINUX Discovery::" + threadName + "Unable to get file :" + fileName, e);
                    }
                }
                // Vault entries have no stream. They are added through AddNewCertifiacte, and the
                // outcome is recorded as a discovery stakeholder row and an audit row.
                if (in == null && !vaultdata.isEmpty() && vaultmap != null && vaultmap.containsKey("vaultdata")) {
                    if (vaultmap.get("vaultdata").equals("true")) {
                        try {
                            HashMap map = new HashMap();
                            map = AddNewCertifiacte.getInstance().addCertificateDetails((String[])vaultdata.toArray(new String[]{}),loginName);
                            if (!map.isEmpty() && map.containsKey("status") && map.get("status").toString().equalsIgnoreCase("Success")) {
                                PKIAzureUtil.getInstance().addDiscoveryStakeHolder(disc.discoveryAuditId, vaultmap.get("name").toString(), "Success", (String)map.get("msg"));
                                PKIAzureUtil.getInstance().addDiscoveryAuditForAzureCerts(disc.discoveryAuditId, "", new Date(), "Success", true,loginName);
                            } else {
                                PKIAzureUtil.getInstance().addDiscoveryStakeHolder(disc.discoveryAuditId, vaultmap.get("name").toString(), "Failure", "Citrix Vault Data Discovery Failed");
                                PKIAzureUtil.getInstance().addDiscoveryAuditForAzureCerts(disc.discoveryAuditId, "", new Date(), "Failure", true,loginName);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (in == null) {
                    logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " File is searched for fileName:" + fileName + ". But not found. Skipping");
                    // Not-found and oversized files are recorded only on a first discovery; a
                    // rediscovery passes over them.
                    if (!disc.isRediscovery) {
                        // lbType 3 keeps the device's own message; other types use the generic
                        // add-failed text naming the file.
                        auditMessage = disc.lbType == 3 ? auditMessage : I18N.getMsg("pki.addcert.failed", new Object[]{fileName});
                        PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, fileName, 6);
                        item.auditMessage = auditMessage;
                        disc.addToDiscoveredList(item, 6);
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                    }
                } else if (fileSizeLimit * 1024L < (long)in.available()) {
                    logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " File is searched for fileName:" + fileName + ". But more than limited size. Skipping");
                    if (!disc.isRediscovery) {
                        auditMessage = I18N.getMsg("pki.fs.discovery.sizemorethanlimit", new Object[]{fileName});
                        PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, fileName, 5);
                        item.auditMessage = auditMessage;
                        disc.addToDiscoveredList(item, 5);
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                    }
                } else {
                    HashMap parsedDetails = new HashMap();
                    try {
                        parsedDetails = DiscoveryAPI.getInstance().parseAndGetCertFromFile(fileName, in);
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Excepiton in parsing file:" + fileName, e);
                        // On rediscovery, parse failures are recorded only for files the user
                        // selected.
                        if (disc.isRediscovery && !disc.selectedFiles.contains(fileName)) continue;
                        PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, fileName, 5);
                        // HTML content gets its own message; any other parse error gets the
                        // generic add-failed text.
                        item.auditMessage = e.getMessage().contains("HTML tag not supported") ? I18N.getMsg("pki.cert.save.failure.htmlNotSupported", new Object[0]) : I18N.getMsg("pki.addcert.failed", new Object[]{fileName});
                        disc.addToDiscoveredList(item, -1);
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                        continue;
                    }
                    boolean status = (Boolean)parsedDetails.get("isSuccess");
                    boolean isMultiple = (Boolean)parsedDetails.get("isMultiple");
                    if (!status) {
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + "Adding to invalid filelist::" + fileName);
                        auditMessage = I18N.getMsg("pki.addcert.failed", new Object[]{fileName});
                        PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, fileName, 7);
                        item.auditMessage = auditMessage;
                        disc.addToDiscoveredList(item, -1);
                        logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                    } else if ((Boolean)parsedDetails.get("toAddCert")) {
                        if (isMultiple) {
                            ArrayList multipleList = (ArrayList)parsedDetails.get("MultipleCertificates");
                            // A file holding several certificates yields one item per certificate,
                            // each checked on its own common name.
                            for (int j = 0; j < multipleList.size(); ++j) {
                                X509Certificate[] x509 = PKIClientUtil.getInstance().getCertificate((String)multipleList.get(j));
                                String cName = "";
                                try {
                                    cName = SSLDiscovery.getInstance().getCommonName(x509[0].getSubjectX500Principal().getName());
                                }
                                catch (Exception ex) {
                                    logger.log(Level.INFO, "Exception in getcommonName :", ex.getMessage());
                                }
                                logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " fileName:" + fileName + " MULTIPLE::: cName found::" + cName);
                                // On rediscovery a certificate is kept when its common name equals
                                // cNameToRedisc or its file was selected; the others are skipped.
                                if (disc.isRediscovery && !disc.cNameToRedisc.equals(cName) && !disc.selectedFiles.contains(fileName)) {
                                    logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Skipping file on Rediscovery:: fileName" + fileName + " and  commonName:" + cName);
                                    continue;
                                }
                                PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, x509, fileName, disc.machineName);
                                disc.checkAndAddValidSSL(item);
                                logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                            }
                        } else {
                            X509Certificate[] x509 = (X509Certificate[])parsedDetails.get("Certificate");
                            String cName = "";
                            try {
                                cName = SSLDiscovery.getInstance().getCommonName(x509[0].getSubjectX500Principal().getName());
                            }
                            catch (Exception ex) {
                                logger.log(Level.INFO, "Exception in getcommonName :", ex.getMessage());
                            }
                            if (disc.isRediscovery && !disc.cNameToRedisc.equals(cName) && !disc.selectedFiles.contains(fileName)) {
                                logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Skipping file on Rediscovery:: fileName" + fileName + " and  commonName:" + cName);
                                continue;
                            }
                            PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, x509, fileName, disc.machineName);
                            disc.checkAndAddValidSSL(item);
                            logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                        }
                    } else {
                        auditMessage = I18N.getMsg("pki.lb.discovery.add.to.encrypted.certs", new Object[0]);
                        if (disc.isRediscovery) {
                            if (!disc.selectedFiles.contains(fileName)) {
                                logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Skipping file on Rediscovery:: fileName" + fileName + " and type:jks/pkcs");
                                continue;
                            }
                            // Rediscovery opens the store with rediscKeyPass, and the stream is
                            // reset so that the item can read the store bytes again.
                            HashMap map = PKIClientUtil.getInstance().getCertificate(in, disc.rediscKeyPass);
                            Certificate[] chain = (Certificate[])map.get("certChain");
                            String storeType = (String)map.get("StoreType");
                            in.reset();
                            if (chain != null) {
                                PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, (X509Certificate[]) chain, in, disc.rediscKeyPass, storeType, fileName, disc.machineName);
                                disc.checkAndAddValidSSL(item);
                                logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                            }
                        } else {
                            // A first discovery records the store unopened with the
                            // encrypted-store message, and also passes it to checkAndAddValidSSL.
                            PKILinuxPathSSLDiscoveryItem item = new PKILinuxPathSSLDiscoveryItem(disc.discoveryAuditId, in, fileName);
                            item.auditMessage = auditMessage;
                            logger.log(Level.INFO, "SSL File Object Debug patch :" + item);
                            disc.addToDiscoveredList(item, item.sslDuplicateType);
                            disc.checkAndAddValidSSL(item);
                            logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " filename ::" + fileName + " is marked as::" + item.sslDuplicateType);
                        }
                    }
                    // Closes the stream on the normal path. finally closes only the stream of the
                    // file in hand when an exception broke the loop.
                    in.close();
                }
            }
            returnVal = true;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Exception in collectingssl files", e);
            disc.setStatus(AgentSSLDiscoveryUtil.agentDiscoveryStatus_FAILURE);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                    logger.log(Level.INFO, "REDISCOVERY:::LINUX Discovery::" + threadName + " Exception in closing io", ex);
                }
            }
            disc.flush();
        }
        return returnVal;
    }

    /**
     * Runs a scheduled discovery from stored server details. It loads them by linPathInfoId,
     * decrypts the key file when key login is used, and starts discovery tied to scheduleId and
     * scheduleAuditId. A missing record or a failed start marks the schedule audit Failure;
     * success is recorded later by the background task.
     */
    public void doScheduleLBDiscovery(long linPathInfoId, long pathInfoId, String file_name,String loginName,long scheduleId,long scheduleAuditId,boolean byPassProxy,boolean citrixvaultcheck,String lbpasswordsservername) throws Exception {
        HashMap lbMap = PKISSLDiscoveryUtil.getInstance().linuxFileDiscInfo(linPathInfoId);
        if (lbMap.isEmpty()) {
            logger.log(Level.INFO, "Linux discovry info is not found..");
            ScheduleAudit.getInstance().setPKIScheduleAuditStatus("Failure", scheduleAuditId);
            return;
        }
        boolean isPassword = true;
        long discoveryAuditId = -1L;
        String LB_ServerName = (String)lbMap.get("SERVERNAME");
        String LB_UserName = (String)lbMap.get("USERNAME");
        String LB_Path = (String)lbMap.get("PATH");
        // PORT, LB_TYPE and OS_TYPE must be Integer values in the map, and IS_SSHKEY a Boolean, or
        // these casts throw.
        int LB_Port = (Integer)lbMap.get("PORT");
        String LB_Password =null;
        String LB_FilePassword=null;
        String LB_KeyContent=null ;
        int LB_Type  = (Integer)lbMap.get("LB_TYPE");
        // With key login, the stored PASSWORD is the key passphrase and the stored key file name
        // replaces file_name; otherwise PASSWORD is the login password.
        boolean isKeyAuth =(Boolean)lbMap.get("IS_SSHKEY");
        if (isKeyAuth) {
            isPassword=false;
            LB_FilePassword = (String)lbMap.get("PASSWORD");
            file_name= (String)lbMap.get("KEYFILE_NAME");
            // The key file is stored encrypted. It is decrypted to a stream and read as text with
            // the platform charset.
            InputStream is =KMPMgmtUtil.decryptInputStream((InputStream)lbMap.get("KEY_FILE"));
            LB_KeyContent=IOUtils.toString(is);
        }else {
            LB_Password = (String)lbMap.get("PASSWORD");
        }
        int devType = (Integer)lbMap.get("OS_TYPE");
        String selectedFiles = (String)lbMap.get("SELECTED_FILES");
        // Server name, user name, key file name and selected files are masked through
        // getMaskedContent before logging.
        logger.log(Level.INFO, MessageFormat.format("LBDiscovery ::: Goign to call linux discovery with server_name: {0} userName: {1}  and isPassword: {2} keyfilename: {3} selectedFiles: {4}", PKISecurityUtil.getInstance().getMaskedContent(LB_ServerName), PKISecurityUtil.getInstance().getMaskedContent(LB_UserName), Boolean.valueOf(isPassword), PKISecurityUtil.getInstance().getMaskedContent(file_name), PKISecurityUtil.getInstance().getMaskedContent(selectedFiles)));
        PKILinuxPathSSLDiscovery disc = new PKILinuxPathSSLDiscovery(discoveryAuditId, pathInfoId, LB_Path, LB_Type, devType, UserManagementUtil.getInstance().getLoginID(loginName), loginName,byPassProxy,citrixvaultcheck,lbpasswordsservername);
        disc.setServerInfo(LB_ServerName, LB_UserName, LB_Password, LB_KeyContent, LB_FilePassword, LB_Port);
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            // Stored selections are separated by newlines, unlike the comma-separated list of the
            // interactive start. A null or empty value leaves disc's own selection, so the
            // directory is listed.
            String[] selectedFilesArr = selectedFiles.split("\n");
            List selectFilesList = new ArrayList<String>(Arrays.asList(selectedFilesArr));
            disc.selectedFiles = (ArrayList<String>)selectFilesList;
        }
        disc.scheduleId = scheduleId;
        disc.scheduleAuditId = scheduleAuditId;
        HashMap map = this.startPKILinuxPathDiscovery(disc,loginName);
        // Only a failed start is recorded here; a successful start is finished by the background
        // task.
        if (!map.get("Status").toString().equalsIgnoreCase("Success")) {
            String message = map.get("Message").toString();
            logger.log(Level.INFO, MessageFormat.format("Schedule LB Discovery failed: {0}", message));
            ScheduleAudit.getInstance().setPKIScheduleAuditStatus("Failure", scheduleAuditId);
        }
    }

    /**
     * Checks whether hostName:port can be reached through an SSH client already connected to a
     * landing server. It opens a forwarding channel from that client and starts an SSH connection
     * as root over the tunnel. A watchdog thread disconnects the landing client after timeout
     * seconds, which bounds the attempt. If the resulting client is connected, the resource's
     * discovery status is updated and it is linked to the landing server.
     */
    public HashMap getLSSSHConnectCheck(HashMap cMap, int timeout, String hostName, int port, String ipAddress, String landingServer,String loginName) throws Exception
    {
        boolean successFlag = false;
        SshClient ssh = (SshClient) cMap.get("ssh");
        String discoveryAuditStatusMsg = "FAILURE";
        String discoveryAuditDescription = "Connection timed out/Unknown Host";
		// The watchdog keeps the original client reference, so it disconnects the landing
		// connection after the timeout even when the check has already finished.
		SshConnect obj = new SshConnect(ssh,timeout);
		Thread t = new Thread(obj);
		t.start();
	    SshConnector con = SshConnector.createInstance();
        HashMap map = new HashMap();
      
        try
        {
            SshTunnel tunnel = ssh.openForwardingChannel(hostName, port, "localhost", 22, "localhost", 22, null, null);
            ssh = con.connect(tunnel, "root", true);
        }
        catch (Exception ex)
        {
        	// On failure the landing client is disconnected. ssh still refers to it, so the check
        	// below reports FAILURE.
        	ssh.disconnect();
        }
        // Success needs only a connected client, not an authenticated one.
        if (ssh.isConnected())
        {
            logger.log(Level.INFO,"Resource" +hostName+ "is Discovered ");
            discoveryAuditStatusMsg = "SUCCESS";
            discoveryAuditDescription = "Resource discovered";
            long resid = PKIResourceDiscovery.getInstance().updateResourceDiscoveryStatus(hostName, ipAddress, port, null, "NA",null,loginName);
            // The landing server's name is looked up by id and passed with the new resource id to
            // the association call.
            String lsname = LandingServerAPI.getInstance().getLSNameById(landingServer);
            LandingServerAPI.getInstance().landingServerAssociation(landingServer, String.valueOf(resid), lsname,loginName);
            successFlag = true;
        }
        else
        {
            discoveryAuditStatusMsg = "FAILURE";
            discoveryAuditDescription = "Connection timed out/Unknown Host";
        }
        map.put("discoveryAuditStatusMsg", discoveryAuditStatusMsg);
        map.put("discoveryAuditDescription", discoveryAuditDescription);
        map.put("successFlag", successFlag);
        return map;
    }

    /**
     * Timer task: it sleeps for timeout seconds and then disconnects the given client, whatever
     * its state. Errors, including interruption, are only logged.
     */
    public class SshConnect implements Runnable
	{
		private SshClient ssh;
		private int timeout;
		public SshConnect(SshClient ssh,int timeout)
		{
			this.timeout = timeout;
			this.ssh = ssh;
			
		}
		public void run()
		{
			try
			{
				// timeout is given in seconds; 10 gives a sleep of 10000 ms.
				Thread.sleep(timeout * 1000);
				ssh.disconnect();
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
    /**
     * Thin delegate to SSHConnectionUtil.getLSSshClient with the same arguments, so the result map
     * comes unchanged from that utility.
     */
    public HashMap getLSSshClient(String lsId,String uid,String level,boolean rootLogin,boolean passWordLogin,ArrayList credentialList) throws Exception
    {
       return SSHConnectionUtil.getInstance().getLSSshClient(lsId, uid, level, rootLogin, passWordLogin, credentialList);
    }
}

package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.CreateCert.GenerateCSR;
import com.calvodex.pki.CreateCert.PKICreateCert;
import com.calvodex.pki.acme.ACMEIntegration;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import com.calvodex.pki.importusers.PasswordGenerator;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.ssl.PKICertificateRenewalUtil;
import com.calvodex.pki.ssl.impl.ExistingSSL;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.json.JSONObject;

public class AgentUtil {

    /* This is for to fetch the SSLStore data */
    public void sslStoreFetchKeyStore(String jobId, HttpServletResponse response, String userName, String agentName) throws Exception {

        InputStream is = null;
        // The job row supplies the operation name and, in ID3, which certificate version to serve.
        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, 0);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", criteria);
        Row row = dobj.getFirstRow("PKI_KMPJobQueue");
        String operation = row.get("OPERATION").toString();
        // ID3 holds JSON with "Serial" and "commonName". A missing key makes getString throw, so
        // the method fails before auditing.
        JSONObject fileObj = new JSONObject(row.get("ID3").toString());
        String certSerial = fileObj.getString("Serial");
        String commonName = fileObj.getString("commonName");
        //for auditting what data its run
        boolean success = false;
        HashMap auditMap = new HashMap();
        HashMap deployMap = new HashMap();
        auditMap.put("userName", userName);
        auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
        String key_params = "";

        // The version row must match both the domain name and the serial. The same name can have
        // several serials.
        criteria = new Criteria(new Column("PKI_SSLCertVersion", "CERT_DOMAIN_NAME"), commonName, 0);
        criteria = criteria.and(new Criteria(new Column("PKI_SSLCertVersion", "SERIALNUMBER"), certSerial, 0));
        dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_SSLCertVersion", criteria);
        row = dobj.getFirstRow("PKI_SSLCertVersion");
        String password = null;
        // When the record has no keystore, the stream stays null, and only "fetchCertificate" can
        // still succeed.
        if (row.get("KEYSTORE_CONTENT") != null && !row.get("KEYSTORE_CONTENT").equals("")) {
            password = KMPMgmtUtil.decryptPassword(row.get("KEYSTORE_PASS").toString());
            is = (InputStream) row.get("KEYSTORE_CONTENT");
            is = KMPMgmtUtil.decryptInputStream(is);
        }
        key_params = commonName + "::" + agentName;
        auditMap.put("key_params", key_params);
        if (operation.equalsIgnoreCase("fetchKeyStore") && is != null) //pull entire keystore
        {
            success = true;
            auditMap.put("reason", "sslstore.agent.pullkeystore");
            deployMap.put("reason", "sslstore.agent.pullkeystore");
        } else if (operation.equalsIgnoreCase("fetchFullChain") && is != null) {
            success = true;

            KeyStore ks = PKIClientUtil.getInstance().getKeyStore(is, password);
            is.reset();
            String fullChain = null;
            // The chain comes only from the first alias the keystore lists. Each certificate is
            // PEM-encoded and the blocks are joined with "\n", so a three-certificate chain yields
            // leaf, intermediate and root blocks in the keystore's order.
            Certificate[] certs = ks.getCertificateChain(ks.aliases().nextElement());
            for (int i = 0; i < certs.length; i++) {
                Certificate cert = certs[i];
                StringWriter sw = new StringWriter();
                JcaPEMWriter writer = new JcaPEMWriter(sw);
                writer.writeObject(cert);
                writer.close();
                if (fullChain == null) {
                    fullChain = sw.getBuffer().toString();
                } else {
                    fullChain = fullChain + "\n" + sw.getBuffer().toString();
                }
            }
            is = new ByteArrayInputStream(fullChain.getBytes());
            auditMap.put("reason", "sslstore.agent.pullfullchain");
            deployMap.put("reason", "sslstore.agent.pullfullchain");
        } else if (operation.equalsIgnoreCase("fetchCertificate")) {
            success = true;
            String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
            is = new ByteArrayInputStream(certContent.getBytes());

            auditMap.put("reason", "sslstore.agent.pullcertificate");
            deployMap.put("reason", "sslstore.agent.pullcertificate");
        } else if (is != null) {
            success = true;
            KeyStore ks = PKIClientUtil.getInstance().getKeyStore(is, password);
            is.reset();
            PrivateKey privateKey = null;
            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String strAlias = (String) aliases.nextElement();
                if (ks.isKeyEntry(strAlias)) {
                    privateKey = (PrivateKey) ks.getKey(strAlias, password.toCharArray());
                    if (privateKey != null) {
                        break;
                    }
                }
            }
            is = new ByteArrayInputStream(PKIClientUtil.savePrivateKey(privateKey).getBytes(StandardCharsets.UTF_8));
            auditMap.put("reason", "sslstore.agent.pullprivatekey");
            deployMap.put("reason", "sslstore.agent.pullprivatekey");
        }
        // If no branch matched, nothing is audited or reported and the response body stays empty.
        if (success) {
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            deployMap.put("commonName", commonName);
            // Deployment rows from agent pulls always use -1 ids, an empty path, type "Windows"
            // and status "SUCCESS".
            deployMap.put("cert_id", -1L);
            deployMap.put("cert_owner_id", -1L);
            deployMap.put("serverName", agentName);
            deployMap.put("loginName", userName);
            deployMap.put("path", "");
            deployMap.put("depType", "Windows");
            deployMap.put("userName", userName);
            deployMap.put("port", null);
            deployMap.put("status", "SUCCESS");
            deployMap.put("key_params", key_params);
            PKIReports.getInstance().populateCertDeploymentReport(deployMap);
            byte[] data = IOUtils.toByteArray(is);
            //Add the file to the response
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        }
    }

    /**
     * Returns the job's ID2 value. Any failure yields "", which callers must treat as no CSR id.
     */
    public String getCsrIdForMscaSignOperation(String jobId) {
        try {
            String csrId = getSingleAgentInformation(jobId, "ID2");
            return csrId;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while fetching csr id from job id, mostly the job Id should be the mistake");
        }
        return "";
    }

    /**
     * When renewing, csrReqId is a certificate id. Otherwise it is a NEWCERTID of a generated CSR.
     * Errors are only logged, so the agent may get an empty response.
     */
    public void fetchSigningKeyStore(String jobOwner, String jobId, Long agentId, String csrReqId, HttpServletResponse response, String userName, String agentName, boolean isRenewal) throws IOException {
        try {

            byte[] data = null;
            String csr = null;
            if (isRenewal) {

                String status = "FAILURE";
                HashMap auditMap = new HashMap();
                auditMap.put("userName", "System");
                auditMap.put("operation", PKIOperations.AuditTypes.MSCA_RENEWAL);
                HashMap newKeyStoreInfoMap = new HashMap();
                try {
                    Long certId = Long.valueOf(csrReqId);
                    ExistingSSL ssl = new ExistingSSL(certId, jobOwner);
                    DataObject dobj = getJobDO(Long.valueOf(jobId));
                    Row row = dobj.getFirstRow("PKI_KMPJobQueue");
                    // A job-level ID3 overrides the certificate's own setting unless it is null or
                    // "NA". "true" in any case means generate a new key, and any other value means
                    // reuse the existing key.
                    boolean isNewKey = (row.get("ID3")!=null && !"NA".equals(row.get("ID3")))?"true".equalsIgnoreCase((String) row.get("ID3")):ssl.isNewKey;
                    auditMap.put("key_params", ssl.getCertCommonName());
                    // Reusing the key needs the stored keystore, so in that case no CSR is
                    // produced and nothing is written to the response.
                    if (!isNewKey && !ssl.getIsKeyStoreAvailable()) {
                        auditMap.put("reason", "java.ssl.msca.renewal.newKey");
                        status = "FAILURE";
                    } else {
                        String keyPass = null;
                        // An existing keystore keeps its password so it can be reopened. Otherwise
                        // a fresh random password protects the new keystore.
                        if (ssl.getIsKeyStoreAvailable()) {
                            keyPass = ssl.getKeyPass();
                        } else {
                            keyPass = PasswordGenerator.generatePassword();
                            logger.log(Level.INFO, MessageFormat.format("Setting Renwal password for jobId in HashMap::: {0} for cert: {1}", jobId, ssl.getCertCommonName()));
                        }
                        HashMap map = PKICertificateRenewalUtil.getInstance().getCSRForMSCARenewal(ssl, keyPass, isNewKey);
                        csr = (String) map.get("CSR");
                        KeyStore ks = (KeyStore) map.get("KEYSTORE");
                        // Only a newly generated keystore is stored, against the job id together
                        // with its password. A reused key is already held by the certificate
                        // record.
                        if (isNewKey) {
                            newKeyStoreInfoMap.put("KEYPASS", keyPass);
                            newKeyStoreInfoMap.put("KEYSTORE", ks);
                            Update_PKIAgentKeyStoreTable(Long.parseLong(jobId), ks, keyPass);
                        }


                    }
                    if (csr != null) {
                        // The PEM armor is stripped in both the "NEW CERTIFICATE REQUEST" and
                        // plain forms. Line breaks are kept in this branch.
                        if (csr.contains("-----BEGIN NEW CERTIFICATE REQUEST-----")) {
                            csr = csr.replace("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
                            csr = csr.replace("-----END NEW CERTIFICATE REQUEST-----", "");
                        } else {
                            csr = csr.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
                            csr = csr.replace("-----END CERTIFICATE REQUEST-----", "");
                        }
                        data = csr!=null?csr.getBytes():null;
                        //Add the file to the response
                        response.setContentLength(data.length);
                        response.getOutputStream().write(data);
                        logger.log(Level.INFO, MessageFormat.format("Sending keystore for Renewal to Agent:: for ceertifcateId: {0} and jobId: {1}", csrReqId, jobId));
                    }
                } catch (Exception e) {
                    // The renewal audit entry is written only when an exception occurs here.
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    logger.log(Level.INFO, MessageFormat.format("Error in getting ssl values from db for certid: {0}", csrReqId), e);
                }

            } else {
                Criteria criteria = new Criteria(new Column("PKIGeneratedCert", "NEWCERTID"), csrReqId, 0);
                DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKIGeneratedCert", criteria);
                String csrContent = KMPMgmtUtil.decryptKey(dobj.getFirstValue("PKIGeneratedCert", "GEN_CERTIFICATE"));
                if (csrContent.contains("-----BEGIN NEW CERTIFICATE REQUEST-----")) {
                    csrContent = csrContent.replace("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
                    csrContent = csrContent.replace("-----END NEW CERTIFICATE REQUEST-----", "");
                } else {
                    csrContent = csrContent.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
                    csrContent = csrContent.replace("-----END CERTIFICATE REQUEST-----", "");
                }
                // Unlike the renewal branch, newlines are removed here too. "-----BEGIN
                // CERTIFICATE REQUEST-----\nMIIB\nCg==\n-----END CERTIFICATE REQUEST-----" becomes
                // "MIIBCg==". Any "\r" characters remain.
                csrContent = csrContent.replaceAll("\n", "");
                data = csrContent.getBytes();
                //Add the file to the response
                response.setContentLength(data.length);
                response.getOutputStream().write(data);
                logger.log(Level.INFO, MessageFormat.format("Sending keystore  to Agent:: for csrId: {0} and jobId: {1}", csrReqId, jobId));
            }


        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil fetchKeyStore:", ex);
        }
    }

    public HashMap getCSRForMSCARenewal(ExistingSSL ssl, String keyPass, boolean isNewKey) throws Exception {
        String cName = ssl.getCertCommonName();
        String dName = ssl.getSubjectDN();
        String keyAlg = ssl.getKeyAlgorithm();
        String sigAlg = ssl.getSignatureAlgorithm();
        sigAlg = PKIClientUtil.parseSignatureAlgorithm(sigAlg);
        // Only RSA, DSA and EC get a suffix; for example, a parsed "SHA256" with RSA becomes
        // "SHA256withRSA". Other key algorithms keep the parsed value unchanged.
        if (keyAlg.equalsIgnoreCase("RSA")) {
            sigAlg = sigAlg + "withRSA";
        } else if (keyAlg.equalsIgnoreCase("DSA")) {
            sigAlg = sigAlg + "withDSA";
        } else if (keyAlg.equalsIgnoreCase("EC")) {
            sigAlg = sigAlg + "withECDSA";
        }
        int keyLen = ssl.getKeyStrength();
        String san = ssl.getSanString();
        // Without a stored keystore the type defaults to JKS.
        String storeType = (ssl.getIsKeyStoreAvailable()) ? ssl.getKeyStoreType() : "JKS";
        KeyStore ks = null;
        String csr = null;
        PrivateKey privKey = null;
        HashMap returnMap = new HashMap();
        if (isNewKey) {
            // "key" is not a KeyStore type; it marks a stored PEM key. A new key is therefore
            // placed in a JKS keystore instead.
            storeType = storeType.equalsIgnoreCase("key") ? "JKS" : storeType;
            // The self-signed certificate (365 days) is only a vehicle for the new key pair. The
            // CSR is built from its key and public key.
            HashMap createdCretMap = PKICreateCert.createSelfCertificate(cName, dName, 365L, keyAlg, sigAlg, keyLen, keyPass, san, storeType, false);
            X509Certificate xcert = (X509Certificate) createdCretMap.get("Certificate");
            ks = (KeyStore) createdCretMap.get("KeyStore");
            // This assumes the generated keystore holds the private key under an alias equal to
            // the common name and its password.
            csr = GenerateCSR.generatePKCS10(dName, (PrivateKey) ks.getKey(cName, keyPass.toCharArray()), xcert.getPublicKey(), sigAlg, san, null, null);
            privKey = (PrivateKey) createdCretMap.get("PRIVATE_KEY");
        } else {
            InputStream ksStream = ssl.getKeyStoreStream();
            logger.log(Level.INFO, MessageFormat.format("CERTIFICATE_RENEWAL::::StoreTYpe : {0}", storeType));

            PublicKey pubKey = null;
            KeyPair pair = null;
            if (!storeType.equalsIgnoreCase("key")) {
                ks = KeyStore.getInstance(storeType);
                ks.load(ksStream, keyPass.toCharArray());
                privKey = (PrivateKey) ks.getKey(cName, keyPass.toCharArray());
                // The public key is read from the first alias while the private key comes from the
                // common-name alias. The CSR is only valid if both belong to the same entry.
                Certificate xcert = ks.getCertificate(ks.aliases().nextElement());
                pubKey = xcert.getPublicKey();
                pair = new KeyPair(pubKey, privKey);

            } else {
                String keyContent = IOUtils.toString(ksStream, StandardCharsets.UTF_8.name());
                pair = LetsEncryptImpl.getInstance().getKeyPair(keyContent, keyPass);
                privKey = pair.getPrivate();
                pubKey = pair.getPublic();
            }
            csr = GenerateCSR.generatePKCS10(dName, privKey, pubKey, sigAlg, san, null, null);
        }
        returnMap.put("CSR", csr);
        // This is null in the reuse path when the store type is "key", because no KeyStore is
        // loaded there.
        returnMap.put("KEYSTORE", ks);
        return returnMap;

    }

    /**
     * A req_id of "-1" selects the SSL-store path keyed by job id. Any other value is an ACME
     * request id.
     */
    public void fetchKeyStore(String jobOwner, String jobId, String req_id, HttpServletResponse response, String userName, String agentName) throws IOException {
        try {
            InputStream is = null;
            if (req_id.equals("-1")) {
                //this is for real ssl store support.
                sslStoreFetchKeyStore(jobId, response, userName, agentName);
            } else {
                String operation = getJobOperation(jobId);
                //for auditting what data its run
                HashMap auditMap = new HashMap();
                HashMap deployMap = new HashMap();
                auditMap.put("userName", userName);
                auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
                String key_params = "";

                Criteria criteria = new Criteria(new Column("PKI_LetsEncryptRequests", "REQUEST_ID"), req_id, 0);
                // The request lookup is narrowed further by the requester column.
                criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_LetsEncryptRequests", "REQUESTER_ID"));
                SelectQuery query = ACMEIntegration.getInstance().getRequestServerMappingQuery();
                query.setCriteria(criteria);
                DataObject dobj = PKILookupUtil.getUtiltyPersistence().get((SelectQuery) query);
                long acmeServerId = (Long) dobj.getFirstValue("PKI_ACME_SERVER_REQUEST_MAPPPING", "ACME_SERVER_ID");
                Row row = dobj.getFirstRow("PKI_LetsEncryptRequests");
                String domains = dobj.getFirstValue("PKI_LetsEncryptRequests", "DOMAINS").toString();
                // The format is "domains::agentName::acmeServerName".
                key_params = domains + "::" + agentName + "::" + ACMEIntegration.getInstance().getACMEServerNameFromServerId(acmeServerId);
                auditMap.put("key_params", key_params);
                if (operation.equalsIgnoreCase("fetchKeyStore")) //pull entire keystore
                {
                    is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                    auditMap.put("reason", "pki.agent.pullkeystore");
                    deployMap.put("reason", "pki.agent.pullkeystore");
                } else if (operation.equalsIgnoreCase("fetchFullChain")) {
                    String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
                    String interId = row.get("INTERMEDIATE_ID").toString();
                    String interCert = LetsEncryptImpl.getInstance().getIntermediateCertificate(interId);
                    // The leaf and intermediate PEMs are concatenated directly, with no separator
                    // added here.
                    certContent = certContent + interCert;
                    is = new ByteArrayInputStream(certContent.getBytes());
                    auditMap.put("reason", "pki.agent.pullfullchain");
                    deployMap.put("reason", "pki.agent.pullfullchain");
                } else if (operation.equalsIgnoreCase("fetchCertificate")) {
                    String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
                    is = new ByteArrayInputStream(certContent.getBytes());

                    auditMap.put("reason", "pki.agent.pullcertificate");
                    deployMap.put("reason", "pki.agent.pullcertificate");
                } else {
                    String keyContent = KMPMgmtUtil.decryptKey(row.get("KEY_CONTENT"));
                    is = new ByteArrayInputStream(keyContent.getBytes());
                    auditMap.put("reason", "pki.agent.pullprivatekey");
                    deployMap.put("reason", "pki.agent.pullprivatekey");
                }
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                deployMap.put("commonName", domains);
                deployMap.put("cert_id", -1L);
                deployMap.put("cert_owner_id", -1L);
                deployMap.put("serverName", agentName);
                deployMap.put("loginName", userName);
                deployMap.put("path", "");
                deployMap.put("depType", "Windows");
                deployMap.put("userName", userName);
                deployMap.put("port", null);
                deployMap.put("status", "SUCCESS");
                deployMap.put("key_params", key_params);
                PKIReports.getInstance().populateCertDeploymentReport(deployMap);

                byte[] data = IOUtils.toByteArray(is);
                //Add the file to the response
                response.setContentLength(data.length);
                response.getOutputStream().write(data);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil fetchKeyStore:", ex);
        }
    }

    public String getJobOperation(String jobId) throws Exception {
        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, 0);
        DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPJobQueue", criteria);
        String operation = dobj.getFirstValue("PKI_KMPJobQueue", "OPERATION").toString();
        return operation;
    }

    /**
     * The file is written as KMPData.json under the Catalina base's KMPAgent folder, replacing any
     * existing file. Returns false on any exception.
     */
    public boolean createConfFile(String serverName, int serverPort, String userName) {
        String SERVER_HOME = KmpServerMgmt.getCatalinaBase();
        String scheduleInterval = 60 + "";
        String agentKey = "MSPOOO_DEFAULT";
        try {
            String fileName = SERVER_HOME + File.separator + "KMPAgent" + File.separator + "KMPData.json";
            // "6600" is used for KMP; otherwise the value is the PMP build number.
            String version = "6600";
            if (!PKIClientUtil.isKMP) {
                version = StandAloneUtils.PMP_BUILD_NO.toString();
            }

            if (MSPUtil.isMSPEnabled) {
                String orgId = MSPUtil.getOrgIdFromThreadLocal();
                agentKey = OrganizationUtil.getAgentKeyForOrgId(orgId);
                // An MSP admin working in another organization gets the "MSPOOO_" prefix, so "abc"
                // becomes "MSPOOO_abc". Without MSP the default key is used.
                if (MSPUtil.isMSPAdminOnOtherOrg()) {
                    agentKey = "MSPOOO_" + agentKey;
                }
            }


            BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ServerName", serverName);
            jsonObject.put("ServerPort", serverPort);
            jsonObject.put("ScheduleInterval", scheduleInterval);
            jsonObject.put("UserName", userName);
            jsonObject.put("OrgAgentKey", agentKey);
            jsonObject.put("LogLevel", 0);
            jsonObject.put("Version", version);
            jsonObject.put("TLSversion", "1.2");
            out.write(jsonObject.toString());
            out.close();
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil createConfFile:", ex);
        }
        return false;
    }
    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
}

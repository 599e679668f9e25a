/*
 * Prepares stored certificates for deployment and records where they were deployed. The audit
 * helpers map a numeric outcome code to a message key and to the file formats it concerns. The
 * file helpers build a PKCS#7 chain, write a stream to disk, and convert a stored keystore into
 * the keystore or PEM form asked for. Deployment records are built by newDeploymentInfoRow and
 * written either one per server by updateServerInfo or in a batch by the Windows store deployment,
 * whose new record ids become the agent's job data. After a renewal, the old certificate's records
 * move to the renewed one, and servers reached through an agent get new jobs.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;

/**
 * Deployment of stored certificates to servers: the file formats sent, the records of where a
 * certificate is deployed (PKI_SSLDeploymentInfo), the audit texts of the outcome codes, and
 * Windows store deployment through the server's agent.
 */
public class PKIDeployCertificate
{
    private static Logger logger = Logger.getLogger(PKIDeployCertificate.class.getName());
    private static final PKIDeployCertificate inst = new PKIDeployCertificate();

    public static PKIDeployCertificate getInstance()
    {
        return inst;
    }

    /** The message key of a deployment outcome code: 1 certificate, 2 keystore, 3 both; negatives fail. */
    public String getDeployAuditMessage(int status)
    {
        // For example, 3 gives pki.ssl.deploy.success and -7 gives pki.ssl.deploy.pathnotfound. An
        // unlisted code such as 5 or -6 falls back to the general success or failure key by its
        // sign, and 0 counts as failure.
        switch (status) {
            case 1: return "pki.ssl.deploy.x509.success";
            case 2: return "pki.ssl.deploy.keystore.success";
            case 3: return "pki.ssl.deploy.success";
            case -1: return "pki.ssl.deploy.connection.failed";
            case -2: return "pki.ssl.deploy.login.failed";
            case -3: return "pki.ssl.deploy.x509.failed";
            case -4: return "pki.ssl.deploy.keystore.failed";
            case -5: return "pki.ssl.deploy.failed";
            case -7: return "pki.ssl.deploy.pathnotfound";
            case -8: return "pki.ssl.deploy.accessdenied";
            case -9: return "pki.ssl.deploy.notenoughmemory";
            case -10: return "pki.ssl.deploy.keystore.readfailed";
            case -13: return "pki.ssl.deploy.agent.timeout";
            case -14: return "pki.ssl.deploy.p7b.failed";
            default: return status > 0 ? "pki.ssl.deploy.success" : "pki.ssl.deploy.failed";
        }
    }

    /** keyParams is "server::name of format "; the formats that the outcome concerns are appended. */
    public String getAuditKeyParams(int status, String keyParams, String certExportType, String keyExportType, String serverName, String cName)
    {
        // Cases go by absolute value, so a code and its negative name the same formats. For
        // example, with keyParams "srv::name of format ", PEM and JKS, status 3 or -3 gives
        // "srv::name of format PEM and JKS", and 2, -4 or -10 gives "srv::name of format JKS".
        switch (Math.abs(status)) {
            case 1:
            case 3:
                return keyParams + certExportType + (Math.abs(status) == 3 ? " and " + keyExportType : "");
            case 2:
            case 4:
            case 10:
                return keyParams + keyExportType;
            case 5:
                return keyParams + certExportType + " and " + keyExportType;
            default:
                // Connection and login failures (-1 and -2) name the certificate and server, as
                // "cName::serverName". Every other code names the certificate format.
                return status == -1 || status == -2 ? cName + "::" + serverName : keyParams + certExportType;
        }
    }

    public String getAgentResponeI18NMsgKey(String jobType, String suffix)
    {
        // For example, jobType AGENT_DEPLOY_IIS and suffix success give
        // pki.agent.AGENT_DEPLOY_IIS.success.
        return "pki.agent." + jobType + "." + suffix;
    }

    /** The chain of a stored certificate. */
    public X509Certificate[] getP7BCertChain(Long sslId) throws Exception
    {
        Object cert = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL)).getFirstValue("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE");
        // The stored CURRENT_CERTIFICATE value is decrypted and parsed into its full chain.
        return PKIClientUtil.getInstance().getCertificate(KMPMgmtUtil.decryptKey(cert));
    }

    public boolean createP7BFile(long sslId, OutputStream out) throws Exception
    {
        // The PKCS#7 bytes are copied into out, which is left open. True is returned whenever no
        // exception is thrown.
        PKICertificateSign.generatePKCS7(getP7BCertChain(sslId)).transferTo(out);
        return true;
    }

    /** Writes the stream to the file; the stream can be reset and read again afterwards. */
    public File getFile(InputStream in, String path) throws Exception
    {
        File file = new File(path);
        // Missing parent folders are created. A bare file name has no parent, so getParentFile
        // gives null and this line throws NullPointerException.
        file.getParentFile().mkdirs();
        // Marking with no read limit before the copy lets reset rewind to the start afterwards.
        // The stream must support mark, as ByteArrayInputStream does; otherwise reset throws
        // IOException.
        in.mark(Integer.MAX_VALUE);
        Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        in.reset();
        return file;
    }

    private static String pem(Object... objects) throws Exception
    {
        StringWriter sw = new StringWriter();
        // Each object becomes a PEM block, in order. Closing the writer at the end of the try
        // flushes it before the text is read.
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            for (Object o : objects) {
                w.writeObject(o);
            }
        }
        return sw.toString();
    }

    /**
     * The keystore in the file type asked for: JKS, PFX/PKCS (PKCS#12), PEM (certificate chain and
     * key), KEY (the key), PKCS8KEY (the key in PKCS#8); any other type gets the keystore as stored.
     */
    public InputStream convertKeyFile(String storeType, String keyFileType, String certContent, InputStream keyStore, String password, String keyPassword) throws Exception
    {
        // A null target type, or a store whose type is already key, is passed through unchanged as
        // a fresh in-memory copy.
        if (keyFileType == null || "key".equalsIgnoreCase(storeType)) {
            return new ByteArrayInputStream(keyStore.readAllBytes());
        }
        // The source is read as JKS when the store type contains JKS in any case, and as PKCS#12
        // otherwise, including when the type is null.
        String from = storeType != null && storeType.toUpperCase().contains("JKS") ? "jks" : "pkcs12";
        switch (keyFileType.toUpperCase()) {
            case "JKS":
                return PKIKeyStoreConversionUtil.convertKeyStore(keyStore, password, from, "jks", keyPassword);
            case "PFX":
            case "PKCS":
            case "PKCS12":
                return PKIKeyStoreConversionUtil.convertKeyStore(keyStore, password, from, "pkcs12", keyPassword);
            default:
                KeyStore ks = PKIClientUtil.getInstance().getKeyStore(keyStore, password);
                PrivateKey key = null;
                Certificate[] chain = null;
                // Only the first alias holding a key entry is used, because the loop stops once a
                // key is found.
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && key == null;) {
                    String alias = e.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        // The key password is used when given. When it is null or empty, the store
                        // password opens the key as well.
                        Key k = ks.getKey(alias, (keyPassword != null && !keyPassword.isEmpty() ? keyPassword : password).toCharArray());
                        key = (PrivateKey) k;
                        chain = ks.getCertificateChain(alias);
                    }
                }
                String text;
                if ("PEM".equalsIgnoreCase(keyFileType)) {
                    StringBuilder sb = new StringBuilder();
                    // PEM output is the chain in stored order followed by the key. With no key
                    // entry in the store, chain stays null and this loop throws
                    // NullPointerException.
                    for (Certificate c : chain) {
                        sb.append(pem(c));
                    }
                    text = sb.append(pem(key)).toString();
                } else if ("PKCS8KEY".equalsIgnoreCase(keyFileType) || "PKCS8".equalsIgnoreCase(keyFileType)) {
                    // PKCS8KEY or PKCS8 gives an unencrypted PKCS#8 PEM block, since the generator
                    // is given no encryptor.
                    text = pem(new JcaPKCS8Generator(key, null));
                } else {
                    // Any other type, KEY included, gets the key in the PEM writer's default form
                    // for that key.
                    text = pem(key);
                }
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Records that the certificate is deployed on the server of the parameters; false on failure. */
    public boolean updateServerInfo(long sslId, String cName, PKISSLDeploymentParams params)
    {
        try {
            // A record matches on certificate, server and deploy type, and also on path when the
            // parameters carry one.
            Criteria c = new Criteria(new Column("PKI_SSLDeploymentInfo", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("PKI_SSLDeploymentInfo", "SERVER_NAME"), params.serverName, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("PKI_SSLDeploymentInfo", "DEPLOY_TYPE"), params.deployType, QueryConstants.EQUAL));
            if (params.path != null) {
                c = c.and(new Criteria(new Column("PKI_SSLDeploymentInfo", "PATH"), params.path, QueryConstants.EQUAL));
            }
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLDeploymentInfo", c);
            // A record is added only when none matches; an existing one is left as it is. Repeated
            // deployments therefore keep a single record, and true is returned either way.
            if (dobj.isEmpty()) {
                dobj = new WritableDataObject();
                dobj.addRow(newDeploymentInfoRow(sslId, params));
                PKILookupUtil.getPersistence().add(dobj);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot record the deployment of " + cName + " on " + params.serverName, e);
            return false;
        }
    }

    /**
     * Copies each stored deployment field from the parameters, with the Linux port going into
     * PORT. The record id is not set here; it is assigned when the row is added.
     */
    static Row newDeploymentInfoRow(long sslId, PKISSLDeploymentParams params)
    {
        Row row = new Row("PKI_SSLDeploymentInfo");
        row.set("SSL_RESOURCEID", sslId);
        row.set("DEPLOY_TYPE", params.deployType);
        row.set("SERVER_NAME", params.serverName);
        row.set("PORT", params.linuxPort);
        row.set("PATH", params.path);
        row.set("IS_X509", params.toDeployX509);
        row.set("IS_KEYSTORE", params.toDeployKeyStore);
        row.set("CERT_EXPORT_TYPE", params.certExportType);
        row.set("KEY_EXPORT_TYPE", params.keyExportType);
        row.set("X509_FILENAME", params.x509FileName);
        row.set("KEYSTORE_FILENAME", params.keyStoreFileName);
        row.set("ACCOUNT_TYPE", params.accountType);
        row.set("ENABLE_PRIVKEY_EXPORT", params.enablePrivKeyExport);
        row.set("STORE_NAME", params.storeName);
        row.set("USER_NAME", params.userName);
        return row;
    }

    /**
     * Deploys the certificates into a Windows certificate store through the agent of that server:
     * one AGENT_DEPLOY_MSSTORE job for all of them.
     */
    public HashMap deployCertificate_store(PKISSLDeploymentParams params, String[] certIds, boolean isBrowserDeployment) throws Exception
    {
        HashMap result = new HashMap();
        String agentId = AgentUtil.getInstance().getAgentId(null, params.serverName);
        // When no agent exists for the server, nothing is recorded and a failure with the
        // not-found message is returned.
        if (agentId == null) {
            result.put("Status", "Failure");
            result.put("Message", com.adventnet.i18n.I18N.getMsg("pki.agentrediscovery.notfound"));
            return result;
        }
        // The deploy type of the caller's parameters is overwritten, so every new record, and any
        // later read of params, says Agent_MSStore.
        params.deployType = "Agent_MSStore";
        DataObject dobj = new WritableDataObject();
        for (String certId : certIds) {
            // One record is made per certificate id. A non-numeric id throws before anything is
            // added.
            dobj.addRow(newDeploymentInfoRow(Long.parseLong(certId), params));
        }
        PKILookupUtil.getPersistence().add(dobj);
        StringBuilder ids = new StringBuilder();
        // Reads back the ids the add gave the rows and joins them with commas, for example
        // "41,42", as the job's data.
        for (Iterator it = dobj.getRows("PKI_SSLDeploymentInfo"); it.hasNext();) {
            ids.append(ids.length() == 0 ? "" : ",").append(((Row) it.next()).get("DEPLOYMENT_INFO_ID"));
        }
        Long jobId = AgentUtil.getInstance().addAgentJob("AGENT_DEPLOY_MSSTORE", agentId, params.userName, ids.toString(), null, null);
        // A null job id counts as failure and gives the old-agent message. The records added above
        // stay in place either way.
        result.put("Status", jobId == null ? "Failure" : "Success");
        result.put("Message", com.adventnet.i18n.I18N.getMsg(jobId == null ? "pki.agent.oldagent" : "pki.agentDiscovery.JobAdded"));
        return result;
    }

    /**
     * After a renewal, the servers the old certificate was deployed on get the renewed one: their
     * records move to the renewed certificate and the agent ones get a deployment job.
     */
    public void deployCertificateToWildcardServers(String sslId, String renewedSslId, Object unused, boolean b1, boolean isAutoRenewal, String dnsName, String userName) throws Exception
    {
        // Nothing happens without a renewed id.
        if (renewedSslId == null) {
            return;
        }
        // Every record of the old certificate, whatever its deploy type, is pointed at the renewed
        // one in a single update.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLDeploymentInfo", new Criteria(new Column("PKI_SSLDeploymentInfo", "SSL_RESOURCEID"), Long.valueOf(sslId), QueryConstants.EQUAL));
        for (Iterator it = dobj.getRows("PKI_SSLDeploymentInfo"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("SSL_RESOURCEID", Long.valueOf(renewedSslId));
            dobj.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(dobj);
        // Walks the same rows again after the update. Only types starting with Agent_ whose server
        // has an agent get a job.
        for (Iterator it = dobj.getRows("PKI_SSLDeploymentInfo"); it.hasNext();) {
            Row row = (Row) it.next();
            String type = row.getString("DEPLOY_TYPE");
            String agentId = type != null && type.startsWith("Agent_") ? AgentUtil.getInstance().getAgentId(null, row.getString("SERVER_NAME")) : null;
            if (agentId != null) {
                // Agent_Windows and Agent_IIS map to their own jobs; any other Agent_ type,
                // Agent_IISBinding included, gets an MS store job. Each job carries that single
                // record's id.
                String operation = "Agent_Windows".equals(type) ? "AGENT_DEPLOY_WINDOWS" : "Agent_IIS".equals(type) ? "AGENT_DEPLOY_IIS" : "AGENT_DEPLOY_MSSTORE";
                AgentUtil.getInstance().addAgentJob(operation, agentId, userName, row.get("DEPLOYMENT_INFO_ID").toString(), null, null);
            }
        }
    }
}

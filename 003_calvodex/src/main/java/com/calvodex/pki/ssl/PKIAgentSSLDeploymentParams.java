/*
 * Loads the deployment records an agent job names and turns them into what the agent is sent: one
 * comma-separated parameter string per deployment and, for IIS bindings, PowerShell commands that
 * create the https binding and attach the certificate to it. The constructor does all the database
 * reads up front. It fills the ordered deployParamsMap and a private map of decrypted keystore
 * passwords, both keyed by deployment id. The string and command builders then read from those
 * maps, although the commands read the current certificate again. Static helpers add, delete and
 * check the row that marks a job as waiting for its agent's reply.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The deployments an agent job carries (rows of PKI_SSLDeploymentInfo, and for IIS bindings rows of
 * PKI_IISBindingInfo), as parameters for the agent and for the audit of its reply.
 */
public class PKIAgentSSLDeploymentParams
{
    public Long agentId;
    public String agentName;
    public String deployType;
    /** Deployment id to its parameters, in the order of the ids given. */
    public HashMap deployParamsMap = new LinkedHashMap();
    /**
     * Decrypted keystore passwords by deployment id, kept apart from the public parameters and
     * read only when the strings are built. The value is "" where the certificate has no details
     * row.
     */
    private final HashMap<Long, String> keyPasswords = new HashMap<>();

    /**
     * With no binding ids, no IIS binding rows are loaded for any deployment.
     */
    public PKIAgentSSLDeploymentParams(String[] depIds, Long agentId, String agentName, String deployType, String userName) throws Exception
    {
        this(depIds, agentId, agentName, deployType, null, userName);
    }

    public PKIAgentSSLDeploymentParams(String[] depIds, Long agentId, String agentName, String deployType, Long[] bindInfoIds, String userName) throws Exception
    {
        this.agentId = agentId;
        this.agentName = agentName;
        this.deployType = deployType;
        for (String depId : depIds) {
            // Each id is trimmed before parsing, so " 12" works. A non-numeric id throws
            // NumberFormatException and the whole constructor fails.
            Long id = Long.valueOf(depId.trim());
            Row info = PKILookupUtil.getPersistence().get("PKI_SSLDeploymentInfo", new Criteria(new Column("PKI_SSLDeploymentInfo", "DEPLOYMENT_INFO_ID"), id, QueryConstants.EQUAL)).getFirstRow("PKI_SSLDeploymentInfo");
            // An id with no deployment record is skipped, so the map can hold fewer entries than
            // depIds.
            if (info == null) {
                continue;
            }
            Long sslId = info.getLong("SSL_RESOURCEID");
            // The certificate's core data and details are then looked up by the SSL resource id
            // taken from the deployment record.
            DataObject cert = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL));
            Row details = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL)).getFirstRow("PKI_SSLCertificateDetails");
            PKISSLDeploymentParams p = new PKISSLDeploymentParams();
            p.deploymentInfoId = id;
            p.deployType = deployType;
            p.serverName = agentName;
            p.userName = userName;
            p.sslResourceId = sslId;
            p.commonName = (String) cert.getFirstValue("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME");
            p.sslResourceOwnerId = (Long) cert.getFirstValue("PKI_SSLCoreCertData", "RESOURCEID");
            p.path = info.getString("PATH");
            p.toDeployX509 = Boolean.TRUE.equals(info.getBoolean("IS_X509"));
            p.toDeployKeyStore = Boolean.TRUE.equals(info.getBoolean("IS_KEYSTORE"));
            p.certExportType = info.getString("CERT_EXPORT_TYPE");
            p.keyExportType = info.getString("KEY_EXPORT_TYPE");
            p.x509FileName = info.getString("X509_FILENAME");
            p.keyStoreFileName = info.getString("KEYSTORE_FILENAME");
            // Missing values take defaults: account type "1" and store "My", the Windows personal
            // store.
            p.accountType = info.get("ACCOUNT_TYPE") == null ? "1" : info.getString("ACCOUNT_TYPE");
            p.enablePrivKeyExport = Boolean.TRUE.equals(info.getBoolean("ENABLE_PRIVKEY_EXPORT"));
            p.storeName = info.get("STORE_NAME") == null ? "My" : info.getString("STORE_NAME");
            if (bindInfoIds != null) {
                // Only bindings that belong to this deployment and are also among the requested
                // ids are loaded. A requested id that belongs to another deployment is ignored
                // here.
                Criteria c = new Criteria(new Column("PKI_IISBindingInfo", "DEPLOYMENT_INFO_ID"), id, QueryConstants.EQUAL)
                        .and(new Criteria(new Column("PKI_IISBindingInfo", "BIND_INFO_ID"), bindInfoIds, QueryConstants.IN));
                Iterator it = PKILookupUtil.getPersistence().get("PKI_IISBindingInfo", c).getRows("PKI_IISBindingInfo");
                while (it.hasNext()) {
                    p.bindingInfoList.add(new IISBindingInfo((Row) it.next(), p.commonName));
                }
            }
            // The password is decrypted once, here. A missing details row gives an empty password
            // instead of a failure.
            keyPasswords.put(id, details == null ? "" : KMPMgmtUtil.decryptPassword((String) details.get("KEYSTORE_PASS")));
            // The LinkedHashMap keeps the order of depIds. A repeated id replaces its earlier
            // entry but keeps the first position, and its password is overwritten too.
            deployParamsMap.put(id, p);
        }
    }

    /** The parameters of the agent's deployments, one comma-separated string each. */
    public ArrayList getDeployParamsAsString(String agentId)
    {
        // The agent id argument is ignored; the result is the same as the no-argument form.
        return getDeployParamsAsString();
    }

    /**
     * Agent_Windows: certid,path,isX509,isJKS,certfiletype,certname[,keystorefiletype,keystorename];
     * Agent_MSStore and Agent_IIS: certid,isKeyStore,keyPass,ComputerAcc,enableExportPrivKey,StoreName;
     * Agent_IISBinding: certid,iskeyStore,keypass,accType,enableExportPrivKey.
     */
    public ArrayList getDeployParamsAsString()
    {
        ArrayList list = new ArrayList();
        for (Object o : deployParamsMap.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            PKISSLDeploymentParams p = (PKISSLDeploymentParams) e.getValue();
            String keyPass = keyPasswords.get(e.getKey());
            ArrayList<Object> f = new ArrayList<>();
            if ("Agent_Windows".equals(deployType)) {
                f.addAll(Arrays.asList(p.sslResourceId, p.path, p.toDeployX509, p.toDeployKeyStore, p.certExportType, p.x509FileName));
                // The keystore type and name are appended only when a keystore is deployed, so
                // Windows strings have six or eight fields.
                if (p.toDeployKeyStore) {
                    f.addAll(Arrays.asList(p.keyExportType, p.keyStoreFileName));
                }
            } else if ("Agent_IISBinding".equals(deployType)) {
                f.addAll(Arrays.asList(p.sslResourceId, p.toDeployKeyStore, keyPass, p.accountType, p.enablePrivKeyExport));
            } else {
                // Any deploy type other than Agent_Windows and Agent_IISBinding, such as
                // Agent_MSStore or Agent_IIS, gets the form ending in the store name.
                f.addAll(Arrays.asList(p.sslResourceId, p.toDeployKeyStore, keyPass, p.accountType, p.enablePrivKeyExport, p.storeName));
            }
            StringBuilder sb = new StringBuilder();
            for (Object v : f) {
                // Fields are joined with commas, and a null becomes an empty field. For example,
                // id 7, keystore true, a null password, "1", false and "My" give
                // "7,true,,1,false,My".
                sb.append(sb.length() == 0 ? "" : ",").append(v == null ? "" : v);
            }
            list.add(sb.toString());
        }
        return list;
    }

    /** The PowerShell commands that bind the deployment's certificate to its IIS sites, by binding id. */
    public HashMap<Long, String> getBindingCommands(Long deployId) throws Exception
    {
        HashMap<Long, String> commands = new LinkedHashMap<>();
        // The deployId must be one the constructor loaded; otherwise p is null and the first field
        // access throws NullPointerException.
        PKISSLDeploymentParams p = (PKISSLDeploymentParams) deployParamsMap.get(deployId);
        String cert = KMPMgmtUtil.decryptKey(PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), p.sslResourceId, QueryConstants.EQUAL)).getFirstValue("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE"));
        // The thumbprint IIS expects is the uppercase hex SHA-1 of the DER encoding of the first
        // certificate in the stored chain, which is 40 hex characters.
        String thumbprint = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(PKIClientUtil.getInstance().getCertificate(cert)[0].getEncoded()));
        for (Object o : p.bindingInfoList) {
            IISBindingInfo b = (IISBindingInfo) o;
            // Single quotes are doubled because each value sits inside a PowerShell single-quoted
            // string, where '' stands for one quote. For example, Main's Site becomes 'Main''s
            // Site'.
            String site = b.siteName.replace("'", "''");
            String ip = String.valueOf(b.bindIpAddress).replace("'", "''");
            String host = String.valueOf(b.bindHost).replace("'", "''");
            String store = String.valueOf(p.storeName).replace("'", "''");
            // The command adds the https binding only when no binding with the same site, IP, port
            // and host header exists. It then looks that binding up again and attaches the
            // certificate by thumbprint from the store. When restart is set, it also restarts the
            // site.
            String command = "Import-Module WebAdministration; "
                    + "if (-not (Get-WebBinding -Name '" + site + "' -Protocol https -IPAddress '" + ip + "' -Port " + b.bindPort + " -HostHeader '" + host + "')) "
                    + "{ New-WebBinding -Name '" + site + "' -Protocol https -IPAddress '" + ip + "' -Port " + b.bindPort + " -HostHeader '" + host + "' }; "
                    + "(Get-WebBinding -Name '" + site + "' -Protocol https -IPAddress '" + ip + "' -Port " + b.bindPort + " -HostHeader '" + host + "').AddSslCertificate('" + thumbprint + "', '" + store + "')"
                    + (b.restart ? "; Restart-WebItem 'IIS:\\Sites\\" + site + "'" : "");
            commands.put(b.bindInfoId, command);
        }
        return commands;
    }

    /** The binding commands of all deployments; a deployment whose commands cannot be made has none. */
    public HashMap getAllBindingCommands()
    {
        // Keys are binding ids across all deployments, ordered by deployment and then by binding.
        HashMap all = new LinkedHashMap();
        for (Object deployId : deployParamsMap.keySet()) {
            try {
                // A deployment's commands are added only when all of them were built. If its
                // certificate cannot be read or parsed, the failure is logged and that deployment
                // adds nothing, while the other deployments still get their commands.
                all.putAll(getBindingCommands((Long) deployId));
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(PKIAgentSSLDeploymentParams.class.getName()).log(java.util.logging.Level.INFO, "Cannot make the binding commands of deployment " + deployId, e);
            }
        }
        return all;
    }

    /** Marks the job as waiting for the agent's deployment reply. */
    public static void addDataInTimerTaskTable(Long jobId) throws Exception
    {
        // Each call inserts a new row for the job, stamped with the current time.
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_AGENTTIMERTASKDATAS");
        row.set("JOB_ID", jobId);
        row.set("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
    }

    public static void deleteDataFromTimerTaskTable(Long jobId) throws Exception
    {
        // Deletes every row of the job, so rows added by repeated calls are all cleared at once.
        PKILookupUtil.getPersistence().delete(new Criteria(new Column("PKI_AGENTTIMERTASKDATAS", "JOB_ID"), jobId, QueryConstants.EQUAL));
    }

    /** Whether the job still waits for the agent's deployment reply. */
    public static boolean isDataInTimerTaskTable(Long jobId) throws Exception
    {
        // True while at least one row for the job remains.
        return !PKILookupUtil.getPersistence().get("PKI_AGENTTIMERTASKDATAS", new Criteria(new Column("PKI_AGENTTIMERTASKDATAS", "JOB_ID"), jobId, QueryConstants.EQUAL)).isEmpty();
    }
}

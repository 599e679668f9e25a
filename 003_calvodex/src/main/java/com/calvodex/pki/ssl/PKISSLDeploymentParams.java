package com.calvodex.pki.ssl;

import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.audit.PKIOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Where and how certificates are to be deployed: the target server and its credentials, the
 * formats and file names, the browsers for client certificates and, for IIS, the site bindings.
 */
public class PKISSLDeploymentParams
{
    public Long deploymentInfoId;
    public String deployType;
    public String serverName;
    public int linuxPort = 22;
    public ArrayList linuxCredList;
    public boolean isPMPServerAccount;
    public String path;
    public String certExportType;
    public String keyExportType;
    public String x509FileName;
    public String keyStoreFileName;
    public boolean toDeployX509;
    public boolean toDeployKeyStore;
    public boolean isAutoDeployment;
    public String userName;
    public String loginName;
    public boolean isChrome;
    public boolean isFirefox;
    public boolean isSafari;
    public boolean isIE;
    /** The folder of the NSS tool pk12util on the target, ending in a separator. */
    public String pk12util_path = "/usr/bin/";
    public ArrayList profiles_paths = new ArrayList();
    public int connectionCheckInt;
    public Long sslResourceId;
    public Long sslResourceOwnerId;
    public String commonName;
    public ArrayList bindingInfoList = new ArrayList();
    public boolean enablePrivKeyExport;
    public String storeName = "My";
    public String accountType = "1";
    /** The login password of a Mac, which unlocks its keychain. */
    public String unlockKeychainPass;

    public String getUnlockKeychainPass()
    {
        return unlockKeychainPass;
    }

    /** The audit entry of one deployment, without its outcome. */
    public HashMap getNewAuditInfoMap()
    {
        HashMap map = new HashMap();
        map.put("operation", PKIOperations.AuditTypes.SSL_DEPLOYMENT);
        map.put("userName", userName != null ? userName : PKIApiAuthentication.getInstance().getLoginName());
        map.put("serverName", serverName);
        map.put("loginName", loginName);
        map.put("path", path);
        map.put("port", linuxPort);
        map.put("depType", getDeployTypeDisplay());
        return map;
    }

    public HashMap getIISBindingAuditInfoMap(IISBindingInfo info)
    {
        HashMap map = getNewAuditInfoMap();
        map.put("path", info.siteName);
        map.put("port", info.bindPort);
        return map;
    }

    /** Agent_Windows shows as Windows, the IIS types as IIS, Agent_MSStore as MSStore. */
    public String getDeployTypeDisplay()
    {
        if (deployType == null) {
            return null;
        }
        switch (deployType) {
            case "Agent_Windows":
                return "Windows";
            case "Agent_IIS":
            case "Agent_IISBinding":
                return "IIS";
            case "Agent_MSStore":
                return "MSStore";
            default:
                return deployType;
        }
    }

    /** One failed audit entry per certificate (id to common name) for a connection that failed. */
    public ArrayList getFailureAuditInfoMapList(HashMap namesMap, int status, boolean isBrowserDeployment)
    {
        ArrayList list = new ArrayList();
        for (Object o : namesMap.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            HashMap map = getNewAuditInfoMap();
            if (isBrowserDeployment) {
                map.put("operation", PKIOperations.AuditTypes.BROWSER_DEPLOYMENT);
            }
            map.put("cert_id", e.getKey());
            map.put("commonName", e.getValue());
            map.put("status", "FAILURE");
            map.put("reason", isBrowserDeployment ? PKIDeployClientCert.getInstance().getDeployAuditMessage(status) : PKIDeployCertificate.getInstance().getDeployAuditMessage(status));
            map.put("key_params", e.getValue() + "::" + serverName);
            list.add(map);
        }
        return list;
    }

    @Override
    public String toString()
    {
        return deployType + " to " + serverName + ":" + path + " (x509 " + certExportType + ", keystore " + keyExportType + ")";
    }

    /**
     * Checks that a Windows server can be reached over SSH (PKIRemoteCommandExecutor): 0 when it
     * can, 2 when the login is refused, 1 when it cannot be reached. Kept in connectionCheckInt.
     */
    public int createConnection()
    {
        try {
            java.util.HashMap result = com.calvodex.pki.ProcessUtil.execProcess(com.calvodex.pki.discovery.remote.PKIRemoteCommandExecutor.generateRemoteExecutionCommand(serverName, null, null, java.util.List.of("echo", "ok")));
            String out = result.get("result") + " " + result.get("errMsg");
            connectionCheckInt = out.contains("ok") ? 0 : out.contains("Permission denied") ? 2 : 1;
        } catch (Exception e) {
            connectionCheckInt = 1;
        }
        return connectionCheckInt;
    }

    /** Each remote command opens its own connection, so nothing stays open. */
    public void closeConnection()
    {
        connectionCheckInt = -1;
    }
}

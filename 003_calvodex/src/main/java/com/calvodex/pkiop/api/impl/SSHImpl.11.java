package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.pmp.PKIIntegrationUtil;
import com.calvodex.pki.report.PKIReportsUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.PKILinuxUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;
import com.sshtools.scp.ScpClient;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSHImpl implements RESTApiModule {
    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

    // Lists resource users that have stored credentials, followed by mapped users not already listed
    public JSONObject getResUsersWithCredential(long resId) {
        JSONObject jobj = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            Criteria criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), resId, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKIResourceCredentials", criteria);
            ArrayList list = new ArrayList();

            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("PKIResourceCredentials");
                while (iter.hasNext()) {
                    JSONObject inner_jobj = new JSONObject();
                    Row row = (Row) iter.next();
                    long userId = (Long) row.get("RESUSERID");
                    String userName = (String) row.get("USER_NAME");
                    inner_jobj.put("id", userId);
                    inner_jobj.put("UserName", userName);
                    list.add(userName);
                    arr.put(inner_jobj);
                }
            }

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));

            boolean isKMP = Boolean.parseBoolean(System.getProperty("kmp.standalone"));
            if (isKMP) {
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
                queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKI_SSHPrivPubMappings",
                        new String[]{"RESUSERID"}, new String[]{"REUSERID"}, 2));
            }
            criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resId, 0);
            queryImpl.setCriteria(criteria);
            dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("PKI_SSHResourceToUserMapping");
                while (iter.hasNext()) {
                    JSONObject inner_jobj = new JSONObject();
                    Row row = (Row) iter.next();
                    long userId = (Long) row.get("RESUSERID");
                    String userName = (String) row.get("USERNAME");
                    if (!list.contains(userName)) {
                        inner_jobj.put("id", userId);
                        inner_jobj.put("UserName", userName);
                        arr.put(inner_jobj);
                    }
                }
            }
            jobj.put("ResUsersCred", arr);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getResUsersWithCredential", ex);
        }
        return jobj;
    }

    public HashMap updateSSHUserCredentials(ApiRequestParams params) throws Exception {


        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.UPDATE_CREDENTIALS;
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        long res_id = 0;
        long user_id = 0;
        String userName = params.request.getParameter("rootaccount");
        String password = params.request.getParameter("rootpassword");
        boolean isAdmin = Boolean.parseBoolean(params.request.getParameter("isadmin"));

        if (params.request.getParameter("res_id") != null) {
            res_id = Long.parseLong(params.request.getParameter("res_id"));
        }
        if (params.request.getParameter("user_id") != null) {
            user_id = Long.parseLong(params.request.getParameter("user_id"));
        }
        boolean isPassword = Boolean.parseBoolean(params.request.getParameter("isPassword"));
        HashMap map = new HashMap();

        if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
            if (res_id == 0 && user_id == 0) {
                map.put("Status", "Failure");
                map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                return map;
            } else if (user_id > 0) {
                Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 0);
                DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new_criteria);
                String UserNameFromDB = (String) dobj.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME");

                if (!UserNameFromDB.equals(userName)) {
                    map.put("Status", "Failure");
                    map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                    return map;
                }
            } else if (params.request.isUserInRole("Operator") && res_id != 0 && user_id == 0) {
                long resUserId = PKIClientUtil.getInstance().getResourceUserId(userName, res_id);
                if (resUserId == 0) {
                    map.put("Status", "Failure");
                    map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                    return map;
                } else if (resUserId > 0) {
                    Long[] resUserIdArr = {resUserId};
                    PKIIntegrationUtil.getInstance();
                    Set<Long> userIds = PKIIntegrationUtil.getOwnedorSharedUserIdsFromInput(resUserIdArr, loginName, UserManagementUtil.getInstance().getLoginID(loginName), params.request);
                    if (userIds == null || userIds.isEmpty()) {
                        map.put("Status", "Failure");
                        map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                        return map;
                    }
                }
            }
        }

        if (!isPassword) {
            if (res_id == 0) {
                res_id = PKIClientUtil.getInstance().getSSHResourceIdFromUserId(user_id);
            }
            long key_id = 0;
            String keyContent = "";
            String key_passphrase = "";
            String keyName = "";

            if (params.request.getParameter("key_id") != null) {
                key_id = Long.parseLong(params.request.getParameter("key_id"));

                if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
                    map.put("Status", "Failure");
                    map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                    return map;
                }
                keyContent = SSHConnectionUtil.getInstance().getPrivateKeyWithUseOfKeyid(key_id);
                key_passphrase = SSHConnectionUtil.getInstance().getKeyPassphrase(key_id, loginName);
            } else {
                InputStream is = AddNewCertifiacte.getInstance().getFileInputStream(params);
                key_passphrase = params.request.getParameter("passPhrase");
                keyName = params.request.getParameter("keyName");

                byte[] bytes = PKISecurityUtil.getInstance().streamToByteArray_PKISecured(is);
                keyContent = new String(bytes);
            }

            map = saveKeyBasedCredential(isAdmin, userName, user_id, res_id, keyContent, key_passphrase, keyName, key_id, loginName);
        } else {

            map = saveCredential(isAdmin, userName, password, user_id, res_id, loginName, operation);
        }
		return map;
    }

    //transferfile
    public HashMap transferFile(ApiRequestParams params) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        String message = "";
        String reason = "";
        PKIOperations.AuditTypes operation = null;
        String username = PKIApiAuthentication.getInstance().getLoginName();
        String status = "Failed";

        SshClient ssh = null;
        String path = params.request.getParameter("Path");
        String userid = params.request.getParameter("userid");
        String fileName  = params.request.getParameter("fileName");
        String key_params = "";
        try {
            reason = "transferfile.fail";
            message = I18N.getMsg("transferfile.failnotify", new Object[0]);
            operation =PKIOperations.AuditTypes.FILE_TRANSFER;
            InputStream is=null;
	    is=AddNewCertifiacte.getInstance().getFileInputStream(params);
            HashMap conMap = getInstance().getSSHConnectionDetails(Long.parseLong(userid));
            String userName = (String) conMap.get("username");
            String hostName = (String) conMap.get("hostname");

            String kmpServer = ClientUtil.getServerName().toLowerCase();
            boolean selfSCP = false;
            InetAddress address = InetAddress.getLocalHost();

            if (hostName.toLowerCase().equalsIgnoreCase("localhost") || hostName.toLowerCase().equals(kmpServer) || hostName.startsWith("127.") || hostName.equalsIgnoreCase(address.getHostName()) || hostName.equalsIgnoreCase(address.getHostAddress())) {
                selfSCP = true;
            }
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en.nextElement();
                Enumeration ee = ni.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress ia = (InetAddress) ee.nextElement();
                    if (ia.getHostAddress().equalsIgnoreCase(hostName)) {
                        selfSCP = true;
                        break;
                    }
                }
                if (selfSCP) {
                    break;
                }
            }

            if (selfSCP) {
                map.put("Message", I18N.getMsg("transferfile.selfscp", new Object[]{PKIServerUtil.productName}));
                map.put("Status", "Failed");
                return map;
            }

            String resid = conMap.get("resource_id").toString();

            key_params = fileName + "::" + userName + "@" + hostName;
           conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid,false,false,null);
            String Status = conMap.get("Status").toString();
            if (Status.equals("Success")) {
                ssh = (SshClient) conMap.get("ssh");
                try {
                     ScpClient scp = new ScpClient(ssh);
                     Long.parseLong(userid);
                    if (SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, is.available(), is, path + "/" + fileName )) {
                        reason = "transferfile.success";
                        key_params = fileName +"::"+ path + "::"+ userName + "@" + hostName;
                        status = "Success";
		                message = I18N.getMsg("transferfile.successnotify", new Object[0]);
                    }
                    ssh.disconnect();

                } catch (Exception ex) {
                    if(ex.getMessage().equalsIgnoreCase("ERROR_PATH_NOT_FOUND")){
                        reason = "transferfile.fail.path";
                        message = I18N.getMsg("transferfile.fail.pathnotify", new Object[0]);
                        key_params = fileName + "::" + userName  + "@"  + hostName;
                    }
                  logger.log(Level.INFO, "Exception in Adminsettings transferFile:"+ userName + "@" + hostName,ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                String level = conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    key_params = fileName + "::" + userName;
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "transferfile.fail.authentication";
                        message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
                        reason = "transferfile.fail.connection";
                        message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                } else {
                    key_params = fileName + "::" + userName ;
                    userName = conMap.get("userName").toString();
                    hostName = conMap.get("hostName").toString();
                    key_params = key_params + "::"+ userName + "@" + hostName;
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "transferfile.fail.landingauthentication";
                        message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
			reason = "transferfile.fail.landingconnection";    
                        message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception in Adminsettings transferFile:" + ex.getMessage());
        }
	 auditMap.put("userName", username);
         auditMap.put("operation", operation);
         auditMap.put("key_params", key_params);
         auditMap.put("reason", reason);
         AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Message", message);
        map.put("Status", status);
        return map;
    }

  public static void exportKeyFileForSshHistory(ApiRequestParams params, HashMap auditMap, long versionId, long keyId, long userId, String key, long version, String loginName) throws Exception {
        String fileName = "";
        String reason = "version.sshkey.export.success";
        String password = null;

        password = PKIReportsUtil.getInstance().getExportFilePassword(loginName, false);

        Boolean isPrivate = "Private".equalsIgnoreCase(key);
        Boolean isPublic =  "Public".equalsIgnoreCase(key);

        HashMap keyMap = getPrivKeyStringForSshVersion(versionId,keyId,userId);

                 if(keyMap == null || keyMap.isEmpty() || !keyMap.containsKey("keyName") || keyMap.get("keyName") == null || "".equals(keyMap.get("keyName")) ||
                    (isPrivate && (!keyMap.containsKey("privateKey") || keyMap.get("privateKey") == null || "".equals(keyMap.get("privateKey")))) ||
                    (isPublic && (!keyMap.containsKey("publicKey") || keyMap.get("publicKey") == null || "".equals(keyMap.get("publicKey")))) ){

                    reason = "version.sshkey.failed";
                    auditMap.put("reason", reason);
		            AuditAPI.getInstance().populatePKIAudit(auditMap);
                    return;
                    }

                String privateKey = (String) keyMap.get("privateKey");
                String publicKey = (String) keyMap.get("publicKey");
                String keyName =(String) keyMap.get("keyName");

                keyName = keyName.replace(",","_");
		keyName = keyName.replace(" ","_");
		fileName = PKIServerUtil.getInstance().removeUnwantedSpecialCharInFileName(keyName);

                String newline = System.getProperty("line.separator");

                String fileContent = "";
		fileContent = isPrivate ? privateKey + newline : "";

                if (publicKey != null && isPublic) {
                   fileContent += publicKey;
                }

		reason = isPublic ? "version.sshkey.public.export.success" : isPrivate ? "version.sshkey.private.export.success" : reason ;

                java.util.Date today = Calendar.getInstance().getTime();
                SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy-HH-mm");
                String datenewformat = formatter.format(today);


                if (publicKey != null && isPublic) {
                    fileName = fileName + "_" + datenewformat + ".pub";
                } else {
                    fileName = fileName + "_" + datenewformat + ".ppk";
                }

                auditMap.put("key_params", keyName + "::" + version);

                File file = com.calvodex.pki.util.PKIServerUtil.createTextFile(fileName, fileContent);
                PKIServerUtil.textFileDownload(params, fileName, file);

                auditMap.put("reason", reason);
		 AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

   public static HashMap getPrivKeyStringForSshVersion(long versionId, long keyId, long userId) {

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
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE"));

            Criteria keyCrit = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, 0);
            query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHKeyBackup",
                    new String[]{"PRIVATEKEYID"}, new String[]{"KEYID"}, 2));

            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            query.setCriteria(keyCrit);

            DataObject dobj = persistence.get(query);
            if (dobj != null && !dobj.isEmpty()) {
                keyName = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "KEYNAME");
                if (dobj.containsTable("PKI_SSHKeyBackup")) {
                    Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, 0);
                    privKey = KMPMgmtUtil.decryptKey(dobj.getValue("PKI_SSHKeyBackup", "PRIVATEKEY",verCrit));
                    passPhrase = KMPMgmtUtil.decryptPassword((String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
                    keyType = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE");
                    String comment = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "COMMENTS");

                    if(privKey!=null)
                        pubKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privKey, passPhrase, comment);
                }
                map.put("keyName", keyName);
                map.put("privateKey", privKey);
                map.put("publicKey", pubKey);
                map.put("passPhrase", passPhrase);
                map.put("keyType", keyType);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting private key (version ssh) to export:", ex);
        }
        return map;
    }
public static void checkExportKeyFile(ApiRequestParams params, HashMap auditMap,long keyId, long userId) throws IOException {

    HashMap sendmap = new HashMap();

    sendmap.put("Status","Failure");

    HashMap keyMap = PKILinuxUtil.getPrivKeyString(keyId, userId);
    String privateKey = (String) keyMap.get("privateKey");
    privateKey = privateKey == null ? "" : privateKey.trim();
    String publicKey = (String) keyMap.get("publicKey");
    String keyName = (String) keyMap.get("keyName");

    boolean isPublic = privateKey.startsWith("ssh-rsa") || privateKey.startsWith("rsa-sha2-256") ||privateKey.startsWith("rsa-sha2-512")
        || privateKey.startsWith("ssh-dss") || privateKey.startsWith("ecdsa-sha2-nistp256") || privateKey.startsWith("ecdsa-sha2-nistp384")
        || privateKey.startsWith("ecdsa-sha2-nistp521") || privateKey.startsWith("ssh-ed25519") || privateKey.startsWith("sk-ssh-ed25519@openssh.com")
        || privateKey.startsWith("sk-ecdsa-sha2-nistp256@openssh.com") ||privateKey.contains("---- BEGIN SSH2 PUBLIC KEY ----")
        ||privateKey.contains("-----BEGIN PUBLIC KEY-----");

    if ((publicKey != null && publicKey.contains(privateKey)) || isPublic || privateKey.isEmpty()){
        sendmap.put("Status","Failure");
        auditMap.put("reason", "reason");
        auditMap.put("key_params", keyName);
        auditMap.put("reason", "ssh.privatekey.checkexport.failure");
        AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

    else{
            sendmap.put("Status","Success");
        }

        JsonResponse.getInstance().sendMapResponse(params, sendmap);

}

}

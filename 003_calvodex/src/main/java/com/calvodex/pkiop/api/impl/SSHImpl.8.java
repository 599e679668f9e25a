package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.role.PKIClientConfiguration;
import com.calvodex.pki.role.PKIRoles;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHImpl implements RESTApiModule {

    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

    public void getUsers(ApiRequestParams params) {
        try {
            String loginRole = null;
            loginRole = PKIApiAuthentication.getInstance().getUserRole();
            String userName = PKIApiAuthentication.getInstance().getLoginName();
            long userID = UserManagementUtil.getUserId(userName);
            boolean isOperator = loginRole.equals("Operator");
            
            long res_id = 0;
            long key_id = 0;
            Criteria criteria = null;
            SelectQueryImpl queryImpl = null;
            if (params.request.getParameter("res_id") != null) {
                res_id = Long.parseLong(params.request.getParameter("res_id"));
                queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
                queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
                queryImpl.addJoin(new Join("PKI_SSHPrivPubMappings", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            } else {
                res_id = PKIClientUtil.getInstance().getResourceId(params.request.getParameter("res_name"));
                key_id = PKIClientUtil.getInstance().getKeyId(params.request.getParameter("keyName"));
                queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
                queryImpl.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHPrivPubMappings", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.INNER_JOIN));
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), key_id, QueryConstants.EQUAL);
            }
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "USER_NAME"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "RESUSERID"));
            queryImpl.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHResourceToUserMapping", new String[]{"REUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.LEFT_JOIN));                       
            Criteria child_criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"), res_id, QueryConstants.EQUAL);
            if (criteria != null) {
                child_criteria = child_criteria.and(criteria);
            }
            Criteria userrole_criteria = null;
            if ((PKIClientUtil.isKMP && !loginRole.equals("Administrator")) || (!PKIClientUtil.isKMP && !ResourceUtils.isSuperAdmin(userName))) {
                Column col = new Column("Resources", "RESOURCEID");
                if (!queryImpl.getSelectColumns().contains(col)) {
                    queryImpl.addSelectColumn(col);
                     queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                }
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "SSH_INFOID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "CREATED_BY"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "LOGIN_ID"));
                queryImpl.addJoin(new Join("Resources", "SSHResourceInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                userrole_criteria = PKIServerUtil.getResourceUserForAPUser(userName);
            }
            if (userrole_criteria != null) {
                child_criteria = child_criteria.and(userrole_criteria);
            }
            queryImpl.setCriteria(child_criteria);
            DataObject child_dobj = PKILookupUtil.getPersistence().get(queryImpl);

            queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "USER_NAME"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "RESUSERID"));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            Criteria map_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, QueryConstants.EQUAL);
            if ((PKIClientUtil.isKMP && !loginRole.equals("Administrator")) || (!PKIClientUtil.isKMP && !ResourceUtils.isSuperAdmin(userName))) {
                Column col = new Column("Resources", "RESOURCEID");
                if (!queryImpl.getSelectColumns().contains(col)) {
                    queryImpl.addSelectColumn(col);
                    queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                }
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "SSH_INFOID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "CREATED_BY"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "LOGIN_ID"));
                queryImpl.addJoin(new Join("Resources", "SSHResourceInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                userrole_criteria = PKIServerUtil.getResourceUserForAPUser(userName);
            }
            if (userrole_criteria != null && isOperator) {
                map_criteria = map_criteria.and(userrole_criteria);
            } 
            queryImpl.setCriteria(map_criteria);
            DataObject dobj_map = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr = dobj_map.getRows("PKI_SSHResourceToUserMapping");
            ArrayList all_list = new ArrayList();
            HashMap all_tab = new HashMap();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                all_list.add(row.get("USERNAME"));
                all_tab.put(row.get("USERNAME"), row.get("RESUSERID"));
            }
            itr = child_dobj.getRows("PKI_SSHResourceToUserMapping");
            ArrayList asso_list = new ArrayList();
            if (!child_dobj.isEmpty()) {
                while (itr.hasNext()) {
                    HashMap tab = new HashMap();
                    Row row = (Row) itr.next();
                    long user_id = (long) row.get("RESUSERID");
                    criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, QueryConstants.EQUAL);
                    Row child_row = child_dobj.getRow("PKIResourceCredentials", criteria);
                    if (child_row != null) {
                        tab.put("credential", "enabled");
                    } else {
                        tab.put("credential", "disabled");
                    }
                    String user_name = (String) row.get("USERNAME");
                    if (all_tab.containsKey(user_name)) {
                        all_tab.remove(user_name);
                    }
                    tab.put("UserID", user_id);
                    tab.put("UserName", user_name);                  
                    tab.put("Connect", true);
                    if(!PKIClientConfiguration.getInstance().isMenuSupported(PKIRoles.FeatureRole.GIVE_CREDENTIALS.roleName)){
                        tab.put("credential", "roleNotSupported");
                    }
                    if(!PKIClientConfiguration.getInstance().isMenuSupported(PKIRoles.FeatureRole.OPEN_CONNECTION.roleName)){
                        tab.put("Connect", "roleNotSupported");
                    }
                    asso_list.add(tab);
                }
            }
            Set mapSet = all_tab.entrySet();
            Iterator mapIterator = mapSet.iterator();
            while (mapIterator.hasNext()) {
                boolean terminal = false;
                HashMap asso_tab = new HashMap();
                Map.Entry mapEntry = (Map.Entry) mapIterator.next();
                asso_tab.put("UserName", mapEntry.getKey());
                long user_id = (long) mapEntry.getValue();
                asso_tab.put("UserID", user_id);
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, QueryConstants.EQUAL);
                Row child_row = dobj_map.getRow("PKIResourceCredentials", criteria);
                if (child_row != null) {
                    asso_tab.put("credential", "enabled");
                    terminal = true;
                } else {
                    asso_tab.put("credential", "disabled");
                }
                criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), user_id, QueryConstants.EQUAL);
                Row row = child_dobj.getRow("PKI_SSHPrivPubMappings", criteria);
                if (row != null) {
                    terminal = true;
                }                
                asso_tab.put("Connect", terminal);

                if (!PKIClientConfiguration.getInstance().isMenuSupported(PKIRoles.FeatureRole.GIVE_CREDENTIALS.roleName)) {
                    asso_tab.put("credential", "roleNotSupported");
                }
                if (!PKIClientConfiguration.getInstance().isMenuSupported(PKIRoles.FeatureRole.OPEN_CONNECTION.roleName)) {
                    asso_tab.put("Connect", "roleNotSupported");
                }

                asso_list.add(asso_tab);
            }
            HashMap sendMap = new HashMap();
            sendMap.put("associated_users", asso_list);
            JsonResponse.getInstance().sendMapResponse(params, sendMap);
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception in populateUsers : ", ex);
        }
    }

    public HashMap getResourceUsers(String res_id, String loginName) {
        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), res_id, QueryConstants.EQUAL);
        HashMap sendMap = SSHUtil.getInstance().getAllResourceUsers("AllResourceUsers", criteria, loginName);
        return sendMap;
    }
    

    public void saveCredentialForUserGroup(ApiRequestParams params) throws Exception {
        String userGroup_ids = params.request.getParameter("user_ids");
        Criteria criteria = SSHUtil.getInstance().getUsersGroupCriteria(userGroup_ids, PKIApiAuthentication.getInstance().getLoginName());
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap map = SSHUtil.getInstance().getAllResourceUsers("AllResourceUsers", criteria, loginName);
        ArrayList list = (ArrayList) map.get("Userids");
        HashMap sendMap = new HashMap();
        
        if (list != null && list.size() > 0) {
            String uids = null;
            for(int i=0; i< list.size(); i++){
                if(uids == null){
                    uids = list.get(i).toString(); 
                }
                else{
                    uids = uids + "," + list.get(i).toString(); 
                }
            }
            String password = params.request.getParameter("rootpassword");
            sendMap = saveCredentialForResourcesUsers(uids, password, loginName);                        
        } else {
            sendMap.put("Status", "Failure");
            sendMap.put("Message", I18N.getMsg("js.usersgroupcredential.nousers"));
        }
        JsonResponse.getInstance().sendMapResponse(params, sendMap);
    }

    public void saveCredentialForResources(ApiRequestParams params) throws Exception {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        String user_ids = params.request.getParameter("user_ids");
        String password = params.request.getParameter("rootpassword");
        HashMap sendMap = saveCredentialForResourcesUsers(user_ids, password, loginName);
        JsonResponse.getInstance().sendMapResponse(params, sendMap);
    }
    
    public HashMap saveCredentialForResourcesUsers(String user_ids, String password, String loginName) throws Exception{
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.UPDATE_CREDENTIALS;
        String result = "";
        String keyparams = "";
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        HashMap sendMap = new HashMap();
        try {
            String userids[] = user_ids.split(",");           
            DataObject credentialDO = new WritableDataObject();
            long res_id = 0;        
            String userName = "";
            for (int i = 0; i < userids.length; i++) {
                long user_id = Long.parseLong(userids[i]);
                Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
                DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, QueryConstants.EQUAL);
                DataObject credDO = PKILookupUtil.getPersistence().get("PKIResourceCredentials", criteria);
                res_id = (long) dobj.getFirstValue("PKI_SSHResourceToUserMapping", "RESOURCEID");
                userName = (String) dobj.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME");
                if (credDO.isEmpty()) {
                    Row row = new Row("PKIResourceCredentials");
                    row.set("RESOURCEID", dobj.getFirstValue("PKI_SSHResourceToUserMapping", "RESOURCEID"));
                    row.set("RESUSERID", user_id);
                    row.set("USER_NAME", dobj.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME"));
                    row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
                    row.set("USERPROMPT", "#");
                    credentialDO.addRow(row);
                    PKILookupUtil.getPersistence().update(credentialDO);
                } else {
                    Row credRow = credDO.getFirstRow("PKIResourceCredentials");
                    credRow.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
                    credDO.updateRow(credRow);
                    PKILookupUtil.getPersistence().update(credDO);
                }
                keyparams = userName + "::" + PKIClientUtil.getInstance().getResourceName(res_id);
                result = "pki.resourcecredential.userCredentialupdatesuccess";
                auditMap.put("reason", result);
                auditMap.put("key_params", keyparams);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
            sendMap.put("Status", "Success");
            sendMap.put("Message", I18N.getMsg("pki.resource.usercredentialupdated"));
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception in saveCredentialForResourcesUsers : ", ex);
            sendMap.put("Status", "Failure");
            sendMap.put("Message", I18N.getMsg("pki.resource.userCredentialUpdateFailed"));
        }
        return sendMap;
    }    

    public boolean isAdminUserAvailable(long res_id, String userName) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), "1", QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("PKI_SSHResourceToUserMapping");
            if (!row.get("USERNAME").equals(userName)) {
                return false;
            }
        }
        return true;
    }

    public void editResourcesCredential(ApiRequestParams params) throws Exception {
        HashMap resmap = new HashMap();
        try {
            resmap.put("Status", "Success");
            resmap.put("Message", I18N.getMsg("pki.resource.usercredentialupdated"));
            
            String resids[] = AuthorizationUtil.getParameterValues(params.request, "res_ids");
            String loginName = PKIApiAuthentication.getInstance().getLoginName();
            long res_id = 0;            
            String userName = params.request.getParameter("rootaccount");
            String password = params.request.getParameter("rootpassword");            
            boolean isAdmin = Boolean.parseBoolean(params.request.getParameter("isadmin"));
            boolean isPassword = Boolean.parseBoolean(params.request.getParameter("isPassword"));
            String keyContent = "";
            String key_passphrase = "";
            String keyName = "";
            long key_id = 0;
            if (!isPassword) {                
                InputStream is = null;
                if (params.request.getParameter("key_id") != null) {
                    key_id = Long.parseLong(params.request.getParameter("key_id"));
                    keyContent = SSHConnectionUtil.getInstance().getPrivateKeyWithUseOfKeyid(key_id);
                    key_passphrase = SSHConnectionUtil.getInstance().getKeyPassphrase(key_id, loginName);
                } else {
                    is = (AddNewCertifiacte.getInstance().getFileInputStream(params));
                    key_passphrase = params.request.getParameter("passPhrase");
                    keyName = params.request.getParameter("keyName");
                    byte bytes[] = PKISecurityUtil.getInstance().streamToByteArray_PKISecured(is);
                    keyContent = new String(bytes);
                }
            }
            
            for (int i = 0; i < resids.length; i++) {
                if (!resids[i].trim().equals("")) {
                    res_id = Long.parseLong(resids[i]);
                    resmap = saveResourceCredentials(isPassword, isAdmin, userName, password, 0, res_id, keyContent, key_passphrase, keyName, key_id, loginName);
                }
            }
            resmap.put("Status", "Success");
            resmap.put("Message", I18N.getMsg("pki.resource.usercredentialupdated"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in editResourcesCredential ", ex);
            resmap.put("Status", "Failure");
            resmap.put("Message", I18N.getMsg("pki.resource.userCredentialUpdateFailed"));
        }
        JsonResponse.getInstance().sendMapResponse(params, resmap);
    }
    
    public void editResourceCredential(ApiRequestParams params) throws Exception {
        HashMap map = updateSSHUserCredentials(params);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

}

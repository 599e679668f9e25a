package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.discovery.DiscoverSSHKeys;
import com.calvodex.pkiop.ssh.AddNewSSHKey;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.RemoteUserSync;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * REST handlers for SSH resource credentials: saving password or key credentials, reading them
 * back, listing SSH resources and looking up key-to-user mappings.
 */
public class SSHImpl implements RESTApiModule
{    
    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());
    
    // Saves either key based or password based credentials for a resource user; audited as an update of credentials.
    private HashMap saveResourceCredentials(boolean isPassword, boolean isAdmin, String userName,String password,long user_id,long res_id,String keyContent,String key_passphrase,String keyName,long key_id,String loginUser) throws Exception
    {
        // Both credential types are audited as a credentials update. The key path sets the same
        // type itself.
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.UPDATE_CREDENTIALS;
        HashMap map = null;
        if(!isPassword)
        {
            map= saveKeyBasedCredential(isAdmin,userName,user_id,res_id,keyContent,key_passphrase,keyName,key_id,loginUser);
        }
        else
        {
            map = saveCredential(isAdmin,userName, password, user_id, res_id,loginUser,operation);
        }
        return map;
    }
    
    /**
     * Checks that the key can log in as userName on the resource, imports or reuses the key,
     * associates it with the user, and always writes an audit entry. The returned map carries
     * "Status" as "Success" or "Failure". Errors are caught and reported as "Failure".
     */
    public HashMap saveKeyBasedCredential(boolean isAdmin,String userName,long user_id,long res_id,String keyContent,String key_passphrase,String keyName,long key_id,String loginName) throws Exception
    {
        String key_params = "";
        String msg = "";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.UPDATE_CREDENTIALS;
        HashMap map = new HashMap();
        try
        {
            boolean newcred = false;
            key_params+= userName + "," + PKIClientUtil.getInstance().getResourceName(res_id);
            RemoteUserSync sync = new RemoteUserSync();
            HashMap usermap = sync.addNewResourceUser(res_id, userName, isAdmin);
            // The user id passed in is replaced by the one addNewResourceUser returns, so callers
            // may pass any value here.
            user_id = (Long) usermap.get("UserID");
            // "isUserEnum" marks the user as newly added; only then is the remote machine
            // enumerated for that user after a successful login.
            newcred = (Boolean) usermap.get("isUserEnum");
            {
                ArrayList credentialList = new ArrayList();
                HashMap credMap = new HashMap();
                credMap.put("userName", userName);
                credMap.put("keyContent", keyContent);
                credMap.put("keyPassphrase",key_passphrase);
                credMap.put("isKey",true);
                credentialList.add(credMap);
                // The key is tried with a live login before anything is imported or associated, so
                // a key that cannot log in is never stored or linked to the user.
                HashMap loginStatus = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(Long.toString(user_id), Long.toString(res_id), isAdmin,false,credentialList);
                logger.log(Level.INFO,"Key Login Status :",loginStatus);
                if(loginStatus.get("Status").equals("Success"))
                {
                    long version_id=0;
                    // A key id of 0 means the key content is imported as a new key. Otherwise the
                    // stored key supplies its version, found by fingerprint, and its name,
                    // replacing keyName.
                    if(key_id== 0)
                    {
                        HashMap keymap = AddNewSSHKey.getInstance().importSSHKey(keyName, keyContent, key_passphrase, "", loginName);
                        if(keymap.get("status") .equals("SUCCESS"))
                        {
                            key_id = (Long) keymap.get("KeyId");
                            version_id = (Long) keymap.get("versionId");
                        }
                    }
                    else
                    {
                          String fingerPrint = GenerateSSHKey.getInstance().getSSHkeyFingerPrint(key_id);
                          version_id = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
                          keyName=SSHUtil.getInstance().getKeyNameForKeyId(key_id);
                    }
                    // key_params is later split on commas into the message arguments, for example
                    // "root,web01,deployKey" gives three arguments. A comma inside a user,
                    // resource or key name would shift them.
                    key_params+= "," + keyName;
                    // associate the key with the user unless it is already associated
                    boolean isAssociated = SSHConnectionUtil.getInstance().checkKeyAssociationToUser(key_id, user_id);
                    // Checking first keeps a second association row from being written for a key
                    // the user already has.
                    if(!isAssociated)
                    {
                         HashMap assoMap = new HashMap();
                         // The map is keyed by user id with the resource id as value.
                         assoMap.put(user_id,res_id);
                         SSHConnectionUtil.getInstance().updateAssoMapping(key_id, assoMap,version_id);
                         assoMap = null;
                    }
                    msg = "pki.sshkeys.association.usersuccessfullyassociatedWithKey";
                    map.put("Status","Success");
                    if(newcred)
                    {
                        DiscoverSSHKeys diskey = new DiscoverSSHKeys();
                        diskey.enumerateNewUserFromRemoteMachine(res_id, user_id, isAdmin,loginName);
                    }
                    
                }
                else
                {
                    msg ="pki.sshkeys.CreateAndDeploy.SSHkeyAuthenticationFailed";
                    map.put("Status","Failure");
                }

            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception user key credential update :",ex);
            msg ="pki.resourcecredential.userCredentialUpdateFailed";
            map.put("Status","Failure");
        }
        // If the failure came before key_params was filled, the split yields a single empty
        // argument.
        map.put("Message",I18N.getMsg(msg,key_params.split(",")));
        // The audit records the logged-in operator, not the remote user name.
        map.put("userName",loginName);
        map.put("operation",operation);
        map.put("reason",I18N.getMsg(msg,key_params.split(",")));
        AuditAPI.getInstance().populatePKIAudit(map);
        return map;
    }

    /**
     * Creates or updates password credentials for a resource user and keeps the mapping's ISADMIN
     * flag in step with isAdmin. A nonzero res_id selects the user by resource and name. Otherwise
     * user_id selects it. The early "Failed" returns for a taken admin slot skip the audit.
     */
    public HashMap saveCredential(boolean isAdmin,String userName,String password,long user_id,long res_id,String auditUser,PKIOperations.AuditTypes operation) throws Exception
    {
        String result = "";
        String keyparams = "";
        HashMap auditMap = new HashMap();
        auditMap.put("userName",auditUser);
        auditMap.put("operation",operation);
        boolean newcred = false;
        HashMap map = new HashMap();
        try
        {
            String prompt = "#";
             Criteria criteria=null;
             if(isAdmin && res_id!=0)//updating admin
             {
                 if(!isAdminUserAvailable(res_id,userName))
                 {
                     map.put("Status","Failed");
                    map.put("Message",I18N.getMsg("pki.resource.rootCredentialsAvailbleAlready", new Object[0]));
                    return map;
                 }
             }
             else if(isAdmin && user_id!=0)
             {
                 criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 0);
                DataObject obj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
                Row row = obj.getFirstRow("PKI_SSHResourceToUserMapping");
                long resid = (Long) row.get("RESOURCEID");
                // When only user_id is known, its resource comes from the mapping row. A user
                // without a mapping row ends in the catch block as a failure.
                if(!isAdminUserAvailable(resid,userName))
                {
                    map.put("Status","Failed");
                    map.put("Message",I18N.getMsg("pki.resource.rootCredentialsAvailbleAlready", new Object[0]));
                    return map;
                }
             }
             // With res_id the match is resource plus user name, so re-saving the same name
             // updates in place rather than adding a row.
             if(res_id!=0)
             {
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, 0);
                criteria=criteria.and(new Criteria(new Column("PKIResourceCredentials", "USER_NAME"), userName, 0));
             }
             else
             {
                 criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, 0);
             }
            DataObject dobj = PKILookupUtil.getPersistence().get("PKIResourceCredentials",criteria);
            if(!dobj.isEmpty())
             {
                 // res_id is taken from the stored row so that the user_id-only path also knows
                 // its resource.
                 res_id = (Long) dobj.getFirstValue("PKIResourceCredentials","RESOURCEID");
                 DataObject doCount = PKILookupUtil.getPersistence().get("PKIResourceCredentials",new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, 0));
                 // Enumeration runs again only when this is the resource's sole credential and it
                 // keeps the same name, compared without case.
                 if(doCount.size("PKIResourceCredentials") == 1)
                 {
                     String preUserName = (String) doCount.getFirstValue("PKIResourceCredentials","USER_NAME");
                     if(preUserName.equalsIgnoreCase(userName))
                     {
                         newcred = true;
                     }
                 }
                Row row = dobj.getFirstRow("PKIResourceCredentials");
                row.set("USER_NAME",userName);
                // Passwords are stored only in encrypted form, on both the update and insert
                // paths.
                row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
                row.set("USERPROMPT", prompt);
                user_id = (Long) dobj.getFirstValue("PKIResourceCredentials","RESUSERID");
                criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 0);
                DataObject userDO = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
                Row userRow = userDO.getFirstRow("PKI_SSHResourceToUserMapping");
                // ISADMIN is stored as 1 or 0. The mapping is written at once, separately from the
                // credential row saved further down.
                int isadm = (Integer)userRow.get("ISADMIN");
                
                if(isAdmin)
                {
                    if(isadm != 1)
                    {
                        // it may changed from normal user credential to adminuser credential
                        userRow.set("ISADMIN",1);
                        userDO.updateRow(userRow);
                        PKILookupUtil.getPersistence().update(userDO);
                    }
                }
                else
                {
                    // it may changed from admin user credential to normal user
                    if(isadm != 0)
                    {
                        userRow.set("ISADMIN", 0);
                        userDO.updateRow(userRow);
                        PKILookupUtil.getPersistence().update(userDO);
                    }
                }
                dobj.updateRow(row);
             }
             else
             {
                 /*It should be the credentials for new resourceuser*/
                 
                 if(res_id!=0)
                 {
                    Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), userName, 0);
                    new_criteria=new_criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, 0));
                    dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",new_criteria);
                    if(dobj.isEmpty())
                    {
                        
                        // No mapping exists for this name on the resource, so one is created
                        // before the credential row can reference its RESUSERID.
                        dobj = new WritableDataObject();
                        Row row = new Row("PKI_SSHResourceToUserMapping");
                        row.set("RESOURCEID",res_id);
                        row.set("USERNAME",userName);
                        if(isAdmin)
                        {
                            row.set("ISADMIN", 1);
                        }
                        else
                        {
                            row.set("ISADMIN",0);
                        }
                        dobj.addRow(row);
                        PKILookupUtil.getPersistence().update(dobj);
                        // The generated RESUSERID is read only after the update has stored the
                        // row.
                        user_id = (Long) row.get("RESUSERID");
                        newcred = true;
                     }
                     else
                     {
                          user_id = (Long) dobj.getFirstValue("PKI_SSHResourceToUserMapping","RESUSERID");
                     }
                }
                 
                // For an existing mapping the admin flag is brought in line, and res_id is read
                // back, which the user_id-only path needs.
                if(!newcred)
                 {
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 0);
                    dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
                    Row newUserRow = dobj.getFirstRow("PKI_SSHResourceToUserMapping");
                    if(isAdmin)
                    {
                        newUserRow.set("ISADMIN", 1);
                    }
                    else
                    {
                         newUserRow.set("ISADMIN", 0);
                    }
                    dobj.updateRow(newUserRow);
                    PKILookupUtil.getPersistence().update(dobj);
                    res_id = (Long) dobj.getFirstValue("PKI_SSHResourceToUserMapping","RESOURCEID");
                 }
                
                dobj = new WritableDataObject();
                Row row = new Row("PKIResourceCredentials");
                row.set("RESOURCEID", res_id);
                row.set("RESUSERID",user_id);
                row.set("USER_NAME", userName);
                row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
                row.set("USERPROMPT", prompt);
                dobj.addRow(row);
             }
             // A single update stores either the edited credential row or the new one.
             PKILookupUtil.getPersistence().update(dobj);
             DiscoverSSHKeys diskey = new DiscoverSSHKeys();
             if(newcred)
             {
                 diskey.enumerateNewUserFromRemoteMachine(res_id, user_id, isAdmin,auditUser);
             }
            map.put("Status","Success");
            map.put("Message",I18N.getMsg("pki.resource.usercredentialupdated", new Object[0]));
            // The audit parameters take the form "user::resource", for example "root::web01".
            if(user_id!=0)
            {
                HashMap umap = SSHUtil.getInstance().getResourceNameForUserId(user_id);
                keyparams = umap.get("UserName") +"::"+ umap.get("ResourceName");
            }
            else
            {
                keyparams = userName +"::"+ PKIClientUtil.getInstance().getResourceName(res_id);
            }
            result = "pki.resourcecredential.userCredentialupdatesuccess";
        }
        catch(Exception ex)
        {
            map.put("Status","Failed");
            map.put("Message",I18N.getMsg("pki.resource.userCredentialUpdateFailed", new Object[0]));
            logger.log(Level.INFO,"Exception Edit Credential :",ex);
            // These lookups can throw again. Such an exception leaves the method without writing
            // the audit entry.
            if(user_id != 0)
            {
                HashMap umap = SSHUtil.getInstance().getResourceNameForUserId(user_id);
                keyparams = umap.get("UserName") +"::"+ umap.get("ResourceName");
            }
            else
            {
                keyparams = userName +"::"+ PKIClientUtil.getInstance().getResourceName(res_id);
            }
            result = "pki.resourcecredential.userCredentialUpdateFailed";
        }
        auditMap.put("reason",result);
        auditMap.put("key_params",keyparams);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return map;
    }

    /**
     * Returns the user name and admin flag of a resource user's credential, chosen by user_id or
     * by res_id. user_id wins when both are given. The password is never returned.
     */
    public void getCredential(ApiRequestParams params)
    {
        try
        {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "*"));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials",new String[]{"RESUSERID"},new String[]{"RESUSERID"},1));
            Criteria criteria = null;
            long user_id = 0;
            if(params.request.getParameter("user_id")!=null)
            {
                user_id=Long.parseLong(params.request.getParameter("user_id"));
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, 0);
            }
            else if(params.request.getParameter("res_id")!=null)
            {
                long res_id=Long.parseLong(params.request.getParameter("res_id"));
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, 0);
            }
            String userName = PKIApiAuthentication.getInstance().getLoginName();
            String userRole = PKIApiAuthentication.getInstance().getUserRole();

            // Callers who are not administrators get extra joins and a filter limiting results to
            // resource users linked to them.
            if((PKIClientUtil.isKMP && !userRole.equals("Administrator")) || (!PKIClientUtil.isKMP && !ResourceUtils.isSuperAdmin(userName)))
            {
                queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
                queryImpl.addSelectColumn(new Column("Resources", "IPADDRESS"));
                queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "SSH_INFOID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "CREATED_BY"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "LOGIN_ID"));
                queryImpl.addJoin(new Join("Resources", "SSHResourceInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
                Criteria new_criteria = PKIServerUtil.getResourceUserForAPUser(userName);
                if(new_criteria!= null)
                {
                    if(criteria != null)
                    {
                        criteria = criteria.and(new_criteria);
                    }
                    else criteria = new_criteria;
                }
            }
            queryImpl.setCriteria(criteria);            
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            HashMap map = new HashMap();
            if(!dobj.isEmpty())
            {
                // The user name is HTML-attribute encoded, and the password is replaced by a fixed
                // mask.
                map.put("USER_NAME", IAMEncoder.encodeHTMLAttribute((String) dobj.getFirstValue("PKIResourceCredentials","USER_NAME")));
                map.put("PASSWORD", "****");
                map.put("ISADMIN", dobj.getFirstValue("PKI_SSHResourceToUserMapping","ISADMIN"));
            }
            else if(params.request.getParameter("user_id") !=null)
            {
                Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 0);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",new_criteria);
                map.put("USER_NAME", IAMEncoder.encodeHTMLAttribute((String) dobj.getFirstValue("PKI_SSHResourceToUserMapping","USERNAME")));
                map.put("ISADMIN", dobj.getFirstValue("PKI_SSHResourceToUserMapping","ISADMIN"));
            }
            // When nothing matches and no user_id was given, an empty map is sent.
            JsonResponse.getInstance().sendMapResponse(params,map);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Lists every resource of type "ssh" with id, name, type, creation time and an edit icon.
     */
    public void getSSHResources(ApiRequestParams params)
    {
        try
        {
            Criteria criteria=new Criteria(new Column("Resources", "RESOURCETYPE"),"ssh",0);
            DataObject dobj = PKILookupUtil.getPersistence().get("Resources",criteria);
            List list = new ArrayList();
            if(!dobj.isEmpty())
            {
                Iterator itr = dobj.getRows("Resources");
                while(itr.hasNext())
                {
                    HashMap tab = new HashMap();
                    Row row = (Row) itr.next();
                    tab.put("ResourceID",(Long)row.get("RESOURCEID"));
                    tab.put("ResourceName",row.get("RESOURCENAME").toString());
                    tab.put("ResourceType",row.get("RESOURCETYPE").toString());
                    tab.put("CreationTime",row.get("CREATIONTIME").toString());
                    String confUrl = "/images/edit_ico.gif";
                    // "Edit" holds ready-made image markup for the client to render.
                    tab.put("Edit", "<img src=\""+confUrl+"\">");
                    list.add(tab);
                }
                HashMap sendtab = new HashMap();
                sendtab.put("Resources",list );
                JsonResponse jsobj = new JsonResponse();
                jsobj.sendMapResponse(params, sendtab);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in getSSHResources : ",ex);
        }
    }
    
    /**
     * Loads the key-to-user mappings for the given private key ids together with user and resource
     * details. userCrit, when present, narrows the result. Returns null if the query fails.
     */
    public DataObject getUserWithKeysDO(String[] keyIds,Criteria userCrit)
    {
        DataObject dobj = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","MAPPINGID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","REUSERID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","VERSION_ID"));
            sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESUSERID"));
            sq.addSelectColumn(new Column("Resources","RESOURCEID"));
            sq.addSelectColumn(new Column("Resources","RESOURCENAME"));
            sq.addSelectColumn(new Column("Resources","IPADDRESS"));        
            sq.addJoin(new Join("PKI_SSHPrivPubMappings","PKI_SSHResourceToUserMapping",new String[] {"REUSERID"},new String[]{"RESUSERID"},2));
            sq.addJoin(new Join("PKI_SSHPrivPubMappings","Resources",new String[] {"RESOURCEID"},new String[]{"RESOURCEID"},2));
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"),keyIds,8);
            if(userCrit != null)
            {
                criteria = criteria.and(userCrit);
            }
            sq.setCriteria(criteria);
            ArrayList list = new ArrayList();
            // Sorting by user id ascending keeps all rows of one user next to each other.
            SortColumn sortCol = new SortColumn("PKI_SSHPrivPubMappings", "REUSERID", true);
            list.add(sortCol);
            sq.addSortColumns(list);
            dobj =PKILookupUtil.getPersistence().get(sq);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in getting userwithkeysDO:", ex);
        }
        return dobj;
    }
}

/*
 * Serves the SSH key-management REST API. processRequest picks a branch by apiName, reads that
 * branch's parameters from the servlet request, and either answers from the database tables
 * directly or hands work to helper singletons and to background executors that run discovery,
 * association, dissociation, deployment and rotation. Many methods build a map with Status and
 * Message entries that JsonResponse sends back, and record the outcome through AuditAPI with
 * userName, operation, reason and key_params. The remote file operations resolve a resource user
 * through getSSHConnectionDetails or take the ids directly, then open a connection with
 * getSSHConnectionByCheckingLS, which on failure reports a Level (End Box or a landing server hop)
 * and a Reason, and then read or write through an ScpClient. Credentials live in
 * PKIResourceCredentials with encrypted passwords, keys in PKI_SSHPrivPubKeys with versioned
 * private keys in PKI_SSHKeyBackup, and user-to-key links in PKI_SSHPrivPubMappings.
 */
package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.util.PKILookupUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.pki.PKIDataProcessor;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIAudit;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.table.PKITableUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.discovery.DiscoverSSHKeys;
import com.calvodex.pkiop.discovery.DiscoverSSHKeysTask;
import com.calvodex.pkiop.license.PKILicenseMgmt;
import com.calvodex.pkiop.pmp.PMPSSHKeyUtil;
import com.calvodex.pkiop.resourceGroup.KeysGroupManagement;
import com.calvodex.pkiop.resourceGroup.UsersGroupManagement;
import com.calvodex.pkiop.ssh.AddNewSSHKey;
import com.calvodex.pkiop.ssh.AssociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.PKIAssociationGraph;
import com.calvodex.pkiop.ssh.PKILinuxUtil;
import com.calvodex.pkiop.ssh.PKISuCopyKeyTOUser;
import com.calvodex.pkiop.ssh.RemoteUserSync;
import com.calvodex.pkiop.ssh.RemoteUserTask;
import com.calvodex.pkiop.ssh.util.DiscoverSSHKeyUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.calvodex.pkiop.task.ScheduleKeyRotationTask;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.landingserver.LandingServerAPI;
import com.calvodex.pki.security.PKISecurityUtil;
import com.maverick.ssh.SshClient;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.scp.ScpClient;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import com.adventnet.iam.xss.IAMEncoder;
import com.maverick.ssh.SshAuthentication;
import java.io.IOException;
import com.calvodex.pkiop.ssh.CreateKeyAndDeployTask;
import org.apache.commons.lang3.ArrayUtils;
import com.calvodex.pkiop.ssh.DissociateUserToPrivateKeyTask;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.role.PKIClientConfiguration;
import com.calvodex.pki.role.PKIRoles;
import com.calvodex.pki.util.PKIServerUtil;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.pki.api.impl.CertRequest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.Persistence;
import com.calvodex.pki.pmp.PKIIntegrationUtil;
import com.calvodex.pki.report.PKIReportsUtil;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * REST module for SSH keys and resources; processRequest holds every supported operation, while
 * the processGet, processPut and processDelete overrides do nothing.
 */
public class SSHImpl implements RESTApiModule {

	public static SSHImpl inst=null;
	/**
	 * Every exception this class logs goes here at INFO or FINEST; many handlers log, then answer
	 * with a failure map instead of rethrowing.
	 */
	private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

	/**
	 * Returns inst when it is set, otherwise a newly built SSHImpl; the class has no instance
	 * fields, so any instance behaves the same, including those used in calls like
	 * SSHImpl.getInstance().deleteResourceUser.
	 */
	public static SSHImpl getInstance(){
		if(inst == null){
			return new SSHImpl();
		}
		return inst;
	}

    /**
     * Collects the USERNAME of every PKI_SSHResourceToUserMapping row for the resource. The list
     * is created only when at least one row matches, so the result is null both for a resource
     * with no mapped users and when the lookup throws, because the catch block is empty.
     * populateUsers treats null as nothing mapped yet.
     */
    public ArrayList getUsersForResource(long res_id) {
    	ArrayList list = null;
		try {
			Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, QueryConstants.EQUAL);
	    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
	    	if(!dobj.isEmpty()){
				list = new ArrayList();
		    	Iterator itr = dobj.getRows("PKI_SSHResourceToUserMapping");
		    	while(itr.hasNext()) {
		    		Row row = (Row)itr.next();
		    		list.add(row.get("USERNAME"));
		    	}
			}
		}catch (Exception e) {
		}
    	return list;
    }

	/**
	 * Merges a list of remote user names into the resource's user mapping. New names collect in
	 * one WritableDataObject written in a single update at the end; names already mapped are
	 * written one at a time, and only to fill a DIR_PATH that is null or empty. Example: with root
	 * already mapped, input [root, deploy,/home/deploy] adds deploy with DIR_PATH /home/deploy and
	 * leaves root untouched. Any exception is logged at FINEST and ends the merge, so the batched
	 * inserts are not written.
	 */
	@SuppressWarnings("unchecked")
    public void populateUsers(ArrayList users,long res_id) {
    	try {

    		DataObject dobj = new WritableDataObject();
    		// Snapshot taken once before the loop; a name that appears twice in users is absent
    		// from it both times, so both copies are added to dobj.
    		ArrayList ext_user = getUsersForResource(res_id);
    		boolean isupdate = false;
    		for(int i=0; i<users.size(); i++) {
    			// each entry is "user" or "user,homeDirectory"
    			String user_homepath = (String)users.get(i);
    	    	// Every comma splits, so a path that contains a comma yields more than two parts;
    	    	// DIR_PATH is set only for exactly two parts, so such an entry is mapped without a
    	    	// path.
    	    	String[] userhome = user_homepath.split(",");
    	    	String user = userhome[0];

    			Row row = new Row("PKI_SSHResourceToUserMapping");
    			row.set("RESOURCEID", Long.valueOf(res_id));
    		    row.set("USERNAME", user);

				if(userhome.length == 2) {
					row.set("DIR_PATH", userhome[1]);
				}
    			// ext_user is null when the resource had no mapped users or the lookup failed, so
    			// every entry counts as new.
    			if(ext_user == null ) {
    				dobj.addRow(row);
					isupdate = true;
    			}
    			else if(!ext_user.contains(user)) {
    				dobj.addRow(row);
					isupdate = true;
    			}
    			else {
    				// already mapped: only fill in a missing directory path
    				Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), user, QueryConstants.EQUAL);
    	    		criteria = criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id,QueryConstants.EQUAL));
    	    		DataObject udobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
    	    		if(!udobj.isEmpty()) {
						Row urow = udobj.getRow("PKI_SSHResourceToUserMapping");
						if(userhome.length == 2 && (urow.get("DIR_PATH") == null || urow.get("DIR_PATH").toString().equals(""))){
							urow.set("DIR_PATH", userhome[1]);
							udobj.updateRow(urow);
							// Written immediately, separately from the batched inserts in dobj.
							PKILookupUtil.getPersistence().update(udobj);
						}
    	    		}
    			}
    		}
    		// dobj holds only the new rows; it is written once here and only when at least one row
    		// was added.
    		if(isupdate){
				PKILookupUtil.getPersistence().update(dobj);
			}
    	}
    	catch(Exception ex) {
    		logger.log(Level.FINEST, "Exception in populateUsers : ",ex);
    	}
    }

	/**
	 * Single dispatcher for this module: apiName is compared with each supported name,
	 * case-insensitively in every branch except rotatekeygroups, and the first match handles the
	 * request. Each branch parses its own parameters, so a missing numeric parameter makes
	 * parseLong or parseInt throw out of this method. An apiName that matches no branch produces
	 * no response. loginName is the acting user for audits, license checks and background tasks.
	 */
	public void processRequest(ApiRequestParams requestParams) throws Exception {
		String loginName = PKIApiAuthentication.getInstance().getLoginName();
		// Creates and stores a new key pair; auditMap goes to sshKeyCreateAndSave so its audit
		// carries the acting user and CREATE_SSH_KEY, while an empty keyName never reaches it and
		// gets a Failed reply.
		if(requestParams.apiName.equalsIgnoreCase("createSSHKey")) {
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.CREATE_SSH_KEY;
			HashMap auditMap = new HashMap();
			auditMap.put("userName",loginName);
			auditMap.put("operation",operation);
			String keyName = (String) requestParams.request.getParameter("keyName");
			String passPhrase = (String) requestParams.request.getParameter("passPhrase");
			String comment = (String) requestParams.request.getParameter("comment");
			// length is required; parseInt throws on a missing or non-numeric value before any key
			// work starts.
			int key_len = Integer.parseInt(requestParams.request.getParameter("length"));
			String keyType = (String) requestParams.request.getParameter("keyType");
			String rsaType = (String) requestParams.request.getParameter("rsaType");
			// For RSA keys an optional rsaType replaces the key type, e.g. keyType ssh-rsa with
			// rsaType rsa-sha2-512 becomes rsa-sha2-512; any other keyType ignores rsaType.
			if(keyType.equalsIgnoreCase("ssh-rsa") && rsaType != null && !rsaType.equalsIgnoreCase("")) {
				keyType = rsaType;
			}
			HashMap map = new HashMap();
			if(!keyName.isEmpty()) {
				map = SSHKeysImpl.getInstance().sshKeyCreateAndSave(keyName,passPhrase,comment,key_len,keyType,auditMap);
			} else {
				map.put("Status","Failed");
				map.put("Message", I18N.getMsg("create.sshkey.failed.keynamecannotbeEmpty", new Object[0]));
				auditMap.put("reason","create.sshkey.failed.keynamecannotbeEmpty");
			}
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}		
		else if(requestParams.apiName.equalsIgnoreCase("getResourcesMappings")) {
			// Returns the association graph seen from one key; getUserMappings below does the same
			// from one user's side.
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			Map res = PKIAssociationGraph.getInstance().getKeyAssociationMapping(key_id);
			JsonResponse.getInstance().sendMapResponse(requestParams, res);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getUserMappings")) {
			long user_id =  Long.parseLong(requestParams.request.getParameter("user_id"));
			Map res = PKIAssociationGraph.getInstance().getUserAssociationMapping(user_id);
			JsonResponse.getInstance().sendMapResponse(requestParams, res);
		}
		else if ("transferFile".equalsIgnoreCase(requestParams.apiName)) {
            // Uploads a file to a remote user; transferFile holds the self-copy guard and writes
            // the audit.
            HashMap map = transferFile(requestParams);
            JsonResponse.getInstance().sendMapResponse(requestParams,map);
        }
		else if (requestParams.apiName.equalsIgnoreCase("enumerateUsers")) {
         // Queues remote user enumeration for the resource on the shared scheduled executor and
         // replies at once that it started; the outcome is not part of this response.
         long resId = Long.parseLong((String)requestParams.request.getParameter("resId"));
                long userId = Long.parseLong((String)requestParams.request.getParameter("userId"));
                RemoteUserTask executor = new RemoteUserTask(resId,userId,"Linux",0,loginName);
        		ScheduledThreadPoolExecutor scheduledExecutor = PKIClientUtil.getInstance().getScheduledExecutor();
        		scheduledExecutor.execute(executor);
                HashMap map = new HashMap();
                map.put("Message",I18N.getMsg("pki.resource.enumerationOperationStarted", new Object[0]));
                JsonResponse.getInstance().sendMapResponse(requestParams, map);
       }
		else if(requestParams.apiName.equalsIgnoreCase("discoverkeyListFromRes")) {
			 // Starts key discovery on a resource with the stored account of userId. Whether a
			 // task is queued or not, the audit entry is written before the reply.
			 long resId =  Long.parseLong((String)requestParams.request.getParameter("resId"));
		        long userId =  Long.parseLong((String)requestParams.request.getParameter("userId"));
    		String password = null;
    	    String user = null;
    	    HashMap map = new HashMap();
    		// The code reads the account user name from index 0 and the password from index 1; a
    		// null or empty result means no stored account, so no task is queued and the failure
    		// reason is audited.
    		String[] str = PKIDataProcessor.getPasswordForPKIAccount(userId);
    		HashMap auditMap = new HashMap();
    		auditMap.put("userName", loginName);
			auditMap.put("operation", PKIOperations.AuditTypes.DISCOVER_KEYS);
			auditMap.put("key_params", PKIClientUtil.getInstance().getResourceName(resId));
			if(str != null && str.length > 0) {
				password = str[1];
				user = str[0];
	            // The task runs on the dedicated key-discovery executor, not on the scheduled
	            // executor used for enumeration.
	            DiscoverSSHKeysTask disKeyTask = new DiscoverSSHKeysTask(PKIClientUtil.getInstance().getResourceName(resId),user,password,"",null,resId,userId,false,null,0,loginName);
	    		ScheduledThreadPoolExecutor keyDiscoveryExecutor = PKIClientUtil.getInstance().getkeyDiscoveryExecutor();
	    		keyDiscoveryExecutor.execute(disKeyTask);
	    		map.put("Message",I18N.getMsg("pki.resource.discoverKeyListOperationStarted", new Object[0]));
	    		auditMap.put("reason", "pki.resource.discoverKeyListOperationStartedForResource");
			}
			else{
				map.put("Message",I18N.getMsg("pki.resource.discoverKeyListOperationfailed", new Object[0]));
				auditMap.put("reason", "pki.resource.discoverKeyListOperationfailedForResource");
			}
			AuditAPI.getInstance().populatePKIAudit(auditMap);
			JsonResponse.getInstance().sendMapResponse(requestParams, map);

		}
		else if (requestParams.apiName.equalsIgnoreCase("resUsersList")) {
			// The JSON from getResUsers is sent as plain text rather than through sendMapResponse.
			long resourceId =  Long.parseLong((String)requestParams.request.getParameter("res_id"));
			JSONObject jobj = DiscoverSSHKeyUtil.getInstance().getResUsers(resourceId);
			requestParams.resp.sendResponse(requestParams.response,jobj.toString());
		}
        else if (requestParams.apiName.equalsIgnoreCase("getResUsersWithCredentials")) {
            // Lists the resource's users with stored credentials first, then the other mapped
            // users; see getResUsersWithCredential.
            long resourceId = Long.parseLong((String) requestParams.request.getParameter("res_id"));
            JSONObject jobj = getResUsersWithCredential(resourceId);
            requestParams.resp.sendResponse(requestParams.response, jobj.toString());
        } else if (requestParams.apiName.equalsIgnoreCase("alluserswithkeys")) {
			// Only non-empty resourcename, username and discoveredkey parameters become filter
			// entries; with none set, getAllUsersKeys receives an empty map.
			HashMap<String,String> criteria = new HashMap<String, String>();
			if(requestParams.request.getParameter("resourcename") != null && !requestParams.request.getParameter("resourcename").equals("")) {
				criteria.put("resourcename",requestParams.request.getParameter("resourcename"));
			}
			if(requestParams.request.getParameter("username") != null && !requestParams.request.getParameter("username").equals("")) {
				criteria.put("username",requestParams.request.getParameter("username"));
			}			
			if(requestParams.request.getParameter("discoveredkey") != null && !requestParams.request.getParameter("discoveredkey").equals("")) {
				criteria.put("discoveredkey",requestParams.request.getParameter("discoveredkey"));
			}
			HashMap send_map = SSHUtil.getInstance().getAllUsersKeys(criteria,loginName);                                                         		
			JsonResponse.getInstance().sendMapResponse(requestParams, send_map);
		}
		else if (requestParams.apiName.equalsIgnoreCase("createUserSSHKeys")){
			// USERIDS and RES_IDS are JSON arrays of id strings, e.g. ["4","9"] gives userId {4,
			// 9}. The license check uses only the number of users and runs before any id is
			// parsed. DiscoveredKeyIds[] may be absent, in which case getParameterValues yields
			// null and that is passed on as is.
			String userIds = requestParams.request.getParameter("USERIDS");
			String resIds = requestParams.request.getParameter("RES_IDS");
			String[] discoveredKeyIds = requestParams.request.getParameterValues("DiscoveredKeyIds[]");
			JSONArray jsonResources = new JSONArray(userIds);
			long[] userId = new long[jsonResources.length()];
			// The number of new user-key mappings this request would add;
			// isKeyAdditionAllowedBasedOnLicense weighs it against the license, and a refusal
			// names the licensed user count.
			long newMapCount = userId.length;
			HashMap send_map = new HashMap();
			if(SSHUtil.getInstance().isKeyAdditionAllowedBasedOnLicense(true, newMapCount)){
				for(int i=0;i<jsonResources.length();i++){
					userId[i] = Long.parseLong(jsonResources.getString(i));
				}
				JSONArray jsonRes = new JSONArray(resIds);
				long[]  resId = new long[jsonRes.length()];
				for(int i=0;i<jsonRes.length();i++){
					resId[i] = Long.parseLong(jsonRes.getString(i));
				}
				DiscoverSSHKeys.getInstance().createUserSSHKeys(userId,resId,loginName,discoveredKeyIds);
				send_map.put("Status","Success");
				send_map.put("Message",I18N.getMsg("pki.importsshkey.started", new Object[0]));
			}else{
				send_map.put("Status","Failure");
				send_map.put("Message",I18N.getMsg("pki.keyassociationfailed.managedUsersLimitReached",new Object[]{PKILicenseMgmt.getInstance().getLicenseUserCount()}));
			}
			JsonResponse.getInstance().sendMapResponse(requestParams, send_map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getselectedresources")){
			// Returns the resources already linked to the key and the remaining ssh resources; see
			// getselectedresources.
			long key_id = Long.parseLong(requestParams.request.getParameter("key_id"));
			HashMap map = getselectedresources(key_id);
			JsonResponse.getInstance().sendMapResponse(requestParams, map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getresources")){
			getSSHResources(requestParams);
		}		
		else if (requestParams.apiName.equalsIgnoreCase("saveResourceCredential")){
			editResourceCredential(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("saveResourcesCredential")){
			editResourcesCredential(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("saveCredentialForResources")){
			saveCredentialForResources(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("saveCredentialForUserGroup")){
			saveCredentialForUserGroup(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getCredential")){
			getCredential(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getSSHKeys")) {
			SSHKeysImpl.getInstance().getSSHKeys(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getusersgroupuserslist")) {
			// Lists the users of one user group, limited by what the login user may see.
			String uid = requestParams.request.getParameter("USERS_GROUP_ID");
			HashMap sendtab = SSHUtil.getInstance().getUsersGroupUsersList(uid,loginName);
			requestParams.resp.sendMapResponse(requestParams, sendtab); 
		}
		else if (requestParams.apiName.equalsIgnoreCase("deleteUsersGroup")){
			UsersGroupManagement.getInstance().exeDeleteUsersGroup(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("addusersgroup")){
			UsersGroupManagement.getInstance().exeAddUsersGroup(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("createUserGroupBySelectedUsers"))
        {
        	// Builds the parameter map a user-group form would send, with ComponentSelection
        	// SpecificUsers and IS_EDIT_VIEW false, so addUsersGroup creates a new group from the
        	// userids parameter.
        	HashMap tmap = new HashMap();
			tmap.put("LoginId",UserManagementUtil.getInstance().getLoginID(loginName));
			tmap.put("UserName",loginName);
			tmap.put("SELECTEDUSERS",requestParams.request.getParameter("userids"));
			tmap.put("USERS_GROUP_NAME",requestParams.request.getParameter("groupname"));
			tmap.put("UG_DESCRIPTION",requestParams.request.getParameter("description"));
			tmap.put("ComponentSelection","SpecificUsers");
			tmap.put("IS_EDIT_VIEW","false");
			HashMap sendMap = (HashMap)UsersGroupManagement.getInstance().addUsersGroup(tmap);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
        }
		else if (requestParams.apiName.equalsIgnoreCase("createKeyGroupBySelectedKeys"))
        {
        	// Same as the user-group branch above but for keys: SpecificKeys with the keyids
        	// parameter makes addKeysGroup create a new key group.
        	HashMap tmap = new HashMap();
			tmap.put("LoginId",UserManagementUtil.getInstance().getLoginID(loginName));
			tmap.put("UserName",loginName);
			tmap.put("SELECTEDKEYS",requestParams.request.getParameter("keyids"));
			tmap.put("KEYS_GROUP_NAME",requestParams.request.getParameter("groupname"));
			tmap.put("KG_DESCRIPTION",requestParams.request.getParameter("description"));
			tmap.put("ComponentSelection","SpecificKeys");
			tmap.put("IS_EDIT_VIEW","false");
			HashMap sendMap = (HashMap)KeysGroupManagement.getInstance().addKeysGroup(tmap);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
        }
		else if(requestParams.apiName.equalsIgnoreCase("getmatchinguserslist")) {
			// The two matching-list lookups read the request and send their own response through
			// the group managers.
			UsersGroupManagement.getInstance().getMatchingUsersList(requestParams);              				
		}
		else if(requestParams.apiName.equalsIgnoreCase("getmatchingkeyslist")) {
			KeysGroupManagement.getInstance().getMatchingKeysList(requestParams);              				
		}		
		else if(requestParams.apiName.equalsIgnoreCase("getusersgrouplist")) {
			HashMap sendtab = UsersGroupManagement.getInstance().getUsersGroupList(loginName);
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("usersGroupEditPreRender")) {
			// Returns the data needed to prefill the user-group edit form.
			HashMap map = UsersGroupManagement.getInstance().usersGroupEditPreRender(requestParams);
			JsonResponse.getInstance().sendMapResponse(requestParams, map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getkeysgroupkeyslist")){
			String kid = requestParams.request.getParameter("KEYS_GROUP_ID");
			HashMap sendtab = KeysGroupManagement.getInstance().getKeysGroupKeysList(kid, requestParams);
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}	
		else if (requestParams.apiName.equalsIgnoreCase("keysgroupeditview")) {
			String kid = requestParams.request.getParameter("KEYS_GROUP_ID");
			// Reads the login name again instead of using loginName; both come from
			// PKIApiAuthentication.
			HashMap sendtab = KeysGroupManagement.getInstance().editView(kid, PKIApiAuthentication.getInstance().getLoginName());
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getkeysgrouplist")) {
			HashMap sendtab = KeysGroupManagement.getInstance().getKeysGroupList(PKIApiAuthentication.getInstance().getLoginName());
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("addkeysgroup")){
			KeysGroupManagement.getInstance().exeAddKeysGroup(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("deleteKeysGroup")){
			KeysGroupManagement.getInstance().exeDeleteKeysGroup(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getSSHKeyDetails")) {
			SSHKeysImpl.getInstance().getSSHKeyDetail(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("setSSHKeyDetails")) {
			// comment stays null and updateServers false unless a comment parameter is present;
			// updateServers is only read together with a comment.
			String comment = null;
			boolean updateServers = false;
			if(requestParams.request.getParameter("comment")!= null && requestParams.request.getParameter("comment") != "") {
				comment = (String)requestParams.request.getParameter("comment");
				updateServers = Boolean.parseBoolean((String)requestParams.request.getParameter("updateServers"));
			}
			SSHKeysImpl.getInstance().setSSHKeyDetail(requestParams,comment, updateServers);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getSSHKeysReport")) {
			// SDAY, EDAY, groupId and groupName go into a plain map for getSSHKeysReport, while
			// searchfilters becomes a Criteria below; the two are passed separately.
			HashMap<String,String> criteria = new HashMap<String, String>();
			if(requestParams.request.getParameter("SDAY") != null && !requestParams.request.getParameter("SDAY").equals("")) {
				criteria.put("SDAY",requestParams.request.getParameter("SDAY"));
			}
			if(requestParams.request.getParameter("EDAY") != null && !requestParams.request.getParameter("EDAY").equals("")) {
				criteria.put("EDAY",requestParams.request.getParameter("EDAY"));
			}
			if(requestParams.request.getParameter("groupId") != null && !requestParams.request.getParameter("groupId").equals("")) {
				criteria.put("groupId",requestParams.request.getParameter("groupId"));
			}
			if(requestParams.request.getParameter("groupName") != null && !requestParams.request.getParameter("groupName").equals("")) {
				criteria.put("groupName",requestParams.request.getParameter("groupName"));
			}
			Criteria keyCriteria = null;
			String filters =  requestParams.request.getParameter("searchfilters");
			if(filters != null){
				JSONObject filterJObj =new JSONObject(filters);
				Iterator<String> keys = filterJObj.keys();

				// filter keys are "TABLE__COLUMN"; each value is matched with a "contains" comparison (12)
				while( keys.hasNext() ) {
					String key = keys.next();
					// This key names no real column, so it is mapped to PKI_SSHPrivPubKeys.KEYNAME
					// explicitly. The first filter creates keyCriteria and each later one is
					// combined with AND.
					if ("PKI_SSHPrivPubKeys__KEYNAME_Only".equalsIgnoreCase(key)) {
						if(keyCriteria!=null){
							keyCriteria = keyCriteria.and(new Criteria(new Column("PKI_SSHPrivPubKeys", "KEYNAME"),filterJObj.getString(key),QueryConstants.CONTAINS));
						}else{
							keyCriteria = new Criteria(new Column("PKI_SSHPrivPubKeys","KEYNAME"),filterJObj.getString(key),QueryConstants.CONTAINS);
						}
					}else{
						String[] columnDetail = key.split("__");    

						// Keys that do not split into exactly two parts, e.g. KEYNAME alone or
						// A__B__C, are skipped without error. Example:
						// {"Resources__RESOURCENAME":"web"} yields a contains test for web on
						// Resources.RESOURCENAME.
						if(columnDetail.length==2){
							if(keyCriteria!=null){
								keyCriteria = keyCriteria.and(new Criteria(new Column(columnDetail[0], columnDetail[1]),filterJObj.getString(key),QueryConstants.CONTAINS));
							}else{
								keyCriteria = new Criteria(new Column(columnDetail[0], columnDetail[1]),filterJObj.getString(key),QueryConstants.CONTAINS);
							}
						}                   
					}
				}
			}
			HashMap sendtab = new HashMap();
			// The login user's chosen columns for the PKISSHKeysReport table are looked up by
			// login id and passed to the report builder.
			ArrayList chooseColumns = PKITableUtil.getTableDetails("PKISSHKeysReport", UserManagementUtil.getInstance().getLoginID(loginName));
			sendtab = SSHKeysImpl.getInstance().getSSHKeysReport(criteria,keyCriteria,loginName,requestParams,chooseColumns);
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}		
		else if (requestParams.apiName.equalsIgnoreCase("getisPublicKeyAvailable")) {
			// keyid is required; the boolean is sent under isPublicKeyAvailable.
			long keyid = Long.parseLong((String)requestParams.request.getParameter("keyid"));
			boolean isPublicKeyAvailable = SSHKeysImpl.getInstance().isPublicKeyAvailable(keyid);
			HashMap sendtab = new HashMap();
			sendtab.put("isPublicKeyAvailable", isPublicKeyAvailable);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getResourceWithUsers")){
			SSHUtil.getInstance().getResourceWithUsers(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getResourceUsersWithKey")) {
			SSHKeysImpl.getInstance().getResourceUsersWithKey(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getResourceUsers")){ 
			// resourceid is passed as a string and compared with Resources.RESOURCEID in
			// getResourceUsers.
			String res_id = (String)requestParams.request.getParameter("resourceid");
			HashMap sendMap = getResourceUsers(res_id,loginName);
			JsonResponse jsobj = new JsonResponse();
			jsobj.sendMapResponse(requestParams, sendMap);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getAssociatedUserKeys")){ 
			HashMap sendtab = new HashMap();
			long user_id = Long.parseLong(requestParams.request.getParameter("USERID"));
			sendtab = SSHKeysImpl.getInstance().getAssociatedUserKeys(user_id);
			JsonResponse jsobj = new JsonResponse();
			jsobj.sendMapResponse(requestParams,sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("associateKeys")){ 
			// associateKeys reads the request and sends its own response.
			GenerateSSHKey.getInstance().associateKeysToResources(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getUsers")){ 
			getUsers(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("UpdatePrivateKeyAssociation")) {
			HashMap map = GenerateSSHKey.getInstance().UpdatePrivateKeyAssociation(requestParams);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}		
		else if(requestParams.apiName.equalsIgnoreCase("addNewResourceUser")) {
			// A new RemoteUserSync is built per request and handles the request itself.
			RemoteUserSync obj = new RemoteUserSync();
			obj.addNewResourceUser(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getkeyslist")){ 
			HashMap sendtab = new HashMap();
			// The whole key list goes out under keyList.
			List list = SSHKeysImpl.getInstance().getKeysList();
			sendtab.put("keyList", list);
			JsonResponse jsobj = new JsonResponse();
			jsobj.sendMapResponse(requestParams,sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("singleResourceAssociation")){ 
			// Associates one key with the users in USERIDS on a single resource. All users go to
			// one AssociateUserToPrivateKeyTask whose host, port and resource come from the
			// mapping of the first listed user. The request is refused while five or more tasks
			// are active on the association executor. A key rotation audit record with keyFlag 1
			// and its state-holder rows are created before the task starts; the id goes to the
			// task and back to the client.
			HashMap sendMap = new HashMap();
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			String [] keyIdArray = {String.valueOf(key_id)};
			String userids = (String)requestParams.request.getParameter("USERIDS");
			// USERIDS is a comma separated list of resource user ids, e.g. 12,15; a non-numeric
			// entry makes Long.valueOf throw before anything is queued.
			String[] user_ids = userids.split(",");
				ScheduledThreadPoolExecutor assoScheduler = PKIClientUtil.getInstance().getAssoExecutor();
				int actCount = assoScheduler.getActiveCount();
				// start only while fewer than five association tasks are running
				if(actCount >= 0 && actCount < 5) {
					ArrayList<Long> users_list = new ArrayList<Long>();
					for(int i=0;i<user_ids.length;i++) {
						users_list.add(Long.valueOf(user_ids[i]));
					}
					int keyFlag = 1;
					DataObject keyRotationAuditIdObj = ScheduleAudit.getInstance().setPKIKeyRotationAuditDetails(keyIdArray,keyFlag,loginName);
					// The generated KEYROTATIONAUDITID is read back from the data object that
					// setPKIKeyRotationAuditDetails returns.
					long keyRotationAuditId = (long)keyRotationAuditIdObj.getFirstValue("PKIKeyRotationAudit","KEYROTATIONAUDITID");
					DataObject dobjStateHolder = new WritableDataObject();
					dobjStateHolder = ScheduleAudit.getInstance().setKeyRotationStateHolderDetails(keyRotationAuditId,user_ids,dobjStateHolder);
					// totalUserCount is the number of PKIKeyRotationStateHolder rows that
					// setKeyRotationStateHolderDetails produced for user_ids.
					long totalUserCount = dobjStateHolder.size("PKIKeyRotationStateHolder");
					long user_id = (long)users_list.get(0);
					Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","RESUSERID"),user_id,QueryConstants.EQUAL);
					DataObject new_doi = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",new_criteria);
					long res_id = (long) new_doi.getFirstValue("PKI_SSHResourceToUserMapping","RESOURCEID");
					String host = PKIClientUtil.getInstance().getResourceName(res_id);
					int port = PKIClientUtil.getInstance().getSSHResourcePort(res_id);
					String fingerPrint = GenerateSSHKey.getInstance().getSSHkeyFingerPrint(key_id);
					SSHConnectionUtil sshConObj = new SSHConnectionUtil();
					AssociateUserToPrivateKeyTask executor = new AssociateUserToPrivateKeyTask(host,port,key_id,users_list,res_id,fingerPrint,keyRotationAuditId,totalUserCount,sshConObj,loginName);
					assoScheduler.execute(executor);
					sendMap.put("Status","Success");
					sendMap.put("Message",I18N.getMsg("pki.keyassociation.startedSuccessfully", new Object[0]));
					sendMap.put("keyRotationAuditId",keyRotationAuditId);
					
				} else {
					sendMap.put("Status","Failed");
					sendMap.put("Message",I18N.getMsg("pki.keyassociationfailed.alreadyAnAssociationProcessIsRunning", new Object[0]));
				}	
				JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
		else if (requestParams.apiName.equalsIgnoreCase("usergroupassociation")) {
			HashMap sendMap = new HashMap();
			// Expands the selected user groups into resource user ids and reuses
			// singleUserAssociation, so the same busy check, su-copy credential check and audit
			// setup apply. The Userids list is joined with commas, e.g. [12, 15] becomes "12,15";
			// a group selection with no users answers Failure without starting anything.
			boolean suCopy = Boolean.parseBoolean((String)requestParams.request.getParameter("suCopy"));
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			String userGroup_ids = (String)requestParams.request.getParameter("USERIDS");
			Criteria criteria = SSHUtil.getInstance().getUsersGroupCriteria(userGroup_ids,loginName);
			HashMap map = SSHUtil.getInstance().getAllResourceUsers("AllResourceUsers",criteria,loginName);
			ArrayList list = (ArrayList)map.get("Userids");
			if(list != null && list.size() > 0) {
				String uids = null;
				for(int i=0;i < list.size();i++) {
					if(uids == null) {
						uids = list.get(i).toString();
					} else {
						uids = uids + "," + list.get(i).toString();
					}
				}
				 sendMap = singleUserAssociation(uids,key_id,loginName,suCopy);
			} else {
				sendMap.put("Status","Failure");
				sendMap.put("Message",I18N.getMsg("js.usersgroupcredential.nousers", new Object[0]));
			}
			JsonResponse.getInstance().sendMapResponse(requestParams, sendMap);		
		}
		else if(requestParams.apiName.equalsIgnoreCase("singleUserAssociation")) {
			HashMap sendMap = new HashMap();
			// suCopy defaults to false when absent, since Boolean.parseBoolean(null) is false.
			boolean suCopy = Boolean.parseBoolean((String)requestParams.request.getParameter("suCopy"));
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			String userids = (String)requestParams.request.getParameter("USERIDS");
			sendMap = singleUserAssociation(userids,key_id,loginName,suCopy);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		} 
		else if(requestParams.apiName.equalsIgnoreCase("getAllResourceUsers")){ 
			SSHUtil.getInstance().getAllResourceUsers(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("deleteKeys")){
			SSHKeysImpl.getInstance().deleteKeys(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("placeKeyFileAtUser")) {
			// Copies key files to the listed users in the background. The ids are parsed into both
			// a Long[] and a long[]; outside KMP the long[] is replaced by only the accounts the
			// login user may access, so inaccessible users are dropped, and an empty result
			// refuses the whole request. The reply only reports that copying started.
			String userids = (String)requestParams.request.getParameter("userids");
			String keyid = (String)requestParams.request.getParameter("key_id");
			String[] user_ids = userids.split(",");
			Long[] pkiAccountIds = new Long[user_ids.length];
			long[] sshUserIds = new long[user_ids.length];
			for(int i=0;i<user_ids.length;i++){
				pkiAccountIds[i] = Long.parseLong(user_ids[i]);
				sshUserIds[i] = Long.parseLong(user_ids[i]);
			}
			if(!PKIClientUtil.isKMP){
				sshUserIds = PMPSSHKeyUtil.getInstance().getPKIAccIdsIsInAccessibleState(UserManagementUtil.getUserId(loginName),pkiAccountIds);
			}
			HashMap sendMap = new HashMap();
			if(sshUserIds.length != 0){
				String publicKeyFileName = (String)requestParams.request.getParameter("publicKeyFileName");
				String privateKeyFileName = (String)requestParams.request.getParameter("privateKeyFileName");
				sendMap.put("Status","Success");
				sendMap.put("Message",I18N.getMsg("pki.copykeyfile.notify", new Object[0]));
				// copyKeyFileToUser receives this instance together with the accessible ids, the
				// key id and both file names, and runs on the scheduled executor.
				copyKeyFileToUser obj = new copyKeyFileToUser(this,sshUserIds,keyid,privateKeyFileName,publicKeyFileName,loginName);
				ScheduledThreadPoolExecutor scheduledExecutor = PKIClientUtil.getInstance().getScheduledExecutor();
				scheduledExecutor.execute(obj);
			} else {
				sendMap.put("Status","Failure");
				sendMap.put("Message",I18N.getMsg("pki.copykeyfile.failed", new Object[0]));
			}
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
		else if(requestParams.apiName.equalsIgnoreCase("rotateKeys")) {
			// Rotates the keys in KEYIDS. A pre-check refuses the request if any key has no
			// associated user within the user criteria; the first such key is named in the Failure
			// message and nothing is rotated. On the success path this branch sends nothing
			// itself; requestParams is handed to processKeyIdArrayToBeRotated together with
			// pushkeyfile and defaultfilename.
			boolean flag = false;
			HashMap send_map = new HashMap();
			String key_ids = (String)requestParams.request.getParameter("KEYIDS");
			int pushKeyFile = Integer.parseInt(requestParams.request.getParameter("pushkeyfile"));
			boolean defaultFileName = Boolean.parseBoolean(requestParams.request.getParameter("defaultfilename"));
			// The user restriction used both by the pre-check and by the rotation; when it is
			// null, only the key id is matched.
			Criteria usercrit = SSHUtil.getInstance().getPMPUsersCriteria(null);
			String[] key_id = key_ids.split(",");
			// A request with more than one key is also audited once as a bulk key operation before
			// the per-key work.
			if(key_id.length > 1 ){
				PKIAudit.getInstance().populateBulkOperationAudit(loginName,PKIOperations.AuditTypes.BULK_KEY_OPERATION, "pki.audit.bulk.keyrotation");
			}
			// every key must have at least one associated user before rotation starts
			for(int i=0;i<key_id.length;i++){
				SelectQuery sq = new SelectQueryImpl(Table.getTable("PKI_SSHPrivPubMappings"));
				sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","MAPPINGID"));
				sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"));
				sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESUSERID"));
				// Inner join: only mappings whose REUSERID has a resource-user row are counted.
				sq.addJoin(new Join("PKI_SSHPrivPubMappings","PKI_SSHResourceToUserMapping",
				new String[]{"REUSERID"},new String[]{"RESUSERID"},Join.INNER_JOIN));
				Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"),key_id[i], QueryConstants.EQUAL);
                Criteria cri = criteria;
                if(usercrit != null){
                	cri = usercrit.and(criteria);
                }
				DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings",cri);
				// An empty result means no permitted user holds this key; the key's row is read
				// only to put its name into the message.
				if(dobj.isEmpty()){
					criteria = new Criteria(new Column("PKI_SSHPrivPubKeys","PRIVATEKEYID"),key_id[i], QueryConstants.EQUAL);
					DataObject new_dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys",criteria);
					send_map.put("Status","Failure");
					send_map.put("Message","Key "+new_dobj.getFirstValue("PKI_SSHPrivPubKeys","KEYNAME").toString()+" is not associated to users");
					flag = true;
					break;
				}
			}	
			if(flag){
				JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
			} else {
				ScheduleKeyRotationTask.getInstance().processKeyIdArrayToBeRotated(pushKeyFile,defaultFileName,0L,key_id,0L,requestParams,null,usercrit,false,null,loginName);
			}
		}
		else if(requestParams.apiName.equals("rotatekeygroups")) {
			HashMap send_map = new HashMap();
			String group_ids = (String)requestParams.request.getParameter("GroupIds");
			int pushKeyFile = Integer.parseInt(requestParams.request.getParameter("pushkeyfile"));
			boolean defaultFileName = Boolean.parseBoolean(requestParams.request.getParameter("defaultfilename"));
			String key_ids = getInstance().getKeyGroupKeyIds(group_ids,loginName);
			Criteria usercrit = SSHUtil.getInstance().getPMPUsersCriteria(null);
			if(key_ids != null) {
				String key_array[] = key_ids.split(",");
				String[] temp = ScheduleKeyRotationTask.getInstance().getKeywithAssociatedUsers(key_array,0L,PKIApiAuthentication.getInstance().getLoginName()) ;
				if(temp != null && temp.length > 1) {
					PKIAudit.getInstance().populateBulkOperationAudit(loginName,PKIOperations.AuditTypes.BULK_KEY_OPERATION, "pki.audit.bulk.keyrotationforfroup");
					// Example: a result of length 3 passes its first two entries on.
					String[] result = Arrays.copyOf(temp, temp.length - 1);
					ScheduleKeyRotationTask.getInstance().processKeyIdArrayToBeRotated(pushKeyFile,defaultFileName,0L,result,0L,requestParams,null,usercrit,false,null,loginName);
				} else {
						send_map.put("Status","Failure");
						send_map.put("Message",I18N.getMsg("js.sshkeydisassociation.noUsersAssociated", new Object[0]));
						JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
				}
			} else {
					send_map.put("Status","Failure");
					send_map.put("Message",I18N.getMsg("pki.keyassociationfailed.managedUsersLimitReached",new Object[]{PKILicenseMgmt.getInstance().getLicenseUserCount()}));
					JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
			}
		}
		else if(requestParams.apiName.equalsIgnoreCase("rotateUserKeys")) {
			// Rotation for specific key and user pairs; processKeyIdWithUserIdToBeRotated reads
			// the request and answers it.
			ScheduleKeyRotationTask.getInstance().processKeyIdWithUserIdToBeRotated(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("exportKeys")) {
			SSHKeysImpl.getInstance().exportKeys(requestParams);
		}	
		else if(requestParams.apiName.equalsIgnoreCase("getKeyRotationAudit")) {
			// keyStateId is required; the six optional filters are copied only when non-empty, and
			// the JSON text is written directly rather than through sendMapResponse.
			int keyState = Integer.parseInt(requestParams.request.getParameter("keyStateId"));
			HashMap<String,String> criteria = new HashMap<String, String>();
			if(requestParams.request.getParameter("SDAY") != null && !requestParams.request.getParameter("SDAY").equals("")) {
				criteria.put("SDAY",requestParams.request.getParameter("SDAY"));
			}
			if(requestParams.request.getParameter("EDAY") != null && !requestParams.request.getParameter("EDAY").equals("")) {
				criteria.put("EDAY",requestParams.request.getParameter("EDAY"));
			}	
			if(requestParams.request.getParameter("keyname") != null && !requestParams.request.getParameter("keyname").equals("")) {
				criteria.put("keyname",requestParams.request.getParameter("keyname"));
			}	
			if(requestParams.request.getParameter("invokedon") != null && !requestParams.request.getParameter("invokedon").equals("")) {
				criteria.put("invokedon",requestParams.request.getParameter("invokedon"));
			}
			if(requestParams.request.getParameter("finishtime") != null && !requestParams.request.getParameter("finishtime").equals("")) {
				criteria.put("finishtime",requestParams.request.getParameter("finishtime"));
			}	
			if(requestParams.request.getParameter("status") != null && !requestParams.request.getParameter("status").equals("")) {
				criteria.put("status",requestParams.request.getParameter("status"));
			}				
			JSONObject obj = SSHUtil.getInstance().getKeyRotationAuditDetails(criteria,keyState,0L,false,requestParams);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}
		else if(requestParams.apiName.equalsIgnoreCase("getManageKeyRotationAuditView")) {
			int keyState = Integer.parseInt(requestParams.request.getParameter("keyStateId"));
			JSONObject obj = SSHKeysImpl.getInstance().getManageKeyRotationAuditView(keyState,loginName);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}		
		else if(requestParams.apiName.equalsIgnoreCase("getKeyRotationAuditStatus")) {
			long keyRotationAuditId =  Long.parseLong(requestParams.request.getParameter("keyRotationAuditId"));
			// Takes the keyRotationAuditId that the association branches return, so the client can
			// ask about one association or rotation run.
			JSONObject obj = SSHUtil.getInstance().getIndividualKeyRotationStatus(keyRotationAuditId);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}
		else if (requestParams.apiName.equalsIgnoreCase("checkIsAccessControlEnabledForKey")) {
			// In KMP mode every key counts as accessible; otherwise the login user's access to the
			// accounts of this key decides. The JSON is printed straight to the response writer
			// and flushed.
			long keyId = Long.parseLong(requestParams.request.getParameter("keyId"));
			boolean state = true;
			if(!PKIClientUtil.isKMP){
				state = PMPSSHKeyUtil.getInstance().checkAccIdsIsInAccessibleState(UserManagementUtil.getUserId(loginName),keyId);	
			}
			JSONObject jobj = new JSONObject();
			jobj.put("isAccessible",state);
			PrintWriter out = requestParams.response.getWriter();
			out.println(jobj.toString());
			out.flush();
		}
		else if (requestParams.apiName.equalsIgnoreCase("exportSSHKeys")) {
			// Export is attempted only when the key is accessible. With keyExportType Public or
			// Private the key-type overload of exportKeyFile runs with user id 0; otherwise the
			// userId overload runs, with userId 0 when the parameter is absent. This branch writes
			// nothing when access is denied.
			long keyId = Long.parseLong(requestParams.request.getParameter("keyId"));
			boolean state = true;
			if(!PKIClientUtil.isKMP){
				state = PMPSSHKeyUtil.getInstance().checkAccIdsIsInAccessibleState(UserManagementUtil.getUserId(loginName),keyId);	
			}
			if(state){
				HashMap auditMap = new HashMap();
				PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.EXPORT_SSH_KEYS;
				auditMap.put("userName",loginName);
				auditMap.put("operation",operation);
				long userId = 0;
				if(requestParams.request.getParameter("userId") != null) {
					userId = Long.parseLong(requestParams.request.getParameter("userId"));
				}
				String key = requestParams.request.getParameter("keyExportType");
				// A missing keyExportType counts as neither Public nor Private.
				Boolean isValidkey = key != null && (key.equalsIgnoreCase("Public") || key.equalsIgnoreCase("Private"));
				if(isValidkey){
					PKILinuxUtil.exportKeyFile(requestParams,auditMap,keyId,0L,key);
				} else {
					PKILinuxUtil.exportKeyFile(requestParams,auditMap,keyId,userId);
				}
			}		
		}
		else if (requestParams.apiName.equalsIgnoreCase("exportHistorySSHKeys")) {
			// Exports one stored version of a key: versionId selects the backup row, version only
			// appears in the audit key_params, and an export type other than Public or Private
			// writes nothing.
			long keyId = Long.parseLong(requestParams.request.getParameter("keyId"));
			long versionId = Long.parseLong(requestParams.request.getParameter("versionId"));
			long version = Long.parseLong(requestParams.request.getParameter("version"));
			boolean state = true;
			if(!PKIClientUtil.isKMP){
				state = PMPSSHKeyUtil.getInstance().checkAccIdsIsInAccessibleState(UserManagementUtil.getUserId(loginName),keyId);	
			}
			if(state){
				HashMap auditMap = new HashMap();
				PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.EXPORT_SSH_KEYS;
				auditMap.put("userName",loginName);
				auditMap.put("operation",operation);
				String key = requestParams.request.getParameter("keyExportType");
				Boolean isValidkey = key != null && ("Public".equalsIgnoreCase(key) || "Private".equalsIgnoreCase(key));
				if(isValidkey){
					exportKeyFileForSshHistory(requestParams,auditMap,versionId,keyId,0L,key,version,loginName);
				} 
			}		
		}		
		else if (requestParams.apiName.equalsIgnoreCase("checkExportSSHKeys")) {
			// Only checks whether a real private key is stored; checkExportKeyFile sends the
			// verdict and audits a refusal.
			long keyId = Long.parseLong(requestParams.request.getParameter("keyId"));
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.EXPORT_SSH_KEYS;
			HashMap auditMap = new HashMap();
			auditMap.put("userName",loginName);
			auditMap.put("operation",operation);
			checkExportKeyFile(requestParams,auditMap,keyId,0L);			
		}		
		else if (requestParams.apiName.equalsIgnoreCase("checkPublicOrPrivate")) {
			// Tells the client whether the stored key parses as private, with its type and name.
			long keyId = Long.parseLong(requestParams.request.getParameter("key_id"));
			HashMap map = getPublicOrPrivateKeyWithKeyType(keyId);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("applyPassPhrase")) {
			// A fresh DiscoverSSHKeys instance applies the passphrase to the key and returns the
			// result map.
			DiscoverSSHKeys disKey = new DiscoverSSHKeys();
			String passPhrase = (String)requestParams.request.getParameter("PassPhrase");
			long key_id =  Long.parseLong((String)requestParams.request.getParameter("key_id"));
			HashMap sendmap = disKey.applyPassPhrase(key_id,passPhrase);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendmap);
		}
		else if(requestParams.apiName.equalsIgnoreCase("deleteResourceUser")) {
			// isdeleteWithoutDisassociation true deletes the mapping rows at once; false, with key
			// mappings present, queues DissociateUserToPrivateKeyTask runs instead. No resource
			// ids are passed in this branch.
			String user_ids = (String)requestParams.request.getParameter("USERIDS");
			boolean isDeleteWithoutDisassociation = Boolean.parseBoolean(requestParams.request.getParameter("isdeleteWithoutDisassociation"));
			HashMap sendMap = deleteResourceUser(user_ids,null,isDeleteWithoutDisassociation,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams, sendMap);
		} 
		else if(requestParams.apiName.equalsIgnoreCase("checkSshKeyPair")) {
			// Reports under isPubKeyAvailable whether checkSshKeyPair found a public half for the
			// key.
			long key_id = Long.parseLong((String)requestParams.request.getParameter("key_id"));
			boolean keyCheck = SSHConnectionUtil.getInstance().checkSshKeyPair(key_id);
			HashMap map = new HashMap();
			map.put("isPubKeyAvailable",keyCheck);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
			
		}
		else if(requestParams.apiName.equalsIgnoreCase("checkKeyAssociation")) {
			SSHKeysImpl.getInstance().checkKeyAssociation(requestParams);
		} 
		else if(requestParams.apiName.equalsIgnoreCase("keyDissociationLocally")) {
			// Removes the key links of one user in the database only, audited as DISSOCIATION;
			// key_ids is passed on as received.
			String userid = (String)requestParams.request.getParameter("user_id");
			String keyids = (String)requestParams.request.getParameter("key_ids");
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DISSOCIATION;
			HashMap send_map = SSHKeysImpl.getInstance().keyDissociationLocally(userid,keyids,operation,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("keyDissociationRemotely")) {
			// The remote counterpart reads the request and answers it inside SSHKeysImpl.
			SSHKeysImpl.getInstance().keyDissociationRemotely(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getAssociatedUsersForKey")) {
			// ViewName Table lifts the accessibility filter in getAssociatedUsersForKey.
			long key_id =  Long.parseLong((String)requestParams.request.getParameter("key_id"));
			String view = (String)requestParams.request.getParameter("ViewName");
			HashMap sendmap = getAssociatedUsersForKey(key_id,view,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendmap);
		}
		else if (requestParams.apiName.equalsIgnoreCase("userGroupCreateAndDeploy")) {
			// Creates a fresh key for each user of the selected user groups and deploys it.
			// getAllResourceUsers returns per-user maps with UserID, UserName, ResourceName and
			// isCredAvailable; the chosen users are joined into a comma separated id list for
			// userCreateAndDeploy. result holds the audit reason written for each user that is
			// skipped.
			HashMap sendMap = new HashMap();
			boolean suCopy = Boolean.parseBoolean((String)requestParams.request.getParameter("suCopy"));
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.CREATE_AND_DEPLOY;
			String result = "pki.sshkeys.failedToPutKeyFileToRemoteUser.nocredential";
			HashMap auditMap = new HashMap();
			auditMap.put("userName",loginName);
			auditMap.put("operation",operation);
			String comment = (String) requestParams.request.getParameter("comment");
			String keyType = (String) requestParams.request.getParameter("keyType");
			int key_len = Integer.parseInt((String)requestParams.request.getParameter("length"));
			String userGroup_id = (String)requestParams.request.getParameter("user_ids");
			Criteria criteria = SSHUtil.getInstance().getUsersGroupCriteria(userGroup_id,loginName);
			HashMap map = SSHUtil.getInstance().getAllResourceUsers("AllResourceUsers",criteria,loginName);
			ArrayList list = (ArrayList)map.get("AllResourceUsers");
			if(list!=null && list.size()>0) {
				HashMap temp;
				String uids = null;
				// users without credentials are audited and skipped unless the key is copied via su
				for(int i=0;i < list.size();i++){
					temp = (HashMap)list.get(i);
					boolean credential =  (Boolean)temp.get("isCredAvailable");
					if(!credential && !suCopy){
						// auditMap is reused, so each skipped user overwrites reason and
						// key_params before its own audit entry; key_params reads user::resource.
						String keyParams = temp.get("UserName")+"::"+temp.get("ResourceName");
						auditMap.put("reason",result);
						auditMap.put("key_params",keyParams);
						AuditAPI.getInstance().populatePKIAudit(auditMap);
					}
					else if(uids == null) {
						uids = temp.get("UserID").toString();
					} else {
						uids = uids + "," + temp.get("UserID").toString();
					}
				}
				if(uids != null) {
					// With suCopy every resource of the chosen users needs both a root and a
					// normal credential. Resources are checked one after another and the first one
					// missing either credential ends the request with its specific message; later
					// resources are not checked.
					if(suCopy)
	            		{
					    HashMap resMap = PKISuCopyKeyTOUser.getInstance().getResUsersMap(uids);
					    Set mapSet = (Set) resMap.entrySet();
					    Iterator mapIterator = mapSet.iterator();
					    while (mapIterator.hasNext())
					    {
						Map.Entry mapEntry = (Map.Entry) mapIterator.next();
						String resId = mapEntry.getKey().toString();
						HashMap suMap = PKISuCopyKeyTOUser.getInstance().checkIfCredentialsAvailable(Long.parseLong(resId));
						boolean rootCred = (Boolean) suMap.get("RootCredAvailable");
						boolean normalCred = (Boolean) suMap.get("NormalCredAvailable");
						String resName = (String) suMap.get("ResourceName");
						if(!rootCred && !normalCred)
	            			    	{
	            			    	 sendMap.put("Status", "Failed");
                                     			 sendMap.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.norootnonoramlcred", new String[] {resName}));
	            			    	}
            				        else if(!rootCred)
            			    	    	{
            				    	    sendMap.put("Status", "Failed");
                                                    sendMap.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.norootcred", new String[] {resName}));
            				    	    }
            				    	else if(!normalCred)
            				    	    {
            				     	    sendMap.put("Status", "Failed");
                                            	    sendMap.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.nonormalcred", new String[] {resName}));
            				            }
            				        if (!rootCred || !normalCred)
            					       {
            					       JsonResponse.getInstance().sendMapResponse(requestParams, sendMap);
               						return;
            					       }
					   }	
					}
					// Reached when suCopy is off or every resource passed the su credential check.
					sendMap = userCreateAndDeploy(uids,comment,keyType,key_len,loginName,suCopy);
				} else {
					sendMap.put("Status","Failure");
					sendMap.put("Message",I18N.getMsg("userGroup.createanddeploy.nocredentials", new Object[0]));
				}
			} else {
				sendMap.put("Status","Failure");
				sendMap.put("Message",I18N.getMsg("userGroup.nousersavailable", new Object[0]));
			}
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
		else if(requestParams.apiName.equalsIgnoreCase("checkIfCredentialsAvailable"))
		        {
		         HashMap sendMap = new HashMap();
			 long res_id =  Long.parseLong(requestParams.request.getParameter("res_id"));
	                 sendMap = PKISuCopyKeyTOUser.getInstance().checkIfCredentialsAvailable(res_id);
			 JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		         }
		else if (requestParams.apiName.equalsIgnoreCase("createandDeployKey")) {
			// Two ways to pick users: without user_ids every suitable user of res_id is taken
			// through getIfUsersHaveCredentials; with user_ids the given ids are used and, for
			// suCopy, each of their resources is checked for root and normal credentials as in
			// userGroupCreateAndDeploy. Deployment runs in background tasks via
			// userCreateAndDeploy.
			String user_id = "";
			HashMap send_map = new HashMap();
			boolean isSuccess = true;
			boolean suCopy = Boolean.parseBoolean((String)requestParams.request.getParameter("suCopy"));
			if(requestParams.request.getParameter("user_ids") == null) {
				long res_id =  Long.parseLong(requestParams.request.getParameter("res_id"));
				boolean updateCredentials = Boolean.parseBoolean(requestParams.request.getParameter("updateCredentials"));
				// With suCopy and updateCredentials the posted credentials are saved first through
				// updateSSHUserCredentials, and a non-Success result is returned at once, before
				// users are looked up.
				if(suCopy && updateCredentials)
                		{
                         	HashMap map = updateSSHUserCredentials(requestParams);
                         	if(!map.get("Status").toString().equalsIgnoreCase("Success"))
                            		{
                             	 JsonResponse.getInstance().sendMapResponse(requestParams,map);
                             	 return;
                            }
                		}
				// On Success, Message carries the user ids rather than text, e.g. "11, 12";
				// userCreateAndDeploy trims each id, which removes the spaces.
				HashMap map = getIfUsersHaveCredentials(res_id,suCopy);
				if(map.get("Status").equals("Success")) {
					user_id = map.get("Message").toString();
				} else {
					isSuccess = false;
					send_map.put("Status", "Failure");
					send_map.put("Message", map.get("Message"));
				}
			} else {
				  user_id = (String)requestParams.request.getParameter("user_ids");
				  if(suCopy)
            			   {
            				HashMap resMap = PKISuCopyKeyTOUser.getInstance().getResUsersMap(user_id);
            				Set mapSet = (Set) resMap.entrySet();
            				Iterator mapIterator = mapSet.iterator();
            				while (mapIterator.hasNext())
            				{
                			   Map.Entry mapEntry = (Map.Entry) mapIterator.next();
                		           String resId = mapEntry.getKey().toString();
                		           HashMap suMap = PKISuCopyKeyTOUser.getInstance().checkIfCredentialsAvailable(Long.parseLong(resId));
                		           boolean rootCred = (Boolean) suMap.get("RootCredAvailable");
                		           boolean normalCred = (Boolean) suMap.get("NormalCredAvailable");
                		           String resName = (String) suMap.get("ResourceName");
            				   if(!rootCred && !normalCred)
            			    	   {
            				    send_map.put("Status", "Failed");
                                            send_map.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.norootnonoramlcred", new String[] {resName}));
            				   }
            				   else if(!rootCred)
            				   {
            				    send_map.put("Status", "Failed");
                                            send_map.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.norootcred", new String[] {resName}));
            				   }
            				   else if(!normalCred)
            				   {
            				    send_map.put("Status", "Failed");
                                            send_map.put("Message", I18N.getMsg("pki.sshkeys.suassociatekey.nonormalcred", new String[] {resName}));
            				   }
            				  if (!rootCred || !normalCred)
            					{
            					JsonResponse.getInstance().sendMapResponse(requestParams, send_map);
               						return;
            					}
					}	
				}
			  }
			  // comment, keyType and length are read after the user choice; length must parse even
			  // when the user lookup failed, otherwise the request throws instead of returning the
			  // Failure map.
			  String comment = (String) requestParams.request.getParameter("comment");
			  String keyType = (String) requestParams.request.getParameter("keyType");
			  int key_len = Integer.parseInt((String)requestParams.request.getParameter("length"));
			  if(isSuccess) {
				send_map = userCreateAndDeploy(user_id,comment,keyType,key_len,loginName,suCopy);
			  }
			  JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
			}
		 else if (requestParams.apiName.equalsIgnoreCase("getSSHKeyComment")) {
			 long keyId = Long.parseLong(requestParams.request.getParameter("key_id"));
			 // The stored comment of the key is returned in the map from getSSHKeyComment.
			 HashMap map = SSHKeysImpl.getInstance().getSSHKeyComment(keyId);
			 JsonResponse.getInstance().sendMapResponse(requestParams,map);
		 }
		else if (requestParams.apiName.equalsIgnoreCase("updateSSHKeyComment")) {
			 long keyId = Long.parseLong(requestParams.request.getParameter("key_id"));
			 String comment  = (String) requestParams.request.getParameter("comment");
			 // updateServers is passed along with the new comment to updateSSHKeyComment, which
			 // also receives the acting user.
			 boolean updateServers = Boolean.parseBoolean((String)requestParams.request.getParameter("updateServers"));
			 HashMap map = SSHKeysImpl.getInstance().updateSSHKeyComment(keyId,comment, updateServers,loginName);
			 JsonResponse.getInstance().sendMapResponse(requestParams,map);
		 } 
		 else if(requestParams.apiName.equalsIgnoreCase("addKeys")){
			// The no-argument license check decides whether another key may be added; a refusal
			// reuses the managed-users-limit message with the licensed count.
			if(SSHUtil.getInstance().isKeyAdditionAllowedBasedOnLicense()){
				AddNewSSHKey.getInstance().addNewSSHKey(requestParams);
			}
			else{
				HashMap send_map = new HashMap();
				send_map.put("Status","Failure");
				send_map.put("Message",I18N.getMsg("pki.keyassociationfailed.managedUsersLimitReached",new Object[]{PKILicenseMgmt.getInstance().getLicenseUserCount()}));
				JsonResponse.getInstance().sendMapResponse(requestParams, send_map);
			}
		}
		else if (requestParams.apiName.equalsIgnoreCase("getKeyHistory")) {
			// The key's history is read and sent by getKeyHistory from the request.
			SSHKeysImpl.getInstance().getKeyHistory(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("importCredentials")) {
			// Reads an uploaded CSV of credentials; see importCredential.
			importCredential(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getKeyAssociatedToUser")) {
			long user_id =  Long.parseLong(requestParams.request.getParameter("user_id"));
			// The map from getKeyAssociatedToUser is sent as is.
			JsonResponse.getInstance().sendMapResponse(requestParams,SSHUtil.getInstance().getKeyAssociatedToUser(user_id));
		}
		else if (requestParams.apiName.equalsIgnoreCase("userKeysWithCommand")){
			// Returns the keys of one user together with their stored command prefixes.
			long user_id =  Long.parseLong(requestParams.request.getParameter("userid"));
			HashMap map = SSHKeysImpl.getInstance().getUserKeysWithCommands(user_id);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getAuthFile")){
			// commands is a JSON array of objects that map a key id to a command prefix;
			// getAuthFile merges them and composes the authorized keys text for review, while
			// pushAuthFile writes an edited version and stores the prefixes.
			String userid =  (String)requestParams.request.getParameter("userid");
			String keyids =  (String)requestParams.request.getParameter("keyids");
			String commandsjson =  (String)requestParams.request.getParameter("commands");
			HashMap sendMap = getAuthFile(userid,keyids,commandsjson,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getKeyAuthFile")){
			String userid =  (String)requestParams.request.getParameter("userid");
			// Reads the current remote authorized keys file of the user and returns it as
			// highlighted HTML.
			HashMap map = getAuthKeyFile(userid);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("showPassPhrase")) {
			// The passphrase is returned for the key with the acting user passed along to
			// showPassphrase.
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			HashMap map = SSHKeysImpl.getInstance().showPassphrase(key_id,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("pushEditAuthFile")){
			// FILECONTENT is a JSON object whose FILE_CONTENT member holds the whole edited
			// authorized keys text. If the edit drops managed keys, pushEditAuthFile only returns
			// their names and ids for confirmation; the client then calls confirmPushEditAuthFile
			// with those ids in disKeyIds.
			String userid =  (String)requestParams.request.getParameter("userid");
			String jsonStr = (String)requestParams.request.getParameter("FILECONTENT");
			JSONObject jobj = new JSONObject(jsonStr);
			String fileContent = (String)jobj.get("FILE_CONTENT");
			HashMap map = pushEditAuthFile(userid,fileContent,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("confirmPushEditAuthFile")){
				// Second step of the edit: writes the file and, after a successful write,
				// dissociates the keys listed in disKeyIds.
				String userid =  (String)requestParams.request.getParameter("userid");
			String jsonStr = (String)requestParams.request.getParameter("FILECONTENT");
			JSONObject jobj = new JSONObject(jsonStr);
			String fileContent = (String)jobj.get("FILE_CONTENT");
			String disKeyIds = (String)requestParams.request.getParameter("disKeyIds");
			HashMap map = putKeyAuthFile(userid,fileContent,disKeyIds,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}	
		else if("deleteResources".equalsIgnoreCase(requestParams.apiName)) {
			// RESOURCEIDS is comma separated; the JSON result of deleteResources is written as
			// text.
			String resources = (String)requestParams.request.getParameter("RESOURCEIDS");
			boolean isDeleteWithoutDisassociation = Boolean.parseBoolean(requestParams.request.getParameter("isdeleteWithoutDisassociation"));
			String[] res_ids = resources.split(",");
			JSONObject obj = deleteResources(res_ids,isDeleteWithoutDisassociation,loginName);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}
		else if(requestParams.apiName.equalsIgnoreCase("pushAuthFile")){
			// Writes an edited authorized keys file and stores the command prefixes; see
			// pushAuthFile.
			String userid = (String)requestParams.request.getParameter("userid");
			String keyids = (String)requestParams.request.getParameter("keyids");
			String commandsjson = (String)requestParams.request.getParameter("commands");
			String jsonStr = (String) requestParams.request.getParameter("FILECONTENT");
			HashMap sendMap = pushAuthFile(userid,keyids,commandsjson,jsonStr,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
	}


    /**
     * Deletes SSH resources. excludeLSRidDelete returns the ids that may be deleted under rids; if
     * none remain, its Message is returned. When disassociation is requested and associated users
     * exist, their dissociation is started through deleteResourceUser, which also receives the
     * resource ids; otherwise the rows are removed at once by
     * deleteResourcesWithoutDisassociation. The login user's PKI_ResourceUserToUserMap entries are
     * cleared afterwards.
     */
    public JSONObject deleteResources(String[] res_ids, boolean isDeleteWithoutDisassociation, String loginName) throws Exception {
        JSONObject jobj = new JSONObject();
        String msg = "";
        long loginId = UserManagementUtil.getUserId(loginName);
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DELETE_SSH_RESOURCES;
        String reason = "";
        String result = "";
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        try {
            PKILookupUtil.getPersistence();
            String user_ids = null;
            HashMap lsMap = LandingServerAPI.getInstance().excludeLSRidDelete(res_ids, loginName);
            String[] resArr = (String[]) lsMap.get("rids");
            // An empty rid list, or one holding a single null or empty entry such as {""}, means
            // nothing may be deleted.
            if (resArr == null || resArr.length == 0 || resArr.length == 1 && (resArr[0] == null || resArr[0].equals(""))) {
                jobj.put("Status", "Failed");
                jobj.put("Message", lsMap.get("Message"));
                return jobj;
            }
            Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resArr, QueryConstants.IN);
            // Only users with IS_ASSOCIATED 1 are gathered, as a comma separated RESUSERID list,
            // e.g. "21,22".
            criteria = criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "IS_ASSOCIATED"), "1", QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
            // With no associated users the direct delete path is taken even when disassociation
            // was requested.
            if (!isDeleteWithoutDisassociation && !dobj.isEmpty()) {
                Row row;
                Iterator itr = dobj.getRows("PKI_SSHResourceToUserMapping");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    if (user_ids != null) {
                        user_ids = user_ids + "," + row.get("RESUSERID");
                        continue;
                    }
                    user_ids = row.get("RESUSERID").toString();
                }
                HashMap map = SSHImpl.getInstance().deleteResourceUser(user_ids, resArr, loginName);
                // The busy state is recognised by comparing the reply text with the localized
                // message deleteResourceUser uses when five or more association tasks are active;
                // the refusal is audited here.
                if (map.get("Message").equals(I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]))) {
                    msg = I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]);
                    jobj.put("Message", msg);
                    jobj.put("Status", "Failed");
                    reason = "resource.deletion.failed.previousProcessInProgress";
                    auditMap.put("reason", reason);
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    return jobj;
                }
                jobj.put("Status", map.get("Status"));
                jobj.put("Message", map.get("Message"));
            } else {
                reason = "";
                // The resource names returned by the delete become the audit key_params.
                result = SSHImpl.getInstance().deleteResourcesWithoutDisassociation(resArr);
                auditMap.put("key_params", result);
                reason = "resource.deletion.success";
                auditMap.put("reason", reason);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                jobj.put("Status", "Success");
                jobj.put("Message", "Deleted Successfully");
            }
            // Runs after either path, including when dissociation has only been started.
            SSHImpl.getInstance().removeEntryFromResUserToLoginUserMap(loginId);
        } catch (Exception ex) {
            reason = "resource.deletion.failed";
            auditMap.put("reason", reason);
            logger.log(Level.INFO, "Exception in resource deletion:", ex);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            jobj.put("Status", "Failed");
            jobj.put("Message", "Delete Operation failed");
        }
        return jobj;
    }

    /**
     * Classifies the stored key of keyId for checkPublicOrPrivate and adds keyType and keyName
     * from getPrivKeyString, called with userId 0. A null privateKey makes getBytes throw inside
     * the try, so it is reported as public as well.
     */
    public static HashMap getPublicOrPrivateKeyWithKeyType(long keyId) {
        String key = "";
        HashMap map = new HashMap();
        long userId = 0L;
        HashMap keyMap = PKILinuxUtil.getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        try {
            // Content that parses as a private key file is a private key; anything else is treated as public
            SshPrivateKeyFileFactory.parse(privateKey.getBytes());
            key = "private";
        } catch (Exception ex) {
            key = "public";
        }
        map.put("key", key);
        map.put("keyType", (String) keyMap.get("keyType"));
        map.put("keyName", (String) keyMap.get("keyName"));
        return map;
    }

    /**
     * Same private-or-public test as getPublicOrPrivateKeyWithKeyType, returning only the word
     * private or public.
     */
    public static String checkPublicOrPrivateKey(long keyId) {
        String key = "";
        long userId = 0L;
        HashMap keyMap = PKILinuxUtil.getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        try {
            SshPrivateKeyFileFactory.parse(privateKey.getBytes());
            key = "private";
        } catch (Exception ex) {
            key = "public";
        }
        return key;
    }

    /**
     * Removes the stored command prefixes of the given keys for one user. All key strings are
     * parsed first, so a non-numeric entry throws before any query and the exception is only
     * logged; the matching rows are then loaded and deleted with the same criteria.
     */
    public void deleteUserKeyCommand(long userid, String[] keys) {
        try {
            long[] key_ids = new long[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                key_ids[i] = Long.parseLong(keys[i]);
            }
            Criteria criteria = new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), key_ids, QueryConstants.IN));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_UserKeyCommand", criteria);
            dobj.deleteRows("PKI_UserKeyCommand", criteria);
            PKILookupUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in deleteUserKeyCommand : ", ex);
        }
    }

    /**
     * First step of editing a user's authorized keys file. getPublicKeysForAuthorizedKeys maps
     * each managed public key text to its key id (keyContent) and each id to a name (keyNames).
     * Every managed key whose text no longer appears in fileContent is collected; if any are
     * found, nothing is written and the map returns their names under confirm and ids under
     * keyids. Example: managed keys 4 and 9, the edit keeps only key 4, gives keyids "9".
     */
    public HashMap pushEditAuthFile(String userid, String fileContent, String loginName) {
        HashMap keyMap = SSHConnectionUtil.getInstance().getPublicKeysForAuthorizedKeys(Long.parseLong(userid));
        HashMap keyContent = (HashMap) keyMap.get("keyContent");
        HashMap keyNames = (HashMap) keyMap.get("keyNames");
        String keynames = null;
        String disKeyIds = null;
        Iterator it = keyContent.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            // A plain substring test: a key counts as kept when its text appears anywhere in the
            // new content, with or without options before it.
            if (fileContent.contains(key)) continue;
            if (disKeyIds == null) {
                disKeyIds = entry.getValue().toString();
                keynames = keyNames.get(entry.getValue().toString()).toString();
                continue;
            }
            disKeyIds = disKeyIds + "," + entry.getValue().toString();
            keynames = keynames + "," + keyNames.get(entry.getValue().toString()).toString();
        }
        HashMap map = new HashMap();
        if (disKeyIds != null) {
            map.put("confirm", keynames);
            map.put("keyids", disKeyIds);
        } else {
            // disKeyIds is null here, so putKeyAuthFile writes the file and dissociates nothing.
            map = this.putKeyAuthFile(userid, fileContent, disKeyIds, loginName);
        }
        return map;
    }

    /**
     * Brings PKI_UserKeyCommand in line with cobj, which maps each key id in keyids to a command
     * prefix, an empty string meaning none. An existing row with a non-empty command is updated
     * and audited as UPDATE_COMMAND only when the text changed; an existing row with an empty
     * command is audited as DELETE_COMMAND and deleted; no row with a non-empty command gives a
     * new row audited as ADD_COMMAND. Updates and deletes collect in robj, inserts in wobj.
     */
    public void updateUserKeyCommand(JSONObject cobj, String userid, String keyids, String username, String hostname, String loginName) {
        String[] key_ids = keyids.split(",");
        String keyid = null;
        Row row = null;
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.ADD_COMMAND;
        String reason = "";
        String key_params = "";
        try {
            // A left join keeps keys without any command rows, so KEYNAME is available for every
            // key id.
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "*"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, Join.LEFT_JOIN));
            // The join loads commands of all users for these keys; the per-key lookup below adds
            // USER_ID to pick this user's row.
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), key_ids, QueryConstants.IN);
            queryImpl.setCriteria(criteria);
            DataObject robj = PKILookupUtil.getPersistence().get(queryImpl);
            DataObject wobj = new WritableDataObject();
            for (int i = 0; i < key_ids.length; ++i) {
                keyid = key_ids[i];
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyid, QueryConstants.EQUAL);
                String keyname = robj.getValue("PKI_SSHPrivPubKeys", "KEYNAME", criteria).toString();
                criteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), keyid, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, QueryConstants.EQUAL));
                row = robj.getRow("PKI_UserKeyCommand", criteria);
                if (row != null) {
                    // cobj.get throws JSONException for a key id missing from cobj; the catch then
                    // ends the update before robj and wobj are written, although audits for
                    // earlier keys are already recorded.
                    if (!cobj.get(keyid).equals("")) {
                        String oldcommand = (String) row.get("COMMAND");
                        String newcommand = (String) cobj.get(keyid);
                        row.set("COMMAND", cobj.get(keyid));
                        row.set("CREATED_BY", loginName);
                        robj.updateRow(row);
                        if (!oldcommand.equals(newcommand)) {
                            key_params = cobj.get(keyid) + "::" + keyname + "::" + username + "::" + hostname;
                            operation = PKIOperations.AuditTypes.UPDATE_COMMAND;
                            reason = "pki.addcommand.update";
                            // auditMap is shared by all keys; operation, reason and key_params are
                            // set again before each audit entry.
                            auditMap.put("operation", operation);
                            auditMap.put("reason", reason);
                            auditMap.put("key_params", key_params);
                            AuditAPI.getInstance().populatePKIAudit(auditMap);
                        }
                    } else {
                        String command = (String) row.get("COMMAND");
                        key_params = command + "::" + keyname + "::" + username + "::" + hostname;
                        operation = PKIOperations.AuditTypes.DELETE_COMMAND;
                        reason = "pki.addcommand.delete";
                        auditMap.put("operation", operation);
                        auditMap.put("reason", reason);
                        auditMap.put("key_params", key_params);
                        AuditAPI.getInstance().populatePKIAudit(auditMap);
                        robj.deleteRow(row);
                    }
                } else if (!cobj.get(keyid).equals("")) {
                    Row nrow = new Row("PKI_UserKeyCommand");
                    nrow.set("KEY_ID", keyid);
                    nrow.set("USER_ID", userid);
                    nrow.set("COMMAND", cobj.get(keyid));
                    nrow.set("CREATED_BY", loginName);
                    wobj.addRow(nrow);
                    key_params = cobj.get(keyid) + "::" + keyname + "::" + username + "::" + hostname;
                    operation = PKIOperations.AuditTypes.ADD_COMMAND;
                    reason = "pki.addcommand.add";
                    auditMap.put("operation", operation);
                    auditMap.put("reason", reason);
                    auditMap.put("key_params", key_params);
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                }
            }
            PKILookupUtil.getPersistence().update(robj);
            PKILookupUtil.getPersistence().update(wobj);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateUserKeyCommand : ", ex);
        }
    }

    /**
     * Builds an ordered list of password credentials for userid on resid; each entry holds
     * userName, password and isKey false. The user's own account from getPasswordForPKIAccount
     * comes first, then the user's stored PKIResourceCredentials password, decrypted. With
     * rootLogin, the stored credential of the resource's admin user (ISADMIN 1) is added unless
     * the requested user is that admin. Nothing is added when the resource has no mapped users,
     * and an exception returns what was collected so far.
     */
    public ArrayList getUserCredentials(long userid, long resid, boolean rootLogin) {
        ArrayList list = new ArrayList();
        Row row = null;
        DataObject doi = null;
        SelectQueryImpl queryImpl = null;
        Criteria criteria = null;
        boolean rootUser = true;
        try {
            queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "*"));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.LEFT_JOIN));
            criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resid, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            doi = PKILookupUtil.getPersistence().get(queryImpl);
            if (!doi.isEmpty()) {
                criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userid, QueryConstants.EQUAL);
                // As elsewhere, index 0 is read as the user name and index 1 as the password; null
                // or empty means no such account.
                String[] pmp_userpassword = PKIDataProcessor.getPasswordForPKIAccount(userid);
                if (pmp_userpassword != null && pmp_userpassword.length > 0) {
                    HashMap map = new HashMap();
                    map.put("password", pmp_userpassword[1]);
                    map.put("userName", pmp_userpassword[0]);
                    map.put("isKey", false);
                    list.add(map);
                }
                row = doi.getRow("PKIResourceCredentials", criteria);
                if (row != null) {
                    String userName;
                    String password;
                    HashMap map = new HashMap();
                    userName = (String) row.get("USER_NAME");
                    password = KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD"));
                    map.put("password", password);
                    map.put("userName", userName);
                    map.put("isKey", false);
                    list.add(map);
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), 1, QueryConstants.EQUAL);
                    row = doi.getRow("PKI_SSHResourceToUserMapping", criteria);
                    if (row != null) {
                        // The requested user is itself the admin user of the resource
                        String id = row.get("RESUSERID").toString();
                        if (id.equals(String.valueOf(userid))) {
                            rootUser = false;
                        }
                    }
                }
                if (rootLogin && rootUser) {
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), 1, QueryConstants.EQUAL);
                    row = doi.getRow("PKIResourceCredentials", criteria);
                    if (row != null) {
                        String userName;
                        String password;
                        HashMap map = new HashMap();
                        userName = (String) row.get("USER_NAME");
                        password = KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD"));
                        map.put("password", password);
                        map.put("userName", userName);
                        map.put("isKey", false);
                        list.add(map);
                    }
                }
                row = doi.getRow("PKI_SSHResourceToUserMapping", criteria);
                if (row != null) {
                    long rootuserId = (Long) row.get("RESUSERID");
                    pmp_userpassword = PKIDataProcessor.getPasswordForPKIAccount(rootuserId);
                    if (pmp_userpassword != null && pmp_userpassword.length > 0) {
                        HashMap map = new HashMap();
                        map.put("password", pmp_userpassword[1]);
                        map.put("userName", pmp_userpassword[0]);
                        map.put("isKey", false);
                        list.add(map);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getUserCredentials : ", ex);
        }
        return list;
    }

    /**
     * Replaces the remote authorized keys file of userid with fileContent and audits the result as
     * AUTHORIZEDKEYS_FILE_EDIT. Connection details come from getSSHConnectionDetails and the
     * connection from getSSHConnectionByCheckingLS; after a successful write, disKeyIds are
     * dissociated locally. Connection failures are told apart by Level and Reason, each with its
     * own audit reason. The reply always carries Message and Status, and the audit is written once
     * at the end.
     */
    public HashMap putKeyAuthFile(String userid, String fileContent, String disKeyIds, String loginName) {
        ScpClient scp;
        HashMap conMap;
        String Message = "";
        HashMap sendMap = new HashMap();
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        String resid = null;
        int port = 0;
        String level = null;
        String reason = "";
        String Status = "Failed";
        PKIOperations.AuditTypes operation = null;
        String key_params = "";
        try {
            // The content is encoded as UTF-8 up front; for a ByteArrayInputStream available()
            // then gives its full byte length for the copy.
            InputStream stream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
            conMap = this.getSSHConnectionDetails(Long.parseLong(userid));
            userName = (String) conMap.get("username");
            hostName = (String) conMap.get("hostname");
            port = (Integer) conMap.get("port");
            path = (String) conMap.get("path");
            resid = conMap.get("resource_id").toString();
            operation = PKIOperations.AuditTypes.AUTHORIZEDKEYS_FILE_EDIT;
            auditMap.put("operation", operation);
            key_params = userName + "::" + hostName;
            // reason and Message start as the generic failure and are replaced only on a confirmed
            // outcome.
            reason = "authfile.edit.failed";
            Message = I18N.getMsg("authfile.edit.failednotify", new Object[0]);
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            Status = conMap.get("Status").toString();
            if (Status.equals("Success")) {
                ssh = (SshClient) conMap.get("ssh");
                try {
                    scp = new ScpClient(ssh);
                    long user_id = Long.parseLong(userid);
                    if (SSHConnectionUtil.getInstance().putKeyFileToRemoteUser(scp, stream.available(), stream, path, ssh, user_id, hostName, userName)) {
                        reason = "authfile.edit.success";
                        Status = "Success";
                        Message = I18N.getMsg("authfile.edit.successnotify", new Object[0]);
                        if (disKeyIds != null) {
                            SSHKeysImpl.getInstance().keyDissociationLocally(userid, disKeyIds, operation, loginName);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, MessageFormat.format("Exception in SSHImpl putKeyAuthFile:{0}@{1}", PKISecurityUtil.getInstance().getMaskedContent(userName), PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                    Status = "Failure";
                } finally {
                    // The client is closed in finally whether the copy succeeded or threw.
                    ssh.disconnect();
                }
            } else {
                level = conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "authfile.edit.failedauthentication";
                        Message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
                        reason = "authfile.edit.failedconnection";
                        Message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                } else {
                    // The failure happened at the landing server rather than at the end box
                    userName = conMap.get("userName").toString();
                    hostName = conMap.get("hostName").toString();
                    key_params = key_params + "::" + userName + "@" + hostName;
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "authfile.edit.lsfailedauthentication";
                        Message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
                        reason = "authfile.edit.lsfailedconnection";
                        Message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl putKeyAuthFile:", ex);
            Status = "Failure";
        }
        sendMap.put("Message", Message);
        sendMap.put("Status", Status);
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return sendMap;
    }

    /**
     * Message keys, status words and table or column names used by getAuthKeyFile, pushAuthFile
     * and getSshClientWithAuthByKey; many other methods spell the same strings inline.
     */
    private static final String FAILED                                          = "Failed";
    private static final String AUTHENTICATION_FAILURE                          = "Authentication Failure";
    private static final String PKI_GETAUTHFILE_FAILEDNOTIFY                    = "pki.getauthfile.failednotify";
    private static final String PKI_GETAUTHFILE_AUTHFAIL                        = "pki.getauthfile.authfail";
    private static final String PKI_GETAUTHFILE_LSAUTHFAIL                      = "pki.getauthfile.lsauthfail";
    private static final String KEY_STR                                         ="keyContent";
    
    private static final String PKI_ADDCOMMAND_SUCCESSNOTIFY                    = "pki.addcommand.successnotify";
    private static final String UNIX_PASSWORD_SUCCESS                           = "Success";
    private static final String PKI_ADDCOMMAND_FAILNOTIFY                       = "pki.addcommand.failnotify";
    private static final String PKI_ADDCOMMAND_FAIL                             = "pki.addcommand.fail";
    private static final String PKI_ADDCOMMAND_SUCCESS_FILE                     = "pki.addcommand.success.file";
    private static final String PKI_ADDCOMMAND_FAIL_FILE                        = "pki.addcommand.fail.file";
    private static final String PKI_GETAUTHFILE_FAILED_AUTHENTICATION           = "pki.getauthfile.failed.authentication";
    private static final String PKI_GETAUTHFILE_FAILED_LSCONNECTION             = "pki.getauthfile.failed.lsconnection";
    private static final String KEY_NAME                                        = "KEYNAME";
    private static final String PKI_SSH_PRIV_PUB_MAPPINGS                       = "PKI_SSHPrivPubMappings";
    private static final String PKI_SSH_PRIV_PUB_KEYS                           = "PKI_SSHPrivPubKeys";
    private static final String PRIVATE_KEY_ID                                  = "PRIVATEKEYID";
    private static final String PKI_USER_KEY_COMMAND                            = "PKI_UserKeyCommand";
    private static final String PKI_SSH_KEY_BACKUP                              = "PKI_SSHKeyBackup";
    private static final String REUSERID                                        = "REUSERID";
    private static final String VERSION_ID                                      = "VERSION_ID";
    
    /**
     * Reads a user's remote authorized keys file and returns it as HTML: each line becomes a span,
     * and a line holding a key managed here gets the highlightedtext class with the key's name as
     * title. The reply starts as Failed with a generic message, so a failure to load connection
     * details still yields a complete answer; connection failures are split by Level and Reason
     * into end box and landing server messages.
     */
    public HashMap getAuthKeyFile(String userid) {
        HashMap sendMap = new HashMap();
        String keyFile = null;
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        String resid = null;
        int port = 0;
        StringBuilder keyData = new StringBuilder();
        String Status = "Failure";
        try {
            sendMap.put("Status", FAILED);
            sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_FAILEDNOTIFY));
            HashMap conMap = getSSHConnectionDetails(Long.parseLong(userid));
            userName = (String) conMap.get("username");
            hostName = (String) conMap.get("hostname");
            port = (Integer) conMap.get("port");
            path = (String) conMap.get("path");
            resid = conMap.get("resource_id").toString();
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            Status = conMap.get("Status").toString();
            if (Status.equals("Success")) {
                ssh = (SshClient) conMap.get("ssh");
                try {
                    ScpClient scp = new ScpClient(ssh);
                    long user_id = Long.parseLong(userid);
                    keyData = SSHConnectionUtil.getInstance().getRemoteUserKeyFile(scp, hostName, path, user_id, null, userName, null, null);
                    ssh.disconnect();
                    keyFile = keyData.toString();
                    String[] keys = keyFile.split("\n");
                    HashMap keyMap = SSHConnectionUtil.getInstance().getPublicKeysForAuthorizedKeys(Long.parseLong(userid));
                    HashMap keyContent = (HashMap) keyMap.get(KEY_STR);
                    HashMap keyNames = (HashMap) keyMap.get("keyNames");
                    String innerHtml = "";

                    // Lines whose key type and body match a managed key are highlighted with the key's name
                    for(int i = 0; i < keys.length; i++){
                        if(i > 0) innerHtml += "\n";
                        // The first two whitespace-separated tokens, key type and base64 body,
                        // form the lookup key, so a trailing comment does not matter. Example:
                        // "ssh-rsa AAAAB3 admin@web01" is looked up as "ssh-rsa AAAAB3". A line
                        // that starts with options such as no-pty has them as its first token and
                        // is shown without highlight.
                        String[] keyParts = keys[i].split("\\s+");
                        String actualKey = "";
                        // A single-token line is looked up as is; the last branch covers a line
                        // that yields no tokens at all.
                        if(keyParts.length == 1){
                            actualKey = keyParts[0];
                        }else if(keyParts.length >= 2){
                            actualKey = keyParts[0] + " " + keyParts[1];
                        }else{
                            actualKey = keys[i];
                        }

                        if(keyContent.containsKey(actualKey)){
                            String key_id = keyContent.get(actualKey).toString();
                            String key_name = keyNames.get(key_id).toString();
                            // Key name and line are escaped for HTML because they are inserted
                            // into markup the client renders.
                            innerHtml += "<span class='highlightedtext' title=\"" + IAMEncoder.encodeHTMLAttribute(key_name) + "\">" + IAMEncoder.encodeHTML(keys[i]) + "</span>";
                        } else {
                            innerHtml += "<span>"+IAMEncoder.encodeHTML(keys[i])+"</span>";
                        }
                    }

                    sendMap.put("Status", "Success");
                    sendMap.put("keyFile", innerHtml);
                    sendMap.put("Message", I18N.getMsg("pki.authkey.remoteuser.successs"));

                } catch (Exception ex) {
                     logger.log(Level.INFO, MessageFormat.format("Exception in getting authorized file from remote user:{0}@{1}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                     sendMap.put("Status", FAILED);
                     sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_FAILEDNOTIFY));
                 } 
            } else {
                String level = conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    if(reason1.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_AUTHFAIL));
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg("pki.getauthfile.confail"));
                    }
                } else {
                    if(reason1.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_LSAUTHFAIL));
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg("pki.getauthfile.lsconfail"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl getAuthKeyFile:", ex);
        }
        return sendMap;
    }

    /**
     * Writes an edited authorized keys file for userid and, if the write succeeds, stores the
     * per-key command prefixes through updateUserKeyCommand. jsonStr carries the text in
     * FILE_CONTENT; commandsjson is an array of objects merged into one id-to-command object,
     * later entries overwriting earlier ones for the same id. Inside the try, the audit is written
     * in finally on every path, with end box or landing server reasons for connection failures.
     */
    public HashMap pushAuthFile(String userid, String keyids, String commandsjson, String jsonStr, String loginName) throws Exception {
        JSONObject jobj = new JSONObject(jsonStr);
        String filecontent = (String) jobj.get("FILE_CONTENT");
        InputStream stream = new ByteArrayInputStream(filecontent.getBytes("UTF-8"));
        JSONObject cobj = new JSONObject();
        JSONArray commandObjects = new JSONArray(commandsjson);
        // Example: [{"5":"no-pty"},{"7":""}] becomes {"5":"no-pty","7":""}; the empty string for
        // key 7 later removes its stored command.
        for (int i = 0; i < commandObjects.length(); i++) {
            JSONObject obj = (JSONObject) commandObjects.get(i);
            java.util.Iterator itr = obj.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                cobj.put(key, obj.get(key));
            }
        }
        String status = "Failure";
        HashMap auditMap = new HashMap<String, String>();
        HashMap sendMap = new HashMap();
        HashMap conMap = getSSHConnectionDetails(Long.parseLong(userid));
        String userName = (String) conMap.get("username");
        String hostName = (String) conMap.get("hostname");
        String path = (String) conMap.get("path");
        String resid = conMap.get("resource_id").toString();
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.ADD_COMMAND;
        String message = I18N.getMsg(PKI_ADDCOMMAND_FAILNOTIFY);
        String key_params = userName + "::" + hostName;
        auditMap.put("operation", operation);
        auditMap.put("userName", loginName);
        auditMap.put("reason", PKI_ADDCOMMAND_FAIL);
        try {
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            status = conMap.get("Status").toString();
            if (status.equals(UNIX_PASSWORD_SUCCESS)) {
                SshClient ssh = (SshClient) conMap.get("ssh");
                try {
                ScpClient scp = new ScpClient(ssh);
                long user_id = Long.parseLong(userid);
                // The command rows are only changed after the file is on the remote host, so a
                // failed copy leaves the stored commands as they were.
                if (SSHConnectionUtil.getInstance().putKeyFileToRemoteUser(scp, stream.available(), stream, path, ssh, user_id, hostName, userName)) {
                    updateUserKeyCommand(cobj, userid, keyids, userName, hostName, loginName);
                    auditMap.put("reason", PKI_ADDCOMMAND_SUCCESS_FILE);
                    message = I18N.getMsg(PKI_ADDCOMMAND_SUCCESSNOTIFY);
                } else {
                    status = "Failure";
                    auditMap.put("reason", PKI_ADDCOMMAND_FAIL_FILE);
                } 
                } finally {
                    // The client is closed in finally whether or not the copy worked.
                    ssh.disconnect();
                }
            } else {
                status = "Failure";
                String level = conMap.get("Level").toString();
                String reason = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    if(reason.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        auditMap.put("reason", PKI_GETAUTHFILE_FAILED_AUTHENTICATION);
                    }else if(reason.equalsIgnoreCase("Connection Failure")){
                        auditMap.put("reason", "pki.getauthfile.failed.connection");
                    }
                } else {
                    userName = conMap.get("userName").toString();
                    hostName = conMap.get("hostName").toString();
                    key_params = key_params + "::" +userName+"@"+hostName;
                    if(reason.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        auditMap.put("reason", "pki.getauthfile.failed.lsauthentication");
                    }else if(reason.equalsIgnoreCase("Connection Failure")){
                        auditMap.put("reason", PKI_GETAUTHFILE_FAILED_LSCONNECTION);
                    }
                }
            }
        } catch (Exception ex) {
            status = "Failure";
            logger.log(Level.INFO, "Exception in pushAuthFile : ", ex);
        } finally {
            auditMap.put("key_params", key_params);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        sendMap.put("Status", status);
        sendMap.put("Message", message);
        return sendMap;
    }

    /**
     * Tries to authenticate an SSH client as userid with the keys mapped to that user. An existing
     * client may be passed in; otherwise a new connection to hostName and port is opened. For each
     * mapping the private key of the mapped version is decrypted with its passphrase, and the
     * first key that reaches COMPLETE on a still connected client returns it. The client is
     * returned in every case, so callers must check its state; it can be null when no client was
     * given and opening one failed.
     */
    public SshClient getSshClientWithAuthByKey(String userid, String userName, String hostName, int port, SshClient sshClient) {
        SshClient ssh = sshClient;
        boolean isAuthenticate = false;
        SshAuthentication sshAuth = null;
        try {
            if (ssh == null) {
                ssh = SSHConnectionUtil.getInstance().getSSHConnection(hostName, port, userName, true);
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table(PKI_SSH_PRIV_PUB_MAPPINGS));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_MAPPINGS, "*"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, PRIVATE_KEY_ID));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, KEY_NAME));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "COMMENTS"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "ENCRYPTION_TYPE"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, VERSION_ID));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, "KEYID"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column(PKI_USER_KEY_COMMAND, "*"));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_SSH_PRIV_PUB_KEYS, new String[]{PRIVATE_KEY_ID}, new String[]{PRIVATE_KEY_ID}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_SSH_KEY_BACKUP, new String[]{VERSION_ID}, new String[]{VERSION_ID}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_USER_KEY_COMMAND, new String[]{PRIVATE_KEY_ID}, new String[]{"KEY_ID"}, Join.LEFT_JOIN));
            Criteria userIdCrit = new Criteria(new Column(PKI_SSH_PRIV_PUB_MAPPINGS, REUSERID), userid, QueryConstants.EQUAL);
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);
            Iterator itr = data.getRows(PKI_SSH_PRIV_PUB_MAPPINGS);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String privId = row.get(PRIVATE_KEY_ID).toString();
                // The mapping's VERSION_ID picks the PKI_SSHKeyBackup row, so the private key
                // tried is the version recorded for this user, not necessarily the newest one.
                long mappingVersionId = (long) row.get(VERSION_ID);

                String encPassPhrase = (String)data.getValue(PKI_SSH_PRIV_PUB_KEYS, "PRIVKEYPASSWORD", new Criteria(new Column(PKI_SSH_PRIV_PUB_KEYS, PRIVATE_KEY_ID), privId, QueryConstants.EQUAL));
                String passPhrase = KMPMgmtUtil.decryptPassword(encPassPhrase);

                Criteria verCrit = new Criteria(new Column(PKI_SSH_KEY_BACKUP, VERSION_ID), mappingVersionId, QueryConstants.EQUAL);
                Row verRow = data.getRow(PKI_SSH_KEY_BACKUP, verCrit);
                String keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));

                // Keys bound to a command for this user are not used for authentication
                Criteria commandCriteria = new Criteria(new Column(PKI_USER_KEY_COMMAND, "KEY_ID"), privId, QueryConstants.EQUAL);
                commandCriteria = commandCriteria.and(new Criteria(new Column(PKI_USER_KEY_COMMAND, "USER_ID"), userid, QueryConstants.EQUAL));
                row = data.getRow(PKI_USER_KEY_COMMAND, commandCriteria);
                if (row != null || isAuthenticate) {
                    continue;
                }
                sshAuth = SSHConnectionUtil.getInstance().getSshKeyAuthentication(keyContent, passPhrase);
                // Authentication must be COMPLETE and the client must still be connected. Otherwise
                // the next key is tried on the same client.
                if (ssh.authenticate(sshAuth) == SshAuthentication.COMPLETE) {
                    if (ssh.isConnected()) {
                        isAuthenticate = true;
                        return ssh;
                    }
                }
            }
            return ssh;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl getSshClientWithAuthByKey:", ex);
        }
        return ssh;
    }


    /**
     * Composes the authorized keys text a user would get, for review before pushAuthFile. For each
     * key mapped to userid, the public key is derived from the private key of the mapped version,
     * prefixed with the command sent in commandsjson for that key id, and added as one line. When
     * the key file config type is not overwrite, the current remote file is read and appended,
     * with keyContentlist passed to getRemoteUserKeyFile. Audits are written only for failures,
     * marked by flag.
     */
    public HashMap getAuthFile(String userid, String keyids, String commandsjson, String loginName) throws Exception 
    {
        JSONObject jobj=new JSONObject();
        JSONArray commandObjects = new JSONArray (commandsjson);
        HashMap sendMap = new HashMap();
        boolean isAuthenticate = false;
        boolean flag =false;
        StringBuilder keyData = new StringBuilder();
        ArrayList keyContentlist =new ArrayList();
        SshAuthentication sshAuth = null;
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        long resid = 0;
        int port = 0;
        String status="";
        HashMap auditMap =new HashMap();
        HashMap conMap =new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", PKIOperations.AuditTypes.ADD_COMMAND);
        String reason="pki.addcommand.getauthfile.failed";
        String key_params="";
        String uName = null;

        // When true the remote host is never contacted and the reply holds only the managed key
        // lines.
        boolean isOverWriteKeyFile = SSHConnectionUtil.getInstance().getKeyFileConfigType();

         // merge the per-key command prefixes of all entries into one lookup object
         for (int i = 0; i < commandObjects.length (); i ++)
         {
                 JSONObject obj = (JSONObject) commandObjects.get (i);
                Iterator itr=obj.keys();
                while(itr.hasNext())
                {
                    String key=(String)itr.next();
                    jobj.put(key,obj.get(key));
                }
         }
        try{
            // Connection details and the connection itself are only needed to read the current
            // remote file.
            if(!isOverWriteKeyFile){
                conMap = getSSHConnectionDetails(Long.parseLong(userid));
                userName = (String)conMap.get("username");
                uName = userName;
                hostName = (String)conMap.get("hostname");
                port = (Integer)conMap.get("port");
                path = (String)conMap.get("path");
                resid = Long.parseLong(conMap.get("resource_id").toString());            
                conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid,Long.toString(resid),true,true,null);
                status=conMap.get("Status").toString();
                ssh=(SshClient)conMap.get("ssh");
            }

            SelectQueryImpl queryImpl=new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHPrivPubKeys",new String[]{"PRIVATEKEYID"} , new String[]{"PRIVATEKEYID"} , Join.LEFT_JOIN));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHKeyBackup", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, Join.LEFT_JOIN));
            Criteria userIdCrit=new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userid, QueryConstants.EQUAL);
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);
            
            for( Iterator itr= data.getRows("PKI_SSHPrivPubMappings") ; itr.hasNext(); )
            {
                Row row = (Row)itr.next();
                String privId = row.get("PRIVATEKEYID").toString();
                long mappingVersionId = (Long)row.get("VERSION_ID");
                String passPhrase = KMPMgmtUtil.decryptPassword((String)data.getValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, QueryConstants.EQUAL)));
                String comment = (String)data.getValue("PKI_SSHPrivPubKeys", "COMMENTS", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, QueryConstants.EQUAL));
                String keyContent=null;
                String backupPublicKey = null;
                Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), mappingVersionId, QueryConstants.EQUAL);
                Row verRow = data.getRow("PKI_SSHKeyBackup", verCrit);
                keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));
                backupPublicKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(keyContent, passPhrase, comment);
                Criteria commandCriteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), privId, QueryConstants.EQUAL);
                commandCriteria = commandCriteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, QueryConstants.EQUAL));
                row = data.getRow("PKI_UserKeyCommand", commandCriteria);

                // The two branches differ only in the entry added to keyContentlist: the stored
                // command plus the key, or the bare key. The line written to keyData always uses
                // the command from the request, e.g. request command no-pty gives "no-pty ssh-rsa
                // AAAA... comment".
                if(row!=null){
                    String command = (String)row.get("COMMAND");
                    keyContentlist.add(command +" "+backupPublicKey);
                    // jobj.get throws JSONException when the request has no entry for this key id;
                    // the outer catch then returns Failure with the generic message.
                    if(!jobj.get(privId).equals("")){
                        backupPublicKey=jobj.get(privId)+" "+backupPublicKey;
                    }
                    keyData.append(backupPublicKey);
                    keyData.append("\n");
                }
                else{
                    keyContentlist.add(backupPublicKey);
                    if(!jobj.get(privId).equals("")){
                        backupPublicKey=jobj.get(privId)+" "+backupPublicKey;
                    }
                    keyData.append(backupPublicKey);
                    keyData.append("\n");
                }

            }
    
            if(!isOverWriteKeyFile){
                if (status.equalsIgnoreCase("Success")) {
                    try {
                        ScpClient scp = new ScpClient(ssh);
                        long user_id=Long.parseLong(userid);
                        // The current remote file is appended after the managed lines, so the
                        // reply shows managed keys first.
                        keyData.append(SSHConnectionUtil.getInstance().getRemoteUserKeyFile(scp, hostName, path, user_id, keyContentlist, userName, null, null));
                        ssh.disconnect();  
                        sendMap.put("Status", "Success");
                        sendMap.put("filecontent", keyData.toString());  
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, MessageFormat.format("Exception in getting authorized file from remote user:{0}@{1}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                        sendMap.put("Status", "Failed");
                        sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.failed", new Object[0]));
                        flag=true;
                        reason="pki.addcommand.getauthfile.failed";
                        key_params=userName + "::" + hostName;
                        auditMap.put("reason",reason);
                        auditMap.put("key_params",key_params);
                    }  

                }else{
                    flag=true;
                    key_params=userName + "::" + hostName;
                    String level=conMap.get("Level").toString();
                    String reason1 = conMap.get("Reason").toString();

                    if(level.equals("End Box")){
                        
                        if(reason1.equalsIgnoreCase("Authentication Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.authfail", new Object[0]));
                            reason="pki.getauthfile.failed.authentication";
                        }else if(reason1.equalsIgnoreCase("Connection Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.confail", new Object[0]));
                            reason="pki.getauthfile.failed.connection";
                        }
                    }else{
                        userName=conMap.get("userName").toString();
                        hostName=conMap.get("hostName").toString();
                        key_params = key_params+"::"+userName+"@"+hostName;
                        if(reason1.equalsIgnoreCase("Authentication Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.lsauthfail", new Object[0]));
                            reason="pki.getauthfile.failed.lsauthentication";
                        }else if(reason1.equalsIgnoreCase("Connection Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.lsconfail", new Object[0]));
                            reason="pki.getauthfile.failed.lsconnection";
                        }
                    }
                
                    auditMap.put("reason",reason);
                    auditMap.put("key_params",key_params);
                }
            }else{
                    sendMap.put("Status", "Success");
                    sendMap.put("filecontent", keyData.toString());
            }  
            
        }catch(Exception ex){
             logger.log(Level.INFO, "Exception in getAuthFile : ", ex);
             sendMap.put("Status", "Failure");
             sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.failednotify", new Object[0]));
             flag=true;
             auditMap.put("reason","pki.addcommand.getauthfile.failed");
             auditMap.put("key_params",userName + "::" + hostName);
        }finally{
            // Closes any connection still open, which covers the failure paths; the audit entry is
            // written only when flag marks a failure.
            if(ssh != null && ssh.isConnected()){
                ssh.disconnect();
            }
            if(flag){
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
        }
        return sendMap;
    }

    /**
     * Resolves a resource user id to what a connection needs: username and DIR_PATH from the
     * mapping row, hostname from the resource's RESOURCENAME, port from SSHResourceInfo, and
     * resource_id. Each table is read with getFirstRow, so the first row of each is used. The
     * entries are put only after all reads succeed, so on any exception, such as an unknown id,
     * the map is empty.
     */
    public HashMap getSSHConnectionDetails(long userid) {
        HashMap sendMap = new HashMap();

        try {
            Row row;

            List list = new ArrayList();
            list.add("Resources");
            list.add("PKI_SSHResourceToUserMapping");
            list.add("SSHResourceInfo");

            Criteria ct = new Criteria(Column.getColumn("PKI_SSHResourceToUserMapping", "RESUSERID"), userid, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get(list, ct);

            row = dobj.getFirstRow("PKI_SSHResourceToUserMapping");
            long resourceId = (Long)row.get("RESOURCEID");
            String userName = (String)row.get("USERNAME");
            String path = (String)row.get("DIR_PATH");

            row = dobj.getFirstRow("Resources");
            String resourceName = (String)row.get("RESOURCENAME");

            row = dobj.getFirstRow("SSHResourceInfo");
            int port = (Integer)row.get("PORT");

            sendMap.put("username", userName);
            sendMap.put("hostname", resourceName);
            sendMap.put("port", port);
            sendMap.put("path", path);
            sendMap.put("resource_id", resourceId);

            // User name, host and path are masked before logging.
            logger.log(Level.INFO, MessageFormat.format("getSSHConnectionDetails : username:{0} resourceName:{1} port:{2} path:{3}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(resourceName),port,PKISecurityUtil.getInstance().getMaskedContent(path)));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getSSHConnectionDetails : ", ex);
        }

        return sendMap;
    }

    /**
     * Only processRequest carries logic; the GET, PUT and DELETE entry points of RESTApiModule do
     * nothing here.
     */
    @Override
    public void processGet(ApiRequestParams params) throws Exception {

    }
    @Override
    public void processPut(ApiRequestParams params) throws Exception {

    }
    @Override
    public void processDelete(ApiRequestParams params) throws Exception {

    }

    /**
     * Copies the private and/or public file of key keyid to user userid on resource resid. The
     * query joins the user's mappings with the key and the backup of the mapped version through
     * inner joins, so a mapping lacking either row is not found. The private file gets the
     * decrypted key, the public file the derived public key, prefixed with the user's stored
     * command if any. A null or empty file name skips that file. Audit entries are written here
     * only for connection failures and exceptions.
     */
    public void getKeyContentToCopyToUser(long userid,long resid,String userName,String resName,int port,String keyid,String privateKeyFileName,String publicKeyFileName,String loginName) throws IOException,Exception
    {
        InputStream publicKeyStream = null;
        InputStream privateKeyStream = null;
        String keyName = SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyid));
        String command = null;
        HashMap conMap =new HashMap();
        SshClient ssh=null;
        String status="Failure";
        boolean audit = false;
        HashMap auditMap=new HashMap();
        auditMap.put("userName", loginName);
        String reason = "pki.copykeyfile.failed";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.PUSH_KEYFILE_TO_USER;
        auditMap.put("operation",operation);
        String key_params = keyName+"::"+userName+"::"+resName;

        try{
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(Long.toString(userid), Long.toString(resid),true,true,null);
            status=conMap.get("Status").toString();

            if (status.equalsIgnoreCase("Success")) {

                ssh=(SshClient)conMap.get("ssh");
            SelectQueryImpl queryImpl=new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHPrivPubKeys",new String[]{"PRIVATEKEYID"} , new String[]{"PRIVATEKEYID"} , Join.INNER_JOIN));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHKeyBackup", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, Join.LEFT_JOIN));
            Criteria userIdCrit=new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userid, QueryConstants.EQUAL);
            // The criteria restrict rows to this user and this key, so only mappings of keyid
            // reach the loop.
            userIdCrit = userIdCrit.and(new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyid, QueryConstants.EQUAL));
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr = data.getRows("PKI_SSHPrivPubMappings");
            // The destination is the remote home path resolved from the user id and name.
            String path = SSHConnectionUtil.getInstance().getRemoteUserHomePath(userid, userName);
            String privateKeyContent = null;
            String keypassphrase = null;
            String keycomment = null;

            while( itr.hasNext() ){
                Row row = (Row)itr.next();

                String privId = row.get("PRIVATEKEYID").toString();
                long mappingVersionId = (Long)row.get("VERSION_ID");
                String passPhrase = KMPMgmtUtil.decryptPassword((String)data.getValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, QueryConstants.EQUAL)));
                String comment = (String)data.getValue("PKI_SSHPrivPubKeys", "COMMENTS", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, QueryConstants.EQUAL));
    
                String keyContent=null;
                Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), mappingVersionId, QueryConstants.EQUAL);
                Row verRow = data.getRow("PKI_SSHKeyBackup", verCrit);
                keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));

                Criteria commandCriteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), privId, QueryConstants.EQUAL);
                commandCriteria = commandCriteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, QueryConstants.EQUAL));
                row = data.getRow("PKI_UserKeyCommand", commandCriteria);

                if (privId.equals(keyid)) {

                    if (row != null) {
                        command = (String) row.get("COMMAND");
                    }
                    privateKeyContent = keyContent;
                    keypassphrase = passPhrase;
                    keycomment = comment;
                }
            }
            // If no mapping row matched, privateKeyContent is still null and its first use below
            // throws whenever a file name was given; the catch logs it and audits with the default
            // reason pki.copykeyfile.failed.
            ScpClient scp = new ScpClient(ssh);

            if(privateKeyFileName!=null && !privateKeyFileName.equals("")){
                privateKeyStream = new ByteArrayInputStream(privateKeyContent.getBytes("UTF-8"));
                SSHConnectionUtil.getInstance().connectAndCopyKeyFileToUser(loginName,scp,ssh,privateKeyContent.length(),privateKeyStream,path,userName,resName,privateKeyFileName,keyName);
            }

            if(publicKeyFileName!=null && !publicKeyFileName.equals("")){

                // Derived from the decrypted private key rather than read from PKI_SSHPrivPubKeys,
                // so it matches the version mapped to this user.
                String publicKeyContent = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privateKeyContent, keypassphrase, keycomment);
                if(command!=null){
                    publicKeyContent=command +" "+publicKeyContent;
                }

                publicKeyStream = new ByteArrayInputStream(publicKeyContent.getBytes("UTF-8"));

                SSHConnectionUtil.getInstance().connectAndCopyKeyFileToUser(loginName,scp, ssh, publicKeyContent.length(), publicKeyStream, path, userName, resName, publicKeyFileName, keyName);
            }
            ssh.disconnect();
            }else{
                audit = true;
                String level=conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();

                if(level.equals("End Box")){
                    if(reason1.equalsIgnoreCase("Authentication Failure")){
                       reason="pki.copykeyfile.authfailed"; 
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                       reason="pki.copykeyfile.connfailed"; 
                    }
                }else{
                    userName=conMap.get("userName").toString();
                    String hostName=conMap.get("hostName").toString();
                    key_params = key_params + "::" +userName+"@"+hostName; 
                    if(reason1.equalsIgnoreCase("Authentication Failure")){
                       reason="pki.copykeyfile.lsauthfailed"; 
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                       reason="pki.copykeyfile.connfailed"; 
                    }
                }
            }
            
        }catch(Exception ex){
             logger.log(Level.INFO, "Exception in getKeyContentToCopyToUser : ", ex);
             audit = true;
        }finally{
             // Streams are closed in finally even when a copy threw.
             if(privateKeyStream != null){
               privateKeyStream.close();
             }

             if(publicKeyStream != null){
               publicKeyStream.close();
             }

             if(audit){
                auditMap.put("reason",reason);
                auditMap.put("key_params",key_params);
                AuditAPI.getInstance().populatePKIAudit(auditMap); 
            }
        }
    }


	/**
	 * Starts key creation and deployment for each resource user id in the comma separated user_id;
	 * the license must allow one new mapping per id. With suCopy a single prepareCreateAndDeploy
	 * task gets the ids grouped by resource; otherwise one CreateKeyAndDeployTask per user is
	 * queued. The reply only confirms that tasks were started. Ids are trimmed because
	 * getIfUsersHaveCredentials produces lists like "11, 12".
	 */
	public HashMap userCreateAndDeploy(String user_id, String comment, String keyType, int key_len, String loginName, boolean suCopy) throws Exception {
		HashMap send_map=new HashMap();
		String [] user_ids = user_id.split(",");

		ScheduledThreadPoolExecutor assoSCheduler = PKIClientUtil.getInstance().getAssoExecutor();
		long newMapCount = user_ids.length;
		
		if(SSHUtil.getInstance().isKeyAdditionAllowedBasedOnLicense(true,newMapCount)){
			if(suCopy) {
				HashMap resMap = PKISuCopyKeyTOUser.getInstance().getResUsersMap(user_id);
				PKISuCopyKeyTOUser.prepareCreateAndDeploy executor = PKISuCopyKeyTOUser.getInstance().new  prepareCreateAndDeploy(resMap, comment, keyType, key_len, loginName);
				assoSCheduler.execute(executor);
			}else {
				for(int i=0;i<user_ids.length;i++){
					CreateKeyAndDeployTask executor = new CreateKeyAndDeployTask(Long.parseLong(user_ids[i].trim()),comment,key_len,keyType,loginName);
					assoSCheduler.execute(executor);
				}
			}
			send_map.put("Status","Success");
			send_map.put("Message", I18N.getMsg("pki.successfullyTaskStarted", new Object[0]));
		}else{
			// managed user limit of the license reached
			send_map.put("Status","Failure");
			send_map.put("Message",I18N.getMsg("pki.keyassociationfailed.managedUsersLimitReached",new Object[]{PKILicenseMgmt.getInstance().getLicenseUserCount()}));
		}
		return send_map;
	}
	
	/**
	 * Chooses the users of res_id that createandDeployKey will work on and returns them as the
	 * Message of a Success map. With an admin user on the resource, or with suCopy, every mapped
	 * user is taken; without an admin and without suCopy only users with a PKIResourceCredentials
	 * row are taken. The ids come from Arrays.toString with brackets removed, e.g. ["11","12"]
	 * gives "11, 12". A resource with no mapped users, or an exception, gives Failed.
	 */
	public HashMap getIfUsersHaveCredentials(long res_id, boolean suCopy) {
		HashMap map = new HashMap();
		
		try {
			String user_ids=null;
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESUSERID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","ISADMIN"));

			queryImpl.addSelectColumn(new Column("PKIResourceCredentials","*"));

			queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping","PKIResourceCredentials",
					new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","RESOURCEID"),res_id,QueryConstants.EQUAL);
			queryImpl.setCriteria(criteria);

			DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
			if(!dobj.isEmpty()) {

				criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","ISADMIN"),1,QueryConstants.EQUAL);
				Row row = dobj.getRow("PKI_SSHResourceToUserMapping",criteria);
				boolean getAllUsers = true;
				// without an admin user only the users having credentials are returned
				if(row== null && !suCopy) {
					int count = 0;
					// When the data object holds no PKIResourceCredentials table, getAllUsers
					// stays true and every mapped user is taken instead.
					if(dobj.containsTable("PKIResourceCredentials")) {
						getAllUsers = false;
						String[] user_id = new String[dobj.size("PKIResourceCredentials")];
						Iterator itr = dobj.getRows("PKIResourceCredentials");
						while(itr.hasNext()) {
							row = (Row)itr.next();
							user_id[count++] = row.get("RESUSERID").toString();
						}
						user_ids = Arrays.toString(user_id);
					}
				}
				if(getAllUsers) {
					// A fresh read of the mapping table alone supplies the full user list.
					criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","RESOURCEID"),res_id,QueryConstants.EQUAL);
					dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
					int count = 0;
					String[] user_id = new String[dobj.size("PKI_SSHResourceToUserMapping")];
					Iterator itr = dobj.getRows("PKI_SSHResourceToUserMapping");
					while(itr.hasNext()) {
						row = (Row)itr.next();
						user_id[count++] = row.get("RESUSERID").toString();
					}
					user_ids = Arrays.toString(user_id);
				}

				user_ids = user_ids.replace("[", "");
				user_ids = user_ids.replace("]", "");
				map.put("Status", "Success");
				map.put("Message", user_ids);
			}else {
				map.put("Status","Failed");
				map.put("Message", "No Users in this resource have credentials");
			}
		}catch(Exception ex) {
			map.put("Status","Failed");
			map.put("Message", "Can not run this Operation");
		}
		return map;
	}
	
	/**
	 * Associates key_id with each user in the comma separated userids through background tasks.
	 * With suCopy every resource of those users must have both root and normal credentials, and
	 * the first resource lacking either ends the call. Otherwise the call is refused while five or
	 * more tasks are active. One rotation audit record and its state-holder rows cover the whole
	 * call, and its id is returned as keyRotationAuditId. Non-su association queues one task per
	 * user with that user's own resource, host and port.
	 */
	public HashMap singleUserAssociation(String userids,long key_id, String loginName, boolean suCopy) throws Exception {
		HashMap sendMap = new HashMap();
		String [] user_ids = userids.split(",");

		ScheduledThreadPoolExecutor assoScheduler = PKIClientUtil.getInstance().getAssoExecutor();
		// The active count is read once, before the su credential checks, and only that value is
		// compared with five.
		int actCount = assoScheduler.getActiveCount();
		HashMap resMap = new HashMap();

		if(suCopy) {
			resMap = PKISuCopyKeyTOUser.getInstance().getResUsersMap(userids);
			Set mapSet = resMap.entrySet();
			Iterator mapIterator = mapSet.iterator();
			while(mapIterator.hasNext()){
				Map.Entry mapEntry = (Map.Entry) mapIterator.next();
				String resId = mapEntry.getKey().toString();
				HashMap suMap = PKISuCopyKeyTOUser.getInstance().checkIfCredentialsAvailable(Long.parseLong(resId));

				boolean rootCred = (boolean)suMap.get("RootCredAvailable");
				boolean normalCred = (boolean)suMap.get("NormalCredAvailable");
				String resName = (String)suMap.get("ResourceName");

				if(!rootCred && !normalCred){
					sendMap.put("Status","Failed");
					// resName is the message argument, so the reply names the resource that lacks
					// credentials.
					sendMap.put("Message",I18N.getMsg("pki.sshkeys.suassociatekey.norootnonoramlcred",new String[]{resName}));
				}else if(!rootCred){
					sendMap.put("Status","Failed");
					sendMap.put("Message",I18N.getMsg("pki.sshkeys.suassociatekey.norootcred",new String[]{resName}));
				}else if(!normalCred){
					sendMap.put("Status","Failed");
					sendMap.put("Message",I18N.getMsg("pki.sshkeys.suassociatekey.nonormalcred",new String[]{resName}));
				}
				if(!rootCred || !normalCred){
					return sendMap;
				}
			}
		}

		if(actCount>=0 && actCount<5){
			String fingerPrint=GenerateSSHKey.getInstance().getSSHkeyFingerPrint(key_id);

			String [] keyIdArray = {String.valueOf(key_id)};
			int keyFlag=1;
			DataObject keyRotationAuditIdObj = ScheduleAudit.getInstance().setPKIKeyRotationAuditDetails(keyIdArray,keyFlag,loginName);
			long keyRotationAuditId = (long) keyRotationAuditIdObj.getFirstValue("PKIKeyRotationAudit", "KEYROTATIONAUDITID");

			DataObject dobjStateHolder = new WritableDataObject();
			dobjStateHolder = ScheduleAudit.getInstance().setKeyRotationStateHolderDetails(keyRotationAuditId,user_ids,dobjStateHolder);

			long totalUserCount = dobjStateHolder.size("PKIKeyRotationStateHolder");
			ArrayList<Long> users_list =null;
			SSHConnectionUtil sshConObj = new SSHConnectionUtil();
			if(suCopy) {
				PKISuCopyKeyTOUser.prepareAssociateKey executor = PKISuCopyKeyTOUser.getInstance().new prepareAssociateKey(resMap, loginName, key_id, 
						fingerPrint, keyRotationAuditId, totalUserCount, sshConObj);
				assoScheduler.execute(executor);
			}else {
				for(int i=0;i<user_ids.length;i++){
					users_list = new ArrayList<Long>();
					users_list.add(Long.valueOf(user_ids[i]));

					long user_id = Long.parseLong(user_ids[i]);
					Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","RESUSERID"),user_id,QueryConstants.EQUAL);
					DataObject new_doi = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new_criteria);
					long res_id = (Long)new_doi.getFirstValue("PKI_SSHResourceToUserMapping", "RESOURCEID");
					String host = PKIClientUtil.getInstance().getResourceName(res_id);
					int port = PKIClientUtil.getInstance().getSSHResourcePort(res_id);

					AssociateUserToPrivateKeyTask executor = new AssociateUserToPrivateKeyTask(host,port,key_id,users_list,
							res_id,fingerPrint,keyRotationAuditId,totalUserCount,sshConObj,loginName);
					assoScheduler.execute(executor);
				}

			}

			sendMap.put("Status","Success");
			sendMap.put("Message",I18N.getMsg("pki.keyassociation.startedSuccessfully", new Object[0]));
			sendMap.put("keyRotationAuditId", keyRotationAuditId);
		}else{
			sendMap.put("Status","Failed");
			sendMap.put("Message",I18N.getMsg("pki.keyassociationfailed.alreadyAnAssociationProcessIsRunning", new Object[0]));
		}
		return sendMap;
	}
	
	/**
	 * Lists users holding key_id with UserID, UserName, Dir_Path and ResourceName under
	 * UserDeatils, within the criteria from getPMPUsersCriteria. Outside KMP, unless viewName is
	 * Table, only users in the login user's accessible account list are kept; if that leaves
	 * nobody, Failure with the Make_a_request message is returned. When the query finds nothing
	 * the map is empty.
	 */
	public HashMap getAssociatedUsersForKey(long key_id, String viewName, String loginName) {
		HashMap sendmap = new HashMap();		
		try {
			Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"),key_id,QueryConstants.EQUAL);
			criteria = (SSHUtil.getInstance().getPMPUsersCriteria(criteria));
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Resources"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));
			queryImpl.addSelectColumn(new Column("Resources","IPADDRESS"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESUSERID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","USERNAME"));
			queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","DIR_PATH"));
			queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings","*"));
			queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings","REUSERID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"));
			queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings","VERSION_ID"));
			queryImpl.addJoin(new Join("Resources","PKI_SSHResourceToUserMapping",
					new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
			queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping","PKI_SSHPrivPubMappings",
					new String[]{"RESUSERID"}, new String[]{"REUSERID"}, Join.LEFT_JOIN));
			
			queryImpl.setCriteria(criteria);
			long[] pkiAccids = null;
			List<Long> pkiAccList = new ArrayList<>();
			// outside KMP only the accounts accessible to the login user are listed, except in the table view
			if(!PKIClientUtil.isKMP && !viewName.equals("Table")){
				pkiAccids = PMPSSHKeyUtil.getInstance().getPKIAccIdsIsInAccessibleState(UserManagementUtil.getUserId(loginName), Long.valueOf(key_id));
				Long[] longObjects = ArrayUtils.toObject(pkiAccids);
				pkiAccList = Arrays.asList(longObjects);
			}
			DataObject userDO= PKILookupUtil.getPersistence().get(queryImpl);
			if(!userDO.isEmpty()){
				ArrayList list=new ArrayList();
				Iterator itr= userDO.getRows("PKI_SSHPrivPubMappings");
				while(itr.hasNext()){
					HashMap map= new HashMap();
					Row row= (Row)itr.next();
					long user_id= (Long)row.get("REUSERID");
					
					// user_id is boxed to Long for contains, matching the Long elements that
					// ArrayUtils.toObject produced.
					if(PKIClientUtil.isKMP || pkiAccList.contains(user_id) || viewName.equals("Table")){
						map.put("UserID", user_id);
						Criteria userCriteria= new Criteria(new Column("PKI_SSHResourceToUserMapping","RESUSERID"),user_id,QueryConstants.EQUAL);
						String userName= (String)userDO.getValue("PKI_SSHResourceToUserMapping", "USERNAME", userCriteria);
						map.put("UserName", userName);
						
						String dir_path = (String)userDO.getValue("PKI_SSHResourceToUserMapping","DIR_PATH",userCriteria);
						map.put("Dir_Path", dir_path);
						
						// RESOURCEID is read from the PKI_SSHPrivPubMappings row, whose columns
						// are all selected.
						long res_id= (Long)row.get("RESOURCEID");
						String resName = (String)userDO.getValue("Resources", "RESOURCENAME", new Criteria(new Column("Resources","RESOURCEID"),Long.valueOf(res_id),QueryConstants.EQUAL));
						map.put("ResourceName", resName);
						
						list.add(map);
					}
				}
				if(list.isEmpty()){
					sendmap.put("Status","Failure");
					sendmap.put("Message",I18N.getMsg("java.utils.PMPOfflineUtils.Make_a_request", new Object[0]));
				}else{
					sendmap.put("UserDeatils", list);
				}
			}
		}catch(Exception ex) {
			logger.log(Level.INFO, "Exception in getAssociatedUsersForKey :",ex);
		}
		return sendmap;
	}
	
	public HashMap deleteResourceUser(String user_ids,String[] res_ids, String loginName) throws Exception {
		// Overload used by deleteResources: dissociation is always started when key mappings
		// exist.
		return deleteResourceUser(user_ids, res_ids, false, loginName);
	}
	
	/**
	 * Clears every PKI_ResourceUserToUserMap row of the login user after resources are deleted;
	 * the existence check skips the delete when nothing matches, and failures are only logged.
	 */
	public void removeEntryFromResUserToLoginUserMap(long loginId){
		try{
			Criteria criteria = new Criteria(new Column("PKI_ResourceUserToUserMap","USER_ID"),loginId,QueryConstants.EQUAL);
			
			DataObject dob = PKILookupUtil.getPersistence().get("PKI_ResourceUserToUserMap",criteria);
			
			if(!dob.isEmpty()){
				PKILookupUtil.getPersistence().delete(criteria);
			}
		}
		catch(Exception exception){
			logger.log(Level.INFO,"There is a exception while delete entry from the table  PKI_RESOURCEUSERTOUSERMAP while deleting the ssh resource");
		}
	}


    /**
     * This method is used to delete resource users from database.
     *
     * @return map holding the Status and Message of the operation
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public HashMap deleteResourceUser(String user_ids, String res_ids[], boolean isDeleteWithoutDisassociation, String loginName) throws Exception {
        // Deletes resource users given as comma separated ids. excludeLSUidDelete returns the ids
        // to process under uids and may add a Message. If isDeleteWithoutDisassociation is set, or
        // none of the users holds a key, the mapping rows are deleted at once with one audit
        // listing every user and resource. Otherwise one DissociateUserToPrivateKeyTask per user
        // is queued with that user's key ids, unless five or more association tasks are active. A
        // Message from the landing server check makes the reply Failed with that text, although
        // the remaining users were processed.
        HashMap sendMap = new HashMap();
        HashMap lsMap = new HashMap();
        try {
            lsMap = LandingServerAPI.getInstance().excludeLSUidDelete(user_ids, loginName);
            String uids = lsMap.get("uids").toString();
            if (uids == null || uids.equals("")) {
                sendMap.put("Status", "Failed");
                sendMap.put("Message", lsMap.get("Message"));
                return sendMap;
            }
            String user_id[] = uids.split(",");

            HashMap usermap = new HashMap();
            for (int i = 0; i < user_id.length; i++) {
                long userId = Long.parseLong(user_id[i]);
                // usermap starts every user at false and reaches all dissociation tasks through
                // the shared sshConObj.userMap.
                usermap.put(userId, false);
            }
                       
            SelectQueryImpl query = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            Criteria userCrit = new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), user_id, QueryConstants.IN);
            query.setCriteria(userCrit);
            DataObject dataObj = PKILookupUtil.getPersistence().get(query);
            if (isDeleteWithoutDisassociation || dataObj.isEmpty()) {
                String result = "";
                PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DELETE_RESOURCE_USER;
                HashMap auditMap = new HashMap();
                auditMap.put("userName", loginName);
                auditMap.put("operation", operation);
                try {
                    Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.IN);
                    DataObject data = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
                    Iterator itr = data.getRows("PKI_SSHResourceToUserMapping");
                    if (itr.hasNext()) {
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            String resourceName = PKIClientUtil.getInstance().getResourceName((Long) row.get("RESOURCEID"));
                            // Example key_params: "root of resource web01,deploy of resource
                            // web01".
                            result += String.valueOf(row.get("USERNAME")) + " of resource " + resourceName;
                            if (itr.hasNext()) {
                                result += ",";
                            }
                        }
                        auditMap.put("key_params", result);
                        // The delete reuses the RESUSERID IN criteria, so exactly the listed
                        // users' mapping rows are removed.
                        PKILookupUtil.getPersistence().delete(criteria);
                        auditMap.put("reason", "resource.users.deletion.success");
                        AuditAPI.getInstance().populatePKIAudit(auditMap);
                        sendMap.put("Status", "Success");
                        if (lsMap.containsKey("Message")) {
                            sendMap.put("Status", "Failed");
                            sendMap.put("Message", lsMap.get("Message"));
                        } else {
                            sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationSuccess", new Object[0]));
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in deleteResourceUser:", ex);
                    auditMap.put("reason", "resource.users.deletion.failed");
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    sendMap.put("Status", "Failed");
                    sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationfailed", new Object[0]));
                }
            } else {
                // Collect the comma separated private key ids of each user
                Iterator userItr = dataObj.getRows("PKI_SSHPrivPubMappings");
                HashMap keyMap = new HashMap();
                while (userItr.hasNext()) {
                    Row keyUserRow = (Row) userItr.next();
                    // Example: mappings (user 7, key 3), (7, 5) and (8, 3) give {7: "3,5", 8:
                    // "3"}, so two tasks are queued and totalUserCount is 2.
                    long keyId = (Long) keyUserRow.get("PRIVATEKEYID");
                    long userId = (Long) keyUserRow.get("REUSERID");
                    String keyStr = "";
                    if (keyMap.containsKey(userId)) {
                        String innerStr = (String) keyMap.get(userId);
                        innerStr += "," + keyId;
                        keyMap.put(userId, innerStr);
                    } else {
                        keyStr = String.valueOf(keyId);
                        keyMap.put(userId, keyStr);
                    }
                }
                String keys_list = null;
                ArrayList<Long> users_list = null;
                int totalUserCount = keyMap.size();
                ScheduledThreadPoolExecutor assoSCheduler = PKIClientUtil.getInstance().getAssoExecutor();
                int actCount = assoSCheduler.getActiveCount();
                // getActiveCount is never negative, so only the limit of five decides.
                if (actCount < 0 || actCount >= 5) {
                    sendMap.put("Status", "Failed");
                    sendMap.put("Message", I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]));
                } else {

                    SSHConnectionUtil sshConObj = new SSHConnectionUtil();
                    sshConObj.userMap = usermap;
                    Iterator iterator = keyMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        try {
                            keys_list = (String) entry.getValue();
                            users_list = new ArrayList<Long>();
                            users_list.add(Long.valueOf(entry.getKey().toString()));
                            long userid = Long.parseLong(entry.getKey().toString());
                            Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userid, QueryConstants.EQUAL);
                            DataObject new_doi = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new_criteria);
                            long res_id = (Long) new_doi.getFirstValue("PKI_SSHResourceToUserMapping", "RESOURCEID");
                            String host = PKIClientUtil.getInstance().getResourceName(res_id);
                            int port = PKIClientUtil.getInstance().getSSHResourcePort(res_id);
                            // res_ids from deleteResources reaches every task; for a plain user
                            // delete it is null.
                            DissociateUserToPrivateKeyTask executor = new DissociateUserToPrivateKeyTask(host, port, keys_list, users_list, res_id, false, true, sshConObj, totalUserCount, res_ids, loginName, false);
                            assoSCheduler.execute(executor);
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in deleteResourceUser", ex);
                        }
                    }

                    sendMap.put("Status", "Success");
                    if (lsMap.containsKey("Message")) {
                        sendMap.put("Status", "Failed");
                        sendMap.put("Message", lsMap.get("Message"));
                    } else {
                        sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationStarted", new Object[0]));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in deleteResourceUser:", ex);
        }
        return sendMap;
    }

    /**
     * Deletes SSH resources without contacting hosts: their SSHResourceInfo and user mapping rows
     * go first, then each Resources row is removed unless its RESOURCETYPE is both, in which case
     * the row is kept as ssl. Returns the resource names joined by commas for the audit. Example:
     * ids 1 (ssh) and 2 (both) delete row 1, turn row 2 into ssl and return both names.
     */
    public String deleteResourcesWithoutDisassociation(Object[] resids) throws Exception {
        String result = "";
        PKILookupUtil.getPersistence();
        Criteria criteria = null;
        DataObject dobj = null;
        ArrayList resIdsToBeDeleted = new ArrayList();
        criteria = new Criteria(new Column("SSHResourceInfo", "RESOURCEID"), resids, QueryConstants.IN);
        dobj = PKILookupUtil.getPersistence().get("SSHResourceInfo", criteria);
        if (!dobj.isEmpty()) {
            PKILookupUtil.getPersistence().delete(criteria);
        }
        criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resids, QueryConstants.IN);
        dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
        if (!dobj.isEmpty()) {
            PKILookupUtil.getPersistence().delete(criteria);
        }
        for (int i = 0; i < resids.length; i++) {
            criteria = new Criteria(new Column("Resources", "RESOURCEID"), resids[i], QueryConstants.EQUAL);
            dobj = PKILookupUtil.getPersistence().get("Resources", criteria);
            if (!dobj.isEmpty()) {
                result += dobj.getFirstValue("Resources", "RESOURCENAME").toString();
                if ((i + 1) < resids.length) {
                    result += ",";
                }
                String res_type = dobj.getFirstValue("Resources", "RESOURCETYPE").toString();
                if (res_type.equals("both")) {
                    Row row = dobj.getFirstRow("Resources");
                    row.set("RESOURCETYPE", "ssl");
                    dobj.updateRow(row);
                    PKILookupUtil.getPersistence().update(dobj);
                } else {
                    resIdsToBeDeleted.add(resids[i]);
                }
            }
        }
        if (resIdsToBeDeleted.size() != 0) {
            // The remaining ids are removed with one IN delete.
            criteria = new Criteria(new Column("Resources", "RESOURCEID"), resIdsToBeDeleted.toArray(), QueryConstants.IN);
            PKILookupUtil.getPersistence().delete(criteria);
        }
        return result;
    }

    /**
     * Splits resources for a key's editor into Selected, those linked to key_id through
     * PKI_SSHPrivPubMappings, and Listed, the ssh resources whose names are not among them.
     * Returns null on any exception.
     */
    public HashMap getselectedresources(long key_id) {
        try {
            HashMap map = new HashMap();
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), key_id, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            queryImpl.setCriteria(criteria);
            queryImpl.addJoin(new Join("PKI_SSHPrivPubMappings", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            String res[] = {};
            ArrayList list = new ArrayList();
            Iterator itr = null;
            if (!dobj.isEmpty()) {
                itr = dobj.getRows("Resources");
                int c = 0;
                int size = dobj.size("Resources");
                res = new String[size];
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    res[c++] = (String) row.get("RESOURCENAME");
                    HashMap sel_map = new HashMap();
                    sel_map.put("ResourceName", row.get("RESOURCENAME"));
                    sel_map.put("ResourceId", row.get("RESOURCEID"));
                    list.add(sel_map);
                }
                map.put("Selected", list);
            }

            criteria = new Criteria(new Column("Resources", "RESOURCENAME"), res, QueryConstants.NOT_IN);
            criteria = criteria.and(new Criteria(new Column("Resources", "RESOURCETYPE"), "ssh", QueryConstants.EQUAL));
            dobj = PKILookupUtil.getPersistence().get("Resources", criteria);
            itr = dobj.getRows("Resources");
            list = new ArrayList();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                HashMap li_map = new HashMap();
                li_map.put("ResourceName", row.get("RESOURCENAME"));
                li_map.put("ResourceId", row.get("RESOURCEID"));
                list.add(li_map);
            }
            map.put("Listed", list);
            return map;
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception in getselectedresources : ", ex);
            return null;
        }
    }


    /**
     * Sends the users of a resource with credential and connection state under associated_users.
     * The resource comes from res_id, or from res_name with keyName, in which case only mappings
     * of that key count. child_dobj holds users with a key on the resource, dobj_map all mapped
     * users. Key holders are listed first with Connect true; the others follow, with Connect true
     * when a stored credential or key mapping is found. Restricted users get extra joins and
     * getResourceUserForAPUser criteria.
     */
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
            // Restricted means: in KMP anyone not Administrator, outside KMP anyone not a super
            // admin. The Resources join is added only when its RESOURCEID is not selected yet,
            // i.e. in the keyName form.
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
            // Unlike the first query, the restriction is applied to the full user list only when
            // the role is Operator.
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
                // all_tab maps user name to id; key holders are removed from it below, leaving the
                // users without a key on this resource.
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
                    // Feature roles can override the values: without GIVE_CREDENTIALS credential
                    // becomes roleNotSupported, without OPEN_CONNECTION Connect does.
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

    /**
     * Thin wrapper: lists the users of one resource through getAllResourceUsers, filtered on
     * Resources.RESOURCEID.
     */
    public HashMap getResourceUsers(String res_id, String loginName) {
        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), res_id, QueryConstants.EQUAL);
        HashMap sendMap = SSHUtil.getInstance().getAllResourceUsers("AllResourceUsers", criteria, loginName);
        return sendMap;
    }
    

    /**
     * Applies one password, rootpassword, to every user of the selected user groups: the group ids
     * become a criteria, getAllResourceUsers returns matching ids under Userids, and these are
     * joined with commas for saveCredentialForResourcesUsers. A selection without users answers
     * Failure.
     */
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

    /**
     * Same as the group form but with the resource user ids given directly in user_ids.
     */
    public void saveCredentialForResources(ApiRequestParams params) throws Exception {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        String user_ids = params.request.getParameter("user_ids");
        String password = params.request.getParameter("rootpassword");
        HashMap sendMap = saveCredentialForResourcesUsers(user_ids, password, loginName);
        JsonResponse.getInstance().sendMapResponse(params, sendMap);
    }
    
    /**
     * Stores password for each comma separated resource user id: a new PKIResourceCredentials row
     * with the mapping's resource and user name and prompt #, or a new password on the existing
     * row. Each user is written and audited on its own, so an exception partway leaves earlier
     * users saved while the reply says Failure. The admin flag is not touched.
     */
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

    /**
     * Returns false only when the resource already has an admin user (ISADMIN 1) whose name
     * differs from userName; no admin, or an admin of that name, gives true. Example: admin root
     * exists, userName root gives true, userName ops gives false. saveCredential refuses an admin
     * save on false.
     */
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

    /**
     * Saves one user and credential on every resource in res_ids. For key credentials the key is
     * read once before the loop, from a stored key_id or from the uploaded file with passPhrase
     * and keyName, and reused for all resources. Blank entries in res_ids are skipped. The first
     * non-Success result is sent back; if none failed, Success is sent with the standard message.
     */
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
            
            HashMap failedMap = null;
            for (int i = 0; i < resids.length; i++) {
                if (!resids[i].trim().equals("")) {
                    res_id = Long.parseLong(resids[i]);
                    // user_id 0 makes each save work from res_id and userName.
                    resmap = saveResourceCredentials(isPassword, isAdmin, userName, password, 0, res_id, keyContent, key_passphrase, keyName, key_id, loginName);
                    if (failedMap == null && !"Success".equals(resmap.get("Status"))) {
                        failedMap = resmap;
                    }
                }
            }
            if (failedMap != null) {
                resmap = failedMap;
            } else {
                resmap.put("Status", "Success");
                resmap.put("Message", I18N.getMsg("pki.resource.usercredentialupdated"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in editResourcesCredential ", ex);
            resmap.put("Status", "Failure");
            resmap.put("Message", I18N.getMsg("pki.resource.userCredentialUpdateFailed"));
        }
        JsonResponse.getInstance().sendMapResponse(params, resmap);
    }
    
    public void editResourceCredential(ApiRequestParams params) throws Exception {
        // Thin wrapper: updateSSHUserCredentials does the checks and the save, and its map is sent
        // as is.
        HashMap map = updateSSHUserCredentials(params);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    
    // Saves either key based or password based credentials for a resource user; audited as an update of credentials.
    private HashMap saveResourceCredentials(boolean isPassword, boolean isAdmin, String userName,String password,long user_id,long res_id,String keyContent,String key_passphrase,String keyName,long key_id,String loginUser) throws Exception
    {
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
     * Registers key-based login for userName on res_id. addNewResourceUser returns the resource
     * user id and isUserEnum; a login with the key through getSSHConnectionByCheckingLS must
     * succeed before anything is stored. An uploaded key (key_id 0) is then imported, while a
     * stored key's version is found from its fingerprint. The key is associated with the user if
     * not already, and a newly enumerated user triggers remote user enumeration. The returned map
     * doubles as the audit record.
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
            // key_params collects user, resource and key name joined by commas; split again it
            // gives the message arguments, e.g. "deploy,web01,backupkey" gives {deploy, web01,
            // backupkey}.
            key_params+= userName + "," + PKIClientUtil.getInstance().getResourceName(res_id);
            RemoteUserSync sync = new RemoteUserSync();
            HashMap usermap = sync.addNewResourceUser(res_id, userName, isAdmin);
            user_id = (Long) usermap.get("UserID");
            newcred = (Boolean) usermap.get("isUserEnum");
            {
                ArrayList credentialList = new ArrayList();
                HashMap credMap = new HashMap();
                credMap.put("userName", userName);
                credMap.put("keyContent", keyContent);
                credMap.put("keyPassphrase",key_passphrase);
                credMap.put("isKey",true);
                credentialList.add(credMap);
                HashMap loginStatus = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(Long.toString(user_id), Long.toString(res_id), isAdmin,false,credentialList);
                logger.log(Level.INFO,"Key Login Status :",loginStatus);
                if(loginStatus.get("Status").equals("Success"))
                {
                    long version_id=0;
                    if(key_id== 0)
                    {
                        HashMap keymap = AddNewSSHKey.getInstance().importSSHKey(keyName, keyContent, key_passphrase, "", loginName);
                        if(keymap.get("status") .equals("SUCCESS"))
                        {
                            key_id = (Long) keymap.get("KeyId");
                            version_id = (Long) keymap.get("versionId");
                        }
                        else
                        {
                            // Thrown so the catch reports the generic credential update failure.
                            throw new Exception("SSH key import did not succeed");
                        }
                    }
                    else
                    {
                          String fingerPrint = GenerateSSHKey.getInstance().getSSHkeyFingerPrint(key_id);
                          version_id = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
                          keyName=SSHUtil.getInstance().getKeyNameForKeyId(key_id);
                    }
                    key_params+= "," + keyName;
                    // associate the key with the user unless it is already associated
                    boolean isAssociated = SSHConnectionUtil.getInstance().checkKeyAssociationToUser(key_id, user_id);
                    if(!isAssociated)
                    {
                         HashMap assoMap = new HashMap();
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
        // Message and reason use the same text; userName in this map is the acting login user, as
        // the audit record needs.
        map.put("Message",I18N.getMsg(msg,key_params.split(",")));
        map.put("userName",loginName);
        map.put("operation",operation);
        map.put("reason",I18N.getMsg(msg,key_params.split(",")));
        AuditAPI.getInstance().populatePKIAudit(map);
        return map;
    }

    /**
     * Stores a password credential for a resource user, found by res_id plus userName or by
     * user_id. An admin save is refused when the resource has an admin of another name. An
     * existing credential row is updated and the mapping's ISADMIN aligned with isAdmin; otherwise
     * the mapping is found or created for res_id, or updated for user_id, and a new credential row
     * is added. When newcred is set, users are enumerated from the remote machine. The result is
     * audited with user::resource.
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
             // res_id takes priority: the admin check uses it when given, and otherwise the
             // resource of user_id.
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
                 criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
                DataObject obj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
                Row row = obj.getFirstRow("PKI_SSHResourceToUserMapping");
                long resid = (Long) row.get("RESOURCEID");
                if(!isAdminUserAvailable(resid,userName))
                {
                    map.put("Status","Failed");
                    map.put("Message",I18N.getMsg("pki.resource.rootCredentialsAvailbleAlready", new Object[0]));
                    return map;
                }
             }
             if(res_id!=0)
             {
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(new Column("PKIResourceCredentials", "USER_NAME"), userName, QueryConstants.EQUAL));
             }
             else
             {
                 criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, QueryConstants.EQUAL);
             }
            DataObject dobj = PKILookupUtil.getPersistence().get("PKIResourceCredentials",criteria);
            if(!dobj.isEmpty())
             {
                 res_id = (Long) dobj.getFirstValue("PKIResourceCredentials","RESOURCEID");
                 DataObject doCount = PKILookupUtil.getPersistence().get("PKIResourceCredentials",new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, QueryConstants.EQUAL));
                 // newcred is set when this resource has exactly one credential row and it already
                 // carries this user name, compared without case, e.g. a single row root saved
                 // again as root.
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
                row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
                row.set("USERPROMPT", prompt);
                user_id = (Long) dobj.getFirstValue("PKIResourceCredentials","RESUSERID");
                criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
                DataObject userDO = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
                Row userRow = userDO.getFirstRow("PKI_SSHResourceToUserMapping");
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
                // The updated row is written by the single update after this if-else.
                dobj.updateRow(row);
             }
             else
             {
                 /*It should be the credentials for new resourceuser*/
                 
                 if(res_id!=0)
                 {
                    Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), userName, QueryConstants.EQUAL);
                    new_criteria=new_criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, QueryConstants.EQUAL));
                    dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",new_criteria);
                    if(dobj.isEmpty())
                    {
                        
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
                        // RESUSERID is read from the new row after it has been written.
                        user_id = (Long) row.get("RESUSERID");
                        newcred = true;
                     }
                     else
                     {
                          user_id = (Long) dobj.getFirstValue("PKI_SSHResourceToUserMapping","RESUSERID");
                     }
                }
                 
                // For an existing mapping the admin flag is set to match isAdmin and res_id is
                // taken from it, which covers the user_id-only case.
                if(!newcred)
                 {
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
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
             // Writes either the updated or the new PKIResourceCredentials row.
             PKILookupUtil.getPersistence().update(dobj);
             DiscoverSSHKeys diskey = new DiscoverSSHKeys();
             if(newcred)
             {
                 diskey.enumerateNewUserFromRemoteMachine(res_id, user_id, isAdmin,auditUser);
             }
            map.put("Status","Success");
            map.put("Message",I18N.getMsg("pki.resource.usercredentialupdated", new Object[0]));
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
     * Sends the stored login for a user (user_id) or resource (res_id): USER_NAME escaped for an
     * HTML attribute, PASSWORD always the mask ****, and ISADMIN. Restricted users get an inner
     * join to Resources plus getResourceUserForAPUser criteria. With user_id and no credential
     * row, the mapping's user name and admin flag are sent without a PASSWORD entry.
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
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials",new String[]{"RESUSERID"},new String[]{"RESUSERID"},Join.LEFT_JOIN));
            Criteria criteria = null;
            long user_id = 0;
            if(params.request.getParameter("user_id")!=null)
            {
                user_id=Long.parseLong(params.request.getParameter("user_id"));
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user_id, QueryConstants.EQUAL);
            }
            else if(params.request.getParameter("res_id")!=null)
            {
                long res_id=Long.parseLong(params.request.getParameter("res_id"));
                criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), res_id, QueryConstants.EQUAL);
            }
            String userName = PKIApiAuthentication.getInstance().getLoginName();
            String userRole = PKIApiAuthentication.getInstance().getUserRole();

            if((PKIClientUtil.isKMP && !userRole.equals("Administrator")) || (!PKIClientUtil.isKMP && !ResourceUtils.isSuperAdmin(userName)))
            {
                queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
                queryImpl.addSelectColumn(new Column("Resources", "IPADDRESS"));
                queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "SSH_INFOID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "CREATED_BY"));
                queryImpl.addSelectColumn(new Column("SSHResourceInfo", "LOGIN_ID"));
                queryImpl.addJoin(new Join("Resources", "SSHResourceInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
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
                map.put("USER_NAME", IAMEncoder.encodeHTMLAttribute((String) dobj.getFirstValue("PKIResourceCredentials","USER_NAME")));
                map.put("PASSWORD", "****");
                map.put("ISADMIN", dobj.getFirstValue("PKI_SSHResourceToUserMapping","ISADMIN"));
            }
            else if(params.request.getParameter("user_id") !=null)
            {
                Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",new_criteria);
                map.put("USER_NAME", IAMEncoder.encodeHTMLAttribute((String) dobj.getFirstValue("PKI_SSHResourceToUserMapping","USERNAME")));
                map.put("ISADMIN", dobj.getFirstValue("PKI_SSHResourceToUserMapping","ISADMIN"));
            }
            JsonResponse.getInstance().sendMapResponse(params,map);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Sends every resource of type ssh with id, name, type, creation time and an edit icon as HTML
     * under Resources.
     */
    public void getSSHResources(ApiRequestParams params)
    {
        try
        {
            Criteria criteria=new Criteria(new Column("Resources", "RESOURCETYPE"),"ssh",QueryConstants.EQUAL);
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
     * Loads the mappings of the given key ids with each user's resource name and address through
     * inner joins, ordered by REUSERID so rows of one user are adjacent. userCrit narrows the
     * users when given. Returns null on exception.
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
            sq.addJoin(new Join("PKI_SSHPrivPubMappings","PKI_SSHResourceToUserMapping",new String[] {"REUSERID"},new String[]{"RESUSERID"},Join.INNER_JOIN));
            sq.addJoin(new Join("PKI_SSHPrivPubMappings","Resources",new String[] {"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"),keyIds,QueryConstants.IN);
            if(userCrit != null)
            {
                criteria = criteria.and(userCrit);
            }
            sq.setCriteria(criteria);
            ArrayList list = new ArrayList();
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


	/**
	 * Splits SSL certificate devices for a schedule editor into SELECTEDDEVICES, those listed in
	 * the schedule's SSL_ID, and LISTEDDEVICES, all the rest. schedule_id -1 selects none. The
	 * first lookup runs with a null criteria, i.e. without a filter. LISTEDDEVICES is always set
	 * and is empty when no devices exist; SELECTEDDEVICES only when selected devices are found.
	 */
	public JSONObject getSlectdeSSLResourcesForSchedule(long schedule_id) throws Exception
    {
        JSONObject map = new JSONObject();
        Criteria criteria = null;
        Iterator itr = null;
        Row row = null;
        JSONArray allList = new JSONArray();
        JSONArray selectedList = new JSONArray();
        JSONArray unSelectedList = new JSONArray();
        //To get the SSLDevices
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", criteria);
        if(!dobj.isEmpty()){
            itr = dobj.getRows("PKI_SSLCoreCertData");
            while(itr.hasNext())
            {
                JSONObject user_map = new JSONObject();
                row = (Row)itr.next();
                user_map.put("res_id",row.get("SSL_RESOURCEID"));
                user_map.put("res_name",row.get("CERT_DOMAIN_NAME"));
                allList.put(user_map);
            }

            if(schedule_id!=-1){
                criteria = new Criteria(new Column("PKI_SSLExpiry", "INSTANCE_ID"), schedule_id, QueryConstants.EQUAL);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSLExpiry", criteria);
                if(!dobj.isEmpty()){
                    if(dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID")!=null && !dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID").equals("")){
                        // SSL_ID holds comma separated SSL_RESOURCEID values, e.g. "3,8".
                        String resids =(String) dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID");
                        String res[]=resids.split(",");
                        criteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), res, QueryConstants.IN);
                        dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", criteria);
                        if(!dobj.isEmpty()){
                            Iterator itr1 = dobj.getRows("PKI_SSLCoreCertData");
                            while(itr1.hasNext())
                            {
                                JSONObject user_map = new JSONObject();
                                row = (Row)itr1.next();
                                user_map.put("res_id",row.get("SSL_RESOURCEID"));
                                user_map.put("res_name",row.get("CERT_DOMAIN_NAME"));
                                selectedList.put(user_map);
                            }
                            map.put("SELECTEDDEVICES", selectedList);
                        }
                    }
                }
            }
            String value;
            for(int i=0;i<allList.length();i++)
            {
                value = allList.get(i).toString();
                // A device counts as selected when its JSON text occurs in the text of the
                // selected list; both lists are built from the same columns the same way.
                if(!selectedList.toString().contains(value))
                {
                    unSelectedList.put(allList.get(i));
                }
            }
        }
        map.put("LISTEDDEVICES", unSelectedList);
        return map;

    }

    /**
     * Splits keys into Selected, the comma separated ids in keyId, and Listed, all other keys,
     * with names HTML-escaped. A null keyId leaves Selected empty and, with criteria still null,
     * lists every key. Returns null on exception.
     */
    public HashMap getSelectedKeysList(String keyId) {
        try {
            HashMap map = new HashMap();
            DataObject dobj = null;
            Row row = null;
            Iterator itr = null;
            ArrayList list = new ArrayList();
            Criteria criteria = null;
            //get the Selected keys for the schedule
            if(keyId!=null) {
                String[] keyIds = keyId.split(",");
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyIds, QueryConstants.IN);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", criteria);
                if (!dobj.isEmpty()) {
                    itr = dobj.getRows("PKI_SSHPrivPubKeys");
                    while (itr.hasNext()) {
                        row = (Row) itr.next();
                        HashMap sel_map = new HashMap();
                        sel_map.put("KeyId", (Long) row.get("PRIVATEKEYID"));
                        sel_map.put("KeyName", IAMEncoder.encodeHTML((String) row.get("KEYNAME")));
                        list.add(sel_map);
                    }
                }
            }
            map.put("Selected", list);
            //get all the remaining keys with respect to the selected keys
            if(keyId!=null) {
                String[] keyIds = keyId.split(",");
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyIds, QueryConstants.NOT_IN);
            }
            dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", criteria);
            itr = dobj.getRows("PKI_SSHPrivPubKeys");

            list = new ArrayList();
            while(itr.hasNext())
            {
                row = (Row)itr.next();
                HashMap li_map = new HashMap();
                li_map.put("KeyId",(Long)row.get("PRIVATEKEYID"));
                li_map.put("KeyName",IAMEncoder.encodeHTML((String)row.get("KEYNAME")));
                list.add(li_map);
            }
            map.put("Listed", list);

            return map;
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in getSelectedKeysList : ", ex);
        }
        return null;
    }


    /*
     * To get the keyIds for the selected KeysGroups
     */
    public String getKeyGroupKeyIds(String keyGroupIds,String loginName) throws Exception {
        // Returns the ids of the keys in the given key groups as a comma separated string read
        // through getSSHKeysListDO for the login user; null means no criteria could be built or no
        // key matched, which rotatekeygroups checks.
        Criteria criteria = SSHUtil.getInstance().getKeysGroupCriteria(keyGroupIds);
        String keyIds= null;
        if(criteria==null)
        {
            return keyIds;
        }
        DataObject dobj = SSHUtil.getInstance().getSSHKeysListDO(criteria, loginName);
        Iterator itr = dobj.getRows("PKI_SSHPrivPubKeys");

        if (!dobj.isEmpty()) {
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String kid = row.get("PRIVATEKEYID").toString();
                if(keyIds==null) {
                    keyIds = kid;
                }
                else {
                    keyIds = keyIds + ',' + kid;
                }
            }
        }

        return keyIds;

    }
    /*
     * To get the keyIds for the selected UserGroups
     */
    public String getUserGroupKeyIds(String userGroupIds) throws Exception {
        // Expands user groups into a criteria and lists the keys those users hold through
        // getKeyIdsBasedOnUserCriteria.
        String keyids = null;
        Criteria criteria = null;
        criteria = SSHUtil.getInstance().getUsersGroupCriteria(userGroupIds, PKIApiAuthentication.getInstance().getLoginName());
        keyids = getKeyIdsBasedOnUserCriteria(criteria);
        return keyids;
    }

    /**
     * Returns the distinct key ids held by users matching criteria, comma separated. Rows are
     * sorted by PRIVATEKEYID, and a second iterator one row ahead lets each id be emitted only at
     * the last row of its run. Example: rows 5, 5, 7 give "5,7". null when criteria is null,
     * nothing matched or the query failed.
     */
    public String getKeyIdsBasedOnUserCriteria(Criteria criteria) {
        String keyids = null;
        if(criteria==null)
        {
            return keyids;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "VERSION_ID"));
            sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
            sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            sq.addSelectColumn(new Column("Resources", "IPADDRESS"));

            sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHResourceToUserMapping", new String[]{"REUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("PKI_SSHPrivPubMappings", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));

            sq.setCriteria(criteria);
            ArrayList list = new ArrayList();
            SortColumn sortCol = new SortColumn("PKI_SSHPrivPubMappings","PRIVATEKEYID",true);
            list.add(sortCol);
            sq.addSortColumns(list);
            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Iterator itr1 = dobj.getRows("PKI_SSHPrivPubMappings");
                Iterator itr2 = dobj.getRows("PKI_SSHPrivPubMappings");
                //To take the second element to compare with the previous one
                if(itr2.hasNext()) {
                    itr2.next();
                }
                while (itr1.hasNext()) {
                    Row row = (Row) itr1.next();
                    String ckeyid = row.get("PRIVATEKEYID").toString();
                    if (itr2.hasNext()) {
                        Row nextrow = (Row) itr2.next();
                        String nkeyid = nextrow.get("PRIVATEKEYID").toString();
                        if (!ckeyid.equals(nkeyid)) {
                            if (keyids == null) {
                                keyids = ckeyid;
                            } else {
                                keyids = keyids + ',' + ckeyid;
                            }
                        }
                    } else {
                        if (keyids == null) {
                            keyids = ckeyid;
                        } else {
                            keyids = keyids + ',' + ckeyid;
                        }
                    }

                }
            }
        }
        catch(Exception ex){
            logger.log(Level.FINEST, "Exception in getKeyIdsBasedOnUserCriteria : ", ex);
        }
        return keyids;

    }

    /**
     * Imports credentials from an uploaded CSV, one line per user: resource name or IP, user name,
     * optional password, optional admin or root flag. Example: web01,deploy,pass1,root sets
     * deploy's password and asks for admin. A line with fewer than two fields makes the import
     * fail as a whole, and only that failure is audited here; per-line outcomes are audited by
     * setCredentialFromFile.
     */
    public void importCredential(ApiRequestParams params) throws Exception {
        HashMap map = new HashMap();
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        InputStream is = null;
        BufferedReader br = null;
        try {
            String line = null;
            AddNewCertifiacte cert = new AddNewCertifiacte();
            is = cert.getFileInputStream(params);

            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));

            // readLine strips the line ends and a newline is added back, so the split below works
            // the same for any line ending.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            String content = sb.toString();

            String[] usersList = content.split("\n");
            int length = usersList.length;
            String[] userArray = new String[length];
            String[] resourceArray = new String[length];
            String[] credentialArray = new String[length];
            String[] adminArray = new String[length];

            for (int i = 0; i < usersList.length; i++) {
                String [] user = CertRequest.getInstance().parseCSVLine(usersList[i].trim());
                resourceArray[i] = user[0];
                userArray[i] = user[1];
                if(user.length>=3) {
                    credentialArray[i] = user[2];
                }else{
                    credentialArray[i] = "";
                }
                if(user.length==4) {
                    if(user[3].equalsIgnoreCase("admin") || user[3].equalsIgnoreCase("root")) {
                        adminArray[i] = "admin";
                    }else {
                        adminArray[i] = "notAdmin";
                    }
                } else {
                    adminArray[i] = "notAdmin";
                }
            }

            setCredentialFromFile(userArray, resourceArray, credentialArray, adminArray, loginName);
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.usercredential.credentialupdatedfromFileSuccessfully", new Object[0]));

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in importing credential from file:", ex);
            map.put("Status", "Failure");
            map.put("Message", I18N.getMsg("pki.usercredential.credentialupdatefromFileFailed", new Object[0]));
            HashMap auditMap = new HashMap();
            auditMap.put("userName", loginName);
            auditMap.put("operation", PKIOperations.AuditTypes.IMPORT_CREDENTIALS);
            auditMap.put("reason", "pki.usercredential.credentialupdatefromFileFailed");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        } finally {
            closeStream(br);
            closeStream(is);
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /**
     * Closes a stream if present; a close failure is only logged at FINEST.
     */
    private static void closeStream(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                logger.log(Level.FINEST, "Exception while closing stream : ", ex);
            }
        }
    }

    /**
     * Applies imported credentials in one pass. One query loads every resource, mapping and
     * credential row that matches any imported user name or resource name or IP, and each line is
     * matched in memory by resource and user. Changes collect in dobj and are written once after
     * the loop, while each line is audited as processed. Lines for unknown resources or users, or
     * with empty passwords, change nothing.
     */
    private void setCredentialFromFile(String []userName,String []resourceIP, String []credential,String []isAdmin,String loginName ) {
        PKIOperations.AuditTypes operation=PKIOperations.AuditTypes.IMPORT_CREDENTIALS ;
        String result= "";
        String keyParams="";
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        long resourceId ;
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Resources"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            queryImpl.addSelectColumn(new Column("Resources", "IPADDRESS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "*"));

            queryImpl.addJoin(new Join("Resources", "PKI_SSHResourceToUserMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            // Credentials are joined on RESOURCEID, so every credential row of a matched resource
            // is loaded and later filtered by RESUSERID.
            queryImpl.addJoin(new Join("Resources", "PKIResourceCredentials", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));

            // The OR criteria load a superset; exact resource and user pairs are matched per line
            // below.
            Criteria crit=new Criteria(new Column("PKI_SSHResourceToUserMapping","USERNAME"),userName,QueryConstants.IN);
            crit=crit.or(new Criteria(new Column("Resources","IPADDRESS"),resourceIP,QueryConstants.IN));
            crit=crit.or(new Criteria(new Column("Resources","RESOURCENAME"),resourceIP,QueryConstants.IN));
            crit=crit.or(new Criteria(new Column("PKIResourceCredentials","USER_NAME"),userName,QueryConstants.IN));

            queryImpl.setCriteria(crit);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            long userId ;
            int size =userName.length;

            for(int i=0;i<size;i++) {
                Criteria cr = new Criteria(new Column("Resources","IPADDRESS"),resourceIP[i],QueryConstants.EQUAL);
                cr=cr.or(new Criteria(new Column("Resources","RESOURCENAME"),resourceIP[i],QueryConstants.EQUAL));
                Row resRow=dobj.getRow("Resources",cr);
                if(resRow!=null) {
                    resourceId=(Long)resRow.get("RESOURCEID");
                    String resourceName=(String)resRow.get("RESOURCENAME");

                    Criteria criteria=new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"),userName[i],QueryConstants.EQUAL);
                    criteria=criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
                    Row row=dobj.getRow("PKI_SSHResourceToUserMapping",criteria);
                    keyParams=userName[i] + "::" + resourceName;
                    if(row!=null) {
                        userId=(Long)row.get("RESUSERID");
                        Criteria credCrit =new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
                        credCrit=credCrit.and(new Criteria(new Column("PKIResourceCredentials", "RESUSERID"),userId,QueryConstants.EQUAL));

                        Row credrow=dobj.getRow("PKIResourceCredentials",credCrit);
                        // adminCrit finds another user of the same resource that is already admin;
                        // the code keeps one admin per resource, so the line's user is then stored
                        // as a normal user with a specific result.
                        Criteria adminCrit=new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"),1,QueryConstants.EQUAL);
                        adminCrit=adminCrit.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
                        adminCrit=adminCrit.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"),userId,QueryConstants.NOT_EQUAL));
                        Row isadminRow=dobj.getRow("PKI_SSHResourceToUserMapping",adminCrit);

                        // Matched on resource and this user, so this is the user's own mapping
                        // row. Its ISADMIN is what gets changed below. It is non-null here,
                        // since row already matched this user on this resource.
                        Criteria userCrit=new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
                        userCrit=userCrit.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"),userId,QueryConstants.EQUAL));
                        Row userRow=dobj.getRow("PKI_SSHResourceToUserMapping",userCrit);
                        if(credrow==null){
                            credrow=new Row("PKIResourceCredentials");
                            credrow.set("RESOURCEID",resourceId);
                            credrow.set("RESUSERID",userId);
                            credrow.set("USER_NAME" , userName[i]);
                            // Empty passwords are rejected; the credential row is only added when
                            // a password is present.
                            if(!credential[i].isEmpty()) {
                                credrow.set("PASSWORD", KMPMgmtUtil.encryptPassword(credential[i]));
                                result="importcredential.add.success";
                                credrow.set("USERPROMPT","#");
                                if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow==null) {
                                    userRow.set("ISADMIN",1);
                                    result="importcredential.addAdminCredential.success";
                                }else if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow!=null){
                                    userRow.set("ISADMIN",0);
                                    result="importcredential.credentialadded.addingAdminCredentialFailed.asAdminCredentialIsAlreadyAvailable";
                                }else {
                                    userRow.set("ISADMIN",0);
                                }
                                dobj.updateRow(userRow);
                                dobj.addRow(credrow);
                            }else {
                                result="importcredential.failed.asCredentialIsEmpty";
                            }
                        } else{

                            if(!credential[i].isEmpty()){
                                credrow.set("PASSWORD", KMPMgmtUtil.encryptPassword(credential[i]));
                                result="importcredential.add.success";
                                if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow==null) {
                                    userRow.set("ISADMIN",1);
                                    result="importcredential.addAdminCredential.success";
                                }else if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow!=null){
                                    userRow.set("ISADMIN",0);
                                    result="importcredential.credentialadded.addingAdminCredentialFailed.asAdminCredentialIsAlreadyAvailable";
                                }else {
                                    userRow.set("ISADMIN",0);
                                }
                                dobj.updateRow(userRow);
                                dobj.updateRow(credrow);
                            }else{
                                result="importcredential.failed.asCredentialIsEmpty";
                            }
                        }
                    }else {
                        result="importcredential.add.failed.userIsNotAvailable";
                    }
                }else {
                    keyParams=resourceIP[i];
                    result="importcredential.add.failed.resourceIsNotAvailable";
                }
                auditMap.put("reason", result);
                auditMap.put("key_params",keyParams);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
            // If this write throws, no line's change is stored, yet the per-line audits already
            // exist.
            PKILookupUtil.getPersistence().update(dobj);
        }catch(Exception ex) {
            logger.log(Level.INFO, "Exception in updating credential for users from file:", ex);
        }

    }


    // Lists resource users that have stored credentials, followed by mapped users not already listed
    public JSONObject getResUsersWithCredential(long resId) {
        JSONObject jobj = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            Criteria criteria = new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), resId, QueryConstants.EQUAL);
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

            // In standalone mode, read from the kmp.standalone system property, an inner join
            // limits the second list to users holding at least one key.
            boolean isKMP = Boolean.parseBoolean(System.getProperty("kmp.standalone"));
            if (isKMP) {
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
                queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
                queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKI_SSHPrivPubMappings",
                        new String[]{"RESUSERID"}, new String[]{"REUSERID"}, Join.INNER_JOIN));
            }
            criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("PKI_SSHResourceToUserMapping");
                while (iter.hasNext()) {
                    JSONObject inner_jobj = new JSONObject();
                    Row row = (Row) iter.next();
                    long userId = (Long) row.get("RESUSERID");
                    String userName = (String) row.get("USERNAME");
                    // Users already listed with a credential are skipped by user name.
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

    /**
     * Checks that the caller may change the credential, then saves a password or key credential.
     * Non-Administrators need res_id or user_id; with user_id the posted rootaccount must equal
     * the stored name and an Operator must own or share the user. With only res_id an Operator
     * must have that user name on the resource and own or share it. A stored key_id requires
     * Administrator. Each refusal returns Failure with operator.operation.fail.
     */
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
                Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, QueryConstants.EQUAL);
                DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new_criteria);
                String UserNameFromDB = (String) dobj.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME");

                if (!UserNameFromDB.equals(userName)) {
                    map.put("Status", "Failure");
                    map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                    return map;
                }
                if (params.request.isUserInRole("Operator")) {
                    Long[] ownUserIdArr = {user_id};
                    Set<Long> ownUserIds = PKIIntegrationUtil.getOwnedorSharedUserIdsFromInput(ownUserIdArr, loginName, UserManagementUtil.getInstance().getLoginID(loginName), params.request);
                    if (ownUserIds == null || ownUserIds.isEmpty()) {
                        map.put("Status", "Failure");
                        map.put("Message", I18N.getMsg("operator.operation.fail", new Object[0]));
                        return map;
                    }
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
                // Key saves need the resource; it is derived from user_id when only that was
                // given.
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
                // Without key_id the key comes from the uploaded file, with passPhrase and keyName
                // from the request.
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
        InputStream is=null;
        try {
            reason = "transferfile.fail";
            message = I18N.getMsg("transferfile.failnotify", new Object[0]);
            operation =PKIOperations.AuditTypes.FILE_TRANSFER;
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
                    // The target path is Path and fileName joined by a slash.
                    if (SSHConnectionUtil.getInstance().deployFileToRemoteUser(scp, is.available(), is, path + "/" + fileName )) {
                        reason = "transferfile.success";
                        key_params = fileName +"::"+ path + "::"+ userName + "@" + hostName;
                        status = "Success";
		                message = I18N.getMsg("transferfile.successnotify", new Object[0]);
                    }
                    ssh.disconnect();

                } catch (Exception ex) {
                    // An exception whose message is ERROR_PATH_NOT_FOUND switches to the
                    // missing-path reason and message.
                    if(ex.getMessage().equalsIgnoreCase("ERROR_PATH_NOT_FOUND")){
                        reason = "transferfile.fail.path";
                        message = I18N.getMsg("transferfile.fail.pathnotify", new Object[0]);
                        key_params = fileName + "::" + userName  + "@"  + hostName;
                    }
                  logger.log(Level.INFO, "Exception in Adminsettings transferFile:"+ userName + "@" + hostName,ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    if (ssh.isConnected()) {
                        ssh.disconnect();
                    }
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
                    // key_params is built in two steps: the end-box user first, then the landing
                    // server user and host that failed.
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
        } finally {
            closeStream(is);
        }
	 // Reached on every path except the self-copy refusal, which returns before the audit.
	 auditMap.put("userName", username);
         auditMap.put("operation", operation);
         auditMap.put("key_params", key_params);
         auditMap.put("reason", reason);
         AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Message", message);
        map.put("Status", status);
        return map;
    }

  /**
   * Downloads one stored version of a key as a text file. It is refused and audited as
   * version.sshkey.failed when the lookup gave no key name or the requested half is missing or
   * empty. A private export holds the private key and a line separator, a public export the public
   * key. The file name is the cleaned key name, a timestamp, and .pub for public or .ppk
   * otherwise.
   */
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

                // Example: key name "web deploy,key" becomes web_deploy_key before
                // removeUnwantedSpecialCharInFileName, then gets an underscore, the
                // MMM-dd-yyyy-HH-mm timestamp and .pub for a public export.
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

                // key_params holds the key name after the underscore replacement, plus the version
                // number.
                auditMap.put("key_params", keyName + "::" + version);

                File file = com.calvodex.pki.util.PKIServerUtil.createTextFile(fileName, fileContent);
                PKIServerUtil.textFileDownload(params, fileName, file);

                auditMap.put("reason", reason);
		 AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

   /**
    * Loads key keyId with all its backup versions through an inner join on KEYID and returns
    * keyName, the decrypted privateKey of versionId, the public key derived from it, the decrypted
    * passPhrase and keyType. An unknown key or an exception gives an empty map.
    */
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

            Criteria keyCrit = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL);
            query.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_SSHKeyBackup",
                    new String[]{"PRIVATEKEYID"}, new String[]{"KEYID"}, Join.INNER_JOIN));

            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            query.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            query.setCriteria(keyCrit);

            DataObject dobj = persistence.get(query);
            if (dobj != null && !dobj.isEmpty()) {
                keyName = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "KEYNAME");
                if (dobj.containsTable("PKI_SSHKeyBackup")) {
                    Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, QueryConstants.EQUAL);
                    privKey = KMPMgmtUtil.decryptKey(dobj.getValue("PKI_SSHKeyBackup", "PRIVATEKEY",verCrit));
                    passPhrase = KMPMgmtUtil.decryptPassword((String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
                    keyType = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE");
                    String comment = (String) dobj.getFirstValue("PKI_SSHPrivPubKeys", "COMMENTS");

                    // The public key is derived only when a private key came back for the version;
                    // otherwise it stays empty.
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
/**
 * Tells the client whether a private key can be exported for keyId. The stored privateKey text,
 * trimmed and empty when null, counts as public when it starts with a known SSH public key type or
 * holds an SSH2 or PEM public key header. Failure is sent and audited when it is empty,
 * public-looking, or contained in the stored public key; otherwise Success. Example: text starting
 * with ssh-ed25519 gives Failure.
 */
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

package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.pki.PKIDataProcessor;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIAudit;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.table.PKITableUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSHImpl implements RESTApiModule {
	public void processRequest(ApiRequestParams requestParams) throws Exception {
		String loginName = PKIApiAuthentication.getInstance().getLoginName();
		if(requestParams.apiName.equalsIgnoreCase("createSSHKey")) {
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.CREATE_SSH_KEY;
			HashMap auditMap = new HashMap();
			auditMap.put("userName",loginName);
			auditMap.put("operation",operation);
			String keyName = (String) requestParams.request.getParameter("keyName");
			String passPhrase = (String) requestParams.request.getParameter("passPhrase");
			String comment = (String) requestParams.request.getParameter("comment");
			int key_len = Integer.parseInt(requestParams.request.getParameter("length"));
			String keyType = (String) requestParams.request.getParameter("keyType");
			String rsaType = (String) requestParams.request.getParameter("rsaType");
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
            HashMap map = transferFile(requestParams);
            JsonResponse.getInstance().sendMapResponse(requestParams,map);
        }
		else if (requestParams.apiName.equalsIgnoreCase("enumerateUsers")) {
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
			 long resId =  Long.parseLong((String)requestParams.request.getParameter("resId"));
		        long userId =  Long.parseLong((String)requestParams.request.getParameter("userId"));
    		String password = null;
    	    String user = null;
    	    HashMap map = new HashMap();
    		String[] str = PKIDataProcessor.getPasswordForPKIAccount(userId);
    		HashMap auditMap = new HashMap();
    		auditMap.put("userName", loginName);
			auditMap.put("operation", PKIOperations.AuditTypes.DISCOVER_KEYS);
			auditMap.put("key_params", PKIClientUtil.getInstance().getResourceName(resId));
			if(str != null && str.length > 0) {
				password = str[1];
				user = str[0];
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
			long resourceId =  Long.parseLong((String)requestParams.request.getParameter("res_id"));
			JSONObject jobj = DiscoverSSHKeyUtil.getInstance().getResUsers(resourceId);
			requestParams.resp.sendResponse(requestParams.response,jobj.toString());
		}
        else if (requestParams.apiName.equalsIgnoreCase("getResUsersWithCredentials")) {
            long resourceId = Long.parseLong((String) requestParams.request.getParameter("res_id"));
            JSONObject jobj = getResUsersWithCredential(resourceId);
            requestParams.resp.sendResponse(requestParams.response, jobj.toString());
        } else if (requestParams.apiName.equalsIgnoreCase("alluserswithkeys")) {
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
			String userIds = requestParams.request.getParameter("USERIDS");
			String resIds = requestParams.request.getParameter("RES_IDS");
			String[] discoveredKeyIds = requestParams.request.getParameterValues("DiscoveredKeyIds[]");
			JSONArray jsonResources = new JSONArray(userIds);
			long[] userId = new long[jsonResources.length()];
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
			String comment = null;
			boolean updateServers = false;
			if(requestParams.request.getParameter("comment")!= null && requestParams.request.getParameter("comment") != "") {
				comment = (String)requestParams.request.getParameter("comment");
				updateServers = Boolean.parseBoolean((String)requestParams.request.getParameter("updateServers"));
			}
			SSHKeysImpl.getInstance().setSSHKeyDetail(requestParams,comment, updateServers);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getSSHKeysReport")) {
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
					if ("PKI_SSHPrivPubKeys__KEYNAME_Only".equalsIgnoreCase(key)) {
						if(keyCriteria!=null){
							keyCriteria = keyCriteria.and(new Criteria(new Column("PKI_SSHPrivPubKeys", "KEYNAME"),filterJObj.getString(key),12));
						}else{
							keyCriteria = new Criteria(new Column("PKI_SSHPrivPubKeys","KEYNAME"),filterJObj.getString(key),12);
						}
					}else{
						String[] columnDetail = key.split("__");    

						if(columnDetail.length==2){
							if(keyCriteria!=null){
								keyCriteria = keyCriteria.and(new Criteria(new Column(columnDetail[0], columnDetail[1]),filterJObj.getString(key),12));
							}else{
								keyCriteria = new Criteria(new Column(columnDetail[0], columnDetail[1]),filterJObj.getString(key),12);
							}
						}                   
					}
				}
			}
			HashMap sendtab = new HashMap();
			ArrayList chooseColumns = PKITableUtil.getTableDetails("PKISSHKeysReport", UserManagementUtil.getInstance().getLoginID(loginName));
			sendtab = SSHKeysImpl.getInstance().getSSHKeysReport(criteria,keyCriteria,loginName,requestParams,chooseColumns);
			requestParams.resp.sendMapResponse(requestParams, sendtab);
		}		
		else if (requestParams.apiName.equalsIgnoreCase("getisPublicKeyAvailable")) {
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
			RemoteUserSync obj = new RemoteUserSync();
			obj.addNewResourceUser(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getkeyslist")){ 
			HashMap sendtab = new HashMap();
			List list = SSHKeysImpl.getInstance().getKeysList();
			sendtab.put("keyList", list);
			JsonResponse jsobj = new JsonResponse();
			jsobj.sendMapResponse(requestParams,sendtab);
		}
		else if(requestParams.apiName.equalsIgnoreCase("singleResourceAssociation")){ 
			HashMap sendMap = new HashMap();
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			String [] keyIdArray = {String.valueOf(key_id)};
			String userids = (String)requestParams.request.getParameter("USERIDS");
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
					long keyRotationAuditId = (long)keyRotationAuditIdObj.getFirstValue("PKIKeyRotationAudit","KEYROTATIONAUDITID");
					DataObject dobjStateHolder = new WritableDataObject();
					dobjStateHolder = ScheduleAudit.getInstance().setKeyRotationStateHolderDetails(keyRotationAuditId,user_ids,dobjStateHolder);
					long totalUserCount = dobjStateHolder.size("PKIKeyRotationStateHolder");
					long user_id = (long)users_list.get(0);
					Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping","RESUSERID"),user_id,0);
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
			boolean flag = false;
			HashMap send_map = new HashMap();
			String key_ids = (String)requestParams.request.getParameter("KEYIDS");
			int pushKeyFile = Integer.parseInt(requestParams.request.getParameter("pushkeyfile"));
			boolean defaultFileName = Boolean.parseBoolean(requestParams.request.getParameter("defaultfilename"));
			Criteria usercrit = SSHUtil.getInstance().getPMPUsersCriteria(null);
			String[] key_id = key_ids.split(",");
			if(key_id.length > 1 ){
				PKIAudit.getInstance().populateBulkOperationAudit(loginName,PKIOperations.AuditTypes.BULK_KEY_OPERATION, "pki.audit.bulk.keyrotation");
			}
			// every key must have at least one associated user before rotation starts
			for(int i=0;i<key_id.length;i++){
				SelectQuery sq = new SelectQueryImpl(Table.getTable("PKI_SSHPrivPubMappings"));
				sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","MAPPINGID"));
				sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"));
				sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping","RESUSERID"));
				sq.addJoin(new Join("PKI_SSHPrivPubMappings","PKI_SSHResourceToUserMapping",
				new String[]{"REUSERID"},new String[]{"RESUSERID"},2));
				Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubMappings","PRIVATEKEYID"),key_id[i], 0);
                Criteria cri = criteria;
                if(usercrit != null){
                	cri = usercrit.and(criteria);
                }
				DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings",cri);
				if(dobj.isEmpty()){
					criteria = new Criteria(new Column("PKI_SSHPrivPubKeys","PRIVATEKEYID"),key_id[i], 0);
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
			ScheduleKeyRotationTask.getInstance().processKeyIdWithUserIdToBeRotated(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("exportKeys")) {
			SSHKeysImpl.getInstance().exportKeys(requestParams);
		}	
		else if(requestParams.apiName.equalsIgnoreCase("getKeyRotationAudit")) {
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
			JSONObject obj = SSHUtil.getInstance().getIndividualKeyRotationStatus(keyRotationAuditId);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}
		else if (requestParams.apiName.equalsIgnoreCase("checkIsAccessControlEnabledForKey")) {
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
				Boolean isValidkey = key != null && (key.equalsIgnoreCase("Public") || key.equalsIgnoreCase("Private"));
				if(isValidkey){
					PKILinuxUtil.exportKeyFile(requestParams,auditMap,keyId,0L,key);
				} else {
					PKILinuxUtil.exportKeyFile(requestParams,auditMap,keyId,userId);
				}
			}		
		}
		else if (requestParams.apiName.equalsIgnoreCase("exportHistorySSHKeys")) {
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
			long keyId = Long.parseLong(requestParams.request.getParameter("keyId"));
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.EXPORT_SSH_KEYS;
			HashMap auditMap = new HashMap();
			auditMap.put("userName",loginName);
			auditMap.put("operation",operation);
			checkExportKeyFile(requestParams,auditMap,keyId,0L);			
		}		
		else if (requestParams.apiName.equalsIgnoreCase("checkPublicOrPrivate")) {
			long keyId = Long.parseLong(requestParams.request.getParameter("key_id"));
			HashMap map = getPublicOrPrivateKeyWithKeyType(keyId);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("applyPassPhrase")) {
			DiscoverSSHKeys disKey = new DiscoverSSHKeys();
			String passPhrase = (String)requestParams.request.getParameter("PassPhrase");
			long key_id =  Long.parseLong((String)requestParams.request.getParameter("key_id"));
			HashMap sendmap = disKey.applyPassPhrase(key_id,passPhrase);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendmap);
		}
		else if(requestParams.apiName.equalsIgnoreCase("deleteResourceUser")) {
			String user_ids = (String)requestParams.request.getParameter("USERIDS");
			boolean isDeleteWithoutDisassociation = Boolean.parseBoolean(requestParams.request.getParameter("isdeleteWithoutDisassociation"));
			HashMap sendMap = deleteResourceUser(user_ids,null,isDeleteWithoutDisassociation,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams, sendMap);
		} 
		else if(requestParams.apiName.equalsIgnoreCase("checkSshKeyPair")) {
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
			String userid = (String)requestParams.request.getParameter("user_id");
			String keyids = (String)requestParams.request.getParameter("key_ids");
			PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DISSOCIATION;
			HashMap send_map = SSHKeysImpl.getInstance().keyDissociationLocally(userid,keyids,operation,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,send_map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("keyDissociationRemotely")) {
			SSHKeysImpl.getInstance().keyDissociationRemotely(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getAssociatedUsersForKey")) {
			long key_id =  Long.parseLong((String)requestParams.request.getParameter("key_id"));
			String view = (String)requestParams.request.getParameter("ViewName");
			HashMap sendmap = getAssociatedUsersForKey(key_id,view,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendmap);
		}
		else if (requestParams.apiName.equalsIgnoreCase("userGroupCreateAndDeploy")) {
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
			String user_id = "";
			HashMap send_map = new HashMap();
			boolean isSuccess = true;
			boolean suCopy = Boolean.parseBoolean((String)requestParams.request.getParameter("suCopy"));
			if(requestParams.request.getParameter("user_ids") == null) {
				long res_id =  Long.parseLong(requestParams.request.getParameter("res_id"));
				boolean updateCredentials = Boolean.parseBoolean(requestParams.request.getParameter("updateCredentials"));
				if(suCopy && updateCredentials)
                		{
                         	HashMap map = updateSSHUserCredentials(requestParams);
                         	if(!map.get("Status").toString().equalsIgnoreCase("Success"))
                            		{
                             	 JsonResponse.getInstance().sendMapResponse(requestParams,map);
                             	 return;
                            }
                		}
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
			 HashMap map = SSHKeysImpl.getInstance().getSSHKeyComment(keyId);
			 JsonResponse.getInstance().sendMapResponse(requestParams,map);
		 }
		else if (requestParams.apiName.equalsIgnoreCase("updateSSHKeyComment")) {
			 long keyId = Long.parseLong(requestParams.request.getParameter("key_id"));
			 String comment  = (String) requestParams.request.getParameter("comment");
			 boolean updateServers = Boolean.parseBoolean((String)requestParams.request.getParameter("updateServers"));
			 HashMap map = SSHKeysImpl.getInstance().updateSSHKeyComment(keyId,comment, updateServers,loginName);
			 JsonResponse.getInstance().sendMapResponse(requestParams,map);
		 } 
		 else if(requestParams.apiName.equalsIgnoreCase("addKeys")){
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
			SSHKeysImpl.getInstance().getKeyHistory(requestParams);
		}
		else if (requestParams.apiName.equalsIgnoreCase("importCredentials")) {
			importCredential(requestParams);
		}
		else if(requestParams.apiName.equalsIgnoreCase("getKeyAssociatedToUser")) {
			long user_id =  Long.parseLong(requestParams.request.getParameter("user_id"));
			JsonResponse.getInstance().sendMapResponse(requestParams,SSHUtil.getInstance().getKeyAssociatedToUser(user_id));
		}
		else if (requestParams.apiName.equalsIgnoreCase("userKeysWithCommand")){
			long user_id =  Long.parseLong(requestParams.request.getParameter("userid"));
			HashMap map = SSHKeysImpl.getInstance().getUserKeysWithCommands(user_id);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getAuthFile")){
			String userid =  (String)requestParams.request.getParameter("userid");
			String keyids =  (String)requestParams.request.getParameter("keyids");
			String commandsjson =  (String)requestParams.request.getParameter("commands");
			HashMap sendMap = getAuthFile(userid,keyids,commandsjson,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
		else if (requestParams.apiName.equalsIgnoreCase("getKeyAuthFile")){
			String userid =  (String)requestParams.request.getParameter("userid");
			HashMap map = getAuthKeyFile(userid);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("showPassPhrase")) {
			long key_id =  Long.parseLong(requestParams.request.getParameter("key_id"));
			HashMap map = SSHKeysImpl.getInstance().showPassphrase(key_id,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("pushEditAuthFile")){
			String userid =  (String)requestParams.request.getParameter("userid");
			String jsonStr = (String)requestParams.request.getParameter("FILECONTENT");
			JSONObject jobj = new JSONObject(jsonStr);
			String fileContent = (String)jobj.get("FILE_CONTENT");
			HashMap map = pushEditAuthFile(userid,fileContent,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}
		else if(requestParams.apiName.equalsIgnoreCase("confirmPushEditAuthFile")){
				String userid =  (String)requestParams.request.getParameter("userid");
			String jsonStr = (String)requestParams.request.getParameter("FILECONTENT");
			JSONObject jobj = new JSONObject(jsonStr);
			String fileContent = (String)jobj.get("FILE_CONTENT");
			String disKeyIds = (String)requestParams.request.getParameter("disKeyIds");
			HashMap map = putKeyAuthFile(userid,fileContent,disKeyIds,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,map);
		}	
		else if("deleteResources".equalsIgnoreCase(requestParams.apiName)) {
			String resources = (String)requestParams.request.getParameter("RESOURCEIDS");
			boolean isDeleteWithoutDisassociation = Boolean.parseBoolean(requestParams.request.getParameter("isdeleteWithoutDisassociation"));
			String[] res_ids = resources.split(",");
			JSONObject obj = deleteResources(res_ids,isDeleteWithoutDisassociation,loginName);
			JsonResponse.getInstance().sendResponse(requestParams.response,obj.toString());
		}
		else if(requestParams.apiName.equalsIgnoreCase("pushAuthFile")){
			String userid = (String)requestParams.request.getParameter("userid");
			String keyids = (String)requestParams.request.getParameter("keyids");
			String commandsjson = (String)requestParams.request.getParameter("commands");
			String jsonStr = (String) requestParams.request.getParameter("FILECONTENT");
			HashMap sendMap = pushAuthFile(userid,keyids,commandsjson,jsonStr,loginName);
			JsonResponse.getInstance().sendMapResponse(requestParams,sendMap);
		}
	}	
}

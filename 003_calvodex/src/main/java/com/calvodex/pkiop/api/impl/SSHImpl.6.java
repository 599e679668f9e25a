package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.license.PKILicenseMgmt;
import com.calvodex.pkiop.pmp.PMPSSHKeyUtil;
import com.calvodex.pkiop.ssh.AssociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.CreateKeyAndDeployTask;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.PKISuCopyKeyTOUser;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class SSHImpl implements RESTApiModule {
	
	private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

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
	
	public HashMap singleUserAssociation(String userids,long key_id, String loginName, boolean suCopy) throws Exception {
		HashMap sendMap = new HashMap();
		String [] user_ids = userids.split(",");

		ScheduledThreadPoolExecutor assoScheduler = PKIClientUtil.getInstance().getAssoExecutor();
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
					
					if(PKIClientUtil.isKMP || pkiAccList.contains(user_id) || viewName.equals("Table")){
						map.put("UserID", user_id);
						Criteria userCriteria= new Criteria(new Column("PKI_SSHResourceToUserMapping","RESUSERID"),user_id,QueryConstants.EQUAL);
						String userName= (String)userDO.getValue("PKI_SSHResourceToUserMapping", "USERNAME", userCriteria);
						map.put("UserName", userName);
						
						String dir_path = (String)userDO.getValue("PKI_SSHResourceToUserMapping","DIR_PATH",userCriteria);
						map.put("Dir_Path", dir_path);
						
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
		return deleteResourceUser(user_ids, res_ids, false, loginName);
	}
	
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
}

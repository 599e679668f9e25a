/*
 * Runs a stored account discovery schedule when the task engine fires it. It maps the engine
 * instance id to a schedule task id, sets that task's status to 1 and deletes its old task ids. It
 * then loads the shared settings (discovery type, timeout, retries, telnet port, profile ids) and
 * one address range for each stored task name. If the schedule's creator still exists and holds
 * the Discovery feature role, each range becomes its own task: status and detail rows are written
 * and the task is added to DiscoveryService.waitingQueue; otherwise only a task audit with the
 * reason is written. Under MSP, organization thread-locals are set before queueing and cleared in
 * the finally block.
 */
package com.adventnet.passtrix.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.discovery.DiscoveryScheduleUtils;
import com.adventnet.passtrix.discovery.DiscoveryService;
import com.adventnet.passtrix.discovery.DiscoveryTaskDetails;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.ip.internal.IpUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleAccountDiscoveryTask implements Task
{
	private final Logger logger = Logger.getLogger(ScheduleAccountDiscoveryTask.class.getName());

	/**
	 * Nothing is thrown to the engine; every exception is logged. A null instance id, or one with
	 * no schedule task id, ends the run without any audit entry.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.FINE, "TaskContext " + taskContext);
		logger.log(Level.FINE, "Calling Scheduled Account Discovery Task .....");
		Long currentTime = System.currentTimeMillis();
		java.sql.Timestamp startTime = new java.sql.Timestamp(currentTime.longValue());
		try
		{
			// The same instance id is used below to find the schedule task id, the creator's id
			// and name, and the schedule's display name.
			Long instanceId = taskContext.getID();
			if(instanceId != null)
			{
				Long schTaskId = DiscoveryScheduleUtils.getResourceTaskID(instanceId);
				if(schTaskId != null)
				{
					logger.info("Going to execute schedule account discovery task...");
					// The status update and the old-id deletion come before the user checks, so
					// they take effect even when the run is then refused for a missing user or
					// role.
					DiscoveryScheduleUtils.updateScheduleDiscoveryTaskStatus(schTaskId,1);
					DiscoveryScheduleUtils.deleteOldDiscoveryTaskIds(schTaskId);
					DiscoveryTaskDetails taskDetails = getScheduleTaskDetails(schTaskId);
					Long userId = AuditUtils.getScheduleCreatedUserId(instanceId);
					String createdBy = AuditUtils.getScheduleCreatedUserName(instanceId);
					String type = AuditConstants.scheduledDiscovery;
					String schName = ViewScheduleDetails.getScheduleDisplayName(instanceId);
					// There are three outcomes: a missing creator gives the ownership-transfer
					// audit message, a creator without the Discovery role gives the permission
					// message, and otherwise the ranges are queued and a success audit follows.
					boolean isUserExists = UserUtils.isUserExists(userId);
					if(isUserExists)
					{
						boolean isUserWithFeatureRole = PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("Discovery").roleName);
						if(isUserWithFeatureRole)
						{
							if(MSPUtil.isMSPEnabled)
							{
								//set the client call flag and the organization of the schedule for this thread
								Long orgId = MSPUtil.getOrgIdForGivenId(instanceId);
								Boolean isMSPUser = OrganizationUtil.getInstance().isMSPUser(userId);
								// isUserWithFeatureRole is always true on this branch, so
								// isMSPAdmin equals isMSPUser.
								Boolean isMSPAdmin=(isMSPUser && isUserWithFeatureRole);
								PMPThreadLocal.setIsClientCall("true");
								PMPThreadLocal.setSkipOrganizationFilter("false");
								// If no organization is found, orgId.toString() throws; the outer
								// catch logs it, and then no task is queued and no audit is
								// written.
								PMPThreadLocal.setOrganization(orgId.toString());

								PMPThreadLocal.setIsMSPUser(String.valueOf(isMSPUser));
								PMPThreadLocal.setIsMSPAdmin(String.valueOf(isMSPAdmin));
								// The organization settings are captured once here and copied onto
								// every queued task below.
								taskDetails.orgPropsToSetInThread = MSPUtil.getAllOrgSettingsThread();
							}
							String userName = PMPUtils.getUserName(userId);
							ArrayList<DiscoveryTaskDetails> taskNames = getScheduleTaskNameDetails(schTaskId);
							for(DiscoveryTaskDetails detail : taskNames)
							{
								try
								{
									// Each range gets a fresh copy of the shared details, so the
									// fields set below land on the copy and never on taskDetails,
									// which later ranges still read.
									DiscoveryTaskDetails tempTaskDetails = new DiscoveryTaskDetails(taskDetails);
									tempTaskDetails.taskName = detail.taskName;
									tempTaskDetails.hostname = "";
									tempTaskDetails.startAddress = detail.startAddress;
									tempTaskDetails.endAddress = detail.endAddress;
									tempTaskDetails.totalIps = detail.totalIps;
									tempTaskDetails.discoverymode = 2;
									tempTaskDetails.createdTime = System.currentTimeMillis();
									tempTaskDetails.discoveryType = taskDetails.discoveryType;
									tempTaskDetails.retries = taskDetails.retries;
									tempTaskDetails.timeOut = taskDetails.timeOut;
									tempTaskDetails.taskStatus = taskDetails.taskStatus;
									tempTaskDetails.ipAddress = "localhost";
									tempTaskDetails.profiles = taskDetails.profiles;
									tempTaskDetails.user = userName;
									if(MSPUtil.isMSPEnabled)
									{
										tempTaskDetails.orgPropsToSetInThread = taskDetails.orgPropsToSetInThread;
									}
									long count = IpUtil.getAddrLong(tempTaskDetails.startAddress)- IpUtil.getAddrLong(tempTaskDetails.endAddress);

									if(count<0)
									{
										count=count *-1;
									}
									count = count + 1;
									tempTaskDetails.totalIps = count;
									// Writes a status row tied to the creator and the schedule
									// task, and returns the new id. The next two calls use that
									// id, and the queued copy carries it.
									tempTaskDetails.taskId = DiscoveryUtils.addDiscoveryDetailsInDiscoveryTaskStatus(tempTaskDetails.taskName, 
											tempTaskDetails.createdTime, 
											tempTaskDetails.discoveryType, 
											tempTaskDetails.timeOut, 
											tempTaskDetails.retries, 
											tempTaskDetails.telnetPort, 
											tempTaskDetails.discoverymode,true,userId,schTaskId);
									DiscoveryScheduleUtils.updateNewTaskId(tempTaskDetails.taskId, schTaskId);
									DiscoveryUtils.addDiscoveryDetails(tempTaskDetails.taskId, tempTaskDetails.createdTime, IpUtil.getAddrLong(tempTaskDetails.startAddress) > IpUtil.getAddrLong(tempTaskDetails.endAddress) ? tempTaskDetails.endAddress : tempTaskDetails.startAddress, tempTaskDetails.profiles, tempTaskDetails.discoveryType, tempTaskDetails.timeOut, tempTaskDetails.retries, tempTaskDetails.telnetPort, (byte) 2);
									// The copy is queued only after its rows exist, so the queued
									// entry already holds a valid taskId.
									DiscoveryService.waitingQueue.add(tempTaskDetails);
									PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Task")+ " : "
											+tempTaskDetails.taskName,I18NUserUtil.getMsg
											("java.AddAccountAction.NA"), "System", "localhost", AuditConstants.discoveryTaskAdded, 
											I18NUtil.getMsg("java.PersistenceHandler.Discovery_Task_Added"));
								}
								catch(Exception exp)
								{		
									// A failure on one range skips only that range. The loop goes
									// on, and the success audit below is still written even if
									// every range failed.
									logger.log(Level.SEVERE, exp.getMessage(), exp);
								}
							}
							currentTime = System.currentTimeMillis();
							java.sql.Timestamp endTime = new java.sql.Timestamp(currentTime.longValue());
							PMPNotificationUtils.TaskAudit(schName, startTime, endTime, createdBy, I18NUserUtil.getMsg("java.LDAPUserSyncTask.Success"),type,schName);
						}
						else
						{
							currentTime = System.currentTimeMillis();
							java.sql.Timestamp endTime = new java.sql.Timestamp(currentTime.longValue());
							PMPNotificationUtils.TaskAudit(schName, startTime, endTime, createdBy, I18NUserUtil.getMsg("java.role.user_do_not_have_enough_permission",new String[] {createdBy}),type,schName);
						}
					}
					else
					{
						currentTime = System.currentTimeMillis();
						java.sql.Timestamp endTime = new java.sql.Timestamp(currentTime.longValue());
						PMPNotificationUtils.TaskAudit(schName, startTime, endTime, createdBy, I18NUserUtil.getMsg("java.ScheduledDiscovery.transfer_schedule_ownership"),type,schName);
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,ex.getMessage(), ex);
		}
		finally{
			// Runs after every outcome, including early exits and errors, so the organization and
			// client-call flags set above do not stay on this thread after the run.
			if(MSPUtil.isMSPEnabled){
				PMPThreadLocal.clearClientThreadSettings();
			}
		}
	}

	/**
	 * Reads the schedule's settings row inner-joined to its profile-mapper rows. With the inner
	 * join, a schedule that has no profile mapping yields no rows, which leaves type, timeout,
	 * retries, port and profiles unset. taskId 0, status 7 and localhost are always set.
	 */
	public DiscoveryTaskDetails getScheduleTaskDetails(Long schTaskId) throws Exception
	{
		DiscoveryTaskDetails taskDetails = new DiscoveryTaskDetails();
		taskDetails.taskId = 0L;
		Criteria schResDiscCrit = null;
		Join profileJoin = null;
		SelectQuery selQuery = new SelectQueryImpl(new Table("Ptrx_SchResDiscoveryTask"));
		Column task = new Column("Ptrx_SchResDiscoveryTask","*");
		Column resMap = new Column("Ptrx_ScheduleProfileMapper","*");
		schResDiscCrit = new Criteria(new Column("Ptrx_SchResDiscoveryTask","SCHTASKID"),schTaskId,QueryConstants.EQUAL);
		String[] joinCol1 = {"SCHTASKID"};
		String[] joinCol2 = {"SCHTASKID"};
		profileJoin = new Join("Ptrx_SchResDiscoveryTask","Ptrx_ScheduleProfileMapper",joinCol1,joinCol2,Join.INNER_JOIN);
		selQuery.addSelectColumn(task);
		selQuery.addSelectColumn(resMap);
		selQuery.addJoin(profileJoin);
		selQuery.setCriteria(schResDiscCrit);
		DataObject dob = PersistenceHandler.persistence.get(selQuery);
		Iterator schProfileIter;
		if(dob.containsTable("Ptrx_SchResDiscoveryTask")){
			Row taskRow = dob.getFirstRow("Ptrx_SchResDiscoveryTask");
			int discType = (Integer)taskRow.get("DISCOVERYTYPE");
			taskDetails.discoveryType = discType;
			taskDetails.timeOut = (Long)taskRow.get("TIMEOUT");
			taskDetails.retries = (Long)taskRow.get("RETRIES");
			taskDetails.telnetPort = (Long)taskRow.get("TELNETPORT");
			if(dob.containsTable("Ptrx_ScheduleProfileMapper")){
				schProfileIter = dob.getRows("Ptrx_ScheduleProfileMapper");
				// The profile ids are collected as strings, in row order. For example, ids 3 and 5
				// give {"3", "5"}.
				Row schProfRw; Long profId; ArrayList<String> prf = new ArrayList<String>();
				while(schProfileIter.hasNext()){	
					schProfRw = (Row) schProfileIter.next();
					profId = (Long)schProfRw.get("PROFILEID");
					prf.add(String.valueOf(profId));
				}
				String[] profiles = new String[prf.size()];
				for(int i=0;i<prf.size();i++){
					profiles[i] = prf.get(i);
				}
				taskDetails.profiles = profiles;
			}
		}
		taskDetails.taskStatus = 7;
		taskDetails.ipAddress = "localhost";
		return taskDetails;
	}

	public ArrayList<DiscoveryTaskDetails> getScheduleTaskNameDetails(Long schTaskId) throws Exception
	{
		Criteria schDiscTaskCrit = null;
		ArrayList<DiscoveryTaskDetails> allTaskNames = new ArrayList<DiscoveryTaskDetails>();
		SelectQuery selQuery = new SelectQueryImpl(new Table("Ptrx_SchDiscoveryTaskNames"));
		Column taskNames = new Column("Ptrx_SchDiscoveryTaskNames","*");
		schDiscTaskCrit = new Criteria(new Column("Ptrx_SchDiscoveryTaskNames","SCHTASKID"),schTaskId,QueryConstants.EQUAL);
		selQuery.addSelectColumn(taskNames);
		selQuery.setCriteria(schDiscTaskCrit);
		DataObject dob = PersistenceHandler.persistence.get(selQuery);
		if(dob.containsTable("Ptrx_SchDiscoveryTaskNames")){
			Iterator schDiscTasksIter = dob.getRows("Ptrx_SchDiscoveryTaskNames");
			while(schDiscTasksIter.hasNext()){
				DiscoveryTaskDetails taskDetails = new DiscoveryTaskDetails();
				Row taskRow = (Row) schDiscTasksIter.next();
				taskDetails.taskName = (String)taskRow.get("TASKNAME");
				String[] ips = taskDetails.taskName.split("-");
				taskDetails.startAddress = ips[0].trim();
				taskDetails.endAddress = ips[ips.length - 1].trim();
				allTaskNames.add(taskDetails);
			}
		}
		return allTaskNames;
	}

	/**
	 * Only logs; it does not interrupt a run in progress or remove queued tasks.
	 */
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.INFO, "stop Discovery Task called");
	}

}

/*
 * Manages scheduled resource discovery in the persistence layer. It stores and reads each
 * schedule's import condition, criteria, profiles and task names, and links schedule task ids
 * (SCHTASKID), scheduler instance ids and the ids of individual discovery runs.
 * importResourcesSendNotifications drives a finished run: importResourcesByCriteria reads the
 * condition and criteria, keeps the hosts that pass resourceCheck, and hands them to
 * DiscoveryUtils.importDiscoveredResources; sendScheduledDiscoveryEmailNotification then turns
 * those per-task results into an HTML report mailed to each recipient. Criteria are written as
 * "name;cond;value" but read back joined by spaces, and that space form is what
 * importResourcesByCriteria splits. checkResourceRequestCount keeps a per-host daily request
 * counter and is synchronized on the class.
 */
package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.MailTemplateConstants;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.PurePersistenceLiteHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DiscoveryScheduleUtils {
	/**
	 * Used by the methods that catch exceptions and log them instead of passing them to the
	 * caller.
	 */
	private static Logger logger = Logger.getLogger(DiscoveryScheduleUtils.class.getName());

	/**
	 * Escapes the five HTML-special characters so schedule, task, user, host and description
	 * values can be placed in the mail body as text. String.valueOf turns a null argument into the
	 * text "null" instead of throwing. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		// Sized to the input length; the builder grows on its own when an escape makes the output
		// longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a table keyed by discovery task id whose values are the per-task results of
	 * DiscoveryUtils.importDiscoveredResources. Only hosts whose DISCOVERYSTATUS is 2 are
	 * candidates. Choice 1 imports all of them, choice 2 needs every criterion to match, and
	 * choice 3 needs at least one. A failure inside one task is logged and only that task is
	 * skipped, so the other tasks are still imported and the caller gets a partial table.
	 */
	public static Hashtable importResourcesByCriteria(Long schTaskId, ArrayList<Long> taskIds, String userName, String isMSPUser) throws Exception {
		// The Integer from getScheduleCriteriaChoice is unboxed here.
		int criteriaChoice = getScheduleCriteriaChoice(schTaskId);
		Hashtable details = new Hashtable();
		// Choice 0 means there is no schedule row, or setScheduleCriteriaChoice was given an
		// unrecognised string. Nothing is imported and the empty table is returned.
		if (criteriaChoice == 0) {
			return details;
		}
		// Criteria are read once and reused for every task in the list.
		String[] criteria = getScheduleCriteria(schTaskId);
		for(Long taskId : taskIds){
			try{
				ArrayList<String> selectedDNS = new ArrayList<String>();
				// The select joins the task mapper with the per-resource status and the task
				// status. The resulting DataObject therefore carries all three tables, and it is
				// passed whole to importDiscoveredResources along with the chosen addresses.
				SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskMapper"));
				Column column = new Column("Ptrx_DiscoveryTaskMapper","*");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_ResourceDiscoveryStatus","*");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_DiscoveryTaskStatus","*");
				queryImpl.addSelectColumn(column);
				Join join = new Join("Ptrx_DiscoveryTaskMapper", "Ptrx_ResourceDiscoveryStatus", new String[]{"DISCOVERYID"}, new String[]{"DISCOVERYID"}, Join.INNER_JOIN);
				queryImpl.addJoin(join);
				join = new Join("Ptrx_DiscoveryTaskMapper", "Ptrx_DiscoveryTaskStatus", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN);
				queryImpl.addJoin(join);
				Column col = new Column("Ptrx_DiscoveryTaskMapper", "TASKID");
				Criteria crit = new Criteria(col, taskId, QueryConstants.EQUAL);
				// Limits the rows to status 2, the same status the report lists under its
				// "successfully discovered" heading.
				crit = crit.and(new Criteria(new Column("Ptrx_ResourceDiscoveryStatus", "DISCOVERYSTATUS"), 2, QueryConstants.EQUAL));
				queryImpl.setCriteria(crit);
				
				DataObject dob = PersistenceHandler.persistence.get(queryImpl);
				// The table is absent when nothing matched. The task then adds no entry to
				// details, and the report shows its "no resources" placeholder for it.
				if(dob.containsTable("Ptrx_ResourceDiscoveryStatus")) {
					Iterator discItr = dob.getRows("Ptrx_ResourceDiscoveryStatus");
					while(discItr.hasNext()) {
						Row discRow = (Row) discItr.next();
						String resourceName = (String)discRow.get("HOSTNAME");
						// The IPADDRESS value is what gets selected and later passed on, so hosts
						// are identified to the importer by address.
						String DNS = (String)discRow.get("IPADDRESS");
						// AND mode: the first criterion that fails stops the loop and rejects the
						// host. With no criteria the flag stays true, so every host is selected.
						if (criteriaChoice == 2) {
							boolean flag = true;
							for (String cr : criteria) {
								// The limit of 3 keeps any spaces inside the value. "1 5 web srv"
								// splits into "1", "5" and "web srv".
								String[] critArr = cr.split(" ", 3);
								if (!resourceCheck(critArr[0], critArr[1], critArr[2], resourceName, DNS)) {
									flag = false;
									break;
								}
							}
							if (flag) {
								selectedDNS.add(DNS);
							}
						} else if (criteriaChoice == 3) {
							// any single matching criterion selects the resource
							boolean flag = criteria.length == 0;
							// An empty criteria list starts the flag at true, so OR mode then
							// selects every host, just as AND mode does. Otherwise one match is
							// enough.
							for (String cr : criteria) {
								String[] critArr = cr.split(" ", 3);
								if (resourceCheck(critArr[0], critArr[1], critArr[2], resourceName, DNS)) {
									flag = true;
									break;
								}
							}
							if (flag) {
								selectedDNS.add(DNS);
							}
						} else {
							// Choice 1, or any other non-zero value, selects every host with a
							// successful status.
							selectedDNS.add(DNS);
						}
					}
					// The list is copied into the array form the importer takes. The importer is
					// called even when the array is empty.
					String[] selectedDns = new String[selectedDNS.size()];
					for (int i = 0; i < selectedDNS.size(); i++) {
						selectedDns[i] = selectedDNS.get(i);
					}
					Hashtable discoveredResourcesDetails = DiscoveryUtils.importDiscoveredResources(dob, selectedDns, "localhost", userName, isMSPUser);
					// A null result leaves no entry for this task, which the report treats the
					// same as no imports.
					if(discoveredResourcesDetails!=null) {
						details.put(taskId, discoveredResourcesDetails);
					}
				}
			}catch(Exception ex){
				// Logged at SEVERE and not rethrown, so the loop goes on to the next task id.
				logger.log(Level.SEVERE,ex.getMessage(),ex);
			}
		}
		return details;
	}
	
	public static boolean resourceCheck(String conType, String cond, String val, String resource, String dns) {
		String value = null;
		if ("1".equals(conType))
			value = resource;
		else
			value = dns;
		boolean check = false;
		// A non-numeric condition throws NumberFormatException. In importResourcesByCriteria that
		// exception abandons the whole task.
		int condition = Integer.parseInt(cond);
		switch (condition) {
		case 1:
			check = value.contains(val);
			break;
		case 2:
			check = !value.contains(val);
			break;
		case 3:
			check = value.equals(val);
			break;
		case 4:
			check = !value.equals(val);
			break;
		case 5:
			check = value.startsWith(val);
			break;
		case 6:
			check = value.endsWith(val);
			break;
	}
		// An unknown condition code leaves check false. Under AND that rejects every host, and
		// under OR that criterion never matches.
		return check;
	}
	
	/**
	 * Maps the UI choice to the stored code: "all" becomes 1, "and" 2, "or" 3. Anything else,
	 * including null, becomes 0, which makes importResourcesByCriteria import nothing. The
	 * literal-first equals calls keep null from throwing. The method only updates an existing
	 * schedule row and never inserts one.
	 */
	public static void setScheduleCriteriaChoice(Long taskId, String criteriaChoice) throws DataAccessException {
		
		UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_SchResDiscoveryTask");
		Criteria cri = new Criteria(new Column("Ptrx_SchResDiscoveryTask","SCHTASKID"), taskId, QueryConstants.EQUAL);
		int importCondition = 0;
		if ("all".equals(criteriaChoice))
			importCondition = 1;
		else if ("and".equals(criteriaChoice)) 
			importCondition = 2;
		else if ("or".equals(criteriaChoice)) 
			importCondition = 3;
		query.setUpdateColumn("IMPORTCONDITION", importCondition);
		query.setCriteria(cri);
		PersistenceHandler.persistence.update(query);
	}

	/**
	 * Returns IMPORTCONDITION from the first row for the schedule, or 0 when there is no row. The
	 * value is returned boxed as read, so a null column comes back as null.
	 */
	public static Integer getScheduleCriteriaChoice(Long taskId) throws DataAccessException {
		SelectQuery selQuery = new SelectQueryImpl(new Table("Ptrx_SchResDiscoveryTask"));
		Column task = new Column("Ptrx_SchResDiscoveryTask","*");
		Criteria taskCrit = new Criteria(new Column("Ptrx_SchResDiscoveryTask","SCHTASKID"), taskId, QueryConstants.EQUAL);
		selQuery.addSelectColumn(task);
		selQuery.setCriteria(taskCrit);
		
		DataObject dob = PersistenceHandler.persistence.get(selQuery);
		if(dob.containsTable("Ptrx_SchResDiscoveryTask")) {
			Row taskRow = dob.getFirstRow("Ptrx_SchResDiscoveryTask");
			Integer criteriaChoice = (Integer)taskRow.get("IMPORTCONDITION");
			return criteriaChoice;
		}
		return 0;
	}
	
	/**
	 * Each entry is "name;cond;value", split with a limit of 3 so the value may itself contain
	 * ';'. Example: "1;3;db01" gives CRITNAME 1, CRITCONDITION 3 and CRITVAL "db01". Rows are only
	 * added, never replaced, so call deleteScheduleCriteria first to replace a set. A non-numeric
	 * part throws before the single update at the end, so nothing from the batch is written.
	 */
	public static void setScheduleCriteria(Long taskId, String[] criteria) throws Exception {
		DataObject dataObj = PersistenceHandler.getNewDO();
		if (criteria != null) {
			for (String cri : criteria) {
				Row criteriarw = new Row("Ptrx_ScheduleDiscoveryImportCriteria");
				criteriarw.set("SCHTASKID", taskId);
				String[] crit = cri.split(";", 3);
				criteriarw.set("CRITNAME", Integer.parseInt(crit[0]));
				criteriarw.set("CRITCONDITION", Integer.parseInt(crit[1]));
				criteriarw.set("CRITVAL", crit[2]);
				dataObj.addRow(criteriarw);
			}
		}
		// One write for all rows. With null criteria the DataObject is empty.
		PersistenceHandler.update(dataObj);
	}

	/**
	 * Rebuilds each stored criterion as "name cond value" with single spaces, for example "1 3
	 * db01", the format importResourcesByCriteria splits. Never returns null: a schedule with no
	 * criteria gives an empty array.
	 */
	public static String[] getScheduleCriteria(Long taskId) throws Exception {
		String[] crit = null;
		ArrayList<String> prf = new ArrayList<String>();
		SelectQuery selQuery = new SelectQueryImpl(new Table("Ptrx_ScheduleDiscoveryImportCriteria"));
		Column resMap = new Column("Ptrx_ScheduleDiscoveryImportCriteria", "*");
		Criteria taskCrit = new Criteria(new Column("Ptrx_ScheduleDiscoveryImportCriteria", "SCHTASKID"), taskId, QueryConstants.EQUAL);
		selQuery.addSelectColumn(resMap);
		selQuery.setCriteria(taskCrit);
		DataObject dob = PersistenceHandler.persistence.get(selQuery);
		if (dob.containsTable("Ptrx_ScheduleDiscoveryImportCriteria")) {
			Iterator imprtCritItr = dob.getRows("Ptrx_ScheduleDiscoveryImportCriteria");
			while (imprtCritItr.hasNext()) {
				Integer critName, critCond;
				String critVal;
				Row imprtCritRow = (Row) imprtCritItr.next();
				critName = (Integer)imprtCritRow.get("CRITNAME");
				critCond = (Integer)imprtCritRow.get("CRITCONDITION");
				critVal = (String)imprtCritRow.get("CRITVAL");
				prf.add(critName + " " + critCond + " " + critVal);
			}
		}
		// The list is copied into an array sized to the rows read. Rows come in the DataObject's
		// row order.
		crit = new String[prf.size()];
		for (int i = 0; i < prf.size(); i++) {
			crit[i] = prf.get(i);
		}
		return crit;
	}
	
	/**
	 * Removes every criterion row for the schedule, so a later setScheduleCriteria call starts
	 * from an empty set.
	 */
	public static void deleteScheduleCriteria(Long taskId) throws Exception {
		Criteria crit = new Criteria(new Column("Ptrx_ScheduleDiscoveryImportCriteria","SCHTASKID"),taskId,QueryConstants.EQUAL);
		PurePersistenceLiteHandler.delete(crit);
	}
	
	/**
	 * Returns the ISSCHEDULE flag of the first status row for the run, or false when there is
	 * none. isScheduledDiscovery runs the same query but returns a primitive.
	 */
	public static Boolean isDiscoverySchedule(Long taskId) throws Exception {
		Boolean isSchedule = false;
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskStatus"));
		Column column = new Column("Ptrx_DiscoveryTaskStatus","ISSCHEDULE");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_DiscoveryTaskStatus","TASKID");
		queryImpl.addSelectColumn(column);
		// By this point column refers to TASKID, so the filter applies to the task id.
		Criteria crit = new Criteria(column, taskId, QueryConstants.EQUAL);
		queryImpl.setCriteria(crit);
		
		DataObject dataObj = PersistenceHandler.persistence.get(queryImpl);
		if(dataObj.containsTable("Ptrx_DiscoveryTaskStatus")) {
			Row taskRow = dataObj.getFirstRow("Ptrx_DiscoveryTaskStatus");
			isSchedule = (Boolean)taskRow.get("ISSCHEDULE");
		}
		return isSchedule;
	}
	
	/**
	 * Returns SCHEDULETYPE for the scheduler instance. It returns "" when no schedule row exists,
	 * and null when the row exists but the column is null.
	 */
	public static String getDiscoveryScheduleType(Long instanceId) throws DataAccessException {
		String schType = "";
		SelectQuery selQuery = new SelectQueryImpl(new Table("Ptrx_ResDiscoverySchedule"));
		Column task = new Column("Ptrx_ResDiscoverySchedule","*");
		Criteria instCrit = new Criteria(new Column("Ptrx_ResDiscoverySchedule","INSTANCEID"), instanceId, QueryConstants.EQUAL);
		selQuery.addSelectColumn(task);
		selQuery.setCriteria(instCrit);
		
		DataObject dob = PersistenceHandler.persistence.get(selQuery);
		if(dob.containsTable("Ptrx_ResDiscoverySchedule")) {
			Row taskRow = dob.getFirstRow("Ptrx_ResDiscoverySchedule");
			schType = (String)taskRow.get("SCHEDULETYPE");
			return schType;
		}
		return schType;
	}
	
	/**
	 * Finds the named Schedule, its Task_Input row and that schedule's Calendar row, and returns
	 * SKIP_FREQUENCY plus one as a string. It returns "" when SCHEDULE_TIME is null or there is no
	 * Calendar row.
	 */
	public static String getHourlyInterval(Long instanceId, String schName) throws Exception {
		String days = "";	
		getResourceTaskID(instanceId);
		DataObject schObj = PersistenceHandler.getObjects("Schedule","SCHEDULE_NAME",schName);
		Row row = schObj.getFirstRow("Schedule");
		Long schId = (Long) row.get("SCHEDULE_ID");
		row = PersistenceHandler.getValueFromTable("Task_Input","SCHEDULE_ID",schId,null);
		Timestamp temp = (Timestamp) row.get("SCHEDULE_TIME");
		if (temp != null) {
			DataObject perDO = PersistenceHandler.getObjects("Calendar","SCHEDULE_ID", schId);
			if(perDO.containsTable("Calendar")) {
				Row pRow = perDO.getFirstRow("Calendar");
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(temp.getTime()));
				Integer time_period = (Integer) pRow.get("SKIP_FREQUENCY");
				// Example: a SKIP_FREQUENCY of 3 gives day 4, and the method returns "4".
				int day = time_period + 1;
				days += day;
			}
		}	
		return days;
	}
	
	/**
	 * Tracks requests per host per day. With increment true, it records the request and always
	 * returns false. With increment false, it reports whether today's count has reached the limit.
	 * Example with limit 3: a count of 3 dated today and increment false gives true; increment
	 * true raises the count to 4 and returns false. A count from an earlier date with increment
	 * false gives false. Being static synchronized, concurrent callers in this JVM cannot read the
	 * same count and write the same next value.
	 */
	public static synchronized Boolean checkResourceRequestCount(String ipAddress, boolean increment, Long orgId) throws Exception {
		// In MSP mode, marks this thread as a client call for the given organisation and records
		// whether that organisation is the MSP one before any query runs. The thread-local values
		// are not reset in this method, so they stay on the thread after it returns.
		if(MSPUtil.isMSPEnabled && orgId!= null)
		{
			PMPThreadLocal.setIsClientCall("true");
			PMPThreadLocal.setSkipOrganizationFilter("false");
			PMPThreadLocal.setOrganization(orgId.toString());
			String mspOgrId=OrganizationUtil.getMSPOrgId();
			boolean isMSPOrg=orgId.toString().equals(mspOgrId);
			String isMSPUser = String.valueOf(isMSPOrg);
			PMPThreadLocal.setIsMSPUser(isMSPUser);
		}
		// The default of 100000 applies when the system property is unset. A non-numeric property
		// makes parseInt throw.
		String requestLimit = System.getProperty("resource.discovery.requestlimit", "100000");
		int limit = Integer.parseInt(requestLimit);
		// The counter key is the fully qualified name resolved from the address, not the raw
		// address.
		String dnsName = PMPDiscovery.getFullyQualifiedDomainName(ipAddress);
		Column column = new Column("Ptrx_ResourceRequestCount","DNSNAME");
		Criteria crit = new Criteria(column, dnsName, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResourceRequestCount", crit);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		// The day is compared as an MM/dd/yyyy string in the JVM's default time zone, so the count
		// rolls over when that date string changes.
		String currentDate = format.format(new Date());
		boolean limitExceeded = false;
		if (dataObj.containsTable("Ptrx_ResourceRequestCount")) {
			// Count and date are read from the fetched rows. The insert branch below creates one
			// row per name.
			int count = (Integer)dataObj.getValue("Ptrx_ResourceRequestCount", "REQUESTCOUNT", (Criteria)null);
			String prevDate = (String)dataObj.getValue("Ptrx_ResourceRequestCount", "CURRENTDATE", (Criteria)null);
			if (prevDate.equals(currentDate)) {
				if (increment) {
					UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_ResourceRequestCount");
					Criteria resCrit = new Criteria(new Column("Ptrx_ResourceRequestCount","DNSNAME"), dnsName, QueryConstants.EQUAL);
					// The new value is the count read above plus one. The class lock keeps a
					// second in-JVM caller from reading the old count in between.
					query.setUpdateColumn("REQUESTCOUNT", count + 1);
					query.setCriteria(resCrit);
					PersistenceHandler.persistence.update(query);
				}
				else if (count >= limit) {
					limitExceeded = true;
				}
			}
			else if (increment) {
				UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_ResourceRequestCount");
				Criteria resCrit = new Criteria(new Column("Ptrx_ResourceRequestCount","DNSNAME"), dnsName, QueryConstants.EQUAL);
				query.setUpdateColumn("CURRENTDATE", currentDate);
				query.setUpdateColumn("REQUESTCOUNT", 1);
				query.setCriteria(resCrit);
				PersistenceHandler.persistence.update(query);
			}
		}
		else {
			// First request ever for this name: a row is inserted with count 1 and today's date.
			if (increment) {
				dataObj = PersistenceHandler.getNewDO();
				Row groupRow = new Row("Ptrx_ResourceRequestCount");
				groupRow.set("DNSNAME", dnsName);
				groupRow.set("REQUESTCOUNT", 1);
				groupRow.set("CURRENTDATE", currentDate);
				dataObj.addRow(groupRow);
				PersistenceHandler.update(dataObj);
			}
		}
		return limitExceeded;
	}
	
	/**
	 * Returns true when the profile is mapped to at least one schedule whose Task_Input row has a
	 * SCHEDULE_TIME. A database error also returns true, so callers see the profile as in use
	 * rather than free.
	 */
	public static Boolean isDiscoveryProfileUsedInSchedule(Long profileId) {
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_ResDiscoverySchedule"));
		Column column = new Column("Ptrx_ResDiscoverySchedule","SCHTASKID");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_ResDiscoverySchedule","INSTANCEID");
		queryImpl.addSelectColumn(column);
		Join join = new Join("Ptrx_ResDiscoverySchedule", "Ptrx_ScheduleProfileMapper", new String[]{"SCHTASKID"}, new String[]{"SCHTASKID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("Ptrx_ResDiscoverySchedule", "Task_Input", new String[]{"INSTANCEID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		Criteria critProfileID = new Criteria(new Column("Ptrx_ScheduleProfileMapper", "PROFILEID"), profileId, QueryConstants.EQUAL);
		// Leaves out schedules whose Task_Input SCHEDULE_TIME is null.
		Criteria inprogress = new Criteria(new Column("Task_Input", "SCHEDULE_TIME"), null, QueryConstants.NOT_EQUAL);
		queryImpl.setCriteria(critProfileID.and(inprogress));
		queryImpl.addSortColumn(new SortColumn(new Column("Ptrx_ResDiscoverySchedule", "SCHTASKID"),true));
		// At most one row is fetched, which is enough to tell whether any exists.
		queryImpl.setRange(new Range(1, 1));
		DataObject dob = null;
		try{
			dob = PersistenceHandler.persistence.get(queryImpl);
		}
		   catch(DataAccessException e){
			  logger.log(Level.INFO, e.getMessage(),e);
			  return true;
		 } 
		if(dob.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Inserts a row linking a schedule to one run's task id. getSchTaskId reads the link in
	 * reverse. Rows build up until deleteOldDiscoveryTaskIds removes them.
	 */
	public static void updateNewTaskId(Long taskId, Long schTaskId) throws Exception {
		DataObject dataObj = PersistenceHandler.getNewDO();
		Row groupRow = new Row("Ptrx_SchDiscoveryTasks");
		groupRow.set("SCHTASKID", schTaskId);
		groupRow.set("NEWTASKID", taskId);
		dataObj.addRow(groupRow);
		PersistenceHandler.update(dataObj);
	}

	/**
	 * Drops every run-id link for the schedule.
	 */
	public static void deleteOldDiscoveryTaskIds(Long schTaskId) throws Exception {
		Criteria crit = new Criteria(new Column("Ptrx_SchDiscoveryTasks","SCHTASKID"), schTaskId, QueryConstants.EQUAL);
		PersistenceHandler.delete(crit);
	}
	
	/**
	 * Maps a run's task id back to its schedule, using the first row found. It returns 0L rather
	 * than null when there is no link.
	 */
	public static Long getSchTaskId(Long newTaskId) throws Exception {
		Long schTaskId = 0L;
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_SchDiscoveryTasks","NEWTASKID",newTaskId);
		Row groupRow = null;
		if(dataObj.containsTable("Ptrx_SchDiscoveryTasks")) {
			groupRow = dataObj.getFirstRow("Ptrx_SchDiscoveryTasks");
			schTaskId = (Long)groupRow.get("SCHTASKID");	
		}
		return schTaskId;	
	}
	
	/**
	 * Maps a scheduler instance id to its schedule task id, or null when unmapped.
	 */
	public static Long getResourceTaskID(Long instanceId) throws Exception {
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResDiscoverySchedule","INSTANCEID",instanceId);
		Row groupRow = null;
		Long taskId = null;
		if(dataObj.containsTable("Ptrx_ResDiscoverySchedule")) {
			groupRow = dataObj.getFirstRow("Ptrx_ResDiscoverySchedule");
			taskId = (Long)groupRow.get("SCHTASKID");	
		}
		return taskId;	
	}
	
	/**
	 * Reverse of getResourceTaskID: schedule task id to scheduler instance id, or null when
	 * unmapped.
	 */
	public static Long getInstanceId(Long schTaskId) throws Exception {
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResDiscoverySchedule","SCHTASKID",schTaskId);
		Row groupRow = null;
		Long instanceId = null;
		if(dataObj.containsTable("Ptrx_ResDiscoverySchedule")) {
			groupRow = dataObj.getFirstRow("Ptrx_ResDiscoverySchedule");
			instanceId = (Long)groupRow.get("INSTANCEID");	
		}
		return instanceId;	
	}
	
	/**
	 * Builds the schedule's notification settings as JSON. It holds the two flags, the configured
	 * mail IDs (filled only when the user flag is on), a single fixed label when the admin flag is
	 * on, and two lists that are always empty. The task id is added to the lookup list even when
	 * it is null.
	 */
	public static JSONObject getNotificationDetails(Long instanceId) throws Exception {
		JSONObject notfiy = new JSONObject();
		Long taskId = getResourceTaskID(instanceId);
		 
		ArrayList notifyMailId = new ArrayList();
		ArrayList resNotifyId = new ArrayList();
		ArrayList admins = new ArrayList();
	  	
		resNotifyId.add(taskId);
		// The input list is replaced by the ids getResNotifiedID returns for this notification
		// type.
		resNotifyId = PMPNotificationUtils.getResNotifiedID(resNotifyId, "SCHEDULED_RESOURCE_DISCOVERY");
	  		
		// The stat for code "5" controls whether mail IDs are fetched. The stat for code "10"
		// controls the administrator label.
		boolean notifyUserMailStat = PMPNotificationUtils.getNotifyUserStat(resNotifyId, "5");
		boolean notifyAdminMailStat = PMPNotificationUtils.getNotifyUserStat(resNotifyId, "10");
		if(notifyUserMailStat)
			notifyMailId = PMPNotificationUtils.getNotifyMailId(resNotifyId);
		if(notifyAdminMailStat)
			admins.add("All administrators");
	  		
		notfiy.put("notifyAdminMailStat", notifyAdminMailStat);
		notfiy.put("notifyUserMailStat", notifyUserMailStat);
		notfiy.put("emails", notifyMailId);
		notfiy.put("adminOrAuditor", admins);
		notfiy.put("userGroups", new ArrayList());
		notfiy.put("users", new ArrayList());
		return notfiy;
	}
	
	/**
	 * Returns the task names stored for the schedule behind the scheduler instance, or an empty
	 * list when the instance has no schedule row.
	 */
	public static ArrayList<String> getDiscoveryTaskNames(Long instanceId) throws Exception {
		ArrayList<String> taskNames = new ArrayList<>();
		Long taskId = getResourceTaskID(instanceId);
		if(taskId != null) {
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_SchDiscoveryTaskNames", "SCHTASKID", taskId);
			Iterator schDiscItr = dataObj.getRows("Ptrx_SchDiscoveryTaskNames");
			while (schDiscItr.hasNext()) {
				Row schDiscRow = (Row) schDiscItr.next();
				taskNames.add((String) schDiscRow.get("TASKNAME"));
			}
		}
		return taskNames;
	}
	
	/**
	 * Loads every Schedule row, keeps those whose name matches exactly, and for each one passes
	 * the Task_Input instance id to ScheduleUtil.deleteSchedule as a string.
	 */
	public static void deleteDiscoverySchedule(String schName) throws Exception {
		DataObject dataObj = PersistenceHandler.getObjects("Schedule", null);
		// The name filter runs on the rows already in memory, not in the query.
		Iterator schIter = dataObj.getRows("Schedule", new Criteria(new Column("Schedule","SCHEDULE_NAME"),schName,QueryConstants.EQUAL));
		while (schIter.hasNext()) {	
			Row schRow = (Row)schIter.next();
			Long schId = (Long)schRow.get("SCHEDULE_ID");
			// Reusing dataObj is harmless here: the iterator was taken from the earlier Schedule
			// DataObject and keeps walking it.
			dataObj = PersistenceHandler.getObjects("Task_Input", "SCHEDULE_ID", schId);
			Row taskRow = dataObj.getFirstRow("Task_Input");
			dataObj.deleteRow(taskRow);
			// The instance id is still readable from the Row object after deleteRow has been
			// called on it.
			Long instanceId = (Long) taskRow.get("INSTANCE_ID");
			ScheduleUtil sutil = new ScheduleUtil();
			sutil.deleteSchedule(instanceId.toString());
		}
	}
	
	/**
	 * Returns true when no schedule with this name, matched ignoring case, has a non-null
	 * SCHEDULE_TIME. For example, an existing active "Nightly" makes "nightly" unavailable. A
	 * database error also returns true.
	 */
	public static boolean isDiscoveryScheduleAvailable(String schName) throws Exception {
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Task_Input"));
		Column column = new Column("Task_Input","*");
		Column columnSchedule = new Column("Schedule","*");
		queryImpl.addSelectColumn(column);
		queryImpl.addSelectColumn(columnSchedule);
		Join join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		Criteria critSchName = new Criteria(new Column("Schedule","SCHEDULE_NAME"), schName, QueryConstants.EQUAL_IGNORE_CASE);
		Criteria taskInputCrit = new Criteria(new Column("Task_Input","SCHEDULE_TIME"), null, QueryConstants.NOT_EQUAL);
		queryImpl.setCriteria(critSchName.and(taskInputCrit));
		queryImpl.setRange(new Range(1, 1));
		DataObject taskInputObj = null;
		try {
			taskInputObj = PersistenceHandler.persistence.get(queryImpl);
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return true;
		}
		if(taskInputObj.isEmpty()) {
			return true;
		}
		return false;
	}
	/**
	 * Returns SCHEDULE_NAME and DISCOVERY_TYPE for the schedule, or an empty map when it has no
	 * row.
	 */
	public static HashMap getScheduleDetails(Long schTaskId) throws Exception {
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_SchResDiscoveryTask", "SCHTASKID", schTaskId);
		Row groupRow = null;
		Long taskId = null;
		HashMap details = new HashMap();
		if(dataObj.containsTable("Ptrx_SchResDiscoveryTask")) {
			groupRow = dataObj.getFirstRow("Ptrx_SchResDiscoveryTask");
			String schName = groupRow.getString("SCHEDULE_NAME");
			details.put("SCHEDULE_NAME",schName);
			int discoveryType = groupRow.getInt("DISCOVERYTYPE");
			details.put("DISCOVERY_TYPE",discoveryType);  
		}
		return details;	
	}
	/**
	 * Returns the SCHTASKID of the first row that has DISCOVERYTYPE 0 and this user name, or null
	 * when there is none.
	 */
	public static Long isDiscoveryDetailsAdded(String userName) throws Exception{
		Criteria discType = new Criteria(new Column("Ptrx_SchResDiscoveryTask","DISCOVERYTYPE"),0,QueryConstants.EQUAL);
		Criteria userCrit = new Criteria(new Column("Ptrx_SchResDiscoveryTask","USERNAME"),userName,QueryConstants.EQUAL);
		DataObject detailsObj = PersistenceHandler.getObjects("Ptrx_SchResDiscoveryTask", discType.and(userCrit));
		Long schTaskId = null;
		if(detailsObj.containsTable("Ptrx_SchResDiscoveryTask")){
			Row schRow = detailsObj.getFirstRow("Ptrx_SchResDiscoveryTask");
			schTaskId = (Long)schRow.get("SCHTASKID");
		}
		return schTaskId;
	}
	/**
	 * Inserts a schedule row when schTaskId is null and reads the generated SCHTASKID from the
	 * update result; otherwise it updates the existing row. Zero timeout and telnet port become 5
	 * and 23, and zero retries stay 0. Profile links are only added, never cleared, on both paths.
	 * The update path does not change IMPORTCONDITION or SCHEDULESTATUS. Any exception is logged
	 * and 0 is returned, even if the schedule row was already written.
	 */
	public static long addDiscoveryDetailsInSchResDiscoveryTask(DiscoveryTaskDetails taskDetails, Long schTaskId, int importCondition, String schName){
			try {
				if(schTaskId == null){
					DataObject dataObject = PersistenceHandler.getNewDO();
					Row schResRow = new Row("Ptrx_SchResDiscoveryTask");
					// The int discovery type is boxed as a Long to match the column.
					schResRow.set("DISCOVERYTYPE", new Long(taskDetails.discoveryType));
					schResRow.set("USERNAME", taskDetails.user);
					schResRow.set("SCHEDULE_NAME", schName);
					if(taskDetails.timeOut != 0) {
						schResRow.set("TIMEOUT", new Long(taskDetails.timeOut));
					}
					else {
						schResRow.set("TIMEOUT", new Long(5));
					}
					if(taskDetails.retries != 0) {
						schResRow.set("RETRIES", new Long(taskDetails.retries));
					}
					else {
						schResRow.set("RETRIES", new Long(0));
					}
					if(taskDetails.telnetPort != 0) {
						schResRow.set("TELNETPORT", new Long(taskDetails.telnetPort));
					}
					else {
						schResRow.set("TELNETPORT", new Long(23));
					}
					schResRow.set("IMPORTCONDITION", importCondition);
					// New schedules start with SCHEDULESTATUS 0, which
					// updateScheduleDiscoveryTaskStatus changes later.
					schResRow.set("SCHEDULESTATUS", 0);
					dataObject.addRow(schResRow);
					DataObject result = PersistenceHandler.update(dataObject);
					// The key is taken from the DataObject returned by update, because the new
					// row's id is only known after the insert.
					schTaskId = (Long)result.getFirstValue("Ptrx_SchResDiscoveryTask","SCHTASKID");
					dataObject = PersistenceHandler.getNewDO();
					if(taskDetails.profiles != null) {
						for(String profile : taskDetails.profiles) {
							Row profilerw = new Row("Ptrx_ScheduleProfileMapper");
							// A non-numeric profile id throws here; the catch then makes the
							// method return 0 after the schedule row is already saved.
							profilerw.set("PROFILEID", new Long(profile));
							profilerw.set("SCHTASKID", schTaskId);
							dataObject.addRow(profilerw);
						}
					}
					PersistenceHandler.update(dataObject);
				}
				else {
					// Existing schedule: only the discovery settings are rewritten.
					// importCondition is ignored on this path, so setScheduleCriteriaChoice is how
					// the condition changes.
					UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_SchResDiscoveryTask");
					Criteria cri = new Criteria(new Column("Ptrx_SchResDiscoveryTask", "SCHTASKID"), schTaskId, QueryConstants.EQUAL);
					query.setUpdateColumn("DISCOVERYTYPE", new Long(taskDetails.discoveryType));
					query.setUpdateColumn("USERNAME", taskDetails.user);
					query.setUpdateColumn("SCHEDULE_NAME", schName);
					if(taskDetails.timeOut != 0) {
						query.setUpdateColumn("TIMEOUT", new Long(taskDetails.timeOut));
					}
					else {
						query.setUpdateColumn("TIMEOUT", new Long(5));
					}
					if(taskDetails.retries != 0) {
						query.setUpdateColumn("RETRIES", new Long(taskDetails.retries));
					}
					else {
						query.setUpdateColumn("RETRIES", new Long(0));
					}
					if(taskDetails.telnetPort != 0) {
						query.setUpdateColumn("TELNETPORT", new Long(taskDetails.telnetPort));
					}
					else {
						query.setUpdateColumn("TELNETPORT", new Long(23));
					}
					query.setCriteria(cri);
					PersistenceHandler.persistence.update(query);
					DataObject profileDataObj = PersistenceHandler.getNewDO();
					if(taskDetails.profiles != null) {
						for(String profile : taskDetails.profiles) {
							Row profilerw = new Row("Ptrx_ScheduleProfileMapper");
							profilerw.set("PROFILEID", new Long(profile));
							profilerw.set("SCHTASKID", schTaskId);
							profileDataObj.addRow(profilerw);
						}
					}
					// Profile links are written after the main update. Links already stored for
					// the schedule are kept.
					PersistenceHandler.update(profileDataObj);	
				}
					return schTaskId;
		}catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
			return 0;
		}
	}
	/**
	 * Adds one task name with its discovery mode. getDiscoveryTaskNames reads these rows, and
	 * isScheduleAvailableForTaskName matches against them.
	 */
	public static void addTaskNamesInSchDiscoveryTaskNames(Long schTaskId, String taskName, int discoveryMode) throws Exception {
		DataObject dataObject = PersistenceHandler.getNewDO();
		Row schDiscTskNamesRow = new Row("Ptrx_SchDiscoveryTaskNames");
		schDiscTskNamesRow.set("SCHTASKID", schTaskId);
		schDiscTskNamesRow.set("TASKNAME", taskName);
		schDiscTskNamesRow.set("DISCOVERYMODE", discoveryMode);
		dataObject.addRow(schDiscTskNamesRow);
		PersistenceHandler.update(dataObject);
	}
	/**
	 * Collects recipients from users notified for the Discovery role plus the schedule's
	 * configured mail IDs, without duplicates, and builds one HTML body covering every task in
	 * taskIds. It then sends a separate mail to each recipient with a personal greeting. details
	 * is the table from importResourcesByCriteria. Only the last send's result is returned, and
	 * false is returned when there are no recipients.
	 */
	public static boolean sendScheduledDiscoveryEmailNotification(ArrayList<Long> taskIds, Hashtable details, Long schTaskId, String schName) throws Exception{
			Hashtable shaadmins = PMPNotificationUtils.getnotifiedUsers(Roles.FeatureRole.get("Discovery").roleName, "SCHEDULED_RESOURCE_DISCOVERY", schTaskId.toString());
			ArrayList<Long> resNotifyId = new ArrayList<Long>();
			ArrayList allMailIds = new ArrayList<String>();
			// Reads size/2 ids under keys USERID_0, USERID_1 and so on. With 6 entries it reads
			// USERID_0 to USERID_2, so the table is expected to hold two entries per user.
			for(int i = 0; i < shaadmins.size()/2; i++) {
				String email = PersistenceHandler.getEmail((Long)shaadmins.get("USERID_"+i));
				// Users with no address, or an empty one, are skipped.
				if(email != null && !"".equals(email)) {
					allMailIds.add(email);
				}
			}
			ArrayList notifyMailId = new ArrayList();
			resNotifyId.add(schTaskId);
			resNotifyId = PMPNotificationUtils.getResNotifiedID(resNotifyId, "SCHEDULED_RESOURCE_DISCOVERY");
		  	
			// The same code-"5" gate as getNotificationDetails decides whether configured mail IDs
			// are added.
			boolean notifyUserMailStat = PMPNotificationUtils.getNotifyUserStat(resNotifyId, "5");
			if(notifyUserMailStat) {
				notifyMailId = PMPNotificationUtils.getNotifyMailId(resNotifyId);
			}
			int index = 0;
			for(index = 0; index < notifyMailId.size(); index++) {
				// Duplicates are dropped with exact, case-sensitive string matching.
				if(!allMailIds.contains(notifyMailId.get(index))) {
					allMailIds.add(notifyMailId.get(index));
				}
			}
			StringBuilder messageStr = new StringBuilder();
		  	for(Long taskId : taskIds) {
				ArrayList<String> taskDetails =  DiscoveryUtils.getTaskDetails(taskId);
				// Entries of the task details list are read by position: 11 is parsed as the
				// starting user's id, 6 as the discovery type, and 1, 2, 3 and 5 fill the task
				// name, start, completion and description rows.
				Long userId = Long.valueOf(taskDetails.get(11));
				String user =PMPUtils.getUserName(userId);
				// Paging state: nextRowIndex is the 1-based first row to fetch, and dbLimit is the
				// page size of 100.
				int nextRowIndex = 1;
				byte dbLimit = 100;
				// The query is built once. Its criteria are later swapped to list successful rows
				// and then failed rows.
				SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskStatus"));
				Column column = new Column("Ptrx_DiscoveryTaskStatus","TASKID");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_ResourceDiscoveryStatus","DISCOVERYID");
				queryImpl.addSelectColumn(column);
				// Sorting by DISCOVERYID keeps the page order stable, so consecutive ranges
				// neither skip nor repeat rows.
				queryImpl.addSortColumn(new SortColumn(column, true));
				column = new Column("Ptrx_ResourceDiscoveryStatus","HOSTNAME");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_ResourceDiscoveryStatus","IPADDRESS");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_ResourceDiscoveryStatus","DISCOVERYSTATUS");
				queryImpl.addSelectColumn(column);
				column = new Column("Ptrx_ResourceDiscoveryStatus","DESCRIPTION");
				queryImpl.addSelectColumn(column);
				Join join = new Join("Ptrx_DiscoveryTaskStatus", "Ptrx_DiscoveryTaskMapper", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN);
				queryImpl.addJoin(join);
				join = new Join("Ptrx_DiscoveryTaskMapper", "Ptrx_ResourceDiscoveryStatus", new String[]{"DISCOVERYID"}, new String[]{"DISCOVERYID"}, Join.INNER_JOIN);
				queryImpl.addJoin(join);
				Column col = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
				Criteria crit = new Criteria(col, taskId, QueryConstants.EQUAL);
				queryImpl.setCriteria(crit);
				logger.log(Level.FINEST, "Start of discovery taskId ::::::::::::::::::::::::::::: " + taskId);
			
				String discoveryCategory = null;
				// Types 2, 3 and 4 get a localized category; any other type shows an empty
				// category.
				int discType = Integer.parseInt(taskDetails.get(6));
				switch (discType) {
					case 2:
						discoveryCategory = I18NUserUtil.getMsg("java.utils.DiscoveryUtils.Network_Devices_Profiles");
						break;
					case 3:
						discoveryCategory = I18NUserUtil.getMsg("java.utils.DiscoveryUtils.Vmware_Profiles");
						break;
					case 4:
						discoveryCategory = I18NUserUtil.getMsg("java.utils.DiscoveryUtils.Linux_Profiles");
						break;
					default: discoveryCategory = "";
						break;
				}
				
				messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
				messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\" colspan=\"3\">");
				messageStr.append(I18NUserUtil.getMsg("java.ScheduledDiscovery.Results_from_scheduled"));
				// MSP mode adds an organisation row using the id stored on this thread. parseLong
				// throws if that id is not set.
				if(MSPUtil.isMSPEnabled) {
					long orgId = Long.parseLong(PMPThreadLocal.getOrganization());
					
					 messageStr.append("</td></tr>");
					 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
					 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
					 messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Organization"));
					 messageStr.append("</td>");
					 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
					 messageStr.append(":   " + escapeHtml(OrganizationUtil.getInstance().getOrganizationName(Long.valueOf(orgId))));
					 messageStr.append("</td>");

					 messageStr.append("</tr>");			 
				 }
				 messageStr.append("</td></tr>");
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("pmp.schedulelist.Schedule_Name"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(schName));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");			 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("jsp.audit.taskaudit.TaskAudit.Task_Name"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(taskDetails.get(1)));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");			 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("java.BulkAccountDiscovery.Discovery_started_by"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(user));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");				 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("java.BulkAccountDiscovery.Performed_at"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(taskDetails.get(2)));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");				 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("java.BulkAccountDiscovery.Completed_at"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(taskDetails.get(3)));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");				 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("java.ResourceDiscovery.Discovery_category"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + discoveryCategory);
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");				 
				 messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Description"));
				 messageStr.append("</td>");
				 messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
				 messageStr.append(":   " + escapeHtml(taskDetails.get(5)));
				 messageStr.append("</td>");
	
				 messageStr.append("</tr>");
				 messageStr.append("</tbody></table><br><br>");
			
				
				// First pass: rows with status 2 go into the "successfully discovered" table.
				Criteria success = new Criteria(new Column("Ptrx_ResourceDiscoveryStatus","DISCOVERYSTATUS"),2,QueryConstants.EQUAL);
				queryImpl.setCriteria(crit.and(success));
				DataObject dob = null;
				queryImpl.setRange(new Range(nextRowIndex, dbLimit));
			
				dob = PersistenceHandler.persistence.get(queryImpl);
				// The page size moves the start forward. Example with 250 matching rows: pages
				// start at 1, 101 and 201 and return 100, 100 and 50 rows; the fetch at 251
				// returns none and the table is closed.
				int size = dob.size("Ptrx_ResourceDiscoveryStatus");
				nextRowIndex += size;
				Iterator<Row> resDiscIter = null;
				// The section is written only when the first page has rows, so an empty set adds
				// no heading or table.
				if(size > 0){
					messageStr.append("<span style=\"font-family: Open Sans;font-style: normal;font-variant: normal;font-weight: bold;font-size: 12.0px;font-size-adjust: none;font-stretch: normal;line-height:25px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ResourceDiscovery.successfully_discovered_completed"));
					messageStr.append("</span>");
					messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.DNS_Name"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("jsp.audit.resourceaudit.ResourceAudit.IP_Address"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Status"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.PMPAPIConstants.Details"));
					messageStr.append("</td></tr>");
					resDiscIter = dob.getRows("Ptrx_ResourceDiscoveryStatus");
					// The outer loop empties the current page, fetches the next range, and
					// continues while rows come back. The first empty page closes the table and
					// ends the loop.
					while(true) {	
						while(resDiscIter.hasNext()) {
							Row resDiscrow = (Row)resDiscIter.next();
							messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
							messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
							String hostname = (String)resDiscrow.get("HOSTNAME");
							// Falls back to the address when the host name is missing or "-".
							if(hostname == null || "-".equals(hostname)) {
								hostname = (String)resDiscrow.get("IPADDRESS");
							}
							messageStr.append(escapeHtml(hostname));
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
							messageStr.append(escapeHtml(resDiscrow.get("IPADDRESS")));
							messageStr.append("</td>");
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;color: rgb(37,125,2);border-bottom: 1.0px solid rgb(204,204,204);\">");
							messageStr.append(I18NUserUtil.getMsg("java.LDAPUserSyncTask.Success"));
							messageStr.append("</td>");
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;color: rgb(37,125,2);border-bottom: 1.0px solid rgb(204,204,204);\">");
							String descrip =(String)resDiscrow.get("DESCRIPTION");
							// An empty or null description is shown as "-".
							if(descrip != null && !"".equals(descrip))
							 {
								messageStr.append(escapeHtml(descrip));
							 }
							else
							{
								messageStr.append("-");
							}
							messageStr.append("</td></tr>");
						}
						// fetch the next page of rows
						queryImpl.setRange(new Range(nextRowIndex, dbLimit));
						dob = PersistenceHandler.persistence.get(queryImpl);
						size = dob.size("Ptrx_ResourceDiscoveryStatus");
						// Only a non-empty page moves the start forward and replaces the iterator.
						// Otherwise the table is closed below.
						if(size >= 1){
							nextRowIndex += size;
							if(!dob.isEmpty()) {
								resDiscIter = dob.getRows("Ptrx_ResourceDiscoveryStatus");
								continue;
							}
						}
						messageStr.append("</tbody></table><br><br>");
						break;
					}	
				}
				// The paging position resets because the failure pass is a separate result set.
				nextRowIndex = 1;
				// Second pass: rows with status 3 go into the "failed to discover" table, with the
				// same paging as the success pass.
				Criteria failure = new Criteria(new Column("Ptrx_ResourceDiscoveryStatus","DISCOVERYSTATUS"),3,QueryConstants.EQUAL);
				queryImpl.setCriteria(crit.and(failure));
			
				queryImpl.setRange(new Range(nextRowIndex, dbLimit));	
				dob = PersistenceHandler.persistence.get(queryImpl);
				size = dob.size("Ptrx_ResourceDiscoveryStatus");
				nextRowIndex += size;
				if(size > 0){
					messageStr.append("<span style=\"font-family: Open Sans;font-style: normal;font-variant: normal;font-weight: bold;font-size: 12.0px;font-size-adjust: none;font-stretch: normal;line-height:25px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ResourceDiscovery.Resources_failed_to_discover"));
					messageStr.append("</span>");
					messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.DNS_Name"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("jsp.audit.resourceaudit.ResourceAudit.IP_Address"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Status"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.PMPAPIConstants.Details"));
					messageStr.append("</td></tr>");
					resDiscIter = dob.getRows("Ptrx_ResourceDiscoveryStatus");
					while(true) {	
						while(resDiscIter.hasNext()) {
							Row resDiscRow = (Row)resDiscIter.next();
							messageStr.append("<tr style=\"font: 11.0px Open Sans;line-height: 20.0px;\">");
							messageStr.append("    <td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
							String hostname = (String)resDiscRow.get("HOSTNAME");
							if(hostname == null || "-".equals(hostname)) {
								hostname = (String)resDiscRow.get("IPADDRESS");
							}
							messageStr.append(escapeHtml(hostname));
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;border-bottom: 1.0px solid rgb(204,204,204);\">");
							messageStr.append(escapeHtml(resDiscRow.get("IPADDRESS")));
							messageStr.append("</td>");
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;color: rgb(255,0,0);border-bottom: 1.0px solid rgb(204,204,204);vertical-align:top;\">");
							messageStr.append(I18NUserUtil.getMsg("java.EventLoggingUtils.Failure"));
							messageStr.append("</td>");
							messageStr.append("<td style=\"font: 11.0px Open Sans;line-height: 20.0px;padding-right: 25.0px;color: rgb(255,0,0);border-bottom: 1.0px solid rgb(204,204,204);vertical-align:top;\">");
							// The Details cell shows a localized message chosen by status, not the
							// row's DESCRIPTION column.
							int status = (Integer)resDiscRow.get("DISCOVERYSTATUS");
							String descrip =null;
							
							 if (status == 3)
								 descrip =I18NUserUtil.getMsg("java.Discovery.ResourceDiscoveryStatus.Failure_Reason");
							 
							 else if (status == 5)
								 descrip = I18NUserUtil.getMsg("java.discovery.resourcediscoverystatus.Manually_Stopped_by_the_user");
							 
							 if(descrip != null && !"".equals(descrip))
							 {
								messageStr.append(descrip);
							 }
							else
							{
								messageStr.append("-");
							}
							messageStr.append("</td></tr>");
						}
						// fetch the next page of rows
						queryImpl.setRange(new Range(nextRowIndex, dbLimit));
						dob = PersistenceHandler.persistence.get(queryImpl);
						size = dob.size("Ptrx_ResourceDiscoveryStatus");
						if(size >= 1){
							nextRowIndex += size;
							if(!dob.isEmpty()) {
								resDiscIter = dob.getRows("Ptrx_ResourceDiscoveryStatus");
								continue;
							}
						}
						messageStr.append("</tbody></table><br><br>");
						break;
					}	
				}
				StringBuilder successMsg = null;
				StringBuilder failureMsg = null;
				Hashtable hash = null;
				// Results for this task from the import step are sorted by message. An entry with
				// SUCCESSMESSAGE adds to the success block; otherwise an entry with ERRORMESSAGE
				// adds to the failure block. The fragments are appended as given inside the table
				// body.
				if(details.containsKey(taskId)) {
					 successMsg = new StringBuilder();
					 failureMsg = new StringBuilder();
					 hash = (Hashtable)details.get(taskId);
					 Set<String> keys = hash.keySet();
					 Iterator iter = keys.iterator();
					 while(iter.hasNext()) {
						Hashtable result = (Hashtable)hash.get(iter.next());
						if(result.containsKey("SUCCESSMESSAGE")) {
							successMsg.append(result.get("SUCCESSMESSAGE"));
						}
						else if(result.containsKey("ERRORMESSAGE")) {
							failureMsg.append(result.get("ERRORMESSAGE"));
						}
					 }
				}
				// Stays true when neither block has text, so a placeholder table with the
				// localized "No Resources Found" message is written instead.
				boolean isEmptyResources = true;
				if(successMsg != null && successMsg.length() != 0) {
					messageStr.append("<span style=\"font-family: Open Sans;font-style: normal;font-variant: normal;font-weight: bold;font-size: 12.0px;font-size-adjust: none;font-stretch: normal;line-height:25px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ImportResourcesAction.Resources_successfully_imported"));
					messageStr.append("</span>");
					messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Resource_Name"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Resource_Type"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.CriteriaGroup.User_Account"));
					messageStr.append("</td></tr>");
					messageStr.append(successMsg);
					messageStr.append("</tbody></table><br><br>");
					isEmptyResources = false;
				}
				if(failureMsg != null && failureMsg.length() != 0) {
					messageStr.append("<span style=\"font-family: Open Sans;font-style: normal;font-variant: normal;font-weight: bold;font-size: 12.0px;font-size-adjust: none;font-stretch: normal;line-height:25px;\">");
					messageStr.append(I18NUserUtil.getMsg("Resources failed to get imported"));
					messageStr.append("</span>");
					messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Resource_Name"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.PasswordRotationUtil.Reason"));
					messageStr.append("</td></tr>");
					messageStr.append(failureMsg);
					messageStr.append("</tbody></table><br><br>");
					isEmptyResources = false;
				}
				if(isEmptyResources) {
					messageStr.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\" style=\"font: 11.0px Open Sans;line-height: 20.0px;border: 1.0px solid rgb(144,196,244);\" width=\"100%\"><tbody>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.ReportUtil.Resource_Name"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.CriteriaGroup.User_Account"));
					messageStr.append("</td><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: bold;background: rgb(221,232,241);padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("java.PasswordRotationUtil.Reason"));
					messageStr.append("</td></tr>");
					messageStr.append("<tr><td style=\"font: 11.0px Open Sans;line-height: 20.0px;color: rgb(34,36,37);font-weight: normal;padding-right: 25.0px;\">");
					messageStr.append(I18NUserUtil.getMsg("pmp.vct.emp.No_Resources_Found"));
					messageStr.append("</td></tr>");
					messageStr.append("</tbody></table><br><br>");
				}
		  	}
					
			
			String subject= MailTemplateConstants.getI18NMsg("Scheduled Account Discovery report");
	    	if(allMailIds == null) {
	    		allMailIds = new ArrayList<String>();
			}
			int len = allMailIds.size();
			Boolean res = false;
			// One single-element array is reused, with the current recipient set before each send.
			String[] toAddress = new String[1];
			String emailAddress = null;
			String emailUserName = null;
				
		    for(int j=0;j<len;j++)
			{
				emailAddress = (String)allMailIds.get(j);
				emailUserName = PMPNotificationUtils.getUserNameFromMailId(emailAddress);
	        	 
				// When the address maps to no user name, the greeting uses the part before the
				// first '@'. An address without '@' leaves the name null, which escapeHtml renders
				// as the text "null".
				if((emailUserName == null) ||(emailUserName != null && "".equals(emailUserName)))
				{
					 if( (emailAddress != null )&& (emailAddress.indexOf("@") != -1))
					 {
						String[] val2 = emailAddress.split("@");
						emailUserName = val2[0];
					 }
				}
					 	    // The greeting is prepended per recipient, while the shared report
					 	    // body stays the same for everyone.
					 	    String messageWithFirstName="<span style=\"padding-bottom:20px; font:Bold 12px  Open Sans;color:#000000; line-height:25px;\">"+ "Hi "+escapeHtml(emailUserName)+",</span>"+ messageStr.toString();
					 	    toAddress[0] = emailAddress;
					 	    // The "Not Applicable" placeholder and null addresses are not sent.
					 	    // res is overwritten on each send, so the method returns the last
					 	    // result only.
					 	    if((emailAddress != null)&&(!("Not Applicable".equals(emailAddress))))
					 	    	res = ClientUtil.sendMail( toAddress, subject, messageWithFirstName, null, "text/html;charset=UTF-8");
	        }
		    return res;
	}
	
	/**
	 * Returns true when no active schedule of the same discovery type already lists this task
	 * name. A schedule counts as active when its Task_Input SCHEDULE_TIME is not null. A database
	 * error also returns true.
	 */
	public static boolean isScheduleAvailableForTaskName(String taskName, int discoveryType) {
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_SchResDiscoveryTask"));
		Column column = new Column("Ptrx_SchResDiscoveryTask","*");
		queryImpl.addSelectColumn(column);
		Join join = new Join("Ptrx_SchResDiscoveryTask", "Ptrx_ResDiscoverySchedule", new String[]{"SCHTASKID"}, new String[]{"SCHTASKID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("Ptrx_ResDiscoverySchedule", "Task_Input", new String[]{"INSTANCEID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("Ptrx_ResDiscoverySchedule", "Ptrx_SchDiscoveryTaskNames", new String[]{"SCHTASKID"}, new String[]{"SCHTASKID"}, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		Criteria taskNameCrit = new Criteria(new Column("Ptrx_SchDiscoveryTaskNames", "TASKNAME"), taskName, QueryConstants.EQUAL);
		Criteria taskInputCrit = new Criteria(new Column("Task_Input","SCHEDULE_TIME"), null, QueryConstants.NOT_EQUAL);
		Criteria discoveryTypeCrit = new Criteria(new Column("Ptrx_SchResDiscoveryTask", "DISCOVERYTYPE"), discoveryType, QueryConstants.EQUAL);
		queryImpl.setCriteria(taskNameCrit.and(taskInputCrit).and(discoveryTypeCrit));
		DataObject taskInputObj = null;
		try {
			taskInputObj = PersistenceHandler.persistence.get(queryImpl);
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return true;
		}
		if(taskInputObj.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same query as isDiscoverySchedule, returning false when the run has no status row.
	 */
	public static boolean isScheduledDiscovery(Long taskId) throws DataAccessException {
		boolean isSchedule = false;
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskStatus"));
		Column column = new Column("Ptrx_DiscoveryTaskStatus","ISSCHEDULE");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_DiscoveryTaskStatus","TASKID");
		queryImpl.addSelectColumn(column);
		Criteria crit = new Criteria(column, taskId, QueryConstants.EQUAL);
		queryImpl.setCriteria(crit);
		
		DataObject dob = PersistenceHandler.persistence.get(queryImpl);
		if(dob.containsTable("Ptrx_DiscoveryTaskStatus")) {
			Row taskRow = dob.getFirstRow("Ptrx_DiscoveryTaskStatus");
			isSchedule = (Boolean)taskRow.get("ISSCHEDULE");
		}
		return isSchedule;
	}

	/**
	 * Sets SCHEDULESTATUS for the schedule row. New schedules start at 0 in
	 * addDiscoveryDetailsInSchResDiscoveryTask.
	 */
	public static void updateScheduleDiscoveryTaskStatus(Long schTaskId, int status) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_SchResDiscoveryTask");
		Criteria cri = new Criteria(new Column("Ptrx_SchResDiscoveryTask","SCHTASKID"), schTaskId, QueryConstants.EQUAL);
		query.setUpdateColumn("SCHEDULESTATUS", status);
		query.setCriteria(cri);
		PersistenceHandler.persistence.update(query);
	}
	
	/**
	 * Reads SCHEDULESTATUS for the schedule, and returns 1 when no row exists.
	 */
	public static int getScheduleDiscoveryTaskStatus(Long schTaskId) throws Exception {
		int status = 1;
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_SchResDiscoveryTask"));
		Column column = new Column("Ptrx_SchResDiscoveryTask","SCHEDULESTATUS");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_SchResDiscoveryTask","SCHTASKID");
		queryImpl.addSelectColumn(column);
		Criteria crit = new Criteria(column, schTaskId, QueryConstants.EQUAL);
		queryImpl.setCriteria(crit);
		
		DataObject dob = PersistenceHandler.persistence.get(queryImpl);
		if(dob.containsTable("Ptrx_SchResDiscoveryTask")) {
			Row schTaskRow = dob.getFirstRow("Ptrx_SchResDiscoveryTask");
			status = (Integer)schTaskRow.get("SCHEDULESTATUS");
		}
		return status;
	}
	
	/**
	 * Imports first because the email needs the per-task import results. The schedule's display
	 * name comes from its scheduler instance. The mail is sent even when nothing was imported.
	 */
	public static void importResourcesSendNotifications(ArrayList<Long> taskIds, Long schTaskId, String userName, String isMSPUser) throws Exception {
		Hashtable details = importResourcesByCriteria(schTaskId, taskIds, userName, isMSPUser);
		Long instanceId = getInstanceId(schTaskId);
		String schName = ViewScheduleDetails.getScheduleDisplayName(instanceId);
		sendScheduledDiscoveryEmailNotification(taskIds,details,schTaskId,schName);
	}
	
	/**
	 * Returns every SCHTASKID in the discovery schedule table. A null id would fail when unboxed
	 * to long.
	 */
	public static ArrayList getScheduledDiscoveryTaskIds() throws Exception {
		ArrayList<Long> taskIds = new ArrayList<Long>();
		DataObject taskOb = PersistenceHandler.getObjects("Ptrx_ResDiscoverySchedule", (Criteria)null);
		Iterator resDiscIter = taskOb.getRows("Ptrx_ResDiscoverySchedule");
		while(resDiscIter.hasNext()){
			Row resDiscRow = (Row)resDiscIter.next();
			long taskId = (Long)resDiscRow.get("SCHTASKID");
			taskIds.add(taskId);
		}
		return taskIds;
	}
	
	/**
	 * Builds a parenthesised, comma-separated list of every scheduled task id, for example
	 * "(3,7,12)". It gives "(-1)" when there are none or the lookup threw, so the parentheses are
	 * never empty.
	 */
	public static String getScheduleTaskString()
	{
		int index = 0;
		
		ArrayList taskIds = null;
		try{
			taskIds = getScheduledDiscoveryTaskIds();
		}catch(Exception e){
			e.printStackTrace();
			taskIds = new ArrayList();
		}
		String criteriaScheduledTasks = "(";
		Iterator iter = taskIds.iterator();
		int length = taskIds.size();
		if(length > 0){
			while (iter.hasNext()) {
				criteriaScheduledTasks += ""+iter.next();
				// A comma follows every id except the one at index length-1, so there is no
				// trailing comma.
				if (index != length-1){
					criteriaScheduledTasks += ",";
				} 
				index++;
			}
		}
		else
			criteriaScheduledTasks += "-1";
		criteriaScheduledTasks +=")";
		return criteriaScheduledTasks;
	}
	
}

/*
 * Builds the JSON model that a client template renders for schedule views, and fills it only when
 * the view is DiscoverySchedule; other views get just the ISPAM flag. getModelAsJSON first puts
 * defaults for a new hourly schedule, with a start time rounded up from the current clock. When an
 * instance id is given, it then overwrites those defaults from the saved schedule, its
 * notification settings and its search criteria. The helper methods build the select-option arrays
 * and the 49 criteria rows that these values are written into.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.discovery.DiscoveryScheduleUtils;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleController extends DefaultViewController{
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}
	
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request=viewContext.getRequest();
		String viewName=viewContext.getModel().getViewName();
		request.getUserPrincipal().getName();
		JSONObject menuDetails=new JSONObject();
		menuDetails.put("ISPAM", FeatureEditionMapper.isPAM());
		String pmpcp = SecurityUtil.getCSRFCookie(request);

		if("DiscoverySchedule".equals(viewName)){
			String instId=request.getParameter("instanceId");
			Long instanceId=null;
			Boolean isEditSchedule=false;
			// An empty instanceId means a new schedule. Any other value is parsed as a long, so a
			// non-numeric one throws, and the form is marked as editing that instance.
			if(!"".equals(instId)){
				instanceId=Long.parseLong(instId);
				isEditSchedule=true;
				menuDetails.put("instanceId", instanceId);
			}
			menuDetails.put("isEditSchedule", isEditSchedule);
			menuDetails.put("isDemo", ClientUtil.isDemo);
			menuDetails.put("demoMessage", ClientUtil.demoMessage);

			Calendar cal=new GregorianCalendar();
			int orgMinute=cal.get(Calendar.MINUTE);
			int orgHour=cal.get(Calendar.HOUR_OF_DAY);
			// The preselected start is the next five-minute slot after now: 21:03 gives 21:05 and
			// 23:57 gives 00:00.
			int[] selArr=getSlectMinHr(orgHour,orgMinute);
			int selHr=selArr[0];//selected hour i.e 21
			int selMin=selArr[1];//selected min i.e 05
			// orgh and orgm keep the unrounded current time, zero-padded to two digits, so 9:04
			// becomes "09" and "04".
			String orgh=""+orgHour;
			String orgm=""+orgMinute;
			if(orgh.length()==1){
				orgh="0"+orgh;
			}
			if(orgm.length()==1){
				orgm="0"+orgm;
			}

			// Defaults for a new schedule: the hourly tab is shown with an interval of 1, the once
			// and monthly tabs are hidden, day 1 of 1–28 is preselected, and the criteria default
			// to matching all.
			menuDetails.put("once", false);
			menuDetails.put("schtab1", "hide");
			menuDetails.put("now", true);
			menuDetails.put("later", false);
			menuDetails.put("laterClass", "hide");
			menuDetails.put("startDateOnce", "");
			menuDetails.put("hourly", true);
			menuDetails.put("schtab2", "");
			menuDetails.put("hourlyInterval", 1);
			menuDetails.put("hourlyStartDate", "");
			menuDetails.put("monthly", false);
			menuDetails.put("schtab3", "hide");
			menuDetails.put("dayOfMonth", getJSONObjectArray(1,28,1,false,1));
			menuDetails.put("never", false);
			menuDetails.put("schtab4", "hide");
			menuDetails.put("startTimeH", getJSONObjectArray(0,23,1,true,selHr));
			menuDetails.put("startTimeM", getJSONObjectArray(0,55,5,true,selMin));
			menuDetails.put("critAll", true);
			menuDetails.put("critAndOr", false);
			menuDetails.put("critClass", "hide");
			menuDetails.put("critAnd", true);
			menuDetails.put("critOr", false);
			menuDetails.put("critName", "");
			menuDetails.put("critAllName", "criteriaChoice");
			menuDetails.put("critLen", 0);
			// Builds rows 1 to 49, of which only row 1 starts visible; saved criteria are later
			// written into these same row objects in place.
			JSONArray critArr=new JSONArray();
			for(int i=1;i<50;i++){
        		critArr.put(getCriteriaJSONObject(i));
			}
			menuDetails.put("otherMailClass", "txtbox hide");
			if(!"".equals(instId)){
				// The time array is read by position: [0] and [1] preselect the minute and hour,
				// [2] is the day of month for monthly schedules, and [3]/[2]/[4] form the start
				// date string.
				String[] time=ViewScheduleDetails.getScheduleTimeDetailsFromInstanceId(instanceId);
				String schType=DiscoveryScheduleUtils.getDiscoveryScheduleType(instanceId);
				String savedSchName=PMPNotificationUtils.getScheduleName(instanceId);
				// Each schedule type shows its own tab and hides the others; any type other than
				// Once and Monthly is treated as hourly and also loads its interval.
				if("Once".equals(schType)){
					menuDetails.put("schtab1", "");
			        menuDetails.put("once", true);
			        menuDetails.put("schtab2", "hide");
			        menuDetails.put("hourly", false);
			        menuDetails.put("monthly", false);
			        menuDetails.put("schtab3", "hide");
			        String date=time[3]+"/"+time[2]+"/"+time[4];
			        menuDetails.put("startDateOnce", date);
				}
				else if("Monthly".equals(schType)){
					menuDetails.put("schtab1", "hide");
			        menuDetails.put("once", false);			        
			        menuDetails.put("schtab2", "hide");
			        menuDetails.put("hourly", false);
			        menuDetails.put("monthly", true);
			        menuDetails.put("schtab3", "");
			        menuDetails.put("dayOfMonth", getJSONObjectArray(1,28,1,false,Integer.parseInt(time[2])));			        
				}
				else{
					menuDetails.put("schtab1", "hide");
			        menuDetails.put("once", false);
			        menuDetails.put("hourly", true);
			        menuDetails.put("schtab2", "");			        
			        menuDetails.put("monthly", false);
			        menuDetails.put("schtab3", "hide");
			        String hourlyInterval= DiscoveryScheduleUtils.getHourlyInterval(instanceId, savedSchName);
			        menuDetails.put("hourlyInterval", hourlyInterval);
			        String date=time[3]+"/"+time[2]+"/"+time[4];
			        menuDetails.put("hourlyStartDate", date);
				}

				menuDetails.put("time", "");
		        menuDetails.put("startTimeH", getJSONObjectArray(0,23,1,true,Integer.parseInt(time[1])));
		        // The minute list holds only multiples of five, so a saved minute such as 07
		        // leaves no option selected.
		        menuDetails.put("startTimeM", getJSONObjectArray(0,55,5,true,Integer.parseInt(time[0])));		        
		        JSONObject notify = DiscoveryScheduleUtils.getNotificationDetails(instanceId);
		        if(notify.getBoolean("notifyAdminMailStat")){
		        	menuDetails.put("isPSCUsr1", true);
		        }
		        else{
		        	menuDetails.put("isPSCUsr1", false);
		        }
		        if(notify.getBoolean("notifyUserMailStat")){
		        	menuDetails.put("isPSCUsr5", true);
		        	// The addresses are joined with commas, so two entries become one
		        	// comma-separated string. An empty list clears the user-mail flag and hides
		        	// the message and mail fields even though the flag was set.
		        	JSONArray mails=notify.getJSONArray("emails");
		        	String mailVal="";
		        	String[] MailsArr=new String[mails.length()];
		        	for(int i=0;i<mails.length();i++){
		        		MailsArr[i]=(String) mails.get(i);
		        	}
		        	mailVal=String.join(",",MailsArr);
		        	menuDetails.put("PassShaMailId", mailVal);
		        	if(MailsArr.length==0){
		        		menuDetails.put("isPSCUsr5", false);
			        	menuDetails.put("notifyMsgClass", "plaintxt hide");
			        	menuDetails.put("otherMailClass", "txtbox hide");
		        	}else{
		        	menuDetails.put("notifyMsgClass", "plaintxt");
		        	menuDetails.put("otherMailClass", "txtbox");
		        	}
		        }
		        else{
		        	menuDetails.put("isPSCUsr5", false);
		        	menuDetails.put("PassShaMailId", "");
		        	menuDetails.put("notifyMsgClass", "plaintxt hide");
		        	menuDetails.put("otherMailClass", "txtbox hide");
		        }
		        Long taskId=DiscoveryScheduleUtils.getResourceTaskID(instanceId);
		        int criteriaChoice=DiscoveryScheduleUtils.getScheduleCriteriaChoice(taskId);
		        // A criteria choice of 1 means match all and hides the criteria rows; 2 shows them
		        // joined with AND; any other value shows them joined with OR.
		        if(criteriaChoice!=1){
		        	menuDetails.put("critAll", false);
		        	menuDetails.put("critAndOr", true);
		        	menuDetails.put("critClass", "");
		        	if(criteriaChoice==2){
		        		menuDetails.put("critAnd", true);
		        	}else{
		        		menuDetails.put("critOr", true);
		        		menuDetails.put("critAnd", false);
		        	}
		        	// Saved criteria fill rows 1, 2, … in order, each through setCriteriaObject
		        	// with its 1-based row number.
		        	String[] criteria=DiscoveryScheduleUtils.getScheduleCriteria(taskId);
		        	for(int i=0;i<criteria.length;i++){
		        		setCriteriaObject(criteria[i],(JSONObject)critArr.get(i),i+1);
		        	}
		        }
		        else{
		        	menuDetails.put("critAll", true);
		        	menuDetails.put("critAndOr", false);
		        	menuDetails.put("critClass", "hide");
		        }
		        String currentScheduleStatus=DiscoveryUtils.getDiscoveryCurrentScheduleStatus(instanceId,schType, savedSchName);
		        String nextScheduleTime=ViewScheduleDetails.getScheduleTimeFromInstanceId(instanceId);
		        ScheduleUtil sch= new ScheduleUtil();
		        boolean isDispInstPres=ViewScheduleDetails.isDisplayNameInstPresent(instanceId);
		        boolean isScheduleEnabled;
		        // Only an ADMIN_STATUS of 3 counts as enabled; any other value marks the schedule
		        // disabled.
		        int admStatus= sch.schedulerInstance.getTaskInputStatus(instanceId, "ADMIN_STATUS");
		        if(admStatus==3){
		        	isScheduleEnabled=true;
		        }
		        else{
		        	isScheduleEnabled=false;
		        }
		        menuDetails.put("isScheduleEnabled", isScheduleEnabled);
		        menuDetails.put("isScheduleAvailable", true);
		        menuDetails.put("nextScheduleTime", nextScheduleTime);
		        menuDetails.put("currentScheduleStatus", currentScheduleStatus);
		        // otherConditions is true when the schedule is disabled or when no display-name
		        // instance exists for it.
		        menuDetails.put("otherConditions", (!isScheduleEnabled || !isDispInstPres));
			}
			
			menuDetails.put("criteria", critArr);
			menuDetails.put("orgh", orgh);
			menuDetails.put("orgm", orgm);
			menuDetails.put("pmpcp", pmpcp);
			menuDetails.put("templateName", "components/subForm");
			menuDetails.put("layoutName", "components/ScheduleLayout");
		}
				
		
		return menuDetails;
	}
	
	/**
	 * Rounds up to the next multiple of five strictly after the given minute and returns {hour,
	 * minute}, carrying into the next hour at 55 or later: 21:50 gives 21:55, 21:55 gives 22:00,
	 * and 23:58 wraps to 00:00.
	 */
	private int[] getSlectMinHr(int orgHour,int orgMinute) {
		int[] sel=new int[2];
		if(orgMinute>=55){
			sel[1]=0;
			sel[0]=((orgHour+1)%24);
		}
		else{
			sel[1]=((int)(orgMinute/5)+1)*5%60;
			sel[0]=orgHour%24;
		}
		return sel;
	}

	/**
	 * criteria is a space-separated "condition operator value", the value taken whole. Fewer than
	 * three tokens throws.
	 */
	private void setCriteriaObject(String criteria, JSONObject crit, int i) {
		// The split limit of 3 keeps spaces inside the value, so "2 3 foo bar" gives condition
		// "2", operator "3" and value "foo bar".
		String[] val=criteria.split(" ",3);
		// Clearing the class makes the filled row visible.
		crit.put("class","");
		// Any condition token other than "2" leaves the row's default first option selected.
		if("2".equals(val[0])){
			crit.getJSONObject("select1").put("sel1",false);
			crit.getJSONObject("select1").put("sel2",true);
		}
		// The operator token names the option key, so "3" turns sel3 on after sel1 is turned off;
		// a token outside 1–6 adds a new key, and then no listed option is on.
		crit.getJSONObject("select2").put("sel1",false);
		String selected="sel"+val[1];
		crit.getJSONObject("select2").put(selected,true);
		crit.put("value",val[2]);
	}

	/**
	 * Builds one blank criteria row whose element ids all end in the option number; both selects
	 * start on their first option.
	 */
	public JSONObject getCriteriaJSONObject(int option){
		JSONObject criteria=new JSONObject();
		// Only row 1 is visible and carries the "criteria" value field.
		if(option==1){
			criteria.put("class","");
			criteria.put("valuefield","criteria");
		}else{
			criteria.put("class","hide");
			criteria.put("valuefield","");
		}
		criteria.put("id","con_"+option);
		JSONObject select1=new JSONObject();
		select1.put("id","conditionid_"+option);
		select1.put("sel1",true);
		select1.put("sel2",false);
		JSONObject select2=new JSONObject();
		select2.put("id","operatorid_"+option);
		select2.put("sel1",true);
		select2.put("sel2",false);
		select2.put("sel3",false);
		select2.put("sel4",false);
		select2.put("sel5",false);
		select2.put("sel6",false);
		criteria.put("select1",select1);
		criteria.put("select2",select2);
		criteria.put("valuefieldid","valuefieldid_"+option);
		criteria.put("value","");
		criteria.put("onclick1","deleteSearchConRow2("+option+")");
		if(option==1){
			criteria.put("firstclass","btnNormal plusminusbtn disabled");
		}
		else{
			criteria.put("firstclass","btnNormal plusminusbtn");
		}
		// Row 49 is the last row built, so it gets no add handler; every other row adds the next
		// row number.
		if(option==49){
			criteria.put("onclick2","");
		}else{
			criteria.put("onclick2","addSearchConCriteriaRow("+(option+1)+")");
		}
		return criteria;
	}
	
	
	/**
	 * Builds select options from start to end inclusive, stepping by dif, which must be positive
	 * for the loop to end. Each value is zero-padded below 10, but the display text is padded only
	 * when appendZero is set. The option equal to selVal is marked selected, so (1,28,1,false,5)
	 * yields value "05", dispVal "5" selected; if no index equals selVal, nothing is selected.
	 */
	public JSONArray getJSONObjectArray(int start,int end,int dif,boolean appendZero,int selVal){
		JSONArray arr=new JSONArray();
		for(int index=start;index<=end;index+=dif){
			JSONObject obj=new JSONObject();
			String value="";
			boolean selected=false;
			String dispVal="";
			if(index<10)
				value="0"+index;
			else
				value=""+index;
			if(appendZero){
				dispVal=value;				
			}else{
				dispVal=""+index;
			}
			if(index==selVal)
				selected=true;
			obj.put("value", value);
			obj.put("dispVal", dispVal);
			obj.put("selected", selected);
			arr.put(obj);
		}
		return arr;
	}
}

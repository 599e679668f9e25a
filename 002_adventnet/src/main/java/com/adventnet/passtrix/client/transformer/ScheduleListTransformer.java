/*
 * Turns each cell of the schedule list table into display text for users who hold the schedule
 * management role; other users keep the default rendering. Each call reads the row's associated
 * properties, picks a branch by the column alias and writes the chosen text into the rendered
 * attributes as VALUE. The status and type columns are localized through renderer properties and
 * message keys. The schedule type column describes how often the schedule repeats. Rows with no
 * start date are described from a repeat frequency and skip count; rows with a start date are
 * described as one run or a fixed time period. Any exception is printed and swallowed, so a bad
 * row never stops the table from rendering.
 */
package com.adventnet.passtrix.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.PasswordRotationUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ScheduleListTransformer extends DefaultTransformer   {

    @Override
    public void renderCell(TransformerContext context){

        try{
            ViewContext vc=context.getViewContext();
            HttpServletRequest request=vc.getRequest();
            // The default rendering runs first so the attribute map already holds its entries; the
            // branches below then overwrite VALUE.
            super.renderCell(context);
            if(request.isUserInRole(Roles.FeatureRole.get("ScheduleManagement").roleName))
            {
                TableTransformerContext  tableContext = (TableTransformerContext) context ;
                HashMap<String,Object> props =tableContext.getRenderedAttributes();

		String value = "";
                String nxtSchTime ="" ;
                // These casts unbox or narrow straight from the row; a null ADMIN_STATUS or a
                // non-Timestamp SCHEDULE_TIME throws, and the catch at the end leaves the cell
                // partly rendered.
                int admStatus = (Integer)context.getAssociatedPropertyValue("ADMIN_STATUS");
                Date nextSchTime=(Date)context.getAssociatedPropertyValue("SCHEDULE_TIME");
                String colAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                Long instanceID   =(Long)context.getAssociatedPropertyValue("INSTANCE_ID");
                if (nextSchTime!=null){
                    // The formatted time is worked out for every column but is only used by the
                    // SCHEDULE_TIME branch.
                    nxtSchTime = ViewScheduleDetails.getScheduleExecutionTime((Timestamp)nextSchTime);
                    }
                if ("Status".equals(colAlias)){
                         // The admin status number, as a string, is the key handed to
                         // getRequiredRendererProps, and its result is localized.
                         value= I18NUserUtil.getMsg(getRequiredRendererProps(admStatus+"", tableContext, false));
                      }
                         else if("TRANSLATEDLANGUAGE".equals(colAlias)){
                                value=(String)context.getAssociatedPropertyValue("TRANSLATEDLANGUAGE");
                                int scheduleTypeId=(Integer)context.getAssociatedPropertyValue("SCHEDULETYPEID");
                                // Schedule types 103 to 106 take the name of the instance's
                                // resource group as a message argument; every other type uses its
                                // own message with no argument.
                                if(scheduleTypeId == 103 || scheduleTypeId == 104 || scheduleTypeId == 105 || scheduleTypeId == 106 )
                                 {
                                   Long grpID=PasswordRotationUtil.getResourceGroupID(instanceID);
                                   String resourceGrpName=PMPUtils.getGroupName(grpID);
                                   value =  I18NUserUtil.getMsg(getRequiredRendererProps(scheduleTypeId+"", tableContext, false),resourceGrpName);
                                    }
                               else{
                                   scheduleTypeId=(Integer)context.getAssociatedPropertyValue("SCHEDULETYPEID");
                                    value = I18NUserUtil.getMsg(getRequiredRendererProps(scheduleTypeId+"",tableContext,false));
                            }
                           // ACTUAL_VALUE keeps the localized type text, while VALUE gets the raw
                           // TRANSLATEDLANGUAGE value from the next line.
                           props.put("ACTUAL_VALUE", value);
                           value=(String)context.getAssociatedPropertyValue("TRANSLATEDLANGUAGE");
                        }
                        else if ("DISCOVERY_SCHEDULE_NAME".equals(colAlias))
                            {
                                value=(String)context.getAssociatedPropertyValue("DISCOVERY_SCHEDULE_NAME");

                            }else if("SCHEDULE_TIME".equals(colAlias))
                               {
                                // value is still empty here, so the cell shows only the formatted
                                // next run time, or nothing when the row has no SCHEDULE_TIME.
                                value=value+ nxtSchTime;

                               }
                             else if ("Schedule_Type".equals(colAlias)){
                                Date  stDate   = (Date)context.getAssociatedPropertyValue("START_DATE");
                                Date  endDate  = (Date)context.getAssociatedPropertyValue("END_DATE");
                                // With no start date, the schedule is described by
                                // REPEAT_FREQUENCY, matched after trimming and ignoring case, and
                                // by SKIP_FREQUENCY. If the frequency is null, value stays empty.
                                if(stDate == null){
									String repeatFreq   = (String)context.getAssociatedPropertyValue("REPEAT_FREQUENCY");
									repeatFreq = (repeatFreq != null) ? repeatFreq.trim() : null;
									Integer skipFreq      = (Integer)context.getAssociatedPropertyValue("SKIP_FREQUENCY");
									if(repeatFreq != null){
										if ("Daily".equalsIgnoreCase(repeatFreq)){
											// SKIP_FREQUENCY counts skipped periods, so the cycle
											// is skipFreq+1. For example, Daily with 2 becomes
											// "once in 3 days". A null skip count throws when
											// unboxed.
											if(skipFreq == 0){
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_daily");
											}
											else if(skipFreq == 1){
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_on_alternate_Days");
											}
											else{
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_days",(skipFreq+1)+"");
											}
										}
										else if("MONTHLY".equalsIgnoreCase(repeatFreq)){
											if(skipFreq == 0){
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_month");
											}
											else{
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_month",(skipFreq+1)+"");
											}
										}
										else if("YEARLY".equalsIgnoreCase(repeatFreq)){
											if(skipFreq == 0){
												value = value+I18NUserUtil.getMsg("java.ScheduleListTransformer.run_every_year");
											}
											else{
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.run_once_in_years",(skipFreq+1)+"");
											}
										}
										else if ("WEEKLY".equalsIgnoreCase(repeatFreq)){
											if(skipFreq == 0){
												value = value+I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_week");
											}
											else{
												value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_weeks",(skipFreq+1)+"");
											}
										}
										else{
											// Any frequency text other than the four known ones is
											// shown as a single run.
											value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_only_once");
										}
										props.put("VALUE",value);
									}
								}

                                    if(stDate != null){
                                            // A start date equal to the end date means the
                                            // schedule runs once. Otherwise the text comes from
                                            // TIME_PERIOD and UNIT_OF_TIME.
                                            if(endDate!=null && stDate.compareTo(endDate)==0){
                                                    value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_only_once");
                                            }
                                            else{
                                                Long timePeriod =(Long)context.getAssociatedPropertyValue("TIME_PERIOD");
                                                String unitOfTime =(String)context.getAssociatedPropertyValue("UNIT_OF_TIME");
                                                // Unit names are compared case-sensitively as
                                                // "Seconds", "minutes" and "Hours". Any other unit
                                                // leaves value empty.
                                                if("Seconds".equals(unitOfTime)){
                                                    if(timePeriod>=60){
                                                        // Periods of a minute or more are split. For
                                                        // example, 150 seconds gives 2 minutes 30 seconds,
                                                        // and 120 seconds gives just "2 minutes".
                                                        Long mins = (timePeriod)/60;
                                                        Long sec = (timePeriod)%60;
                                                        value = value+((sec != 0) ? I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_mins_and_secs",mins+"",sec+""):I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_minutes",mins+""));
                                                    }
                                                    else {
                                                        value = value+I18NUserUtil.getMsg("runs every {0} seconds", timePeriod+"");
                                                    }
                                                }
                                                if ("minutes".equals(unitOfTime)){
                                                    if(timePeriod>=60){
                                                        // For example, 90 minutes gives 1 hour 30 minutes;
                                                        // 120 minutes gives "every 2 hours".
                                                        Long hrs = (timePeriod)/60;
                                                        Long mins = (timePeriod)%60;
                                                        value =value+((mins != 0) ? I18NUserUtil.getMsg("java.scheduleListTransformer.runs_every_hrs_and_minutes",hrs+"",mins+""): I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_hrs",hrs+""));
                                                    }
                                                    else{
                                                        value = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_minutes",timePeriod+"");
                                                    }
                                                }
                                                if ("Hours".equals(unitOfTime)){
                                                    if(timePeriod>=24){
                                                        // For example, 30 hours gives 1 day 6 hours, 24
                                                        // hours gives "daily" and 48 hours gives "once in 2
                                                        // days".
                                                        Long day = (timePeriod)/24;
                                                        int hrs = (int) (timePeriod%24);
                                                        value =value+((hrs != 0) ? I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_days_and_hrs",day+"",hrs+""):(day.longValue() == 1L)? I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_daily"):I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_days",day+""));
                                                    }
                                                    else{
                                                        value =value+I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_hrs",timePeriod+"");
                                                    }
                                                }
                                            }
                                    }
                                }
                                // Every role-holder's cell reaches this put, so a column alias not
                                // handled above ends up with an empty VALUE.
                                props.put("VALUE", value);

            }
    }catch(Exception e) {e.printStackTrace();}

}


}

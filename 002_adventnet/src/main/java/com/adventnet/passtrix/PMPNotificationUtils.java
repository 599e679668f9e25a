package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Lookups for notifications.
 */
public class PMPNotificationUtils {

    /** The resource an account belongs to. */
    public static Long getResourceId(Long accountId) throws DataAccessException {
        return ResourceUtils.getResourceId(accountId);
    }

    /** The notifications (Ptrx_Notification) of that type set for the resources, schedules and such with these ids. */
    public static ArrayList getResNotifiedID(ArrayList resourceIds, String notificationType) throws DataAccessException {
        ArrayList ids = new ArrayList();
        Iterator it = PersistenceHandler.getObjects("Ptrx_Notification", new Criteria(Column.getColumn("Ptrx_Notification", "RESOURCEID"), resourceIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Ptrx_Notification", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL))).getRows("Ptrx_Notification");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).get("NOTIFICATIONID"));
        }
        return ids;
    }

    private static DataObject getNotifications(ArrayList notificationIds) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_Notification", new Criteria(Column.getColumn("Ptrx_Notification", "NOTIFICATIONID"), notificationIds, QueryConstants.IN));
    }

    /** Whether one of the notifications mails its address list ("5") or the administrators ("10"). */
    public static boolean getNotifyUserStat(ArrayList notificationIds, String notifyType) throws DataAccessException {
        Iterator it = getNotifications(notificationIds).getRows("Ptrx_Notification");
        while (it.hasNext()) {
            if (Boolean.TRUE.equals(((Row) it.next()).get("10".equals(notifyType) ? "NOTIFYADMINS" : "NOTIFYUSERS"))) {
                return true;
            }
        }
        return false;
    }

    /** The addresses of the notifications' mail lists (comma-separated MAILIDS). */
    public static ArrayList getNotifyMailId(ArrayList notificationIds) throws DataAccessException {
        ArrayList mailIds = new ArrayList();
        Iterator it = getNotifications(notificationIds).getRows("Ptrx_Notification");
        while (it.hasNext()) {
            String mails = (String) ((Row) it.next()).get("MAILIDS");
            for (String mail : mails == null ? new String[0] : mails.split(",")) {
                if (!mail.isBlank() && !mailIds.contains(mail.trim())) {
                    mailIds.add(mail.trim());
                }
            }
        }
        return mailIds;
    }

    /**
     * When the notification of that type for the id mails the administrators: the users with the
     * feature role, as USERID_i (user id) and USERNAME_i (login name).
     */
    public static Hashtable getnotifiedUsers(String featureRole, String notificationType, String resourceId) throws Exception {
        Hashtable users = new Hashtable();
        ArrayList resourceIds = new ArrayList();
        resourceIds.add(Long.valueOf(resourceId));
        if (getNotifyUserStat(getResNotifiedID(resourceIds, notificationType), "10")) {
            int i = 0;
            for (Map.Entry<Long, String[]> user : PMPUserUtil.getUsersContainingFeatureRole(featureRole).entrySet()) {
                users.put("USERID_" + i, user.getKey());
                users.put("USERNAME_" + i++, user.getValue()[0]);
            }
        }
        return users;
    }

    /** The login name of the user with that e-mail address; null when no user has it. */
    public static String getUserNameFromMailId(String mailId) throws DataAccessException {
        return PMPUtils.getUserName((Long) PersistenceHandler.getObjects("AaaContactInfo", "EMAILID", mailId).getFirstValue("AaaContactInfo", "USER_ID"));
    }

    public static String getScheduleName(Long instanceId) throws DataAccessException {
        return ViewScheduleDetails.getScheduleDisplayName(instanceId);
    }

    /** Records a run of a scheduled task in the task audit (TaskAudit). */
    public static void TaskAudit(String taskName, Timestamp startTime, Timestamp endTime, String executedBy, String status, String taskType, String scheduleName)
            throws DataAccessException {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("TaskAudit");
        row.set("TASKNAME", taskName);
        row.set("SCHEDULE_START_TIME", startTime);
        row.set("SCHEDULE_FINISH_TIME", endTime);
        row.set("EXECUTEDBY", executedBy);
        row.set("STATUS", status);
        row.set("TASKTYPE", taskType);
        row.set("SCHEDULENAME", scheduleName);
        dobj.addRow(row);
        PersistenceHandler.update(dobj);
    }
}

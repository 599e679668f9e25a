/*
 * Treats the PkiPushNotification table as holding one current PKI notification, and tracks each
 * user's response to it in PkiPushNotifyStatus. applyCurrent replaces the stored row when a
 * different Creator notification arrives and broadcasts it to every session on the pkiNotification
 * endpoint. syncUnreadToUser re-sends the stored row to one user, but only while its build number
 * matches the server's and that user's status does not hide it. updateStatus records the viewed,
 * closed or remind flags that syncUnreadToUser later reads back. Each public method except
 * getInstance logs and swallows its exceptions, so on failure callers get null or nothing.
 */
package com.calvodex.pkiop.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.zoho.yali.pushnotification.PushNotifier;
import com.zoho.yali.pushnotification.message.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PkiPushNotificationService {

    private static Logger logger = Logger.getLogger(PkiPushNotificationService.class.getName());

    public static final String ENDPOINT = "pkiNotification";

    /**
     * These per-user values are stored in STATUS_FLAG. Only VIEWED and CLOSED can hide a
     * notification in isPermanentlyDismissed, so REMIND lets it be sent again.
     */
    public static final int STATUS_VIEWED = 1;
    public static final int STATUS_CLOSED = 2;
    public static final int STATUS_REMIND = 3;

    /**
     * These JSON keys are used both for the pushed message and for reading the Creator records
     * that PushNotificationPollTask parses.
     */
    public static final String K_ID          = "NOTIFICATION_ID";
    public static final String K_SEVERITY    = "SEVERITY";
    public static final String K_CONTENT     = "NOTIFICATION_CONTENT";
    public static final String K_REDIRECT    = "REDIRECT_URL";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance to other threads.
     */
    private static volatile PkiPushNotificationService instance;
    private PkiPushNotificationService() { }

    public static PkiPushNotificationService getInstance() {
        if (instance == null) {
            synchronized (PkiPushNotificationService.class) {
                if (instance == null) {
                    instance = new PkiPushNotificationService();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored notification's id, or null when content is empty or any step fails.
     * Example: the stored row has CREATOR_NOTIF_ID 42 and BUILD_NO 100, and the call passes 42
     * with build 101. Only BUILD_NO is rewritten to 101, nothing is broadcast, and the existing id
     * is returned.
     */
    public Long applyCurrent(Long creatorNotifId, String severity, String content, String redirectUrl, Long buildNo) {
        try {
            if (content == null || content.isEmpty()) {
                return null;
            }
            Row current = getStoredRow();

            // Same Creator notification already stored: only keep its build number up to date.
            if (current != null && creatorNotifId != null && creatorNotifId.equals(current.getLong("CREATOR_NOTIF_ID"))) {
                if (buildNo != null && !buildNo.equals(current.getLong("BUILD_NO"))) {
                    refreshStoredBuild(buildNo);
                }
                return current.getLong("NOTIFICATION_ID");
            }
            // A different or null Creator id replaces the notification. Old rows are deleted first
            // so that getStoredRow later finds the new one. Status rows are not touched here, but
            // they stay keyed by the old id, so they no longer match.
            clearCurrent();
            Long id = persist(creatorNotifId, severity, content, redirectUrl, buildNo);
            // The broadcast happens only after a successful insert, so clients receive an id that
            // exists in the table.
            if (id != null) {
                broadcast(buildMessage(id, severity, content, redirectUrl));
            }
            return id;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.applyCurrent()", e);
            return null;
        }
    }

    /**
     * Rewrites BUILD_NO on the first row of an unfiltered select, which is the same row
     * getStoredRow returns. An empty table makes this a no-op.
     */
    private void refreshStoredBuild(Long buildNo) throws Exception {
        Persistence p = PKILookupUtil.getPersistence();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PkiPushNotification"));
        sql.addSelectColumn(Column.getColumn("PkiPushNotification", "*"));
        DataObject dobj = p.get(sql);
        if (dobj.isEmpty()) {
            return;
        }
        Row r = (Row) dobj.getRows("PkiPushNotification").next();
        r.set("BUILD_NO", buildNo);
        dobj.updateRow(r);
        p.update(dobj);
    }

    public void clearCurrent() {
        try {
            // Removes every stored notification (all ids greater than 0).
            PKILookupUtil.getPersistence().delete(
                    new Criteria(Column.getColumn("PkiPushNotification", "NOTIFICATION_ID"), 0L, QueryConstants.GREATER_THAN));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.clearCurrent()", e);
        }
    }

    /**
     * Skips silently when no row is stored, when its id or BUILD_NO is null, when BUILD_NO differs
     * from currentBuildNo, or when the user's flag dismisses it. As a result, a row stored without
     * a build number is never re-sent.
     */
    public void syncUnreadToUser(Long accountId) {
        if (accountId == null) {
            return;
        }
        try {
            Row r = getStoredRow();
            if (r == null) {
                return;
            }
            Long id = r.getLong("NOTIFICATION_ID");
            if (id == null) {
                return;
            }
            Long storedBuild = r.getLong("BUILD_NO");
            if (storedBuild == null || !storedBuild.equals(currentBuildNo())) {
                return;
            }
            String severity = r.getString("SEVERITY");
            // If the status map has no entry for this id, the lookup yields null, which
            // isPermanentlyDismissed treats as never seen.
            if (isPermanentlyDismissed(userStatusFlags(accountId).get(id), severity)) {
                return;
            }
            // Content is read from the NOTIF_CONTENT column but is sent under the
            // NOTIFICATION_CONTENT key.
            String json = buildMessage(id, severity, r.getString("NOTIF_CONTENT"), r.getString("REDIRECT_URL"));
            pushToUser(accountId, json);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.syncUnreadToUser()", e);
        }
    }

    /**
     * Upserts one status row keyed by notification id and account. An existing row gets the new
     * flag and UPDATED_TIME; otherwise a new row is added. The flag is stored as given, without
     * checking it against the STATUS_ constants.
     */
    public void updateStatus(Long notificationId, Long accountId, int statusFlag) {
        if (notificationId == null || accountId == null) {
            return;
        }
        try {
            Persistence p = PKILookupUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn("PkiPushNotifyStatus", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("PkiPushNotifyStatus", "USER_ID"), accountId, QueryConstants.EQUAL));
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PkiPushNotifyStatus"));
            sql.addSelectColumn(Column.getColumn("PkiPushNotifyStatus", "*"));
            sql.setCriteria(c);
            DataObject dobj = p.get(sql);

            if (!dobj.isEmpty()) {
                // If duplicate rows exist for this pair, only the first returned one is changed.
                Row r = (Row) dobj.getRows("PkiPushNotifyStatus").next();
                r.set("STATUS_FLAG",  statusFlag);
                r.set("UPDATED_TIME", System.currentTimeMillis());
                dobj.updateRow(r);
                p.update(dobj);
            } else {
                DataObject wobj = new WritableDataObject();
                Row r = new Row("PkiPushNotifyStatus");
                r.set("NOTIFICATION_ID", notificationId);
                r.set("USER_ID",         accountId);
                r.set("STATUS_FLAG",     statusFlag);
                r.set("UPDATED_TIME",    System.currentTimeMillis());
                wobj.addRow(r);
                p.add(wobj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.updateStatus()", e);
        }
    }

    /**
     * A null creator id or build number leaves that column unset. The id returned is read from the
     * DataObject that add returns.
     */
    private Long persist(Long creatorNotifId, String severity, String content, String redirectUrl, Long buildNo) throws Exception {
        DataObject wobj = new WritableDataObject();
        Row r = new Row("PkiPushNotification");
        if (creatorNotifId != null) {
            r.set("CREATOR_NOTIF_ID", creatorNotifId);
        }
        if (buildNo != null) {
            r.set("BUILD_NO", buildNo);
        }
        r.set("SEVERITY",      severity);
        r.set("NOTIF_CONTENT", content);
        r.set("REDIRECT_URL",  redirectUrl);
        r.set("CREATED_TIME",  System.currentTimeMillis());
        wobj.addRow(r);
        DataObject added = PKILookupUtil.getPersistence().add(wobj);
        return (Long) added.getFirstValue("PkiPushNotification", "NOTIFICATION_ID");
    }

    /**
     * Falls back to the same fixed default that PushNotificationPollTask uses, so stored and
     * current build numbers compare equal when the server number is blank.
     */
    private static Long currentBuildNo() {
        String b = PKIServerUtil.getKMPServerNumber();
        if (b == null || b.trim().isEmpty()) {
            b = "7151";
        }
        return Long.valueOf(b);
    }

    /**
     * Returns the first row of an unordered select, or null for an empty table. applyCurrent
     * clears the table before each insert, which keeps this to the current notification.
     */
    private Row getStoredRow() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PkiPushNotification"));
        sql.addSelectColumn(Column.getColumn("PkiPushNotification", "*"));
        DataObject dobj = PKILookupUtil.getPersistence().get(sql);
        if (dobj.isEmpty()) {
            return null;
        }
        return (Row) dobj.getRows("PkiPushNotification").next();
    }

    /**
     * Maps notification id to STATUS_FLAG for one user. Rows with a null id or flag are dropped,
     * and a later row for the same id overwrites an earlier one.
     */
    private Map<Long, Integer> userStatusFlags(Long accountId) throws Exception {
        Map<Long, Integer> statusMap = new HashMap<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PkiPushNotifyStatus"));
        sql.addSelectColumn(Column.getColumn("PkiPushNotifyStatus", "STATUS_ID"));
        sql.addSelectColumn(Column.getColumn("PkiPushNotifyStatus", "NOTIFICATION_ID"));
        sql.addSelectColumn(Column.getColumn("PkiPushNotifyStatus", "STATUS_FLAG"));
        sql.setCriteria(new Criteria(Column.getColumn("PkiPushNotifyStatus", "USER_ID"), accountId, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get(sql);
        if (!dobj.isEmpty()) {
            Iterator<?> rows = dobj.getRows("PkiPushNotifyStatus");
            while (rows.hasNext()) {
                Row r = (Row) rows.next();
                Long id = r.getLong("NOTIFICATION_ID");
                Integer flag = r.getInt("STATUS_FLAG");
                if (id != null && flag != null) {
                    statusMap.put(id, flag);
                }
            }
        }
        return statusMap;
    }

    // Closed notifications never reappear; viewed ones reappear only when IMPORTANT.
    private boolean isPermanentlyDismissed(Integer statusFlag, String severity) {
        // Null means the user has no status row for this notification. Example: flag 1 with
        // severity "info" returns true, flag 1 with "IMPORTANT" returns false, and flag 3 returns
        // false.
        if (statusFlag == null) {
            return false;
        }
        if (statusFlag == STATUS_CLOSED) {
            return true;
        }
        if (statusFlag == STATUS_VIEWED && !"IMPORTANT".equalsIgnoreCase(severity)) {
            return true;
        }
        return false;
    }

    /**
     * Null fields become empty strings so that every key is present in the JSON.
     */
    private String buildMessage(Long id, String severity, String content, String redirectUrl) {
        JSONObject o = new JSONObject();
        o.put(K_ID,       id);
        o.put(K_SEVERITY, severity == null ? "" : severity);
        o.put(K_CONTENT,  content == null ? "" : content);
        o.put(K_REDIRECT, redirectUrl == null ? "" : redirectUrl);
        return o.toString();
    }

    private void broadcast(final String json) {
        try {
            // The message ignores the session properties and returns the same JSON for every
            // recipient.
            Message<String> msg = sessionProps -> json;
            // A failure here is only logged, so applyCurrent still returns the new id.
            PushNotifier.notifyEndpoint(ENDPOINT, msg, Boolean.FALSE);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.broadcast()", e);
        }
    }

    private void pushToUser(Long accountId, final String json) {
        if (accountId == null) {
            return;
        }
        try {
            Message<String> msg = sessionProps -> json;
            // Targets only this one account's sessions on the same endpoint that broadcast uses.
            PushNotifier.notifyUser(ENDPOINT, Collections.singletonList(accountId), msg, Boolean.FALSE);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PkiPushNotificationService.pushToUser()", e);
        }
    }
}

/*
 * Scheduled task that queries a Creator report for notifications matching this product, build
 * number and license kind, picks one record, and passes it to
 * PkiPushNotificationService.applyCurrent. It stops early when the Creator configuration or
 * product name is missing. A null fetch result leaves the stored notification alone, while a
 * result with no usable record clears it. Fields are read with the service's K_ keys, with a
 * fallback that unpacks content and redirect URL from a subform value.
 */
package com.calvodex.pkiop.notification;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pkiop.license.PKILicenseMgmt;
import com.calvodex.pkiop.notification.creator.CreatorAPIHandler;
import com.calvodex.pkiop.notification.creator.CreatorCriteriaUtil;
import com.calvodex.pkiop.notification.creator.PushNotifierCreatorConf;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationPollTask implements Task {

    private static Logger logger = Logger.getLogger(PushNotificationPollTask.class.getName());

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "PushNotification: schedule triggered.");
            PushNotifierCreatorConf conf = PushNotifierCreatorConf.getInstance();
            if (!conf.isConfigured()) {
                logger.log(Level.INFO, "PushNotificationPollTask: Creator feed not configured; skipping.");
                return;
            }
            // Uses the same fixed default as currentBuildNo in the service, so builds still match
            // there when the server number is blank.
            String buildNo = PKIServerUtil.getKMPServerNumber();
            if (buildNo == null || buildNo.trim().isEmpty()) {
                buildNo = "7151";
            }
            PkiPushNotificationService service = PkiPushNotificationService.getInstance();

            String productName = getProductName();
            if (productName == null || productName.trim().isEmpty()) {
                logger.log(Level.INFO, "PushNotificationPollTask: product.name not found in product.conf; skipping poll.");
                return;
            }
            // Only a license type of "Registered", in any case, counts as a customer for the
            // enabled-for criteria.
            boolean isCustomer = "Registered".equalsIgnoreCase(PKILicenseMgmt.getLicenseType());
            String criteria = "("
                    + CreatorCriteriaUtil.getProductNameCriteria(productName)
                    + " && "
                    + CreatorCriteriaUtil.getBuildNumberCriteria(buildNo)
                    + " && "
                    + CreatorCriteriaUtil.getEnabledForCriteria(isCustomer)
                    + ")";

            JSONArray records = CreatorAPIHandler.getAllData(conf.getReportName(), criteria);
            // A null result keeps the current notification. An empty array falls through to
            // chooseLatest, which returns null and clears it.
            if (records == null) {
                return;
            }
            JSONObject chosen = chooseLatest(records);
            if (chosen == null) {
                service.clearCurrent();
                return;
            }
            // The Creator id is null only when the key is absent; a non-numeric value gives 0 from
            // optLong.
            Long creatorId  = chosen.has(PkiPushNotificationService.K_ID) ? chosen.optLong(PkiPushNotificationService.K_ID) : null;
            String severity = chosen.optString(PkiPushNotificationService.K_SEVERITY, "INFO");
            String content  = chosen.optString(PkiPushNotificationService.K_CONTENT, "");
            String redirectUrl = chosen.optString(PkiPushNotificationService.K_REDIRECT, "");
            // Fallback: content and redirect URL packed in the subform's display value, separated by "::::".
            if ((content == null || content.isEmpty()) && chosen.has("NOTIFICATION_CONTENT_SUBFORM")) {
                JSONArray sub = chosen.optJSONArray("NOTIFICATION_CONTENT_SUBFORM");
                if (sub != null && sub.length() > 0) {
                    String[] parts = sub.getJSONObject(0).optString("display_value", "").split("::::");
                    // Example: "a::::b::::c" gives content "b" and redirect "c". With fewer than
                    // three parts, content stays empty, and applyCurrent then returns null without
                    // changing anything.
                    if (parts.length >= 3) {
                        content = parts[1];
                        redirectUrl = parts[2];
                    }
                }
            }
            // A non-numeric build leaves buildNum null. The row is then stored without BUILD_NO,
            // and syncUnreadToUser never re-sends it.
            Long buildNum = null;
            try {
                buildNum = Long.valueOf(buildNo.trim());
            } catch (NumberFormatException ignored) {
            }
            service.applyCurrent(creatorId, severity, content, redirectUrl, buildNum);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PushNotificationPollTask.executeTask()", e);
        }
    }

    // Picks the highest-id IMPORTANT record, otherwise the highest-id record of any other severity.
    private static JSONObject chooseLatest(JSONArray records) {
        // Example: ids 5 INFO, 9 WARN and 3 IMPORTANT return the record with id 3. A record
        // without a numeric id reads as -1, which never beats the starting -1, so it is never
        // chosen. A missing severity counts as INFO.
        JSONObject important = null;
        JSONObject other = null;
        long importantId = -1L;
        long otherId = -1L;

        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.optJSONObject(i);
            if (rec == null) {
                continue;
            }
            long id = rec.optLong(PkiPushNotificationService.K_ID, -1L);
            if ("IMPORTANT".equalsIgnoreCase(rec.optString(PkiPushNotificationService.K_SEVERITY, "INFO"))) {
                if (id > importantId) {
                    importantId = id;
                    important = rec;
                }
            } else if (id > otherId) {
                otherId = id;
                other = rec;
            }
        }
        return important != null ? important : other;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    private static String getProductName() {
        // Reads product.name from conf/product.conf under the server.home system property. A
        // missing property or any read failure returns null, which makes executeTask skip the
        // poll.
        String home = System.getProperty("server.home");
        if (home == null) {
            return null;
        }
        File conf = new File(home + File.separator + "conf" + File.separator + "product.conf");
        try (FileInputStream in = new FileInputStream(conf)) {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("product.name");
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not read product.name from product.conf", e);
            return null;
        }
    }
}

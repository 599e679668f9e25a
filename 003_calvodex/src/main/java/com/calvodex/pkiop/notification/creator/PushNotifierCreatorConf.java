package com.calvodex.pkiop.notification.creator;

import com.calvodex.pki.framework.management.KmpSystemProperties;

/**
 * Where the notification feed is read: the report of the record API (push.creator.report) at its
 * base URL (push.creator.url, CreatorAPIHandler.DEFAULT_URL when unset).
 */
public class PushNotifierCreatorConf {
    private static final PushNotifierCreatorConf INSTANCE = new PushNotifierCreatorConf();

    public static PushNotifierCreatorConf getInstance() {
        return INSTANCE;
    }

    /** The feed is read only once a report is named. */
    public boolean isConfigured() {
        String report = getReportName();
        return report != null && !report.trim().isEmpty();
    }

    public String getReportName() {
        return KmpSystemProperties.getProperty("push.creator.report");
    }

    public String getBaseUrl() {
        String url = KmpSystemProperties.getProperty("push.creator.url");
        return url == null ? CreatorAPIHandler.DEFAULT_URL : url;
    }
}

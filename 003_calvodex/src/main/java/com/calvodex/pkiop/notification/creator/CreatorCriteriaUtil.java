package com.calvodex.pkiop.notification.creator;

/**
 * Conditions on the fields of the notification records, in the record API's criteria syntax
 * (FIELD == "value", joined by &&).
 */
public class CreatorCriteriaUtil {
    private static String equal(String field, String value) {
        return field + " == \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String getProductNameCriteria(String productName) {
        return equal("PRODUCT_NAME", productName);
    }

    public static String getBuildNumberCriteria(String buildNumber) {
        return equal("BUILD_NUMBER", buildNumber);
    }

    /** Records meant for customers, or for trial users. */
    public static String getEnabledForCriteria(boolean isCustomer) {
        return equal("ENABLED_FOR", isCustomer ? "CUSTOMER" : "TRIAL");
    }
}

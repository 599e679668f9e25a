package com.adventnet.passtrix.utils;

/**
 * The licence as the product reads it. Without a registered licence the installation runs the free
 * edition, which admits one administrator.
 */
public class PMPLicenseUtil {
    public static final String FREE_EDITION = "Free";

    public static String getEdition() {
        return FREE_EDITION;
    }

    public static int getLicenseAdminCount() {
        return 1;
    }

    /** Days left of the annual maintenance subscription; without a licence there is none, so none are left. */
    public static long getAMSExpiryRemainingDays() {
        return 0;
    }

    public static String getProductCategory() {
        return FREE_EDITION;
    }

    public static String getLicenseTypeDisplayName() {
        return FREE_EDITION;
    }

    public static boolean isMultiLanguage() {
        return false;
    }
}

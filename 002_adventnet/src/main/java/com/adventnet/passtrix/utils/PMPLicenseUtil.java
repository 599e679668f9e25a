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
}

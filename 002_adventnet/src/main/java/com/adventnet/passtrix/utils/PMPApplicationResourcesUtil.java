package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.ProductUtil;

import java.util.ResourceBundle;

/**
 * Texts of the application's resource bundle with the product's names filled in.
 */
public class PMPApplicationResourcesUtil {

    public static ResourceBundle getDefaultResourceBundle() {
        return I18NUtil.getDefaultResourceBundle();
    }

    public static String getMsg(ResourceBundle bundle, String key, String[] args) {
        return ProductUtil.getProdDetailsUpdatedProperty(I18NUtil.getMsg(bundle, key, args));
    }

    /** The architecture the server runs in: 32-bit or 64-bit. */
    public static String getPMPBitness() {
        return System.getProperty("sun.arch.data.model") + "-bit";
    }
}

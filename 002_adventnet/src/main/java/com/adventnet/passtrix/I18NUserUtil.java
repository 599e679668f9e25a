/*
 * Turns message keys into text through the inherited property-file lookup, then passes that text
 * through the product-detail substitution.
 */
package com.adventnet.passtrix;

import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUserUtil extends I18N {

    private static boolean fromPropFile = true;
    private static final Logger LOGGER = Logger.getLogger(I18NUserUtil.class.getName());

    /**
     * A null key returns null. When fromPropFile is false, the key is returned unchanged.
     */
    public static String getMsg(String msgKey, Object... args) throws Exception {
        if(msgKey == null) {
            return null;
        }

        if(fromPropFile) {
            return ProductUtil.getProdDetailsUpdatedProperty(getMsgFromPropFile(msgKey, args));
        } else {
            return msgKey;
        }
    }

    /**
     * Wrapper that does not throw: any failure is logged with its stack trace, and the key itself
     * is returned.
     */
    public static String getI18NMsg(String msgKey, Object... args) {
        try {
            return getMsg(msgKey, args);
        } catch (Exception keyExec) {
            LOGGER.log(Level.SEVERE, keyExec.getMessage(), keyExec);
            return msgKey;
        }
    }
}

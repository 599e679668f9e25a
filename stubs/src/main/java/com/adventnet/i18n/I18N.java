/*
 * Stand-in for the maker's i18n framework: messages from the ApplicationResources bundle on the
 * class path, with {0}-style arguments; a key with no message comes back as it is.
 */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    public static String getMsg(String key, Object... args) throws Exception {
        return getMsgFromPropFile(key, args);
    }

    /** The messages of the bundle as a script that defines the JavaScript object I18N. */
    public static String generateI18NScript() {
        org.json.JSONObject messages = new org.json.JSONObject();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");
            for (String key : bundle.keySet()) {
                messages.put(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            // no bundle: no messages
        }
        return "var I18N = " + messages + ";";
    }

    protected static String getMsgFromPropFile(String key, Object[] args) {
        String message;
        try {
            message = ResourceBundle.getBundle("ApplicationResources").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}

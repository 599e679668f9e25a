package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.I18NUserUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup for the server's own texts; the same bundle as I18NUserUtil.
 */
public class I18NUtil {

    public static String getMsg(String key) {
        return I18NUserUtil.getI18NMsg(key);
    }

    public static String getMsg(String key, String[] args) {
        return I18NUserUtil.getI18NMsg(key, (Object[]) args);
    }

    /** The message of the given bundle, the key itself when the bundle has none. */
    public static String getMsg(ResourceBundle bundle, String key, String[] args) {
        try {
            String message = bundle.getString(key);
            return args == null ? message : MessageFormat.format(message, (Object[]) args);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static ResourceBundle getDefaultResourceBundle() {
        return ResourceBundle.getBundle("ApplicationResources", Locale.getDefault());
    }

    public static String getBaseLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The language the user's texts are shown in; users have none of their own, so the server's. */
    public static String getLanguageId(String userName) {
        return Locale.getDefault().toString();
    }
}

package com.adventnet.passtrix;

/**
 * Texts of the mails the server sends.
 */
public class MailTemplateConstants {

    public static String getI18NMsg(String key) {
        return I18NUserUtil.getI18NMsg(key);
    }
}

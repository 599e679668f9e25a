/*
 * Stand-in for the maker's output encoder, handing on to Apache Commons Text.
 */
package com.adventnet.iam.xss;

import org.apache.commons.text.StringEscapeUtils;

public class IAMEncoder {
    public static String encodeHTML(String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }

    public static String encodeHTMLAttribute(String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }

    public static String encodeJavaScript(String value) {
        return StringEscapeUtils.escapeEcmaScript(value);
    }
}

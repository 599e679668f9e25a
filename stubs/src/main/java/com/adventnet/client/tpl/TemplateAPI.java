/*
 * Stand-in for the maker's client view framework: template helpers.
 */
package com.adventnet.client.tpl;

public class TemplateAPI {
    /** The search text with backslashes and double quotes escaped, for a quoted LIKE pattern. */
    public static String getEscapedSearchString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

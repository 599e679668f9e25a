package com.adventnet.passtrix.utils;

import java.util.regex.Pattern;

/**
 * Helpers for the command-line tools that run without the server.
 */
public class StandAloneUtils {
    /** True when the whole value matches the regular expression. */
    public static boolean validateInput(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }
}

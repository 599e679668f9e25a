package com.adventnet.passtrix.utils;

import java.util.regex.Pattern;

/**
 * Helpers for the command-line tools that run without the server.
 */
public class StandAloneUtils {
    /** The build number of the password manager, which its agents are matched against. */
    public static Integer PMP_BUILD_NO = 13100;

    /** True when the whole value matches the regular expression. */
    public static boolean validateInput(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }

    /** Whether this is the key manager alone (-Dkmp.standalone=true), without the password manager. */
    public static boolean isKMPStandalone = Boolean.getBoolean("kmp.standalone");
}

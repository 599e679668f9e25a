/*
 * Stand-in for the maker's configuration service: a value is the JVM system property of that
 * name.
 */
package com.zoho.conf;

public class Configuration {
    public static String getString(String name) {
        return System.getProperty(name);
    }
}

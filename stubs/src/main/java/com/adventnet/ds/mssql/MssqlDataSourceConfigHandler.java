/*
 * Stand-in for the framework's SQL Server data-source settings: the settings with the URL in the
 * Microsoft driver's form (jdbc:sqlserver://host:port;databaseName=db) in place of jTDS's.
 */
package com.adventnet.ds.mssql;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MssqlDataSourceConfigHandler {
    public Properties getModifiedProps(Properties dbProps) {
        Properties copy = new Properties();
        copy.putAll(dbProps);
        Matcher m = Pattern.compile("jdbc:jtds:sqlserver://([^;/]+)/([^;]+)(.*)").matcher(dbProps.getProperty("url", ""));
        if (m.matches()) {
            copy.setProperty("url", "jdbc:sqlserver://" + m.group(1) + ";databaseName=" + m.group(2) + m.group(3));
        }
        return copy;
    }
}

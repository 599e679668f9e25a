/*
 * Stand-in for the framework's application resources: the server home (system property
 * server.home, else the working directory).
 */
package com.adventnet.persistence.internal;

public class AppResources {
    public static final String SERVER_HOME = System.getProperty("server.home", ".");
}

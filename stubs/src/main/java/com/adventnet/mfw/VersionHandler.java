/*
 * Stand-in for the framework's product version hook: the build number of the installed product.
 */
package com.adventnet.mfw;

public interface VersionHandler {
    long getCurrentBuildNumber() throws Exception;
}

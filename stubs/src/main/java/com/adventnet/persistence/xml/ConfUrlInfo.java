/*
 * Stand-in for the persistence framework's conf-file locations: a path as the ConfFile table keeps
 * it, relative to the server home's conf folder with '/' separators.
 */
package com.adventnet.persistence.xml;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfUrlInfo {
    public static String getRelativePath(String path) {
        Path conf = Paths.get(System.getProperty("server.home", "."), "conf").toAbsolutePath().normalize();
        Path p = Paths.get(path).toAbsolutePath().normalize();
        return (p.startsWith(conf) ? conf.relativize(p) : p).toString().replace('\\', '/');
    }
}

/*
 * Stand-in for the persistence framework's listener of data-object XML migration: decides which
 * DO-XML files an update leaves alone.
 */
package com.adventnet.persistence.migration;

public interface DOXMLChangeListener {
    boolean skipXML(String xmlFile) throws Exception;
}

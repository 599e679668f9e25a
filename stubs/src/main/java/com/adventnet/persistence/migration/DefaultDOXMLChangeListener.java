/*
 * Stand-in for the persistence framework's default DO-XML migration listener: no file is skipped.
 */
package com.adventnet.persistence.migration;

public class DefaultDOXMLChangeListener implements DOXMLChangeListener {
    @Override
    public boolean skipXML(String xmlFile) throws Exception {
        return false;
    }
}

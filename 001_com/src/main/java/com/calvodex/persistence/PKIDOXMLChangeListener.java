/*
 * Decides, during migration, whether an update to a DO XML file is skipped. On a secondary server
 * every file is skipped. Any other server skips only files whose path contains one of a fixed list
 * of configuration paths, and logs each skip. Returning false leaves the file to the default
 * handling.
 */
package com.calvodex.persistence;

import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.calvodex.pki.util.PMPSPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIDOXMLChangeListener extends DefaultDOXMLChangeListener {
	
    private static Logger log = Logger.getLogger(PKIDOXMLChangeListener.class.getName());
    
	/**
	 * Returns true to skip. Matching uses contains, not equality, so an absolute path such as one
	 * ending in conf/module.xml matches, and so does any longer path that includes one of the
	 * listed strings.
	 */
	public boolean skipXML(String fileToBeUpdated) throws Exception {
	    /**
		 * Secondary servers skip every DO XML update; other servers skip only the files listed below.
		 */
    	if(PMPSPUtil.isSecondaryServer()) {
    		log.info(" DO XML file updation skipped for : " + fileToBeUpdated);
    		// The secondary-server check comes first, so a secondary server skips even files that
    		// are not on the list.
    		return true;
    	}else if (fileToBeUpdated.contains("conf/ClientComponents/menuconfiguration.xml") ||
            fileToBeUpdated.contains("conf/ClientComponents/systeminfo.xml") ||
            fileToBeUpdated.contains("conf/module.xml") ||
            fileToBeUpdated.contains("conf/ClientComponents/usermgmt.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/usermgmt.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/systeminfo.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-i18n.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-i18n.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-helpdesk.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-pwdreset-impl.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/pmpworkflow.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/UserOrgnMapping.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/resource-base-view.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/password-base-view.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/report-base-view.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/exportresource-base.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/privacy_settings.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-commandSet-impl.xml") ||
            fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-commandSeq-impl.xml") ||
            fileToBeUpdated.contains("conf/Authorization/auth-roles.xml")) {
            // Logged only for listed files, which keeps these skips apart from the
            // secondary-server skips logged above.
            log.log(Level.INFO, "SKIPPING::::::::Going to skip changes made to the file {0}", fileToBeUpdated);
            return true;
        }
        else{
            // Files that are not listed go through normal DO XML processing.
            return false;
        }
    }
}

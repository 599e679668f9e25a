/*
 * Writes a one-time summary of the running installation to the class logger at INFO level. The
 * summary covers product version and build, architecture, the database type passed in, product
 * category, the slave and RO server flags, base language, and the FIPS and application-scaling
 * state. Most values are looked up before the first log line, so a failure in those lookups skips
 * the whole summary rather than leaving a partial one.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPDetails {

    private static Logger out = Logger.getLogger(PMPDetails.class.getName());
    /**
     * dbType is logged exactly as given as the database version; it is not checked, so a null
     * prints as null.
     */
    public static void printPMPDetails(String dbType) {
        try {
            String productType =  PMPLicenseUtil.getProductCategory();

            boolean isSlaveServer = ClientUtil.isSlaveServer;

            boolean isFipsEnabled = ClientUtil.isFipsEnabled();

            Boolean ispam = FeatureEditionMapper.isPAM();
            Boolean isAMP = FeatureEditionMapper.isRAMOnly();

            boolean isSingleDBMultiServerEnabled = ServerUtil.isSingleDBMultiServerEnabled();

            String baseLanguage = I18NUtil.getBaseLanguage();

            boolean isROServer = ClientUtil.isROServer;

            out.log(Level.INFO,"Product Version : {0} ", PersistenceHandler.getProductVersion());
            out.log(Level.INFO,"Product Build Number : {0} ", PersistenceHandler.getProductBuildNumber());
            out.log(Level.INFO,"Product Architecture : {0} ", PMPApplicationResourcesUtil.getPMPBitness());
            out.log(Level.INFO,"Database Version : {0} ", dbType);
            out.log(Level.INFO,"Product Category : {0} ", productType);
            out.log(Level.INFO,"Slave Server Info : {0} ", isSlaveServer);
            out.log(Level.INFO,"RO Server : {0}",isROServer);
            out.log(Level.INFO,"Base Language : {0} ",baseLanguage);
            out.log(Level.INFO,"FIPS Enabled : {0} ",isFipsEnabled);
            out.log(Level.INFO,"Application Scaling Enabled : {0} ", isSingleDBMultiServerEnabled);

            // The base PMP build number is added only for the PAM and AMP editions, using the
            // edition checks made above.
            if(ispam || isAMP) {
                out.log(Level.INFO, "PMP base Version: {0} ", StandAloneUtils.PMP_BUILD_NO);
            }

        }
        catch (Exception e) {
            // Any exception ends the summary where it occurred and goes to standard error through
            // printStackTrace rather than to the logger; callers never see it.
            e.printStackTrace();
        }
    }
}

package com.adventnet.passtrix;

import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.logging.Logger;

/**
 *
 * Utility class to handle product specific variable values.
 * This class is being used to unite product specific variables
 * like name, log file names, home directory
 * in one place.
 */

public class ProductUtil {

    private static final Logger LOG = Logger.getLogger(ProductUtil.class.getName());

    public static final String PAM_SUPPORT_MAILID = "pam360-support@vendor.example";
    public static final String PMP_SUPPORT_MAILID = "passwordmanagerpro-support@vendor.example";
    public static final String AMP_SUPPORT_MAILID = "accessmanagerplus-support@vendor.example";
    public static final String PAM = "PAM360";
    public static final String PMP = "PMP";
    public static final String AMP = "AMP";
    public static final String PAM_FULLNAME = "PAM360";
    public static final String PMP_FULLNAME = "Password Manager Pro";
    public static final String AMP_FULLNAME = "Access Manager Plus";
    public static final String PMP_LOG_FILENAME = "pmp";
    public static final String PAM_LOG_FILENAME = "pam";
    public static final String AMP_LOG_FILENAME = "amp";
    public static final String PMP_HOME_DIRECTORY = "PassTrix";
    public static final String PAM_HOME_DIRECTORY = "PAM360";
    public static final String AMP_HOME_DIRECTORY = "Amp";

    public static final String PAM_WEBSITE_URL = "https://www.vendor.example/privileged-access-management";
    public static final String PMP_WEBSITE_URL = "https://www.vendor.example/products/passwordmanagerpro";
    public static final String AMP_WEBSITE_URL = "https://www.vendor.example/privileged-session-management/";

    public static final String PAM_EVAL_EMAIL = "pam360-eval@vendor.example";
    public static final String PMP_EVAL_EMAIL = "pmp-eval@vendor.example";
    public static final String AMP_EVAL_EMAIL = "amp-eval@vendor.example";

    public static final String PAM_COPYRIGHT_YEAR = "2019";
    public static final String PMP_COPYRIGHT_YEAR = "2025";
    public static final String AMP_COPYRIGHT_YEAR = "2022";

    /**KMP details Starts**/
    public static final String KMP_SUPPORT_MAILID = "keymanagerplus-support@vendor.example";
    public static final String KMP = "KMP";
    public static final String KMP_FULLNAME = "Key Manager Plus";
    public static final String KMP_LOG_FILENAME = "pki";
    public static final String KMP_HOME_DIRECTORY = "pki";
    public static final String KMP_WEBSITE_URL = "https://www.vendor.example/key-manager";
    public static final String KMP_EVAL_EMAIL = "keymanagerplus-eval@vendor.example";
    public static final String KMP_COPYRIGHT_YEAR = "2019";
    /**KMP details Ends**/

    public static final String METRACK_AMP_PRODUCTNAME = "AccessManagerPlus";
    public static final String METRACK_KMP_PRODUCTNAME = "CalvoDex Key Manager Plus";
    public static final String METRACK_PMP_PRODUCTNAME = "SecureCentral PassTrix";

    /**
     * Read once when the class loads, so changing kmp.standalone later has no effect.
     */
    static boolean isKMP = false;
    static {
    // Boolean.parseBoolean is true only for "true", ignoring case; any other value or an absent
    // property leaves isKMP false.
    if(System.getProperty("kmp.standalone")!=null && Boolean.parseBoolean(System.getProperty("kmp.standalone", "false"))) {
        isKMP = true;
    }
    }

    /**
     * Method to get the product short name: PAM360, AMP, KMP or PMP.
     * @return String
     */
    public static String getProductName() {
        // The order matters and is the same in every getter: isPAM wins over isRAMOnly, which wins
        // over isKMP, and PMP is the fallback. With both isPAM and isKMP true, PAM is returned.
        return FeatureEditionMapper.isPAM() ? PAM : FeatureEditionMapper.isRAMOnly() ? AMP : isKMP ? KMP : PMP;
    }

    /**
     * Method to get the product full name. PAM360 for PAM360 and
     * "Password Manager Pro" for PMP.
     * @return String
     */
    public static String getProductFullName() {
        return FeatureEditionMapper.isPAM() ? PAM_FULLNAME : FeatureEditionMapper.isRAMOnly() ? AMP_FULLNAME : isKMP ? KMP_FULLNAME : PMP_FULLNAME;
    }

    /**
     * Method to get the product support mail id.
     * @return String
     */
    public static String getSupportMailID() {
        return FeatureEditionMapper.isPAM() ? PAM_SUPPORT_MAILID : FeatureEditionMapper.isRAMOnly() ? AMP_SUPPORT_MAILID : isKMP ? KMP_SUPPORT_MAILID : PMP_SUPPORT_MAILID;
    }

    /**
     * Method to get the product log file name.
     * We've pam.log (file name) for PAM and pmp.log for product.
     * @return String
     */
    public static String getLogFileName() {
        return FeatureEditionMapper.isPAM() ? PAM_LOG_FILENAME : FeatureEditionMapper.isRAMOnly() ? AMP_LOG_FILENAME : isKMP ? KMP_LOG_FILENAME : PMP_LOG_FILENAME;
    }

    /**
     * Method to get the product home directory name.
     * For PAM360 it's PAM360 for PMP its PassTrix.
     * @return String
     */
    public static String getHomeDirectory() {
        return FeatureEditionMapper.isPAM() ? PAM_HOME_DIRECTORY : FeatureEditionMapper.isRAMOnly() ? AMP_HOME_DIRECTORY : isKMP ? KMP_HOME_DIRECTORY : PMP_HOME_DIRECTORY;
    }

    /**
     * Method to get the website URL.
     * @return String
     */
    public static String getWebsiteURL() {
        return FeatureEditionMapper.isPAM() ? PAM_WEBSITE_URL : FeatureEditionMapper.isRAMOnly() ? AMP_WEBSITE_URL : isKMP ? KMP_WEBSITE_URL : PMP_WEBSITE_URL;
    }

    /**
     * Method to get the eval mail id.
     * @return String
     */
    public static String getEvalMail(){
        return FeatureEditionMapper.isPAM() ? PAM_EVAL_EMAIL : FeatureEditionMapper.isRAMOnly() ? AMP_EVAL_EMAIL : isKMP ? KMP_EVAL_EMAIL : PMP_EVAL_EMAIL;
    }

    /**
     * Method to get the login page overview text.
     * @return String
     */
    public static String getLoginPageContent() throws Exception{
        // There is no isKMP branch, so KMP falls through to the passwordmanagerpro key. Any
        // failure from I18NUtil.getMsg is passed to the caller.
        return FeatureEditionMapper.isPAM() ? I18NUtil.getMsg("jsp.login.pam360.overview") : FeatureEditionMapper.isRAMOnly() ? I18NUtil.getMsg("jsp.login.amp.overview") : I18NUtil.getMsg("jsp.login.passwordmanagerpro.overview");
    }

    /**
     * Method to get the copy right year.
     * @return String
     */
    public static String getCopyRightYear() {
        return FeatureEditionMapper.isPAM() ? PAM_COPYRIGHT_YEAR : FeatureEditionMapper.isRAMOnly() ? AMP_COPYRIGHT_YEAR : isKMP ? KMP_COPYRIGHT_YEAR : PMP_COPYRIGHT_YEAR;
    }

    /**
     * This method is used to replace the product information placeholders in the given value.
     * @param applicationPropertyValue
     * @return the value with placeholders replaced, or null if the value is null
     */
    public static String getProdDetailsUpdatedProperty(String applicationPropertyValue) {
        return applicationPropertyValue == null ? null : applicationPropertyValue.replaceAll("\\{998\\}", getProductFullName())
                                                                    .replaceAll("\\{999\\}", getProductName())
                                                                    .replaceAll("\\{997\\}", getSupportMailID())
                                                                    .replaceAll("\\{996\\}", getLogFileName())
                                                                    .replaceAll("\\{995\\}", getProductName().toLowerCase())
                                                                    .replaceAll("\\{994\\}", getWebsiteURL())
                                                                    .replaceAll("\\{993\\}", getCopyRightYear());
    }

    /**
     * Method to get the METrack productName
     * @return String
     */
    public static String getMETrackProductName() {
        // Only PAM, AMP and the PMP fallback are covered; there is no isKMP branch. For PAM the
        // short name constant is returned, not a METRACK_ constant.
        return FeatureEditionMapper.isPAM() ? PAM : FeatureEditionMapper.isRAMOnly() ? METRACK_AMP_PRODUCTNAME : METRACK_PMP_PRODUCTNAME;
    }
}

package com.adventnet.passtrix.edition;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.PMPLicenseUtil;

/**
 * Which product this build is and which feature roles its licensed edition includes. This build
 * is the password manager: neither the privileged-access (PAM) nor the remote-access-only one.
 * Ptrx_FeatureEdition lists the feature roles of each edition.
 */
public class FeatureEditionMapper {

    public static boolean isPAM() {
        return false;
    }

    public static boolean isRAMOnly() {
        return false;
    }

    public static boolean isFeatureInEdition(String featureRoleName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_FeatureEdition", "ROLENAME"), featureRoleName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_FeatureEdition", "EDITION"), PMPLicenseUtil.getEdition(), QueryConstants.EQUAL));
        return !PersistenceHandler.getObjects("Ptrx_FeatureEdition", criteria).isEmpty();
    }
}

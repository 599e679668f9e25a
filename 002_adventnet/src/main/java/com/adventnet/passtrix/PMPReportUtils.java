package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Hashtable;

/**
 * Report and notification settings.
 */
public class PMPReportUtils {

    /** Whether licence-expiry alerts go to the administrators (ADMIN) or to the address list (EMAILIDS). */
    public static boolean isNotifiedonLicenseExp(String recipients) throws DataAccessException {
        return PMPUtils.isSettingEnabled("LICENSEEXPIRY_NOTIFY_" + recipients);
    }

    /** The comma-separated addresses licence-expiry alerts go to. */
    public static String getLicenseNotifiedMailIds() throws DataAccessException {
        Object ids = PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", "LICENSEEXPIRY_MAILIDS").getFirstValue("Ptrx_Settings", "SETTINGVALUE");
        return ids == null ? "" : (String) ids;
    }

    /** Whether the mail server logs in with the password of a stored account. */
    public static boolean isPMPAccountForMail(Long mailId) throws DataAccessException {
        return !getMailSettingCredential(mailId).isEmpty();
    }

    /** The stored account the mail server logs in with (RESOURCEID, ACCOUNTID); empty when there is none. */
    public static Hashtable getMailSettingCredential(Long mailId) throws DataAccessException {
        Hashtable credential = new Hashtable();
        Row row = PersistenceHandler.getObjects("Ptrx_MailSettingCredential", "MAILID", mailId).getFirstRow("Ptrx_MailSettingCredential");
        if (row != null) {
            credential.put("RESOURCEID", row.get("RESOURCEID"));
            credential.put("ACCOUNTID", row.get("ACCOUNTID"));
        }
        return credential;
    }
}

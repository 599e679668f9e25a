package com.calvodex.pki.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;

/**
 * Settings of the PKI reports and exports.
 */
public class PKIReportsUtil
{
    private static final PKIReportsUtil inst = new PKIReportsUtil();

    public static PKIReportsUtil getInstance()
    {
        return inst;
    }

    /**
     * The password exported files are to be protected with (configuration pki.export.password, kept
     * encrypted), as stored when asEncrypted; null when none is set.
     */
    public String getExportFilePassword(String loginName, boolean asEncrypted)
    {
        try {
            String value = (String) PKILookupUtil.getPersistence().get("Ptrx_Configuration", new Criteria(new Column("Ptrx_Configuration", "CONFKEY"), "pki.export.password", QueryConstants.EQUAL)).getFirstValue("Ptrx_Configuration", "CONFVALUE");
            return value == null || asEncrypted ? value : KMPMgmtUtil.decryptPassword(value);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Records the results of a vault certificate discovery against its PKIDiscoveryAudit id.
 * addDiscoveryStakeHolder stores one outcome row per found certificate, and
 * addDiscoveryAuditForAzureCerts closes the audit row by setting its status and end time.
 */
package com.calvodex.pki.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Discoveries of certificates held in a cloud vault: what each found certificate became
 * (PKI_DiscoveryStakeHolder) and the discovery's outcome.
 */
public class PKIAzureUtil
{
    private static final PKIAzureUtil inst = new PKIAzureUtil();

    public static PKIAzureUtil getInstance()
    {
        return inst;
    }

    /**
     * Each call builds and adds one row in its own write; no existing row is looked up or
     * replaced.
     */
    public void addDiscoveryStakeHolder(long discoveryAuditId, String name, String status, String message) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_DiscoveryStakeHolder");
        row.set("DISCOVERYAUDITID", discoveryAuditId);
        row.set("NAME", name);
        row.set("STATUS", status);
        row.set("MESSAGE", message);
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
    }

    /** Ends the discovery with the status at the time given. */
    public void addDiscoveryAuditForAzureCerts(long discoveryAuditId, String unused, Date endTime, String status, boolean isVault, String loginName) throws Exception
    {
        // The audit row is read by its id and changed in place. When no row has that id, nothing
        // is written and no error is raised.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", new Criteria(new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID"), discoveryAuditId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKIDiscoveryAudit");
        if (row != null) {
            row.set("STATUS", status);
            // The Date is converted through its millisecond value, so the stored end time keeps
            // millisecond precision.
            row.set("END_TIME", new Timestamp(endTime.getTime()));
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }
}

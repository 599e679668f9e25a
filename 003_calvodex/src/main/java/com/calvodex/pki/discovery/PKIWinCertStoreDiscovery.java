/*
 * Keeps one PKI_MSCertStoreInfo row per CA server, CA name and template. updateMSCertStoreInfo
 * reads the row for that triple and creates it when absent. It then stamps the reporting agent and
 * the time the triple was last seen, and writes the row back.
 */
package com.calvodex.pki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;

/**
 * The MS CAs and templates agents reported (PKI_MSCertStoreInfo).
 */
public class PKIWinCertStoreDiscovery
{
    private static final PKIWinCertStoreDiscovery inst = new PKIWinCertStoreDiscovery();

    public static PKIWinCertStoreDiscovery getInstance()
    {
        return inst;
    }

    /** Records that the CA server's CA issues with the template, as seen by the agent. */
    public void updateMSCertStoreInfo(String caServerName, Object unused1, Object unused2, Object unused3, String caName, String templateName, boolean isAgent, String agentId) throws Exception
    {
        // The three names together form the lookup key; all of them must match exactly for an
        // existing row to be reused.
        Criteria c = new Criteria(new Column("PKI_MSCertStoreInfo", "CA_SERVER_NAME"), caServerName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_MSCertStoreInfo", "CA_NAME"), caName, QueryConstants.EQUAL))
                .and(new Criteria(new Column("PKI_MSCertStoreInfo", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_MSCertStoreInfo", c);
        Row row = dobj.getFirstRow("PKI_MSCertStoreInfo");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("PKI_MSCertStoreInfo");
            row.set("CA_SERVER_NAME", caServerName);
            row.set("CA_NAME", caName);
            row.set("TEMPLATE_NAME", templateName);
        }
        // When the report did not come from an agent, AGENT_ID is set to null, clearing any agent
        // recorded earlier.
        row.set("AGENT_ID", isAgent ? agentId : null);
        row.set("LAST_SEEN", new Timestamp(System.currentTimeMillis()));
        // A new row must be added and a found one marked as updated; the single update call then
        // writes either case.
        if (isNew) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(dobj);
    }
}

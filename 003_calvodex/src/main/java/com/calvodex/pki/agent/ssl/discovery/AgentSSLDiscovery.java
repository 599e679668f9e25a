/*
 * Holds the ids of one agent discovery run, read once from its PKIAgentDiscoveryAuditInfo row and,
 * when there is one, its PKIScheduleDiscoveryAudit row. It also reads and writes the STATUS of the
 * PKIDiscoveryAudit row that discoveryAuditId names. AgentSSLDiscoveryUtil builds instances
 * through the package-private constructor. AgentSSLDiscoveryTask sets SUCCESS or FAILURE through
 * setStatus.
 */
package com.calvodex.pki.agent.ssl.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;

/**
 * One SSL discovery run by an agent: its row in PKIAgentDiscoveryAuditInfo and the discovery audit
 * (PKIDiscoveryAudit) whose status tells the user how far it got.
 */
public class AgentSSLDiscovery
{
    public Long agentDiscoveryAuditId;
    public Long discoveryAuditId;
    public Long jobId;
    public Long agentId;
    public Long scheduleId;
    public Long scheduleAuditId;
    public boolean isRediscovery;

    /**
     * schedule is null when the discovery has no schedule audit row; scheduleId and
     * scheduleAuditId then stay null.
     */
    AgentSSLDiscovery(Row info, Row schedule)
    {
        agentDiscoveryAuditId = info.getLong("AGENTDISCOVERYAUDITID");
        discoveryAuditId = info.getLong("DISCOVERYAUDITID");
        jobId = info.getLong("JOB_ID");
        agentId = info.getLong("AGENT_ID");
        // A null IS_REDISCOVERY column counts as false.
        isRediscovery = Boolean.TRUE.equals(info.getBoolean("IS_REDISCOVERY"));
        if (schedule != null) {
            scheduleId = schedule.getLong("SCHEDULE_ID");
            scheduleAuditId = schedule.getLong("SCHEDULEAUDIT_ID");
        }
    }

    /** Records the status message; a final status also records the end time. */
    public void setStatus(String status) throws Exception
    {
        // The row is loaded on each call and only STATUS, plus END_TIME for a final status, is
        // changed, so its other columns keep what the database holds.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", new Criteria(new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID"), discoveryAuditId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKIDiscoveryAudit");
        // When no audit row matches, nothing is written and no error is raised.
        if (row != null) {
            row.set("STATUS", status);
            if (AgentSSLDiscoveryUtil.agentDiscoveryStatus_SUCCESS.equals(status) || AgentSSLDiscoveryUtil.agentDiscoveryStatus_FAILURE.equals(status)) {
                row.set("END_TIME", new Timestamp(System.currentTimeMillis()));
            }
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }

    public String getStatus() throws Exception
    {
        return (String) PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", new Criteria(new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID"), discoveryAuditId, QueryConstants.EQUAL)).getFirstValue("PKIDiscoveryAudit", "STATUS");
    }
}

/*
 * Builds a callback bound to one agent job. Given the ids of deployment reports, it stores one
 * PKI_AgentJobDeploymentReport row per id linking that report to the job, all in a single add.
 */
package com.calvodex.pki.autorenewal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links the deployment reports of an agent job to the job (PKI_AgentJobDeploymentReport), so an
 * automatic renewal can follow its deployments.
 */
public class AutoRenewalOrderHandler
{
    private static Logger logger = Logger.getLogger(AutoRenewalOrderHandler.class.getName());

    public static AutoRenewalOrderHandler build()
    {
        return new AutoRenewalOrderHandler();
    }

    public Consumer<List> mapAgentJobAndDeploymentReport(Long jobId)
    {
        // The job id is captured now; the rows are written only when the consumer is called with
        // the report list.
        return reportIds -> {
            try {
                DataObject dobj = new WritableDataObject();
                for (Object reportId : reportIds) {
                    Row row = new Row("PKI_AgentJobDeploymentReport");
                    row.set("JOB_ID", jobId);
                    row.set("REPORT_ID", reportId);
                    dobj.addRow(row);
                }
                PKILookupUtil.getPersistence().add(dobj);
            } catch (Exception e) {
                // A failed write is logged and swallowed, so the caller of accept never sees it.
                logger.log(Level.INFO, "Cannot link the deployment reports of job " + jobId, e);
            }
        };
    }
}

/*
 * Runs once when an agent job's timeout fires, and marks the job as timed out if it is still
 * pending. Each constructor sets jobId plus the fields its kind of job needs. run switches on
 * jobType and checks that kind's own pending marker: a global value, the timer-task table or the
 * discovery status. It then updates the record for that kind and sets the generic job status to
 * timed out. The task cancels itself after this single run, whatever the outcome.
 */
package com.calvodex.pki.agent.ssl.discovery;

import com.adventnet.i18n.I18N;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import com.calvodex.pki.ssl.PKIAgentSSLDeploymentParams;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The timeout of an agent job: when the agent has not answered by then, the job is recorded as
 * timed out the way its kind needs (MS CA renewal, deployment, discovery or sync status check).
 */
public class AgentJobsTimerTask extends TimerTask
{
    private static Logger logger = Logger.getLogger(AgentJobsTimerTask.class.getName());
    public String jobType;
    /**
     * Every lookup in run uses this id; the global maps are keyed by its string form.
     */
    private final Long jobId;
    /**
     * Parsed as a Long only in the renewal branch.
     */
    private String certId;
    private String deployIds;
    private Long discoveryAuditId;

    /** An MS CA renewal of the certificate. */
    public AgentJobsTimerTask(Long jobId, String certId)
    {
        this.jobId = jobId;
        this.certId = certId;
        this.jobType = "MSCARenewal";
    }

    /** A deployment (with IIS bindings when bindIds is not null). */
    public AgentJobsTimerTask(Long jobId, String deployIds, String bindIds)
    {
        this.jobId = jobId;
        this.deployIds = deployIds;
        this.jobType = "Deployment";
    }

    /** A discovery. */
    public AgentJobsTimerTask(Long jobId, Long discoveryAuditId)
    {
        this.jobId = jobId;
        this.discoveryAuditId = discoveryAuditId;
        this.jobType = "Discovery";
    }

    /** A sync status check of the mappings; jobType is set by the caller. */
    public AgentJobsTimerTask(String agentName, Long jobId, String jobUser, String[] mappingIds)
    {
        // jobType stays unset until the caller assigns it, for example "SyncStatusCheck";
        // agentName, jobUser and mappingIds are not kept.
        this.jobId = jobId;
    }

    @Override
    public void run()
    {
        try {
            switch (jobType) {
                case "MSCARenewal":
                    // The branch acts only while the job's entry is still in the map. The entry is
                    // removed before the status updates, so the same renewal is not handled twice.
                    if (PKIClientUtil.isValueExist("agentCARenewalTimerTaskMap", String.valueOf(jobId))) {
                        PKIClientUtil.deleteGlobalValue("agentCARenewalTimerTaskMap", String.valueOf(jobId));
                        AgentUtil.getInstance().updateMSCARenewalTimeoutStatus(jobId, Long.valueOf(certId));
                        timedOut();
                    }
                    break;
                case "Deployment":
                    // Only jobs still recorded in the timer-task table get a TIMEOUT deploy audit.
                    if (PKIAgentSSLDeploymentParams.isDataInTimerTaskTable(jobId)) {
                        AgentUtil.getInstance().updateAgentDeployAudit(String.valueOf(jobId), "TIMEOUT", null, null, null, null);
                        timedOut();
                    }
                    break;
                case "Discovery":
                    AgentSSLDiscovery disc = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(jobId);
                    // Only a discovery whose status still equals the localized SENT message is
                    // switched to failure.
                    if (I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT).equals(disc.getStatus())) {
                        disc.setStatus(AgentSSLDiscoveryUtil.agentDiscoveryStatus_FAILURE);
                        timedOut();
                    }
                    break;
                case "SyncStatusCheck":
                    if (PKIClientUtil.isValueExist("syncStatusAgentTimerMap", String.valueOf(jobId))) {
                        // The entry in syncStatusAgentTimerMap is checked here but not removed.
                        KmpServerMgmt.updateSyncStatus(jobId, null, "TIMEOUT");
                        timedOut();
                    }
                    break;
                // Any other jobType does nothing, and the task is still cancelled.
                default:
                    break;
            }
        } catch (Exception e) {
            // A failure is only logged at INFO; the finally block still cancels the task.
            logger.log(Level.INFO, "Cannot time out agent job " + jobId, e);
        } finally {
            // Cancelling keeps the timer from running this task again, so even a repeating
            // schedule fires it only once.
            cancel();
        }
    }

    private void timedOut() throws Exception
    {
        // This is the last step of every branch that times a job out.
        AgentUtil.getInstance().setJobStatus(String.valueOf(jobId), AgentUtil.jobStatus_TimedOut, true);
    }
}

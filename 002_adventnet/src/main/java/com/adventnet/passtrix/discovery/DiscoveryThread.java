/*
 * Runs the discovery of one address of an IP-range task on a worker thread. run first raises the
 * task's and the service's thread counters and installs the organization settings of the thread
 * that queued the task. It then loads the profiles mapped to this discovery id and calls
 * startDiscovery with each one until a call returns 2. The outcome goes into the shared
 * ExecutingTaskDetails counters, and the task's description is rebuilt from them under a lock on
 * that object. The finally block marks the thread completed, lowers the working count and clears
 * the thread's settings.
 */
package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers one address of an IP-range task: tries the address's profiles in turn until one logs
 * in, then counts the success or the failure in the task's execution slot.
 */
public class DiscoveryThread implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(DiscoveryThread.class.getName());
    private final long taskId;
    private final Long discoveryId;
    private final int discoveryType;
    private final String ipAddress;
    private final long timeOut;
    private final long retries;
    private final long telnetPort;
    private final DiscoveryService.ExecutingTaskDetails executingTask;
    private final DiscoveryTaskDetails taskDetails;

    public DiscoveryThread(long taskId, Long discoveryId, int discoveryType, String ipAddress, long timeOut, long retries, long telnetPort,
            DiscoveryService.ExecutingTaskDetails executingTask) {
        this.taskId = taskId;
        this.discoveryId = discoveryId;
        this.discoveryType = discoveryType;
        this.ipAddress = ipAddress;
        this.timeOut = timeOut;
        this.retries = retries;
        this.telnetPort = telnetPort;
        this.executingTask = executingTask;
        // taskDetails is read from the shared execution slot, so every thread of a task sees the
        // same details, organization settings included.
        this.taskDetails = executingTask.taskDetails;
    }

    @Override
    public void run() {
        // The counters rise before any work is done, and the finally block balances them, so the
        // service's counts stay right even when run returns early or throws.
        DiscoveryService.incrementNoOfExecutingThreads(executingTask);
        DiscoveryService.incrementCurrentWorkingThreadCount();
        try {
            // The settings belong to a thread, so a worker must install them before it runs the
            // queries below.
            if (MSPUtil.isMSPEnabled && taskDetails.orgPropsToSetInThread != null) {
                MSPUtil.setAllOrgSettingsFromThread(taskDetails.orgPropsToSetInThread);
            }
            SelectQueryImpl query = new SelectQueryImpl(new Table("Ptrx_DiscoveryProfileMapper"));
            query.addSelectColumn(new Column("Ptrx_DiscoveryProfiles", "PROFILEID"));
            query.addSelectColumn(new Column("Ptrx_DiscoveryProfiles", "NAME"));
            query.addJoin(new Join("Ptrx_DiscoveryProfileMapper", "Ptrx_DiscoveryProfiles", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(new Column("Ptrx_DiscoveryProfileMapper", "DISCOVERYID"), discoveryId, QueryConstants.EQUAL));
            Iterator it = PersistenceHandler.persistence.get(query).getRows("Ptrx_DiscoveryProfiles");
            // The organization id is looked up once and is used only for the request count after a
            // success.
            Long orgId = MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdForGivenId(discoveryId) : null;
            // Starting at 3 means an address with no mapped profiles is counted as a failure.
            int status = 3;
            while (it.hasNext()) {
                int taskStatus = DiscoveryUtils.getDiscoveryTaskStatus(taskId);
                // The status is checked before each profile, so a task whose status becomes 5 or 6
                // stops between attempts. The return skips both the success and the failure count,
                // though finally still counts the thread as completed.
                if (taskStatus == 5 || taskStatus == 6) {
                    return;
                }
                Row profile = (Row) it.next();
                status = DiscoveryUtils.startDiscovery(taskId, discoveryId, (Long) profile.get("PROFILEID"), discoveryType, ipAddress, timeOut, retries,
                        telnetPort, (String) profile.get("NAME"));
                // The first profile that returns 2 wins, and later profiles are not tried.
                if (status == 2) {
                    DiscoveryService.incrementNoOfSuccess(executingTask);
                    DiscoveryScheduleUtils.checkResourceRequestCount(ipAddress, true, orgId);
                    break;
                }
            }
            if (status != 2) {
                DiscoveryUtils.updateResourceDiscoveryStatus(discoveryId, ipAddress, "-", "-", 3, "Invalid credentials or The Host is unreachable");
                DiscoveryService.incrementNoOfFailure(executingTask);
            }
            // Every thread of the task shares executingTask, so the lock lets only one of them at
            // a time build and store the description.
            synchronized (executingTask) {
                String description = DiscoveryService.getDiscoveryDescriptionFromLocal(executingTask);
                if (description != null) {
                    DiscoveryUtils.updateDiscoveryDescription(taskId, description);
                }
            }
        } catch (Exception e) {
            // Errors are logged at INFO and not rethrown. An error raised before the outcome is
            // counted leaves the address in neither the success count nor the failure count.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } finally {
            DiscoveryService.incrementNoOfCompletedThreads(executingTask);
            DiscoveryService.decrementCurrentWorkingThreadCount();
            // Clearing the settings here keeps them from staying on the thread for whatever it
            // runs next.
            PMPThreadLocal.clearClientThreadSettings();
        }
    }
}

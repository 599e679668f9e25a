package com.calvodex.pki.framework.management;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pools that run the PKI module's background tasks, one per kind of work.
 */
public class KmpTaskThreadMgmt
{
    private static final ScheduledThreadPoolExecutor agentDiscovery = new ScheduledThreadPoolExecutor(2);
    private static final ScheduledThreadPoolExecutor discovery = new ScheduledThreadPoolExecutor(2);
    private static final ScheduledThreadPoolExecutor mscaRevokeDelete = new ScheduledThreadPoolExecutor(1);
    private static final ScheduledThreadPoolExecutor digiCert = new ScheduledThreadPoolExecutor(2);

    public static void doKmpRunTimeAgentDiscoveryScheduledTasks(Runnable task)
    {
        agentDiscovery.execute(task);
    }

    public static void doKmpRunTimeDiscoveryScheduledTasks(Runnable task)
    {
        discovery.execute(task);
    }

    public static void doKmpRunTimeMSCARevokeDeleteTasks(Runnable task)
    {
        mscaRevokeDelete.execute(task);
    }

    public static void doKmpRunTimePopulateDigiCertTablesThreadTasks(Runnable task)
    {
        digiCert.execute(task);
    }

    /** Runs the task after the delay; the last argument is not used. */
    public static void doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(Runnable task, int delay, TimeUnit unit, int unused)
    {
        digiCert.schedule(task, delay, unit);
    }
}

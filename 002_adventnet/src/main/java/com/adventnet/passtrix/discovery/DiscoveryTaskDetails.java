package com.adventnet.passtrix.discovery;

/**
 * One discovery task as it waits in DiscoveryService.waitingQueue: a host name (mode 1), an IP
 * range (mode 2) or AWS regions (mode 3), the profiles tried on each target, and who asked for it.
 */
public class DiscoveryTaskDetails {
    public long taskId;
    public String taskName;
    public String hostname;
    public String startAddress;
    public String endAddress;
    public long totalIps;
    public String[] profiles;
    public int discoveryType;
    public long timeOut;
    public long retries;
    public long telnetPort;
    public long createdTime;
    public byte discoverymode;
    public int taskStatus;
    public Iterable<String> region;
    public String accesskey;
    public String serectkey;
    public String user;
    public String ipAddress;
    /** The organization settings of the thread that queued the task (MSPUtil.getAllOrgSettingsThread). */
    public Object orgPropsToSetInThread;

    public DiscoveryTaskDetails() {
    }

    public DiscoveryTaskDetails(DiscoveryTaskDetails other) {
        taskId = other.taskId;
        taskName = other.taskName;
        hostname = other.hostname;
        startAddress = other.startAddress;
        endAddress = other.endAddress;
        totalIps = other.totalIps;
        profiles = other.profiles;
        discoveryType = other.discoveryType;
        timeOut = other.timeOut;
        retries = other.retries;
        telnetPort = other.telnetPort;
        createdTime = other.createdTime;
        discoverymode = other.discoverymode;
        taskStatus = other.taskStatus;
        region = other.region;
        accesskey = other.accesskey;
        serectkey = other.serectkey;
        user = other.user;
        ipAddress = other.ipAddress;
        orgPropsToSetInThread = other.orgPropsToSetInThread;
    }
}

package com.calvodex.pki.agent.ssl.discovery;

import com.adventnet.persistence.Row;

/**
 * An agent discovery of certificate files under a Windows path.
 */
public class AgentWindowsFsSSLDiscovery extends AgentSSLDiscovery
{
    public Long pathInfoId;
    /** Seconds the server waits for the agent's reply. */
    public int timeout;

    AgentWindowsFsSSLDiscovery(Row info, Row schedule)
    {
        super(info, schedule);
        pathInfoId = info.getLong("PATH_INFO_ID");
        timeout = info.get("TIMEOUT") == null ? AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT : info.getInt("TIMEOUT");
    }
}

/*
 * A Runnable that turns a comma separated domain list into agent jobs. For each domain, AgentUtil
 * reports the agents and then each agent's certificate path. Four fetch jobs are queued per agent;
 * they share the request id, user name and path and differ only in job type and file name.
 */
package com.calvodex.pki.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands an issued ACME certificate to the agents of its domains: for every agent mapped to a
 * domain with a keystore path, jobs to fetch the keystore, certificate, private key and full chain
 * into that path.
 */
public class addFetchKeyStoreJobsThread implements Runnable
{
    private static Logger logger = Logger.getLogger(addFetchKeyStoreJobsThread.class.getName());
    private final AgentUtil agentUtil;
    private final String domains;
    private final String requestId;
    private final String userName;

    public addFetchKeyStoreJobsThread(AgentUtil agentUtil, String domains, String requestId, String userName)
    {
        this.agentUtil = agentUtil;
        this.domains = domains;
        this.requestId = requestId;
        this.userName = userName;
    }

    @Override
    public void run()
    {
        // Domains are trimmed, so "a.com, b.com" gives "a.com" and "b.com". The trimmed name is
        // also the base of the file names.
        for (String domain : domains.split(",")) {
            domain = domain.trim();
            String agents = agentUtil.checkAgentAvailabilty(domain);
            // A null agent list means no jobs for this domain, and the loop moves on to the next
            // domain.
            if (agents == null) {
                continue;
            }
            for (String agentId : agents.split(",")) {
                try {
                    String path = agentUtil.getCertificatePath(domain, agentId);
                    // An agent with no certificate path for the domain gets no jobs.
                    if (path == null) {
                        continue;
                    }
                    // File names are the domain plus a suffix, so "a.com" gives a.com.pfx,
                    // a.com.crt, a.com.key and a.com.fullchain.crt.
                    agentUtil.addAgentJob("fetchKeyStore", agentId, userName, requestId, domain + ".pfx", path);
                    agentUtil.addAgentJob("fetchCertificate", agentId, userName, requestId, domain + ".crt", path);
                    agentUtil.addAgentJob("fetchPrivateKey", agentId, userName, requestId, domain + ".key", path);
                    agentUtil.addAgentJob("fetchFullChain", agentId, userName, requestId, domain + ".fullchain.crt", path);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Cannot add the fetch jobs of " + domain + " for agent " + agentId, e);
                }
            }
        }
    }
}

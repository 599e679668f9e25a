package com.adventnet.passtrix.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.entity.AgentUniqueIdentity;

import java.util.AbstractMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stored identities of the agents' devices (Ptrx_AgentUniqueIdentity).
 */
public class AgentDBUtil {
    private static final Logger LOGGER = Logger.getLogger(AgentDBUtil.class.getName());

    /** Whether a device of that name, domain, service tag and UUID is stored, with its agent's id (else null). */
    public static AbstractMap.SimpleEntry<Boolean, Long> isAgentUniqueIdentityExists(String deviceName, String domainName, String serviceTag, String uuid) {
        String[] columns = {"DEVICE_NAME", "DOMAIN_NAME", "SERVICE_TAG", "UUID"};
        String[] values = {deviceName, domainName, serviceTag, uuid};
        Criteria criteria = null;
        for (int i = 0; i < columns.length; i++) {
            Criteria c = new Criteria(Column.getColumn("Ptrx_AgentUniqueIdentity", columns[i]), values[i], QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        try {
            Long agentId = (Long) PersistenceHandler.getObjects("Ptrx_AgentUniqueIdentity", criteria).getFirstValue("Ptrx_AgentUniqueIdentity", "AGENT_ID");
            return new AbstractMap.SimpleEntry<>(agentId != null, agentId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the agent identities", e);
            return new AbstractMap.SimpleEntry<>(false, null);
        }
    }

    /** Adds the identity, or updates the stored one of its agent; false when that fails. */
    public static boolean addAgentUniqueIdentity(AgentUniqueIdentity identity) {
        try {
            PersistenceHandler.update(identity.toDataObject());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot store the agent identity", e);
            return false;
        }
    }
}

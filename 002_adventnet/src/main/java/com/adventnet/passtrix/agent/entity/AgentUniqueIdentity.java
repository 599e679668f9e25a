/*
 * Holds the four values that identify an agent's host (device name, domain name, UUID and service
 * tag), tied to one Agent. It maps them onto a Ptrx_AgentUniqueIdentity row. isExists and commit
 * hand the work to AgentDBUtil, while toDataObject builds the row data in memory.
 */
package com.adventnet.passtrix.agent.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.utils.AgentDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.AbstractMap;

public class AgentUniqueIdentity {
    private String deviceName;
    private String domainName;
    private String uuid;
    private String serviceTag;
    /**
     * Supplies the AGENT_ID used for lookup and storage. It must be set with a non-null id before
     * toDataObject is called, because that id is unboxed there.
     */
    private Agent agent;

    /**
     * Leaves every field null. It is only reachable from inside this class.
     */
    private AgentUniqueIdentity() {

    }

    public AgentUniqueIdentity(String deviceName, String domainName, String uuid, String serviceTag, Agent agent) {
        this.deviceName = deviceName;
        this.domainName = domainName;
        this.uuid = uuid;
        this.serviceTag = serviceTag;
        this.agent = agent;
    }

    /**
     * Parameter order here is serviceTag then uuid, the reverse of the constructor, so callers
     * must not pass them positionally in constructor order.
     */
    public static AbstractMap.SimpleEntry<Boolean, Long> isExists(String deviceName, String domainName, String serviceTag, String uuid) {
        return AgentDBUtil.isAgentUniqueIdentityExists(deviceName, domainName, serviceTag, uuid);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    /**
     * Passes this object to AgentDBUtil and returns its boolean result.
     */
    public boolean commit() {
        return AgentDBUtil.addAgentUniqueIdentity(this);
    }

    /**
     * Builds a DataObject holding this identity for the agent. An existing row found by AGENT_ID
     * is reused, and otherwise a new one is created.
     */
    public DataObject toDataObject() throws Exception {
        DataObject agentDataObject = PersistenceHandler.getObjects("Ptrx_AgentUniqueIdentity", new Criteria(new Column("Ptrx_AgentUniqueIdentity", "AGENT_ID"), agent.getAgentId(), QueryConstants.EQUAL));
        Row applicationRow;
        // An id of -1 always takes the new-row branch, even though the lookup above ran. For
        // example, id 42 with a stored row updates that row, while id -1 or an unmatched id gets a
        // fresh row.
        if (agent.getAgentId().longValue() != -1L && !agentDataObject.isEmpty()) {
            applicationRow = agentDataObject.getFirstRow("Ptrx_AgentUniqueIdentity");
        } else {
            applicationRow = new Row("Ptrx_AgentUniqueIdentity");
        }
        // All five columns are written on both branches, so an updated row takes every current
        // field, including any null ones.
        applicationRow.set("AGENT_ID", agent.getAgentId());
        applicationRow.set("DEVICE_NAME", this.deviceName);
        applicationRow.set("DOMAIN_NAME", this.domainName);
        applicationRow.set("SERVICE_TAG", this.serviceTag);
        applicationRow.set("UUID", this.uuid);
        // Repeats the same test as above, so a row read from the lookup is updated in place and a
        // newly created row is added.
        if (agent.getAgentId().longValue() != -1L && !agentDataObject.isEmpty()) {
            agentDataObject.updateRow(applicationRow);
        } else {
            agentDataObject.addRow(applicationRow);
        }
        return agentDataObject;
    }
}

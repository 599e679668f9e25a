package com.adventnet.passtrix.agent.entity;

/**
 * A password-reset agent, known by its id (Ptrx_Agent.AGENT_ID); -1 for one not stored yet.
 */
public class Agent {
    private final Long agentId;

    public Agent(Long agentId) {
        this.agentId = agentId;
    }

    public Long getAgentId() {
        return agentId;
    }
}

/*
 * Features an agent can have enabled.
 */
package com.adventnet.passtrix.agent.entity;

public enum AgentFeature {
    MANAGE_PASSWORDS,
    SSPE,
    ZERO_TRUST
}

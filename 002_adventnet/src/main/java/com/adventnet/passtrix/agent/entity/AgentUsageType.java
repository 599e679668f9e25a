/*
 * Whether an agent is used for a device or for a user.
 */
package com.adventnet.passtrix.agent.entity;

public enum AgentUsageType {
    DEVICE,
    USER
}

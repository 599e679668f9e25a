/*
 * Stages an agent operation moves through, from TRIGGERED to COMPLETED.
 */
package com.adventnet.passtrix.agent.entity;

public enum AgentOperationStatus {
    TRIGGERED,
    PROCESSING,
    COMPLETED
}

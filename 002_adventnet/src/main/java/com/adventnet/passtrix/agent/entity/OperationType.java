/*
 * Kinds of operations that can be issued to an agent.
 */
package com.adventnet.passtrix.agent.entity;

public enum OperationType {
    CHANGEPASSWORD,
    VERIFYPASSWORD,
    DISCOVER_ACCOUNTS,
    SERVICE_ACCOUNT_CHANGE_PASSWORD,
    SERVICE_ACCOUNT_VERIFY_PASSWORD,
    EXECUTELISTENER,
    FREEZEAGENT
}

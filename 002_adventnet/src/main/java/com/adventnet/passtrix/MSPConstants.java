package com.adventnet.passtrix;

/**
 * Constants of the managed-service-provider (MSP) mode: the MSP's own organization and the levels
 * at which an MSP manager's queries are scoped.
 */
public class MSPConstants {
    public static final Long MSPORGID = 1L;

    public enum MSPManagerQueryLevel {
        ALL, USER, USERGROUP, ACCOUNT_MANAGER
    }
}

/*
 * String constants used as fixed labels: display-style field names such as resource name, IP
 * address, ticket ID and organization name, plus two audit kind values. All are public static
 * final, so callers read them directly without creating an instance.
 */
package com.adventnet.passtrix.notification;

public class NotificationConstants
{
    /**
     * Because the constructor throws, not even a reflective call to this private constructor can
     * produce an instance.
     */
    private NotificationConstants(){
        throw new IllegalStateException("Utility class");
    }

    public static final String RESOURCE_NAME = "Resource Name";
    public static final String USER_ACCOUNT = "User Account";
    public static final String OPERATED_BY = "Operated By";
    public static final String IP_ADDRESS = "IP Address";
    public static final String TIME_STAMP = "Time Stamp";
    public static final String OPERATION_TYPE = "Operation Type";
    public static final String USERNAME = "Username";
    public static final String REASON = "Reason";
    public static final String USER_CLIENT = "User Client";

    public static final String TICKET_ID = "Ticket ID";
    public static final String STATUS = "Status";
    public static final String SERVER_NAME = "Server Name";
    public static final String AUDIT_TYPE = "Audit Type";
    public static final String ORG_NAME = "Organization Name";

    public static final String RESOURCE_AUDIT = "ResourceAudit";
    public static final String USER_AUDIT = "UserAudit";

}

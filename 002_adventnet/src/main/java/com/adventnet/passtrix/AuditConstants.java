/*
 * Holds the audit operation names as string constants and the date patterns an audit view can use.
 * AuditUtils.getAuditOperationTypeId looks operation types up in Ptrx_AuditOperation by their
 * exact text, so editing a name here stops it matching the stored rows.
 */
package com.adventnet.passtrix;

/**
 * Audit operation names, as stored in the OPERATIONTYPE column of Ptrx_Audit and listed in
 * Ptrx_AuditOperation, and the date formats an audit view may be set to (1-based).
 */
public class AuditConstants {
    /**
     * SimpleDateFormat patterns chosen by the 1-based number AuditUtils.getAuditPurgeDateFormat
     * returns: "1", also the default, selects index 0, "MMM dd, yyyy HH:mm"; reordering changes
     * what every stored setting selects.
     */
    public static final String[] AUDIT_DATE_FORMAT = {"MMM dd, yyyy HH:mm", "dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", "yyyy-MM-dd HH:mm"};

    public static final String accessForbidden = "Access Forbidden";
    public static final String harmfulContentEntered = "Harmful Content Entered";
    public static final String userAdded = "User Added";
    public static final String userAdditionFailed = "User Addition Failed";
    public static final String userDeleted = "User Deleted";
    public static final String userDeletionFailed = "User Deletion Failed";
    public static final String userGroupAdded = "User Group Added";
    public static final String userGroupModified = "User Group Modified";
    public static final String userLoginEnabled = "User Login Enabled";
    public static final String userLoginDisabled = "User Login Disabled";
    public static final String accessControlTemplateModified = "Access Control Template Modified";
    public static final String amsLicenseExpired = "AMS License Expired";
    public static final String discoveryTaskAdded = "Discovery Task Added";
    public static final String discoveryTaskCompleted = "Discovery Task Completed";
    public static final String discoveryTaskStopped = "Discovery Task Stopped";
    public static final String scheduledDiscovery = "Scheduled Discovery";
    /**
     * The stored text differs from the field name: sdbmsNodeOnline is recorded as "Server Node
     * Online".
     */
    public static final String sdbmsNodeOnline = "Server Node Online";
    public static final String sdbmsNodeFailed = "Server Node Failed";
}

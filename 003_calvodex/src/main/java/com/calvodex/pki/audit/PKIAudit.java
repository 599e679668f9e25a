package com.calvodex.pki.audit;

import com.calvodex.pki.api.impl.AuditAPI;

import java.util.HashMap;

/**
 * Audits of operations on many items at once.
 */
public class PKIAudit
{
    private static final PKIAudit inst = new PKIAudit();

    public static PKIAudit getInstance()
    {
        return inst;
    }

    /** One audit entry for the bulk operation, before its items are audited one by one. */
    public Long populateBulkOperationAudit(String loginName, PKIOperations.AuditTypes operation, String reason)
    {
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        auditMap.put("reason", reason);
        return AuditAPI.getInstance().populatePKIAudit(auditMap);
    }
}

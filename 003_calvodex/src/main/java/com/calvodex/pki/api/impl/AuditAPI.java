/*
 * Writes and updates PKI audit rows, and narrows inventory queries to the rows a non-administrator
 * owns. Every insert goes through auditRow, which fills the user, operation, outcome key,
 * parameters and current time. addPKIAudit and populatePKIAudit store one row and return its
 * AUDIT_ID, populateBulkPKIAudit stores many in one call, and setAuditReason later rewrites the
 * outcome of a stored row.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * The PKI audit trail (table PKI_Audit): who did which operation, with the message key of the
 * outcome and its parameters joined by "::".
 */
public class AuditAPI
{
    private static final AuditAPI inst = new AuditAPI();

    public static AuditAPI getInstance()
    {
        return inst;
    }

    /**
     * A null user is recorded as "System"; the operation goes through String.valueOf, so a null
     * operation is stored as the text "null", while a null reason or parameters stay null.
     */
    private static Row auditRow(Object userName, Object operation, Object reason, Object keyParams)
    {
        Row row = new Row("PKI_Audit");
        row.set("USER_NAME", userName == null ? "System" : userName.toString());
        row.set("OPERATION", String.valueOf(operation));
        row.set("REASON", reason == null ? null : reason.toString());
        row.set("KEY_PARAMS", keyParams == null ? null : keyParams.toString());
        row.set("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
        return row;
    }

    public Long addPKIAudit(String userName, PKIOperations.AuditTypes operation, String reason, String keyParams) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        Row row = auditRow(userName, operation, reason, keyParams);
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
        // The id is read from the same row object after it has been added.
        return (Long) row.get("AUDIT_ID");
    }

    /** The map holds userName, operation, reason and key_params. */
    public Long populatePKIAudit(HashMap auditMap)
    {
        // Unlike addPKIAudit, a failure is logged at INFO with the map and null is returned, so an
        // audit error never reaches the caller.
        try {
            DataObject dobj = new WritableDataObject();
            Row row = auditRow(auditMap.get("userName"), auditMap.get("operation"), auditMap.get("reason"), auditMap.get("key_params"));
            dobj.addRow(row);
            PKILookupUtil.getPersistence().add(dobj);
            return (Long) row.get("AUDIT_ID");
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(AuditAPI.class.getName()).log(java.util.logging.Level.INFO, "Cannot record the audit " + auditMap, e);
            return null;
        }
    }

    /**
     * Every element must be a HashMap with the same keys as populatePKIAudit; all rows are stored
     * in one add, which is skipped for an empty list.
     */
    public void populateBulkPKIAudit(List auditList) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        for (Object o : auditList) {
            HashMap map = (HashMap) o;
            dobj.addRow(auditRow(map.get("userName"), map.get("operation"), map.get("reason"), map.get("key_params")));
        }
        if (!dobj.isEmpty()) {
            PKILookupUtil.getPersistence().add(dobj);
        }
    }

    /** Replaces the outcome of a recorded audit; null keyParams keep the recorded ones. */
    public void setAuditReason(String auditId, String reason, String keyParams) throws Exception
    {
        // The id arrives as text, so a non-numeric value throws NumberFormatException; an id with
        // no row changes nothing.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_Audit", new Criteria(new Column("PKI_Audit", "AUDIT_ID"), Long.valueOf(auditId), QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKI_Audit");
        if (row != null) {
            row.set("REASON", reason);
            if (keyParams != null) {
                row.set("KEY_PARAMS", keyParams);
            }
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }

    public Criteria getLoggedInUserCriteriaForPMP_KMPExceptAdmin(Criteria criteria, Column ownerColumn)
    {
        // Uses the login name of the current API caller.
        return getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, ownerColumn, PKIApiAuthentication.getInstance().getLoginName());
    }

    /**
     * Narrows the criteria to rows whose owner column holds the user's login id, unless the user is
     * an Administrator.
     */
    public Criteria getLoggedInUserCriteriaForPMP_KMPExceptAdmin(Criteria criteria, Column ownerColumn, String loginName)
    {
        Long loginId;
        try {
            // A null login name, or the Administrator role, returns the criteria unchanged, so no
            // owner filter applies.
            if (loginName == null || "Administrator".equals(UserManagementUtil.getInstance().getUserRoleForUser(loginName))) {
                return criteria;
            }
            loginId = UserManagementUtil.getInstance().getLoginID(loginName);
        } catch (Exception e) {
            // Lookup failures are rethrown unchecked, since this method declares no exceptions.
            throw new IllegalStateException("Cannot read the user " + loginName, e);
        }
        // A CHAR owner column is compared with the id as text, e.g. login id 5 becomes "5"; other
        // columns get the Long.
        Object value = "CHAR".equals(ownerColumn.getDataType()) ? String.valueOf(loginId) : loginId;
        Criteria owner = new Criteria(ownerColumn, value, QueryConstants.EQUAL);
        // With no incoming criteria the owner test is the whole filter.
        return criteria == null ? owner : criteria.and(owner);
    }
}

/*
 * Checks and changes user-group membership and resource sharing through PersistenceHandler. The
 * membership lookup and the membership removal share one criteria builder, so both address the
 * same Ptrx_UserGroupMembers rows. With MSP on, the range check bounds both ids by the id range of
 * the organization bound to the current thread. Global ownership replaces every resource's sharing
 * row for one user and writes the new rows in a single batch update.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Sharing and user-group membership.
 */
public class UserSharingUtil {

    /**
     * Both conditions are ANDed, so a row matches only when it carries this user and this group
     * together.
     */
    private static Criteria member(Long userId, Long userGroupId) {
        return new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"), userGroupId, QueryConstants.EQUAL));
    }

    public static boolean isUserInUserGroup(Long userId, Long userGroupId) throws DataAccessException {
        // The user is a member as soon as at least one row matches.
        return !PersistenceHandler.getObjects("Ptrx_UserGroupMembers", member(userId, userGroupId)).isEmpty();
    }

    /** With MSP on, the user and the group must both lie in the current organization's id range. */
    public static boolean isValidOrgRangeCheck(Long userId, Long userGroupId, HttpServletRequest request) {
        // With MSP off, or with no organization bound to the current thread, no range applies and
        // every pair passes; the request argument is never read.
        if (!MSPUtil.isMSPEnabled || MSPUtil.getOrgIdFromThreadLocal() == null) {
            return true;
        }
        Long[] range = MSPUtil.getIdRangeForOrg(Long.valueOf(MSPUtil.getOrgIdFromThreadLocal()));
        // Both bounds are inclusive: for a range of [1000, 1999], user 1500 with group 1999
        // passes, but group 2000 fails.
        return userId >= range[0] && userId <= range[1] && userGroupId >= range[0] && userGroupId <= range[1];
    }

    /** Takes the user out of the group and audits the change to the group; false when the user was not in it. */
    public static boolean removeUserFromUserGroup(Long userId, Long userGroupId, String ipAddress, int clientType) throws Exception {
        // When the delete reports no rows removed, the method returns before any audit is written.
        if (PersistenceHandler.delete(member(userId, userGroupId)) == 0) {
            return false;
        }
        // With no credential available, the audit names "System" as the one who made the change.
        AuthUtil.Credential credential = AuthUtil.getUserCredential();
        PersistenceHandler.userAudit(PersistenceHandler.getUserGroupName(userGroupId) + " (Group Name)", credential == null ? "System" : credential.getLoginName(),
                ipAddress, AuditConstants.userGroupModified, "User removed from group : " + PMPUtils.getUserName(userId), null, clientType);
        return true;
    }

    /** Makes the user an owner of every resource, with full access. */
    public static void performGlobalOwnership(Long userId) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getNewDO();
        Iterator it = PersistenceHandler.getObjects("Ptrx_Resource", null).getRows("Ptrx_Resource");
        while (it.hasNext()) {
            Object resourceId = ((Row) it.next()).get("RESOURCEID");
            // Any earlier sharing row of this user for the resource is deleted first, so the
            // fullaccess row below replaces the old permission instead of sitting beside it.
            PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_ResourceSharing", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Ptrx_ResourceSharing", "USERID"), userId, QueryConstants.EQUAL)));
            Row row = new Row("Ptrx_ResourceSharing");
            row.set("RESOURCEID", resourceId);
            row.set("USERID", userId);
            row.set("PERMISSION", "fullaccess");
            // New rows only collect in the DataObject; unlike the deletes, which run one by one
            // inside the loop, they reach the database at the single update after it.
            dobj.addRow(row);
        }
        PersistenceHandler.update(dobj);
    }
}

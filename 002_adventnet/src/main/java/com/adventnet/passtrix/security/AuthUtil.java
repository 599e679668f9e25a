/*
 * Decides whether a user may approve for an access control by reading Ptrx_AccessControlAdmin,
 * where ADMINID holds a user id or a user-group id depending on ISGROUP. The private admins helper
 * lists those ids for one access control and one kind. The direct check looks for the user among
 * the user ids. The group check asks Ptrx_UserGroupMembers whether the user belongs to any listed
 * group.
 */
package com.adventnet.passtrix.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Who may approve requests of an access control: its administrators, named one by one or as user
 * groups (Ptrx_AccessControlAdmin).
 */
public class AuthUtil {

    private static List<Object> admins(Long accessControlId, boolean isGroup) throws DataAccessException {
        // Both conditions must hold, so user ids and group ids are never mixed in one list.
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_AccessControlAdmin", "ACCESSCONTROLID"), accessControlId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_AccessControlAdmin", "ISGROUP"), isGroup, QueryConstants.EQUAL));
        List<Object> ids = new ArrayList<>();
        Iterator it = PersistenceHandler.getObjects("Ptrx_AccessControlAdmin", criteria).getRows("Ptrx_AccessControlAdmin");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).get("ADMINID"));
        }
        return ids;
    }

    public static boolean isAccessControlAuthorizedAdmin(Long userId, Long accessControlId) throws DataAccessException {
        // contains uses equals, so a match needs ADMINID to be a Long with the same value as
        // userId.
        return admins(accessControlId, false).contains(userId);
    }

    public static boolean isAccessControlAuthorizedGroupAdmin(Long userId, Long accessControlId) throws DataAccessException {
        List<Object> groups = admins(accessControlId, true);
        // An empty group list returns false before the membership query, which otherwise would be
        // given an empty IN list. For example, an access control with only individual admins never
        // queries group members.
        return !groups.isEmpty() && !PersistenceHandler.getObjects("Ptrx_UserGroupMembers",
                new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"), groups.toArray(), QueryConstants.IN))).isEmpty();
    }
}

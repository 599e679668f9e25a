package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;

/**
 * Access control of accounts: password requests (Ptrx_PasswordRequest) go through states until an
 * administrator of the account's access control (Ptrx_AccessControl) approves them.
 */
public class AccessControlUtils {

    public enum AccessControlState {
        WAITING_FOR_APPROVAL(1), APPROVED(2), REJECTED(3), CHECKED_OUT(4), CHECKED_IN(5);

        public final long stateIndentificationNumber;

        AccessControlState(long number) {
            this.stateIndentificationNumber = number;
        }
    }

    private static Criteria request(Long passwdId, Long userId) {
        return new Criteria(Column.getColumn("Ptrx_PasswordRequest", "PASSWDID"), passwdId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_PasswordRequest", "USERID"), userId, QueryConstants.EQUAL));
    }

    /** The user's request for the password; 0 when there is none. */
    public static Long getPasswdReqID(Long passwdId, Long userId) throws DataAccessException {
        Object id = PersistenceHandler.getObjects("Ptrx_PasswordRequest", request(passwdId, userId)).getFirstValue("Ptrx_PasswordRequest", "PASSWDREQID");
        return id == null ? 0L : (Long) id;
    }

    /** The state number of the user's request; 0 when there is none. */
    public static long getRequestStatus(Long passwdId, Long userId) throws DataAccessException {
        Object status = PersistenceHandler.getObjects("Ptrx_PasswordRequest", request(passwdId, userId)).getFirstValue("Ptrx_PasswordRequest", "STATUS");
        return status == null ? 0L : (Long) status;
    }

    /** The account's access control; -1 when access control is off for it. */
    public static Long getAccessControlId(long accountId) throws DataAccessException {
        Object id = PersistenceHandler.getObjects("Ptrx_AccessControl", "ACCOUNTID", accountId).getFirstValue("Ptrx_AccessControl", "ACCESSCONTROLID");
        return id == null ? -1L : (Long) id;
    }
}

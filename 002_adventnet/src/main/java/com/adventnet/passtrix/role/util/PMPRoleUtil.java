package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

/**
 * Lookups of AaaRole.
 */
public class PMPRoleUtil {

    /** The id of the role of that name, null when there is none. */
    public static Long getAAARoleId(String roleName) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("AaaRole", "NAME", roleName).getFirstValue("AaaRole", "ROLE_ID");
    }
}

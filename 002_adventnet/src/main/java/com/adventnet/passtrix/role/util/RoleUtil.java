package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.PersistenceHandler;

/**
 * User roles: the default one for new users, and which ones count against the licence's
 * administrator count (the administrator-type roles).
 */
public class RoleUtil {

    public static String getDefaultRole() throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", "DEFAULTROLE").getFirstValue("Ptrx_Configuration", "CONFVALUE");
    }

    public static boolean isRoleCountedForLicense(String roleName) throws Exception {
        return Boolean.TRUE.equals(PersistenceHandler.getObjects("AaaRole", "NAME", roleName).getFirstValue("AaaRole", "ISADMIN"));
    }
}

/*
 * Reads single values and label lists from the product's tables by key, each through
 * PersistenceHandler.getObjects, and writes one super-administrator flag. Most lookups take one
 * column of the first fetched row, so a key with no row gives back whatever getFirstValue yields
 * for none. The two isSuperAdmin overloads chain: the login-name form resolves a user id, then
 * asks the id form.
 */
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Super administrators (Ptrx_SuperAdmin) and the resource of an account.
 */
public class ResourceUtils {

    public static boolean isSuperAdmin(long userId) throws DataAccessException {
        // Boolean.TRUE.equals makes a missing row, or a null or non-Boolean ISSUPERADMIN, count as
        // false instead of failing on unboxing.
        return Boolean.TRUE.equals(PersistenceHandler.getObjects("Ptrx_SuperAdmin", "USERID", userId).getFirstValue("Ptrx_SuperAdmin", "ISSUPERADMIN"));
    }

    public static boolean isSuperAdmin(String loginName) throws DataAccessException {
        Long userId = PersistenceHandler.getUserId(loginName);
        // A login name with no user id yields false without querying Ptrx_SuperAdmin; the null
        // check has to come first, since unboxing null would throw.
        return userId != null && isSuperAdmin(userId.longValue());
    }

    public static void addSuperAdmin(Long userId, boolean isSuperAdmin) throws DataAccessException {
        // The flag is stored as given, so passing false marks the user as not a super
        // administrator for isSuperAdmin.
        PersistenceHandler.setValue("Ptrx_SuperAdmin", "USERID", userId, "ISSUPERADMIN", isSuperAdmin);
    }

    public static Long getResourceId(Long accountId) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId).getFirstValue("Ptrx_Account", "RESOURCEID");
    }

    /** How the resources of the type synchronize their passwords (e.g. windowsdomain, linux, mssql). */
    public static String getSyncType(Long osId) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("Ptrx_ResourceSystem", "OSID", osId).getFirstValue("Ptrx_ResourceSystem", "SYNCTYPE");
    }

    /**
     * The fields that the resource type hides: resource fields as PMP__RES__<label>, or account
     * fields as PMP__ACC__<label>.
     */
    public static ArrayList getTypeLabels(Long osId, boolean isResource) throws DataAccessException {
        ArrayList labels = new ArrayList();
        // Two conditions joined by and: the type's OSID, and a label starting with the resource or
        // account prefix; for example isResource false keeps only PMP__ACC__ labels.
        Iterator it = PersistenceHandler.getObjects("Ptrx_ResourceTypeLabel", new Criteria(Column.getColumn("Ptrx_ResourceTypeLabel", "OSID"), osId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_ResourceTypeLabel", "LABEL"), isResource ? "PMP__RES__" : "PMP__ACC__", QueryConstants.STARTS_WITH, true))).getRows("Ptrx_ResourceTypeLabel");
        while (it.hasNext()) {
            // Labels are added whole, prefix included, in the order of the rows; an empty list
            // means the type hides no field.
            labels.add(((Row) it.next()).get("LABEL"));
        }
        return labels;
    }

    /** The domain of the user's login; "-" for a local user. */
    public static String getUserDomainName(String loginName) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("AaaLogin", "NAME", loginName).getFirstValue("AaaLogin", "DOMAINNAME");
    }
}

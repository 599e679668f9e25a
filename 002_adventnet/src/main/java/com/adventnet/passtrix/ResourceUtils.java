package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Super administrators (Ptrx_SuperAdmin) and the resource of an account.
 */
public class ResourceUtils {

    public static boolean isSuperAdmin(long userId) throws DataAccessException {
        return Boolean.TRUE.equals(PersistenceHandler.getObjects("Ptrx_SuperAdmin", "USERID", userId).getFirstValue("Ptrx_SuperAdmin", "ISSUPERADMIN"));
    }

    public static void addSuperAdmin(Long userId, boolean isSuperAdmin) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_SuperAdmin", "USERID", userId);
        Row row = dobj.getFirstRow("Ptrx_SuperAdmin");
        if (row == null) {
            row = new Row("Ptrx_SuperAdmin");
            row.set("USERID", userId);
            row.set("ISSUPERADMIN", isSuperAdmin);
            dobj.addRow(row);
        } else {
            row.set("ISSUPERADMIN", isSuperAdmin);
            dobj.updateRow(row);
        }
        PersistenceHandler.update(dobj);
    }

    public static Long getResourceId(Long accountId) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId).getFirstValue("Ptrx_Account", "RESOURCEID");
    }
}

package com.adventnet.passtrix.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

import java.util.Arrays;

/**
 * Whether a user may reach a resource: its owner always may, others through the resource's
 * sharing (Ptrx_ResourceSharing: readonly, modify or fullaccess, each including the ones before).
 */
public class AuthorizationUtil {
    private static final String[] LEVELS = {"readonly", "modify", "fullaccess"};

    /** The values of the parameter; a single value holding a comma list gives its items. */
    public static String[] getParameterValues(javax.servlet.http.HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        return values != null && values.length == 1 && values[0].contains(",") ? values[0].split(",") : values;
    }

    public static boolean isResourceAccessible(Long userId, String permission, Long resourceId) throws DataAccessException {
        if (userId.equals(PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId).getFirstValue("Ptrx_Resource", "OWNERID"))) {
            return true;
        }
        Object shared = PersistenceHandler.getObjects("Ptrx_ResourceSharing", new Criteria(Column.getColumn("Ptrx_ResourceSharing", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_ResourceSharing", "USERID"), userId, QueryConstants.EQUAL))).getFirstValue("Ptrx_ResourceSharing", "PERMISSION");
        return shared != null && Arrays.asList(LEVELS).indexOf(shared) >= Arrays.asList(LEVELS).indexOf(permission);
    }
}

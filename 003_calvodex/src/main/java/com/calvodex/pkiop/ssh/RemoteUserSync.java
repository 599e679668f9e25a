/*
 * Adds one user to a resource's user list, in two ways. The request form reads resourceid,
 * username and dirpath, checks them, and hands a "name" or "name,dirpath" entry to
 * SSHImpl.populateUsers. It then sends a JSON Status/Message/UserID reply. The programmatic form
 * looks the user up first and adds it only when the id comes back as 0. With isAdmin it then sets
 * ISADMIN on the user's mapping row.
 */
package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds remote users to a resource by hand.
 */
public class RemoteUserSync
{
    /** Adds the user (resourceid, username and, optionally, its home folder dirpath). */
    public void addNewResourceUser(ApiRequestParams params) throws Exception
    {
        // A missing or non-numeric resourceid makes parseLong throw, so no JSON reply is sent in
        // that case.
        long resId = Long.parseLong(params.request.getParameter("resourceid"));
        String userName = params.request.getParameter("username");
        String path = params.request.getParameter("dirpath");
        HashMap map = new HashMap();
        if (userName == null || userName.trim().isEmpty() || userName.contains(",") || PKIClientUtil.getInstance().getResourceName(resId) == null) {
            map.put("Status", "Failure");
            map.put("Message", I18N.getMsg("pki.resource.adduser.failed"));
        } else {
            ArrayList users = new ArrayList();
            // For example, " bob " with dirpath "/srv/bob" gives "bob,/srv/bob"; with no dirpath
            // it gives "bob".
            users.add(userName.trim() + (path == null || path.isEmpty() ? "" : "," + path));
            SSHImpl.getInstance().populateUsers(users, resId);
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.resource.adduser.success", userName));
            map.put("UserID", PKIClientUtil.getInstance().getResourceUserId(userName.trim(), resId));
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /**
     * The user of that name on the resource, added (with the admin flag) when missing:
     * {UserID, isUserEnum: true when it was added}.
     */
    public HashMap addNewResourceUser(long resId, String userName, boolean isAdmin) throws Exception
    {
        HashMap map = new HashMap();
        long userId = PKIClientUtil.getInstance().getResourceUserId(userName, resId);
        // isUserEnum records whether the user was missing before this call, which is decided
        // before the add below changes the id.
        map.put("isUserEnum", userId == 0);
        if (userId == 0) {
            ArrayList users = new ArrayList();
            users.add(userName);
            SSHImpl.getInstance().populateUsers(users, resId);
            // The id is looked up again because the add itself does not return it.
            userId = PKIClientUtil.getInstance().getResourceUserId(userName, resId);
        }
        if (isAdmin && SSHImpl.getInstance().isAdminUserAvailable(resId, userName)) {
            // Only the first mapping row of that user id gets the admin flag.
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userId, QueryConstants.EQUAL));
            Row row = dobj.getFirstRow("PKI_SSHResourceToUserMapping");
            row.set("ISADMIN", 1);
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
        map.put("UserID", userId);
        return map;
    }
}

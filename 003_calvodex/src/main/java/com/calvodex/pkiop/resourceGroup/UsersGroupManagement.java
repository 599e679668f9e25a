package com.calvodex.pkiop.resourceGroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.SSHUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups of remote users (PKI_UsersGroup), used to give credentials to, deploy keys to or rotate
 * the keys of many users at once.
 */
public class UsersGroupManagement extends GroupManagement
{
    private static final UsersGroupManagement inst = new UsersGroupManagement();

    private UsersGroupManagement()
    {
        super("PKI_UsersGroup", "USERS_GROUP", "UG_DESCRIPTION", "RESUSERID", "SELECTEDUSERS");
    }

    public static UsersGroupManagement getInstance()
    {
        return inst;
    }

    /** tmap: LoginId, UserName, USERS_GROUP_NAME, UG_DESCRIPTION, SELECTEDUSERS, IS_EDIT_VIEW (and USERS_GROUP_ID). */
    public HashMap addUsersGroup(HashMap tmap) throws Exception
    {
        return add(tmap);
    }

    public void exeAddUsersGroup(ApiRequestParams params) throws Exception
    {
        addFromRequest(params);
    }

    public void exeDeleteUsersGroup(ApiRequestParams params) throws Exception
    {
        delete(params);
    }

    public HashMap getUsersGroupList(String loginName) throws Exception
    {
        return list(loginName);
    }

    /** The group (USERS_GROUP_ID) with its users as Selected and the other users as Listed, for editing. */
    public HashMap usersGroupEditPreRender(ApiRequestParams params) throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap map = details(params.request.getParameter("USERS_GROUP_ID"));
        String members = (String) map.remove("SELECTEDUSERS");
        Object[] ids = members == null ? new Object[0] : members.split(",");
        map.put("Selected", SSHUtil.getInstance().getAllResourceUsers("Users", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), ids, QueryConstants.IN), loginName).get("Users"));
        map.put("Listed", SSHUtil.getInstance().getAllResourceUsers("Users", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), ids, QueryConstants.NOT_IN), loginName).get("Users"));
        return map;
    }

    /** Sends the remote users whose name or resource contains searchtext: {Users}. */
    public void getMatchingUsersList(ApiRequestParams params) throws Exception
    {
        String text = params.request.getParameter("searchtext");
        Criteria criteria = text == null || text.isEmpty() ? null : new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), text, QueryConstants.CONTAINS)
                .or(new Criteria(new Column("Resources", "RESOURCENAME"), text, QueryConstants.CONTAINS));
        HashMap map = SSHUtil.getInstance().getAllResourceUsers("Users", criteria, PKIApiAuthentication.getInstance().getLoginName());
        map.remove("Userids");
        JsonResponse.getInstance().sendMapResponse(params, map);
    }
}

package com.calvodex.pki.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The user an API call runs for. The dispatcher authenticates the call and sets the user for the
 * thread; tasks started for a user set it the same way.
 */
public class PKIApiAuthentication
{
    private static final PKIApiAuthentication inst = new PKIApiAuthentication();
    private static final ThreadLocal<String[]> user = new ThreadLocal<>();

    public static PKIApiAuthentication getInstance()
    {
        return inst;
    }

    /**
     * The login name of the request: its authenticated principal (the API token filter sets it),
     * else the credential of the thread; null when there is none.
     */
    public String authenticate(HttpServletRequest request)
    {
        if (request.getUserPrincipal() != null) {
            return request.getUserPrincipal().getName();
        }
        return AuthUtil.getUserCredential() == null ? null : AuthUtil.getUserCredential().getLoginName();
    }

    /** Makes loginName the user of this thread; null clears it. */
    public void setLoginUser(String loginName) throws Exception
    {
        if (loginName == null) {
            user.remove();
            return;
        }
        DataObject dobj = PKILookupUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
        Long userId = (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
        String role = userId == null ? null : PMPUserUtil.getUserRole(userId);
        user.set(new String[]{loginName, role, userId == null ? null : userId.toString()});
    }

    public String getLoginName()
    {
        return user.get() == null ? null : user.get()[0];
    }

    public String getUserRole()
    {
        return user.get() == null ? null : user.get()[1];
    }

    /** The user's role followed by the feature roles it implies. */
    public List getUserRoleList() throws Exception
    {
        List roles = new ArrayList();
        if (user.get() != null && user.get()[2] != null) {
            roles.add(user.get()[1]);
            roles.addAll(PMPUserUtil.getFeatureRolesOfUser(Long.valueOf(user.get()[2])));
        }
        return roles;
    }
}

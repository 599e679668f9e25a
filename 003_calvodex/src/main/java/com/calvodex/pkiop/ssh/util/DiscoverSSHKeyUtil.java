package com.calvodex.pkiop.ssh.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.SSHUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups for the discovery of keys on a resource.
 */
public class DiscoverSSHKeyUtil
{
    private static final DiscoverSSHKeyUtil inst = new DiscoverSSHKeyUtil();

    public static DiscoverSSHKeyUtil getInstance()
    {
        return inst;
    }

    /** {ResUsers: [{id, UserName, DirPath}]} of the resource, as far as the API user may see them. */
    public JSONObject getResUsers(long resId) throws Exception
    {
        JSONArray users = new JSONArray();
        Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
        for (Object o : (java.util.List) SSHUtil.getInstance().getAllResourceUsers("Users", criteria, null).get("Users")) {
            java.util.HashMap user = (java.util.HashMap) o;
            users.put(new JSONObject().put("id", user.get("UserID")).put("UserName", user.get("UserName")).put("DirPath", user.get("DirPath") == null ? "" : user.get("DirPath")));
        }
        return new JSONObject().put("ResUsers", users);
    }
}

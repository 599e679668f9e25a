package com.calvodex.pki.admin.usermgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.util.PKILookupUtil;

/**
 * Users of the PKI module, looked up by login name in the product's user tables.
 */
public class UserManagementUtil
{
    private static final UserManagementUtil inst = new UserManagementUtil();

    public static UserManagementUtil getInstance()
    {
        return inst;
    }

    private static DataObject getLoginDO(String loginName) throws Exception
    {
        return PKILookupUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
    }

    /** The login id, null for an unknown user. */
    public Long getLoginID(String loginName) throws Exception
    {
        return (Long) getLoginDO(loginName).getFirstValue("AaaLogin", "LOGIN_ID");
    }

    /** The name of the user's role, null for an unknown user. */
    public String getUserRoleForUser(String loginName) throws Exception
    {
        Long userId = (Long) getLoginDO(loginName).getFirstValue("AaaLogin", "USER_ID");
        return userId == null ? null : PMPUserUtil.getUserRole(userId);
    }

    /** True while the user's password is still the default one, which equals the login name. */
    public static boolean checkAdminDefaultPassword(String loginName)
    {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
            sq.addSelectColumn(new Column("AaaPassword", "*"));
            sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaAccount", "AaaPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
            Row row = PKILookupUtil.getPersistence().get(sq).getFirstRow("AaaPassword");
            return row != null && PersistenceHandler.hash(loginName, row.getString("SALT")).equals(row.get("PASSWORD"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The user id; an unknown user is an error. */
    public static Long getUserId(String loginName)
    {
        try {
            Long userId = (Long) getLoginDO(loginName).getFirstValue("AaaLogin", "USER_ID");
            if (userId == null) {
                throw new IllegalArgumentException("No user " + loginName);
            }
            return userId;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

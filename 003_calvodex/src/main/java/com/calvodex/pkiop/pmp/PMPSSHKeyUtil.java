package com.calvodex.pkiop.pmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Access control of the password manager applied to the key manager: a resource user whose account
 * in the password manager is under access control can be used only while the user has the
 * account's password checked out.
 */
public class PMPSSHKeyUtil
{
    private static final PMPSSHKeyUtil inst = new PMPSSHKeyUtil();

    public static PMPSSHKeyUtil getInstance()
    {
        return inst;
    }

    /** True when the user may use the resource user now. */
    private boolean isAccessible(long userId, long resUserId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), resUserId, QueryConstants.EQUAL));
        DataObject user = PKILookupUtil.getPersistence().get(sq);
        sq = new SelectQueryImpl(new Table("Ptrx_Account"));
        sq.addSelectColumn(new Column("Ptrx_Account", "*"));
        sq.addSelectColumn(new Column("Ptrx_Resource", "*"));
        sq.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("Ptrx_Resource", "RESOURCENAME"), user.getFirstValue("Resources", "RESOURCENAME"), QueryConstants.EQUAL)
                .and(new Criteria(new Column("Ptrx_Account", "LOGINNAME"), user.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME"), QueryConstants.EQUAL)));
        Row account = PKILookupUtil.getPersistence().get(sq).getFirstRow("Ptrx_Account");
        if (account == null || AccessControlUtils.getAccessControlId((Long) account.get("ACCOUNTID")) == -1L) {
            return true;
        }
        return AccessControlUtils.getRequestStatus((Long) account.get("PASSWDID"), userId) == AccessControlUtils.AccessControlState.CHECKED_OUT.stateIndentificationNumber;
    }

    /** The resource users given that the user may use now. */
    public long[] getPKIAccIdsIsInAccessibleState(long userId, Long[] resUserIds) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        for (Long id : resUserIds) {
            if (isAccessible(userId, id)) {
                ids.add(id);
            }
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    private Long[] getKeyUsers(long keyId) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL)).getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("REUSERID"));
        }
        return ids.toArray(new Long[0]);
    }

    /** The users of the key that the user may use now. */
    public long[] getPKIAccIdsIsInAccessibleState(long userId, Long keyId) throws Exception
    {
        return getPKIAccIdsIsInAccessibleState(userId, getKeyUsers(keyId));
    }

    /** True when the user may use every user of the key. */
    public boolean checkAccIdsIsInAccessibleState(long userId, long keyId) throws Exception
    {
        Long[] users = getKeyUsers(keyId);
        return getPKIAccIdsIsInAccessibleState(userId, users).length == users.length;
    }
}

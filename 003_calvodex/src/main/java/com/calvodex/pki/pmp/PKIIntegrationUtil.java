/*
 * Reduces a list of resource-user ids to those a login may reach. The result is the union of two
 * queries: mappings on resources the login owns (found through SSHUtil) and direct shares to the
 * login's user in PKI_ResourceUserToUserMap. Every returned id comes from the ids passed in.
 */
package com.calvodex.pki.pmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * What a user of the password manager may reach in the key manager.
 */
public class PKIIntegrationUtil
{
    private static final PKIIntegrationUtil inst = new PKIIntegrationUtil();

    public static PKIIntegrationUtil getInstance()
    {
        return inst;
    }

    /**
     * Of the resource users given, those on the resources the user added and those shared with the
     * user (PKI_ResourceUserToUserMap).
     */
    public static Set<Long> getOwnedorSharedUserIdsFromInput(Long[] resUserIds, String loginName, Long loginId, HttpServletRequest request) throws Exception
    {
        // A set is used, so an id that is both owned and shared appears once.
        Set<Long> ids = new HashSet<>();
        List<Long> owned = SSHUtil.getInstance().getOwnedResourceIds(loginName);
        Criteria given = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), resUserIds, QueryConstants.IN);
        // A row counts only when its RESUSERID is among the ids given and its RESOURCEID is among
        // the login's owned resources.
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", given.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), owned, QueryConstants.IN))).getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("RESUSERID"));
        }
        Long userId = com.adventnet.passtrix.PersistenceHandler.getUserId(loginName);
        // Shares are matched on the user id resolved from loginName.
        Criteria shared = new Criteria(new Column("PKI_ResourceUserToUserMap", "RESUSERID"), resUserIds, QueryConstants.IN).and(new Criteria(new Column("PKI_ResourceUserToUserMap", "USER_ID"), userId, QueryConstants.EQUAL));
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_ResourceUserToUserMap", shared).getRows("PKI_ResourceUserToUserMap"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("RESUSERID"));
        }
        return ids;
    }
}

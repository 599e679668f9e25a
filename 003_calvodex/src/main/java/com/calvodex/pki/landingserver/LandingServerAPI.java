/*
 * Keeps landing servers and their users from deletion while end boxes reach other resources
 * through them. A resource counts as in use when it appears as LS_RESOURCEID in
 * PKI_LandingServerMapping; the exclude methods split the requested ids into those that may go and
 * those kept, and return the former with a localized Message naming the latter. Ids are compared
 * as trimmed strings. landingServerAssociation maintains the mapping by inserting a new row for an
 * end box or updating its landing server.
 */
package com.calvodex.pki.landingserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Landing servers: SSH resources through which other resources (end boxes) are reached
 * (PKI_LandingServerMapping). A landing server, and its users, stay while end boxes use it.
 */
public class LandingServerAPI
{
    private static final LandingServerAPI inst = new LandingServerAPI();

    public static LandingServerAPI getInstance()
    {
        return inst;
    }

    private static Criteria eq(String column, Object value)
    {
        return new Criteria(new Column("PKI_LandingServerMapping", column), value, QueryConstants.EQUAL);
    }

    /** The landing servers among the resources (ids), that end boxes are reached through. */
    private Set<String> getLandingServersInUse(Object resIds) throws Exception
    {
        Set<String> set = new HashSet<>();
        // One mapping row exists per end box, so a landing server used by several end boxes
        // appears several times; the set keeps it once, as a string for comparing with request
        // ids.
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_LandingServerMapping", new Criteria(new Column("PKI_LandingServerMapping", "LS_RESOURCEID"), resIds, QueryConstants.IN)).getRows("PKI_LandingServerMapping"); it.hasNext();) {
            set.add(((Row) it.next()).get("LS_RESOURCEID").toString());
        }
        return set;
    }

    /** {rids: the resources that may be deleted, Message when landing servers in use were left out}. */
    public HashMap excludeLSRidDelete(String[] resIds, String loginName) throws Exception
    {
        Set<String> inUse = getLandingServersInUse(resIds);
        List<String> rids = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (String id : resIds) {
            // For ids ["10", "11"] where end box 20 is reached through 10, rids becomes ["11"] and
            // the message names resource 10.
            if (inUse.contains(id.trim())) {
                kept.add(getLSNameById(id.trim()));
            } else {
                rids.add(id.trim());
            }
        }
        HashMap map = new HashMap();
        map.put("rids", rids.toArray(new String[0]));
        // Message is present only when something was kept; its absence means every id may be
        // deleted.
        if (!kept.isEmpty()) {
            map.put("Message", I18N.getMsg("pki.landingserver.deletion.inuse", String.join(", ", kept)));
        }
        return map;
    }

    /** {uids: the resource users (comma separated) that may be deleted, Message when some were kept}. */
    public HashMap excludeLSUidDelete(String userIds, String loginName) throws Exception
    {
        // One query loads every requested user's row, giving the resources they belong to; later
        // lookups use this DataObject, not the database.
        DataObject users = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userIds.split(","), QueryConstants.IN));
        List<Object> resIds = new ArrayList<>();
        for (Iterator it = users.getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
            resIds.add(((Row) it.next()).get("RESOURCEID"));
        }
        Set<String> inUse = getLandingServersInUse(resIds);
        StringBuilder uids = new StringBuilder();
        List<String> kept = new ArrayList<>();
        for (String id : userIds.split(",")) {
            // A non-numeric id makes Long.valueOf throw and ends the whole call.
            Row row = users.getRow("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), Long.valueOf(id.trim()), QueryConstants.EQUAL));
            // An id with no user row is not kept; it passes through to uids.
            if (row != null && inUse.contains(row.get("RESOURCEID").toString())) {
                // A kept user is shown as user@landing server name.
                kept.add(row.get("USERNAME") + "@" + getLSNameById(row.get("RESOURCEID").toString()));
            } else {
                // The list is rebuilt without spaces: for "3, 4,5" with user 4 on a landing server
                // in use, uids becomes "3,5".
                uids.append(uids.length() == 0 ? "" : ",").append(id.trim());
            }
        }
        HashMap map = new HashMap();
        map.put("uids", uids.toString());
        if (!kept.isEmpty()) {
            map.put("Message", I18N.getMsg("pki.landingserver.userdeletion.inuse", String.join(", ", kept)));
        }
        return map;
    }

    public String getLSNameById(String lsId) throws Exception
    {
        return PKIClientUtil.getInstance().getResourceName(Long.parseLong(lsId));
    }

    /** Makes the resource an end box reached through the landing server. */
    public void landingServerAssociation(String lsId, String resId, String lsName, String loginName) throws Exception
    {
        // The end box's existing mapping is looked up first, so this method keeps at most one
        // landing server per end box and re-association changes it in place.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_LandingServerMapping", eq("RESOURCEID", Long.valueOf(resId)));
        Row row = dobj.getFirstRow("PKI_LandingServerMapping");
        if (row == null) {
            dobj = new WritableDataObject();
            row = new Row("PKI_LandingServerMapping");
            row.set("RESOURCEID", Long.valueOf(resId));
            row.set("LS_RESOURCEID", Long.valueOf(lsId));
            // CREATED_BY is written only on the first association and is kept when the landing
            // server changes.
            row.set("CREATED_BY", loginName);
            dobj.addRow(row);
        } else {
            row.set("LS_RESOURCEID", Long.valueOf(lsId));
            dobj.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(dobj);
    }
}

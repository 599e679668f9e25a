package com.calvodex.pki.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;

/**
 * SSH resources found by a discovery: each is kept as a resource of type ssh (Resources) with its
 * SSH port and the user who found it (SSHResourceInfo).
 */
public class PKIResourceDiscovery
{
    private static final PKIResourceDiscovery inst = new PKIResourceDiscovery();

    public static PKIResourceDiscovery getInstance()
    {
        return inst;
    }

    /**
     * Adds the resource (or, when one of that name is kept, updates its address and port and makes
     * an SSL-only one "both"): its id.
     */
    public long updateResourceDiscoveryStatus(String hostName, String ipAddress, int port, String osType, String status, String description, String loginName) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get(java.util.Arrays.asList("Resources"), new Criteria(new Column("Resources", "RESOURCENAME"), hostName, QueryConstants.EQUAL));
        Row res = dobj.getFirstRow("Resources");
        if (res == null) {
            res = new Row("Resources");
            res.set("RESOURCENAME", hostName);
            res.set("RESOURCETYPE", "ssh");
            res.set("CREATIONTIME", new Timestamp(System.currentTimeMillis()));
            dobj.addRow(res);
        }
        res.set("IPADDRESS", ipAddress == null || ipAddress.isEmpty() ? hostName : ipAddress);
        if ("ssl".equals(res.get("RESOURCETYPE"))) {
            res.set("RESOURCETYPE", "both");
        }
        if (res.get("RESOURCEID") instanceof Long) {
            dobj.updateRow(res);
        }
        PKILookupUtil.getPersistence().update(dobj);
        long resId = (Long) res.get("RESOURCEID");
        DataObject info = PKILookupUtil.getPersistence().get("SSHResourceInfo", new Criteria(new Column("SSHResourceInfo", "RESOURCEID"), resId, QueryConstants.EQUAL));
        Row row = info.getFirstRow("SSHResourceInfo");
        if (row == null) {
            row = new Row("SSHResourceInfo");
            row.set("RESOURCEID", resId);
            row.set("CREATED_BY", loginName);
            row.set("LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName));
            row.set("PORT", port);
            info.addRow(row);
        } else {
            row.set("PORT", port);
            info.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(info);
        return resId;
    }
}

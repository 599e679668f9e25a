package com.calvodex.pki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SSL discovery helpers: the checks an agent runs to see whether deployed certificates are still in
 * sync, and the versions of stored certificates.
 */
public class SSLDiscovery
{
    /** Seconds an agent gets per sync check. */
    public static final int SYNC_CHECK_TIMEOUT = 30;
    private static final SSLDiscovery inst = new SSLDiscovery();

    public static SSLDiscovery getInstance()
    {
        return inst;
    }

    /**
     * {paramsList, totalTimeout}: per sync mapping (PKI_SSLSyncMapping) the string
     * "mappingId,server,port,serialNumber" the agent checks, and the seconds all checks may take.
     */
    public HashMap getAgentParamsAsString(String mappingIds) throws Exception
    {
        ArrayList<Long> ids = new ArrayList<>();
        for (String id : mappingIds.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSLSyncMapping"));
        sq.addSelectColumn(new Column("PKI_SSLSyncMapping", "*"));
        sq.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"));
        sq.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SERIALNUMBER"));
        sq.addJoin(new Join("PKI_SSLSyncMapping", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("PKI_SSLSyncMapping", "MAPPING_ID"), ids.toArray(), QueryConstants.IN));
        sq.addSortColumn(new SortColumn("PKI_SSLSyncMapping", "MAPPING_ID", true));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        ArrayList params = new ArrayList();
        for (Iterator it = dobj.getRows("PKI_SSLSyncMapping"); it.hasNext();) {
            Row row = (Row) it.next();
            Object serial = dobj.getValue("PKI_SSLCertificateDetails", "SERIALNUMBER", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), row.get("SSL_RESOURCEID"), QueryConstants.EQUAL));
            params.add(row.get("MAPPING_ID") + "," + row.get("SERVER_NAME") + "," + row.get("PORT") + "," + serial);
        }
        HashMap map = new HashMap();
        map.put("paramsList", params);
        map.put("totalTimeout", Math.max(1, params.size()) * SYNC_CHECK_TIMEOUT);
        return map;
    }

    /** The time as stored in the date columns. */
    public Timestamp getFormattedDate(long millis)
    {
        return new Timestamp(millis);
    }

    /** The newest version of a stored certificate, null when it has none. */
    public Long getLatestVersionIdForSslId(Long sslId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_ResourceToVersionMapping"));
        sq.addSelectColumn(new Column("PKI_ResourceToVersionMapping", "*"));
        sq.setCriteria(new Criteria(new Column("PKI_ResourceToVersionMapping", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("PKI_ResourceToVersionMapping", "VERSION_ID", false));
        return (Long) PKILookupUtil.getPersistence().get(sq).getFirstValue("PKI_ResourceToVersionMapping", "VERSION_ID");
    }

    /** The IP address the host name resolves to. */
    public String getIpAddress(String hostName) throws Exception
    {
        return java.net.InetAddress.getByName(hostName).getHostAddress();
    }

    /** The CN of a distinguished name; the whole name when it has none. */
    public String getCommonName(String dn)
    {
        for (String part : dn.split(",")) {
            if (part.trim().toUpperCase().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return dn;
    }
}

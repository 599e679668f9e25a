/*
 * Writes deployment attempts as rows of PKI_CertDeploymentReport from loosely typed maps.
 * reportRow copies the map keys into columns and stamps the current time. The single-map entry
 * point delegates to the bulk one, which adds all rows in one persistence call and reads their
 * REPORT_ID values back from the same Row objects.
 */
package com.calvodex.pki.report;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The certificate deployment report (PKI_CertDeploymentReport): one row per deployment attempt.
 */
public class PKIReports
{
    private static final PKIReports inst = new PKIReports();

    public static PKIReports getInstance()
    {
        return inst;
    }

    private static Row reportRow(HashMap map)
    {
        Row row = new Row("PKI_CertDeploymentReport");
        row.set("SSL_RESOURCEID", map.get("cert_id"));
        row.set("CERT_OWNER_ID", map.get("cert_owner_id"));
        row.set("COMMON_NAME", map.get("commonName"));
        row.set("SERVER_NAME", map.get("serverName"));
        row.set("LOGIN_NAME", map.get("loginName"));
        row.set("PATH", map.get("path"));
        row.set("DEPLOY_TYPE", map.get("depType"));
        row.set("USER_NAME", map.get("userName"));
        // port may be an Integer or a string: "443" becomes 443, and a non-numeric value throws
        // NumberFormatException. reason and key_params are likewise stored as their toString text.
        row.set("PORT", map.get("port") == null ? null : Integer.valueOf(map.get("port").toString()));
        row.set("STATUS", map.get("status"));
        row.set("REASON", map.get("reason") == null ? null : map.get("reason").toString());
        row.set("KEY_PARAMS", map.get("key_params") == null ? null : map.get("key_params").toString());
        row.set("DEPLOYED_TIME", new Timestamp(System.currentTimeMillis()));
        return row;
    }

    public Long populateCertDeploymentReport(HashMap map) throws Exception
    {
        // List.of rejects a null map with NullPointerException; otherwise the bulk call yields
        // exactly one id, taken at index 0.
        List ids = populateBulkCertDeploymentReport(new ArrayList(List.of(map)));
        return (Long) ids.get(0);
    }

    /** Adds one report row per map; returns their ids in the same order. */
    public List populateBulkCertDeploymentReport(List maps) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        List<Row> rows = new ArrayList<>();
        for (Object map : maps) {
            Row row = reportRow((HashMap) map);
            rows.add(row);
            dobj.addRow(row);
        }
        // An empty list skips the add call and returns an empty id list.
        if (!rows.isEmpty()) {
            PKILookupUtil.getPersistence().add(dobj);
        }
        List ids = new ArrayList();
        for (Row row : rows) {
            ids.add(row.get("REPORT_ID"));
        }
        return ids;
    }
}

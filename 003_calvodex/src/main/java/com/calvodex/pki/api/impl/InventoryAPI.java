/*
 * Reads, deletes and exports SSL certificates and records rejected serial numbers. Queries use
 * PKI_SSLCoreCertData, PKI_SSLCertificateDetails and the version tables, all keyed by
 * SSL_RESOURCEID. deleteCertsForCriteria gathers the ids it needs first, then removes rows from
 * the dependent tables, the core table, the versions and the resources, in that order.
 * exportCertificateVersion decrypts a stored version, sends it as a file and records the outcome
 * through AuditAPI, and getLatestCertVersionID picks the highest version id mapped to a
 * certificate.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SSL certificate inventory: its queries, deletions and the reject list of certificates that
 * must not be added again (PKI_SSLRejectList).
 */
public class InventoryAPI
{
    private static final InventoryAPI inst = new InventoryAPI();

    public static InventoryAPI getInstance()
    {
        return inst;
    }

    /** Certificate details with their certificate row. */
    public SelectQuery getSelectQueryToGetCertDetails()
    {
        // Inner join, so a details row without its PKI_SSLCoreCertData row is not returned;
        // columns of both tables are selected.
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSLCertificateDetails"));
        sq.addSelectColumn(new Column("PKI_SSLCertificateDetails", "*"));
        sq.addSelectColumn(new Column("PKI_SSLCoreCertData", "*"));
        sq.addJoin(new Join("PKI_SSLCertificateDetails", "PKI_SSLCoreCertData", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        return sq;
    }

    /**
     * Collects the SSL_RESOURCEID of every PKI_SSLCoreCertData row the criteria selects.
     */
    private static List<Object> ids(Criteria criteria) throws Exception
    {
        List<Object> ids = new ArrayList<>();
        Iterator it = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", criteria).getRows("PKI_SSLCoreCertData");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).get("SSL_RESOURCEID"));
        }
        return ids;
    }

    /**
     * IN criterion over a list or array of values.
     */
    private static Criteria in(String table, String column, Object values)
    {
        return new Criteria(new Column(table, column), values, QueryConstants.IN);
    }

    /** Deletes the certificates the criteria (on PKI_SSLCoreCertData) selects, with all their rows. */
    public void deleteCertsForCriteria(Criteria criteria) throws Exception
    {
        List<Object> sslIds = ids(criteria);
        // Nothing selected means nothing to delete, and no IN query with an empty list is built.
        if (sslIds.isEmpty()) {
            return;
        }
        List<Object> versionIds = new ArrayList<>();
        List<Object> resourceIds = new ArrayList<>();
        // Version and resource ids are read before any delete, because the mapping and core rows
        // holding them are removed in the loop below.
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_ResourceToVersionMapping", in("PKI_ResourceToVersionMapping", "SSL_RESOURCEID", sslIds)).getRows("PKI_ResourceToVersionMapping"); it.hasNext();) {
            versionIds.add(((Row) it.next()).get("VERSION_ID"));
        }
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", in("PKI_SSLCoreCertData", "SSL_RESOURCEID", sslIds)).getRows("PKI_SSLCoreCertData"); it.hasNext();) {
            resourceIds.add(((Row) it.next()).get("RESOURCEID"));
        }
        // Each listed table loses its rows for these ids, with PKI_SSLCoreCertData cleared last,
        // after the tables keyed by its id.
        for (String table : new String[]{"PKI_ResourceToVersionMapping", "PKI_SSLCertificateDetails", "PKI_SSLIssuerDetails", "PKI_SSLMSCACertificateStatus", "PKI_AgentCertMapping", "PKI_SSLCertSharing", "PKI_SSLDeploymentInfo", "PKI_SSLCoreCertData"}) {
            PKILookupUtil.getPersistence().delete(in(table, "SSL_RESOURCEID", sslIds));
        }
        // Versions go after their mapping rows; certificates without versions add no ids here.
        if (!versionIds.isEmpty()) {
            PKILookupUtil.getPersistence().delete(in("PKI_SSLCertVersion", "VERSION_ID", versionIds));
        }
        // Core rows without a resource id leave nulls in the list, which are dropped before the
        // Resources delete.
        resourceIds.removeIf(r -> r == null);
        if (!resourceIds.isEmpty()) {
            PKILookupUtil.getPersistence().delete(in("Resources", "RESOURCEID", resourceIds));
        }
    }

    /** The serial numbers of the certificates. */
    public ArrayList getSerialNumberVsName(Object[] sslIds) throws Exception
    {
        // Only serial numbers are returned, one per details row found, not paired with names; an
        // id without a details row adds nothing.
        ArrayList serials = new ArrayList();
        Iterator it = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", in("PKI_SSLCertificateDetails", "SSL_RESOURCEID", sslIds)).getRows("PKI_SSLCertificateDetails");
        while (it.hasNext()) {
            serials.add(((Row) it.next()).get("SERIALNUMBER"));
        }
        return serials;
    }

    /**
     * One reject row per list entry, each with its own timestamp; a serial listed twice gives two
     * rows, and all are stored in one add.
     */
    public void addCertsToRejectList(List serialNumbers, String reason, String userName) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        for (Object serial : serialNumbers) {
            Row row = new Row("PKI_SSLRejectList");
            row.set("SERIALNUMBER", serial);
            row.set("REASON", reason);
            row.set("REJECTED_BY", userName);
            row.set("REJECTED_TIME", new Timestamp(System.currentTimeMillis()));
            dobj.addRow(row);
        }
        PKILookupUtil.getPersistence().add(dobj);
    }

    /**
     * Sends one version of a certificate as a download named after its domain with the extension
     * (e.g. ".cer", PEM text) and audits the operation with successReason; a version that does not
     * exist gives a JSON failure instead. caName is the authority named in the audit.
     */
    public void exportCertificateVersion(com.calvodex.pki.api.ApiRequestParams params, Long versionId, com.calvodex.pki.audit.PKIOperations.AuditTypes operation, String successReason, String extension, String caName)
    {
        // The audit map is filled as the export proceeds and recorded at the end, whether it
        // succeeded or hit an error.
        java.util.HashMap audit = new java.util.HashMap();
        audit.put("operation", operation);
        audit.put("userName", com.calvodex.pki.api.PKIApiAuthentication.getInstance().getLoginName());
        try {
            Row row = PKILookupUtil.getPersistence().get("PKI_SSLCertVersion", new Criteria(new Column("PKI_SSLCertVersion", "VERSION_ID"), versionId, QueryConstants.EQUAL)).getFirstRow("PKI_SSLCertVersion");
            // For a missing version a JSON failure is written and the method returns before the
            // audit call, so nothing is audited in this case.
            if (row == null) {
                params.response.setContentType("application/json");
                params.response.getWriter().write(new org.json.JSONObject().put("status", "Failure").put("message", com.adventnet.i18n.I18N.getMsg("pki.certificate.version.notfound")).toString());
                return;
            }
            String name = (String) row.get("CERT_DOMAIN_NAME");
            // Version content was stored with encryptPassword, so it is read back with
            // decryptPassword.
            String pem = com.calvodex.pki.framework.KMPMgmtUtil.decryptPassword((String) row.get("CERTIFICATE"));
            // The temporary file name adds the version id, while the download is named after the
            // domain alone: domain shop, version 7 and ".cer" give file shop_7.cer and download
            // shop.cer.
            java.io.File file = com.calvodex.pki.util.PKIServerUtil.createTextFile(name + "_" + versionId + extension, pem);
            com.calvodex.pki.util.PKIServerUtil.textFileDownload(params, name + extension, file);
            audit.put("key_params", name + " (" + caName + ")");
            audit.put("reason", successReason);
        } catch (Exception e) {
            // Any error is logged at INFO and audited as a failed export keyed by the version id,
            // since the name may not have been read.
            java.util.logging.Logger.getLogger(InventoryAPI.class.getName()).log(java.util.logging.Level.INFO, "Cannot export certificate version " + versionId, e);
            audit.put("key_params", String.valueOf(versionId));
            audit.put("reason", "ca.exportcertificate.failed");
        }
        AuditAPI.getInstance().populatePKIAudit(audit);
    }

    /** The newest version of the certificate. */
    public Long getLatestCertVersionID(Long sslId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_ResourceToVersionMapping"));
        sq.addSelectColumn(new Column("PKI_ResourceToVersionMapping", "*"));
        sq.setCriteria(new Criteria(new Column("PKI_ResourceToVersionMapping", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL));
        // VERSION_ID descending, so the first row holds the highest id, which is taken as the
        // newest version.
        sq.addSortColumn(new SortColumn("PKI_ResourceToVersionMapping", "VERSION_ID", false));
        return (Long) PKILookupUtil.getPersistence().get(sq).getFirstValue("PKI_ResourceToVersionMapping", "VERSION_ID");
    }
}

/*
 * Builds a query that joins a stored certificate to its resource, details, issuer and version rows
 * so that renewal code can read them in one fetch. The instance keeps no state, so the shared
 * singleton is only a way to call the builder.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Queries over the stored certificates.
 */
public class SSLUtil
{
    /**
     * SSLUtil has no fields, so one shared instance serves every caller.
     */
    private static final SSLUtil inst = new SSLUtil();

    public static SSLUtil getInstance()
    {
        return inst;
    }

    /**
     * A certificate with all it takes to renew it: its resource, details, issuer and versions (the
     * latest version first).
     */
    public SelectQuery getSQForCertRenewal()
    {
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
        // Every column of all five tables is selected, so a row carries everything renewal needs
        // without a second query.
        for (String t : new String[]{"PKI_SSLCoreCertData", "Resources", "PKI_SSLCertificateDetails", "PKI_SSLIssuerDetails", "PKI_ResourceToVersionMapping"}) {
            sq.addSelectColumn(new Column(t, "*"));
        }
        // The left joins to Resources and to the issuer details keep certificates that have no
        // such rows, and their columns come back null.
        sq.addJoin(new Join("PKI_SSLCoreCertData", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        // The inner joins drop any certificate that has no details row or no version mapping.
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLIssuerDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.LEFT_JOIN));
        // A certificate with three versions gives three result rows, one per mapping.
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_ResourceToVersionMapping", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        // false sorts VERSION_ID from highest to lowest.
        sq.addSortColumn(new SortColumn("PKI_ResourceToVersionMapping", "VERSION_ID", false));
        return sq;
    }
}

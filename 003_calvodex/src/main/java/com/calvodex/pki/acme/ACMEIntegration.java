/*
 * Keeps a single shared instance that builds queries over ACME request records and resolves ACME
 * server names. The mapping query joins each request to its server mapping row. The name lookup
 * reads PKI_ACMEServers through the PKI persistence layer.
 */
package com.calvodex.pki.acme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.pki.util.PKILookupUtil;

/**
 * The ACME servers certificates are requested from, and which server each request went to.
 */
public class ACMEIntegration
{
    private static final ACMEIntegration inst = new ACMEIntegration();

    public static ACMEIntegration getInstance()
    {
        return inst;
    }

    /** ACME requests with the server each went to. */
    public SelectQuery getRequestServerMappingQuery()
    {
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_LetsEncryptRequests"));
        sq.addSelectColumn(new Column("PKI_LetsEncryptRequests", "*"));
        sq.addSelectColumn(new Column("PKI_ACME_SERVER_REQUEST_MAPPPING", "*"));
        // The inner join on REQUEST_ID leaves out requests that have no mapping row. All columns
        // of both tables are selected.
        sq.addJoin(new Join("PKI_LetsEncryptRequests", "PKI_ACME_SERVER_REQUEST_MAPPPING", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
        return sq;
    }

    public String getACMEServerNameFromServerId(long serverId) throws Exception
    {
        // Matches on ACME_SERVER_ID and returns the SERVER_NAME of the first matching row.
        return (String) PKILookupUtil.getPersistence().get("PKI_ACMEServers", new Criteria(new Column("PKI_ACMEServers", "ACME_SERVER_ID"), serverId, QueryConstants.EQUAL)).getFirstValue("PKI_ACMEServers", "SERVER_NAME");
    }
}

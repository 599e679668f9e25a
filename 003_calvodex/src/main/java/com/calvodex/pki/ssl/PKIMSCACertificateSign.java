/*
 * Writes one row of the certificate renewal report for each renewal outcome. Both public methods
 * go through addReport, which fills every report column, stamps RENEWAL_TIME with the current time
 * and adds the row through the shared persistence service. The MS CA path passes its values
 * through unchanged. The third-party path fixes the request type at 4, turns a success flag into
 * "SUCCESS" or "FAILURE", and leaves the CA server, template and agent empty.
 */
package com.calvodex.pki.ssl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;

/**
 * The renewal report of certificates signed by an MS CA or a third-party CA
 * (PKI_CertRenewalReport).
 */
public class PKIMSCACertificateSign
{
    private static void addReport(Long sslId, int requestType, String cName, String caServer, String caName, String template, String status, String agentId, Long userId, String userName) throws Exception
    {
        // Each call adds exactly one new row and never updates an earlier one, so repeated
        // renewals of one certificate leave one report row each.
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_CertRenewalReport");
        row.set("SSL_RESOURCEID", sslId);
        row.set("REQUEST_TYPE", requestType);
        row.set("COMMON_NAME", cName);
        row.set("CA_SERVER", caServer);
        row.set("CA_NAME", caName);
        row.set("TEMPLATE_NAME", template);
        row.set("STATUS", status);
        row.set("AGENT_ID", agentId);
        row.set("USER_ID", userId);
        row.set("USER_NAME", userName);
        // The time comes from this server's clock at the moment the row is built.
        row.set("RENEWAL_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
    }

    public static void updateMSCARenewalStatus(Long sslId, int requestType, String cName, String caServer, String caName, String template, String status, String agentId, Long userId, String userName) throws Exception
    {
        addReport(sslId, requestType, cName, caServer, caName, template, status, agentId, userId, userName);
    }

    public static void updateThirdPartyCARenewalStatus(long sslId, String cName, String caName, boolean isSuccess, Long userId, String userName) throws Exception
    {
        // The primitive id is boxed to a Long here, so this path never writes a null
        // SSL_RESOURCEID.
        addReport(sslId, 4, cName, null, caName, null, isSuccess ? "SUCCESS" : "FAILURE", null, userId, userName);
    }
}

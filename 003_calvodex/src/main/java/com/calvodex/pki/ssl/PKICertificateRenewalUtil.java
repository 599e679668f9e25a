/*
 * Renewal helpers reached through a single shared instance. One finds the MS CA server and CA name
 * a certificate is renewed at. CSR building is handed to the agent utility, so this path builds
 * the same CSR as the agent renewal. The rest write renewal records: one history row per renewed
 * certificate, and a last auto-renewed time on the certificates' core data rows.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Renewal of stored certificates: the MS CA a certificate is renewed at, the CSR for it and the
 * renewal history (PKI_SSLRenewalHistory).
 */
public class PKICertificateRenewalUtil
{
    private static final PKICertificateRenewalUtil inst = new PKICertificateRenewalUtil();

    public static PKICertificateRenewalUtil getInstance()
    {
        return inst;
    }

    /** {CAServerName, CAName} of the MS CA that issued the certificate. */
    public HashMap getCAConfigForMscaAgentRenewal(Long sslId) throws Exception
    {
        HashMap map = new HashMap();
        Row row = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL)).getFirstRow("PKI_SSLCoreCertData");
        // The certificate's associated agent data is read for its MS CA template info.
        DataObject agentDO = AgentSSLDiscoveryUtil.getInstance().getAssociatedAgentDO(sslId, null, null);
        Object server = agentDO.getFirstValue("PKI_AgentMSCATemplateInfo", "CA_SERVER_NAME");
        // The CA server named in the agent's template info comes first. When the agent data has
        // none, the resource name on the certificate's core data row is used instead.
        map.put("CAServerName", server != null ? server : row.get("RESOURCENAME"));
        // A stored CA name of "N/A" means there is no CA name, and it is returned as null.
        map.put("CAName", "N/A".equals(row.get("MSCA_NAME")) ? null : row.get("MSCA_NAME"));
        return map;
    }

    /** {CSR, KEYSTORE}: the same CSR the agent renewal builds. */
    public HashMap getCSRForMSCARenewal(ExistingSSL ssl, String keyPass, boolean isNewKey) throws Exception
    {
        return AgentUtil.getInstance().getCSRForMSCARenewal(ssl, keyPass, isNewKey);
    }

    /** Records, per renewed certificate id, the version it was renewed from. */
    public void setRenewedFrom(HashMap renewedFrom, boolean isAutoRenewal) throws Exception
    {
        // All history rows go into one data object that is added in a single call. Each map key is
        // a renewed certificate id and its value is the version it was renewed from.
        DataObject dobj = new WritableDataObject();
        for (Object o : renewedFrom.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Row row = new Row("PKI_SSLRenewalHistory");
            row.set("SSL_RESOURCEID", e.getKey());
            row.set("RENEWED_FROM_VERSION_ID", e.getValue());
            row.set("IS_AUTO_RENEWAL", isAutoRenewal);
            row.set("RENEWED_TIME", new Timestamp(System.currentTimeMillis()));
            dobj.addRow(row);
        }
        PKILookupUtil.getPersistence().add(dobj);
    }

    /** Stamps the certificates as auto-renewed now. */
    public void setAutoRenewed(Long[] sslIds) throws Exception
    {
        // Only ids that have a core data row are stamped, so unknown ids have no effect. Every
        // matching row gets the current time, and all are written in one update.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), sslIds, QueryConstants.IN));
        for (java.util.Iterator it = dobj.getRows("PKI_SSLCoreCertData"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("LAST_AUTO_RENEWED", new Timestamp(System.currentTimeMillis()));
            dobj.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(dobj);
    }
}

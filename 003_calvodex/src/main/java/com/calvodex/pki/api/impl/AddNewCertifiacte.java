/*
 * Stores X.509 certificates in the SSL inventory, either as a new resource with its certificate,
 * details, issuer and first version rows, or as a further version of a stored certificate.
 * addCertificate takes the common name, hex serial and PEM text from the first certificate of the
 * chain. On the version path it rewrites the details row of a given id; otherwise it checks for a
 * duplicate by name and serial, then builds all new rows in one DataObject and adds them in a
 * single call. setDetails and addVersion serve both paths. addCertificateDetails stores entries
 * known only by name, serial and dates, and getFileInputStream opens the first uploaded file of a
 * request.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.HashMap;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Adds certificates to the SSL inventory: the resource they belong to (Resources), the certificate
 * (PKI_SSLCoreCertData), its current content and keystore (PKI_SSLCertificateDetails), its issuer
 * and its versions (PKI_SSLCertVersion, PKI_ResourceToVersionMapping). Contents, keystores and
 * passwords are stored encrypted.
 */
public class AddNewCertifiacte
{
    /**
     * Single shared instance; the class holds no instance fields, so every caller gets the same
     * object.
     */
    private static final AddNewCertifiacte inst = new AddNewCertifiacte();

    public static AddNewCertifiacte getInstance()
    {
        return inst;
    }

    /**
     * Returns the trimmed value of the first CN= part of the subject DN, splitting the DN at every
     * comma; with no CN part the whole DN string is returned. A subject "CN=shop,O=Org" gives
     * "shop".
     */
    static String commonName(X509Certificate cert)
    {
        String dn = cert.getSubjectX500Principal().getName();
        for (String part : dn.split(",")) {
            if (part.trim().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return dn;
    }

    /**
     * Same rule as commonName, applied to the issuer DN; its result fills the CA, MSCA_NAME and
     * ISSUER_NAME columns.
     */
    static String issuerName(X509Certificate cert)
    {
        String dn = cert.getIssuerX500Principal().getName();
        for (String part : dn.split(",")) {
            if (part.trim().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return dn;
    }

    /**
     * Writes every certificate of the chain, in chain order, as consecutive PEM blocks into one
     * string; closing the writer in try-with-resources flushes it before the string is read.
     */
    static String toPem(X509Certificate[] chain) throws Exception
    {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            for (X509Certificate c : chain) {
                w.writeObject(c);
            }
        }
        return sw.toString();
    }

    /**
     * Adds the chain's certificate, with its keystore when given. With versionMap
     * {UpdateExisting=true, SSLResourceIdToUpdate=id} it becomes the new version of that stored
     * certificate instead. A certificate already stored (same name and serial, also as an earlier
     * version) is not added again.
     * The result holds status (Success or Failure), msg (the text), res_id, reason (the message key,
     * as audited) and key_params.
     */
    public HashMap addCertificate(X509Certificate[] chain, int port, InputStream keyStore, String password, String storeType, boolean isRoot,
            String resourceName, String certType, String templateName, String templateDisplayName, String createdBy, String emails, HashMap versionMap) throws Exception
    {
        HashMap result = new HashMap();
        // Only the first certificate of the chain names, dates and keys the record; the rest of
        // the chain is kept only inside the PEM text. An empty chain throws here.
        X509Certificate cert = chain[0];
        String cName = commonName(cert);
        // Serial as upper-case hexadecimal without leading zeros, e.g. serial 255 becomes "FF";
        // the same form is written to the details and version rows and compared in the duplicate
        // query.
        String serial = cert.getSerialNumber().toString(16).toUpperCase();
        String pem = toPem(chain);
        // The keystore is read fully once so the same bytes can be encrypted for both the details
        // row and the version row; a null stream means no keystore columns are written.
        byte[] ksBytes = keyStore == null ? null : keyStore.readAllBytes();
        // Set before any branch so the common name is in the result on every return, as the
        // audit's key parameters.
        result.put("key_params", cName);
        Object idToUpdate = versionMap == null ? null : versionMap.get("SSLResourceIdToUpdate");
        // The version path needs UpdateExisting to be exactly Boolean.TRUE and
        // SSLResourceIdToUpdate a Long above zero, since it is cast; otherwise the call falls
        // through to the new-certificate path below.
        if (versionMap != null && Boolean.TRUE.equals(versionMap.get("UpdateExisting")) && idToUpdate != null && ((Long) idToUpdate) > 0) {
            Long sslId = (Long) idToUpdate;
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", eq("PKI_SSLCertificateDetails", "SSL_RESOURCEID", sslId));
            Row details = dobj.getFirstRow("PKI_SSLCertificateDetails");
            // No details row for the id means there is nothing to version, so the call fails with
            // the version-failed key.
            if (details == null) {
                return fail(result, "newcertificate.added.version.failed", sslId);
            }
            // The details row is overwritten with the new content, while the PKI_SSLCoreCertData
            // row keeps its stored values; no duplicate check is made on this path.
            setDetails(details, cert, pem, ksBytes, password, storeType, emails);
            dobj.updateRow(details);
            addVersion(dobj, sslId, cName, serial, pem, ksBytes, password, storeType);
            // One update call stores the changed details row and the new version and mapping rows
            // together.
            PKILookupUtil.getPersistence().update(dobj);
            result.put("status", "Success");
            result.put("msg", I18N.getMsg("newcertificate.added.version.success"));
            result.put("reason", "newcertificate.added.version.success");
            result.put("res_id", sslId);
            return result;
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
        sq.addSelectColumn(new Column("PKI_SSLCoreCertData", "*"));
        // Inner join to details and left joins through the mapping to versions, so a certificate
        // with no version rows still matches on its details serial.
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_ResourceToVersionMapping", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("PKI_ResourceToVersionMapping", "PKI_SSLCertVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.LEFT_JOIN));
        // Matches when the common name is stored and the serial equals either the current serial
        // or that of any recorded version.
        sq.setCriteria(eq("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME", cName)
                .and(eq("PKI_SSLCertificateDetails", "SERIALNUMBER", serial).or(eq("PKI_SSLCertVersion", "SERIALNUMBER", serial))));
        Row existing = PKILookupUtil.getPersistence().get(sq).getFirstRow("PKI_SSLCoreCertData");
        if (existing != null) {
            // A null createdBy, or the same creator, reports the plain exists case; only a
            // different creator gives the another-user key. Both messages are fixed English text,
            // not I18N lookups.
            boolean otherUser = createdBy != null && !createdBy.equals(existing.get("CREATED_BY"));
            result.put("status", "Failure");
            result.put("msg", otherUser ? "Certificate " + cName + " is already available with another user" : "Certificate " + cName + " already exists");
            result.put("reason", otherUser ? "certificate.save.failed.anotheruser" : "certificate.save.failed.exists");
            result.put("res_id", existing.get("SSL_RESOURCEID"));
            return result;
        }
        // Without a resource name the common name is used, for both the name and IPADDRESS of the
        // Resources row.
        String resName = resourceName != null ? resourceName : cName;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // All rows are collected here and written by the single add further down, so nothing is
        // stored by this method if building any row throws.
        DataObject dobj = new WritableDataObject();
        Row res = new Row("Resources");
        res.set("RESOURCENAME", resName);
        res.set("IPADDRESS", resName);
        res.set("RESOURCETYPE", "ssl");
        res.set("CREATIONTIME", now);
        dobj.addRow(res);
        Row core = new Row("PKI_SSLCoreCertData");
        // Each linked row takes its id from the row created before it: the resource id into the
        // core row, and the core row's SSL_RESOURCEID into details, issuer and the version
        // mapping.
        core.set("RESOURCEID", res.get("RESOURCEID"));
        core.set("CERT_DOMAIN_NAME", cName);
        core.set("CERT_TYPE", certType);
        core.set("RESOURCENAME", resName);
        core.set("CA", issuerName(cert));
        // MSCA_NAME holds the issuer's common name only for cert types starting with "MSCA"; any
        // other type, or null, stores "N/A".
        core.set("MSCA_NAME", certType != null && certType.startsWith("MSCA") ? issuerName(cert) : "N/A");
        core.set("CERTIFICATE_TEMPLATE", templateName);
        core.set("TEMPLATE_NAME", templateDisplayName);
        core.set("ISROOT", isRoot ? 1 : 0);
        core.set("CREATED_BY", createdBy);
        // LOGIN_ID is looked up only when a creator is given.
        core.set("LOGIN_ID", createdBy == null ? null : UserManagementUtil.getInstance().getLoginID(createdBy));
        core.set("PORT", port);
        core.set("EXPIRY_DATE", new Timestamp(cert.getNotAfter().getTime()));
        core.set("CREATION_TIME", now);
        dobj.addRow(core);
        Row details = new Row("PKI_SSLCertificateDetails");
        details.set("SSL_RESOURCEID", core.get("SSL_RESOURCEID"));
        setDetails(details, cert, pem, ksBytes, password, storeType, emails);
        dobj.addRow(details);
        Row issuer = new Row("PKI_SSLIssuerDetails");
        issuer.set("SSL_RESOURCEID", core.get("SSL_RESOURCEID"));
        issuer.set("ISSUER_NAME", issuerName(cert));
        dobj.addRow(issuer);
        // Every new certificate starts with one version and mapping row holding the same content
        // as its details row.
        addVersion(dobj, core.get("SSL_RESOURCEID"), cName, serial, pem, ksBytes, password, storeType);
        PKILookupUtil.getPersistence().add(dobj);
        result.put("status", "Success");
        result.put("msg", I18N.getMsg("certificate.save.success"));
        result.put("reason", "certificate.save.success");
        result.put("res_id", core.get("SSL_RESOURCEID"));
        return result;
    }

    /**
     * Failure result whose msg is the I18N text of the reason key; used when the certificate to
     * version has no details row.
     */
    private static HashMap fail(HashMap result, String reason, Object sslId) throws Exception
    {
        result.put("status", "Failure");
        result.put("msg", I18N.getMsg(reason));
        result.put("reason", reason);
        result.put("res_id", sslId);
        return result;
    }

    /**
     * Equality criterion on one column, used for every lookup in this class.
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Encrypts the bytes through KMPMgmtUtil.encryptCert and returns the resulting stream, which
     * is set as the column value.
     */
    private static InputStream encrypted(byte[] data) throws Exception
    {
        return KMPMgmtUtil.encryptCert(new ByteArrayInputStream(data));
    }

    /**
     * Fills the details columns shared by both add paths. Keystore content, type and passwords are
     * set only with keystore bytes, so a version added without a keystore leaves the stored
     * keystore columns as they were.
     */
    private static void setDetails(Row details, X509Certificate cert, String pem, byte[] ksBytes, String password, String storeType, String emails) throws Exception
    {
        details.set("CURRENT_CERTIFICATE", encrypted(pem.getBytes(StandardCharsets.UTF_8)));
        details.set("SERIALNUMBER", cert.getSerialNumber().toString(16).toUpperCase());
        details.set("VALID_FROM", new Timestamp(cert.getNotBefore().getTime()));
        details.set("VALID_TO", new Timestamp(cert.getNotAfter().getTime()));
        details.set("EMAIL", emails);
        if (ksBytes != null) {
            details.set("KEYSTORE_CONTENT", encrypted(ksBytes));
            details.set("KEYSTORE_TYPE", storeType);
            // The same password is stored, encrypted, as both the keystore and the key password.
            details.set("KEYSTORE_PASS", KMPMgmtUtil.encryptPassword(password));
            details.set("KEY_PASS", KMPMgmtUtil.encryptPassword(password));
        }
    }

    /**
     * Adds to the caller's DataObject a PKI_SSLCertVersion row and the mapping row linking it to
     * the certificate id; the caller stores them. The PEM text goes through encryptPassword here,
     * and exportCertificateVersion reads it back with decryptPassword.
     */
    private static void addVersion(DataObject dobj, Object sslId, String cName, String serial, String pem, byte[] ksBytes, String password, String storeType) throws Exception
    {
        Row version = new Row("PKI_SSLCertVersion");
        version.set("CERT_DOMAIN_NAME", cName);
        version.set("SERIALNUMBER", serial);
        version.set("CERTIFICATE", KMPMgmtUtil.encryptPassword(pem));
        if (ksBytes != null) {
            version.set("KEYSTORE_CONTENT", encrypted(ksBytes));
            version.set("KEYSTORE_PASS", KMPMgmtUtil.encryptPassword(password));
            version.set("KEYSTORE_TYPE", storeType);
        }
        version.set("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(version);
        Row map = new Row("PKI_ResourceToVersionMapping");
        map.set("SSL_RESOURCEID", sslId);
        // The mapping takes its version id from the version row built just above.
        map.set("VERSION_ID", version.get("VERSION_ID"));
        dobj.addRow(map);
    }

    /** The first file uploaded with the API call; null when none was. */
    public InputStream getFileInputStream(com.calvodex.pki.api.ApiRequestParams params) throws Exception
    {
        // Uploaded files are read from the request attribute MULTIPART_FORM_REQUEST; a missing or
        // empty list means no upload.
        java.util.List files = (java.util.List) params.request.getAttribute("MULTIPART_FORM_REQUEST");
        if (files == null || files.isEmpty()) {
            return null;
        }
        // Opens the first item's stored file; later items are ignored, and the caller must close
        // the returned stream.
        return new java.io.FileInputStream(((com.adventnet.iam.security.UploadedFileItem) files.get(0)).getUploadedFile());
    }

    /**
     * Adds certificates known only by their details, each "name,serial,valid from,valid to" (dates
     * dd-MM-yyyy), as found in a load balancer's certificate store: {status, msg}.
     */
    public HashMap addCertificateDetails(String[] details, String loginName) throws Exception
    {
        // One formatter serves all entries and both date fields.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy");
        DataObject dobj = new WritableDataObject();
        for (String entry : details) {
            // Each entry is split at every comma into name, serial, valid from and valid to. Fewer
            // than four fields throws ArrayIndexOutOfBoundsException, and a date in another form
            // throws ParseException, before anything is stored. No duplicate check is made here.
            String[] d = entry.split(",");
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Row res = new Row("Resources");
            res.set("RESOURCENAME", d[0]);
            res.set("RESOURCETYPE", "ssl");
            res.set("CREATIONTIME", now);
            dobj.addRow(res);
            Row core = new Row("PKI_SSLCoreCertData");
            core.set("RESOURCEID", res.get("RESOURCEID"));
            core.set("CERT_DOMAIN_NAME", d[0]);
            core.set("RESOURCENAME", d[0]);
            core.set("CREATED_BY", loginName);
            core.set("LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName));
            // The expiry date and VALID_TO both come from the fourth field.
            core.set("EXPIRY_DATE", new Timestamp(format.parse(d[3]).getTime()));
            core.set("CREATION_TIME", now);
            dobj.addRow(core);
            // This details row holds only serial and validity, with no certificate content or
            // keystore.
            Row cert = new Row("PKI_SSLCertificateDetails");
            cert.set("SSL_RESOURCEID", core.get("SSL_RESOURCEID"));
            cert.set("SERIALNUMBER", d[1]);
            cert.set("VALID_FROM", new Timestamp(format.parse(d[2]).getTime()));
            cert.set("VALID_TO", new Timestamp(format.parse(d[3]).getTime()));
            dobj.addRow(cert);
        }
        // All entries are written by this one add, so a bad entry anywhere stops the whole batch.
        PKILookupUtil.getPersistence().add(dobj);
        HashMap map = new HashMap();
        map.put("status", "Success");
        map.put("msg", com.adventnet.i18n.I18N.getMsg("certificate.save.success"));
        return map;
    }
}

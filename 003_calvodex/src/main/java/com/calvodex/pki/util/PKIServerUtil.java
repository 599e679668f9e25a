package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Server-side helpers of the PKI module: names, formats, certificate ownership and file downloads.
 */
public class PKIServerUtil
{
    public static String productName = "Key Manager Plus";
    public static String productFullName = "CalvoDex Key Manager Plus";
    public static String FS = File.separator;
    public static String server_home = System.getProperty("server.home", ".");
    private static final PKIServerUtil inst = new PKIServerUtil();

    public static PKIServerUtil getInstance()
    {
        return inst;
    }

    /** The first agent version that takes jobs; versions compare as their digits without dots. */
    public static String getCSharpAgentInitialVersion()
    {
        return "6000";
    }

    public static SimpleDateFormat getDateFormatWithTime()
    {
        return new SimpleDateFormat("MMM dd, yyyy HH:mm");
    }

    /**
     * Narrows a criteria on the certificate tables to the certificates the user may use: all for an
     * Administrator or a null user, else those the user added.
     */
    public Criteria getCertificateCriteriaForKMP_PMP(Criteria criteria, String userName) throws Exception
    {
        if (userName == null || "Administrator".equals(UserManagementUtil.getInstance().getUserRoleForUser(userName))) {
            return criteria;
        }
        return criteria.and(new Criteria(new Column("PKI_SSLCoreCertData", "CREATED_BY"), userName, QueryConstants.EQUAL));
    }

    /** {cName, certId} of the user's certificate with that serial number; empty when none. */
    public HashMap getCertificateDetailBySerialNumber(String serialNumber, String userName) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
        sq.addSelectColumn(new Column("PKI_SSLCoreCertData", "*"));
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(getCertificateCriteriaForKMP_PMP(new Criteria(new Column("PKI_SSLCertificateDetails", "SERIALNUMBER"), serialNumber, QueryConstants.EQUAL, false), userName));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        HashMap map = new HashMap();
        if (!dobj.isEmpty()) {
            map.put("cName", dobj.getFirstValue("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"));
            map.put("certId", dobj.getFirstValue("PKI_SSLCoreCertData", "SSL_RESOURCEID"));
        }
        return map;
    }

    /** A file of that name and content in the server's temp folder. */
    public static File createTextFile(String fileName, String content) throws java.io.IOException
    {
        File dir = new File(server_home, "temp");
        dir.mkdirs();
        File file = new File(dir, new File(fileName).getName());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void deleteFileIfExists(String path) throws Exception
    {
        Files.deleteIfExists(new File(path).toPath());
    }

    /** Sends the file as a download named fileName, then deletes it. */
    public static void textFileDownload(ApiRequestParams params, String fileName, File file) throws java.io.IOException
    {
        byte[] data = Files.readAllBytes(file.toPath());
        params.response.setContentType("application/octet-stream");
        params.response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        params.response.setContentLength(data.length);
        params.response.getOutputStream().write(data);
        params.response.getOutputStream().flush();
        Files.deleteIfExists(file.toPath());
    }

    /** The SSH resources the API user added (SSHResourceInfo.LOGIN_ID), as a criteria. */
    public static Criteria getResourceUserForAPUser(String userName) throws Exception
    {
        return new Criteria(new Column("SSHResourceInfo", "LOGIN_ID"), UserManagementUtil.getInstance().getLoginID(userName), QueryConstants.EQUAL);
    }

    /** The name with only letters, digits, '.', '_' and '-' kept; others become '_'. */
    public String removeUnwantedSpecialCharInFileName(String fileName)
    {
        return fileName == null ? null : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The build number of this server (product.build in conf/product.conf); null when it cannot be read. */
    public static String getKMPServerNumber()
    {
        java.util.Properties props = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(new File(System.getProperty("server.home", server_home), "conf" + File.separator + "product.conf"))) {
            props.load(in);
        } catch (java.io.IOException e) {
            return null;
        }
        return props.getProperty("product.build");
    }
}

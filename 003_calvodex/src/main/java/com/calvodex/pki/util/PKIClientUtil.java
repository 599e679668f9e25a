package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.framework.management.KmpSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Shared helpers of the PKI module: certificate and keystore parsing, lookups of stored
 * certificates, the task executors and the in-memory maps that tasks share.
 */
public class PKIClientUtil
{
    /** True for the standalone key manager, false when it runs inside the password manager. */
    public static boolean isKMP = "true".equalsIgnoreCase(KmpSystemProperties.getProperty("kmp.standalone"));
    /** The Windows tools (CertUtil, the .NET helpers) run only on a Windows host. */
    public static boolean isDotNetAvailable = System.getProperty("os.name", "").startsWith("Windows");
    public static SecureRandom pki_SECURE_RANDOM = new SecureRandom();
    public static String certificate_Header = "-----BEGIN CERTIFICATE-----";
    public static String certificate_footer = "-----END CERTIFICATE-----";

    private static final PKIClientUtil inst = new PKIClientUtil();
    private static final Map<String, HashMap<String, Object>> globalValues = new HashMap<>();
    private static final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(5);

    public static PKIClientUtil getInstance()
    {
        return inst;
    }

    public static synchronized void addGlobalValues(String mapName, String key, Object value)
    {
        globalValues.computeIfAbsent(mapName, k -> new HashMap<>()).put(key, value);
    }

    public static synchronized Object deleteGlobalValue(String mapName, String key)
    {
        HashMap<String, Object> map = globalValues.get(mapName);
        return map == null ? null : map.remove(key);
    }

    public static synchronized boolean isValueExist(String mapName, String key)
    {
        HashMap<String, Object> map = globalValues.get(mapName);
        return map != null && map.containsKey(key);
    }

    /** The hash part of a signature algorithm name: "SHA256withRSA" gives "SHA256". */
    public static String parseSignatureAlgorithm(String sigAlg)
    {
        int with = sigAlg.toUpperCase().indexOf("WITH");
        return (with > 0 ? sigAlg.substring(0, with) : sigAlg).toUpperCase();
    }

    /** The key as PEM text. */
    public static String savePrivateKey(PrivateKey key) throws Exception
    {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
            writer.writeObject(key);
        }
        return sw.toString();
    }

    /** A '#' in a URL is sent encoded, so that it is not read as a fragment. */
    public static String parseURLToFindHashCharacter(String url)
    {
        return url.replace("#", "%23");
    }

    public ScheduledThreadPoolExecutor getScheduledExecutor()
    {
        return scheduledExecutor;
    }

    /** Every certificate in the PEM (or DER) text, in order. */
    public X509Certificate[] getCertificate(String content) throws Exception
    {
        return getCertificate(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    public X509Certificate[] getCertificate(InputStream in) throws Exception
    {
        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        return certs.toArray(new X509Certificate[0]);
    }

    /** A PKCS12 or JKS keystore, whichever the bytes are; the stream is read to its end. */
    public KeyStore getKeyStore(InputStream in, String password) throws Exception
    {
        byte[] data = in.readAllBytes();
        Exception failure = null;
        for (String type : new String[]{"PKCS12", "JKS"}) {
            try {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(new ByteArrayInputStream(data), password == null ? null : password.toCharArray());
                return ks;
            } catch (Exception e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** The PEM certificate blocks found in the text. */
    public ArrayList parseCertString(String text)
    {
        ArrayList list = new ArrayList();
        if (text == null) {
            return list;
        }
        Matcher m = Pattern.compile(Pattern.quote(certificate_Header) + ".*?" + Pattern.quote(certificate_footer), Pattern.DOTALL).matcher(text);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** The text between the first pair of parentheses: "Request ID: 0x5 (5)" gives "5". */
    public String getDataInsideParanthesis(String line)
    {
        return line.substring(line.indexOf('(') + 1, line.indexOf(')', line.indexOf('(')));
    }

    /** The common name of a stored certificate. */
    public String getSSLResourceName(Long sslId) throws Exception
    {
        return (String) PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), sslId, QueryConstants.EQUAL)).getFirstValue("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME");
    }

    private DataObject getCertDO(String commonName, String resourceName, String serialNumber) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
        sq.addSelectColumn(new Column("PKI_SSLCoreCertData", "*"));
        sq.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        Criteria c = new Criteria(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"), commonName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_SSLCertificateDetails", "SERIALNUMBER"), serialNumber, QueryConstants.EQUAL, false));
        if (resourceName != null) {
            c = c.and(new Criteria(new Column("PKI_SSLCoreCertData", "RESOURCENAME"), resourceName, QueryConstants.EQUAL));
        }
        sq.setCriteria(c);
        return PKILookupUtil.getPersistence().get(sq);
    }

    /** The SSL resource id of the stored certificate with that name and serial, 0 when none. */
    public Long getSSLCertId(String commonName, String resourceName, String serialNumber) throws Exception
    {
        Object id = getCertDO(commonName, resourceName, serialNumber).getFirstValue("PKI_SSLCoreCertData", "SSL_RESOURCEID");
        return id == null ? 0L : (Long) id;
    }

    /** The resource id of the stored certificate with that name and serial, 0 when none. */
    public Long getResourceIdForCert(String commonName, String resourceName, String serialNumber) throws Exception
    {
        Object id = getCertDO(commonName, resourceName, serialNumber).getFirstValue("PKI_SSLCoreCertData", "RESOURCEID");
        return id == null ? 0L : (Long) id;
    }

    private static final ScheduledThreadPoolExecutor assoExecutor = new ScheduledThreadPoolExecutor(5);
    private static final ScheduledThreadPoolExecutor keyDiscoveryExecutor = new ScheduledThreadPoolExecutor(5);

    /** The executor of the key association, dissociation and deployment tasks. */
    public ScheduledThreadPoolExecutor getAssoExecutor()
    {
        return assoExecutor;
    }

    public ScheduledThreadPoolExecutor getkeyDiscoveryExecutor()
    {
        return keyDiscoveryExecutor;
    }

    private static Object first(String table, String column, Object value, String wanted) throws Exception
    {
        return PKILookupUtil.getPersistence().get(table, new Criteria(new Column(table, column), value, QueryConstants.EQUAL)).getFirstValue(table, wanted);
    }

    public String getResourceName(long resId) throws Exception
    {
        return (String) first("Resources", "RESOURCEID", resId, "RESOURCENAME");
    }

    /** The SSH resource of that name, 0 when none. */
    public long getResourceId(String resName) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addJoin(new Join("Resources", "SSHResourceInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("Resources", "RESOURCENAME"), resName, QueryConstants.EQUAL));
        Object id = PKILookupUtil.getPersistence().get(sq).getFirstValue("Resources", "RESOURCEID");
        return id == null ? 0L : (Long) id;
    }

    /** The SSH key of that name, 0 when none. */
    public long getKeyId(String keyName) throws Exception
    {
        Object id = first("PKI_SSHPrivPubKeys", "KEYNAME", keyName, "PRIVATEKEYID");
        return id == null ? 0L : (Long) id;
    }

    /** The user of that name on the resource, 0 when none. */
    public long getResourceUserId(String userName, long resId) throws Exception
    {
        Object id = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), userName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resId, QueryConstants.EQUAL))).getFirstValue("PKI_SSHResourceToUserMapping", "RESUSERID");
        return id == null ? 0L : (Long) id;
    }

    public long getSSHResourceIdFromUserId(long userId) throws Exception
    {
        return (Long) first("PKI_SSHResourceToUserMapping", "RESUSERID", userId, "RESOURCEID");
    }

    /** The SSH port of the resource, 22 when none is stored. */
    public int getSSHResourcePort(long resId) throws Exception
    {
        Object port = first("SSHResourceInfo", "RESOURCEID", resId, "PORT");
        return port == null ? 22 : (Integer) port;
    }

    /** The common names of the stored certificates, by id. */
    public HashMap getSSLResourceNames(String[] sslIds) throws Exception
    {
        HashMap map = new HashMap();
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), sslIds, QueryConstants.IN));
        for (java.util.Iterator it = dobj.getRows("PKI_SSLCoreCertData"); it.hasNext();) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) it.next();
            map.put(row.get("SSL_RESOURCEID"), row.get("CERT_DOMAIN_NAME"));
        }
        return map;
    }

    /** {certChain, StoreType} of a PKCS12 or JKS keystore opened with the password. */
    public HashMap getCertificate(InputStream in, String password) throws Exception
    {
        KeyStore ks = getKeyStore(in, password);
        HashMap map = new HashMap();
        String alias = ks.aliases().nextElement();
        Certificate[] chain = ks.getCertificateChain(alias) != null ? ks.getCertificateChain(alias) : new Certificate[]{ks.getCertificate(alias)};
        map.put("certChain", java.util.Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        map.put("StoreType", ks.getType());
        return map;
    }

    /** The HTTP port of the server (the Connector of conf/server.xml). */
    public static String getServerPort() throws Exception
    {
        return String.valueOf(com.adventnet.mfw.Starter.getConnectorPort(new java.io.File(System.getProperty("server.home"), "conf/server.xml")));
    }
}

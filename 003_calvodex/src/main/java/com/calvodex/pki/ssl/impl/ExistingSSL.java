/*
 * Loads and holds the stored state of one SSL certificate already recorded in the database, so
 * that it can be compared with or renewed against a new certificate. Three constructors either run
 * the renewal select query, which the user-name constructor can narrow, or take a ready
 * DataObject, and all three fill fields through getSSLDetailsFromDO. The fourth constructor builds
 * the object from a discovery map and writes comparison flags onto the given NewSSL. Keystore data
 * is decrypted once at load time and then returned by getters, while the AWS credential and ARN
 * lists start null and are created on the first add.
 */
package com.calvodex.pki.ssl.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.ssl.SSLUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExistingSSL extends PKISSL
{
	/**
	 * Key of the certificate row matched in PKI_SSLCoreCertData, whereas resourceid comes from the
	 * Resources row and stays null when that row is absent.
	 */
	private Long ssl_ResourceId;
	private Long resourceid;
	private String serialNumber;
	private Long versionId;
	/**
	 * Milliseconds since the epoch, set only by the map constructor together with serialNumber, so
	 * getExpiryDate returns null for objects loaded from the database.
	 */
	private Long expiryDate;
	public boolean hasNoWildCard;
	public String ipAddress;
	public String dnsName;
	public int port;
	public List<Long> mappedAwsCredList;
	public List<String> arnsList;
	private static Logger logger;
	public boolean isNewKey;
	public String caName;
	public String caTemplateName;
	public String caTemplateDisplayName;
	public String storeName;
	/**
	 * True only when the details row has a KEYSTORE_TYPE value; keyPass and keyStoreStream stay
	 * null otherwise.
	 */
	private boolean isKeyStoreAvailable;
	private String keyStoreType;
	private String keyPass;
	private InputStream keyStoreStream;
	public String certType;
	public boolean isAutoDeploy;
	public ArrayList<String> storeNamesList;
	public String emailAddress;
	
	static
	{
		ExistingSSL.logger = Logger.getLogger(ExistingSSL.class.getName());
	}
	
	/**
	 * When userName is non-null, the base criteria is passed with it to
	 * getCertificateCriteriaForKMP_PMP before querying. An empty result throws an Exception whose
	 * message is CERT_NOT_FOUND_ followed by the id, e.g. CERT_NOT_FOUND_42.
	 */
	public ExistingSSL(final Long cert_id, final String userName) throws Exception {
		this.isNewKey = false;
		this.caName = "N/A";
		this.caTemplateName="";
		this.caTemplateDisplayName = "";
		this.storeName = "";
		this.isKeyStoreAvailable = false;
		this.keyStoreType = "JKS";
		this.keyPass = null;
		this.keyStoreStream = null;
		this.certType = "Domain";
		final SelectQuery queryImpl = SSLUtil.getInstance().getSQForCertRenewal();
		Criteria criteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL);
		if (userName != null) {
			criteria = PKIServerUtil.getInstance().getCertificateCriteriaForKMP_PMP(criteria, userName);
			queryImpl.setCriteria(criteria);
		}
		else {
			queryImpl.setCriteria(criteria);
		}
		final DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
		if (dobj.isEmpty()) {
			ExistingSSL.logger.log(Level.INFO, MessageFormat.format("ExistingSSL:::::No certificate found in DB with certid: {0}", cert_id));
			throw new Exception("CERT_NOT_FOUND_" + cert_id);
		}
		this.getSSLDetailsFromDO(dobj, cert_id);
	}
	
	/**
	 * Same lookup as the user-name constructor but with no user narrowing of the criteria.
	 */
	public ExistingSSL(final Long cert_id) throws Exception {
		this.isNewKey = false;
		this.caName = "N/A";
		this.caTemplateName="";
		this.caTemplateDisplayName = "";
		this.storeName = "";
		this.isKeyStoreAvailable = false;
		this.keyStoreType = "JKS";
		this.keyPass = null;
		this.keyStoreStream = null;
		this.certType = "Domain";
		final SelectQuery queryImpl = SSLUtil.getInstance().getSQForCertRenewal();
		Criteria criteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL);
		queryImpl.setCriteria(criteria);
		final DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
		if (dobj.isEmpty()) {
			ExistingSSL.logger.log(Level.INFO, MessageFormat.format("ExistingSSL:::::No certificate found in DB with certid: {0}", cert_id));
			throw new Exception("CERT_NOT_FOUND_" + cert_id);
		}
		this.getSSLDetailsFromDO(dobj, cert_id);
	}
	
	/**
	 * Uses the caller's DataObject as it is, with no emptiness check, so it must already hold the
	 * details, core-data and version-mapping rows for cert_id.
	 */
	public ExistingSSL(final DataObject dobj, final Long cert_id) throws Exception {
		this.isNewKey = false;
		this.caName = "N/A";
		this.caTemplateName="";
		this.caTemplateDisplayName = "";
		this.storeName = "";
		this.isKeyStoreAvailable = false;
		this.keyStoreType = "JKS";
		this.keyPass = null;
		this.keyStoreStream = null;
		this.certType = "Domain";
		this.getSSLDetailsFromDO(dobj, cert_id);
	}
	
	/**
	 * The details, core-data and version-mapping rows are read without null checks, so each must
	 * exist for cert_id. The Resources row alone may be missing.
	 */
	private void getSSLDetailsFromDO(final DataObject dobj, final Long cert_id) throws Exception
	{
		this.ssl_ResourceId = cert_id;
		final Row resRow = dobj.getRow("Resources");
		this.resourceid = ((resRow != null) ? ((Long)resRow.get("RESOURCEID")) : null);
		this.ipAddress = ((resRow != null) ? ((String)resRow.get("IPADDRESS")) : null);
		final Row sslRow = dobj.getRow("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL));
		final Row detRow = dobj.getRow("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL));
		// The stored certificate is decrypted and parsed first, and only the first certificate of
		// the parsed array supplies the inherited certificate values.
		final String certContent = KMPMgmtUtil.decryptKey(detRow.get("CURRENT_CERTIFICATE"));
		this.setCertContent(certContent);
		final X509Certificate[] certs = PKIClientUtil.getInstance().getCertificate(certContent);
		super.setCertValues(certs[0]);
		// ISROOT is stored as an int; only 1 means root, and every other value gives false.
		final boolean isRoot = (int)sslRow.get("ISROOT") == 1;
		this.setIsRoot(isRoot);
		this.certCommonName = (String)sslRow.get("CERT_DOMAIN_NAME");
		this.createdBy = (String)sslRow.get("CREATED_BY");
		this.dnsName = (String)sslRow.get("RESOURCENAME");
		final String caName = (String)sslRow.get("MSCA_NAME");
		this.certType=(String)sslRow.get("CERT_TYPE");
		// A stored CA name of "N/A" is replaced by the ISSUER_NAME of the matching
		// PKI_SSLIssuerDetails row; any other value is kept.
		this.caName = (caName.equals("N/A") ? ((String)dobj.getValue("PKI_SSLIssuerDetails", "ISSUER_NAME", new Criteria(new Column("PKI_SSLIssuerDetails", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL))) : caName);
		final String templateName = (String)sslRow.get("CERTIFICATE_TEMPLATE");
		final String templateDisplayName = (String)sslRow.get("TEMPLATE_NAME");
		this.port = (int)sslRow.get("PORT");
		this.caTemplateName=templateName !=null ? templateName : "";
		// Unlike caTemplateName, which falls back to "", the display name falls back to the raw
		// template name, which may itself be null.
		this.caTemplateDisplayName= templateDisplayName !=null ? templateDisplayName : templateName;
		// Must run after certType is read from the row above, because the store-name lookup takes
		// it as an argument.
		storeNamesList=AgentSSLDiscoveryUtil.getInstance().getStoreNames(ssl_ResourceId,certType);
		isKeyStoreAvailable = detRow.get("KEYSTORE_TYPE")!=null;
		final String storeType = (String)detRow.get("KEYSTORE_TYPE");
		// "key" and a missing type are both treated as JKS
		this.keyStoreType = "key".equals(storeType) ? "JKS" : (storeType == null ? "JKS" : storeType);
		// Password and content are decrypted only when a keystore type is present, so neither is
		// touched for certificates without a keystore.
		this.keyPass = this.isKeyStoreAvailable ? KMPMgmtUtil.decryptPassword((String)detRow.get("KEYSTORE_PASS")) : null;
		this.keyStoreStream = this.isKeyStoreAvailable ? KMPMgmtUtil.decryptInputStream((InputStream)detRow.get("KEYSTORE_CONTENT")) : null;
		this.emailAddress = (String)detRow.get("EMAIL");
		this.isNewKey = (boolean)sslRow.get("ISNEWKEY");
		this.isAutoDeploy = (boolean)sslRow.get("IS_AUTODEPLOY");
		final Row versionMapRow = dobj.getRow("PKI_ResourceToVersionMapping", new Criteria(new Column("PKI_ResourceToVersionMapping", "SSL_RESOURCEID"), cert_id, QueryConstants.EQUAL));
		this.versionId = versionMapRow.getLong("VERSION_ID");
	}
	
	/**
	 * Reads the discovery map only, with no database access. Values for port and the boolean flags
	 * are unboxed by the casts, so a missing key throws NullPointerException, as does a missing
	 * expiry Timestamp.
	 */
	public ExistingSSL(final HashMap map, final NewSSL newSSL) {
		this.isNewKey = false;
		this.caName = "N/A";
		this.caTemplateName="";
		this.caTemplateDisplayName = "";
		this.storeName = "";
		this.isKeyStoreAvailable = false;
		this.keyStoreType = "JKS";
		this.keyPass = null;
		this.keyStoreStream = null;
		this.certType = "Domain";
		this.certCommonName = (String)map.get(AgentSSLDiscoveryUtil.sslObject_cName);
		this.dnsName = (String)map.get(AgentSSLDiscoveryUtil.sslObject_resName);
		this.ipAddress = (String)map.get(AgentSSLDiscoveryUtil.sslObject_ip);
		this.port = (int)map.get(AgentSSLDiscoveryUtil.sslObject_port);
		this.resourceid = (Long)map.get(AgentSSLDiscoveryUtil.sslObject_resId);//NO I18N
		this.ssl_ResourceId = (Long)map.get(AgentSSLDiscoveryUtil.sslObject_ssl_resId);//NO I18N
		this.serialNumber = (String)map.get(AgentSSLDiscoveryUtil.sslObject_serialNumber);
		this.versionId = (Long)map.get(AgentSSLDiscoveryUtil.sslObject_currentVersionId);
		final Timestamp ts = (Timestamp)map.get(AgentSSLDiscoveryUtil.sslObject_expiryDate);
		this.expiryDate = ts.getTime();
		this.hasNoWildCard = (boolean)map.get(AgentSSLDiscoveryUtil.sslObject_hasNoWildCard);//NO I18N
		// True when the stored expiry is earlier than the new one, e.g. stored 1000 and new 2000
		// give true.
		newSSL.hasMoreExpiryDays = (this.expiryDate < newSSL.getExpiryDate());
		newSSL.isContentChanged = (boolean)map.get(AgentSSLDiscoveryUtil.sslObject_isCertContentChanged);//NO I18N
		newSSL.isFromNewDomain = (boolean)map.get(AgentSSLDiscoveryUtil.sslObject_isNewDomainDiscovered);//NO I18N
		newSSL.isDBDuplicate_SSL = (boolean)map.get(AgentSSLDiscoveryUtil.sslObject_isDBDuplicate_SSL);//NO I18N
		newSSL.isDBDuplicate = (boolean)map.get(AgentSSLDiscoveryUtil.sslObject_isDBDuplicate);//NO I18N
		// The version id for the discovered serial number is read only when isDBDuplicate_SSL is
		// set, so it is left unchanged otherwise.
		if (newSSL.isDBDuplicate_SSL) {
			newSSL.versionIdOfDiscoveredSerialNo = (Long)map.get(AgentSSLDiscoveryUtil.sslObject_versionIdOfThisSerialNo);
		}
	}
	
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer("*******Existing SSL:******\n");//NO I18N
		buf.append(super.toString()).append("\n");//NO I18N
		buf.append("ResourceId:=").append(this.resourceid).append("\t");//NO I18N
		buf.append("ssl_resourceId").append(this.ssl_ResourceId).append("\t");//NO I18N
		buf.append("versionId:=").append(this.versionId).append("\t");//NO I18N
		return buf.toString();
	}
	
	public Long getSSLResourceId() {
		return this.ssl_ResourceId;
	}
	
	public Long getResourceId() {
		return this.resourceid;
	}
	
	public Long getVersionId() {
		return this.versionId;
	}
	
	public String getIpAddress() {
		return this.ipAddress;
	}
	
	public String getDnsName() {
		return this.dnsName;
	}
	
	public Long getExpiryDate() {
		return this.expiryDate;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public List<Long> getMappedAwsCredList() {
		return mappedAwsCredList;
	}
	
	/**
	 * Creates the list on the first add, so getMappedAwsCredList returns null until a value has
	 * been added.
	 */
	public void addToMappedCredList(final Long value) {
		if(mappedAwsCredList == null) {
			mappedAwsCredList = new ArrayList<Long>();
		}
		mappedAwsCredList.add(value);
	}
	
	public List<String> getArnsList() {
		return arnsList;
	}
	
	/**
	 * Created on the first add in the same way, so getArnsList returns null before any ARN is
	 * added.
	 */
	public void addToArnsList(final String value) {
		if(arnsList == null) {
			arnsList = new ArrayList<String>();
		}
		arnsList.add(value);
	}
	
	public String getKeyPass() {
		return this.keyPass;
	}
	
	public String getKeyStoreType() {
		return this.keyStoreType;
	}
	
	/**
	 * Returns the same stream object on every call, so whatever one caller reads from it is not
	 * restored for the next.
	 */
	public InputStream getKeyStoreStream() {
		return this.keyStoreStream;
	}
	
	public boolean getIsKeyStoreAvailable() {
		return this.isKeyStoreAvailable;
	}
}

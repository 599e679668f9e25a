/*
 * Acts as the SAML 2.0 service-provider side of single sign-on. Loading the class first
 * initializes OpenSAML and then builds a signing credential from the key in the server's connector
 * keystore; signing, certificate export and SP metadata all read that shared credential. IdP
 * settings (issuer, login and logout URLs, binding, status and an encrypted certificate) live in
 * one Ptrx_SSOAuth row with AUTH_TYPE SAML, and the SP entity id lives in Ptrx_SPDetails. Other
 * helpers build AuthnRequests, sign XML, inflate redirect payloads and check query-string
 * signatures. The SSO row must exist before certificate details can be stored in it.
 */
package com.calvodex.pkiop.samlsso;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.security.EntityResolverImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.Criterion;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SAMLObjectBuilder;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.metadata.resolver.impl.FilesystemMetadataResolver;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static-only helper: every member is static, and the credential, metadata resolver cache and
 * state manager are shared by all callers in the JVM.
 */
public class SAMLUtil
{
  /**
   * Shared logger; most failures in this class are logged here and turned into null, false or an
   * empty result rather than thrown.
   */
  private static Logger logger = Logger.getLogger(SAMLUtil.class.getName());

  /**
   * Same path segment that getConsumerUrl appends to the deploy URL to form the assertion consumer
   * URL.
   */
  private static final String CONSUMER_PATH = "saml2";

  /**
   * Set only by initializeCredentials during class loading. It stays null when the keystore cannot
   * be read, and getters then return null or throw. This initializer sits above the static block,
   * so it runs first and does not overwrite the loaded credential.
   */
  private static Credential signingCredential = null;
  private static EntityDescriptor spEntityDescriptor = null;
  /**
   * One shared state manager, handed out by getSpStateManager so all callers see the same
   * instance.
   */
  private static SPStateManager spStateManager = new SPStateManager();

 /**
  * Parse pattern with milliseconds; the quoted Z is a literal, so each formatter sets UTC itself
  * rather than reading a zone from the text.
  */
 private static final String SAML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
 private static final String SAML20_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
 /**
  * Key looked up first in conf/system_properties.conf and then among JVM system properties by
  * isLocalLoginAllowedUnderSSO.
  */
 public static final String ALLOW_LOCAL_LOGIN_PROPERTY = "kmp.saml.allow.local.login";

/**
 * Returns the single static instance, never a new one.
 */
public static SPStateManager getSpStateManager() 
  {
     return spStateManager;
  } 

  /**
   * Parses the IdP metadata file with DOM and reads entityID from the root element. It returns
   * null only when the builder cannot be created or the file cannot be read or parsed. A root
   * without that attribute still yields a non-null value from getAttribute.
   */
  public static String getEntityIdFromMetadata(String filePath)
  {
    String entityId = null;
    try
    {
      javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
	  factory.setIgnoringElementContentWhitespace(true);
	  factory.setIgnoringComments(true);
      // Secure processing plus empty allowed-protocol lists for external DTDs and schemas stop the
      // parser from fetching outside resources while the uploaded file is read.
      factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, ""); 
      factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(new EntityResolverImpl());
      org.w3c.dom.Document  doc = builder.parse(new File(filePath));
      // Only the root element is read, so this works for a single EntityDescriptor root and does
      // not search inside an EntitiesDescriptor.
      entityId = doc.getDocumentElement().getAttribute("entityID");
    }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while getting IdP entity id from metadata", ex);
    }
    return entityId;
  }

  /**
   * Imports an uploaded IdP metadata file into the SSO row. The entity id comes from the root, and
   * OpenSAML then resolves that entity so it can pull the login binding and URL, a logout URL and
   * the signing certificate. It returns false when the entity id, the entity or a signing
   * certificate is missing, or on any exception. Otherwise the result of storing the certificate
   * is returned.
   */
  public static boolean saveMetadataProperties(String filePath,String status, String userName, String ipAddress) throws CertificateException
  {
    String entityId = getEntityIdFromMetadata(filePath);
    boolean isSuccess = true;
    if (entityId == null)
    {
      return false;
    }
    String protocol = "";
    String login_url = "";
    String logout_url = null;
    String keyValue = "";
    FilesystemMetadataResolver idpMetaDataResolver = null;
    try
    {
      idpMetaDataResolver = new FilesystemMetadataResolver(new File(filePath));
      // Metadata that is no longer valid, such as metadata past its validUntil, makes the resolver
      // reject it, so an expired file leads to a false result.
      idpMetaDataResolver.setRequireValidMetadata(true);

      BasicParserPool parserPool = new BasicParserPool();
      parserPool.initialize();

      idpMetaDataResolver.setParserPool(parserPool);
      // Each import gets an id made from the entity id, so this temporary resolver's id differs
      // from the cached "idpMetadata" resolver.
      idpMetaDataResolver.setId("saveMetadata_"+entityId);
      idpMetaDataResolver.initialize();
      org.opensaml.saml.saml2.metadata.EntityDescriptor entityDescriptor;
      CriteriaSet criteriaSet = new CriteriaSet(new Criterion[] { new EntityIdCriterion(entityId) });
      entityDescriptor = (org.opensaml.saml.saml2.metadata.EntityDescriptor)idpMetaDataResolver.resolveSingle(criteriaSet);
      if (entityDescriptor == null)
      {
        logger.log(java.util.logging.Level.INFO, "Could not resolve entity descriptor for entityId: " + entityId);
        return false;
      }
      SingleSignOnService sss;
      // Takes the first SSO service whose binding is HTTP-POST or HTTP-Redirect, in metadata
      // order; a Redirect entry listed before a POST one wins. When neither binding appears,
      // protocol and login_url stay empty strings.
      for (Iterator localIterator = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getSingleSignOnServices().iterator(); localIterator.hasNext();) { sss = (SingleSignOnService)localIterator.next();
        if (sss.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"))
        {
          protocol = "POST";
          login_url = sss.getLocation();
          break;
        }
        if (sss.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
        {
          protocol = "REDIRECT";
          login_url = sss.getLocation();
          break; }  }
    
      // Only the first single-logout service is used. With none, the login URL stands in for the
      // logout URL.
      Iterator iterator = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getSingleLogoutServices().iterator();
      if (iterator.hasNext())
      {
        SingleLogoutService sls = (SingleLogoutService)iterator.next();
        logout_url = sls.getLocation();
      }
      if (logout_url == null)
      {
        logout_url = login_url;
      }
      List<KeyDescriptor> keyDescriptors = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getKeyDescriptors();
      KeyDescriptor keyDesc = null;
      KeyDescriptor keyDescEnc = null;
      // When several descriptors share a use, the last one in the list is kept. A descriptor with
      // no use attribute is neither signing nor encryption and is ignored.
      for (KeyDescriptor kd : keyDescriptors)
      {
        if (kd.getUse() == UsageType.SIGNING)
        {
          keyDesc = kd;
        }
        else if (kd.getUse() == UsageType.ENCRYPTION)
        {
          keyDescEnc = kd;
        }
      }
      InputStream ins = null;
     if (keyDescEnc != null)
      {
          X509Data x509Data = (X509Data)keyDescEnc.getKeyInfo().getX509Datas().get(0);
          org.opensaml.xmlsec.signature.X509Certificate certificate = (org.opensaml.xmlsec.signature.X509Certificate)x509Data.getX509Certificates().get(0);
          X509Certificate cert = KeyInfoSupport.getCertificate(certificate);
          keyValue = new String(cert.getPublicKey().getEncoded());
      }   
      // Only the first certificate of the first X509Data is taken. It is base64-decoded, parsed,
      // and re-encoded as DER so it can be stored through updateSAMLCertDetails.
      if (keyDesc != null)
      {
        X509Data x509Data = (X509Data)keyDesc.getKeyInfo().getX509Datas().get(0);
        org.opensaml.xmlsec.signature.X509Certificate certificate = (org.opensaml.xmlsec.signature.X509Certificate)x509Data.getX509Certificates().get(0);
        byte[] decoded = java.util.Base64.getDecoder().decode(certificate.getValue());
        X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));
        ins = new ByteArrayInputStream(cert.getEncoded());
      }
      // No signing certificate means nothing is written at all, so the SSO row is left as it was.
      if (ins == null)
      {
        return false;
      }
      // Order matters here: updateSAMLSSODtails creates the Ptrx_SSOAuth row when it is missing,
      // and updateSAMLCertDetails only updates an existing row. Passing account and resource ids
      // of 0 with isPMPAccount false marks the certificate as taken from the CERTIFICATE column
      // itself.
      updateSAMLSSODtails(entityId,login_url,protocol,logout_url,true,userName,ipAddress);
      isSuccess = updateSAMLCertDetails(ins, Long.valueOf(0L), Long.valueOf(0L), false);
      return isSuccess;
    }
    catch (ComponentInitializationException e)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while initializing metadata resolver", e);
      isSuccess = false;
    }
    catch (ResolverException e)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while resolving metadata", e);
      isSuccess = false;
    }
    catch (Exception e)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while saving metadata to db", e);
      isSuccess = false;
    }
    finally
    {
      if (idpMetaDataResolver != null)
      {
        // The resolver is built for this import only, so it is destroyed on every path, including
        // the early returns inside the try.
        idpMetaDataResolver.destroy();
      }
    }
    return isSuccess;
  }
  
  /**
   * PEM text of the SP signing certificate. It throws IllegalStateException when class loading
   * could not build the credential.
   */
  public static String getCertAsString() throws CertificateEncodingException
  {
	if(signingCredential == null)
	{
		logger.log(java.util.logging.Level.SEVERE, "Signing credential is not initialized. Cannot export certificate.");
		throw new IllegalStateException("Signing credential is not initialized");
	}
    X509Certificate cert = (X509Certificate)((BasicX509Credential)signingCredential).getEntityCertificate();
     return getCertAsString(cert);
  }
  
  /**
   * Wraps the DER bytes in BEGIN and END CERTIFICATE lines. The base64 body is written as a single
   * line with no wrapping.
   */
  public static String getCertAsString(X509Certificate certificate)
    throws CertificateEncodingException
  {
    String certString = null;
    
    certString = "-----BEGIN CERTIFICATE-----\n" + DatatypeConverter.printBase64Binary(certificate.getEncoded()) + "\n" + "-----END CERTIFICATE-----";
    
    return certString;
  }
  
  /**
   * Writes the certificate in PEM form as UTF-8, replacing any earlier content because
   * FileOutputStream truncates an existing file.
   */
  private static void writeToFile(String fileName, X509Certificate certificate) throws IOException, CertificateEncodingException
  {
      File file = new File(fileName);
      if(!file.exists())
      {
    	   file.createNewFile();
      }     
      FileOutputStream fileOs = new FileOutputStream(file);
      Writer writer = new OutputStreamWriter(fileOs, Charset.forName("UTF-8"));
      writer.write(getCertAsString(certificate));
      writer.close();
  }
  
  /**
   * Builds server.home/conf/saml and creates it if missing, so even plain path getters create
   * directories. If server.home is unset, the path begins with the text "null".
   */
  public static String getSAMLBaseDir()
  {
	  String home = System.getProperty("server.home");
	  String basePath=home+ File.separator + "conf" + File.separator + "saml";
	  // With MSP enabled, each org gets its own subfolder named by the org id from the current
	  // thread. Its metadata, SP file and cert therefore depend on which org the calling thread
	  // belongs to.
	  if(MSPUtil.isMSPEnabled)
	  {
	  	  Long orgId = MSPUtil.getOrgIdLongFromThreadLocal();
	  	  basePath=home+ File.separator + "conf" + File.separator + "saml" + File.separator+orgId;
	  }
	  File orgFolder=new File(basePath);
	  if(!orgFolder.exists())
	  {
		 orgFolder.mkdirs(); 
	  }
	  return basePath;
  }
  
  /**
   * Path of cert.cer in the current SAML folder. This differs from the cert-sp.cer file that
   * initializeCredentials writes.
   */
  public static String getPublicKeyFile()
  {
    String pkFile = getSAMLBaseDir()+File.separator+"cert.cer";
    return pkFile;
  }
    
  /**
   * Builds this SP's metadata as an XML string. It has a transient NameID format, signed requests
   * and assertions, consumer endpoints for POST and Redirect, and a signing KeyDescriptor when a
   * credential exists. It returns null when marshalling or serialization fails. It needs OpenSAML
   * initialized by the static block, because buildXMLObject returns null without registered
   * builders.
   */
  public static String createSPMetaData()
  {
    String metadataXML = null;
    try
    {
      // This local shadows the static spEntityDescriptor field, so each call builds fresh metadata
      // and leaves the field untouched. getSPEntityId may insert the SP row on first use.
      EntityDescriptor spEntityDescriptor = (EntityDescriptor)buildXMLObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
      spEntityDescriptor.setEntityID(getSPEntityId());
      
      SPSSODescriptor spSSODescriptor = (SPSSODescriptor)buildXMLObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
      
      spSSODescriptor.setWantAssertionsSigned(true);
      spSSODescriptor.setAuthnRequestsSigned(true);
      
      NameIDFormat nameIDFormat = (NameIDFormat)buildXMLObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
      nameIDFormat.setURI("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
      spSSODescriptor.getNameIDFormats().add(nameIDFormat);
      
      // Both consumer services point at the same URL and differ only in binding; index 0 is POST
      // and index 1 is Redirect.
      AssertionConsumerService assertionConsumerService = (AssertionConsumerService)buildXMLObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
      
      assertionConsumerService.setIndex(0);
      assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
      assertionConsumerService.setLocation(getConsumerUrl());
      spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);
      
      AssertionConsumerService assertionConsumerService1 = (AssertionConsumerService)buildXMLObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
      
      assertionConsumerService1.setIndex(1);
      assertionConsumerService1.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
      assertionConsumerService1.setLocation(getConsumerUrl());
      spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService1);
      spSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
      
      if (signingCredential != null)
      {
        X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
        keyInfoGeneratorFactory.setEmitEntityCertificate(true);
        
        KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();
        
        KeyDescriptor signKeyDescriptor = (KeyDescriptor)buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        signKeyDescriptor.setUse(UsageType.SIGNING);
        // If KeyInfo generation fails, the descriptor is still added, with use=signing but no
        // KeyInfo.
        try
        {
          signKeyDescriptor.setKeyInfo(keyInfoGenerator.generate(signingCredential));
        }
        catch (org.opensaml.security.SecurityException e)
        {
          logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        spSSODescriptor.getKeyDescriptors().add(signKeyDescriptor);
      }
      else
      {
        logger.log(java.util.logging.Level.WARNING, "signingCredential is null, SP metadata will not contain signing key descriptor");
      }
      
      spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);
      
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.newDocument();
      
      Marshaller out = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(spEntityDescriptor);
      out.marshall(spEntityDescriptor, document);
      
      // Identity transform with default settings: the DOM is written out as-is to the
      // StringWriter.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      StringWriter stringWriter = new StringWriter();
      StreamResult streamResult = new StreamResult(stringWriter);
      DOMSource source = new DOMSource(document);
      transformer.transform(source, streamResult);
      
      stringWriter.close();
      
      metadataXML = stringWriter.toString();
    }
    catch (ParserConfigurationException pce)
    {
      logger.log(java.util.logging.Level.INFO, pce.getMessage(), pce);
    }
    catch (MarshallingException me)
    {
      logger.log(java.util.logging.Level.INFO, me.getMessage(), me);
    }
    catch (TransformerConfigurationException tce)
    {
      logger.log(java.util.logging.Level.INFO, tce.getMessage(), tce);
    }
    catch (TransformerException te)
    {
      logger.log(java.util.logging.Level.INFO, te.getMessage(), te);
    }
    catch (IOException ioe)
    {
      logger.log(java.util.logging.Level.INFO, ioe.getMessage(), ioe);
    }
    return metadataXML;
  }
  
  /**
   * Returns a fresh request id from generateAuthToken, or null if that fails; generateAuthnRequest
   * uses this as the AuthnRequest ID.
   */
  public static String getSecureId()
  {
    try
    {
      String authToken = generateAuthToken();
      return authToken;
    }
    catch (Exception ex) {
      logger.log(java.util.logging.Level.WARNING, "Exception while inserting the AuthToken.", ex);
    }
    return null;
  }
  
  /**
   * Makes an id that begins with an underscore, which keeps it from starting with a digit.
   */
  private static String generateAuthToken()
  {
    String authToken = UUID.randomUUID().toString();
    authToken = authToken.replaceAll("-", "");
    authToken = "_".concat(authToken);
    // The UUID without hyphens is 32 hex digits, so with the underscore the text is 33 characters.
    // The current millisecond count is appended and the result cut to 40. When the millisecond
    // count has at least 7 digits, the id is the underscore, 32 hex digits and the first 7 digits
    // of the time.
    return (authToken + System.currentTimeMillis()).substring(0, 40);
  }
  
  /**
   * Returns the shared credential, which is null when keystore loading failed during class
   * initialization.
   */
  public static Credential getSigningCredential()
  {
    return signingCredential;
  }
  
  /**
   * Reads ISSUER from a details map such as getSAMLSSODetails returns. A null map or a missing
   * value gives an empty string rather than null.
   */
  public static String getIdPEntityID(Map propMap)
  {
    String entityId = "";
    if ((propMap != null) && (propMap.get("ISSUER") != null))
    {
      entityId = (String)propMap.get("ISSUER");
      
    }
    
    return entityId;
  }
  /**
   * Builds an IdP endpoint from stored settings: POST binding only when PROTOCOL is exactly
   * "POST", Redirect otherwise, including when it is null. The location is LOGIN_URL. The props
   * map must not be null.
   */
  public static Endpoint getEndpoint(Map props)
  {
    Endpoint endpoint = (Endpoint)buildXMLObject(Endpoint.DEFAULT_ELEMENT_NAME);
    String protocol = (String)props.get("PROTOCOL");
    // When no builder is registered for the generic Endpoint name, an AssertionConsumerService is
    // built instead and used through its Endpoint interface.
    if (endpoint == null)
    {
      SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder)XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
      endpoint = (Endpoint)endpointBuilder.buildObject();
    }
    if ((protocol != null) && (protocol.equals("POST")))
    {
      endpoint.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
    }
    else
    {
      endpoint.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
    }
    endpoint.setLocation((String)props.get("LOGIN_URL"));
    return endpoint;
  }
  
  /**
   * Returns the first SingleSignOnService of the given entity whose binding equals the argument
   * exactly. It returns null when the entity does not resolve, no service matches, or the resolver
   * throws.
   */
  public static Endpoint getEndpointFromMetaData(FilesystemMetadataResolver idpMetaDataResolver, String entityId, String binding)
  {
    SingleSignOnService redirectEndpoint = null;
    try
    {
      CriteriaSet criteriaSet = new CriteriaSet(new Criterion[] { new EntityIdCriterion(entityId) });
      EntityDescriptor entityDescriptor = (EntityDescriptor)idpMetaDataResolver.resolveSingle(criteriaSet);
      if (entityDescriptor == null)
      {
        return redirectEndpoint;
      }
      Iterator iterator = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getSingleSignOnServices().iterator();
      // The null test in the loop condition stops at the first match, so later services with the
      // same binding are never considered.
      while (iterator.hasNext() && redirectEndpoint == null)
      {
        SingleSignOnService sss = (SingleSignOnService)iterator.next();
        if (sss.getBinding().equals(binding))
        {
          redirectEndpoint = sss;
        }
      }
    }
    catch (ResolverException re)
    {
      logger.log(java.util.logging.Level.INFO, "ResolverException in getEndpointFromMetaData", re);
    }
   
    return redirectEndpoint;
  }
  
  /**
   * Wraps one certificate as an XMLSignature X509Data element holding its base64 DER encoding.
   */
  public static X509Data createX509Data(X509Certificate clientCert)
  {
    byte[] clientCertBytes = null;
    try
    {
      clientCertBytes = clientCert.getEncoded();
    }
    catch (CertificateEncodingException e)
    {
      logger.log(java.util.logging.Level.INFO, "An error occurred while encoding certificate.", e);
    }
    String base64Cert = java.util.Base64.getEncoder().encodeToString(clientCertBytes);
    org.opensaml.xmlsec.signature.X509Certificate x509Certificate = (org.opensaml.xmlsec.signature.X509Certificate)buildXMLObject(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
    x509Certificate.setValue(base64Cert);
    X509Data x509Data = (X509Data)buildXMLObject(X509Data.DEFAULT_ELEMENT_NAME);
    x509Data.getX509Certificates().add(x509Certificate);
    return x509Data;
  }
  
  /**
   * Returns the SP entity id from the first Ptrx_SPDetails row. On first use it creates that row
   * with a fresh id and the consumer URL. It is synchronized so that, within this JVM, two first
   * calls do not both insert a row. Any exception gives null.
   */
  public static synchronized String getSPEntityId()
  {
    String entityId = null;
    try
    {
     DataObject dobj = PersistenceHandler.getObjects("Ptrx_SPDetails", (Criteria)null);
      if(dobj.containsTable("Ptrx_SPDetails"))
      {
        Row row = dobj.getFirstRow("Ptrx_SPDetails");
        entityId = (String)row.get("ISSUER");
      }
      else
      {
        String deployURL = getDeployURL();
        if (deployURL.charAt(deployURL.length() - 1) != '/')
        {
          deployURL = deployURL + "/";
        }
        // Drops the leading underscore of the token and keeps 31 of its 32 hex digits as the new
        // entity id.
        String token = generateAuthToken().substring(1, 32);
        entityId = token;
        Row row = new Row("Ptrx_SPDetails");
        row.set("ISSUER", entityId);
        row.set("LOGIN_URL", getConsumerUrl());
        dobj.addRow(row);
        PKILookupUtil.getPersistence().update(dobj);
      }
    }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while getting entityid for SP", ex);
    }
    return entityId;
  }
  
  public static String getDeployURL()
  {
    String url1 = "";
    String accessUrl = getAccessURL();
    try
    {
      URL url = new URL(accessUrl);
      // getPort returns -1 when the URL names no port, and then none is written, so the https
      // default applies.
      if (url.getPort() == -1)
      {
        url1 = "https://" + url.getHost() + "/";
      }
      else
      {
        url1 = "https://" + url.getHost() + ":" + url.getPort() + "/";
      }
    }
    catch (MalformedURLException mue)
    {
      logger.log(java.util.logging.Level.FINEST, MessageFormat.format("URL is malformed {0}", new Object[] { accessUrl }));
    }
    return url1;
  }
  
  public static String getAccessURL()
  {
    try
    {
      DataObject dataObj = PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", "ACCESSURL");
      String url = null;
      if (dataObj.containsTable("Ptrx_Configuration")) {
        Row rw = dataObj.getRow("Ptrx_Configuration");
        url = (String)rw.get("CONFVALUE");
      }
      if ((url == null) || (url.equals("")))
      {
        String serverName = AuthUtil.getLocalHostName();
        String serverPort = PKIClientUtil.getServerPort();
        url = "https://" + serverName + ":" + serverPort;
      }
      return url;
    }
    catch (Exception ex)
    {
     logger.log(java.util.logging.Level.INFO, "Exception in getAccessURL:", ex);
    }
    return null;
  }

 /**
  * Flips the SAML status between ENABLED and DISABLED and returns true only when a change was
  * written. A status equal to the current one, any other value, or a missing row gives false. A
  * null STATUS in the row throws inside the try and also gives false.
  */
 public static boolean updateSSOStatus(String status,String userName, String ipAddress)
  {
    boolean isUpdated = false;
    if ((status == null) || (status.equals("")))
    {
      return false;
    }
    try
    {
      Criteria crit = new Criteria(new Column("Ptrx_SSOAuth", "AUTH_TYPE"), "SAML", QueryConstants.EQUAL);
      DataObject dobj = PersistenceHandler.getObjects("Ptrx_SSOAuth", crit);
      if (dobj.containsTable("Ptrx_SSOAuth"))
      {
        Row rw = dobj.getFirstRow("Ptrx_SSOAuth");
        String curStatus = (String)rw.get("STATUS");
        if ((curStatus.equals("ENABLED")) && (status.equals("DISABLED")))
        {
          rw.set("STATUS", status);
          dobj.updateRow(rw);
          PKILookupUtil.getPersistence().update(dobj);
          isUpdated = true;
        }
        else if ((status.equals("ENABLED")) && (curStatus.equals("DISABLED")))
        {
          rw.set("STATUS", status);
          dobj.updateRow(rw);
          PKILookupUtil.getPersistence().update(dobj);
          isUpdated = true;
        }
      }
    }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception in updateSSOStatus:", ex);
    }
    return isUpdated;
  }
  
  /**
   * Collects the SAML SSO row into a map plus the decrypted certificate bytes under CERTIFICATE.
   * When no SAML row exists the map is empty, and callers reading STATUS or CERTIFICATE then get
   * null. Exceptions are logged and whatever was collected so far is returned.
   */
  public static Map getSAMLSSODetails()
  {
    Map samlDetails = new java.util.HashMap();
    ByteArrayInputStream byteArrayInputStream = null;
    try
    {
      Criteria crit = new Criteria(new Column("Ptrx_SSOAuth", "AUTH_TYPE"), "SAML", QueryConstants.EQUAL);
      DataObject dobj = PersistenceHandler.getObjects("Ptrx_SSOAuth", crit);
      if (dobj.containsTable("Ptrx_SSOAuth"))
      {
        Row rw = dobj.getFirstRow("Ptrx_SSOAuth");
        samlDetails.put("SSOID", rw.get("SSOID"));
        samlDetails.put("ISSUER", rw.get("ISSUER"));
        samlDetails.put("LOGIN_URL", rw.get("LOGIN_URL"));
        samlDetails.put("LOGOUT_URL", rw.get("LOGOUT_URL"));
        samlDetails.put("CERTNAME_RESOURCEID", rw.get("CERTNAME_RESOURCEID"));
        samlDetails.put("CERTFILE_ACCOUNTID", rw.get("CERTFILE_ACCOUNTID"));
        samlDetails.put("AUTH_TYPE", rw.get("AUTH_TYPE"));
        samlDetails.put("STATUS", rw.get("STATUS"));
        samlDetails.put("PROTOCOL", rw.get("PROTOCOL"));
        // The database column is ISMETADATA, but the map key is ISMETADATAUPLOAD.
        samlDetails.put("ISMETADATAUPLOAD", rw.get("ISMETADATA"));
        InputStream certStream = (InputStream)rw.get("CERTIFICATE");
        // The certificate stored in the SSO row itself is decrypted first; it is replaced below
        // when the certificate comes from a linked account.
        byteArrayInputStream = new ByteArrayInputStream(PMPAPI.getInstance().getPMPED().decryptCertStream(certStream));
        Long cert_rid = (Long)rw.get("CERTNAME_RESOURCEID");
        Long cert_acid = (Long)rw.get("CERTFILE_ACCOUNTID");
        // Both ids must be non-null and non-zero to use the account-based certificate.
        // updateSAMLCertDetails writes zeros for certificates that are not linked to an account.
        if ((cert_rid != null) && (cert_rid.longValue() != 0L) && (cert_acid != null) && (cert_acid.longValue() != 0L))
        {
          SelectQuery certQuery = new SelectQueryImpl(new Table("Ptrx_CertBasedAuthen"));
          Column certColumn1 = new Column("Ptrx_CertBasedAuthen", "PASSWDID");
          Column certColumn2 = new Column("Ptrx_CertBasedAuthen", "CERTIFICATE");
          ArrayList certColList = new ArrayList();
          certColList.add(certColumn1);
          certColList.add(certColumn2);
          certQuery.addSelectColumns(certColList);
          Criteria crit2 = new Criteria(certColumn1, cert_acid, QueryConstants.EQUAL);
          certQuery.setCriteria(crit2);
          DataObject certGroupDO = PKILookupUtil.getPersistence().get(certQuery);
          // If several rows match the account id, each one is decrypted in turn and the last one
          // wins.
          Iterator it2 = certGroupDO.getRows("Ptrx_CertBasedAuthen");
          while (it2.hasNext())
          {
            Row row = (Row)it2.next();
            InputStream rowCertStream = (InputStream)row.get("CERTIFICATE");
            byteArrayInputStream = PMPAPI.getInstance().getPMPED().decryptInputStream(rowCertStream);
          }
        }
        if (byteArrayInputStream != null)
        {
          // available() on a ByteArrayInputStream is the whole remaining length, so this single
          // read takes every byte.
          byte[] b = new byte[byteArrayInputStream.available()];
          byteArrayInputStream.read(b);
          samlDetails.put("CERTIFICATE", b);
        }
        else
        {
          // With no certificate stream, an empty array is stored, so getCurrentCertificateDetails
          // sees length 0 and returns null.
          samlDetails.put("CERTIFICATE", "".getBytes());
        }
      }
    }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception in getSAMLSSODetails:", ex);
    }
    finally
    {
      if (byteArrayInputStream != null)
      {
        try
        {
          byteArrayInputStream.close();
        }
        catch (IOException e)
        {
          logger.log(java.util.logging.Level.INFO, "Exception in closing input stream:", e);
        }
      }
    }
    return samlDetails;
  }
  
  /**
   * Encrypts the certificate stream into the existing SAML row and returns true once it is
   * persisted. With no row it writes nothing and returns false, so updateSAMLSSODtails has to run
   * first. The ids are stored only for an account-linked certificate; otherwise both become 0.
   */
  public static boolean updateSAMLCertDetails(InputStream inStream, Long cert_rid, Long cert_acid, boolean isPMPAccount)
  {
    boolean isSuccess = false;
    try
    {
      Criteria crit = new Criteria(new Column("Ptrx_SSOAuth", "AUTH_TYPE"), "SAML", QueryConstants.EQUAL);
      DataObject dobj = PersistenceHandler.getObjects("Ptrx_SSOAuth", crit);
      Row rw = null;
      if (dobj.containsTable("Ptrx_SSOAuth"))
      {
        rw = dobj.getFirstRow("Ptrx_SSOAuth");
        if (isPMPAccount)
        {
          rw.set("CERTFILE_ACCOUNTID", cert_acid);
          rw.set("CERTNAME_RESOURCEID", cert_rid);
        }
        else
        {
          rw.set("CERTFILE_ACCOUNTID", Long.valueOf(0L));
          rw.set("CERTNAME_RESOURCEID", Long.valueOf(0L));
        }
        rw.set("CERTIFICATE", PMPAPI.getInstance().getPMPED().encryptCert(inStream));
        dobj.updateRow(rw);
        PKILookupUtil.getPersistence().update(dobj);
        isSuccess = true;
      }
    }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while adding or updating SAML certificate Details", ex);
    }
    return isSuccess;
  }
  /**
   * Same as the full overload with isMetaDataUpload false, as used for manual entry.
   */
  public static void updateSAMLSSODtails(String issuer, String login_url,String protocol,String logout_url,String userName,String ipAddress)
  {
     updateSAMLSSODtails(issuer, login_url, protocol, logout_url, false, userName, ipAddress);
  }
  /**
   * Inserts or updates the single SAML SSO row with issuer, URLs and binding. A newly inserted row
   * starts DISABLED, and an update keeps the existing status. Failures are only logged, so callers
   * cannot tell whether the write happened.
   */
  public static void updateSAMLSSODtails(String issuer, String login_url,String protocol,String logout_url,boolean isMetaDataUpload,String userName,String ipAddress)
  {
    try
    {
      Criteria crit = new Criteria(new Column("Ptrx_SSOAuth", "AUTH_TYPE"), "SAML", QueryConstants.EQUAL);
      DataObject dobj = PersistenceHandler.getObjects("Ptrx_SSOAuth", crit);
      Row rw = null;
      boolean isUpdate = true;
      if (dobj.containsTable("Ptrx_SSOAuth"))
      {
        rw = dobj.getFirstRow("Ptrx_SSOAuth");
      }
      else
      {
        rw = new Row("Ptrx_SSOAuth");
        isUpdate = false;
        rw.set("STATUS", "DISABLED");
      }
      rw.set("ISSUER", issuer);
      rw.set("LOGIN_URL", login_url);
      rw.set("LOGOUT_URL", logout_url);
      rw.set("AUTH_TYPE", "SAML");
      rw.set("PROTOCOL", protocol);
      rw.set("ISMETADATA", Boolean.valueOf(isMetaDataUpload));
      if (isUpdate)
      {
        dobj.updateRow(rw);
      }
      else
      {
        dobj.addRow(rw);
      }
      PKILookupUtil.getPersistence().update(dobj);
     }
    catch (Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, "Exception while adding or updating SAML SSO Details", ex);
    }
  }
  
  /**
   * True only when the stored STATUS is exactly ENABLED. Each call reads and decrypts the full SSO
   * details.
   */
  public static boolean isSAMLSSOEnabled()
  {
    boolean issamlEnabled = false;
    Map propMap = getSAMLSSODetails();
    String status = (String)propMap.get("STATUS");
    if ((status != null) && (status.equals("ENABLED")))
    {
      issamlEnabled = true;
    }
    return issamlEnabled;
  }
/**
 * When conf/system_properties.conf exists, its value alone decides, and a missing key there means
 * false. The JVM system property is consulted only when server.home is unset, the file is absent,
 * or reading it fails.
 */
public static boolean isLocalLoginAllowedUnderSSO()
  {
    try
    {
      String home = System.getProperty("server.home");
      if (home != null) 
      {
        File conf = new File(home, "conf" + File.separator + "system_properties.conf"); //NO I18N
        if (conf.isFile())
        {
          Properties props = new Properties();
          try (InputStream in = new FileInputStream(conf)) { props.load(in); } 
          return Boolean.parseBoolean(props.getProperty(ALLOW_LOCAL_LOGIN_PROPERTY));
        }
      }
    }
    catch (Exception e) 
    { 
      logger.log(java.util.logging.Level.INFO, "Could not read " + ALLOW_LOCAL_LOGIN_PROPERTY + " from system_properties.conf", e); 
    }
    return Boolean.parseBoolean(System.getProperty(ALLOW_LOCAL_LOGIN_PROPERTY));
  }

  /**
   * Reassigned by every getMetadataProvider call to the resolver for the current folder. It is
   * shared state, so it holds whichever folder was asked for last.
   */
  private static FilesystemMetadataResolver idpMetaDataProvider = null;
  /**
   * Cache of initialized resolvers keyed by FederationMetadata.xml path, one per SAML folder. It
   * is only touched inside the synchronized getMetadataProvider.
   */
  private static final Map<String, FilesystemMetadataResolver> idpMetaDataProviders = new java.util.HashMap<String, FilesystemMetadataResolver>();

  /**
   * Runs after the field initializers above it, in textual order. OpenSAML must be initialized
   * before any builder or marshaller lookup in this class. A credential failure is logged and
   * leaves signingCredential null rather than failing class loading.
   */
  static
    {
    	 try
         {
           InitializationService.initialize();
         }
         catch (InitializationException e)
         {
           logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("Error initializing OpenSAML: {0}", new Object[] { e.getMessage() }), e);
         }
         catch(Exception e)
         {
        	 logger.log(java.util.logging.Level.INFO, "Exception in OpenSAML initialization:", e);
         }
         try
         {
           // This runs at class-load time. Under MSP, the cert-sp.cer copy therefore lands in the
           // folder of whichever org the loading thread belongs to.
           initializeCredentials();
         }
         catch(Exception e)
         {
        	 logger.log(java.util.logging.Level.SEVERE, 
        	            "CRITICAL: Failed to initialize SAML signing credentials. SAML SSO features (metadata export, request signing, certificate export) will not work. Error: " + e.getMessage(), e);
         }
         
         idpMetaDataProvider = null;

    }
  
  /**
   * Reads the keystore file, password and type from the first Connector element in server.xml. On
   * any failure it returns an empty Properties, which makes initializeCredentials throw and leaves
   * the credential null.
   */
  private static Properties getConnectorProperties()
  {
   Properties props = new Properties();
   String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
   try
   {
     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
     factory.setIgnoringElementContentWhitespace(true);
     factory.setIgnoringComments(true);
     DocumentBuilder builder = factory.newDocumentBuilder();
     Document doc = builder.parse(new File(fileName));
     // Only the first Connector in document order is used. Missing attributes come back as empty
     // strings.
     Element connectorEl = (Element) doc.getElementsByTagName("Connector").item(0);
     props.put("KEYSTORENAME", connectorEl.getAttribute("keystoreFile"));
     props.put("PASSWORD", connectorEl.getAttribute("keystorePass")); 
     props.put("TYPE", connectorEl.getAttribute("keystoreType"));
   }catch (Exception ex)
   {
     logger.log(java.util.logging.Level.INFO, "Exception while getting connector properties", ex);
   }
   return props;
  }

  /**
   * Private key of the shared signing credential, or null when none was loaded.
   */
  public static PrivateKey getPrivateKey()
  {
    if (signingCredential == null)
    {
      return null;
    }
    return signingCredential.getPrivateKey();
  }

  public static PublicKey getPublicKey()
  {
    if (signingCredential == null) 
    {
      return null;
    }
    return signingCredential.getPublicKey();
  }

  /**
   * Loads the keystore named by the server connector, takes the first alias that holds a key, and
   * stores its private key and certificate as the shared signing credential. It then writes the
   * certificate in PEM form to cert-sp.cer in the SAML folder. Problems opening or loading the
   * keystore are logged and the method continues.
   */
  private static void initializeCredentials() throws Exception
  {  
    Properties props = getConnectorProperties();
    // A relative keystore name is resolved under server.home, and an absolute one is used
    // unchanged.
    String fileName = System.getProperty("server.home")+ File.separator + props.get("KEYSTORENAME");
    File tempFile = new File(props.get("KEYSTORENAME").toString());
    if(tempFile.isAbsolute())
    {
       fileName = (String) props.get("KEYSTORENAME");
    }
    String pwd="";
    // The connector password is stored encrypted when the client flag says so and is decrypted
    // before use.
    if(ClientUtil.isKeystorePassEncrypted)
    {
        pwd = PMPAPI.getInstance().getPMPED().decryptPassword((String) props.get("PASSWORD"));
    }
    else
    {
        pwd = (String) props.get("PASSWORD");
    }
    String type = (String) props.get("TYPE");
    KeyStore ks = null;
    FileInputStream fis = null;
    char[] password = pwd.toCharArray();
    try {
    	// An empty type falls back to JKS. A .pfx or .p12 file name then forces PKCS12 whatever
    	// type was configured.
    	if(type == null || type.equals(""))
        {
    		ks = KeyStore.getInstance("JKS");
    	}
    	else
        {
    		ks = KeyStore.getInstance(type);
    	}
    	if(fileName.endsWith(".pfx") || fileName.endsWith(".p12")){
    		ks = KeyStore.getInstance("PKCS12");
    	}
    }
    catch(KeyStoreException e)
    {
    	logger.log(java.util.logging.Level.INFO, "Error while Intializing Keystore", e);
    }
    try
      {
        fis = new FileInputStream(fileName);
      }
      catch(FileNotFoundException e)
      {
          logger.log(java.util.logging.Level.INFO, MessageFormat.format("Unable to find KeyStore with the given keystoere name {0}", PKISecurityUtil.getInstance().getMaskedContent(fileName)), e);
      }
     try
     {
        ks.load(fis, password);
     }
    catch(NoSuchAlgorithmException e)
    {
    	logger.log(java.util.logging.Level.INFO, "Failed to Load the KeyStore:: ", e);
    }
     catch(CertificateException e)
     {
    	 logger.log(java.util.logging.Level.INFO, "Failed to Load the KeyStore:: ", e);
     }
     catch(IOException e)
     {
    	 logger.log(java.util.logging.Level.INFO, "Failed to Load the KeyStore:: ", e);
     }
    finally
    {
    	try
    	{
    		if(fis != null)
    			fis.close();
    	}catch(IOException e) {
    		logger.log(java.util.logging.Level.INFO, "Failed to close file stream:: ", e);
    	}
    }
      KeyStore.PrivateKeyEntry pkEntry = null;
      try
      {
        String alias = "passwordmanagerpro";
        Enumeration enumeration = ks.aliases();
        // Stops at the first alias that is a key entry. If none is, the alias left is the last one
        // listed, or the preset default when the keystore lists no aliases.
        while(enumeration.hasMoreElements()) {
          alias = (String)enumeration.nextElement();
          if(ks.isKeyEntry(alias)){
            logger.log(java.util.logging.Level.INFO, MessageFormat.format("Key Alias {0}", new Object[] { alias }));
            break;
          }
        }
          // The same password unlocks both the store and the key entry. The cast assumes that
          // entry is a private-key entry.
          pkEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(password)); 
      }
      catch (NoSuchAlgorithmException e)
      { 
        logger.log(java.util.logging.Level.INFO, MessageFormat.format("Failed to Get Private Entry From the keystore {0}", PKISecurityUtil.getInstance().getMaskedContent(fileName)), e);
      }
      catch (UnrecoverableEntryException e)
      {
        logger.log(java.util.logging.Level.INFO, MessageFormat.format("Failed to Get Private Entry From the keystore {0}", PKISecurityUtil.getInstance().getMaskedContent(fileName)), e);
      }
      catch (KeyStoreException e)
      {
        logger.log(java.util.logging.Level.INFO, MessageFormat.format("Failed to Get Private Entry From the keystore {0}", PKISecurityUtil.getInstance().getMaskedContent(fileName)), e);
      }

     PrivateKey pk = pkEntry.getPrivateKey();
     X509Certificate cert = (X509Certificate)pkEntry.getCertificate();
     BasicX509Credential credential = new BasicX509Credential(cert);
     credential.setPrivateKey(pk);
     signingCredential = credential;
     
     try 
    {
       String certFileName=getSAMLBaseDir()+File.separator+"cert-sp.cer";
      writeToFile(certFileName, cert);
    }
      catch(Exception ioe){
      logger.log(java.util.logging.Level.INFO, MessageFormat.format("Exception while write public key to file {0}", ioe.getMessage()));
    }
  }

  public static synchronized FilesystemMetadataResolver getMetadataProvider() throws Exception
  {
    // Built once per FederationMetadata.xml path, so once per org under MSP, and cached for the
    // life of the class. Later calls return the same resolver even if the file changes.
    // requireValidMetadata rejects metadata that is no longer valid, such as metadata past its
    // validUntil.
    String spfile = getSAMLBaseDir()+File.separator+"FederationMetadata.xml";
    // Looks up the resolver for the current org's file first, so only a missing entry pays for
    // parsing and initializing.
    idpMetaDataProvider = idpMetaDataProviders.get(spfile);
    if(idpMetaDataProvider == null)
    {
      idpMetaDataProvider = new FilesystemMetadataResolver(new File(spfile));
      idpMetaDataProvider.setRequireValidMetadata(true);
      BasicParserPool parserPool = new BasicParserPool();
      parserPool.initialize();
      idpMetaDataProvider.setParserPool(parserPool);
      // Every cached resolver gets the same id; the map key, not this id, tells them apart.
      idpMetaDataProvider.setId("idpMetadata");
      idpMetaDataProvider.initialize();
      idpMetaDataProviders.put(spfile, idpMetaDataProvider);
    }
    return idpMetaDataProvider;
  } 

  /**
   * Path of sp.xml in the current SAML folder; this call creates the folder if needed but not the
   * file.
   */
  public static String getSPMetaDataFileName() 
  {
     String spfile = getSAMLBaseDir()+File.separator+"sp.xml";
     return spfile;

  }
  /**
   * Parses the CERTIFICATE bytes from a details map and returns issuer, subject and serial number.
   * It returns null when the bytes are missing or empty, or when parsing fails.
   */
  public static Properties getCurrentCertificateDetails(Map propMap)
  { 
    Properties props = null;
    byte[] b = (byte[])propMap.get("CERTIFICATE");
    InputStream ins = null;
    if((b != null) && (b.length > 0))
    {
      try
      {
        ins = new ByteArrayInputStream(b);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(ins);
        props = new Properties();
        String issuer = cert.getIssuerX500Principal().getName();
        String subject = cert.getSubjectX500Principal().getName();
        String serial = cert.getSerialNumber().toString();
        // Issuer and subject names are cut to their first 50 characters. For example, a
        // 72-character distinguished name keeps characters 0 through 49.
        if((issuer != null) && (issuer.length() > 50))
        {
          issuer = issuer.substring(0,50);
        }
        if((subject != null) && (subject.length() > 50))
        {
          subject = subject.substring(0,50);
        }
        
        props.setProperty("ISSUER", issuer);
        props.setProperty("SUBJECT", subject);
        props.setProperty("SERIALNUMBER", serial);
      }
      catch(Exception ex)
      {
        logger.log(java.util.logging.Level.INFO, "Exception while getting certificate details", ex);
      }
      finally
      {
        if(ins != null)
        {
          try
          {
            ins.close();
          }
          catch(IOException ioe)
          {
            logger.log(java.util.logging.Level.INFO, "Exception in closing input stream", ioe);
          }
        }
      }
    }
    return props;
  }
  
  /**
   * Parses one certificate and runs PKIX validation with that same certificate as both the only
   * path element and the trust anchor, with revocation checks off. Any parsing or validation
   * exception gives false. The caller owns the stream and closes it.
   */
  public static boolean isValidCertificate(InputStream is)
  {
    boolean isValid = true;
    try
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      ArrayList mylist = new ArrayList();
      Certificate c = cf.generateCertificate(is);
      mylist.add(c);
      CertPath cp = cf.generateCertPath(mylist);
      TrustAnchor anchor = new TrustAnchor((X509Certificate) c, null);
      PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
      params.setRevocationEnabled(false);
      CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
      PKIXCertPathValidatorResult result =(PKIXCertPathValidatorResult) cpv.validate(cp, params);
      if(result == null)
      {
        isValid = false;
      }
    }
    catch(Exception ex)
    {
      logger.log(java.util.logging.Level.INFO, MessageFormat.format("Exception while validating certificate {0}", ex.getMessage()));
      isValid =  false;
    }
    return isValid;
  }
  
  /**
   * Creates an empty OpenSAML object for the element name. It returns null when no builder is
   * registered, for example before the static initializer's OpenSAML setup has succeeded.
   */
  public static XMLObject buildXMLObject(QName objectQName)
  {
        XMLObjectBuilder builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(objectQName);
        if (builder == null)
        {
            return null;
        }
        return builder.buildObject(objectQName.getNamespaceURI(), objectQName.getLocalPart(), objectQName.getPrefix());
   }
   public static String getConsumerUrl()
  {
    String deployURL = getDeployURL();
    if (deployURL.charAt(deployURL.length() - 1) != '/')
    {
      deployURL = deployURL + "/";
    }
    deployURL = deployURL + "saml2";

    return deployURL;
  }
  /**
   * Builds an unsigned AuthnRequest from the stored IdP details, with several defaults that can be
   * changed through JVM system properties. The ID comes from getSecureId and the Issuer from
   * getSPEntityId, so the first call may create the SP row. The map needs LOGIN_URL and may carry
   * PROTOCOL.
   */
  public static AuthnRequest generateAuthnRequest(Map map) throws IllegalArgumentException,org.opensaml.security.SecurityException, IllegalAccessException
  {
      AuthnRequest authnRequest = (AuthnRequest)buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
      String forceAuthn = System.getProperty("saml.AuthreqForceAuthn");
      String isPassive = System.getProperty("saml.AuthReqIsPassive");
      // ForceAuthn defaults to true and IsPassive to false. A set property is true only for the
      // text true in any letter case, and anything else gives false.
      authnRequest.setForceAuthn(forceAuthn != null ? Boolean.valueOf(forceAuthn) : true);
      authnRequest.setIsPassive(isPassive != null ? Boolean.valueOf(isPassive) : false);
      authnRequest.setIssueInstant(Instant.now());
      authnRequest.setDestination((String)map.get("LOGIN_URL"));
      
     String protocol = (String) map.get("PROTOCOL");
     // POST is requested when the stored protocol is POST, or when the redirect-to-POST property
     // is "true"; otherwise the binding is Redirect.
     if(protocol != null && protocol.equals("POST")){
    	 authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
     }
     else if ("true".equals(System.getProperty("saml.redirect.idpprotocolbindingpost"))) {
         authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
     }
     else {
    	 authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
     }
     
      authnRequest.setAssertionConsumerServiceURL(getConsumerUrl());
      authnRequest.setID(getSecureId());
      Issuer issuer = (Issuer)SAMLUtil.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
      issuer.setValue(getSPEntityId());
      authnRequest.setIssuer(issuer);
      authnRequest.setVersion(SAMLVersion.VERSION_20);
      NameIDPolicy nameIDPolicy = (NameIDPolicy)buildXMLObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
      nameIDPolicy.setAllowCreate(true);
      String nameIdFormat = System.getProperty("saml.nameidFormat");
      String samlVersion = System.getProperty("saml.idp.version");
      String nameidformat = "urn:oasis:names:tc:SAML:";
      // The NameID format is built from a version and a format name. With neither property set it
      // is urn:oasis:names:tc:SAML:2.0:nameid-format:transient. With version 1.1 and format
      // emailAddress it becomes urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress.
      nameidformat = nameidformat.concat(samlVersion != null? samlVersion : "2.0").concat(":nameid-format:").concat(nameIdFormat != null ? nameIdFormat : "transient");
      nameIDPolicy.setFormat(nameidformat);
      authnRequest.setNameIDPolicy(nameIDPolicy);
      RequestedAuthnContext requestedAuthnContext = (RequestedAuthnContext)buildXMLObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
      // Comparison is exact only when the property is exactly "true"; the default is minimum.
      if("true".equals(System.getProperty("saml.authcontext.comparison.exact"))){
    	  requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
      }else{
    	  requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
      }
      AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef)SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
      String authnContxtClassRef = System.getProperty("saml.authnContextClassRef");
      // The property holds only the class name suffix, which is appended to the standard
      // ac:classes prefix. Without a value that MSPUtil.isValid accepts,
      // PasswordProtectedTransport is requested.
      if(MSPUtil.isValid(authnContxtClassRef)){
    	  String property_name = "urn:oasis:names:tc:SAML:2.0:ac:classes:";
    	  authnContextClassRef.setURI(property_name.concat(authnContxtClassRef)); 
      }
      else{
      authnContextClassRef.setURI("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
      }
      requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
      String isAuthnContextReq = System.getProperty("saml.AuthnContextRequired");
      // The requested context is attached when the property is unset or "true"; any other value
      // leaves it out of the request.
      if(null == isAuthnContextReq || "true".equals(isAuthnContextReq))
      {
           authnRequest.setRequestedAuthnContext(requestedAuthnContext);
      }
     return authnRequest;
  }
  /**
   * Parses SAML text with external entities off, namespaces on and comments dropped. The string is
   * turned into bytes with the platform default charset. Any failure becomes a RuntimeException
   * that carries only the original message.
   */
  public static Document convertStringToDocument(String samlString)
	{
    try
    { 
	Properties dbfFeatures = new Properties();
  		dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
  		dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
  		dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
  		dbfFeatures.put("http://apache.org/xml/features/include-comments", false);
	DocumentBuilder samlDocument = SecurityUtil.createDocumentBuilder(false, false, dbfFeatures);
	return samlDocument.parse(new ByteArrayInputStream(samlString.getBytes()));
    }
    catch(Exception exp)
    {
      throw new RuntimeException("Exception occurred while converting string to document :: "+exp.getMessage());
    }
	}
  /**
   * Signs the document with the shared credential and the default RSA-SHA256 algorithm. It needs a
   * loaded credential.
   */
  public static String addSign(Document document) throws XPathExpressionException, XMLSecurityException
 {
    PrivateKey key = signingCredential.getPrivateKey();
    X509Certificate cert = (X509Certificate)((BasicX509Credential) signingCredential).getEntityCertificate();
    return addNewSign(document, key, cert, null);
 }
  /**
   * Inserts an enveloped XML signature into the document, signs it and returns the whole document
   * as a UTF-8 string. A null or empty algorithm means RSA-SHA256, with exclusive canonicalization
   * and a SHA-256 digest. The document is changed in place.
   */
  public static String addNewSign(Document document, PrivateKey key, X509Certificate certificate,String signAlgorithm) throws XMLSecurityException,XPathExpressionException  
  {  
  	String c14nMethod="http://www.w3.org/2001/10/xml-exc-c14n#";
  	// Init.init is called here so the XML security library is set up before the first signature is
  	// built, whatever path reached this method.
  	org.apache.xml.security.Init.init();

   if (document == null)
   {
     throw new IllegalArgumentException("Provided document was null");
   }

   if (document.getDocumentElement() == null)
   {
     throw new IllegalArgumentException("The Xml Document has no root element.");
   }

   if (key == null)
   {
     throw new IllegalArgumentException("Provided key was null");
   }

   if (certificate == null)
   {
     throw new IllegalArgumentException("Provided certificate was null");
   }
   
   if (signAlgorithm == null || signAlgorithm.isEmpty())
   {
     signAlgorithm = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
   }

    XMLSignature sig = new XMLSignature(document, null, signAlgorithm, c14nMethod);

    Element root = document.getDocumentElement();

    document.setXmlStandalone(false);
    // The first saml:Issuer found anywhere in the document sets where the signature goes. Because
    // insertBefore works on the root's children, that Issuer must be a direct child of the root.
    // When it is the root's last child, a null next sibling appends the signature at the end.
    NodeList issuerNodes = query(document, "//saml:Issuer", null);

    // The signature goes right after the Issuer element when there is one
    if (issuerNodes.getLength() > 0)
    {
      Node issuer = issuerNodes.item(0);

      root.insertBefore(sig.getElement(), issuer.getNextSibling());
    }
    else
    {
      root.insertBefore(sig.getElement(), root.getFirstChild());
    }


    // A reference of #ID points the signature at the root element. When the root has no ID, the
    // empty reference covers the whole document.
    String docId = root.getAttribute("ID");

    String reference = docId;

    if (!docId.isEmpty())
    {
      // Marking ID as an id attribute lets the #ID reference be resolved by getElementById while
      // signing.
      root.setIdAttributeNS(null, "ID", true);

      reference = "#" + docId;
    }

    // The enveloped transform removes the signature element from the digested content, and
    // exclusive canonicalization is applied after it.
    Transforms transforms = new Transforms(document);
    transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    transforms.addTransform(c14nMethod);

    sig.addDocument(reference, transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
    
    sig.addKeyInfo(certificate);

    sig.sign(key);

    return convertDocumentToString(document);
  }
  /**
   * Prefix plus a random 36-character UUID, so 40 characters in all.
   */
  static public String generateUniqueID()
  {
    return "PMP_"+java.util.UUID.randomUUID();
  }
  /**
   * Serializes the DOM through the XML security library and decodes the bytes as UTF-8.
   */
  static public String convertDocumentToString(Document doc)
  {
        org.apache.xml.security.Init.init();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        org.apache.xml.security.utils.XMLUtils.outputDOM(doc, baos);

        return toStringUtf8(baos.toByteArray());
  }
  private static String toStringUtf8(byte[] byteArray)
  {
        try
        {
            return new String(byteArray, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException exp)
        {
            throw new IllegalStateException(exp);
        }
  }

  /**
   * Evaluates XPath with fixed prefixes: samlp or samlp2 for the protocol namespace, saml or saml2
   * for assertions, plus ds, xenc and md. Any other prefix resolves to null. With a null context
   * node, the search runs from the document.
   */
  static public NodeList query(Document dom, String query, Node context) throws XPathExpressionException
  {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // A new XPath and namespace context are made on every call, so no XPath object is shared
        // across threads.
        xpath.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {

            public String getNamespaceURI(String prefix)
            {
                String result = null;

                if ("samlp".equals(prefix) || "samlp2".equals(prefix))
                {
                    result = "urn:oasis:names:tc:SAML:2.0:protocol";
                }
                else if ("saml".equals(prefix) || "saml2".equals(prefix))
                {
                    result = "urn:oasis:names:tc:SAML:2.0:assertion";
                }
                else if ("ds".equals(prefix))
                {
                    result = "http://www.w3.org/2000/09/xmldsig#";
                }
                else if ("xenc".equals(prefix))
                {
                    result = "http://www.w3.org/2001/04/xmlenc#";
                }
                else if ("md".equals(prefix))
                {
                    result = "urn:oasis:names:tc:SAML:2.0:metadata";
                }

                return result;
            }

            public String getPrefix(String namespaceURI)
            {
                return null;
            }

            public Iterator getPrefixes(String namespaceURI)
            {
                return null;
            }
        });

        NodeList nodeList;

        if (context == null)
        {
            nodeList = (NodeList)xpath.evaluate(query, dom, XPathConstants.NODESET);
        }
        else
        {
            nodeList = (NodeList)xpath.evaluate(query, context, XPathConstants.NODESET);
        }

        return nodeList;
  }
  /**
   * Base64-decodes the input and inflates it as raw DEFLATE data without a zlib header, the
   * encoding HTTP-Redirect binding messages use, and returns the UTF-8 text. An empty input comes
   * back unchanged.
   */
  static public String base64decodedInflated(String input)
  {
        if (input.isEmpty())
        {
            return input;
        }

        byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(toBytesUtf8(input));

        Inflater decompresser = new Inflater(true);
        try
        {
            decompresser.setInput(decoded);

            byte[] result = new byte[1024];
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();

            // Output is read in 1024-byte chunks until the stream reports it has finished.
            while (!decompresser.finished()) {
                int resultLength = decompresser.inflate(result);
                // Getting zero bytes while the inflater wants more input or a dictionary means the
                // data stopped short. The exception sends control to the fallback below rather
                // than looping forever.
                if (resultLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                {
                    throw new java.util.zip.DataFormatException("Incomplete deflate data");
                }
                inflated.write(result, 0, resultLength);
            }

            return toStringUtf8(inflated.toByteArray());
        }
        catch (Exception exp)
        {
            // Not deflated, so the plain decoded bytes are returned
            return new String(decoded);
        }
        finally
        {
            decompresser.end();
        }
  }
  /**
   * Rejects any text that contains an entity declaration before parsing, then parses with
   * convertStringToDocument. Every failure, including that rejection, is logged at FINE and gives
   * null.
   */
  static public Document loadXML(String xml)
  {
        try
        {
                if (xml.contains("<!ENTITY"))
                {
                    throw new Exception("Detected use of ENTITY in XML, disabled to prevent XXE/XEE attacks");
                }
              return SAMLUtil.convertStringToDocument(xml);
        }
        catch (Exception exp)
        {
            logger.log(java.util.logging.Level.FINE, "Load XML error: ", exp);
        }

        return null;
  }
    /**
     * Encodes the input using Base64
     *
     * @param input Input String
     * @return Base64(Input)
     *
     */
  public static String base64encoder(String input)
  {
        // The string is encoded as UTF-8 bytes first, and the base64 result has no line breaks.
        return base64encoder(toBytesUtf8(input));
  }
  private static String base64encoder(byte[] input)
  {
        return toStringUtf8(org.apache.commons.codec.binary.Base64.encodeBase64(input));
 }
 private static byte[] toBytesUtf8(String str)
  {
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException exp)
        {
            throw new IllegalStateException(exp);
        }
 }
 /**
  * Form-encodes the text as UTF-8, so a space becomes a plus sign. Null input gives null.
  */
 public static String urlEncoder(String input)
     {
    	 if(input!=null){
        try
        {
            return java.net.URLEncoder.encode(input, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException exp)
        {
          logger.log(Level.SEVERE, "URL encoder error :: ", exp);
            throw new IllegalArgumentException(exp);
        }
    	 }
    	 return null;
}
     /**
      * Decodes base64 text given as UTF-8 bytes; commons-codec skips characters outside the base64
      * alphabet.
      */
     public static byte[] base64decoder(String input)
    {
        return org.apache.commons.codec.binary.Base64.decodeBase64(toBytesUtf8(input));
    }
   /**
    * Checks a detached signature over the query text with the certificate's public key. The
    * algorithm URI is mapped to a JCA name first. Any exception, including an unknown algorithm or
    * a bad key, is logged and gives false rather than being thrown.
    */
   public static Boolean validateBinarySignature(String signedQuery, byte[] signature, X509Certificate cert, String signAlg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException
    {
        Boolean valid = false;

        try
        {
            org.apache.xml.security.Init.init();

            String convertedSigAlg =signatureAlgConversion(signAlg);
            Signature sig = Signature.getInstance(convertedSigAlg);
            sig.initVerify(cert.getPublicKey());
            // The signed text becomes bytes in the platform default charset, so these bytes must
            // match what was signed.
            sig.update(signedQuery.getBytes());
            valid = sig.verify(signature);
        }
        catch (Exception exp)
        {
          logger.log(Level.WARNING, "Error executing validateSign: ", exp);
        }

        return valid;
    }
 /**
  * Maps XML signature URIs for DSA-SHA1 and RSA with SHA-256, 384 or 512 to JCA algorithm names.
  * Null or any other URI gives SHA1withRSA.
  */
 private static String signatureAlgConversion(String sign)
  {

    	String convertedSignatureAlg = "";
    	if(sign==null){
    		convertedSignatureAlg = "SHA1withRSA";
    	}
    	else if(sign.equals("http://www.w3.org/2000/09/xmldsig#dsa-sha1"))
       {
 
    		convertedSignatureAlg = "SHA1withDSA";
    	}
    	else if(sign.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
       {
    		convertedSignatureAlg = "SHA256withRSA";
    	}
    	else if(sign.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"))
       {
    		convertedSignatureAlg = "SHA384withRSA";
    	}
    	else if(sign.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"))
       {
    		convertedSignatureAlg =  "SHA512withRSA";
    	}
    	else{
    		//Returning default signature algorithm
    		convertedSignatureAlg =  "SHA1withRSA";
    	}
    	return convertedSignatureAlg;
  }

/**
   * Format time in UTC
   *
   */
  public static String formatDateTime(long timeInMillis)
  {
    // Formats to whole seconds in UTC with a trailing Z, dropping milliseconds.
    Date date = new Date(timeInMillis);
    // A new formatter on each call, because SimpleDateFormat is not thread-safe and must not be
    // shared between threads.
    SimpleDateFormat sdf = new SimpleDateFormat(SAML20_DATE_FORMAT);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(date);
  }

  /**
   * Parse ISO8601 Date
   *
   */
  public static Date parseDate(String source) throws java.text.ParseException
  {
    try
    {
      // Text with fractional seconds matches this pattern. Text without them fails here and is
      // tried again with the whole-seconds pattern, whose ParseException reaches the caller.
      SimpleDateFormat sdf = new SimpleDateFormat(SAML_DATE_FORMAT);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      return sdf.parse(source);
    }
    catch (java.text.ParseException pe)
    {
      SimpleDateFormat sdf = new SimpleDateFormat(SAML20_DATE_FORMAT);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      return sdf.parse(source);
    }
  }
}

/*
 * Checks a parsed SAML 2.0 Response and, if every check passes, stores the subject's NameID value
 * and format on the instance, plus single-valued attributes when a system property asks for them.
 * validateSAMLResponse runs the checks in this order: status code, schema, selection or decryption
 * of the assertion, destination, conditions and audience, bearer subject confirmation with a
 * JVM-wide replay cache, issuer, and then the signature and the element it covers. The setters for
 * issuer, consumer URL, client address, request ID, SP identifier and the property map holding the
 * certificate must be called before validation. Results stay on the instance and are not cleared
 * by a later failed call.
 */
package com.calvodex.pkiop.samlsso;

import com.calvodex.pki.security.PKISecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.ws.security.WSSecurityException;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyImpl;
import org.opensaml.saml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAMLResponseValidator {

    /**
     * Expected Issuer value. It is compared with equals while enforceKnownIssuer is true, so a
     * null here raises an exception that validateSAMLResponse turns into a generic failure.
     */
    private String issuerIDP;
    /**
     * Raw map read by validateSignature under the key "CERTIFICATE", which must hold the encoded
     * X.509 certificate bytes. A missing key makes signature validation fail.
     */
    private Map propMap;

    public String getIssuerIDP() {
        return issuerIDP;
    }
    public void setIssuerIDP(String issuerIDP) {
        this.issuerIDP = issuerIDP;
    }
    public String getAssertionConsumerURL() {
        return assertionConsumerURL;
    }
    public void setAssertionConsumerURL(String assertionConsumerURL) {
        this.assertionConsumerURL = assertionConsumerURL;
    }
    public String getClientAddress() {
        return clientAddress;
    }
    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }
    public String getRequestId() {
        return requestId;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public String getSpIdentifier() {
        return spIdentifier;
    }
    public void setSpIdentifier(String spIdentifier) {
        this.spIdentifier = spIdentifier;
    }

    public boolean isEnforceAssertionsSigned() {
        return enforceAssertionsSigned;
    }
    public void setEnforceAssertionsSigned(boolean enforceAssertionsSigned) {
        this.enforceAssertionsSigned = enforceAssertionsSigned;
    }

    public boolean isEnforceKnownIssuer() {
        return enforceKnownIssuer;
    }
    /**
     * When false, validateIssuer skips the comparison of the issuer value but still checks the
     * issuer format.
     */
    public void setEnforceKnownIssuer(boolean enforceKnownIssuer) {
        this.enforceKnownIssuer = enforceKnownIssuer;
    }

    public void setIPAddress(String ipAddress){
        this.ipAddress = ipAddress;
    }

    /**
     * Compared by exact string equality with the bearer Recipient on every validation, and with
     * the Response Destination only when the Response is signed.
     */
    private String assertionConsumerURL;
    /**
     * Checked only when the SubjectConfirmationData carries an Address.
     */
    private String clientAddress;
    /**
     * When null, the InResponseTo check is skipped entirely.
     */
    private String requestId;
    /**
     * When null or empty, audience restrictions are logged and not enforced.
     */
    private String spIdentifier;
    private boolean enforceAssertionsSigned = true;
    private boolean enforceKnownIssuer = true;
    private static Logger logger = Logger.getLogger(SAMLResponseValidator.class.getName());
    /**
     * Compared exactly with the StatusCode value. Any other status, including a nested success
     * under another top-level code, is rejected.
     */
    public static final String SAML2_STATUSCODE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    /**
     * SubjectConfirmation method that triggers the recipient, expiry, replay, address and
     * InResponseTo checks. Confirmations using any other method are ignored.
     */
    public static final String CONF_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    /**
     * An Issuer Format must be either absent or exactly this value.
     */
    public static final String NAMEID_FORMAT_ENTITY ="urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
    public static final String NAMEID_FORMAT_PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
    public static final String NAMEID_FORMAT_TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
    /**
     * Shared by every instance and keyed by assertion ID. An ID accepted once is rejected by any
     * later validator in the same JVM until its NotOnOrAfter has passed.
     */
    private static Map<String, Long> replayCache = new HashMap<>();
    /**
     * Assigned only at the end of a fully successful validation. After a failed call, it still
     * holds the value from the previous success.
     */
    private String nameId = null;
    private String nameIdFormat = null;
    private String ipAddress;
    /**
     * Stays null unless the saml.attribute.nameId system property is set during a successful
     * validation.
     */
    private Map<String,String> additionalclaims;

    public void setPropMap(Map map) {
        this.propMap = map;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public Map<String, String> getAdditionalClaims() {
        return additionalclaims;
    }

    /**
     * Any exception other than WSSecurityException inside the try is logged and rethrown as
     * WSSecurityException "invalidSAMLsecurity". This includes SecurityException from the
     * conditions, audience and signature checks, and null dereferences from a missing Subject or
     * NameID.
     */
    public void validateSAMLResponse(Response samlResponse) throws WSSecurityException{

        //Check the status code is success
        if (samlResponse.getStatus() == null || samlResponse.getStatus().getStatusCode() == null) {
            // Only for debug output. The status may itself be null here, so the status code is
            // read through a null guard.
            if(PKISAMLSSOIMPL.debug) {
                logger.log(Level.FINEST, MessageFormat.format(
                        "Debug SAML Response status {0} :status code {1}", samlResponse.getStatus(),
                        samlResponse.getStatus() != null ? samlResponse.getStatus().getStatusCode() : "null"));
            }
            logger.log(Level.INFO, "Either the SAML Response Status or StatusCode is null");
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        } else if (!SAML2_STATUSCODE_SUCCESS.equals(samlResponse.getStatus().getStatusCode().getValue())) {
            logger.log(Level.INFO,
                    MessageFormat.format("SAML Status code {0} does not equal {1}",
                            samlResponse.getStatus().getStatusCode().getValue(), SAML2_STATUSCODE_SUCCESS));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        } else {
            try {
                //Validate the Response against the  Schema
                validateResponseAgainstSchemas(samlResponse);

                // Only the first assertion is considered. Plain assertions win over encrypted
                // ones, and a null result from decryption falls through to the "valid assertion"
                // failure below.
                Assertion assertion = null;
                //Check for unencrypted assertions
                if (samlResponse.getAssertions().size() > 0)
                    assertion = samlResponse.getAssertions().get(0);
                else if (samlResponse.getEncryptedAssertions().size() > 0){
                    //Check for an encrypted assertion and decrypt it
                    assertion = getDecryptedAssertion(samlResponse);
                }

                //Check for the null assertion
                if (assertion != null) {
                    //See if the destination is present if its signed.
                    String destination = samlResponse.getDestination();
                    // The Destination is required only when the Response itself carries a
                    // signature. An unsigned Response skips this check.
                    if (samlResponse.isSigned() && (destination == null || !destination.equals(assertionConsumerURL))) {
                        logger.log(Level.INFO, "The Response must contain a destination that matches the assertion consumer URL");
                        throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
                    } else {

                        //Validate the Assertion Conditions
                        validateConditions(assertion);

                        //Validate bearer SubjectConfirmation if available
                        if (!validateSubjectConfirmation(assertion)) {
                            // Reached when no SubjectConfirmation uses the bearer method. A bearer
                            // confirmation with bad data throws from the helper instead of
                            // returning false.
                            logger.log(Level.INFO,
                                    "The Response must contain a destination that matches the assertion consumer URL");
                            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
                        } else {
                            //Validate the Issuer of the Assertion
                            validateIssuer(assertion.getIssuer());

                            // Signature validation can be switched off through a system property
                            boolean signatureValidationDisabled = "true".equals(System.getProperty("disable.saml.signature_validation", "false"));
                            // Only the exact, case-sensitive string "true" turns validation off.
                            // For example, "TRUE" or "yes" leave it on.
                            if (!signatureValidationDisabled) {
                                // All assertions must be signed. Unsigned assertions are rejected.
                                // A signature that does not cover the assertion is rejected.
                                if (!assertion.isSigned()) {
                                    logger.log(Level.INFO,
                                            "SAML LOGIN FAILED: assertion is not signed. Unsigned assertions are rejected.");
                                    throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
                                }
                                logger.log(Level.INFO, "Validating the signature fo assertion");
                                // Must run before the reference check. It marshals the assertion
                                // when there is no DOM, and getRef needs the Signature DOM.
                                validateSignature(assertion);
                                enforceSignatureReferenceMatchesAssertion(assertion);
                            }

                            //Fetch the NameID if attribute is set
                            String claimAttributeFromSystemProperty = System.getProperty("saml.attribute.nameId");
                            // Only the presence of the property matters here. Its value is never
                            // read in this method.
                            if (claimAttributeFromSystemProperty != null) {
                                this.additionalclaims = getAdditionalClaims(assertion);
                            }

                            // Fails with a null dereference if the Subject has no NameID, which
                            // the catch below turns into WSSecurityException.
                            this.nameId = assertion.getSubject().getNameID().getValue();
                            this.nameIdFormat = assertion.getSubject().getNameID().getFormat();

                        }
                    }
                } else {
                    logger.log(Level.INFO, "The Response must contain a valid assertion");
                    throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
                }
            }catch (WSSecurityException wse){
                // Rethrown as is, so that specific failures are not logged a second time and
                // wrapped again by the generic handler below.
                throw wse;
            } catch (Exception se){
                logger.log(Level.INFO,"Exception in validateSAMLResponse ",se);
                throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
            }
        }
    }

    /**
     * Builds a map from attribute Name to value across every AttributeStatement. Attributes with
     * zero values or with more than one value are skipped. A name that appears again replaces the
     * earlier entry, so the last occurrence wins.
     */
    private Map<String, String> getAdditionalClaims(Assertion assertion){
        Map<String,String> additionalclaims = new HashMap<>();
        logger.log(Level.INFO, "getAdditionalClaims In SAML Response");
        List<AttributeStatement> attributeStatements = assertion.getAttributeStatements();

        for (AttributeStatement attributeStatement : attributeStatements) {
            logger.log(Level.FINEST, MessageFormat.format("getAdditionalClaims attributeStatement {0}", attributeStatement));
            List<Attribute> attributes = attributeStatement.getAttributes();
            logger.log(Level.FINEST, MessageFormat.format("getAdditionalClaims attributes {0}", attributes));

            for (Attribute attribute : attributes) {
                String attributeName = attribute.getName();
                logger.log(Level.FINEST, MessageFormat.format("getAdditionalClaims attributes Name {0}", attributeName));

                List<XMLObject> orgAttributeValues = attribute.getAttributeValues();
                if (orgAttributeValues.size() == 1) {
                    String attributeValue = getAttributeValueAsString(orgAttributeValues.get(0));
                    additionalclaims.put(attributeName, attributeValue);
                    logger.log(Level.FINEST, MessageFormat.format("getAdditionalClaims attributes Name and Value is Added {0}", attributeName));
                }
            }
        }
        return additionalclaims;
    }

    /**
     * XSString yields its value and XSAny yields its text content. Any other type yields
     * toString(), which may be an object description rather than the attribute text. Null yields
     * null.
     */
    private String getAttributeValueAsString(XMLObject attributeValue) {
        if (attributeValue instanceof XSString) {
            return ((XSString) attributeValue).getValue();
        } else if (attributeValue instanceof XSAnyImpl) {
            return ((XSAnyImpl) attributeValue).getTextContent();
        } else {
            return attributeValue == null ? null : attributeValue.toString();
        }
    }

    /**
     * An assertion without an Issuer passes untouched. Otherwise the value must equal issuerIDP
     * when enforcement is on, and a Format of persistent, for example, is rejected while a missing
     * Format passes.
     */
    private void validateIssuer(Issuer issuer) throws WSSecurityException {
        if (issuer == null){
            return;
        }
        if (enforceKnownIssuer && !issuerIDP.equals(issuer.getValue())) {
            logger.log(Level.INFO,MessageFormat.format("Issuer value {0} does not match issuer IDP {1}",
                    issuer.getValue(), PKISecurityUtil.getInstance().getMaskedContent(issuerIDP)));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }

        if ((issuer.getFormat() != null) && !NAMEID_FORMAT_ENTITY.equals(issuer.getFormat())) {
            logger.log(Level.INFO,MessageFormat.format("Issuer format {0} is not null and does not equal {1}",
                    issuer.getFormat(), NAMEID_FORMAT_ENTITY));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }
    }

    /**
     * Returns true when at least one SubjectConfirmation uses the bearer method. Each bearer
     * confirmation is fully checked by the private overload, and postBinding is always true here,
     * so the replay cache applies.
     */
    public boolean validateSubjectConfirmation(Assertion assertion) throws WSSecurityException {

        boolean postBinding=true;
        boolean bearerConfirmed = false;
        Subject subject = assertion.getSubject();
        if (subject.getSubjectConfirmations() == null) {
            return false;
        }
        for (SubjectConfirmation subjectConf : subject.getSubjectConfirmations()) {
            if (CONF_BEARER.equals(subjectConf.getMethod())) {
                validateSubjectConfirmation(subjectConf.getSubjectConfirmationData(), assertion.getID(),
                        postBinding);
                bearerConfirmed = true;
            }
        }
        return bearerConfirmed;
    }


    /**
     * Checks run in this order: null data, recipient, expiry, replay, address, NotBefore and
     * InResponseTo. Because the replay entry is stored before the last three checks, an assertion
     * rejected by one of them still occupies the cache until it expires.
     */
    private void validateSubjectConfirmation(
            SubjectConfirmationData subjectConfData,
            String id,
            boolean postBinding) throws WSSecurityException {
        // Recipient
        if(subjectConfData == null){
            logger.log(Level.INFO,
                    "Subject Confirmation Data of a Bearer Subject Confirmation is null");
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }
        String recipient = subjectConfData.getRecipient();
        // Exact string match with no normalization. For example, a Recipient that differs only by
        // a trailing slash is rejected.
        if (recipient == null || !recipient.equals(assertionConsumerURL)) {
            logger.log(Level.INFO,MessageFormat.format("Recipient {0} does not match assertion consumer URL {1}",
                    recipient, PKISecurityUtil.getInstance().getMaskedContent(assertionConsumerURL)));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }

        // NotOnOrAfter - this is a required attribute for bearer
        if (subjectConfData.getNotOnOrAfter() == null
                || subjectConfData.getNotOnOrAfter().isBefore(Instant.now())) {
            logger.log(Level.INFO,"Subject Conf Data does not contain NotOnOrAfter " +
                    "or it has expired");
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }

        // Replay Cache
        if (postBinding && replayCache != null) {
            // Locks the shared static map, because concurrent validations in different threads
            // read and write it.
            synchronized (replayCache) {
                long currentTimeMillis = System.currentTimeMillis();
                // Expired IDs are purged first, so the map holds only unexpired entries. For
                // example, an ID stored with NotOnOrAfter 10:05 is rejected as a replay at 10:04.
                // After 10:05 the entry is purged, and the expiry check above already rejects that
                // assertion.
                replayCache.values().removeIf(expiry -> expiry < currentTimeMillis);
                if (replayCache.get(id) != null) {
                    logger.log(Level.INFO, MessageFormat.format("Replay attack with token id: {0}", id));
                    throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
                }
                // The NotOnOrAfter time in epoch milliseconds, after which the entry is purged.
                // The check above tests only whether the key is present.
                long expiresMillis = subjectConfData.getNotOnOrAfter().toEpochMilli();
                replayCache.put(id, expiresMillis);
            }
        }
        // Address
        if (subjectConfData.getAddress() != null
                && !subjectConfData.getAddress().equals(clientAddress)) {
            logger.log(Level.INFO,MessageFormat.format("Subject Conf Data address {0} does match client address {1}",
                    subjectConfData.getAddress(), PKISecurityUtil.getInstance().getMaskedContent(clientAddress)));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }

        // NotBefore
        if (subjectConfData.getNotBefore() != null) {
            logger.log(Level.INFO,"The Subject Conf Data must not contain a NotBefore timestamp");
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }

        // InResponseTo
        if (requestId != null && !requestId.equals(subjectConfData.getInResponseTo())) {
            logger.log(Level.INFO,MessageFormat.format("The InResponseTo String does match the original request id {0}",
                    requestId));
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }
    }

    /**
     * Parses the certificate from propMap on each call and wraps it as a credential. It marshals
     * the object if it has no DOM, then checks the signature. Any failure, including a missing
     * signature or certificate, is logged and rethrown as a SecurityException with a generic
     * message.
     */
    public void validateSignature(SignableXMLObject samlObject) throws org.opensaml.security.SecurityException {
        try {
            byte[] certByte = (byte[])this.propMap.get("CERTIFICATE");
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = new ByteArrayInputStream(certByte);
            X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(certInputStream);
            BasicX509Credential credential = new BasicX509Credential(certificate);

            if (samlObject.getDOM() == null) {
                Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(samlObject);
                if (marshaller != null){
                    marshaller.marshall(samlObject);
                }
            }

            Element domElement = samlObject.getDOM();
            // The ID attribute is marked as an XML ID, so that the signature's same-document
            // reference "#ID" can be resolved when the signature is checked.
            if (domElement != null && domElement.hasAttribute("ID")) {
                domElement.setIdAttribute("ID", true);
            }

            // Verifies the signature value cryptographically with the certificate's public key.
            SignatureValidator.validate(samlObject.getSignature(), credential);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in validateSignature:",e);
            throw new org.opensaml.security.SecurityException("SAML Signature could not be validated");
        }
    }
    /**
     * Returns null here, so getDecryptedAssertion uses the signing-credential branch.
     */
    public X509Credential getDecryptionCredential() {
        return null;
    }

    /**
     * Pairs a certificate with SAMLUtil.getPrivateKey() to decrypt the first EncryptedAssertion,
     * using a key embedded inline in it. It returns null when no usable credential exists or
     * decryption fails, and the caller reports that as a missing assertion.
     */
    public Assertion getDecryptedAssertion(Response samlResponse) {
        Assertion decryptedAssertion = null;
        // Create the credential
        X509Credential decryptionCredential = getDecryptionCredential();
        BasicX509Credential credential = null;
        if ((decryptionCredential != null) && (decryptionCredential.getEntityCertificate() != null)){
            credential = new BasicX509Credential(decryptionCredential.getEntityCertificate(), SAMLUtil.getPrivateKey());
        }else{
            Credential signingCredential = SAMLUtil.getSigningCredential();
            if ((signingCredential) == null){
                logger.log(Level.INFO, "Signing credential is null, cannot decrypt assertion");
                return null;
            }
            // Only a BasicX509Credential exposes the certificate that is needed here. Any other
            // credential type ends decryption with null.
            if ((signingCredential instanceof BasicX509Credential)){
                credential = new BasicX509Credential(((BasicX509Credential)signingCredential).getEntityCertificate(), SAMLUtil.getPrivateKey());
            } else {
                logger.log(Level.INFO, MessageFormat.format(
                        "Signing credential is not a BasicX509Credential, actual type: {0}",
                        signingCredential.getClass().getName()));
                return null;
            }
        }

        StaticKeyInfoCredentialResolver skicr = new StaticKeyInfoCredentialResolver(credential);
        Decrypter decrypter = new Decrypter(null, skicr, new InlineEncryptedKeyResolver());
        // The decrypted assertion is placed in a new DOM document of its own, detached from the
        // Response's document.
        decrypter.setRootInNewDocument(true);

        try {
            decryptedAssertion = decrypter.decrypt((EncryptedAssertion) samlResponse.getEncryptedAssertions().get(0));
        } catch (DecryptionException de) {
            logger.log(Level.INFO, "Exception in decryptAssertion:", de);
            return decryptedAssertion;
        }

        logger.log(Level.INFO, "Assertion decryption succeeded.");
        return decryptedAssertion;
    }

    /**
     * Reads each attribute's Name and value text straight from the DOM, so the objects must
     * already be marshalled or unmarshalled, or a null dereference follows.
     */
    public HashMap getAttributes(Assertion decryptedAssertion) {

        HashMap attrMap = new HashMap();
        List<AttributeStatement> attributeStatements = decryptedAssertion.getAttributeStatements();

        for (int i = 0; i < attributeStatements.size(); i++) {
            List<Attribute> attributes = attributeStatements.get(i).getAttributes();
            for(int x= 0;x<attributes.size();x++) {
                String strAttributeName = attributes.get(x).getDOM().getAttribute("Name");
                List<XMLObject> attributeValues = attributes.get(x).getAttributeValues();
                for (int y = 0; y < attributeValues.size(); y++) {
                    // Each value overwrites the previous one under the same name. For example,
                    // values "a" then "b" leave "b".
                    String strAttributeValue = attributeValues.get(y).getDOM().getTextContent();
                    attrMap.put(strAttributeName,strAttributeValue);
                }
            }
        }
        return attrMap;
    }

    /**
     * Validate the SAMLResponse against its schemas
     */
    private void validateResponseAgainstSchemas(Response samlResponse) throws WSSecurityException {
        try {
            // Builds a JAXP Schema from the SAML schema set provided by OpenSAML.
            SAMLSchemaBuilder schemaBuilder = new SAMLSchemaBuilder(SAMLSchemaBuilder.SAML1Version.SAML_11);
            Schema schema = schemaBuilder.getSAMLSchema();
            Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(samlResponse);
            // Marshalling yields the DOM element that is validated against the schema. Any
            // marshalling or validation error becomes WSSecurityException.
            Element element = marshaller.marshall(samlResponse);
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(element));
        } catch (Exception e) {
            logger.log(Level.INFO, MessageFormat.format("Saml Validation error: {0}", e.getMessage()), e);
            throw new WSSecurityException(WSSecurityException.FAILURE, "invalidSAMLsecurity");
        }
    }

    /**
     * Conditions are optional, and an assertion without them passes. The time window is enforced
     * only when both NotBefore and NotOnOrAfter are present, and audience is checked in either
     * case.
     */
    public void validateConditions(Assertion decryptedAssertion)
            throws org.opensaml.security.SecurityException {
        Conditions conditions = decryptedAssertion.getConditions();

        // It is noted in the core spec that a SAML Response 'may' contain conditions,
        // so verify their existence instead of assuming it.
        if (conditions == null) {
            return;
        }

        Instant validFrom = conditions.getNotBefore();
        Instant validTill = conditions.getNotOnOrAfter();
        Instant now = Instant.now();

        if (validFrom != null && validTill != null) {
            // Both bounds are strict. For example, with NotBefore at 10:00 and NotOnOrAfter at
            // 10:05, a check at exactly 10:00 or at exactly 10:05 fails.
            if (!(validFrom.isBefore(now) && validTill.isAfter(now))) {
                logger.log(Level.INFO, "SAML Token condition not met");
                throw new org.opensaml.security.SecurityException("SAML Token condition not met");
            }
        }

        // Audience condition enforcement
        validateAudience(conditions);
    }

    /**
     * Validate the AudienceRestriction conditions against the SP identifier.
     * <p/>
     *
     * @param conditions The Conditions
     */
    private void validateAudience(Conditions conditions)
            throws org.opensaml.security.SecurityException {

        // Passes as soon as any Audience in any restriction equals spIdentifier. For example,
        // audiences "a" and "b" pass when spIdentifier is "b". Having no restrictions also passes.
        List<AudienceRestriction> audienceRestrictions = conditions.getAudienceRestrictions();
        if (audienceRestrictions == null || audienceRestrictions.isEmpty()) {
            return;
        }

        if (spIdentifier == null || spIdentifier.isEmpty()) {
            logger.log(Level.INFO,
                    "SP identifier not configured, skipping audience validation");
            return;
        }

        for (AudienceRestriction audienceRestriction : audienceRestrictions) {
            // Restrictions whose audience list is null are skipped instead of counting as a
            // mismatch.
            if (audienceRestriction.getAudiences() == null) {
                continue;
            }
            for (Audience audience : audienceRestriction.getAudiences()) {
                if (spIdentifier.equals(audience.getURI())) {
                    return;
                }
            }
        }

        logger.log(Level.INFO,
                "SAML assertion audience does not match this service provider");
        throw new org.opensaml.security.SecurityException("SAML Token condition not met");
    }

    /**
     * Ensure the signature's single Reference URI points to the assertion being
     * consumed, so a signature covering another element is rejected.
     */
    private void enforceSignatureReferenceMatchesAssertion(Assertion assertion)
            throws org.opensaml.security.SecurityException {
        // Requires the Signature DOM to contain exactly one Reference, and that Reference must
        // point at this assertion's own ID.
        Node ref = getRef(assertion.getSignature());
        if (ref == null) {
            throw new org.opensaml.security.SecurityException("SAML Signature could not be validated");
        }

        String referenceURI = ((Element) ref).getAttribute("URI");
        // For example, an assertion with ID "_abc" requires the Reference URI "#_abc". A Reference
        // naming another element or the whole document is rejected.
        String expectedURI = "#" + assertion.getID();
        if (!expectedURI.equals(referenceURI)) {
            throw new org.opensaml.security.SecurityException("SAML Signature could not be validated");
        }
    }

    private static Node getRef(Signature signature)
            throws org.opensaml.security.SecurityException {
        // The DOM is normally present because validateSignature marshals the assertion first. A
        // missing DOM is treated as a failed signature.
        Element sigDOM = signature.getDOM();
        if (sigDOM == null) {
            throw new org.opensaml.security.SecurityException("SAML Signature could not be validated");
        }

        // Searches the whole Signature subtree in the XML Signature namespace. Zero Reference
        // elements, or two or more, are rejected.
        NodeList refs = sigDOM.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
        if (refs.getLength() != 1) {
            throw new org.opensaml.security.SecurityException("SAML Signature could not be validated");
        }

        return refs.item(0);
    }
}

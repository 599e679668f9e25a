/*
 * Runs the service-provider side of SAML 2.0 single sign-on. The two static methods build an
 * AuthnRequest through SAMLUtil, sign it unless a system property turns signing off, and store a
 * RequestState in SAMLUtil's state manager under a random RelayState. They then send the request
 * to the identity provider as an auto-posting form or as a redirect. service() receives the
 * identity provider's Response, uses the returned RelayState to take back the matching
 * RequestState, and validates the Response against it. It then maps the name ID, or a chosen
 * claim, to a local user and either completes login through session attributes or records the
 * failure and redirects to the error page. The state manager entry written before sending must
 * exist when the response arrives, or validation falls back to configured values only.
 */
package com.calvodex.pkiop.samlsso;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.security.PKISecurityUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.app.VelocityEngine;
import org.apache.ws.security.WSSecurityException;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.saml.common.messaging.SAMLMessageSecuritySupport;
import org.opensaml.saml.common.messaging.context.SAMLBindingContext;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPPostDecoder;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPPostEncoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;

public class SAMLServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(SAMLServlet.class.getName());
    public static boolean isMetaDataXML = true;
    private ServletConfig servletConfig = null;
    /**
     * Classpath path of the Velocity template that HTTPPostEncoder renders into the
     * auto-submitting form; it resolves only because doAuthenticationPost configures a classpath
     * resource loader.
     */
    public static final String DEFAULT_TEMPLATE_ID = "/templates/saml2-post-binding.vm";

    @Override
    public void init(ServletConfig config) throws ServletException {
        servletConfig = config;
    }

    /**
     * Every path through the main try block either returns (already logged in, locked account,
     * two-factor, success) or throws, so the shared failure tail at the end runs only after an
     * exception has been caught and logged.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Both flags stay true here and are passed to the validator in either RelayState branch
        // below.
        boolean enforceAssertionsSigned = true;
        boolean enforceKnownIssuer = true;

        Long currentUserId = null;

        try {
            // A failure to read a logged-in user is treated the same as having none, so processing
            // continues with SAML.
            currentUserId = PersistenceHandler.getUserId(request);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "No user logged in ");
        }

        // A user ID of zero counts as not logged in, the same as null.
        if (currentUserId != null && currentUserId != 0) {
            logger.log(java.util.logging.Level.INFO, "Already logged in redirecting ....");
            request.getSession().setAttribute("KMP_LOGIN_FLAG", "TRUE");
            // Forwarding, rather than redirecting, serves the index page within this same request,
            // and the return skips all SAML processing.
            RequestDispatcher rd = request.getRequestDispatcher("/apiclient/index.jsp");
            rd.forward(request, response);
            return;
        }

        // Default target after a successful login without two-factor; only the two-factor branch
        // replaces it.
        String redirect = "/AuthenticationHandler?samlsso=true";
        // Clears name attributes from any earlier attempt so a failure in this attempt cannot
        // leave a previous user's name in the session.
        request.getSession().removeAttribute("SAMLUserName");
        request.getSession().removeAttribute("2FactorPrincipal");
        request.getSession().removeAttribute("saml.nameID");
        request.getSession().removeAttribute("saml.nameIDFormat");

        try {
            String ipAddress = ClientUtil.getRemoteHost(request);
            // When SSO is disabled the audit is written and the thrown SecurityException is caught
            // below, so the request still ends in the shared failure redirect.
            if (!SAMLUtil.isSAMLSSOEnabled()) {
                request.getSession().setAttribute("SAMLAUTH", "failed");
                request.getSession().setAttribute("SAMLAUTHFAILED", "true");
                request.getSession().setAttribute("REASON", com.adventnet.i18n.I18N.getMsg("java.saml.saml_authentication_not_enabled", new Object[0]));
                HashMap auditMap = new HashMap();
                auditMap.put("userName", "system");
                auditMap.put("operation", PKIOperations.AuditTypes.SAML_SSO);
                auditMap.put("reason", "java.saml.saml_authentication_not_enabled");
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                throw new org.opensaml.security.SecurityException("SAML Single Sign On not enabled");
            }

            //Decode the SAML Response
            MessageContext messageContext;
            // Any method other than POST, such as GET, is decoded as the HTTP-Redirect binding
            // with a deflated SAMLResponse query parameter; POST is decoded as the form-encoded
            // binding.
            if(!"POST".equals(request.getMethod())){
                HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
                decoder.setHttpServletRequest(request);
                decoder.initialize();
                decoder.decode();
                messageContext = decoder.getMessageContext();
            }else {
                HTTPPostDecoder samlMessageDecoder = new HTTPPostDecoder();
                samlMessageDecoder.setHttpServletRequest(request);
                samlMessageDecoder.initialize();
                samlMessageDecoder.decode();
                messageContext = samlMessageDecoder.getMessageContext();
            }

            SAMLResponseValidator ssoResponseValidator = new SAMLResponseValidator();
            ssoResponseValidator.setAssertionConsumerURL(SAMLUtil.getConsumerUrl());
            // Two client addresses are taken, one from getRemoteHost and one from
            // getRemoteIPAddress, and the validator receives each separately.
            String clientIpAddress = ClientUtil.getRemoteIPAddress(request);
            ssoResponseValidator.setClientAddress(clientIpAddress);
            ssoResponseValidator.setIPAddress(ipAddress);
            Map map = SAMLUtil.getSAMLSSODetails();
            String relayState = request.getParameter("RelayState");
            RequestState requestState = null;

            // RelayState is the key written by doAuthenticationPost or doAuthenticationRedirect;
            // removeRequestState takes the entry out, so a second response carrying the same
            // RelayState finds nothing and uses the fallback branch.
            if (relayState != null) {
                requestState = SAMLUtil.getSpStateManager().removeRequestState(relayState);
            }

            // With stored state, the validator is checked against the values recorded when the
            // request was sent: the identity provider address, the sent AuthnRequest's ID and the
            // SP issuer ID.
            if (requestState != null) {
                // Code when  requestState != null
                ssoResponseValidator.setIssuerIDP(requestState.getIdpServiceAddress());
                ssoResponseValidator.setRequestId(requestState.getSamlRequestId());
                ssoResponseValidator.setSpIdentifier(requestState.getIssuerId());
                ssoResponseValidator.setEnforceAssertionsSigned(enforceAssertionsSigned);
                ssoResponseValidator.setEnforceKnownIssuer(enforceKnownIssuer);
                ssoResponseValidator.setPropMap(map);
            } else {
                //Code for requestState == null
                requestState = new RequestState();
                // No stored state (RelayState absent, unknown or already used): the issuer comes
                // from the configured ISSUER entry and the SP entity ID from SAMLUtil, and no
                // request ID is set on the validator.
                ssoResponseValidator.setIssuerIDP((String) map.get("ISSUER"));
                ssoResponseValidator.setSpIdentifier(SAMLUtil.getSPEntityId());
                ssoResponseValidator.setEnforceAssertionsSigned(enforceAssertionsSigned);
                ssoResponseValidator.setEnforceKnownIssuer(enforceKnownIssuer);
                ssoResponseValidator.setPropMap(map);
            }
            // A decoded message that is not a Response fails this cast with a ClassCastException,
            // which the generic handler below catches, ending in the failure redirect.
            Response samlResponse = (Response) messageContext.getMessage();

            // Any exception thrown during validation skips all login steps and goes to the
            // handlers at the end of the method.
            ssoResponseValidator.validateSAMLResponse(samlResponse);
            String userName = ssoResponseValidator.getNameId();
            String nameidFormat = ssoResponseValidator.getNameIdFormat();
            // The session keeps the name ID from the assertion even if the claim override below
            // changes the login name.
            request.getSession().setAttribute("saml.nameID", userName);
            request.getSession().setAttribute("saml.nameIDFormat", nameidFormat);
            String username = userName;

            logger.log(Level.INFO,MessageFormat.format("user {0} validated successfully using SAML response",PKISecurityUtil.getInstance().getMaskedContent(username)));

            Map<String, String> additionalClaims = ssoResponseValidator.getAdditionalClaims();

            // If the saml.attribute.nameId property names a claim that is present, its value
            // becomes the login name; for example property "mail" with claims {mail=u1} turns the
            // login name into u1, while a missing claim keeps the name ID.
            String claimAttributeFromSystemProperty = System.getProperty("saml.attribute.nameId");
            if (claimAttributeFromSystemProperty != null) {
                logger.log(java.util.logging.Level.INFO,"claimAttributeFromSystemProperty enabled");
                if (additionalClaims != null && additionalClaims.containsKey(claimAttributeFromSystemProperty)){
                    userName = username = additionalClaims.get(claimAttributeFromSystemProperty);
                    logger.log(Level.INFO,MessageFormat.format("user {0} validated successfully using SAML response with claimAttributeFromSystemProperty",PKISecurityUtil.getInstance().getMaskedContent(username)));
                }
            }

            Long userId = -1l;
            // The domain name is derived from the final login name, after any claim override, and
            // stored for the pages that follow.
            String userDomainName = ResourceUtils.getUserDomainName(username);
            request.getSession().setAttribute("user_domainname", userDomainName);
            userId = PersistenceHandler.getUserId(username);
            // Login proceeds only when a user is found with a positive ID and isCliUserExists
            // returns false for it; any other result falls through to the no-user failure path
            // below.
            if (userId != null && userId > 0 && !PMPAPIUtils.isCliUserExists(userId)) {
                // An inactive account is audited with its name and redirected to the error page
                // directly; the return skips the shared tail, so no REASON attribute is set for
                // this case.
                if (!UserUtils.isActiveUser(userId)) {
                    logger.log(Level.INFO,MessageFormat.format("User Account Locked for user {0}",PKISecurityUtil.getInstance().getMaskedContent(userName)));
                    request.getSession().setAttribute("UserLoginDisabled", "true");
                    request.getSession().setAttribute("SAMLAUTH", "failed");
                    request.getSession().setAttribute("SAMLAUTHFAILED", "true");
                    HashMap auditMap = new HashMap();
                    auditMap.put("userName", "system");
                    auditMap.put("operation", PKIOperations.AuditTypes.SAML_SSO);
                    auditMap.put("reason", "User Account Locked");
                    auditMap.put("key_params", userName);
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    response.sendRedirect("/pkilogin/loginerror.jsp");
                    return;
                }
                // These attributes are set before the two-factor check, so both the two-factor
                // include and the plain redirect find the SAML login recorded in the session.
                request.getSession().setAttribute("SAMLAUTH", "success");
                request.getSession().setAttribute("SAMLUserName", userName);
                request.getSession().setAttribute("PMP_AUTHRULE_NAME", "SAMLAuthenticator");
                request.getSession().setAttribute("saml", "true");
                request.getSession().setAttribute("j_username", userName);
                request.getSession().setAttribute("domainName", userDomainName);
                if (AuthUtil.isTwofactorLoginEnabled(userId)) {
                    redirect = "/two_factor_auth?samlsso=true";
                    // include, not forward, runs the two-factor page inside this response, so the
                    // code afterwards can read the TEMP_AUTH_TOKEN that page may have put in the
                    // session.
                    request.getRequestDispatcher(redirect).include(request, response);
                    String tempToken = (String) request.getSession().getAttribute("TEMP_AUTH_TOKEN");
                    if (tempToken != null) {
                        // The token is copied into an HttpOnly cookie valid for the whole
                        // application path; it is marked Secure only when the request itself
                        // arrived over HTTPS.
                        javax.servlet.http.Cookie tokenCookie = new javax.servlet.http.Cookie("TEMP_AUTH_TOKEN", tempToken);
                        tokenCookie.setSecure(request.isSecure());
                        tokenCookie.setHttpOnly(true);
                        tokenCookie.setPath("/");
                        response.addCookie(tokenCookie);
                    }
                    // Returning here skips the redirect to the authentication handler, leaving the
                    // included two-factor output as the response.
                    response.setContentType("text/html;charset=UTF-8");
                    return;
                }

                request.getSession().setAttribute("login_status", "success");
                try {
                    // AuthTokenUtil is loaded and called by reflection; if that fails the error is
                    // only logged and the redirect below still happens.
                    Class<?> authTokenUtil = Class.forName("com.adventnet.authentication.util.AuthTokenUtil");
                    authTokenUtil.getMethod("addTempToken", HttpServletRequest.class, HttpServletResponse.class)
                            .invoke(null, request, response);
                } catch (Exception ex) {
                    logger.log(java.util.logging.Level.SEVERE, "Failed to add temp token via reflection", ex);
                }
                response.sendRedirect(redirect);
                return;
            }

            // Reached when no eligible local user matches the name: REASON carries the name for
            // the error page, the attempt is audited, and the throw hands control to the shared
            // failure tail.
            request.getSession().setAttribute("SAMLAUTH", "failed");
            request.getSession().setAttribute("SAMLAUTHFAILED", "true");
            request.getSession().setAttribute("REASON", com.adventnet.i18n.I18N.getMsg("java.saml.no_user_withname", new Object[]{userName}));
            HashMap auditMap = new HashMap();
            auditMap.put("userName", "system");
            auditMap.put("operation", PKIOperations.AuditTypes.SAML_SSO);
            auditMap.put("reason", "java.saml.no_user_withname");
            auditMap.put("key_params", userName);
            AuditAPI.getInstance().populatePKIAudit(auditMap);

            throw new org.opensaml.security.SecurityException("No user with name " + username + " configured");

        } catch (MessageDecodingException mde) {
            logger.log(Level.SEVERE,mde.getMessage(),mde);
        } catch (org.opensaml.security.SecurityException se) {
            logger.log(Level.SEVERE,"SecurityException in SAML response validation",se);
        } catch (WSSecurityException ex) {
            logger.log(Level.SEVERE,"response validation failed",ex);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"response validation failed",e);
        }

        // Shared failure tail, run only after an exception: it marks the session as failed and
        // sends the browser to the error page.
        request.getSession().setAttribute("SAMLAUTH", "failed");
        request.getSession().setAttribute("SAMLAUTHFAILED", "true");
        response.sendRedirect("/pkilogin/loginerror.jsp");
    }

    /**
     * POST-binding login start: it generates the AuthnRequest, targets the configured endpoint,
     * signs the XML explicitly, saves the request state under a new RelayState, and writes the
     * Velocity-rendered form to the response.
     */
    public static void doAuthenticationPost(HttpServletRequest request, HttpServletResponse response, HttpSession currentSession, String gotoURL) throws IllegalArgumentException,
            org.opensaml.security.SecurityException, IllegalAccessException {

        Map map = SAMLUtil.getSAMLSSODetails();
        AuthnRequest authnRequest = null;
        
        authnRequest = SAMLUtil.generateAuthnRequest(map);
        

        MessageContext context = new MessageContext();
        context.setMessage(authnRequest);
        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        endpointContext.setEndpoint(SAMLUtil.getEndpoint(map));

        // Only an absent property or exactly "true" enables signing; the comparison is
        // case-sensitive, so "TRUE" or "yes" leaves the request unsigned.
        String isAuthnReqSigned = System.getProperty("saml.AuthnRequestSigned");
        if (isAuthnReqSigned == null || "true".equals(isAuthnReqSigned)) {	// Signs the SAML Authentication Request only if the saml.AuthnRequestSigned system property is set to 'true' or not set 
            // Signing uses the SAMLUtil credential with RSA-SHA256 and exclusive XML
            // canonicalization, held in the context where the signing step can find it.
            SecurityParametersContext securityCtx = context.getSubcontext(SecurityParametersContext.class, true);
            SignatureSigningParameters signingParams = new SignatureSigningParameters();
            signingParams.setSigningCredential(SAMLUtil.getSigningCredential());
            signingParams.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            signingParams.setSignatureCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            securityCtx.setSignatureSigningParameters(signingParams);
        }

        String targetAddress = ClientUtil.getRemoteIPAddress(request);
        // This path takes the identity provider address from the ISSUER entry, the same entry
        // service() uses when no state is found; the redirect path uses getIdPEntityID instead.
        String idpServiceAddress = (String) map.get("ISSUER");
        String issuerId = SAMLUtil.getSPEntityId();
        String samlRequestId = authnRequest.getID();
        String webAppContext = gotoURL; //Redirect URL
        String webAppDomain = null; //NA

        // The creation time is stored with the state; nothing in this class reads it.
        long createdAt = System.currentTimeMillis();
        RequestState requestState = new RequestState(targetAddress, idpServiceAddress, samlRequestId, issuerId, webAppContext, webAppDomain, createdAt);
        // The random ID is both the RelayState sent to the identity provider and the state manager
        // key; it is stored before encoding so the entry exists when the response comes back.
        String relayState = SAMLUtil.getSecureId();
        SAMLUtil.getSpStateManager().setRequestState(relayState, requestState);

        SAMLBindingContext bindingContext = context.getSubcontext(SAMLBindingContext.class, true);
        bindingContext.setRelayState(relayState);

        // A new engine is built on each call with a classpath loader so DEFAULT_TEMPLATE_ID can be
        // found; an init failure is only logged, and a later encode failure surfaces as the
        // SecurityException below.
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("UTF-8", "UTF-8");
        velocityEngine.setProperty("resource.loaders", "classpath");
        velocityEngine.setProperty("resource.loader.classpath.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        try {
            velocityEngine.init();
        } catch (Exception e1) {
            logger.log(Level.INFO,"Exception in init velocityEngine:",e1);
        }

        HTTPPostEncoder encoder = new HTTPPostEncoder();
        encoder.setHttpServletResponse(response);
        encoder.setMessageContext(context);
        encoder.setVelocityEngine(velocityEngine);
        encoder.setVelocityTemplateId(DEFAULT_TEMPLATE_ID);
        try {
            // HTTPPostEncoder does not sign: the request is signed with the parameters set above.
            SAMLMessageSecuritySupport.signMessage(context);
            // Signing happens before initialize and encode so the form carries the signed XML.
            encoder.initialize();
            encoder.encode();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in doAuthenticationPost",e);
            // Any encoding or signing failure reaches callers as a single SecurityException type,
            // with the cause attached.
            throw new org.opensaml.security.SecurityException("Exception in doAuthenticationPost", e);
        }

    }

    /**
     * Redirect-binding login start; it differs from the POST variant in keeping the request ID in
     * the session, taking the identity provider address from getIdPEntityID, and leaving signing
     * to the encoder.
     */
    public static void doAuthenticationRedirect(HttpServletRequest request, HttpServletResponse response, HttpSession currentSession, String gotoURL) throws IllegalArgumentException,org.opensaml.security.SecurityException, IllegalAccessException {

        Map map = SAMLUtil.getSAMLSSODetails();
        AuthnRequest authnRequest = null;
        
        authnRequest = SAMLUtil.generateAuthnRequest(map);
        
        // The request ID is kept in the session in addition to the state manager entry written
        // below.
        currentSession.setAttribute("AuthnRequestID",authnRequest.getID());

        MessageContext context = new MessageContext();
        context.setMessage(authnRequest);
        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
      endpointContext.setEndpoint(SAMLUtil.getEndpoint(map));
        // Signs the SAML Authentication Request only if the saml.AuthnRequestSigned system property is set to 'true' or not set
        String isAuthnReqSigned = System.getProperty("saml.AuthnRequestSigned");
        // Same rule as the POST variant: an absent property or exactly "true" enables signing.
        if (isAuthnReqSigned == null || "true".equals(isAuthnReqSigned)) {
            SecurityParametersContext securityCtx = context.getSubcontext(SecurityParametersContext.class, true);
            SignatureSigningParameters signingParams = new SignatureSigningParameters();
            signingParams.setSigningCredential(SAMLUtil.getSigningCredential());
            signingParams.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            signingParams.setSignatureCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            securityCtx.setSignatureSigningParameters(signingParams);
        }

        String targetAddress = ClientUtil.getRemoteIPAddress(request);
        String idpServiceAddress = SAMLUtil.getIdPEntityID(map);
        String issuerId = SAMLUtil.getSPEntityId();
        String samlRequestId = authnRequest.getID();
        String webAppContext = gotoURL; //Redirect URL
        String webAppDomain = null; //NA

        long createdAt = System.currentTimeMillis();
        RequestState requestState = new RequestState(targetAddress, idpServiceAddress, samlRequestId, issuerId, webAppContext, webAppDomain, createdAt);
        // As in the POST variant, the state is stored before encoding so the response's RelayState
        // can find it.
        String relayState = SAMLUtil.getSecureId();
        SAMLUtil.getSpStateManager().setRequestState(relayState, requestState);

        SAMLBindingContext bindingContext = context.getSubcontext(SAMLBindingContext.class, true);
        bindingContext.setRelayState(relayState);

        // HTTPRedirectDeflateEncoder deflates the request into a query string redirect and uses
        // any signing parameters in the context to sign that query string, so no explicit
        // signMessage call is made here.
        HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
        encoder.setHttpServletResponse(response);
        encoder.setMessageContext(context);
        try {
            encoder.initialize();
            encoder.encode();
        } catch (Exception e) {
            // Any failure is logged and rethrown wrapped, matching the POST variant.
            logger.log(Level.SEVERE,"Exception in doAuthenticationRedirect",e);
            throw new org.opensaml.security.SecurityException("Exception in doAuthenticationRedirect", e);
        }

    }

    /**
     * Sets an HTML content type and then runs the same handling as service.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        service(request, response);
    }

    @Override
    public void destroy() {
    }

}

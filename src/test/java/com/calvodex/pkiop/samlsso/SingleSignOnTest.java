/*
 * Exercises SAML single sign-on against a local identity provider over both bindings, rejection of
 * replayed and altered responses, the password login when SSO or two-factor is on, and the
 * forgotten-password mail. start fetches the IdP metadata into the home directory, registers it
 * through SAMLUtil and creates the local user ssouser over the REST API. After each test SSO is
 * switched off and the two-factor setting row deleted, so every test begins from plain password
 * login. Each simulated browser is an HttpClient with its own CookieManager, while requests to the
 * IdP use a fresh client without cookies.
 */
package com.calvodex.pkiop.samlsso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import saml.standin.SAMLIdentityProvider;

/** SAML single sign-on with the IdP stand-in, and the login filter in front of the password login. */
class SingleSignOnTest {
    static String base;
    static SAMLIdentityProvider idp;

    @BeforeAll
    static void start() throws Exception {
        base = TestHome.server();
        idp = new SAMLIdentityProvider(0);
        // The metadata is saved to a file first because saveMetadataProperties takes a path.
        Path metadata = TestHome.HOME.resolve("idp-metadata.xml");
        Files.writeString(metadata, send(HttpClient.newHttpClient(), idp.getMetadataUrl(), null).body());
        assertTrue(SAMLUtil.saveMetadataProperties(metadata.toString(), "ENABLED", "admin", "127.0.0.1"));
        // ssouser is the account the IdP asserts; its password is used by the password login and
        // two-factor tests.
        String user = "{\"operation\":{\"Details\":{\"USERNAME\":\"ssouser\",\"FIRSTNAME\":\"Sso\",\"LASTNAME\":\"User\",\"EMAIL\":\"sso@corp.test\",\"PASSWORD\":\"Xk9#mPq2vL7z\"}}}";
        HttpRequest create = HttpRequest.newBuilder(URI.create(base + "/restapi/json/v1/user")).header("AUTHTOKEN", "5F4D6B1E-0C3A-4E8B-9A27-31C6D2B9E704")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("INPUT_DATA=" + enc(user))).build();
        // The reply is not checked: the user only has to exist for the logins and mail below.
        HttpClient.newHttpClient().send(create, HttpResponse.BodyHandlers.ofString());
    }

    @AfterAll
    static void stop() {
        idp.stop();
    }

    @AfterEach
    void passwordLoginAgain() throws Exception {
        // Runs after every test so one test's SSO or two-factor state cannot change the next one's
        // login.
        SAMLUtil.updateSSOStatus("DISABLED", "admin", "127.0.0.1");
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Settings", "SETTINGNAME"), "TFA_ENABLED", QueryConstants.EQUAL));
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Takes a full URL because it serves both the application server and the IdP.
     */
    static HttpResponse<String> send(HttpClient client, String url, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String field(String html, String name) {
        // Reads the value of a hidden form input by name; the assertion fails with the whole HTML
        // if the field is missing.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), html);
        // Undoes the HTML escaping of the characters base64 and URLs carry, e.g. "abc&#x3d;"
        // becomes "abc=".
        return m.group(1).replace("&#x3a;", ":").replace("&#x2b;", "+").replace("&#x3d;", "=").replace("&#x2f;", "/").replace("&amp;", "&");
    }

    /**
     * Starts a login at the server for the client and gives the IdP's answer for the user: SAMLResponse, then RelayState.
     * A request of the POST binding must carry the signature of the server's key.
     */
    static String[] signedResponse(HttpClient client, String user) throws Exception {
        // A 302 means the server uses the redirect binding; otherwise the page is an auto-post
        // form carrying SAMLRequest and RelayState.
        HttpResponse<String> start = send(client, base + "/AuthenticationHandler?sso=true", null);
        if (start.statusCode() != 302) {
            // For the POST binding the request is decoded and unmarshalled, and validate throws
            // unless its signature checks against the server's signing credential.
            SignableXMLObject request = (SignableXMLObject) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(Base64.getDecoder().decode(field(start.body(), "SAMLRequest"))));
            SignatureValidator.validate(request.getSignature(), SAMLUtil.getSigningCredential());
        }
        // Redirect binding: the Location URL is followed with the user appended; POST binding: the
        // form goes to the IdP's /sso path derived from its metadata URL. The user parameter picks
        // whom the IdP asserts.
        HttpResponse<String> answer = start.statusCode() == 302
                ? send(HttpClient.newHttpClient(), start.headers().firstValue("Location").get() + "&user=" + user, null)
                : send(HttpClient.newHttpClient(), idp.getMetadataUrl().replace("/metadata", "/sso"),
                        "SAMLRequest=" + enc(field(start.body(), "SAMLRequest")) + "&RelayState=" + enc(field(start.body(), "RelayState")) + "&user=" + user);
        // Both bindings answer with a form holding SAMLResponse and RelayState.
        return new String[]{field(answer.body(), "SAMLResponse"), field(answer.body(), "RelayState")};
    }

    static HttpResponse<String> consume(HttpClient client, String[] response) throws Exception {
        // Posts the IdP's answer to the service provider's /saml2 endpoint in the given client's
        // session.
        return send(client, base + "/saml2", "SAMLResponse=" + enc(response[0]) + "&RelayState=" + enc(response[1]));
    }

    static String altered(String response, String from, String to) {
        String xml = new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8);
        // Asserts the text is there so a replacement that changes nothing cannot pass.
        assertTrue(xml.contains(from));
        return Base64.getEncoder().encodeToString(xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void idpSignedLoginsByPostAndRedirectAndRefusedTamperedOnes() throws Exception {
        String sp = SAMLUtil.createSPMetaData();
        // The SP metadata must carry the entity id, the /saml2 endpoint and a certificate.
        assertTrue(sp.contains("entityID=\"" + SAMLUtil.getSPEntityId() + "\"") && sp.contains("/saml2") && sp.contains("X509Certificate"), sp);
        assertTrue(SAMLUtil.updateSSOStatus("ENABLED", "admin", "127.0.0.1"));
        Row sso = PersistenceHandler.getObjects("Ptrx_SSOAuth", "AUTH_TYPE", "SAML").getFirstRow("Ptrx_SSOAuth");
        for (String protocol : new String[]{"POST", "REDIRECT"}) {
            // Switches only the binding, keeping issuer and login and logout URLs from the stored
            // SAML row.
            SAMLUtil.updateSAMLSSODtails((String) sso.get("ISSUER"), (String) sso.get("LOGIN_URL"), protocol, (String) sso.get("LOGOUT_URL"), true, "admin", "127.0.0.1");
            HttpClient browser = client();
            String[] response = signedResponse(browser, "ssouser");
            HttpResponse<String> accepted = consume(browser, response);
            // A valid response redirects to the SSO completion of the authentication handler.
            assertEquals("/AuthenticationHandler?samlsso=true", accepted.headers().firstValue("Location").orElse(null), protocol);
            assertEquals("ssouser", new JSONObject(send(browser, base + "/AuthenticationHandler?samlsso=true", null).body()).getString("loginName"));
            assertEquals(200, send(browser, base + "/view/SecuritySettings", null).statusCode());
            // Replaying the same response from another client is refused.
            assertEquals("/pkilogin/loginerror.jsp", consume(client(), response).headers().firstValue("Location").orElse(null));
            HttpResponse<String> logout = send(browser, base + "/AuthenticationHandler?logout=true", null);
            // Logout hands over to the IdP's /slo endpoint, and the session no longer reaches
            // protected views.
            assertTrue(logout.headers().firstValue("Location").orElse("").endsWith("/slo"));
            assertEquals(401, send(browser, base + "/view/SecuritySettings", null).statusCode());
        }
        HttpClient forger = client();
        String[] response = signedResponse(forger, "ssouser");
        // Changing the asserted name breaks the signature over the response, so it must be
        // refused.
        response[0] = altered(response[0], ">ssouser<", ">admin<");
        assertEquals("/pkilogin/loginerror.jsp", consume(forger, response).headers().firstValue("Location").orElse(null));
        response = signedResponse(forger, "ssouser");
        String xml = new String(Base64.getDecoder().decode(response[0]), StandardCharsets.UTF_8);
        // Finds the first character of the signature value, skipping any whitespace after the tag.
        int at = xml.indexOf("SignatureValue>") + "SignatureValue>".length();
        while (Character.isWhitespace(xml.charAt(at))) {
            at++;
        }
        // Flips that character between A and B, keeping valid base64 but a wrong signature.
        xml = xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1);
        response[0] = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals("/pkilogin/loginerror.jsp", consume(forger, response).headers().firstValue("Location").orElse(null));
        // Neither forged response leaves a session in the forger's client.
        assertEquals(401, send(forger, base + "/view/SecuritySettings", null).statusCode());
    }

    @Test
    void passwordLoginsAreRefusedUnderSsoAndSentToTheSecondFactor() throws Exception {
        String form = "j_username=ssouser&j_password=" + enc("Xk9#mPq2vL7z");
        assertTrue(SAMLUtil.updateSSOStatus("ENABLED", "admin", "127.0.0.1"));
        // With SSO on, a correct password login is refused with 401.
        assertEquals(401, send(client(), base + "/AuthenticationHandler", form).statusCode());
        Path conf = TestHome.HOME.resolve("conf/system_properties.conf");
        String original = Files.readString(conf);
        try {
            // The property allows local login under SSO; the file is restored in finally so later
            // tests see the original settings.
            Files.writeString(conf, original + "\nkmp.saml.allow.local.login=true\n");
            assertEquals(200, send(client(), base + "/AuthenticationHandler", form).statusCode());
        } finally {
            Files.writeString(conf, original);
        }
        SAMLUtil.updateSSOStatus("DISABLED", "admin", "127.0.0.1");

        // Turns on two-factor by adding the TFA_ENABLED setting row, which the after-each hook
        // deletes.
        Row tfa = new Row("Ptrx_Settings");
        tfa.set("SETTINGNAME", "TFA_ENABLED");
        tfa.set("SETTINGVALUE", "true");
        DataObject dobj = PersistenceHandler.getNewDO();
        dobj.addRow(tfa);
        PersistenceHandler.update(dobj);
        HttpClient browser = client();
        HttpResponse<String> first = send(browser, base + "/AuthenticationHandler", form);
        // A correct password now only reaches the second factor: the reply asks for it and sets a
        // temporary token cookie, but no full session.
        assertEquals("secondfactor", new JSONObject(first.body()).getString("status"));
        assertTrue(first.headers().allValues("Set-Cookie").toString().contains("TEMP_AUTH_TOKEN"));
        assertEquals(401, send(browser, base + "/view/SecuritySettings", null).statusCode());
    }

    @Test
    void forgottenPasswordsAreMailedToTheUsersOwnAddressOnly() throws Exception {
        com.icegreen.greenmail.util.GreenMail mail = TestHome.mail();
        // Counts earlier mail so the checks see only what this test sends.
        int before = mail.getReceivedMessages().length;
        assertTrue(send(client(), base + "/ForgotPassword", "USERNAME=ssouser&EMAIL=SSO%40corp.test").body().contains("window[\"ForgotPasswordResult\"] = true"));
        assertEquals(before + 1, mail.getReceivedMessages().length);
        // The reset link is accepted with its ampersand escaped or not.
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.getReceivedMessages()[before]).contains("TYPE=LocalAuth&amp;KEY=")
                || com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.getReceivedMessages()[before]).contains("TYPE=LocalAuth&KEY="));
        assertTrue(PersistenceHandler.getObjects("Ptrx_ForgotPasswordDetails", "USERID", PersistenceHandler.getUserId("ssouser")).containsTable("Ptrx_ForgotPasswordDetails"));
        // Another address, a bare name and an unknown user all report false.
        for (String wrong : new String[]{"USERNAME=ssouser&EMAIL=other%40corp.test", "USERNAME=ssouser&EMAIL=sso", "USERNAME=nobody&EMAIL=sso%40corp.test"}) {
            assertTrue(send(client(), base + "/ForgotPassword", wrong).body().contains("window[\"ForgotPasswordResult\"] = false"), wrong);
        }
        // None of the refused requests sent mail.
        assertEquals(before + 1, mail.getReceivedMessages().length);
    }
}

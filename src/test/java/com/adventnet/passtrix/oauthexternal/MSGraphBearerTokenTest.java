/*
 * Tests the Microsoft mail app's OAuth flow from start to end against a local AzureADTokenEndpoint
 * that issues authorization codes and tokens. Each test reads a code from the endpoint's authorize
 * redirect with signIn and trades it through MSGraphBearerToken, then checks the tokens it stores,
 * when it refreshes them and which errors it raises. The tests share database state: proxy
 * settings are wiped before each test and after the proxy test, and the MicrosoftEO app is
 * switched off after each test. The last test drives the whole sign-in through the running server
 * with a browser-like client and sends mail that authenticates with the stored access token.
 */
package com.adventnet.passtrix.oauthexternal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import azuread.standin.AzureADTokenEndpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.azuread.MSAzureADApp;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.proxy.ProxyHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MSGraphBearerTokenTest {
    private static final String REDIRECT = "https://localhost:7272/oauth/callback";

    @BeforeEach
    void directConnection() throws Exception {
        TestHome.init();
        // A NOT_EQUAL criterion against null matches every row with a PROXYID, so all stored proxy
        // settings go and every test starts on a direct connection.
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_ProxySettings", "PROXYID"), null, QueryConstants.NOT_EQUAL));
    }

    /** The server's mail goes through the Microsoft mail app only in the test that signs it in. */
    @AfterEach
    void mailWithoutTheApp() throws Exception {
        // The first test asserts that exchanging a code sets the app's STATUS to true, so the
        // status is reset here to keep later tests from inheriting it.
        OAuthAppUtils.updateOAuthAppDetailsStatus(OAuthAppUtils.getAppIdFromName("MicrosoftEO"), false);
    }

    /** The user's sign-in: the code that the sign-in page hands to the redirect URL. */
    private static String signIn(AzureADTokenEndpoint endpoint) throws Exception {
        // Only client_id and redirect_uri are sent, and both must match what the endpoint and
        // mailToken were built with.
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint.getBaseURL() + "/tenant1/oauth2/v2.0/authorize?client_id=client1&redirect_uri="
                + URLEncoder.encode(REDIRECT, StandardCharsets.UTF_8)).openConnection();
        // The code is read from the redirect itself rather than followed, because the redirect URL
        // points at a callback that nothing in this test serves.
        c.setInstanceFollowRedirects(false);
        // Reading a header is what opens the connection and sends the request.
        String location = c.getHeaderField("Location");
        // Everything after "code=" is kept, with 5 being the length of "code=", so this assumes
        // the code is the last parameter of the Location URL.
        return URLDecoder.decode(location.substring(location.indexOf("code=") + 5), StandardCharsets.UTF_8);
    }

    private static MSGraphBearerToken mailToken(AzureADTokenEndpoint endpoint) throws Exception {
        // The token object is built only after the property points at the endpoint's base URL,
        // because every test expects its token traffic to reach that endpoint.
        System.setProperty("azure.login.url", endpoint.getBaseURL());
        // offline_access is the scope that asks for a refresh token alongside the access token,
        // and the refresh tests depend on getting one.
        return new MSGraphBearerToken(new String[]{"offline_access", "https://outlook.office.com/SMTP.Send"},
                new MSAzureADApp("MicrosoftEO", "tenant1", "client1", "secret1", REDIRECT));
    }

    private static String stored(String tokenName) throws Exception {
        // Reads the token value that is stored under tokenName for the MicrosoftEO app, so the
        // tests can compare it with what the endpoint returned.
        return OAuthAppUtils.getTokenDetails(OAuthAppUtils.getAppIdFromName("MicrosoftEO"), tokenName).getTokenValue();
    }

    @Test
    void aCodeGivesTokensThatAreStoredAndRefreshedNearExpiry() throws Exception {
        // Access tokens live 240 s and refresh tokens 3600 s, so a refresh is due at once but is
        // allowed to succeed.
        try (AzureADTokenEndpoint endpoint = new AzureADTokenEndpoint(0, "tenant1", "client1", "secret1", 240, 3600)) {
            MSGraphBearerToken token = mailToken(endpoint);
            // The grant type passed is authorization_code, so the code from signIn is traded
            // directly for an access token and a refresh token.
            JSONObject json = token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(signIn(endpoint), "authorization_code"));
            assertEquals("success", json.getString("status"));
            assertEquals(json.getString("access_token"), stored("access_token"));
            assertEquals(json.getString("refresh_token"), stored("refresh_token"));
            assertEquals(true, PersistenceHandler.getObjects("Ptrx_IntegAppDetails", "APPNAME", "MicrosoftEO").getFirstValue("Ptrx_IntegAppDetails", "STATUS"));
            // 240 s of life is within the 5 minutes before expiry, so the next use refreshes.
            String refreshed = token.getAccessToken().getTokenValue();
            // A new value shows that getAccessToken went to the endpoint with the refresh token
            // instead of returning the access token it already had.
            assertNotEquals(json.getString("access_token"), refreshed);
            assertEquals(refreshed, stored("access_token"));
        }
    }

    @Test
    void anExpiredRefreshTokenOrAUsedCodeIsRefused() throws Exception {
        // The refresh-token lifetime here is 0, so the refresh that the 240 s access token
        // triggers right away must fail.
        try (AzureADTokenEndpoint endpoint = new AzureADTokenEndpoint(0, "tenant1", "client1", "secret1", 240, 0)) {
            MSGraphBearerToken token = mailToken(endpoint);
            String code = signIn(endpoint);
            token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(code, "authorization_code"));
            // The endpoint's error code must come through in the exception message rather than as
            // an empty or null result.
            assertTrue(assertThrows(Exception.class, token::getAccessToken).getMessage().contains("invalid_grant"));
            // The code was already spent by the exchange above, so a second exchange with it must
            // be refused as well.
            assertTrue(assertThrows(Exception.class, () -> token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(code, "authorization_code"))).getMessage().contains("invalid_grant"));
        }
    }

    @Test
    void tokenRequestsGoThroughTheStoredProxyWithItsCredentials() throws Exception {
        AtomicInteger proxied = new AtomicInteger();
        // The exact Basic header the proxy accepts, built from the stored user name and the
        // unencrypted password including its space, so a request with any other proxy credentials
        // is counted out.
        String credentials = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxy secret".getBytes(StandardCharsets.UTF_8));
        Server proxy = new Server();
        // No port is set on the connector, so Jetty binds a free one, and getLocalPort reports it
        // after start.
        ServerConnector connector = new ServerConnector(proxy);
        connector.setHost("localhost");
        proxy.addConnector(connector);
        // The wrapper lets through only requests that carry the expected Proxy-Authorization
        // header and answers all others with 407, so proxied counts only requests that passed
        // authentication.
        proxy.setHandler(new Handler.Wrapper(new ProxyHandler.Forward()) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                if (credentials.equals(request.getHeaders().get("Proxy-Authorization"))) {
                    proxied.incrementAndGet();
                    return super.handle(request, response, callback);
                }
                Response.writeError(request, response, callback, 407);
                return true;
            }
        });
        proxy.start();
        try (AzureADTokenEndpoint endpoint = new AzureADTokenEndpoint(0, "tenant1", "client1", "secret1", 3600, 3600)) {
            DataObject dobj = PersistenceHandler.getNewDO();
            Row row = new Row("Ptrx_ProxySettings");
            row.set("DIRECT_CONNECTION", false);
            row.set("PROXY_SERVER", "localhost");
            row.set("PROXY_PORT", connector.getLocalPort());
            row.set("USERNAME", "proxyuser");
            // The password is stored encrypted, so the token code has to decrypt it before it can
            // build the header checked above.
            row.set("PASSWORD", PMPAPI.getInstance().getPMPED().encryptPassword("proxy secret", null));
            dobj.addRow(row);
            PersistenceHandler.update(dobj);
            MSGraphBearerToken token = mailToken(endpoint);
            assertEquals("success", token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(signIn(endpoint), "authorization_code")).getString("status"));
            // Exactly one request is counted because signIn opens its own connection and never
            // uses the stored proxy, so only the code exchange went through the proxy.
            assertEquals(1, proxied.get());

            // A free port has nothing listening on it, so a request sent there fails with a
            // refused connection.
            row.set("PROXY_PORT", TestHome.freePort());
            dobj.updateRow(row);
            PersistenceHandler.update(dobj);
            // The same token object is reused, so a refused connection shows that the proxy
            // settings are read again for each request instead of when the object is built.
            assertTrue(assertThrows(Exception.class, () -> token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(signIn(endpoint), "authorization_code")))
                    .getMessage().contains("Connection refused"));
        } finally {
            proxy.stop();
            // Deletes the proxy row added above, so later tests connect directly again.
            directConnection();
        }
    }

    @Test
    void theServerSignsTheMailAppInAndSendsItsMailWithTheAppsToken() throws Exception {
        String base = TestHome.server();
        com.icegreen.greenmail.util.GreenMail mail = TestHome.mail();
        try (AzureADTokenEndpoint endpoint = new AzureADTokenEndpoint(0, "tenant1", "client1", "secret1", 3600, 3600)) {
            System.setProperty("azure.login.url", endpoint.getBaseURL());
            // the administrator's browser: before the app is stored there is nothing to sign in to
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.ALWAYS).build();
            browser.send(HttpRequest.newBuilder(URI.create(base + "/AuthenticationHandler")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> noApp = browser.send(HttpRequest.newBuilder(URI.create(base + "/oauth/microsoft")).build(), HttpResponse.BodyHandlers.ofString());
            // The body is also passed as the failure message, so a failed assertion shows what the
            // server actually returned.
            assertEquals("No Microsoft mail app is configured.", new JSONObject(noApp.body()).getString("error"), noApp.body());
            DataObject dobj = PersistenceHandler.getNewDO();
            // The app row uses the same tenant, client and secret as the endpoint, which lets the
            // endpoint accept the server's code exchange.
            Row app = new Row("Ptrx_MailOAuthApp");
            app.set("APPID", OAuthAppUtils.getAppIdFromName("MicrosoftEO"));
            app.set("TENANTID", "tenant1");
            app.set("CLIENTID", "client1");
            app.set("CLIENTSECRET", "secret1");
            dobj.addRow(app);
            PersistenceHandler.update(dobj);
            // the server sends the browser to the sign-in, which sends it back with the code
            HttpResponse<String> signedIn = browser.send(HttpRequest.newBuilder(URI.create(base + "/oauth/microsoft")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("success", new JSONObject(signedIn.body()).getString("status"), signedIn.body());

            // the mailbox logs in with the stored access token only
            mail.setUser("security@localhost", "security@localhost", stored("access_token"));
            int before = mail.getReceivedMessages().length;
            assertTrue(ClientUtil.sendMail(new String[]{"ann@corp.test"}, "Signed in", "body", null, "text/plain"));
            assertEquals(before + 1, mail.getReceivedMessages().length);
            mail.setUser("security@localhost", "security@localhost", "another token");
            // With a different password expected, the same send must now fail, which shows the
            // token itself is what authenticates and not some fixed credential.
            assertEquals(false, ClientUtil.sendMail(new String[]{"ann@corp.test"}, "Refused", "body", null, "text/plain"));
        }
    }
}

/*
 * Obtains and renews Microsoft identity platform OAuth tokens for an Azure AD app by form-posting
 * to the tenant's v2.0 token endpoint. The constructor loads the access and refresh tokens last
 * stored for the app. getAccessToken calls refreshAccessToken once the cached access token has 300
 * seconds or less left, and getAccessTokenFromCode performs the first code exchange. Both network
 * paths parse the JSON reply, rebuild both TokenDetails through getTokenDetailsFromJSON and
 * persist them through OAuthAppUtils, so the in-memory fields and the stored tokens are replaced
 * together.
 */
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.azuread.MSAzureADApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSGraphBearerToken implements OAuthBearerToken<MSGraphAuthCodeDetails, JSONObject, Void, JSONObject> {

    private TokenDetails accessToken;
    private TokenDetails refreshToken;
    private String scope;
    private MSAzureADApp msAzureADApp;
    private String azure_oauthURL;
    static final String AUTHORIZE_ENDPOINT = "authorize";
    static final String TOKEN_ENDPOINT = "token";
    private static final Logger LOGGER = Logger.getLogger(MSGraphBearerToken.class.getName());

    public MSGraphBearerToken(String[] scopes, MSAzureADApp msAzureADApp) throws Exception{
        this.msAzureADApp = msAzureADApp;
        // The azure.login.url system property overrides the host. With the property unset and
        // tenant ID T, the default host is followed by /T/oauth2/v2.0/token.
        this.azure_oauthURL=System.getProperty("azure.login.url", "https://login.microsoftonline.com")+"/"+msAzureADApp.getTenantId()+"/oauth2/v2.0/token"; //Note: common for first time (not refresh_token) and for refreshToken or used in any flow involving acquiring access_token
        // Scopes are joined with single spaces, so {"a","b"} becomes "a b", which is the form in
        // which the scope parameter is posted.
        this.scope = String.join(" ", scopes);

        // Both tokens are read from storage under the app ID looked up by app name. getAccessToken
        // and refreshAccessToken dereference accessToken, so a null result here would make them
        // throw NullPointerException.
        this.accessToken = OAuthAppUtils.getTokenDetails(OAuthAppUtils.getAppIdFromName(msAzureADApp.getAppName()),"access_token");
        this.refreshToken = OAuthAppUtils.getTokenDetails(OAuthAppUtils.getAppIdFromName(msAzureADApp.getAppName()),"refresh_token");
    }


    /**
     * Refreshes first when the cached token has 300 seconds or less left. A non-expiring token,
     * one whose tokenLife is zero or less, is returned unchanged.
     */
    public TokenDetails getAccessToken() throws Exception {
        if(this.accessToken.shouldRefresh())    this.refreshAccessToken(null);
        return this.accessToken;
    }

    public String getScope(){
        return this.scope;
    }

    public MSAzureADApp getAppDetails(){
        return this.msAzureADApp;
    }

    /**
     * Exchanges an authorization code for tokens. On HTTP 200 the returned JSON holds the server's
     * fields plus responseCode and status=success. On any failure a new Exception carrying the
     * original message is thrown.
     */
    public JSONObject getAccessTokenFromCode(final MSGraphAuthCodeDetails authCode) throws Exception {
        JSONObject OAuthTokenJson = new JSONObject();
        try {
            URL url = new URL(azure_oauthURL);

            // LinkedHashMap keeps insertion order, so the parameters appear in the body in the
            // order they are put.
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("grant_type", authCode.getGrantType());
            params.put("client_id", msAzureADApp.getClientId());
            params.put("client_secret", msAzureADApp.getClientSecret());
            params.put("redirect_uri", msAzureADApp.getRedirectURL());
            params.put("code", authCode.getAuthCodeValue());
            params.put("scope", scope);
            // Builds an x-www-form-urlencoded body: each key and value is URL-encoded as UTF-8 and
            // the pairs are joined with '&', as in grant_type=X&client_id=Y&...
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            final HttpURLConnection conn = ProxyServerUtil.getHTTPURLConnection(url);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the UTF-8 byte count, not the character count, so it matches the
            // bytes written below.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);
            int reponseCode = conn.getResponseCode();
            BufferedReader inReader;
            // Non-200 replies are read from the error stream, and their JSON body becomes the
            // exception message below.
            if (reponseCode != HttpURLConnection.HTTP_OK) {
                inReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                inReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }

            // Reads the whole reply one character at a time until read returns -1 at end of
            // stream.
            int character = -1;
            final StringBuilder stringBuilder = new StringBuilder();
            while ((character = inReader.read()) >= 0) {
                stringBuilder.append((char) character);
            }
            final String response = stringBuilder.toString();

            // A body that is not JSON makes this constructor throw, which sends control to the
            // catch block like any other failure.
            OAuthTokenJson = new JSONObject(response);
            if (reponseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception(OAuthTokenJson.toString());
            }
            OAuthTokenJson.put("responseCode", reponseCode);
            OAuthTokenJson.put("status", "success");

            // The app ID is looked up by the fixed name MicrosoftEO, not by the msAzureADApp name
            // the constructor uses.
            Long appId = (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegAppDetails", "APPNAME", "MicrosoftEO", 0, "APPID");
            // Fields are replaced before storage is attempted. getTokenDetailsFromJSON throws if
            // the reply lacks refresh_token or expires_in, and by then accessToken has already
            // been replaced.
            this.accessToken = getTokenDetailsFromJSON(OAuthTokenJson,"access_token",appId);
            this.refreshToken = getTokenDetailsFromJSON(OAuthTokenJson,"refresh_token",appId);

            boolean accessTokenStored = OAuthAppUtils.storeTokenDetails(this.accessToken);
            boolean refreshTokenStored = OAuthAppUtils.storeTokenDetails(this.refreshToken);

            // The app status is set to true only when both tokens were stored.
            if(accessTokenStored && refreshTokenStored){
                OAuthAppUtils.updateOAuthAppDetailsStatus(appId,true);
            }else{
                OAuthAppUtils.updateOAuthAppDetailsStatus(appId,false);
            }

        } catch (final Exception e) {
            OAuthTokenJson.put("status", "failed");
            if (e.toString().contains("UnknownHostException")) {
                OAuthTokenJson.put("error", "Could not establish connection with Azure. Please check your network settings.");
            } else {
                OAuthTokenJson.put("error", e.getLocalizedMessage());
                LOGGER.severe("Check Mail Server Settings for Exchange Online");
            }
            // The rethrown Exception keeps only the message, not the original exception type.
            throw new Exception(e.getMessage());
        }
        return OAuthTokenJson;
    }

    /**
     * Both token types take their life from the same expires_in field. startTime is the local time
     * of parsing, so with expires_in 3600 the computed expiry is 3600 seconds after this call, not
     * after the server issued the token.
     */
    public TokenDetails getTokenDetailsFromJSON(JSONObject responseObject, String tokenType, Long appId) throws Exception{
        TokenDetails tokenDetails = new TokenDetails();
        tokenDetails.setAppId(appId);
        tokenDetails.setTokenName(tokenType);
        tokenDetails.setStartTime(LocalDateTime.now());
        tokenDetails.setTokenValue(responseObject.getString(tokenType));
        tokenDetails.setTokenLife(responseObject.getLong("expires_in"));

        return tokenDetails;
    }

    /**
     * Synchronized so that concurrent getAccessToken callers do not both post a refresh. The
     * second caller re-checks shouldRefresh inside the lock and returns null once the first caller
     * has replaced accessToken. The argument is ignored.
     */
    public synchronized JSONObject refreshAccessToken(final Void refreshInput) throws Exception {
        JSONObject  OAuthTokenJson = new JSONObject();
        if(!this.accessToken.shouldRefresh())  return null;
        try {
            Long appId = (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegAppDetails", "APPNAME", "MicrosoftEO", 0, "APPID");
            URL url = new URL(azure_oauthURL);

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("grant_type", "refresh_token");
            params.put("client_id", msAzureADApp.getClientId());
            params.put("client_secret", msAzureADApp.getClientSecret());
            params.put("scope", scope);
            // The refresh token sent is re-read from storage for this app ID rather than taken
            // from the refreshToken field.
            params.put("refresh_token",OAuthAppUtils.getTokenDetails(appId,"refresh_token").getTokenValue());
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            final HttpURLConnection conn = ProxyServerUtil.getHTTPURLConnection(url);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);
            int reponseCode = conn.getResponseCode();

            BufferedReader inReader;
            if (reponseCode != HttpURLConnection.HTTP_OK) {
                inReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                inReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }

            int character = -1;
            final StringBuilder stringBuilder = new StringBuilder();
            while ((character = inReader.read()) >= 0) {
                stringBuilder.append((char) character);
            }
            final String response = stringBuilder.toString();

            OAuthTokenJson = new JSONObject(response);
            if (reponseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception(OAuthTokenJson.toString());
            }
            OAuthTokenJson.put("responseCode", reponseCode);
            OAuthTokenJson.put("status", "success");


            this.accessToken = getTokenDetailsFromJSON(OAuthTokenJson,"access_token",appId);
            this.refreshToken = getTokenDetailsFromJSON(OAuthTokenJson,"refresh_token",appId);

            // Unlike the code exchange, the storage results are ignored here and the app status is
            // not updated.
            OAuthAppUtils.storeTokenDetails(this.accessToken);
            OAuthAppUtils.storeTokenDetails(this.refreshToken);

        } catch (final Exception e) {
            OAuthTokenJson.put("status", "failed");
            if (e.toString().contains("UnknownHostException")) {
                OAuthTokenJson.put("error", "Could not establish connection with Azure. Please check your network settings.");
            } else {
                OAuthTokenJson.put("error", e.getLocalizedMessage());
                LOGGER.severe("Check Mail Server Settings for Exchange Online");
            }
            throw new Exception(e.getMessage());
        }
        return OAuthTokenJson;
    }
}

/*
 * Runs both legs of the OAuth authorization-code flow for the Microsoft Graph mail app in one GET
 * handler. A request with neither a code nor an error is redirected to the Azure AD authorize
 * endpoint after a random state is stored in the session. The callback must return that state
 * before its code is handed to MSGraphBearerToken. Every other outcome, including an error from
 * Azure, is answered with a JSON status.
 */
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.passtrix.azuread.MSAzureADApp;
import com.adventnet.passtrix.client.util.MailProviderUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The sign-in of the Microsoft mail app (Exchange Online) and its redirect URL: without a code it
 * sends the browser to the app's Azure AD sign-in, which sends it back here with the authorization
 * code; MSGraphBearerToken exchanges the code for the tokens that the server's mail is sent with.
 */
public class MSGraphAuthCodeServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            // The token handler is looked up from the full request URL, before either branch uses
            // it.
            MSGraphBearerToken token = MailProviderUtils.getMailToken(request.getRequestURL().toString());
            String code = request.getParameter("code");
            if (code == null && request.getParameter("error") == null) {
                MSAzureADApp app = token.getAppDetails();
                String state = UUID.randomUUID().toString();
                // The state ties the callback to this browser session and is kept there until the
                // callback checks it.
                request.getSession(true).setAttribute("msgraph.oauth.state", state);
                // The azure.login.url system property can replace the sign-in host, and each query
                // value is URL-encoded.
                response.sendRedirect(System.getProperty("azure.login.url", "https://login.microsoftonline.com") + "/" + app.getTenantId() + "/oauth2/v2.0/"
                        + MSGraphBearerToken.AUTHORIZE_ENDPOINT + "?response_type=code&client_id=" + URLEncoder.encode(app.getClientId(), StandardCharsets.UTF_8)
                        + "&redirect_uri=" + URLEncoder.encode(app.getRedirectURL(), StandardCharsets.UTF_8) + "&scope=" + URLEncoder.encode(token.getScope(), StandardCharsets.UTF_8)
                        + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
                return;
            }
            if (code == null) {
                // Azure sends error and error_description in place of a code when sign-in fails or
                // is refused.
                throw new Exception(request.getParameter("error") + ": " + request.getParameter("error_description"));
            }
            HttpSession session = request.getSession(false);
            Object expectedState = session == null ? null : session.getAttribute("msgraph.oauth.state");
            if (session != null) {
                // The state is removed before it is compared, so each state works once and a
                // repeated callback fails.
                session.removeAttribute("msgraph.oauth.state");
            }
            // A missing session, a missing state or a different state ends with 400 before the
            // code is exchanged.
            if (expectedState == null || !expectedState.equals(request.getParameter("state"))) {
                throw new Exception("The state parameter does not match the sign-in request");
            }
            answer.put("status", token.getAccessTokenFromCode(new MSGraphAuthCodeDetails(code, "authorization_code")).get("status"));
        } catch (Exception e) {
            // Any exception in either branch becomes a 400 answer that carries the exception's
            // message.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            answer.put("status", "failed").put("error", e.getMessage());
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(answer);
    }
}

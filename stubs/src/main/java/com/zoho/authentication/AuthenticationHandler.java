/*
 * Stand-in for the maker's authentication framework: its login endpoint, /AuthenticationHandler.
 * A POST of j_username and j_password logs the user in when the hash that the auth handler named
 * by the "authHandler" parameter makes of the password and the stored salt equals the stored
 * password (AaaPassword) of an active user. Failed logins are counted per address
 * (PMPCaptchaUtil); from "captchaAttempts" failures on, a login must first pass the captcha: the
 * refused answer carries a captchaID and its captcha challenge, to be sent back as hidCaptchaID
 * and inCaptchaChars. At /two_factor_auth (where the login filter sends users with a second
 * factor) a good password gives the session a temporary token and asks for the second factor,
 * which this stand-in does not check. A GET with samlsso=true logs in the user whose SAML login
 * SAMLServlet accepted, with sso=true it starts the SAML login (SAMLServlet, by the IdP's
 * binding), and with logout=true it ends the session (and, after a SAML login, goes on to the
 * IdP's logout URL).
 */
package com.zoho.authentication;

import com.adventnet.authentication.util.AuthTokenUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PMPCaptchaService;
import com.adventnet.passtrix.PMPCaptchaUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.Row;
import com.calvodex.pkiop.samlsso.SAMLServlet;
import com.calvodex.pkiop.samlsso.SAMLUtil;

import java.io.IOException;
import java.util.UUID;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AuthenticationHandler extends HttpServlet {
    /** The session attributes of a logged-in user. */
    public static final String USER_ID = "USER_ID";
    public static final String LOGIN_NAME = "LOGIN_NAME";
    private DefaultAuthHandler authHandler;
    private long captchaAttempts;

    @Override
    public void init() throws ServletException {
        try {
            authHandler = (DefaultAuthHandler) Class.forName(getInitParameter("authHandler")).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        captchaAttempts = Long.parseLong(getInitParameter("captchaAttempts"));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String loginName = request.getParameter("j_username");
        String ipAddress = ClientUtil.getRemoteIPAddress(request);
        JSONObject answer = new JSONObject();
        try {
            Long attempts = PMPCaptchaUtil.getNoOfAttempt(ipAddress);
            if (attempts != null && attempts >= captchaAttempts) {
                PMPCaptchaUtil.doCaptchaRelatedStuffs(PMPCaptchaUtil.validateCaptcha(request, response), request, loginName);
            }
            Long userId = authenticate(loginName, request.getParameter("j_password"));
            if (userId == null) {
                attempts = PMPCaptchaUtil.getNoOfAttempt(ipAddress);
                if (attempts == null) {
                    PMPCaptchaUtil.addIPAddress(ipAddress);
                } else {
                    PMPCaptchaUtil.updateNoOfAttempt(ipAddress, attempts + 1);
                }
                throw new LoginException(I18N.getMsg("jsp.login.invalid_login"));
            }
            PMPCaptchaUtil.removeIPAddress(ipAddress);
            if ("/two_factor_auth".equals(request.getServletPath())) {
                AuthTokenUtil.addTempToken(request, response);
                request.getSession().setAttribute("2FactorPrincipal", loginName);
                answer.put("status", "secondfactor");
            } else {
                login(request.getSession(), userId, loginName, answer);
            }
        } catch (LoginException e) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            answer.put("status", "failed").put("message", e.getMessage());
            Long attempts = PMPCaptchaUtil.getNoOfAttempt(ipAddress);
            if (attempts != null && attempts >= captchaAttempts) {
                String captchaId = UUID.randomUUID().toString();
                request.getSession().setAttribute("captchaID", captchaId);
                answer.put("captchaID", captchaId).put("captcha", PMPCaptchaService.getInstance().getChallengeForID(captchaId));
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
        JSONObject answer = new JSONObject();
        try {
            if ("true".equals(request.getParameter("logout"))) {
                String logoutUrl = "true".equals(session.getAttribute("saml")) ? (String) SAMLUtil.getSAMLSSODetails().get("LOGOUT_URL") : null;
                session.invalidate();
                if (logoutUrl != null) {
                    response.sendRedirect(logoutUrl);
                    return;
                }
                answer.put("status", "loggedout");
            } else if ("true".equals(request.getParameter("sso"))) {
                if ("POST".equals(SAMLUtil.getSAMLSSODetails().get("PROTOCOL"))) {
                    SAMLServlet.doAuthenticationPost(request, response, session, "/");
                } else {
                    SAMLServlet.doAuthenticationRedirect(request, response, session, "/");
                }
                return;
            } else if ("true".equals(request.getParameter("samlsso")) && "success".equals(session.getAttribute("SAMLAUTH"))) {
                String loginName = (String) session.getAttribute("SAMLUserName");
                session.removeAttribute("SAMLAUTH");
                login(session, PersistenceHandler.getUserId(loginName), loginName, answer);
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                answer.put("status", "failed");
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }

    private static void login(HttpSession session, Long userId, String loginName, JSONObject answer) {
        session.setAttribute(USER_ID, userId);
        session.setAttribute(LOGIN_NAME, loginName);
        answer.put("status", "success").put("loginName", loginName);
    }

    /** The user's id when the password is the user's and the user is active; else null. */
    private Long authenticate(String loginName, String password) throws Exception {
        Row login = loginName == null || password == null ? null : PersistenceHandler.getObjects("AaaLogin", "NAME", loginName).getFirstRow("AaaLogin");
        if (login == null) {
            return null;
        }
        Object accountId = PersistenceHandler.getObjects("AaaAccount", "LOGIN_ID", login.get("LOGIN_ID")).getFirstValue("AaaAccount", "ACCOUNT_ID");
        Row stored = PersistenceHandler.getObjects("AaaPassword", "ACCOUNT_ID", accountId).getFirstRow("AaaPassword");
        Object status = PersistenceHandler.getObjects("AaaUserStatus", "USER_ID", login.get("USER_ID")).getFirstValue("AaaUserStatus", "STATUS");
        if (stored == null || !"ACTIVE".equals(status)) {
            return null;
        }
        String hash = authHandler.getHashedPassword(password, (String) stored.get("SALT"), (String) stored.get("ALGORITHM"));
        return hash.equals(stored.get("PASSWORD")) ? (Long) login.get("USER_ID") : null;
    }
}

package com.adventnet.passtrix.restapi;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates API callers by the AUTHTOKEN header: its SHA-512 form must be a stored, unexpired
 * API token (Ptrx_RestAPIAuthToken) of an active user, called from one of the hosts stored for an
 * API user (Ptrx_CLIUser). The request then runs as the token's user: LOGGEDINUSERID, the user
 * principal, the thread's credential and organization; anything else gets 401.
 */
public class RestAPIAuthenticationFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String token = request.getHeader("AUTHTOKEN");
        Long userId = null;
        try {
            Row row = token == null ? null : PersistenceHandler.getObjects("Ptrx_RestAPIAuthToken", new Criteria(Column.getColumn("Ptrx_RestAPIAuthToken", "AUTHTOKEN"),
                    PMPAPIUtil.getAPIEncryptedAuthToken(token, "SHA-512"), QueryConstants.EQUAL)).getFirstRow("Ptrx_RestAPIAuthToken");
            long expiry = row == null ? 0 : (Long) row.get("EXPIRYTIME");
            if (row != null && (expiry == -1 || expiry > System.currentTimeMillis())) {
                userId = (Long) row.get("USERID");
            }
            String loginName = userId == null ? null : PMPUtils.getUserName(userId);
            Object hosts = userId == null ? null : PersistenceHandler.getObjects("Ptrx_CLIUser", "USERID", userId).getFirstValue("Ptrx_CLIUser", "HOSTNAME");
            if (loginName == null || !UserUtils.isActiveUser(userId)
                    || hosts != null && !Arrays.asList(hosts.toString().split(",")).contains(ClientUtil.getRemoteHost(request))) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(JSONOutputUtils.getOperationJSONObject("Authentication", false, APIStatusCodes.UNAUTHORIZED_ACCESS, "Invalid or expired API token").toString());
                return;
            }
            // Reads the form body into the request parameters before Jersey takes the body, so that
            // the resources' request.getParameter sees form fields as well as the query string.
            request.getParameterMap();
            request.setAttribute("LOGGEDINUSERID", userId.toString());
            AuthUtil.setLoggedInUser(userId, loginName, ClientUtil.getRemoteHost(request));
            Principal principal = () -> loginName;
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }

                @Override
                public String getRemoteUser() {
                    return loginName;
                }
            }, resp);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            PMPThreadLocal.clearClientThreadSettings();
            AuthUtil.setUserCredential(null);
        }
    }
}

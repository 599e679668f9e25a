/*
 * Stand-in for the maker's authentication framework: lets through only a session that
 * AuthenticationHandler logged in, as its user: the user principal and roles (the user's role and
 * the feature roles it implies), and the thread's credential and organization. Others get 401.
 */
package com.zoho.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        Long userId = session == null ? null : (Long) session.getAttribute(AuthenticationHandler.USER_ID);
        if (userId == null) {
            ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String loginName = (String) session.getAttribute(AuthenticationHandler.LOGIN_NAME);
        try {
            List<String> roles = AuthUtil.setLoggedInUser(userId, loginName, ClientUtil.getRemoteHost(request)).getRoles();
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

                @Override
                public boolean isUserInRole(String role) {
                    return roles.contains(role);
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

package com.calvodex.pkiop.client;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthTokenUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.security.PMPSecurityException;
import com.calvodex.pkiop.samlsso.SAMLUtil;
import com.calvodex.pkiop.twofactor.TwoFactorAuthUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.ClientAbortException;

public class PKIErrorProcessingFilter implements Filter {

	private static Logger logger = Logger.getLogger(PKIErrorProcessingFilter.class.getName());
	private static final String AUTH_HANDLER_PATH = "/AuthenticationHandler";
	private static final String TFA_PATH = "/two_factor_auth";

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String servletPath = request.getServletPath();
			boolean isPasswordEndpoint = AUTH_HANDLER_PATH.equals(servletPath) || TFA_PATH.equals(servletPath);
			if (isPasswordEndpoint && isFirstFactorPost(request)) {
				String username = submittedLoginName(request);
				if (isPasswordSubmitted(request) && isPasswordLoginBlockedBySSO()) {
					logger.log(Level.INFO, "Password login refused for {0}, SSO is enforced and local login is not allowed", servletPath);
					((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				if (AUTH_HANDLER_PATH.equals(servletPath) && isSecondFactorPending(request, username)) {
					RequestDispatcher rd = request.getRequestDispatcher(TFA_PATH);
					if (rd != null) {
						rd.forward(servletRequest, servletResponse);
						return;
					}
					logger.log(Level.SEVERE, "Two factor flow unreachable at {0}, failing the login", TFA_PATH);
					((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			}
			filterChain.doFilter(servletRequest, servletResponse); // Calling actual invokable resource
		} catch (PMPSecurityException e) {
			// rethrow unless the exception was raised by the PMPSecurityProvider itself
			if (!(e == null || Arrays.stream(e.getStackTrace()).findFirst().toString().contains("PMPSecurityProvider"))) {
				throw e;
			}
		} catch (ClientAbortException e) {
			logger.log(Level.INFO, "Ignoring ClientAbortException", e.getMessage());

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception thrown for request- {0}", ((HttpServletRequest) servletRequest).getRequestURI());
			logger.log(Level.INFO, "Client Aported because of :", e);
			throw e;
		}
	}

	public void destroy() {

	}

	/**
	 * True when this is the initial credential post (no temp token yet, or the temp
	 * token is invalid) rather than the two factor verification step.
	 */
	private boolean isFirstFactorPost(HttpServletRequest request) {
		Optional<String> token = AuthTokenUtil.getTempToken(request);
		return !token.isPresent() || !AuthTokenUtil.isValidToken(token.get(), request);
	}

	/** True when a non empty password was posted, i.e. a local password login is being attempted. */
	private boolean isPasswordSubmitted(HttpServletRequest request) {
		String password = request.getParameter("j_password");
		return password != null && !password.trim().isEmpty();
	}

	/** The login name from the posted form, falling back to the value stored in the session. */
	private String submittedLoginName(HttpServletRequest request) {
		String username = request.getParameter("j_username");
		if (username == null || username.isEmpty()) {
			HttpSession session = request.getSession(false);
			username = session == null ? null : (String) session.getAttribute("j_username");
		}
		return username;
	}

	/**
	 * Returns true when two factor authentication is enabled for the user, false when
	 * no user name is known or it is off for the user.
	 */
	private boolean isSecondFactorPending(HttpServletRequest request, String username) {
		if (username == null || username.isEmpty()) {
			return false;
		}
		try {
			return AuthUtil.isTwofactorLoginEnabled(resolveUserId(username, request));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception inside isSecondFactorPending method: ", e);
			try {
				return TwoFactorAuthUtils.isTwoFactorEnabledGlobaly();
			} catch (Exception ex) {
				// if global flag is also not available, fail secure: assume a second factor is needed
				return true;
			}
		}
	}

	/** Resolves the user id from the login name, using the posted domain when present. */
	private Long resolveUserId(String loginName, HttpServletRequest request) throws Exception {
		String domainParam = PAM.DOMAINNAME == null ? "domainName" : PAM.DOMAINNAME;
		String domainName = request.getParameter(domainParam);
		if (domainName == null || domainName.trim().isEmpty()) {
			return AuthUtil.getUserId(loginName);
		}
		if ("domain.backslash.username".equals(System.getProperty("ADUserNameSyntax")) && !loginName.contains("\\") && !domainName.contains("@")) {
			return AuthUtil.getUserId(domainName + "\\" + loginName, domainName);
		}
		return AuthUtil.getUserId(loginName, domainName);
	}

	/**
	 * True when SAML SSO is enabled and local password login is not allowed under it.
	 */
	private boolean isPasswordLoginBlockedBySSO() {
		try {
			if (!SAMLUtil.isSAMLSSOEnabled()) {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Could not read the SAML SSO state, allowing password login", e);
			return false;
		}
		return !SAMLUtil.isLocalLoginAllowedUnderSSO();
	}


	public void init(FilterConfig filterConfig) throws ServletException {

	}

}

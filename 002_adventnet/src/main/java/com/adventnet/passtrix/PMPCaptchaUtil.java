/*
 * Checks a submitted captcha answer against the captcha id held in the HTTP session and asks
 * PMPCaptchaService to verify the characters. doCaptchaRelatedStuffs turns a failed check into a
 * LoginException, or else clears the session's captcha flags and the client IP's attempt record.
 * The remaining methods read, insert, update and delete the per-IP attempt count in the
 * Ptrx_CaptchaDetails table; every write is skipped when ClientUtil.isROServer() is true. A record
 * is created by addIPAddress with a count of 1, changed by updateNoOfAttempt and dropped by
 * removeIPAddress.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.octo.captcha.service.CaptchaServiceException;
import com.zoho.mickey.bean.BeanHelper;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PMPCaptchaUtil {
	private static Logger log = Logger.getLogger(PMPCaptchaUtil.class.getName());

	/**
	 * Returns false without calling the service when there are no parameters, when either
	 * parameter is missing, or when the session's captchaID is absent or differs from the
	 * submitted hidCaptchaID. Only the first value of each parameter is used.
	 */
	public static boolean validateCaptcha(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		final Map paramMap = request.getParameterMap();
		if (paramMap.isEmpty()) {
			return false;
		}
		final String[] captchaIdParams = (String[]) paramMap.get("hidCaptchaID");
		final String[] captchaCharsParams = (String[]) paramMap.get("inCaptchaChars");
		if (captchaIdParams == null || captchaCharsParams == null) {
			return false;
		}
		final String captchaIdFromSession = (String) request.getSession().getAttribute("captchaID");
		String incomingCaptchaId = "";
		String inputChars = "";
		if (captchaIdParams.length > 0) {
			incomingCaptchaId = captchaIdParams[0];
		}
		if (captchaCharsParams.length > 0) {
			inputChars = captchaCharsParams[0];
		}
		if (captchaIdFromSession == null || incomingCaptchaId == null || !captchaIdFromSession.equals(incomingCaptchaId)) {
			return false;
		}
		return validateCaptcha(incomingCaptchaId, inputChars);
	}

	public static boolean validateCaptcha(final String captchaId, final String inputChars) {
		boolean bValidated = false;
		try {
			// A CaptchaServiceException is printed and counted as a failed check, so this method
			// never throws it.
			bValidated = PMPCaptchaService.getInstance().validateResponseForID(captchaId, inputChars);
		} catch (CaptchaServiceException cse) {
			cse.printStackTrace();
		}
		return bValidated;
	}

	/**
	 * When the captcha failed, the session is marked with isCaptcha="true" and a LoginException is
	 * thrown. The catch below catches that exception too and rethrows a new one with the same
	 * message, so the caller sees a single LoginException either way.
	 */
	public static void doCaptchaRelatedStuffs(final boolean passedCaptcha, final HttpServletRequest request, final String loginName) throws LoginException {
		if (!passedCaptcha) {
			try {
				PMPCaptchaUtil.log.log(Level.INFO, I18NUserUtil.getMsg("jsp.login.captcha.errorMsg") + " :- " + loginName);
				request.getSession().setAttribute("isCaptcha", "true");
				throw new LoginException(I18NUserUtil.getMsg("jsp.login.captcha.errorMsg"));
			} catch (final Exception exception) {
				throw new LoginException(exception.getMessage());
			}
		}
		// On success the session login and captcha flags are removed and the attempt record for
		// the caller's IP is deleted.
		request.getSession().removeAttribute("isLogin");
		request.getSession().removeAttribute("isCaptcha");
		removeIPAddress(ClientUtil.getRemoteIPAddress(request));
	}

	/**
	 * Returns null both when no row exists for the IP and when any error occurs, and the stored
	 * count otherwise.
	 */
	public static Long getNoOfAttempt(final String ipAddress) {
		try {
			final DataObject dataObj = PersistenceHandler.getObjects("Ptrx_CaptchaDetails", "IPADDRESS", ipAddress);

			if (!dataObj.containsTable("Ptrx_CaptchaDetails")) {
				return null;
			}
			final Row row = dataObj.getFirstRow("Ptrx_CaptchaDetails");
			return (Long) row.get("NOOFATTEMPT");
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void addIPAddress(final String ipAddress) {
		try {
			final DataObject dataObj = PersistenceHandler.getNewDO();
			final Row row = new Row("Ptrx_CaptchaDetails");
			row.set("IPADDRESS", ipAddress);
			// A new record always starts with a count of 1.
			row.set("NOOFATTEMPT", new Long(1));
			dataObj.addRow(row);
			if (!ClientUtil.isROServer()) {
				BeanHelper.getPersistenceBean().update(dataObj);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the given value as it is, so the caller must pass the already-incremented count; a
	 * missing row means nothing is updated.
	 */
	public static void updateNoOfAttempt(final String ipAddress, final Long noOfAttempt) {
		try {
			final UpdateQueryImpl updateQuery = new UpdateQueryImpl("Ptrx_CaptchaDetails");
			final Column column = new Column("Ptrx_CaptchaDetails", "IPADDRESS");
			final Criteria criteria = new Criteria(column, ipAddress, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("NOOFATTEMPT", noOfAttempt);
			if (!ClientUtil.isROServer()) {
				BeanHelper.getPersistenceBean().update(updateQuery);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeIPAddress(final String ipAddress) {
		try {
			final DeleteQuery deleteQuery = new DeleteQueryImpl("Ptrx_CaptchaDetails");
			final Criteria crit = new Criteria(new Column("Ptrx_CaptchaDetails", "IPADDRESS"), ipAddress, QueryConstants.EQUAL);
			deleteQuery.setCriteria(crit);
			if (!ClientUtil.isROServer()) {
				BeanHelper.getPersistenceBean().delete(deleteQuery);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}

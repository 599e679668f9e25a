/*
 * Handles forgot-password requests, both for resetting a local password and for re-enabling a
 * Google or Microsoft authenticator. GET and POST both go to validateData. It checks the posted
 * USERNAME and EMAIL against the login and contact tables, rejects CLI users and, with MSP on,
 * sessions without a known organization, then writes an audit entry and mails a reset link. For
 * the GAuthPassword and MSAuthPassword request types the link comes from getResetLink; for every
 * other request type it comes from getPasswordResetLink. Both encrypt the user name, a secret and
 * a timestamp into the link's KEY parameter, and the outcome reaches the browser only as small
 * script blocks written by displayMessage.
 */
package com.calvodex.pkiop.client;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ForgotPasswordServlet;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.twofactor.SecretKey;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.mail.EmailScheduleReportUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pkiop.twofactor.TwoFactorAuthUtils;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PKIForgotPasswordServlet extends ForgotPasswordServlet {

    private static Logger logger = Logger.getLogger(PKIForgotPasswordServlet.class.getName());

    /**
     * Reports only the boolean outcome, with no ResetPasswordResult script.
     */
    private void displayMessage(HttpServletRequest request, HttpServletResponse response, boolean message) throws ServletException, Exception {
        displayMessage(request, response, message, null);
    }
    /**
     * Writes a script that sets window["ForgotPasswordResult"] to true or false. When msg is
     * given, a second script sets ResetPasswordResult to it, JavaScript-encoded so quotes in the
     * localized text cannot close the single-quoted literal.
     */
    private void displayMessage(HttpServletRequest request, HttpServletResponse response, boolean message, String msg) throws ServletException, Exception {
    	StringBuffer buffer = new StringBuffer("<Script>");
    	buffer.append("window[\"ForgotPasswordResult\"] = ");
    	if(message) {
    		buffer.append("true");
    	}else {
    		buffer.append("false");
    	}
		buffer.append(";</Script>");
    	response.getWriter().write(buffer.toString());
    	if(msg!=null) {
    		StringBuffer buffer11 = new StringBuffer("<Script>");
        	buffer11.append("window[\"ResetPasswordResult\"] = '");
        	buffer11.append(IAMEncoder.encodeJavaScript(msg));
    		buffer11.append("';</Script>");
        	response.getWriter().write(buffer11.toString());
    	}
    }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    	
       validateData(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
       
       validateData(request, response);
    }

    /**
     * Each failed check writes false and returns, the same response an unknown user gets, so the
     * page never learns which check failed. The SUBJECT and MESSAGE init parameters are
     * overwritten with localized text in both mailing branches.
     */
    protected void validateData(HttpServletRequest request, HttpServletResponse response) throws ServletException {
      try {
        String subjectString = getInitParameter("SUBJECT");

        String message = getInitParameter("MESSAGE");

        String userName = request.getParameter("USERNAME");

        String emailId = request.getParameter("EMAIL");
        
        String opType = request.getParameter("RequestType");
        String ipAddress = ClientUtil.getRemoteIPAddress(request);

        // The resolved name only appears in the mailed message, so a failed lookup leaves the
        // numeric address in place.
        try {
            ipAddress = ClientUtil.reverseDns(ipAddress);
        } catch(Exception e) {
            // keep the plain address when the reverse lookup fails
        }

        if(userName == null || emailId == null) {
           displayMessage(request, response, false);
           return;
        }
        if(emailId !=null && !ClientUtil.validateInput("([^\\[\\]:;|=,+\\*?/<>\\\\]*)@([a-z0-9_\\-\\.]*)(\\.[a-z]{2,5}(\\.[a-z]{2}){0,2})$",emailId)) {
            displayMessage(request, response, false);
            return;
        }
        // getSession() creates a session when none exists, so a fresh visitor has no ORGNAME,
        // resolves no organization and is refused.
        if(MSPUtil.isMSPEnabled){
        	String orgLoginUrlName = (String)request.getSession().getAttribute("ORGNAME");
        	Long orgId = (orgLoginUrlName != null && !"".equals(orgLoginUrlName))? OrganizationUtil.getInstance().getOrganizationId(orgLoginUrlName):null;
        	if(orgId == null){
        		 displayMessage(request, response, false);
        		 return;
        	}
        }
       
        // Exact match on the login NAME. When no row is found the returned object lacks the
        // AaaLogin table, which the next check treats as an unknown user.
        Column column =  new Column("AaaLogin", "NAME");
        Criteria criteria = new Criteria(column, userName, QueryConstants.EQUAL);
        DataObject dataObject = LookUpUtil.getPersistence().get("AaaLogin", criteria);

        if(!dataObject.containsTable("AaaLogin")) {
          displayMessage(request, response, false);
          return;
        }
        // Command-line users are refused here even when their name and email match.
        if(PMPAPIUtils.isCliUserExists(userName)) {
        	displayMessage(request, response, false);
            return;
        }
        Long userId = (Long)dataObject.getFirstValue("AaaLogin", "USER_ID");
        
        String fullName = PMPUtils.getUserAuditName(userId);

        // Fetches the user, contact and link tables in one call keyed on USER_ID, so the stored
        // email can be read from AaaContactInfo.
        ArrayList<String> tableList = new ArrayList<String>(3);
        tableList.add("AaaUserContactInfo");
        tableList.add("AaaContactInfo");
        tableList.add("AaaUser");
        column = new Column("AaaUser", "USER_ID");
        criteria = new Criteria(column, userId, QueryConstants.EQUAL);
        DataObject completeDO = LookUpUtil.getPersistence().get(tableList, criteria);

        String emailIdInDB = (String)completeDO.getFirstValue("AaaContactInfo", "EMAILID");

        if(emailIdInDB == null || !emailId.toLowerCase().equals(emailIdInDB.toLowerCase())) {
           displayMessage(request, response, false);
           return;
        }

        String[] toAddress = new String[1];
        toAddress[0] = emailIdInDB;
        HashMap auditMap=new HashMap();
        auditMap.put("userName", userName);
        // The authenticator reset branch. The operation is audited as TFA, and the display name
        // switches to the Microsoft text only for MSAuthPassword.
        if(opType != null && ("GAuthPassword".equals(opType) || "MSAuthPassword".equals(opType))) {
            auditMap.put("operation", PKIOperations.AuditTypes.TFA);
            String authenticatorName = I18NUserUtil.getMsg("java.PciReportUtil.Google_Authenticator", new Object[0]);
            if("MSAuthPassword".equals(opType)) {
                authenticatorName = I18NUserUtil.getMsg("java.PciReportUtil.MS_Authenticator", new Object[0]);
            }
            Long currentTime = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(currentTime);
        	// The logged-in session user must equal userName, ignoring case. When no one is logged
        	// in, or someone else is, an audit entry records both names, the localized refusal is
        	// shown and no mail is sent.
        	String logUser = (String)request.getSession().getAttribute("username");
            if(logUser == null || logUser!=null && !logUser.equalsIgnoreCase(userName)){
                fullName = PMPUtils.getUserAuditName(logUser);
                message = I18N.getMsg("pki.java.ForgotPasswordServlet.user_cannot_serup_gauth_for",new Object[]{userName, authenticatorName});
                displayMessage(request, response, false, message);
                auditMap.put("reason", "java.ForgotPasswordServlet._user_tried_reset_google_auth");
                auditMap.put("key_params", logUser+"::"+userName+"::"+authenticatorName);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                return;
            }
        	message = I18NUserUtil.getMsg("java.ForgotPasswordServlet.google_forgot_password_user_message",new Object[]{fullName, timestamp, ipAddress, authenticatorName});
            // The link is placed in a one-cell bordered table inside the HTML mail body.
            message = message+"<br><table  width='98%' align='center' cellpadding='3' cellspacing='0' style='border:1px solid #95c4d9;'><tr height=\"30px\"><td>"+getResetLink(request, userName)+"</td></tr></table><br>";
            message = message+I18N.getMsg("login.ForgotPassword.please_copy_the_url_and_", new Object[0]);
            subjectString = I18N.getMsg("java.ForgotPasswordServlet.link_to_reenable_gauth",new String[]{authenticatorName});
            auditMap.put("reason", "java.ForgotPasswordServlet._user_requested_to_reset_google_auth");
            auditMap.put("key_params", userName+"::"+authenticatorName);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            EmailScheduleReportUtil.getInstance().sendMailWithAttachment(emailIdInDB, message, (String) subjectString, new ArrayList(), null, null, "HTML");
            displayMessage(request, response, true);
        } else {
            // The local password branch uses the product name in the message and subject and
            // audits the operation as CHANGE_PASSWORD.
            Long currentTime = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(currentTime);
            message = I18N.getMsg("java.ForgotPasswordServlet.forgot_password_user_message",new Object[]{fullName, timestamp, ipAddress, PKIServerUtil.productFullName});
            message = message+"<br><table  width='98%' align='center' cellpadding='3' cellspacing='0' style='border:1px solid #95c4d9;'><tr height=\"30px\"><td>"+getPasswordResetLink(request, userName)+"</td></tr></table><br>";
            message = message+I18N.getMsg("login.ForgotPassword.please_copy_the_url", new Object[0]);
            subjectString = I18N.getMsg("java.ForgotPasswordServlet.link_to_reenable_auth",new Object[]{PKIServerUtil.productName});
            auditMap.put("operation", PKIOperations.AuditTypes.CHANGE_PASSWORD);
            auditMap.put("reason", "java.ForgotPasswordServlet._user_requested_to_reset_local_auth");
            auditMap.put("key_params", userName);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            EmailScheduleReportUtil.getInstance().sendMailWithAttachment(emailIdInDB, message, (String) subjectString, new ArrayList(), null, null, "HTML");
            displayMessage(request, response, true);
        }
      }
      catch( Exception ex) {
        // Any exception, including from the database, mail or encryption, ends in a false result.
        // Both failures are logged only at FINEST, so they are invisible at default log levels.
        try {
          displayMessage(request, response, false);
        } catch (Exception ex1){
          logger.log(Level.FINEST, "Exception in displayMessage : ", ex1);
        }
        logger.log(Level.FINEST, "Exception in validateData : ", ex);
      }
    }
    
    /**
     * Builds the key as name__$secret__$millis, for example alice__$<secret>__$<millis>, encrypts
     * it with the product's encryptor and URL-encodes it so characters such as '+' and '/' survive
     * in the query string. TYPE tells the JSP whether the key belongs to a Google or a Microsoft
     * authenticator.
     */
    private String getResetLink(HttpServletRequest request, String userName) throws Exception {
    	String link = "";
    	String type = "GAuth";
    	long userId = PersistenceHandler.getUserId(userName);
    	// The Google check comes first, so when both authenticators are enabled and the user has
    	// two-factor on, the Google secret and type GAuth are used. With neither condition met,
    	// type stays GAuth and secret stays as initialised.
    	boolean isGoogleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH");
    	boolean isMSAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("MICROSOFT_AUTH");
    	boolean isUserEnabled = TwoFactorAuthUtils.isTwoFactorEnabledForUser(userId);
    	String secret = "";
    	if(isGoogleAuthChecked && isUserEnabled) {
    		secret = SecretKey.getUserSecretKey(userId).getSecret();
    	}else if(isMSAuthChecked && isUserEnabled) {
    		secret = TwoFactorAuthUtils.getMicrosoftKeyForUser(userId);
    		type = "MSAuth";
    	}
    	long time = System.currentTimeMillis();
    	String key = userName+"__$"+secret+"__$"+time;
    	key = URLEncoder.encode(PMPAPI.getInstance().getPMPED().encryptPassword(key),"UTF-8");
    	String url = "https://"+ClientUtil.getServerName()+":"+PKIClientUtil.getServerPort();
    	link = url+"/pkilogin/ForgotGAuthPassword.jsp?TYPE="+type+"&KEY="+key;
    	return link;
    }
    
    /**
     * Uses a fresh random long instead of an authenticator secret and stores it per user in
     * Ptrx_ForgotPasswordDetails next to the emailed key. The link points to the same JSP as the
     * authenticator reset, with TYPE=LocalAuth.
     */
    private String getPasswordResetLink(HttpServletRequest request, String userName) throws Exception {
    	String link = "";
    	long userId = PersistenceHandler.getUserId(userName);
    	SecureRandom secretKey = new SecureRandom();
    	// nextLong can be negative, so the key may read like alice__$-42__$<millis>.
    	java.lang.Long secret = secretKey.nextLong();
    	long time = System.currentTimeMillis();
    	String key = userName+"__$"+secret.toString()+"__$"+time;
    	key = URLEncoder.encode(PMPAPI.getInstance().getPMPED().encryptPassword(key),"UTF-8");
    	String url = "https://"+ClientUtil.getServerName()+":"+PKIClientUtil.getServerPort();
    	link = url+"/pkilogin/ForgotGAuthPassword.jsp?TYPE=LocalAuth&KEY="+key;
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_ForgotPasswordDetails",new Criteria(new Column("Ptrx_ForgotPasswordDetails", "USERID"), userId,QueryConstants.EQUAL));
		// Updates the existing row or inserts a new one, so each user has at most one stored
		// secret, and a new request replaces the secret saved by an earlier one.
		if(dobj.containsTable("Ptrx_ForgotPasswordDetails")) {
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("Ptrx_ForgotPasswordDetails");
			updateQuery.setCriteria(new Criteria(new Column("Ptrx_ForgotPasswordDetails", "USERID"),userId,QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("SecretKey", secret);
			PersistenceHandler.persistence.update(updateQuery);
		}else {
			DataObject dataObj = PersistenceHandler.getNewDO();
			Row r = new Row("Ptrx_ForgotPasswordDetails");
			r.set("USERID", userId);
			r.set("SecretKey", secret);
			dataObj.addRow(r);
			PersistenceHandler.update(dataObj);
		}
    	return link;
    }
}

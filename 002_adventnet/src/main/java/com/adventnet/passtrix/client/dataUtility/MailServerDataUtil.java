/*
 * Collects everything the mail server settings page needs into one JSON object. It echoes escaped
 * request parameters and works out whether the current organization is the MSP organization. It
 * then reads the first Ptrx_MailSettings row for server, port, user, sender and provider,
 * decrypting the stored password. Flags for authentication, stored-account credentials, OAuth and
 * connection type are derived from that row and from the provider helpers. Empty or default values
 * stand in wherever no row exists or reading fails.
 */
package com.adventnet.passtrix.client.dataUtility;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.MailProviderUtils;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MailServerDataUtil
{
    private static final Logger LOGGER = Logger.getLogger(MailServerDataUtil.class.getName());

	public static JSONObject getMailSettingsData(HttpServletRequest request)
	{
		JSONObject viewDataJSON = new JSONObject();

		// Request values are encoded for JavaScript before they go into the payload that the page
		// script reads.
		viewDataJSON.put( "REPORTTYPE", IAMEncoder.encodeJavaScript( request.getParameter( "REPORTTYPE" ) ) );
        viewDataJSON.put( "VIEWNAME", IAMEncoder.encodeJavaScript( request.getParameter( "VIEWNAME" ) ) );
        viewDataJSON.put( "USERTAB", IAMEncoder.encodeJavaScript( request.getParameter( "USERTAB" ) ) );

        viewDataJSON.put("isDemo", ClientUtil.isDemo);
        viewDataJSON.put("demoMsg", ClientUtil.demoMessage);

        viewDataJSON.put("ISNOTSLAVE", !ClientUtil.isSlave);

        // isMSPOrg stays true unless MSP mode is on and the thread's org id differs from the MSP
        // org id.
        boolean isMSPOrg = true;
        if(MSPUtil.isMSPEnabled)
        {
            String mspOrgId = OrganizationUtil.getMSPOrgId();
            String orgIdStr = MSPUtil.getOrgIdFromThreadLocal();

            if( !(mspOrgId.toString().equals( orgIdStr.toString() )) )
            {
                isMSPOrg = false;
            }
        }

        request.getParameter("ISUSER");
        viewDataJSON.put("ISUSER", request.getParameter("ISUSER"));

        long userId = PersistenceHandler.getUserId( request );
        // These empty defaults keep every output key present when the table has no row or an
        // exception is thrown before assignment.
        String mailServer = "";
        String defaultFrom = "";
        String port = "";
        String userName = "";
        String passWord = "";
        String sconnectype = "";

        String tlsValue = "";
        // The protocol names and the checked "never" state are the defaults used when no secure
        // connection type applies.
        String tlsValue1= "tls";
        String sslValue ="";
        String sslValue1= "ssl";
        String never ="checked";

        String tenantId="";
        String clientId="";
        String clientSecret="";
        String accountId="";
        Long mailSettingId = Long.valueOf( 0 );

        String url = PersistenceHandler.getAccessURLWithOutOrg();
        if(url == null)
        {
            String serverName = AuthUtil.getLocalHostName();
            int serverPort = request.getServerPort();
            url = "https" + "://" + serverName + ":" + serverPort;
        }
        boolean authrequire = false;
        boolean isPMPAccount = false;
        boolean doesMailUseOAuth = MailProviderUtils.doesMailUseOAuth();
        String mailProvider="";
        Hashtable credetialDetails = new Hashtable();
        try
        {
            DataObject dobj = PersistenceHandler.getTable("Ptrx_MailSettings");
            if (dobj.containsTable("Ptrx_MailSettings"))
            {
                // Only the first row of the mail settings table is used.
                Row confRow = dobj.getFirstRow("Ptrx_MailSettings");
                mailSettingId = (Long) confRow.get("MAILID");
                // Stored-account mode is on if either the mail setting itself or the OAuth setup
                // uses a stored account.
                isPMPAccount = PMPReportUtils.isPMPAccountForMail(mailSettingId)|| MailProviderUtils.doesOAuthUsePMPAccount();
                mailServer = (String) confRow.get("MAILSERVER");
                port = confRow.get("MAILPORT").toString();
                userName = (String) confRow.get("USERNAME");
                // The password is decrypted here, but it is never written to the payload below.
                passWord = PMPAPI.getInstance().getPMPED().decryptPassword((String) confRow.get("PASSWORD"));
                defaultFrom = (String) confRow.get("SENDERMAIL");
                sconnectype = PMPUtils.getSconnectType();
                mailProvider = (String) confRow.get("PROVIDER");
                if(isPMPAccount){
                    // The credential lookup depends on the provider, and any other provider value
                    // leaves credetialDetails empty. A null provider makes the string switch
                    // throw, which ends in the catch block below.
                    switch (mailProvider){
                    case "others":
                        credetialDetails = PMPReportUtils.getMailSettingCredential(mailSettingId);
                        break;
                    case "microsoft":   
                        credetialDetails = MailProviderUtils.getMailSettingCredential();
                        break;
                    }
                }

                // NOTAPPLICABLE marks a server that is not set, so the displayed server, port,
                // user, password and sender are cleared.
                if("NOTAPPLICABLE".equals(mailServer))
                {
                    mailServer = "";
                    port = "";
                    userName = "";
                    passWord =  "";
                    defaultFrom = "";
                }
                // Authentication is required when a user name is present, when a stored account is
                // used, or when OAuth is in use.
                if(! (userName == null || "".equals(userName)))
                {
                	authrequire = true;
                }

                if (isPMPAccount) {
                    authrequire = true;
                }
                
                if (doesMailUseOAuth) {
                    authrequire = true;
                }
                
                // Exactly one radio state is marked checked. Any connection type other than tls or
                // ssl is shown and returned as never.
                if ( "tls".equals(sconnectype) ) {
                    tlsValue = "checked";
                    tlsValue1 = "tls";
                    never = "";
                } else if ( "ssl".equals(sconnectype) ) {
                    sslValue = "checked";
                    sslValue1 = "ssl";
                    never = "";
                } else {
                    never = "checked";
                    sconnectype = "never";
                }
            } else {
                LOGGER.log( Level.INFO, "There is no row present in the ACMailConfig" );
            }
            HashMap<String,String> mailOAuthAppDetails = MailProviderUtils.getMailAppDetails();
            // OAuth app details are copied only when their ACCOUNTID entry is empty. If that entry
            // is missing, isEmpty throws and the catch below handles it.
            if(mailOAuthAppDetails != null && mailOAuthAppDetails.get("ACCOUNTID").isEmpty())
            {
                tenantId = mailOAuthAppDetails.get("TENANTID");
                clientId = mailOAuthAppDetails.get("CLIENTID");
                clientSecret = mailOAuthAppDetails.get("CLIENTSECRET");
            }
        }
        catch (Exception exception)
        {
            // Failures are only logged. The method still returns the defaults plus whatever was
            // assigned before the failure.
            LOGGER.log(Level.INFO, exception.getMessage());
        }
        String oldResName="";
        String oldAccName="";
        // When credential details exist, the old resource and account ids are sent and resolved to
        // names. Otherwise both ids are sent as empty strings and the names stay empty.
        if(credetialDetails.size() !=0){
            Long oldResId = (Long)credetialDetails.get("RESOURCEID");
            Long oldAccId = (Long)credetialDetails.get("ACCOUNTID");
            oldResName = PersistenceHandler.getResourceName(oldResId);
            oldAccName = PMPUtils.getAccountName(oldAccId);
            viewDataJSON.put("OLDRESID", oldResId);
            viewDataJSON.put("OLDACCID", oldAccId);
        }else{
            viewDataJSON.put("OLDRESID", "");
            viewDataJSON.put("OLDACCID", "");
        }
        Boolean isEmailEmpty =(defaultFrom == null)||defaultFrom.isEmpty();
        viewDataJSON.put("DEFAULTFORM", defaultFrom);
        viewDataJSON.put("ISEMAILEMPTY", isEmailEmpty);
        viewDataJSON.put("ISURLEMPTY", (url == null)||url.isEmpty());
        viewDataJSON.put("ISMSPORG",isMSPOrg);
        viewDataJSON.put("MAILSERVER",mailServer);
        viewDataJSON.put("MAILPORT",port);
        viewDataJSON.put("URL",url);
        viewDataJSON.put("AUTHREQUIRE",authrequire);
        viewDataJSON.put("ISPMPACCOUNT",isPMPAccount);
        viewDataJSON.put("ISUSERTABNULL",request.getParameter("USERTAB") == null);
        Boolean isPMPandAuthReq = isPMPAccount && authrequire;
        viewDataJSON.put("ISPMPANDAUTHREQUIRE",isPMPandAuthReq);
        // MAILAUTHUSERCHECK is true when no authentication is needed or a stored account supplies
        // it. MAILAUTHUSERCHECKEXCPMP is true when no authentication is needed or typed
        // credentials are used. For example, authrequire true with isPMPAccount false gives false
        // and true.
        Boolean mailauthuserCheck=((!authrequire)||(authrequire && isPMPAccount)) ;
        Boolean mailauthuserCheckExcPmp=(!authrequire)|| (authrequire && !isPMPAccount);
        viewDataJSON.put("MAILAUTHUSERCHECK",mailauthuserCheck);
        viewDataJSON.put("MAILAUTHUSERCHECKEXCPMP",mailauthuserCheckExcPmp);
        viewDataJSON.put("USERNAME",userName);
        viewDataJSON.put("ISRAMONLY", FeatureEditionMapper.isRAMOnly());
        viewDataJSON.put("OLDRESNAME",oldResName);
        viewDataJSON.put("ISEMTYOLDRESNAME", "".equals(oldResName));
        viewDataJSON.put("OLDACCNAME",oldAccName);
        // The image paths are prefixed with the css.path system property; if that property is
        // unset, string concatenation yields the prefix "null".
        viewDataJSON.put("LOADINGIMAGEPATH", System.getProperty("css.path") + "/images/loading-image.gif");
        viewDataJSON.put("SPACERPATH", System.getProperty("css.path") + "/images/spacer.gif");
        viewDataJSON.put("NEVER", never);
        viewDataJSON.put("TLSVALUE1", tlsValue1);
        viewDataJSON.put("SSLVALUE", sslValue);
        viewDataJSON.put("SCONNECTTYPE", sconnectype);
        viewDataJSON.put("USERID", userId);
        viewDataJSON.put("PROVIDERS", MailProviderUtils.getMailProvidersasJSONArray(mailProvider));
        viewDataJSON.put("CREDENTIALINPUTTYPE", MailProviderUtils.getCredentialInputMethods(mailProvider, isPMPAccount));
        viewDataJSON.put("MAILPROVIDER", mailProvider);
        viewDataJSON.put("TENANTID", tenantId);
        viewDataJSON.put("CLIENTID", clientId);
        // Only whether a client secret exists is sent, never its value.
        viewDataJSON.put("CLIENTSECRET",clientSecret!=null && !clientSecret.isEmpty());
        viewDataJSON.put("DOESMAILUSEOAUTH",doesMailUseOAuth);
        // ISNOTMICROSOFT is false only when authentication is required and the provider is
        // microsoft.
        boolean mailProviderIsMS = !authrequire || (authrequire && !"microsoft".equals(mailProvider));
        viewDataJSON.put("ISNOTMICROSOFT", mailProviderIsMS);
        
        return viewDataJSON;
    }
}

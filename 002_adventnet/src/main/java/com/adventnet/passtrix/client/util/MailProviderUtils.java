package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.azuread.MSAzureADApp;
import com.adventnet.passtrix.oauthexternal.MSGraphBearerToken;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mail server's provider: "others", or "microsoft" for Exchange Online through the Microsoft
 * mail app (MicrosoftEO, Ptrx_MailOAuthApp), and where its credential comes from: typed in
 * ("manual") or a stored account ("account").
 */
public class MailProviderUtils {
    private static final String APP_NAME = "MicrosoftEO";
    private static final String[] MAIL_SCOPES = {"offline_access", "https://outlook.office.com/SMTP.Send"};

    /** Mail goes through OAuth once the Microsoft mail app is authorized. */
    public static boolean doesMailUseOAuth() {
        try {
            return Boolean.TRUE.equals(PersistenceHandler.getObjects("Ptrx_IntegAppDetails", "APPNAME", APP_NAME).getFirstValue("Ptrx_IntegAppDetails", "STATUS"));
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TENANTID, CLIENTID, CLIENTSECRET and ACCOUNTID ("" when the secret is typed in) of the app; null when it is not set up. */
    public static HashMap<String, String> getMailAppDetails() throws Exception {
        Long appId = OAuthAppUtils.getAppIdFromName(APP_NAME);
        Row row = appId == null ? null : PersistenceHandler.getObjects("Ptrx_MailOAuthApp", "APPID", appId).getFirstRow("Ptrx_MailOAuthApp");
        if (row == null) {
            return null;
        }
        HashMap<String, String> details = new HashMap<>();
        for (String column : new String[]{"TENANTID", "CLIENTID", "CLIENTSECRET", "ACCOUNTID"}) {
            details.put(column, row.get(column) == null ? "" : row.get(column).toString());
        }
        return details;
    }

    /**
     * The tokens of the mail app for sending mail (SMTP.Send); the secret is the stored account's
     * password when the app names one. redirectURL is where Azure AD hands back the sign-in's code.
     */
    public static MSGraphBearerToken getMailToken(String redirectURL) throws Exception {
        HashMap<String, String> details = getMailAppDetails();
        if (details == null) {
            throw new Exception(I18NUtil.getMsg("jsp.admin.mailserver.provider.microsoft.noapp"));
        }
        String secret = doesOAuthUsePMPAccount() ? PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(Long.valueOf(details.get("ACCOUNTID")))) : details.get("CLIENTSECRET");
        return new MSGraphBearerToken(MAIL_SCOPES, new MSAzureADApp(APP_NAME, details.get("TENANTID"), details.get("CLIENTID"), secret, redirectURL));
    }

    public static boolean doesOAuthUsePMPAccount() throws Exception {
        HashMap<String, String> details = getMailAppDetails();
        return details != null && !details.get("ACCOUNTID").isEmpty();
    }

    /** The stored account that holds the app's secret (RESOURCEID, ACCOUNTID); empty when there is none. */
    public static Hashtable getMailSettingCredential() throws Exception {
        Hashtable credential = new Hashtable();
        if (doesOAuthUsePMPAccount()) {
            Long accountId = Long.valueOf(getMailAppDetails().get("ACCOUNTID"));
            credential.put("ACCOUNTID", accountId);
            credential.put("RESOURCEID", ResourceUtils.getResourceId(accountId));
        }
        return credential;
    }

    /** The providers to choose from, the given one selected. */
    public static JSONArray getMailProvidersasJSONArray(String provider) {
        JSONArray providers = new JSONArray();
        for (String name : new String[]{"others", "microsoft"}) {
            providers.put(new JSONObject().put("value", name).put("label", I18NUtil.getMsg("jsp.admin.mailserver.provider." + name)).put("selected", name.equals(provider)));
        }
        return providers;
    }

    /** The ways to give the provider's credential, the one in use selected. */
    public static JSONArray getCredentialInputMethods(String provider, boolean isPMPAccount) {
        JSONArray methods = new JSONArray();
        for (String name : new String[]{"manual", "account"}) {
            String label = I18NUtil.getMsg("jsp.admin.mailserver.credential." + name + ("microsoft".equals(provider) ? ".secret" : ""));
            methods.put(new JSONObject().put("value", name).put("label", label).put("selected", "account".equals(name) == isPMPAccount));
        }
        return methods;
    }
}

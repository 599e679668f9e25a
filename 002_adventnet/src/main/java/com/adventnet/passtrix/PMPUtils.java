package com.adventnet.passtrix;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataAccessException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Small lookups of users, policies, accounts, groups and settings.
 */
public class PMPUtils {

    /** The login name of the user; null for an unknown id. */
    public static String getUserName(Long userId) throws DataAccessException {
        return userId == null ? null : (String) PersistenceHandler.getObjects("AaaLogin", "USER_ID", userId).getFirstValue("AaaLogin", "NAME");
    }

    /**
     * The name a user is audited under, their login name. A user id gives that user's login
     * name; a text is taken as a login name and comes back as it is.
     */
    public static String getUserAuditName(Object user) throws DataAccessException {
        return user instanceof Long ? getUserName((Long) user) : (String) user;
    }

    public static Long getPolicyId(String policyName) throws DataAccessException {
        return policyName == null ? null : (Long) PersistenceHandler.getObjects("Ptrx_PasswordPolicy", "POLICYNAME", policyName).getFirstValue("Ptrx_PasswordPolicy", "POLICYID");
    }

    public static String getAccountName(Long accountId) {
        try {
            return (String) PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId).getFirstValue("Ptrx_Account", "LOGINNAME");
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isUserGroupExists(String groupName) throws DataAccessException {
        return PersistenceHandler.getUserGroupId(groupName) != null;
    }

    /** True when the setting's value is "true". */
    public static boolean isSettingEnabled(String settingName) throws DataAccessException {
        return "true".equals(PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", settingName).getFirstValue("Ptrx_Settings", "SETTINGVALUE"));
    }

    /** Where database backups go: backUp under the server home. */
    public static String getBackUpPath() {
        return System.getProperty("server.home") + File.separator + "backUp";
    }

    /**
     * Writes the keystore passwords of conf/server.xml's connectors back in plain text, decrypted
     * with the given key, for when that key stops being the product's key. Plain passwords
     * (ClientUtil.isKeystorePassEncrypted off) are left as they are.
     */
    public static void decryptServerKeystorePass(String key) throws Exception {
        if (!ClientUtil.isKeystorePassEncrypted) {
            return;
        }
        File serverXml = new File(System.getProperty("server.home"), "conf" + File.separator + "server.xml");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml);
        NodeList connectors = doc.getElementsByTagName("Connector");
        boolean changed = false;
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            if (connector.hasAttribute("keystorePass")) {
                connector.setAttribute("keystorePass", PMPAPI.getInstance().getPMPED().decryptPassword(connector.getAttribute("keystorePass"), key));
                changed = true;
            }
        }
        if (changed) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(serverXml));
        }
    }

    /** The request header that carries the client's address behind a proxy; null when none is set or it cannot be read. */
    public static String getRemoteHostHeader() {
        try {
            return (String) PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", "REMOTE_HOST_HEADER").getFirstValue("Ptrx_Configuration", "CONFVALUE");
        } catch (DataAccessException e) {
            return null;
        }
    }

    /** How the mail server is reached: "tls" when its settings ask for TLS, else "never". */
    public static String getSconnectType() throws DataAccessException {
        return Boolean.TRUE.equals(PersistenceHandler.getObjects("Ptrx_MailSettings", null).getFirstValue("Ptrx_MailSettings", "ISTLSENABLED")) ? "tls" : "never";
    }

    /** The values joined by the separator. */
    public static String buildString(String separator, String[] values) {
        return String.join(separator, values);
    }

    private static final ThreadLocal<String> SESSION_STATUS = new ThreadLocal<>();

    /** Whether the recorded session of the audit entry was recorded on the secondary server. */
    public static boolean isSecondarySession(String auditId) throws DataAccessException {
        return Boolean.TRUE.equals(PersistenceHandler.getObjects("Ptrx_RecordedSession", "AUDITID", Long.valueOf(auditId)).getFirstValue("Ptrx_RecordedSession", "ISSECONDARY"));
    }

    /** Keeps, for the rest of the request, the status last shown for a recorded session. */
    public static void setSessionStatus(String status) {
        SESSION_STATUS.set(status);
    }

    /** The ways the product opens sessions to resources of the type, e.g. "SSH" or "Windows Remote Desktop". */
    public static java.util.ArrayList getAutoLogonHelper(String osType, javax.servlet.http.HttpServletRequest request) throws DataAccessException {
        Object helpers = PersistenceHandler.getObjects("Ptrx_ResourceSystem", "OPERATINGSYSTEM", osType).getFirstValue("Ptrx_ResourceSystem", "AUTOLOGONHELPERS");
        return helpers == null ? new java.util.ArrayList() : new java.util.ArrayList(java.util.Arrays.asList(((String) helpers).split(",")));
    }

    /** The name of the resource group. */
    public static String getGroupName(Long groupId) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("Ptrx_ResourceGroup", "GROUPID", groupId).getFirstValue("Ptrx_ResourceGroup", "GROUPNAME");
    }
}

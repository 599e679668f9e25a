package com.adventnet.passtrix.client.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.Row;
import com.zoho.mickey.MEHelper;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Facts about this server and the client of a request. A secondary (slave) server is one whose
 * database replays a primary's; the fields hold what the methods found last.
 */
public class ClientUtil {
    private static final Logger LOGGER = Logger.getLogger(ClientUtil.class.getName());
    public static boolean isSlave = false;
    public static boolean isMSSQLSlave = false;
    public static boolean isSlaveServer = false;
    public static boolean isROServer = false;
    /** Whether the keystorePass of conf/server.xml is kept encrypted (PMPED) rather than plain. */
    public static boolean isKeystorePassEncrypted = false;

    /** FIPS mode: the FIPS-certified security provider is installed. */
    public static boolean isFipsEnabled() {
        return java.security.Security.getProvider("BCFIPS") != null;
    }
    /** A demo installation shows demoMessage instead of doing what is asked. */
    public static boolean isDemo = false;
    public static String demoMessage = "";

    /** The file that holds the database encryption key. */
    public static String getConfKeyPath() {
        return java.nio.file.Paths.get(System.getProperty("server.home", "."), "conf", "pmp_key.key").toAbsolutePath().toString();
    }

    /** The address the request came from. */
    public static String getRemoteHost(HttpServletRequest request) {
        return getRemoteHost(request.getRemoteAddr());
    }

    public static String getRemoteIPAddress(HttpServletRequest request) {
        return getRemoteHost(request);
    }

    /** The host name of the address. */
    public static String reverseDns(String ipAddress) throws UnknownHostException {
        return InetAddress.getByName(ipAddress).getCanonicalHostName();
    }

    /** The value as the content of an SQL string literal: single quotes doubled. */
    public static String checkAndEscapeSQLValueString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** The value for a quoted LIKE pattern where a backslash escapes: backslashes and single quotes escaped. */
    public static String escapeSpecialCharacters(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** The address as the audit records it: IPv6 loopback is written as 127.0.0.1. */
    public static String getRemoteHost(String address) {
        return "0:0:0:0:0:0:0:1".equals(address) || "::1".equals(address) ? "127.0.0.1" : address;
    }

    /** True when the whole value matches the regular expression. */
    public static boolean validateInput(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }

    /** This server's host name; "localhost" when the machine's name cannot be resolved. */
    public static String getServerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Mails the body to each address through the SMTP server of Ptrx_MailSettings (with the
     * Microsoft mail app's token once it is authorized); false when there is no mail server or the
     * mail cannot be sent.
     */
    public static Boolean sendMail(String[] toAddress, String subject, String body, Object attachments, String mimeType) {
        try {
            Row settings = PersistenceHandler.getObjects("Ptrx_MailSettings", null).getFirstRow("Ptrx_MailSettings");
            if (settings == null || toAddress == null || toAddress.length == 0) {
                return false;
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", settings.get("MAILSERVER"));
            props.put("mail.smtp.port", String.valueOf(settings.get("MAILPORT")));
            props.put("mail.smtp.starttls.enable", String.valueOf(Boolean.TRUE.equals(settings.get("ISTLSENABLED"))));
            // With the Microsoft mail app authorized, the mailbox (the user, else the sender) logs in
            // with the app's access token (XOAUTH2).
            boolean oauth = MailProviderUtils.doesMailUseOAuth();
            String user = oauth && settings.get("USERNAME") == null ? (String) settings.get("SENDERMAIL") : (String) settings.get("USERNAME");
            props.put("mail.smtp.auth", String.valueOf(user != null));
            if (oauth) {
                props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
            }
            Session session = Session.getInstance(props, user == null ? null : new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    try {
                        return new PasswordAuthentication(user, oauth ? MailProviderUtils.getMailToken(null).getAccessToken().getTokenValue()
                                : PMPAPI.getInstance().getPMPED().decryptPassword((String) settings.get("PASSWORD")));
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot read the mail server password", e);
                    }
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress((String) settings.get("SENDERMAIL")));
            for (String to : toAddress) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
            message.setSubject(subject, "UTF-8");
            message.setContent(body, mimeType);
            Transport.send(message);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot send the mail " + subject, e);
            return false;
        }
    }

    public static boolean isSlave() {
        isSlave = PersistenceHandler.isPGSQL && MEHelper.isServerReadOnly();
        return isSlave;
    }

    public static boolean isMSSQLSlave() {
        isMSSQLSlave = PersistenceHandler.isMSSQL && MEHelper.isServerReadOnly();
        return isMSSQLSlave;
    }

    /** A read-only (RO) server is one whose database is a standby of the primary's. */
    public static boolean isROServer() {
        isROServer = MEHelper.isServerReadOnly();
        return isROServer;
    }

    public static boolean isSlaveServer() {
        isSlaveServer = isSlave() || isMSSQLSlave();
        return isSlaveServer;
    }

    /** Finds out whether this server is a secondary one, into isSlave and isMSSQLSlave. */
    public static void serverStatus() {
        isSlaveServer();
    }

    /** Hands PMPAPI the SQL Server master key of the DB adapter's settings (none on PostgreSQL). */
    public static void setPMPMasterKey() {
        PMPAPI.setMSSQLMasterKey(RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("masterkey.password"));
    }
}

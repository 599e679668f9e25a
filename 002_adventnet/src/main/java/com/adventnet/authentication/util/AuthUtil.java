package com.adventnet.authentication.util;

import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The authenticated user of the current thread, set when a request is authenticated and cleared
 * when it ends.
 */
public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static class Credential {
        private final Long userId;
        private final String loginName;
        private final String hostName;

        public Credential(Long userId, String loginName, String hostName) {
            this.userId = userId;
            this.loginName = loginName;
            this.hostName = hostName;
        }

        public Long getUserId() {
            return userId;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getHostName() {
            return hostName;
        }

        /** Local users belong to no domain. */
        public String getDomainName() {
            return null;
        }

        public String getServiceName() {
            return "System";
        }

        /** The user's role and the feature roles it implies. */
        public java.util.List<String> getRoles() {
            java.util.List<String> roles = new java.util.ArrayList<>();
            try {
                roles.add(com.adventnet.passtrix.role.util.PMPUserUtil.getUserRole(userId));
                roles.addAll(com.adventnet.passtrix.role.util.PMPUserUtil.getFeatureRolesOfUser(userId));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the roles of user " + userId, e);
            }
            return roles;
        }
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** Makes this thread serve the logged-in user: a client call, in the user's organization, with its credential. */
    public static Credential setLoggedInUser(Long userId, String loginName, String hostName) {
        Long orgId = MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdForGivenId(userId) : MSPConstants.MSPORGID;
        PMPThreadLocal.setIsClientCall("true");
        PMPThreadLocal.setOrganization(orgId.toString());
        PMPThreadLocal.setIsMSPUser(String.valueOf(MSPConstants.MSPORGID.equals(orgId)));
        Credential credential = new Credential(userId, loginName, hostName);
        setUserCredential(credential);
        return credential;
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The bytes a password or salt is hashed from (UTF-8). */
    public static byte[] convertToByteArray(String value) {
        return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A hash as it is stored (hex), the form PersistenceHandler.hash gives. */
    public static String convertToString(byte[] bytes) {
        return java.util.HexFormat.of().formatHex(bytes);
    }

    /** The user of a local login; 0 when there is none. */
    public static Long getUserId(String loginName) throws Exception {
        return com.adventnet.passtrix.PersistenceHandler.getUserId(loginName);
    }

    /** The user of the login in the domain; null when there is none. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "NAME"), loginName, com.adventnet.ds.query.QueryConstants.EQUAL)
                .and(com.adventnet.ds.query.Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, com.adventnet.ds.query.QueryConstants.EQUAL);
        return (Long) com.adventnet.passtrix.PersistenceHandler.getObjects("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
    }

    /** Whether a login must pass the second factor: it is switched on for everyone (TFA_ENABLED). */
    public static boolean isTwofactorLoginEnabled(Long userId) throws Exception {
        return com.adventnet.passtrix.PMPUtils.isSettingEnabled("TFA_ENABLED");
    }
}

package com.adventnet.authentication.util;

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
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}

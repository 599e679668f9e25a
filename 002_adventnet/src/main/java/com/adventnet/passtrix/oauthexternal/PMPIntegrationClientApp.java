/*
 * Supplies the client credentials, redirect URL and application name that an OAuth integration
 * needs.
 */
package com.adventnet.passtrix.oauthexternal;

public interface PMPIntegrationClientApp {
    abstract String getClientId();

    abstract String getClientSecret();

    abstract String getRedirectURL();

    abstract String getAppName();
}

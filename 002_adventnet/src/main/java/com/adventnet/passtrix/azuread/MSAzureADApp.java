/*
 * Holds the five settings of one registered app, set once in the constructor and never changed,
 * and hands them out through the PMPIntegrationClientApp getters plus a tenant getter of its own.
 * No value is checked, so a null passes through as given.
 */
package com.adventnet.passtrix.azuread;

import com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp;

/**
 * An app registered in a tenant of Azure AD, through which the product gets tokens for Microsoft
 * services.
 */
public class MSAzureADApp implements PMPIntegrationClientApp {
    private final String appName;
    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final String redirectURL;

    public MSAzureADApp(String appName, String tenantId, String clientId, String clientSecret, String redirectURL) {
        this.appName = appName;
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectURL = redirectURL;
    }

    /**
     * The tenant id is not part of the interface, so only callers holding this type can read it.
     */
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getRedirectURL() {
        return redirectURL;
    }

    @Override
    public String getAppName() {
        return appName;
    }
}

/*
 * Mutable holder that pairs an authorization code with the grant type to send with it.
 * MSGraphBearerToken.getAccessTokenFromCode reads both fields into the form body it posts to the
 * token endpoint.
 */
package com.adventnet.passtrix.oauthexternal;

public final class MSGraphAuthCodeDetails {
    private String authCodeValue;
    private String grantType;

    public MSGraphAuthCodeDetails(String authCodeValue,String grantType){
        this.authCodeValue=authCodeValue;
        this.grantType=grantType;
    }

    public String getAuthCodeValue() {
        return authCodeValue;
    }

    public void setAuthCodeValue(String authCodeValue) {
        this.authCodeValue = authCodeValue;
    }

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }
}

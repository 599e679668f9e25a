/*
 * Generic OAuth token contract: GD is the code-exchange input and AT its result, RD is the refresh
 * input and RT its result.
 */
package com.adventnet.passtrix.oauthexternal;

public interface OAuthBearerToken<GD extends Object,AT extends Object, RD extends Object, RT extends Object> {
    abstract AT getAccessTokenFromCode(GD givenData) throws Exception;
    abstract RT refreshAccessToken(RD refreshInput) throws Exception;
    abstract TokenDetails getAccessToken() throws Exception;
}

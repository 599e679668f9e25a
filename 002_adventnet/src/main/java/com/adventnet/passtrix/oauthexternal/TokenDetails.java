/*
 * Holds one stored OAuth token: its owning app ID, token ID, name, value and lifetime in seconds
 * counted from startTime. Expiry is derived as startTime plus tokenLife, and a tokenLife of zero
 * or less marks the token as non-expiring.
 */
package com.adventnet.passtrix.oauthexternal;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class TokenDetails {
    private Long appId;
    private Long tokenId;
    private String tokenName;
    private String tokenValue;
    private LocalDateTime startTime;
    private long tokenLife;
    /**
     * With tokenLife 3600, shouldRefresh turns true once 3300 seconds have passed.
     */
    private static final long CLOSETOEXPIRY = 300; //Refresh when expires in 5 minutes

    /**
     * Turns negative after expiry: a life of 3600 with 3700 seconds passed gives -100. Throws for
     * non-expiring tokens.
     */
    public long getRemainingLife() throws Exception{
        if (this.tokenLife > 0) {
            long timePassed = this.startTime.until(LocalDateTime.now(), ChronoUnit.SECONDS);
            return this.tokenLife - timePassed;
        }else{
            throw new Exception(this.tokenName+ " does not expire");
        }
    }

    public LocalDateTime getExpiryTime() throws Exception{
        if (this.tokenLife > 0) {
            return this.startTime.plusSeconds(this.tokenLife);
        }else{
             throw new Exception(this.tokenName+ " does not expire");
        }
    }

    /**
     * Any exception from getRemainingLife, including the non-expiring case or an unset startTime,
     * gives false, so such tokens are never refreshed through this check.
     */
    public boolean shouldRefresh() {
        try {
            return getRemainingLife() <= CLOSETOEXPIRY;
        } catch (Exception exception) {
            return false;
        }
    }

    public Long getTokenId() {
        return tokenId;
    }

    public void setTokenId(Long tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenName() {
        return tokenName;
    }

    public Long getAppId(){
        return appId;
    }

    public long getCLOSETOEXPIRY() {
        return CLOSETOEXPIRY;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public long getTokenLife() {
        return tokenLife;
    }

    public void setTokenLife(long tokenLife) {
        this.tokenLife = tokenLife;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }
}

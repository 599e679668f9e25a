package com.calvodex.pkiop.samlsso;

/**
 * What the server remembers of an AuthnRequest it sent, until the IdP's response comes back with
 * the request's RelayState.
 */
public class RequestState {
    private String targetAddress;
    private String idpServiceAddress;
    private String samlRequestId;
    private String issuerId;
    private String webAppContext;
    private String webAppDomain;
    private long createdAt;

    public RequestState() {
    }

    public RequestState(String targetAddress, String idpServiceAddress, String samlRequestId, String issuerId, String webAppContext, String webAppDomain, long createdAt) {
        this.targetAddress = targetAddress;
        this.idpServiceAddress = idpServiceAddress;
        this.samlRequestId = samlRequestId;
        this.issuerId = issuerId;
        this.webAppContext = webAppContext;
        this.webAppDomain = webAppDomain;
        this.createdAt = createdAt;
    }

    /** The IdP the request went to (its entity id). */
    public String getIdpServiceAddress() {
        return idpServiceAddress;
    }

    public String getSamlRequestId() {
        return samlRequestId;
    }

    /** This server's SP entity id. */
    public String getIssuerId() {
        return issuerId;
    }
}

package com.calvodex.pkiop.samlsso;

/**
 * Settings of the SAML single sign-on.
 */
public class PKISAMLSSOIMPL {
    /** Logs the details of rejected SAML responses (-Dsaml.debug=true). */
    public static boolean debug = Boolean.getBoolean("saml.debug");
}

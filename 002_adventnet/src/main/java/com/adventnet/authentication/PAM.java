package com.adventnet.authentication;

/**
 * The names of the login form's fields.
 */
public class PAM {
    /** The field that names the domain of a domain user's login. */
    public static String DOMAINNAME = "domainName";
}

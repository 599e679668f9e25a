package com.adventnet.passtrix.client;

/**
 * The product's request filter; the single sign-on session id it read from the cookie is kept for
 * the request's thread.
 */
public class PassTrixFilter {
    public static ThreadLocal sessionIDSSOFromCookie = new ThreadLocal();
}

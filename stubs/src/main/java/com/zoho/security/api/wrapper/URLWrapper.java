/*
 * Stand-in for the maker's security framework (com.zoho.security.api.wrapper), which is not
 * served: a URL checked before an outgoing request. Only http and https URLs with a host pass.
 */
package com.zoho.security.api.wrapper;

import java.net.URI;

public class URLWrapper {
    private final String url;

    public URLWrapper(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an http(s) URL: " + url);
        }
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}

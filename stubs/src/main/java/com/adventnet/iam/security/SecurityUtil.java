/*
 * Stand-in for the framework's security helpers: a safe XML parser factory (DTDs and external
 * entities refused) and the CSRF token.
 */
package com.adventnet.iam.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Object schema) {
        try {
            return factory(namespaceAware, validating).newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilderFactory factory(boolean namespaceAware, boolean validating) throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        f.setValidating(validating);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return f;
    }

    /** The request's CSRF token, which forms send back: its session's, made on first use. */
    public static String getCSRFCookie(javax.servlet.http.HttpServletRequest request) {
        javax.servlet.http.HttpSession session = request.getSession();
        String token = (String) session.getAttribute("CSRF_TOKEN");
        if (token == null) {
            token = java.util.UUID.randomUUID().toString();
            session.setAttribute("CSRF_TOKEN", token);
        }
        return token;
    }
}

package com.adventnet.authentication.util;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The temporary token of a login between its first factor and the next step: kept in the session
 * and presented by the browser as the TEMP_AUTH_TOKEN cookie.
 */
public class AuthTokenUtil {
    private static final String TEMP_AUTH_TOKEN = "TEMP_AUTH_TOKEN";

    /** Gives the session a new temporary token and sends it to the browser. */
    public static void addTempToken(HttpServletRequest request, HttpServletResponse response) {
        String token = UUID.randomUUID().toString();
        request.getSession().setAttribute(TEMP_AUTH_TOKEN, token);
        Cookie cookie = new Cookie(TEMP_AUTH_TOKEN, token);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /** The temporary token the request presents, if any. */
    public static Optional<String> getTempToken(HttpServletRequest request) {
        return Arrays.stream(request.getCookies() == null ? new Cookie[0] : request.getCookies())
                .filter(c -> TEMP_AUTH_TOKEN.equals(c.getName())).map(Cookie::getValue).findFirst();
    }

    /** Whether the token is the one the request's session was given. */
    public static boolean isValidToken(String token, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null && token.equals(session.getAttribute(TEMP_AUTH_TOKEN));
    }
}

package com.adventnet.passtrix.client.util;

import javax.servlet.http.HttpServlet;

/**
 * The forgot-password page of the login: the key manager's PKIForgotPasswordServlet answers its
 * requests.
 */
public class ForgotPasswordServlet extends HttpServlet {
}

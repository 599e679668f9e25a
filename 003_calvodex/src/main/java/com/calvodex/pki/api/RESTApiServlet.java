/*
 * Routes each request to a REST API module chosen by the first path segment. Before the module
 * runs, the caller is authenticated and made the user of the thread. init builds the module map
 * once. service picks the module and builds ApiRequestParams, or JQGridRequestParams when a page
 * parameter is present, then calls the method matching the HTTP method. It clears the thread's
 * user in finally. Errors become JSON replies with Status Failure and an HTTP error code.
 */
package com.calvodex.pki.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The PKI REST API: /&lt;module&gt;/&lt;apiName&gt; under the servlet's mapping. The modules are
 * named in the init parameter "modules" as name=class pairs separated by commas. A call is run
 * for its authenticated user, by HTTP method: POST to processRequest, GET to processGet, PUT to
 * processPut and DELETE to processDelete.
 */
public class RESTApiServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(RESTApiServlet.class.getName());
    /**
     * Filled only in init and read afterwards; keys are lower-case module names.
     */
    private final Map<String, RESTApiModule> modules = new HashMap<>();

    @Override
    public void init() throws ServletException
    {
        // A missing modules parameter makes getInitParameter return null, and init fails. Each
        // pair is name=class with spaces trimmed, and the name is lower-cased, so " Cert = a.b.C "
        // registers cert.
        for (String pair : getInitParameter("modules").split(",")) {
            String[] nameAndClass = pair.trim().split("=");
            try {
                Class<?> cls = Class.forName(nameAndClass[1].trim());
                RESTApiModule module;
                try {
                    // A class with a static getInstance is used through that instance; otherwise
                    // it is created with its no-argument constructor. Any other failure stops the
                    // servlet from starting.
                    module = (RESTApiModule) cls.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    module = (RESTApiModule) cls.getDeclaredConstructor().newInstance();
                }
                modules.put(nameAndClass[0].trim().toLowerCase(), module);
            } catch (Exception e) {
                throw new ServletException("Cannot load the API module " + pair, e);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The leading slash is dropped, so /cert/list gives [cert, list]. Anything other than
        // exactly two segments, or an unknown module, gets 404.
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().replaceFirst("^/", "").split("/");
        RESTApiModule module = path.length == 2 ? modules.get(path[0].toLowerCase()) : null;
        if (module == null) {
            fail(response, HttpServletResponse.SC_NOT_FOUND, "Unknown API " + request.getPathInfo());
            return;
        }
        PKIApiAuthentication auth = PKIApiAuthentication.getInstance();
        try {
            String loginName = auth.authenticate(request);
            if (loginName == null) {
                fail(response, HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed");
                return;
            }
            // The thread's user is set before the module runs, so module code can read it through
            // PKIApiAuthentication. The finally block clears it because the container reuses
            // threads.
            auth.setLoginUser(loginName);
            // The presence of page decides grid parsing. JQGridRequestParams parses page as an
            // int, so a non-numeric page ends in the 500 reply below.
            ApiRequestParams params = request.getParameter("page") != null ? new JQGridRequestParams(path[1], request, response) : new ApiRequestParams(path[1], request, response);
            switch (request.getMethod()) {
                case "POST":
                    module.processRequest(params);
                    break;
                case "GET":
                    module.processGet(params);
                    break;
                case "PUT":
                    module.processPut(params);
                    break;
                case "DELETE":
                    module.processDelete(params);
                    break;
                default:
                    fail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API call " + request.getPathInfo() + " failed", e);
            // A reply the module has already committed is left as it is, and only the log records
            // the error.
            if (!response.isCommitted()) {
                fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        } finally {
            try {
                auth.setLoginUser(null);
            } catch (Exception e) {
                logger.log(Level.FINE, "Cannot clear the API user", e);
            }
        }
    }

    /**
     * The status is set before the body is written, with the same content type JsonResponse uses
     * for its replies.
     */
    private static void fail(HttpServletResponse response, int status, String message) throws IOException
    {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(new JSONObject().put("Status", "Failure").put("Message", message));
    }
}

package com.calvodex.pki.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One call of the PKI REST API: the operation asked for and the HTTP exchange it came in.
 */
public class ApiRequestParams
{
    public String apiName;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public JsonResponse resp = JsonResponse.getInstance();

    public ApiRequestParams(String apiName, HttpServletRequest request, HttpServletResponse response)
    {
        this.apiName = apiName;
        this.request = request;
        this.response = response;
    }
}

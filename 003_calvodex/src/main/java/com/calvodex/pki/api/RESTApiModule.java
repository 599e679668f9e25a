package com.calvodex.pki.api;

/**
 * A module of the PKI REST API. The dispatcher hands it each call by HTTP method: POST to
 * processRequest, GET to processGet, PUT to processPut and DELETE to processDelete.
 */
public interface RESTApiModule
{
    void processRequest(ApiRequestParams params) throws Exception;

    void processGet(ApiRequestParams params) throws Exception;

    void processPut(ApiRequestParams params) throws Exception;

    void processDelete(ApiRequestParams params) throws Exception;
}

/*
 * Singleton helper that turns a HashMap into an org.json JSONObject built from its entries.
 */
package com.calvodex.pki.api;

import java.util.HashMap;

import org.json.JSONObject;

public class APIUtil
{
    private static final APIUtil inst = new APIUtil();

    public static APIUtil getInstance()
    {
        return inst;
    }

    public JSONObject mapToJSONObject(HashMap map)
    {
        return new JSONObject(map);
    }
}

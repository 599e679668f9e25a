/*
 * Builds the REST API's answers from an operation object made by
 * JSONOutputUtils.getOperationJSONObject, then writes it as JSON or, when asked, as XML. The data
 * either goes whole under operation.Details or, in iterateAndGetJSONResponse, each map entry
 * becomes its own key of operation. The overloads without an asXml flag answer in JSON, and the
 * List overload has no XML form.
 */
package com.adventnet.passtrix.mobileapi;

import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.XML;

/**
 * Success answers of the REST API that carry data: getJSONResponse puts the data under
 * "Details"; iterateAndGetJSONResponse puts each entry of the map into the operation itself.
 */
public class PMPAPIJSONUtil {
    /**
     * One shared instance, handed to every caller; the class has no other field.
     */
    private static final PMPAPIJSONUtil INSTANCE = new PMPAPIJSONUtil();

    public static PMPAPIJSONUtil getInstance() {
        return INSTANCE;
    }

    private static JSONObject operation(String operationName, String message, boolean success, int statusCode) {
        return JSONOutputUtils.getOperationJSONObject(operationName, success, statusCode, message);
    }

    private static String render(JSONObject output, boolean asXml) {
        return asXml ? XML.toString(output) : output.toString();
    }

    public String getJSONResponse(String operationName, Map data, String requestUrl, String message) {
        return getJSONResponse(operationName, data, requestUrl, message, false);
    }

    public String getJSONResponse(String operationName, Map data, String requestUrl, String message, boolean asXml) {
        JSONObject output = operation(operationName, message, true, APIStatusCodes.SUCCESS);
        // The map is wrapped in a JSONObject, so its keys become the field names under Details.
        output.getJSONObject("operation").put("Details", new JSONObject(data));
        return render(output, asXml);
    }

    /** The answer with the given status, "Success" or "Failed". */
    public String getJSONResponse(String operationName, Map data, String requestUrl, String message, boolean asXml, String status) {
        // Only the exact text "Success" counts as success. Any other status, such as "success" in
        // lower case or null, gives the FAILURE status code with the success flag false.
        boolean success = "Success".equals(status);
        JSONObject output = operation(operationName, message, success, success ? APIStatusCodes.SUCCESS : APIStatusCodes.FAILURE);
        output.getJSONObject("operation").put("Details", new JSONObject(data));
        return render(output, asXml);
    }

    public String getJSONResponse(String operationName, List data, String message) {
        JSONObject output = operation(operationName, message, true, APIStatusCodes.SUCCESS);
        // The list is put as it is, and org.json writes it as a JSON array of its elements.
        output.getJSONObject("operation").put("Details", data);
        return output.toString();
    }

    public String iterateAndGetJSONResponse(String operationName, Map data, String requestUrl, String message) {
        return iterateAndGetJSONResponse(operationName, data, requestUrl, message, false, APIStatusCodes.SUCCESS);
    }

    public String iterateAndGetJSONResponse(String operationName, Map data, String requestUrl, String message, boolean asXml) {
        return iterateAndGetJSONResponse(operationName, data, requestUrl, message, asXml, APIStatusCodes.SUCCESS);
    }

    public String iterateAndGetJSONResponse(String operationName, Map data, String requestUrl, String message, boolean asXml, int statusCode) {
        // The success flag is fixed at true here, and only the status code varies with the caller.
        JSONObject output = operation(operationName, message, true, statusCode);
        // Each entry is written into operation itself, beside the fields JSONOutputUtils set, so a
        // key equal to one of those replaces it.
        for (Object o : data.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Keys are turned into text with toString, and JSONObject.wrap turns maps, collections
            // and beans into JSON values.
            output.getJSONObject("operation").put(e.getKey().toString(), JSONObject.wrap(e.getValue()));
        }
        return render(output, asXml);
    }
}

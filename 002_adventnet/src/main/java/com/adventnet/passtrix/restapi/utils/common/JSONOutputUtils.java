package com.adventnet.passtrix.restapi.utils.common;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Builds the internal result map (boolean status, message, statusCode, optional httpResponseCode,
 * Details, totalRows) and turns it into the {"operation":{"result", "name", ...}} response body.
 */
public class JSONOutputUtils {

	/**
	 * This method gets the JSONObject for common response format from the
	 * response details from the different API utils
	 *
	 * @param operationName
	 *            The operation name.
	 * @param result
	 *            The result from the API utils.
	 * @return JSONObject with the common output format.
	 */
	public static JSONObject getOperationJSONObject(JSONObject result,
			String operationName) {

		// The result must hold status, statusCode and message, otherwise getBoolean, getInt or
		// getString throws. The outputs of setSuccessStatus() and setSuccessStatus(details) lack
		// message and statusCode.
		boolean status = result.getBoolean("status");
		int statusCode = result.getInt("statusCode");
		String message = result.getString("message");

		JSONObject operationObj = new JSONObject();

		operationObj.put("result",
				getResultJSONObject(status, statusCode, message));
		operationObj.put("name", operationName);
		// totalRows is copied even when it is 0.
		if (result.has("totalRows")) {
			operationObj.put("totalRows", result.optLong("totalRows",0));
		}
		// A numberOfRowsFetched of 0 is left out of the output.
		if ((result.has("numberOfRowsFetched"))
				&& (result.optLong("numberOfRowsFetched", 0L) != 0L)) {
			operationObj.put("numberOfRowsFetched",
					result.optLong("numberOfRowsFetched", 0));
		}
		if (result.has("Details")) {
			operationObj.put("Details", result.get("Details"));
		}
		JSONObject outputObj = new JSONObject();
		outputObj.put("operation", operationObj);
		return outputObj;
	}

	/**
	 * This method constructs the JSONObject using the given parameters and
	 * converts to the common output format for API
	 *
	 * @param operationName
	 *            The operation name.
	 * @param isSuccess
	 *            The result status.
	 * @param statusCode
	 *            The error or success status code.
	 * @param message
	 *            The success or error message.
	 * @return The JSONObject with common output format.
	 */
	public static JSONObject getOperationJSONObject(String operationName,
			boolean isSuccess, int statusCode, String message) {

		JSONObject operationObj = new JSONObject();
		operationObj.put(
				"result",
				getResultJSONObject(isSuccess, statusCode,
						message));

		operationObj.put("name", operationName);
		JSONObject outputObj = new JSONObject();
		outputObj.put("operation", operationObj);
		return outputObj;
	}

	public static JSONObject getResultJSONObject(boolean isSuccess,
			int statusCode, String message) {

		JSONObject resultObj = new JSONObject();
		// The boolean status becomes the string "Success" or "Failed" in the body.
		if (isSuccess) {
			resultObj.put("status", "Success");
		} else {
			resultObj.put("status", "Failed");

		}
		resultObj.put("message", message);
		resultObj.put("statusCode", Integer.valueOf(statusCode));
		return resultObj;
	}

	public static Response getResponse(JSONObject result, String operationName) {
		JSONObject outputObj = getOperationJSONObject(result, operationName);
		Response.Status httpStatus = Response.Status.OK;
		// httpResponseCode must be stored as a Response.Status object for this cast to work. It
		// sets the HTTP status only and is not copied into the body.
		if (result.has("httpResponseCode")) {
			httpStatus = (Response.Status) result.get("httpResponseCode");
		}
		return Response.status(httpStatus).entity(outputObj.toString()).build();
	}

	/**
	 * This method sets the error status of the operation.
	 *
	 * @param message
	 *            The error message of the operation
	 * @param statusCode
	 *            The error status code of the operation
	 * @return The error status JSON with error status, message, and statusCode.
	 */
	public static JSONObject setErrorStatus(String message, int statusCode) {
		JSONObject result = new JSONObject();
		result.put("message", message);
		result.put("status", Boolean.valueOf(false));
		result.put("statusCode", Integer.valueOf(statusCode));
		return result;
	}

	public static JSONObject setErrorStatus(String message, int statusCode,
			Response.Status httpResponseCode) {
		JSONObject result = new JSONObject();
		result.put("message", message);
		result.put("status", Boolean.valueOf(false));
		result.put("statusCode", Integer.valueOf(statusCode));
		result.put("httpResponseCode", httpResponseCode);
		return result;
	}

	public static JSONObject setSuccessStatus() {
		JSONObject result = new JSONObject();
		result.put("status", Boolean.valueOf(true));
		return result;
	}

	public static JSONObject setSuccessStatus(Object details) {
		JSONObject result = setSuccessStatus();
		result.put("Details", details);
		return result;
	}

	/**
	 * This method sets the success status of the operation along with the
	 * given message and status code
	 *
	 * @param message
	 *            The message of the operation.
	 * @param statusCode
	 *            The status code of the operation.
	 * @return The success status JSON with success status, message and status
	 *         code
	 */
	public static JSONObject setSuccessStatus(String message, int statusCode) {
		JSONObject result = new JSONObject();
		result.put("status", Boolean.valueOf(true));
		result.put("message", message);
		result.put("statusCode", Integer.valueOf(statusCode));
		return result;
	}

	/**
	 * This method sets the success status of the operation, httpResponseCode,
	 * given message and current status code.
	 * 
	 * @param message
	 *            The message of the operation.
	 * @param statusCode
	 *            Current status code.
	 * @param httpStatus
	 *            Http Response Code.
	 * @param details
	 *            Details of the operation.
	 * @return The success status JSON with success status, message, http
	 *         response code, status code and Details.
	 */
	public static JSONObject setSuccessStatus(String message, int statusCode,
			Response.Status httpStatus, Object details) {
		// Details is added first; message, statusCode and httpResponseCode then go into the same
		// object.
		JSONObject result = setSuccessStatus(details);
		result.put("message", message);
		result.put("statusCode", Integer.valueOf(statusCode));
		result.put("httpResponseCode", httpStatus);
		return result;
	}

	public static JSONObject setSuccessStatus(String message, int statusCode,
			Object details) {
		JSONObject result = setSuccessStatus(details);
		result.put("message", message);
		result.put("statusCode", Integer.valueOf(statusCode));
		return result;
	}

	public static JSONObject setSuccessStatusWithTotalRows(String message,
			int statusCode, Response.Status httpStatus, Object details,
			Long totalRows, Long rowsFetched) {
		JSONObject result = new JSONObject();
		// totalRows must not be null, because longValue() is called on it. When it is 0, Details
		// is dropped and only the counts remain.
		if (totalRows.longValue() != 0L) {
			result = setSuccessStatus(details);
		} else {
			result = setSuccessStatus();
		}
		result.put("message", message);
		result.put("statusCode", Integer.valueOf(statusCode));
		result.put("httpResponseCode", httpStatus);
		result.put("totalRows", totalRows);
		// A null rowsFetched is omitted. A 0 is stored here, but getOperationJSONObject drops it.
		if (rowsFetched != null) {
			result.put("numberOfRowsFetched", rowsFetched);
		}
		return result;
	}

	public static JSONObject setSuccessStatus(String message, int statusCode,
			Response.Status httpStatus) {
		JSONObject result = new JSONObject();
		result.put("message", message);
		result.put("status", Boolean.valueOf(true));
		result.put("statusCode", Integer.valueOf(statusCode));
		result.put("httpResponseCode", httpStatus);
		return result;
	}
}

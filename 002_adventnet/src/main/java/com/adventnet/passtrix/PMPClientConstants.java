/*
 * Holds shared string keys for client responses, template and layout names, a cookie name and
 * login attributes.
 */
package com.adventnet.passtrix;

public class PMPClientConstants {
	public static final String RESPONSE_SUCCESS = "success";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String RESPONSE_STATUS = "status";
	public static final String CLIENT_TEMPLATE_NAME = "templateName";
	public static final String CLIENT_LAYOUT_NAME = "layoutName";
	public static final String CLIENT_PMPCP_COOKIE = "pmpcp";
	public static final String IP_ADDRESS = "ipAddress";
	public static final String LOGIN_USERNAME = "userName";
	public static final String LOGIN_USERID = "userId";
}

/*
 * Exposes two audit endpoints. GET lets through only callers holding the Audit or ME_Integration
 * feature role; refused callers are themselves audited. Permitted callers get audit data selected
 * by the query filters. POST parses INPUT_DATA as JSON and rejects XSS-flagged, malformed or empty
 * input. It then reads a "Details" property set and writes one resource or user audit row, chosen
 * by AUDITTYPE once OPERATIONTYPE resolves to a positive id. Every outcome returns a formatted
 * message with its own HTTP status, and success also carries the new AUDITID.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Return The Audits Operations for API.
 */

@Path("/{outputformat}/v1/audit")
public class Audit {
	private static Logger logger = Logger.getLogger(User.class.getName());
	/**
	 * Injected per request by JAX-RS. Both endpoints read LOGGEDINUSERID from it as a String and
	 * parse it as a long.
	 */
	@Context
	HttpServletRequest request;

	/**
	 * GET method implementation for the get Audit API.
	 * @return auditResources JSON responce
	 */
	@GET
	public String getAudits(
			@PathParam("outputformat") String outputFormat,
			@QueryParam("AUDITTYPE") final String auditType,
			@QueryParam("DURATION") final String duration,
			@QueryParam("STARTINDEX") final Integer startId,
			@QueryParam("LIMIT") final Integer limit,
			@QueryParam("AUDITID") final Long lastSyncedId,
			@QueryParam("DATE") final String dateCriteria,
			@QueryParam("STARTTIME") final Long startTime,
			@QueryParam("ENDTIME") final Long endTime)
			throws PMPAPIException, Exception {
		final String operationName = "GET_AUDIT";
		final String requestUrl = "";
		boolean isJson = false;
		// The comparison is case-sensitive after trimming, so only "json" selects JSON output.
		// "JSON" or "xml" leave isJson false.
		if (outputFormat.trim().equals("json")) {
			isJson = true;
		}
		final Long loggedinUserId = Long.parseLong((String) request
				.getAttribute("LOGGEDINUSERID"));
		String loginUser;
		String message;
		loginUser = PMPUtils.getUserName(loggedinUserId);
		final String ipAddress = ClientUtil.getRemoteHost(request);
		final String auditTableName = MSPUtil.getAuditTableName();
		// The success message is set first; only the refusal and failure paths below replace it.
		message = PMPAPIConstants.GET_AUDIT_SUCCESS_MESSAGE;
		// Holding either role is enough. A caller with neither gets a forbidden-access audit entry
		// and a false response, and getAuditJson never runs.
		if (!(PMPUserUtil.isUserWithFeatureRole(loggedinUserId,
				Roles.FeatureRole.get("Audit").roleName)
				|| PMPUserUtil.isUserWithFeatureRole(loggedinUserId,
						Roles.FeatureRole.get("ME_Integration").roleName))) {
			message = PMPAPIConstants.USER_NOT_PERMITTED + " - "
					+ I18NUserUtil
							.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
			PersistenceHandler.userAudit(I18NUserUtil
					.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
					loginUser, ipAddress,
					AuditConstants.accessForbidden,
					I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null,
					auditTableName,
					3);
			return PMPAPIUtil.getInstance().getResponse(isJson, operationName,
					message, false);
		}

		// The empty LinkedHashMap is discarded and replaced by the getAuditJson result. Absent
		// query parameters arrive as null and are passed on unchanged. A null result falls through
		// to the failure message.
		HashMap outputDataHash = new LinkedHashMap();
		outputDataHash = AuditUtils.getAuditJson(startId, limit, loginUser,
				auditType, duration, lastSyncedId, dateCriteria,
				startTime, endTime);
		if (outputDataHash != null) {
			return PMPAPIJSONUtil.getInstance().iterateAndGetJSONResponse(
					operationName, outputDataHash, requestUrl, message, false);
		}
		message = PMPAPIConstants.GET_AUDIT_FAILURE_MESSAGE;
		return PMPAPIUtil.getInstance().getResponse(isJson, operationName,
				message, false);
	}

	/**
	 * This method will add audit in Common Audit History for Resources or User.
	 * @return Response
	 */
	@POST
	public Response addAudits(
			@PathParam("outputformat") String outputFormat,
			@FormParam("INPUT_DATA") final String inputData)
			throws PMPAPIException, Exception {

		final String operationName = "Add Audit";
		// status is never set to true, so every response built with it reports false.
		Long auditId = null;
		boolean status = false;
		try {
			String message;
			// This parse sits inside the try, so a missing or non-numeric user id ends in the 500
			// handler instead of propagating.
			final Long userId = Long.parseLong((String) request
					.getAttribute("LOGGEDINUSERID"));
			final String loginUser = PMPUtils.getUserName(userId);
			final String ipAddress = ClientUtil.getRemoteHost(request);
			request.getHeader("requestFrom");
			final int clientType = PMPAPIUtil.getClientType(request);

			/**************
			 * Input processing
			 */
			Properties detailsProp = new Properties();
			Element inputXML = null;
			JSONObject jsonObj = null;
			// With no INPUT_DATA, parsing is skipped and detailsProp stays empty, which leads to
			// the empty-input 400 below.
			if (inputData != null) {
				try {
					PMPAPIUtil.getInstance();
					// The XSS check runs on the raw text before any JSON parsing. Flagged input
					// returns 400 with the harmful-content message.
					boolean isXssInput = PMPAPIUtil.validateXSSInput(inputData,
							loginUser, ipAddress);
					if (isXssInput) {

						final String output = PMPAPIUtil.getInstance()
								.getResponse(true,
										PMPAPIConstants.INPUT_FORMAT_ERROR,
										AuditConstants.harmfulContentEntered,
										status);
						return Response.status(Status.BAD_REQUEST)
								.entity(output).build();
					}
					// The trimmed text must parse as a JSON object. Any exception here or in the
					// XSS check is caught and turned into a 400 input-format error.
					jsonObj = new JSONObject(inputData.trim());
				} catch (final Exception ex) {

					final String output = PMPAPIUtil.getInstance()
							.getResponse(true,
									PMPAPIConstants.INPUT_FORMAT_ERROR,
									PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE,
									status);
					return Response.status(Status.BAD_REQUEST).entity(output)
							.build();
				}
			}
			/***********************
			 * Getting Input as properties
			 */
			if (jsonObj != null || inputXML != null) {
				detailsProp = PMPAPIUtil.getInstance().getAsProperties(true,
						jsonObj, inputXML, "Details");
			}

			// An empty property set returns 400, whether the input was absent or the conversion
			// found nothing.
			if (detailsProp.isEmpty()) {
				final String output = PMPAPIUtil.getInstance()
						.getResponse(true,
								PMPAPIConstants.INPUT_FORMAT_ERROR,
								I18NUserUtil.getMsg("java.editUser.inputData.empty"),
								status);
				return Response.status(Status.BAD_REQUEST).entity(output)
						.build();
			}

			/**
			 * Taking the Inputs details
			 */

			boolean isJson = false;
			if ("json".equals(outputFormat.trim())) {
				isJson = true;
			}
			String auditType = detailsProp.getProperty("AUDITTYPE");
			String resourceIdString = detailsProp.getProperty("RESOURCEID");
			Long resourceId=null;
			// An empty RESOURCEID or ACCOUNTID is treated as absent. A non-numeric value such as
			// "abc" throws NumberFormatException, which the outer catch turns into a 500.
			if(resourceIdString!=null&&!"".equals(resourceIdString)){
				resourceId = Long.parseLong(resourceIdString);
			}
			String accountIdString = detailsProp.getProperty("ACCOUNTID");
			Long accountId=null;
			if(accountIdString!=null&&!"".equalsIgnoreCase(accountIdString)){
				accountId = Long.parseLong(accountIdString);
			}
			String operationType = detailsProp.getProperty("OPERATIONTYPE");
			String reason = detailsProp.getProperty("REASON");
			String username = detailsProp.getProperty("USERNAME");
			String ticketId = detailsProp.getProperty("TICKETID");
				// Checks run in a fixed order. A missing OPERATIONTYPE returns 404, a name that
				// does not resolve to a positive id returns 406, and only then is AUDITTYPE
				// examined.
				if (operationType != null
						&& !"".equalsIgnoreCase(operationType)) {
				Long operationId = AuditUtils
						.getAuditOperationTypeId(operationType);
				if (operationId > 0) {
					// A null AUDITTYPE is mapped to "" because a switch on a null String throws
					// NullPointerException. The empty string then reaches default and returns 406.
					switch (auditType == null ? "" : auditType) {
					case "RESOURCE":
								// RESOURCE requires RESOURCEID. Without it the result is 404; with
								// an id whose resource name is null or empty, the result is 406.
								if (resourceId != null) {
									String resourceName = PersistenceHandler
											.getResourceName(resourceId);
									if (resourceName != null
											&& !("".equals(resourceName))) {
								String accountName = null;
										// The account is optional. When it is given, it must map
										// to a positive password id or the result is 406. The name
										// is built as domain + "\" + first account name: domain
										// "CORP" and account "admin" give "CORP\admin", and no
										// domain gives "admin".
										if (accountId!=null) {
									Long passwordId = PersistenceHandler.getPasswordId(accountId);
									if (passwordId != null
											&& passwordId > 0) {
										Long domainResourceID = PMPNotificationUtils
													.getResourceId(new Long(accountId.longValue()));
										String domainName = PersistenceHandler
													.getResourceDomain(domainResourceID);
										if (domainName != null
												&& domainName.length() != 0) {
											domainName += "\\";
										} else {
											domainName = "";
										}
										String[] accountNames = PersistenceHandler
												.getAccountName(passwordId);
										if (accountNames.length != 0) {
											accountName = domainName
													+ accountNames[0];
										}
										} else {
											message = PMPAPIConstants.RESOURCENOTFOUND_MESSAGE;
											final String output = PMPAPIUtil
													.getInstance().getResponse(
															isJson,
															operationName,
															message, false);
											return Response
													.status(
															Status.NOT_ACCEPTABLE)
													.entity(output).build();
										}
									}
												// An account that was absent or had no account
												// names, and a missing reason, are recorded as
												// "N/A".
												if (accountName == null) {
													accountName = "N/A";
												}
												if (reason == null) {
													reason = "N/A";
												}
												// USERNAME is optional here. When given, the user
												// must exist and the caller must have remote-connect
												// access, otherwise the result is 406. When absent,
												// "N/A" is recorded.
												if (username != null
														&& !"".equalsIgnoreCase(username)) {
													boolean isUserExists = PersistenceHandler
															.isUserExists(username);
									if (isUserExists) {
										// Remote-connect access is checked for the logged-in
										// caller's userId, not for the named USERNAME.
										boolean isRemoteConnectAccessAllowed = PAMConnector.pamAccess
														.isRemoteConnectAccessAllowed(userId);
										if (isRemoteConnectAccessAllowed == false) {
											message = I18NUserUtil
															.getMsg("java.PMPAPIConstants.User_not_allowed_remoteconnect_access");
											final String output = PMPAPIUtil
													.getInstance().getResponse(
																	isJson,
																	operationName,
																	message,
																	false);
													return Response
															.status(
																	Status.NOT_ACCEPTABLE)
															.entity(output)
															.build();
										}
										} else {
										message = I18NUserUtil
												.getMsg("jsp.login.AjaxResponse.User_does_not_exist");
										final String output = PMPAPIUtil
												.getInstance().getResponse(
												isJson, operationName, message,
														false);
												return Response
														.status(
																Status.NOT_ACCEPTABLE)
														.entity(output).build();
							}
												} else {
													username = "N/A";
												}
												final String auditTableName = MSPUtil
														.getAuditTableName();
												auditId = 0L;
									DataObject dobj = null;
												dobj = PersistenceHandler.resourceAudit(
														resourceName, accountName,
														loginUser, ipAddress,
														operationType, reason,
														username, null,
														auditTableName,
														clientType,
														ticketId);
									// The AUDITID of the returned row decides the outcome. Zero
									// returns 304 with the failure message; any other value
									// returns 200 with the id added under "auditId".
									Row dobjRow = (dobj
											.getRow(auditTableName));
									auditId = (Long) dobjRow.get("AUDITID");
									if (auditId == 0) {
										message = I18NUserUtil
												.getMsg("audit.add.failure");
										final String output = PMPAPIUtil.getInstance().getResponse(
														isJson, operationName, message,
														false);
										return Response
												.status(Status.NOT_MODIFIED)
														.entity(output).build();
									}
									message = I18NUserUtil
											.getMsg("audit.add.success");
									final String output = PMPAPIUtil.getInstance().getResponse(
													isJson, operationName, message,
													"auditId", auditId);
									return Response.status(Status.OK).entity(output)
											.build();
									} else {
										message = PMPAPIConstants.RESOURCENOTFOUND_MESSAGE;
										final String output = PMPAPIUtil.getInstance()
												.getResponse(isJson, operationName,
														message, false);
										return Response.status(Status.NOT_ACCEPTABLE)
												.entity(output).build();
									}
						} else {
							message = PMPAPIConstants.RESOURCENOTFOUND_MESSAGE;
							final String output = PMPAPIUtil.getInstance().getResponse(
									isJson, operationName, message, status);
							return Response.status(Status.NOT_FOUND).entity(output)
									.build();
						}

					// Every path in the RESOURCE case returns, so control never falls through into
					// this case.
					case "USER":
								// USER requires USERNAME. An empty or missing name returns 404,
								// and a name that does not exist returns 406.
								if (username != null
										&& !"".equalsIgnoreCase(username)) {
									boolean isUserExists = PersistenceHandler
											.isUserExists(username);
							if (isUserExists) {
								// As in RESOURCE, the remote-connect check applies to the caller;
								// denial returns 406 before any audit row is written.
								boolean isRemoteConnectAccessAllowed = PAMConnector.pamAccess
												.isRemoteConnectAccessAllowed(userId);
								if (isRemoteConnectAccessAllowed == false) {
									message = I18NUserUtil
													.getMsg("java.PMPAPIConstants.User_not_allowed_remoteconnect_access");
									final String output = PMPAPIUtil
											.getInstance().getResponse(isJson,
															operationName,
															message, false);
											return Response
													.status(
															Status.NOT_ACCEPTABLE)
													.entity(output).build();
								}
								if (reason == null) {
									reason = "N/A";
								}
								auditId = 0L;
								final String auditTableName = MSPUtil
										.getAuditTableName();
								DataObject dobj = null;
								// This userAudit call takes no table argument, but its row is
								// still read from the MSPUtil audit table name. A zero AUDITID
								// returns 304, and any other value returns 200 with "auditId".
								dobj = PersistenceHandler.userAudit(username,
										loginUser, ipAddress, operationType,
										reason, null, clientType);
								Row dobjRow = (dobj.getRow(auditTableName));
								auditId = (Long) dobjRow.get("AUDITID");

								if (auditId == 0) {
									message = I18NUserUtil
											.getMsg("audit.add.failure");
									final String output = PMPAPIUtil
											.getInstance().getResponse(isJson,
													operationName, message,
													status);
									return Response
											.status(Status.NOT_MODIFIED)
											.entity(output).build();
								}
								message = I18NUserUtil
										.getMsg("audit.add.success");
								final String output = PMPAPIUtil.getInstance()
										.getResponse(isJson, operationName,
												message, "auditId", auditId);
								return Response.status(Status.OK)
										.entity(output).build();
									} else {
								message = I18NUserUtil
										.getMsg("jsp.login.AjaxResponse.User_does_not_exist");
								final String output = PMPAPIUtil
										.getInstance().getResponse(isJson,
												operationName, message,
												status);
								return Response
										.status(Status.NOT_ACCEPTABLE)
										.entity(output).build();
							}
						} else {
					message = I18NUserUtil.getMsg(
							"java.webAPI.App_userName_empty", "");
					final String output = PMPAPIUtil.getInstance()
							.getResponse(isJson, operationName, message,
									status);
					return Response.status(Status.NOT_FOUND)
							.entity(output).build();
				}

			// Any other AUDITTYPE returns 406, including "resource" in lower case, since switch
			// matching on Strings is case-sensitive.
			default:
				message = I18NUserUtil
						.getMsg("java.Resources.AuditType_doesn't_exist");
				final String output = PMPAPIUtil.getInstance().getResponse(
						isJson, operationName, message, status);
				return Response.status(Status.NOT_ACCEPTABLE)
						.entity(output).build();

			}
				} else {
					// OPERATIONTYPE was given but resolved to an id of zero or less.
					message = I18NUserUtil
							.getMsg("java.Resources.OperationType_doesn't_exist");
					final String output = PMPAPIUtil.getInstance().getResponse(
							isJson, operationName, message, false);
					return Response.status(Status.NOT_ACCEPTABLE)
							.entity(output).build();
				}
		} else {
			// A missing or empty OPERATIONTYPE returns 404 with a field-empty message naming
			// "operationType".
			message = I18NUserUtil.getMsg(
					"java.api.personal.Field_Should_Not_Be_Empty",
					"operationType");
			final String output = PMPAPIUtil.getInstance().getResponse(
					isJson, operationName, message, false);
			return Response.status(Status.NOT_FOUND).entity(output).build();
				}
		} catch (Exception exception) {
			logger.log(Level.INFO, "Exception occurred while editing user: ",
					exception);
			final String message = I18NUserUtil
					.getMsg("audit.add.failure");
			final String output = PMPAPIUtil.getInstance().getResponse(true,
					operationName, message, status);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(output).build();
		}
	}
}

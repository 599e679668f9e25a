/*
 * Exposes user administration as REST calls under /{outputformat}/v1/user. The calls create
 * ordinary and API users, look up user and group ids, delete, lock and unlock users, reset MFA,
 * list feature roles, shared accounts and resources, change an API user's hostnames, and add users
 * to or remove them from groups. Endpoints take the caller's id from the LOGGEDINUSERID request
 * attribute and usually gate the work on PMPUserUtil.isUserWithFeatureRole, writing an
 * access-forbidden audit row through PersistenceHandler.userAudit when refused. Where a body is
 * read, the INPUT_DATA text is screened by validateXSSInput, parsed with org.json and turned into
 * Properties by getAsProperties for the "Details" section. Most methods return the reply text
 * built by PMPAPIUtil.getResponse or PMPAPIJSONUtil; the last two wrap it in a JAX-RS Response so
 * the HTTP status carries the outcome.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIPasswordUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.mobileapi.UserConstants;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.AuthUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.passtrix.utils.UserSharingUtil;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataObject;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The {outputformat} path segment reaches every endpoint as outputFormat; methods set isJson only
 * when its trimmed value is exactly "json", and many early error replies pass true for that flag
 * regardless of what was asked.
 */
@Path("/{outputformat}/v1/user")
public class User {

    /**
     * Shared by the exception handlers in getUserGroupId, getResourcesOfUser and
     * removeUserFromUserGroup; the other methods let exceptions leave the method instead of
     * logging them.
     */
    private static Logger logger = Logger.getLogger(User.class.getName());

    /**
     * Compared with the string PersistenceHandler.addNewUser returns in createUser; any other
     * returned text is treated as a failed addition and audited as such.
     */
    private static final String SUCCESS = "SUCCESS";
    /**
     * Injected by JAX-RS for the current request; endpoints read the caller id attribute, query
     * parameters, headers and the remote host from it, and deleteUser reads the caller id from it
     * again instead of relying only on its argument.
     */
    @Context
    HttpServletRequest request;

    /**
     * Creates one user from the JSON in INPUT_DATA, taking one of two paths chosen by
     * Details.ISAPIUSER: an API user gets a generated password, a resolved hostname and a new auth
     * token returned as AUTHTOKEN, while an ordinary user is handed to PMPAPIUserUtil.createUser.
     * Both paths reject an existing login name and can add the new user to a named user group,
     * creating that group first when needed.
     */
    @POST
    public String createUser(@PathParam("outputformat") String outputFormat, @FormParam("INPUT_DATA") String inputData)  throws PMPAPIException, Exception {

        String operationName = "CREATE_USER";
        String requestUrl = "";
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        // A missing attribute makes Long.parseLong throw, and the exception leaves the method,
        // since this runs before any try block.
        Long userId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        boolean isSlave = ClientUtil.isSlave();
        boolean isMSSQLSlave = ClientUtil.isMSSQLSlave();
        // Replica servers refuse the call before the input is even parsed, so no audit row and no
        // parsing work happen there.
        if(isSlave || isMSSQLSlave){
            return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.Operation_is_not_allowed_in"), false);
        }

        if (inputData != null) {
            try {
                String ipAddress = ClientUtil.getRemoteHost(request);
                String userName = PMPUtils.getUserName(userId);
                // The XSS screen runs on the raw text before parsing; any exception inside this
                // try, including a JSON syntax error from the constructor below, is turned into
                // the generic input format error reply.
                boolean isXssInput = PMPAPIUtil.getInstance().validateXSSInput(inputData, userName, ipAddress);
                if (isXssInput) {
                    return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, AuditConstants.harmfulContentEntered, false);
                }
                jsonObj = new JSONObject(inputData.trim());
            } catch (Exception ex) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
            }
        }
        if (jsonObj != null || inputXML != null) {
            detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        // Reached when INPUT_DATA was absent, so a create request without a body gets the input
        // format error rather than a permission check.
        if (jsonObj == null) {
            return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
        }

        boolean isJson = false;
        // Trimmed so a value such as " json" still selects JSON; comparison is case-sensitive, so
        // "JSON" leaves isJson false.
        if (outputFormat.trim().equals("json")) {
            isJson = true;
        }

        String ipAddress = ClientUtil.getRemoteHost(request);
        String userName = PMPUtils.getUserName(userId);
        String auditTableName = MSPUtil.getAuditTableName();
        boolean isApiUser = false;

        // A missing or empty ISAPIUSER counts as false, and Boolean.parseBoolean turns anything
        // other than a case-insensitive "true" into false, so "yes" or "1" creates an ordinary
        // user.
        isApiUser = detailsProp.getProperty("ISAPIUSER") != null && !detailsProp.getProperty("ISAPIUSER").equals("") ? Boolean.parseBoolean(detailsProp.getProperty("ISAPIUSER")) : false;
        // Access rule: User_Add permits both kinds of user, while User_APIUser_Add alone permits
        // only API users. For example a caller holding just User_APIUser_Add is allowed when
        // ISAPIUSER is true but refused and audited when it is false.
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("User_Add").roleName) && (!isApiUser || !PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("User_APIUser_Add").roleName))) {
            String message = PMPAPIConstants.USER_NOT_PERMITTED;
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
        } else {
            // The caller id is copied into the properties so that code receiving detailsProp, such
            // as PMPAPIUserUtil.createUser on the ordinary path, sees who is acting.
            detailsProp.setProperty("LOGGEDINUSERID", (String) request.getAttribute("LOGGEDINUSERID"));
            if (isApiUser) {
                // Kept for later: a caller who is super admin may grant ISSUPERADMIN to the new
                // user even when the global super-admin setting is off.
                boolean isLoginUserSA = ResourceUtils.isSuperAdmin(userId);
                String newUserName = detailsProp.getProperty("USERNAME");
                String fullName = detailsProp.getProperty("FULLNAME");
                String hostName = detailsProp.getProperty("HOSTNAME");
                String policy = detailsProp.getProperty("POLICY");
                String email = detailsProp.getProperty("EMAIL");
                String expiryDate = detailsProp.getProperty("EXPIRYDATE");
                String role = detailsProp.getProperty("ROLE");
                String dept = detailsProp.getProperty("DEPARTMENT");
                String location = detailsProp.getProperty("LOCATION");
                String superAdmin = detailsProp.getProperty("ISSUPERADMIN");
                String userGroupName = detailsProp.getProperty("USERGROUPNAME");
                boolean isOwnerNameEnabled = false;
                String ownerNameOption =detailsProp.getProperty("OWNERNAMEOPTION");
                // Only the exact lowercase string "true" enables the owner name option passed to
                // AddCLIUser; "TRUE" leaves it off.
                if(ownerNameOption != null && ownerNameOption.equals("true")){
                    isOwnerNameEnabled = true;
                }

                // getJSONObject throws when "operation" or its "Details" member is missing, and
                // nothing here catches that, so such input leaves the method as an exception.
                JSONObject operationObj = jsonObj.getJSONObject("operation");
                JSONObject detailsObj = operationObj.getJSONObject("Details");

                int resultCode = -1;
                Long expiryTime = null;
                String dnsName = "";
                String message = UserConstants.CREATE_USER_SUCCESS_MESSAGE;

                // After this line role is never null, which the mandatory-field test below relies
                // on when it calls role.equals. That test also requires USERNAME, FULLNAME,
                // HOSTNAME and EMAIL to be non-empty and rejects the "Password Auditor" role;
                // failing any of these gives the input format error.
                if (role == null) {
                    role = RoleUtil.getDefaultRole();
                }
                //Check for mandatory fields
                if ((newUserName != null) && (!newUserName.equals(""))
                        && (fullName != null) && (!fullName.equals(""))
                        && (hostName != null) && (!hostName.equals(""))
                        && (email != null) && (!email.equals(""))
                        && (!role.equals("Password Auditor"))) {

                    // A lookup of the login table by NAME; containsTable reports whether any
                    // matching row came back, so a hit means the name is taken and the request is
                    // audited and refused before anything is written.
                    DataObject userDataObj = PersistenceHandler.getObjects("AaaLogin", "NAME", newUserName);
                    if (userDataObj.containsTable("AaaLogin")) {
                        resultCode = -1;
                        message = UserConstants.CREATE_USER_FAILURE_MESSAGE + " - " + I18NUserUtil.getMsg("java.PersistenceHandler.User_already_exists");
                        PersistenceHandler.userAudit(newUserName, userName, ipAddress, I18NUserUtil.getMsg("java.AddUser.User_Addition_Failed"), message, null, auditTableName, 3);
                        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    }
                    // The edition check comes after the duplicate-name check, so a duplicate name
                    // is reported even on an edition without REST API support.
                    if (!(Roles.FeatureRole.get("API_REST_API")).isEditionSupported()) {
                        return PMPAPIUtil.getInstance().getResponse(true, I18NUserUtil.getMsg("java.PMPAPIConstants.API_Access_Edition"), I18NUserUtil.getMsg("java.PMPAPIConstants.API_Access_Edition"), false);
                    }

                    // -1 stands for "never expires" and is what the token is stored with when
                    // EXPIRYDATE is absent, empty or "NeverExpires". Otherwise the text must match
                    // yyyy-MM-dd; it is parsed as midnight in the server's default time zone, and
                    // a ParseException leaves the method.
                    expiryTime = -1l;
                    if (expiryDate != null && !expiryDate.equals("NeverExpires") && !expiryDate.equals("")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date stDate = dateFormat.parse(expiryDate);
                        expiryTime = stDate.getTime();
                    }

                    //If hostname is in csv format then break and convert the dns entry into ip address
                    if ("true".equals(System.getProperty("restapi.hostname.csv"))) {
                        // With restapi.hostname.csv set to "true", HOSTNAME is split on commas and
                        // each piece is resolved and normalised separately, then re-joined. For
                        // example "hostA,hostB" becomes "addrA,addrB", where each address is what
                        // InetAddress.getByName(...).getHostAddress() returned after passing
                        // through ClientUtil.getRemoteHost. An unresolvable name throws
                        // UnknownHostException out of the method.
                        String[] dnsArray = hostName.split(",");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < dnsArray.length; i++) {
                            String dns = dnsArray[i];
                            InetAddress address = InetAddress.getByName(dns);
                            dns = address.getHostAddress();
                            dns = ClientUtil.getRemoteHost(dns);
                            // The first entry is appended bare and every later one gets a leading
                            // comma, so the joined string has no trailing or leading separator.
                            if (i == 0) {
                                sb.append(dns);
                            } else {
                                sb.append(",");
                                sb.append(dns);
                            }
                        }
                        dnsName = sb.toString();
                    } else {
                        // Without the property the whole HOSTNAME value is resolved as a single
                        // name and normalised the same way as in the list case.
                        dnsName = hostName;
                        InetAddress address = InetAddress.getByName(dnsName);
                        dnsName = address.getHostAddress();
                        dnsName = ClientUtil.getRemoteHost(dnsName);
                    }

                    // Read before the user is added; it matters only for roles that RoleUtil says
                    // are counted for the licence, which need at least one free slot.
                    int availableAdminCount = MSPUtil.getAvailableAdminCount();

                    //Add the user
                    int serverPort = request.getServerPort();
                    String password = "";

                    // A named POLICY must already exist, otherwise the request is audited and
                    // refused; the password is generated from that policy, and from the "Strong"
                    // policy when none is given.
                    if (policy != null && !policy.equals("")) {

                        if (!PersistenceHandler.isPolicyExists(policy)) {

                            resultCode = -1;
                            message = UserConstants.CREATEUSER_POLICY_NOTEXIST_MESSAGE;
                            PersistenceHandler.userAudit(newUserName, userName, ipAddress, I18NUserUtil.getMsg("java.AddUser.User_Addition_Failed"), message, null, auditTableName, 3);
                            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                        }
                        password = PasswordGenerator.generatePassword(policy);
                    } else {
                        password = PasswordGenerator.generatePassword("Strong");
                    }
                    
                    // Together with availableAdminCount this decides whether the addition
                    // proceeds. For example a licence-counted role with 0 available slots skips
                    // the addition and ends in the generic failure reply, while a role that is not
                    // counted proceeds regardless of the slot count.
                    boolean roleCountedForLicense = RoleUtil.isRoleCountedForLicense(role);

                    if (role != null && (!roleCountedForLicense || availableAdminCount > 0)) {
                        // The policy name stored with the user matches the one the password was
                        // generated from, "Strong" when none was supplied.
                        if (policy == null || policy.equals("")) {
                            policy = "Strong";
                        }
                        // The new user's name is passed in several argument positions; the
                        // returned text is the result indicator checked against SUCCESS below.
                        message = PersistenceHandler.addNewUser(newUserName, newUserName, email, password, policy, role, dept, location, serverPort, fullName, null, false, newUserName, true);

                        if (message.equals(SUCCESS)) {

                            // The plain key is only ever put into this response under AUTHTOKEN;
                            // what addRestApiAuthToken stores is the value
                            // getAPIEncryptedAuthToken derives from it with SHA-512, so the plain
                            // key cannot be read back from that stored value later.
                            String apiKey = PMPAPIUtil.getInstance().generateAPIKey();
                            // The organisation id comes from thread-local state and is needed to
                            // find the id of the user just created; getOrgIdFromThreadLocal must
                            // return a non-null value whose text is a number, or this throws.
                            Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal().toString());
                            long newUserId = MSPUtil.getUserId(newUserName, orgId);
                            // Registers the new user as an API client bound to dnsName, the
                            // resolved address or comma-joined address list built above.
                            PMPAPIUtils.AddCLIUser(newUserId, fullName, dnsName, null, null, true, isOwnerNameEnabled);
                            String encryptedAuthToken = PMPAPIUtil.getAPIEncryptedAuthToken(apiKey, "SHA-512");
                            // The stored expiry is the millisecond time parsed from EXPIRYDATE, or
                            // -1 when the token never expires.
                            PMPAPIUtil.getInstance().addRestApiAuthToken(encryptedAuthToken, newUserId, expiryTime, "pmpapi");
                            boolean isSuperAdminEnabled = AutoLogonHelperUtil.isSuperAdminSettingEnabled();
                            // ISSUPERADMIN must be exactly "true", and it takes effect only if the
                            // global super-admin setting is enabled or the caller is already a
                            // super admin; otherwise the flag is silently ignored and the user is
                            // still created.
                            if (superAdmin != null && superAdmin.equals("true") && (isSuperAdminEnabled || isLoginUserSA)) {
                                ResourceUtils.addSuperAdmin(newUserId, true);
                            }
                            // Applied only when FeatureEditionMapper.isRAMOnly() holds; other
                            // editions skip the global ownership step.
                            if(FeatureEditionMapper.isRAMOnly()){
                                UserSharingUtil.performGlobalOwnership(newUserId);
                            }
                            // A non-empty USERGROUPNAME is honoured by creating the group when it
                            // does not exist and then adding the new user by id, so a misspelt
                            // group name yields a new group rather than an error.
                            if (userGroupName != null && !userGroupName.equals("")) {
                                if (!PMPUtils.isUserGroupExists(userGroupName)) {
                                    PersistenceHandler.addUserGroup(userGroupName, "UserGroup added by API User", ipAddress);
                                }
                                PersistenceHandler.addUserInUserGroup(PersistenceHandler.getUserGroupId(userGroupName), new String[]{Long.toString(newUserId)});
                            }
                            PersistenceHandler.userAudit(newUserName, userName, ipAddress, AuditConstants.userAdded);

                            // LinkedHashMap keeps the output in insertion order; the reply carries
                            // only the AUTHTOKEN entry.
                            HashMap outputDataHash = new LinkedHashMap();
                            outputDataHash.put("AUTHTOKEN", apiKey);
                            return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, requestUrl, UserConstants.CREATE_USER_SUCCESS_MESSAGE);
                        } else {
                            // Any non-SUCCESS text from addNewUser lands here; the specific text
                            // is not returned, only the generic userAdditionFailed message.
                            PersistenceHandler.userAudit(newUserName, userName, ipAddress, AuditConstants.userAdditionFailed, I18NUtil.getMsg("java.AddAPIUser.API_User_addtion_failed"));
                            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, AuditConstants.userAdditionFailed, false);
                        }
                    } else if (resultCode == 0) {
                        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, true);
                    } else {
                        // Reached when the role is licence-counted and no admin slots remain,
                        // since role cannot be null at this point.
                        message = UserConstants.CREATE_USER_FAILURE_MESSAGE;
                        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    }
                } else {
                    return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                }

            } else {
                // Ordinary (non-API) users take their name, first and last name, password or
                // policy, email and optional group from the same Details properties.
                String newUserName = detailsProp.getProperty("USERNAME");
                String firstName = detailsProp.getProperty("FIRSTNAME");
                String lastName = detailsProp.getProperty("LASTNAME");
                String newPassword = detailsProp.getProperty("PASSWORD");
                String policy = detailsProp.getProperty("POLICY");
                String email = detailsProp.getProperty("EMAIL");
                String userGroupName = detailsProp.getProperty("USERGROUPNAME");

                JSONObject operationObj = jsonObj.getJSONObject("operation");
                JSONObject detailsObj = operationObj.getJSONObject("Details");

                HashMap resultMap = null;
                int resultCode = -1;
                String message = UserConstants.CREATE_USER_SUCCESS_MESSAGE;

                // Mandatory fields are USERNAME, FIRSTNAME, LASTNAME, EMAIL and at least one of
                // PASSWORD or POLICY. For example an empty PASSWORD with POLICY "Strong" passes,
                // while both empty fail with the input format error.
                if ((newUserName != null) && (!newUserName.equals("")) && (firstName != null) && (!firstName.equals(""))
                        && (lastName != null) && (!lastName.equals("")) && ((newPassword != null) && (!newPassword.equals("")) || (policy != null) && (!policy.equals("")))
                        && (email != null) && (!email.equals(""))) {
                    DataObject userDataObj = PersistenceHandler.getObjects("AaaLogin", "NAME", newUserName);
                    if (userDataObj.containsTable("AaaLogin")) {
                        resultCode = -1;
                        message = UserConstants.CREATE_USER_FAILURE_MESSAGE + " - " + I18NUserUtil.getMsg("java.PersistenceHandler.User_already_exists");
                        PersistenceHandler.userAudit(newUserName, userName, ipAddress, I18NUserUtil.getMsg("java.AddUser.User_Addition_Failed"), message, null, auditTableName, 3);
                        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    } else {
                        // Creation is delegated with the whole property set, including the
                        // LOGGEDINUSERID added above; the result map must hold an Integer
                        // RESULTCODE, where 0 means success, and a MESSAGE string that is appended
                        // to the failure text.
                        resultMap = PMPAPIUserUtil.getInstance().createUser(userId, ipAddress, userName, detailsProp);
                        resultCode = (Integer) resultMap.get("RESULTCODE");
                        if (resultCode != 0) {
                            message = UserConstants.CREATE_USER_FAILURE_MESSAGE;
                            message = message + " - " + (String) resultMap.get("MESSAGE");
                            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                        } else {
                            if (userGroupName != null && !userGroupName.equals("")) {
                                // The org id is looked up only when a group is requested, because
                                // it is needed just to resolve the new user's id for the group
                                // membership.
                                Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal().toString());
                                if (!PMPUtils.isUserGroupExists(userGroupName)) {
                                    PersistenceHandler.addUserGroup(userGroupName, "UserGroup added by API User", ipAddress);
                                }
                                PersistenceHandler.addUserInUserGroup(PersistenceHandler.getUserGroupId(userGroupName), new String[]{Long.toString(MSPUtil.getUserId(newUserName, orgId))});
                            }
                            // The success reply carries only the generic success message; unlike
                            // the API-user path it returns no token or id.
                            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, true);
                        }
                    }
                } else {
                    return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                }
            }
        }
    }

    /**
     * Returns the numeric id of the user named by the USERNAME query parameter, to callers holding
     * the "User" feature role. A null or 0 id from PersistenceHandler.getUserId is reported as not
     * found; the id itself goes out under USERID.
     */
    @GET
    @Path("/getUserId")
    public String getUserId(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {

        String operationName = "GET_USERID";
        String requestUrl = "";
        Properties detailsProp = new Properties();

        boolean isJson = false;
        if (outputFormat.trim().equals("json")) {
            isJson = true;
        }
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));

        String userName = request.getParameter("USERNAME");
        String loginUser = PMPUtils.getUserName(loggedinUserId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        String auditTableName = MSPUtil.getAuditTableName();
        String message = PMPAPIConstants.USER_FETCHUSERID_SUCCESS_MESSAGE;

        if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("User").roleName)) {
            Long userId = PersistenceHandler.getUserId(userName);
            HashMap outputDataHash = new LinkedHashMap();
            // Both null and 0 are treated as "no such user", so a real user id of 0 could not be
            // returned through this call.
            if((userId == null) || (userId == 0l)){
                message = PMPAPIConstants.USER_FETCHUSERID_FAILURE_MESSAGE;
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            } else {
                outputDataHash.put("USERID", userId);
            }
            return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, requestUrl, message);
        } else {
            message = PMPAPIConstants.USER_NOT_PERMITTED  + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
        }
        // Only the refused branch reaches this line, since both outcomes of the permitted branch
        // return earlier.
        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
    }
    
     /**
     * Delete user using user id. User resource will be deleted.
     * @param outputFormat
     * @param userId
     * @return String(json)
     * @throws PMPAPIException
     * @throws Exception
     */
    @DELETE
    @Path("/{userid}")
    public String deleteUserWithId(@PathParam("outputformat") String outputFormat, @PathParam("userid") Long userId) throws PMPAPIException, Exception {
        // The id comes straight from the path; the shared deleteUser does the existence and
        // permission checks.
        String ipAddress = ClientUtil.getRemoteHost(request);
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        return deleteUser(ipAddress, loggedinUserId, userId);
    }

    /**
     * Delete user using username. User resource will be deleted.
     * @param outputFormat
     * @return String(json)
     * @throws PMPAPIException
     * @throws Exception
     */
    @DELETE
    public String deleteUserWithName(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {
        String ipAddress = ClientUtil.getRemoteHost(request);
        String userName = request.getParameter("USERNAME");
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        // The USERNAME query parameter is converted to an id here and passed on unchanged, so
        // deleteUser receives whatever getUserId returned for that name.
        Long userId = PersistenceHandler.getUserId(userName);
        return deleteUser(ipAddress, loggedinUserId, userId);
    }

    /**
     * Implements the deletion of a user resource
     * @param ipAddress - IP address of the requestor
     * @param loggedinUserId - Id of the user who made the request
     * @param userId - Id of the user to be deleted
     * @return String(json)
     * 		JSON with result of the operation
     * @throws PMPAPIException
     * @throws Exception
     */
    public String deleteUser(String ipAddress, Long loggedinUserId, Long userId) throws PMPAPIException, Exception {
        // Existence is checked before permission: an id with no contact info record gets the
        // not-found reply regardless of the caller's roles. With permission,
        // PersistenceHandler.deleteUser performs the deletion and its returned message is both the
        // reply text and the success indicator.
        String operationName = "DELETE USER";
        String loginUser = PMPUtils.getUserName(loggedinUserId);
        String fullName = PMPUtils.getUserAuditName(userId);
        String[] delUserIds = new String[1];
        delUserIds[0] = userId.toString();
        Long contactInfoId = PMPAPIUtil.getUserContactInfo(userId);
        String message = I18NUserUtil.getMsg("java.api.user.User_Deleted_Sucess", fullName);
        // A null contact info id is the sign used here that the user does not exist.
        if (contactInfoId == null) {
            message = PMPAPIConstants.USER_DELETE_FAILURE_MESSAGE + " - " + I18NUserUtil.getMsg("java.Office365PasswordReset.User_not_found");
            return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        }
        boolean isDeleteSuccess = false;
        String userRole = PMPUserUtil.getUserRole(loggedinUserId);
        String auditTableName = MSPUtil.getAuditTableName();
        // Permission is taken from the request attribute, not from the loggedinUserId argument, so
        // calling this method outside a request would fail on the missing request data.
        if (!PMPUserUtil.isUserWithFeatureRole(Long.parseLong((String) request.getAttribute("LOGGEDINUSERID")), Roles.FeatureRole.get("User_Delete").roleName)) {
            String msg = PMPAPIConstants.USER_NOT_PERMITTED;
            PersistenceHandler.userAudit(fullName, loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.role.user_do_not_have_enough_permission", new String[]{loginUser}) + " " + I18NUtil.getMsg("pmp.vct.emp.Operation_performed") + " : " + I18NUtil.getMsg("pmp.mid.Delete_User"), null, auditTableName, 3);
            return PMPAPIUtil.getInstance().getResponse(true, operationName, msg, false);

        } else {
            if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("User_Delete").roleName)) {
                // The one-element id array is the form PersistenceHandler.deleteUser accepts; its
                // returned text is passed to the caller as is.
                message = PersistenceHandler.deleteUser(delUserIds, ipAddress, loginUser, true);

                // Success is inferred from text: if the returned message contains the
                // userDeletionFailed phrase anywhere, the reply is marked failed; any other
                // message is reported as success.
                if (!message.contains(AuditConstants.userDeletionFailed)) {
                    isDeleteSuccess = true;
                }
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, isDeleteSuccess);
            } else {
                message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
                PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
            }

            return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        }
    }
    @GET
    @Path("/featureroles")
    public String getFeatureRoles(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {
        // Lists the feature role names held by the caller; there is no role check, since a user
        // may always see their own roles.
        String operationName = "GET_FEATURE_ROLES";
        String message = I18NUserUtil.getMsg("java.api.user.User_FeatureRoles_Sucess");
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        List<String> featureRoleList = PMPUserUtil.getFeatureRolesOfUser(loggedinUserId);
        return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, featureRoleList, message);
    }

    @GET
    @Path("{userid}/getSharedAccounts")
    public String getOwnedAndSharedPwds(@PathParam("outputformat") String outputFormat, @QueryParam("INPUT_DATA") String inputData,
            @PathParam("userid") Long userId) throws Exception {

        // Returns the accounts owned by or shared with the user in the path, restricted to callers
        // with an admin-type role. Optional INPUT_DATA Details may filter by RESOURCEID and
        // ACCOUNTID and page with STARTINDEX and LIMIT. A null map from
        // getOwnedAndSharedAccountsMap is reported as a failure.
        String operationName = "GET SHARED RESOURCES";
        String requestUrl = "";
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        String loggedInUserId = (String) request.getAttribute("LOGGEDINUSERID");
        boolean isAdmin = PMPUserUtil.isUserWithAdminTypeRole(Long.parseLong(loggedInUserId));
        // The admin check comes before parsing, so a non-admin is refused and audited even if the
        // input is malformed.
        if (!isAdmin) {
            String msg = PMPAPIConstants.USER_NOT_PERMITTED;
            String ipAddress = ClientUtil.getRemoteHost(request);
            String loginUser = PMPUtils.getUserName(Long.parseLong(loggedInUserId));
            String fullName = PMPUtils.getUserAuditName(loggedInUserId);
            String auditTableName = MSPUtil.getAuditTableName();
            PersistenceHandler.userAudit(fullName, loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.role.user_do_not_have_enough_permission", new String[]{loginUser}) + " " + I18NUtil.getMsg("pmp.vct.emp.Operation_performed") + " : " + I18NUtil.getMsg("pmp.mid.Delete_User"), null, auditTableName, 3);
            return PMPAPIUtil.getInstance().getResponse(true, operationName, msg, false);
        }
        if (inputData != null) {
            try {
                jsonObj = new JSONObject(inputData.trim());
            } catch (Exception ex) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
            }
        }
        if (jsonObj != null || inputXML != null) {
            detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }

        String message = PMPAPIConstants.RESOURCE_SUCCESS_MESSAGE;
        Long resourceId = null;
        Long accountId = null;
        // Each filter is optional; a present but non-numeric value makes Long.parseLong or
        // Integer.parseInt throw, and the exception leaves the method.
        if (detailsProp.getProperty("RESOURCEID") != null) {
            resourceId = Long.parseLong(detailsProp.getProperty("RESOURCEID"));
        }
        if (detailsProp.getProperty("ACCOUNTID") != null) {
            accountId = Long.parseLong(detailsProp.getProperty("ACCOUNTID"));
        }
        // Both paging values default to 0 when absent; how a LIMIT of 0 is treated is decided by
        // getOwnedAndSharedAccountsMap.
        int startIndex = 0;
        int limit = 0;
        if (detailsProp.getProperty("STARTINDEX") != null) {
            startIndex = Integer.parseInt(detailsProp.getProperty("STARTINDEX"));
        }
        if (detailsProp.getProperty("LIMIT") != null) {
            limit = Integer.parseInt(detailsProp.getProperty("LIMIT"));
        }
        HashMap outputDataHash = PMPAPIPasswordUtil.getInstance().getOwnedAndSharedAccountsMap(userId, resourceId, accountId, startIndex, limit);
        if (outputDataHash != null) {
            return PMPAPIJSONUtil.getInstance().iterateAndGetJSONResponse(operationName, outputDataHash, requestUrl, message);
        }
        message = PMPAPIConstants.RESOURCE_FAILURE_MESSAGE;
        return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
    }

    @POST
    @Path("/addUserToUserGroup")
    public String addUserToUserGroup(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {

        // Adds the user named by USERNAME to the group named by USERGROUPNAME, both query
        // parameters, for callers with UserGroup_Edit. A missing group is created first, and the
        // change is audited against the group name with " (Group Name)" appended.
        String operationName = "ADD USER TO USERGROUP";
        boolean isJson = false;
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String userName = request.getParameter("USERNAME");
        String userGroupName = request.getParameter("USERGROUPNAME");

        String loginUser = PMPUtils.getUserName(loggedinUserId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        String auditTableName = MSPUtil.getAuditTableName();
        String message = I18NUserUtil.getMsg("java.api.user.User_AddToGroup_Success", userName, userGroupName);
        if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("UserGroup_Edit").roleName)) {

            Long userId = PersistenceHandler.getUserId(userName);

            // A null or 0 id means the user does not exist; nothing is created in that case, not
            // even the group.
            if ((userId == null) || (userId == 0l)) {
                //User not exist
                message = I18NUserUtil.getMsg("java.api.user.User_AddToGroup_Failure");
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            } else {
                // Group creation happens on demand, so the call can create a new group as a side
                // effect of a misspelt name.
                if (!PMPUtils.isUserGroupExists(userGroupName)) {
                    PersistenceHandler.addUserGroup(userGroupName, "UserGroup added by API User", ipAddress);
                }
                PersistenceHandler.addUserInUserGroup(PersistenceHandler.getUserGroupId(userGroupName), new String[]{Long.toString(userId)});
                String groupName =  userGroupName + " (Group Name)";
                PersistenceHandler.userAudit(groupName, loginUser, ipAddress, AuditConstants.userGroupModified, I18NUtil.getMsg("java.usergroup.user_added_to_group", new String[]{userName}), null, 3);
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, true);
            }

        } else {
            message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
        }
        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
    }

    /**
     * Method to lock the user account.
     *
     * @param outputFormat. json format
     * @return String
     * @throws PMPAPIException
     * @throws Exception
     */
    @PUT
    @Path("/lock")
    public String lockUser(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {
        // Locking passes false as the target status to lockAction; the caller, name and address
        // come from the current request.
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String userName = request.getParameter("USERNAME");
        String ipAddress = ClientUtil.getRemoteHost(request);
        return lockAction(loggedinUserId, userName, ipAddress, outputFormat, false );
    }

    /**
     * Method to unlock the user account.
     *
     * @param outputFormat. json format
     * @return String
     * @throws PMPAPIException
     * @throws Exception
     */
    @PUT
    @Path("/unlock")
    public String unlockUser(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {
        // Unlocking passes true as the target status to lockAction; otherwise identical to
        // lockUser.
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String userName = request.getParameter("USERNAME");
        String ipAddress = ClientUtil.getRemoteHost(request);
        return lockAction(loggedinUserId, userName, ipAddress, outputFormat, true );
    }

    /**
     * Shared lock and unlock logic, where status true means unlock. The steps run in order:
     * User_Lock_UnLock role, the named user exists, the target is not the caller, and the user's
     * current state allows the change. For example unlocking an already active user returns
     * "already unlocked" without writing anything.
     */
    private String lockAction(Long loggedinUserId, String userName, String ipAddress, String outputFormat, boolean status) throws PMPAPIException, Exception {
        String operationName = status ? "UNLOCK USER" : "LOCK USER";
        boolean isJson = false;
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }
        String loginUser = PMPUtils.getUserName(loggedinUserId);
        String auditTableName = MSPUtil.getAuditTableName();
        String message = status ? I18NUserUtil.getMsg("java.api.user.User_Unlock_Success", userName) : I18NUserUtil.getMsg("java.api.user.User_Lock_Success", userName);

        if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("User_Lock_UnLock").roleName)) {
            // The id is looked up before existence is confirmed; isUserExists, not a null id,
            // decides the not-found branch.
            Long userId = PersistenceHandler.getUserId(userName);
            if(PersistenceHandler.isUserExists(userName)) {

                // Long.equals compares values, so a caller cannot lock or unlock their own
                // account; a null userId never equals the caller's id.
                if(!loggedinUserId.equals(userId)) {
                    // Unlock is allowed only for a disabled user and lock only for an active one,
                    // which makes repeated calls report the current state instead of writing
                    // again.
                    boolean isActionAllowed = status ? UserUtils.isDisabledUser(userId) : UserUtils.isActiveUser(userId);
                    if (isActionAllowed) {
                        // The status change and the audit row happen only in this branch; the
                        // audit action chosen is login enabled for unlock and login disabled for
                        // lock.
                        UserUtils.updateUserStatus(userId, status, loggedinUserId);
                        PersistenceHandler.userAudit(userName, loginUser, ipAddress, status ? AuditConstants.userLoginEnabled : AuditConstants.userLoginDisabled, null, null, 3);
                        return PMPAPIUtil.getInstance().getResponse(true, operationName, message, true);
                    } else {
                        message = status ? I18NUserUtil.getMsg("java.api.userStatus.user_already_unlocked") : I18NUserUtil.getMsg("java.api.userStatus.user_already_locked");
                        return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                    }
                } else {
                    message = I18NUserUtil.getMsg("java.UseTransformer.status.logged_in_user_cannot");
                    return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                }
            } else {
                message = (status ? I18NUserUtil.getMsg("java.api.user.User_Unlock_Failure", userName) : I18NUserUtil.getMsg("java.api.user.User_Lock_Failure", userName))+ " - " + I18NUserUtil.getMsg("java.Office365PasswordReset.User_not_found");
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            }
        } else {
            message = PMPAPIConstants.USER_NOT_PERMITTED  + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
        }
        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
    }
    /**
     * Method to reset the user MFA .
     *
     * @param outputFormat. json format
     * @return String
     * @throws PMPAPIException
     * @throws Exception
     */
    @PUT
    @Path("/resetMFA")
    public String resetMFA(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String userName = request.getParameter("USERNAME");
        String ipAddress = ClientUtil.getRemoteHost(request);
        // The raw client type from the request is refined with the requestFrom header before being
        // passed on to the MFA reset.
        int client = PMPAPIUtil.getClientType(request);
        int clientType = PMPAPIUtil.getClientType(client, request.getHeader("requestFrom"));
        return resetMFAForUser(loggedinUserId, userName, ipAddress, outputFormat, clientType);
    }




    /**
     * Resets second-factor settings for the user named by USERNAME, for callers with the Reset_MFA
     * role. Missing users and self-resets get the same generic "reset failed" message. When
     * allowed, the reply is whatever TwoFactorAuthUtils.resetMFA returns, so its format and audit
     * are decided there.
     */
    private String resetMFAForUser(Long loggedinUserId, String userName, String ipAddress, String outputFormat, int clientType)throws PMPAPIException, Exception{
    	boolean isJson = false;
    	String operationName = "Reset MFA";
    	String message;
    	if ("json".equals(outputFormat.trim())) {
    		isJson = true;
    	}
    	String loginUser = PMPUtils.getUserName(loggedinUserId);
    	String auditTableName = MSPUtil.getAuditTableName();
    	message = I18NUserUtil.getMsg("java.GeneralTransformer.Reset_MFA_failed");

    	if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("Reset_MFA").roleName)) {
    		Long userId = PersistenceHandler.getUserId(userName);
    		if (PersistenceHandler.isUserExists(userName)) {
    			// A caller cannot reset their own MFA through this call; the refusal text does not
    			// say why.
    			if (!loggedinUserId.equals(userId)) {
    				return TwoFactorAuthUtils.resetMFA(userId,
    						ipAddress, PMPUtils.getUserName(loggedinUserId), operationName, clientType);
    			} else {
    				message = I18NUserUtil.getMsg("java.GeneralTransformer.Reset_MFA_failed");
    				return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
    			}
    		} else {
    			message = I18NUserUtil.getMsg("java.GeneralTransformer.Reset_MFA_failed");
    			return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
    		}
    	} else {
    		message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
    		PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
    	}
    	return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
    }	

    /**
     * This method is to fetch the user table details
     * @param outputFormat
     * @param limit
     * @param offset
     * @param isCountOnly
     * @return JSON Response
     */
    @GET
    @Path("/getUserTable")
    public String getShareTable(@PathParam("outputformat") String outputFormat
            , @DefaultValue("1000") @QueryParam("LIMIT") Long limit, @DefaultValue("0") @QueryParam("OFFSET") Long offset
            , @DefaultValue("false") @QueryParam("TOTALCOUNT") boolean isCountOnly) throws PMPAPIException, Exception {

        // Returns a page of the user table, or only its count, for callers with the ME_Integration
        // role. LIMIT defaults to 1000, OFFSET to 0 and TOTALCOUNT to false. Unlike the other
        // endpoints, a refused call writes no audit row.
        String operationName = "GET USER DETAILS";
        String requestUrl = "";
        String message = "SUCCESS";
        Map outputDataHash;
        boolean isJson = false;
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }

        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));

        if (PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("ME_Integration").roleName)) {

            outputDataHash = PMPAPIPasswordUtil.getInstance().getUserTableJson(limit, offset, isCountOnly);

            // The count-only map is serialised directly, while the full table map is passed to
            // iterateAndGetJSONResponse; both pass false as their last flag.
            if (isCountOnly) {
                return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, requestUrl, message, false);
            } else {
                return PMPAPIJSONUtil.getInstance().iterateAndGetJSONResponse(operationName, outputDataHash, requestUrl, message, false);
            }

        } else {
            message = PMPAPIConstants.USER_NOT_PERMITTED  + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
        }
        return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
    }

    @POST
    @Path("/{userid}")
    public String updateAPIUserHostName(@PathParam("outputformat") String outputFormat, @PathParam("userid") Long operatedUserId,
            @FormParam("INPUT_DATA") String inputData) throws PMPAPIException, Exception {

        // Adds or removes hostnames of the API user in the path. The feature is off unless the
        // apiuser.changehostname system property is exactly "true", and that check precedes
        // everything, including the caller lookup.
        String operationName = "UPDATE HOSTNAME";

        if (!"true".equals(System.getProperty("apiuser.changehostname"))) {
            return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.role.unauthorized_msg"), false);
        }

        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String userName = PMPUtils.getUserName(userId);
        // The operated user's name is looked up before any input or permission check and is passed
        // on for the update.
        String operatedUserName = PMPUtils.getUserName(operatedUserId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        int clientType = PMPAPIUtil.getClientType(request);
        boolean isSlave = ClientUtil.isSlave();
        boolean isMSSQLSlave = ClientUtil.isMSSQLSlave();
        if(isSlave || isMSSQLSlave){
            return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.Operation_is_not_allowed_in"), false);
        }
        if (inputData != null) {
            try {
                boolean isXssInput = PMPAPIUtil.getInstance().validateXSSInput(inputData, userName, ipAddress);
                if (isXssInput) {
                    return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, AuditConstants.harmfulContentEntered, false);
                }
                jsonObj = new JSONObject(inputData.trim());
            } catch (Exception ex) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
            }
        }
        if (jsonObj != null || inputXML != null) {
            detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        if (jsonObj == null) {
            return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
        }
        boolean isJson = false;
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }

        // HOSTNAME is required; when it is missing or empty, ISADD and ISDELETE are not examined.
        String hostName = detailsProp.getProperty("HOSTNAME");
        if (hostName != null && !"".equals(hostName)) {
            Boolean isAdd = Boolean.parseBoolean(detailsProp.getProperty("ISADD"));
            Boolean isDelete = Boolean.parseBoolean(detailsProp.getProperty("ISDELETE"));
            // By Java precedence this reads (isAdd and isDelete) or (neither and the csv property
            // is "true"). So ISADD and ISDELETE both true is always rejected, while both false is
            // rejected only in csv mode and otherwise passed on to updateHostNameForApiUser.
            if (isAdd == true && isDelete == true || isAdd == false
                    && isDelete == false && "true".equals(System.getProperty("restapi.hostname.csv"))) {
                return PMPAPIUtil.getInstance().getResponse(isJson, operationName, I18NUserUtil.getMsg("java.APIUser.Specify_Operation"), false);
            }

            String auditTableName = MSPUtil.getAuditTableName();
            String message = "";
            Boolean status = false;
            JSONObject json = new JSONObject();
            // The User_APIUser_Edit check comes after the input checks, so malformed or incomplete
            // input is reported before a permission refusal.
            if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("User_APIUser_Edit").roleName)) {
                message = PMPAPIConstants.USER_NOT_PERMITTED;
                PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AuditConstants.accessForbidden, I18NUserUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
                return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, status);
            } else {
                // The helper returns a JSONObject whose "message" String and "status" Boolean
                // become the reply; a missing key makes get throw.
                json = PMPAPIUtils.updateHostNameForApiUser(operatedUserId, isAdd, isDelete, hostName, ipAddress, userName, operatedUserName, clientType);
                message = (String) json.get("message");
                status = (Boolean) json.get("status");
                return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, status);
            }
        } else {
            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, I18NUserUtil.getMsg("java.APIUser.Specify_Hostname"), false);
        }
    }

    @GET
    @Path("/getUserGroupId")
    public String getUserGroupId(@PathParam("outputformat") String outputFormat) throws PMPAPIException, Exception {

        // Returns the id of the group named by USERGROUPNAME to callers with the UserGroup role.
        // An empty name is rejected before the role check, and any exception in the body is logged
        // at INFO and answered with the generic failure message.
        String operationName = "GET_USERGROUPID";
        String requestUrl = "";
        String message = PMPAPIConstants.USER_FETCHUSERGROUPID_FAILURE_MESSAGE;
        Properties detailsProp = new Properties();

        boolean isJson = false;
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }
        try {
            Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
            String userGroupName = request.getParameter("USERGROUPNAME");
            String loginUser = PMPUtils.getUserName(loggedinUserId);
            String ipAddress = ClientUtil.getRemoteHost(request);
	    // Checked before the permission test, so an empty name gets this reply without an audit
	    // row even from a caller lacking the role.
	    if((userGroupName == null || "".equals(userGroupName))){
                message = I18NUserUtil.getMsg("java.api.Usergroup_Name_Should_Not_Be_Empty");
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            }
            String auditTableName = MSPUtil.getAuditTableName();

            if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("UserGroup").roleName)) {

                Long userGroupId = PersistenceHandler.getUserGroupId(userGroupName); // null or 0l indicate user group is not available
                HashMap outputDataHash = new LinkedHashMap();
                // As with user ids, null and 0 both mean the group was not found.
                if((userGroupId == null) || (userGroupId == 0l)){
                    message = PMPAPIConstants.USER_FETCHUSERGROUPID_FAILURE_MESSAGE;
                    return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);

                }else {
                    outputDataHash.put("USERGROUPID", userGroupId);
                    message = PMPAPIConstants.USER_FETCHUSERGROUPID_SUCCESS_MESSAGE;
                    return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, requestUrl, message);
                }

            } else {
                message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
                PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
            }
            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
        } catch (Exception exception) {
            logger.log(Level.INFO, "Exception occurred in fetching UserGroup ID:" + exception);
            message = PMPAPIConstants.USER_FETCHUSERGROUPID_FAILURE_MESSAGE;
            return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        }

    }

     /**
     * Fetch the resources of a user
     * @param outputFormat : json
     * @param user_id      : User ID whose resources are to be fetched
     * @param inputData    : Filters for the request
     * @return 
     * @throws java.lang.Exception 
     */
    @GET
    @Path("/{userId}/resources")
    public javax.ws.rs.core.Response getResourcesOfUser(@PathParam("outputformat") String outputFormat,
            @PathParam("userId") Long user_id, @QueryParam("INPUT_DATA") String inputData) throws Exception {

        // Returns the resources visible to the user in the path, with the HTTP status reflecting
        // the outcome: 400 for bad input, 401 for refused access, 404 for missing data, 406 for
        // unsupported types and 500 for any exception. A super admin, or a user asking about
        // themselves, goes straight to the lookup. Anyone else must name an ACCOUNTID and pass the
        // account, sharing, pending-request, domain and admin checks below.
        String operationName = "GET RESOURCES OF A USER";
        String requestUrl = "getResourcesOfUser";
        Element inputXML = null;

        // get loggedInUser details
        Long loggedInUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        boolean status = false;
        String message = PMPAPIConstants.RESOURCE_FAILURE_MESSAGE;
        Properties detailsProp = new Properties();
        JSONObject jsonObj = null;
        try {
            if (inputData != null) {
                try {
                    // An XSS hit and a JSON parse error both give 400 with the same
                    // INPUT_FORMAT_ERROR operation name, differing only in message text.
                    boolean isXssInput = PMPAPIUtil.getInstance().validateXSSInput(inputData, loggedInUserName, ipAddress);
                    if (isXssInput) {
                        String output = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, AuditConstants.harmfulContentEntered, status);
                        return Response.status(Response.Status.BAD_REQUEST).entity(output).build();
                    }
                    jsonObj = new JSONObject(inputData.trim());
                } catch (Exception ex) {
                    String output = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR,
                            PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                    return Response.status(Response.Status.BAD_REQUEST).entity(output).build();
                }
            }

            // If JSON or XML is present in the input data
            if (jsonObj != null || inputXML != null) {
                // INPUT_DATA is optional here; without it detailsProp stays empty apart from the
                // context keys set next.
                detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
            }

            // Get loggedInUser Context
            detailsProp.setProperty("LOGGEDINUSERID", String.valueOf(loggedInUserId));
            // These keys, together with LOGGEDINUSERID and VIEWTYPE, travel to getResourceMap
            // inside detailsProp, so later code can read caller context from the same properties.
            detailsProp.setProperty("loggedInUserName", loggedInUserName);
            detailsProp.setProperty("ipAddress", ipAddress);

            // the view type is always set to ALLMYPASSWORD
            String viewType = "ALLMYPASSWORD";
            detailsProp.setProperty("VIEWTYPE", viewType);
            viewType = detailsProp.getProperty("VIEWTYPE");

            // get the details of loggedInUser
            Boolean isSuperAdmin = ResourceUtils.isSuperAdmin(loggedInUserId);
            // Long.equals compares the two ids by value, so asking for one's own resources skips
            // the ACCOUNTID requirement and the access checks below.
            Boolean isSameUserAsLoggedInUser = (loggedInUserId.equals(user_id));

            // verify the viewType parameter
            if (viewType != null && !"ALLMYPASSWORD".equalsIgnoreCase(viewType)
                    && !"FAVOURITEPASSWORD".equalsIgnoreCase(viewType)
                    && !"RECENTLYACCESSEDPASSWORD".equalsIgnoreCase(viewType)
                    && !"RECENTPASSWORD".equalsIgnoreCase(viewType)) {
                message = PMPAPIConstants.RESOURCE_FAILURE_MESSAGE2;

                String output = PMPAPIUtil.getInstance().getResponse(true, operationName, (message), false,
                        APIStatusCodes.VIEWTYPE_NOT_SUPPORTED);
                return Response.status(Response.Status.NOT_ACCEPTABLE).entity(output).build();
            } // using viewType to distinguish between remote clients
            else if (viewType != null && ("WINDOWSRDPPASSWORD".equalsIgnoreCase(viewType)
                    || "LINUXSSHPASSWORD".equalsIgnoreCase(viewType))
                    && !PMPUserUtil.isUserWithFeatureRole(loggedInUserId, Roles.FeatureRole.get("AutoLogon").roleName)) {
                message = PMPAPIConstants.USER_NOT_PERMITTED;

                String output = PMPAPIUtil.getInstance().getResponse(true, operationName, (message), false,
                        APIStatusCodes.UNAUTHORIZED_ACCESS);
                return Response.status(Response.Status.UNAUTHORIZED).entity(output).build();
            } // if accountId is missing in the input data (ex: in case loggedInUser require details of another user but doesn't have the accountID of that user)
            else if (!isSameUserAsLoggedInUser && !isSuperAdmin && (!detailsProp.containsKey("ACCOUNTID")
                    || "".equals(detailsProp.getProperty("ACCOUNTID")))) {
                // For a caller who is neither the target user nor a super admin, a missing or
                // empty ACCOUNTID is answered with 404 MANDATORY_PARAM_MISSING before the user id
                // is even checked.
                message = I18NUserUtil.getMsg("java.restapi.getAllResources.provide_mandatory_details");

                String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                        APIStatusCodes.MANDATORY_PARAM_MISSING);
                return Response.status(Response.Status.NOT_FOUND).entity(output).build();

            } // if its an invalid user Id
            else if (!PMPAPIUtils.isUserExists(user_id)) {
                // An unknown user id gives 404 USER_INVALID; this runs for every caller, super
                // admins included.
                message = I18NUserUtil.getMsg("jsp.login.AjaxResponse.User_does_not_exist");

                String output = PMPAPIUtil.getInstance().getResponse(true, operationName, (message), false,
                        APIStatusCodes.USER_INVALID);
                return Response.status(Response.Status.NOT_FOUND).entity(output).build();
            } // check for superAdmin/ loggedinUser details
            else if (!isSuperAdmin && !isSameUserAsLoggedInUser) {
                // Another user's resources: ACCOUNTID is mandatory and access to that account is validated
                Long accessControlId = -1L;
                // A non-numeric ACCOUNTID makes Long.valueOf throw, which the outer catch turns
                // into a 500 reply.
                Long accountID = Long.valueOf(detailsProp.getProperty("ACCOUNTID"));
                String accountName = PMPUtils.getAccountName(accountID);
                Long resourceID = ResourceUtils.getResourceId(accountID);
                //check whether the account exists under its resource
                if (!DiscoveryUtils.isAccountExists(resourceID, accountName)) {
                    message = I18NUserUtil.getMsg("java.Accounts.account_doesn't_exist");

                    String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                            APIStatusCodes.ACCOUNT_NOT_FOUND);
                    return Response.status(Response.Status.NOT_FOUND).entity(output).build();
                }
                else {

                    // the user must have a password request for the account that is waiting for approval
                    Long passwdId = PersistenceHandler.getPasswordId(accountID);
                    // A passwdReqID of 0 means the target user has no password request on this
                    // account; the approval status comes from the same password id and user.
                    Long passwdReqID = AccessControlUtils.getPasswdReqID(passwdId, user_id);
                    long approveStatus = AccessControlUtils.getRequestStatus(passwdId, user_id);
                    // check if the resource is shared to user_id
                    boolean isResourceSharedToUser = AuthorizationUtil.isResourceAccessible(user_id, "readonly", resourceID);

                    // All three must hold: the resource is readable by the target user, a request
                    // exists, and that request is still waiting for approval. For example an
                    // already approved request, whose status differs from WAITING_FOR_APPROVAL, is
                    // refused with 401.
                    if (!isResourceSharedToUser || (passwdReqID == 0)
                            || approveStatus != AccessControlUtils.AccessControlState.WAITING_FOR_APPROVAL.stateIndentificationNumber) {
                        message = I18NUserUtil.getMsg("java.admin.You_are_not_allowed_to_perform_this_operation");
                        String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                                APIStatusCodes.UNAUTHORIZED_ACCESS);
                        return Response.status(Response.Status.UNAUTHORIZED).entity(output).build();
                    } else {
                        // domain account check
                        String osType = PersistenceHandler.getOSType(resourceID);                        
                        // Only resources whose OS type is exactly "WindowsDomain" are supported on
                        // this path; anything else gets 406 TYPE_NOT_SUPPORTED.
                        if (!("WindowsDomain".equals(osType))) {
                            message = I18NUserUtil.getMsg("java.restapi.getAllResources.operation_supported_onlyForDomainAccount");
                            String output = PMPAPIUtil.getInstance().getResponse(true, operationName, (message), false,
                                    APIStatusCodes.TYPE_NOT_SUPPORTED);
                            return Response.status(Response.Status.NOT_ACCEPTABLE).entity(output).build();
                        }
                        accessControlId = AccessControlUtils.getAccessControlId(accountID.longValue());
                        // The caller must be an authorised admin or group admin of the account's
                        // access control settings, so an approver can see the requester's
                        // resources.
                        if (!AuthUtil.isAccessControlAuthorizedAdmin(loggedInUserId, accessControlId)
                                && !AuthUtil.isAccessControlAuthorizedGroupAdmin(loggedInUserId, accessControlId)) {
                            message = I18NUserUtil.getMsg("java.admin.You_are_not_allowed_to_perform_this_operation");
                            String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                                    APIStatusCodes.UNAUTHORIZED_ACCESS);
                            return Response.status(Response.Status.UNAUTHORIZED).entity(output).build();
                        }

                    }

                }

            }

            // The final flag passed as true and the filters in detailsProp are applied by
            // getResourceMap; a null result is answered with 404 DATA_NOT_AVAILABLE.
            Map outputDataHash = (Map) PMPAPIPasswordUtil.getInstance().getResourceMap(detailsProp, user_id, true);
            
            if (outputDataHash != null) {
                message = (PMPAPIConstants.RESOURCE_SUCCESS_MESSAGE);

                String output = PMPAPIJSONUtil.getInstance().iterateAndGetJSONResponse(operationName, outputDataHash, requestUrl, message, false, APIStatusCodes.SUCCESS);
                return Response.status(Response.Status.OK).entity(output).build();
            }
            else {
                String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                        APIStatusCodes.DATA_NOT_AVAILABLE);
                return Response.status(Response.Status.NOT_FOUND).entity(output).build();
            }

        } catch (Exception exception) {
            // Logged at FINER, which the default java.util.logging setup at INFO does not print,
            // so these failures stay invisible unless logging is raised.
            logger.log(Level.FINER, "Exception occurred in fetching user resources: ", exception);
            // The message is whatever was last assigned, RESOURCE_FAILURE_MESSAGE unless a later
            // step changed it.
            String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false,
                    APIStatusCodes.EXCEPTION);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(output).build();
        }
    }

    /**
     * Service to remove user(s) from user group(s)
     *
     * @param outputFormat The format in which the response is to be sent to the user.
     * @param inputData JSON Object that contains user(s) and user group(s) details.
     * @return Response with the result of the operation
     * @throws PMPAPIException
     * @throws Exception
     */
    @POST
    @Path("/removeUserFromUserGroup")
    public javax.ws.rs.core.Response removeUserFromUserGroup(@PathParam("outputformat") String outputFormat, @FormParam("INPUT_DATA") String inputData) throws PMPAPIException, Exception {

        // Removes each listed user from each listed group and reports one result entry per
        // attempt. Input needs operation.Details with USERIDS and USERGROUPIDS arrays, and the
        // caller needs UserGroup_Edit. Unknown ids are reported individually rather than failing
        // the whole call. Overall success means at least one removal worked, and every reply after
        // the permission check uses HTTP 202 whatever the outcome.
        boolean isJson = false;
        String operationName = "REMOVE USER FROM USER_GROUP";
        String orgLoginUrlName = request.getHeader("orgName");
        // The full request URL, not an empty string as in other methods, is passed into the JSON
        // reply.
        String requestUrl = request.getRequestURL().toString();
        String status = null;
        String outputMsg = "";
        int client = PMPAPIUtil.getClientType(request);
        // The client type is refined with the requestFrom header and passed to
        // removeUserFromUserGroup for its own records.
        int clientType = PMPAPIUtil.getClientType(client, request.getHeader("requestFrom"));
        String message = "Removed Users";
        Map responseDetails = new HashMap();
        Map<String, String> detail = new HashMap<String, String>();
        ArrayList<Map<String, String>> detailsArray = new ArrayList<Map<String, String>>();
        JSONObject jsonObj = null, operationObj, detailsObj;
        Element inputXML = null;
        Long loggedinUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String loginUser = PMPUtils.getUserName(loggedinUserId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        if ("json".equals(outputFormat.trim())) {
            isJson = true;
        }
        if (inputData != null) {
            try {
                try {
                    // The XSS screen has its own try so that an exception from it gives 400 with
                    // INPUT_FORMAT_ERROR, while a JSON parse error is caught by the outer handler
                    // with the operation name instead.
                    boolean isXssInput = PMPAPIUtil.getInstance().validateXSSInput(inputData, loginUser, ipAddress);
                    if (isXssInput) {
                        String output = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, AuditConstants.harmfulContentEntered, false);
                        return Response.status(Response.Status.BAD_REQUEST).entity(output).build();
                    }
                } catch (Exception ex) {
                    String output = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                    return Response.status(Response.Status.BAD_REQUEST).entity(output).build();
                }
                jsonObj = new JSONObject(inputData.trim());
                if (jsonObj == null) {
                    PMPAPIUtil.getInstance().getResponse(isJson, operationName, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                    return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                }
            } catch (Exception ex) {
                outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
            }
            // With MSP enabled and an orgName header present, the organisation is set from the
            // header before the permission check; a failure gives 401. Without the header the
            // organisation already in place is used.
            if (MSPUtil.isMSPEnabled) {
                if (orgLoginUrlName != null) {
                    boolean isOrgSet = PMPAPIUtil.setorgFromHeader(loggedinUserId, orgLoginUrlName);
                    if (!isOrgSet) {
                        message = I18NUserUtil.getMsg("java.api.you_are_not_allowed_to_access_this_organization");
                        outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
                    }
                }
            }

            String auditTableName = MSPUtil.getAuditTableName();
            if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("UserGroup_Edit").roleName)) {
                operationObj = jsonObj.getJSONObject("operation");
                detailsObj = operationObj.getJSONObject("Details");
                JSONArray userIdArr = new JSONArray(), userGroupIdArr = new JSONArray();
                try {
                    // Either key may be absent, leaving an empty array that the emptiness checks
                    // below reject; a key that holds a non-array value throws and is answered with
                    // Param_Not_List.
                    if (detailsObj.has("USERIDS")) {
                        userIdArr = detailsObj.getJSONArray("USERIDS");
                    }
                    if (detailsObj.has("USERGROUPIDS")) {
                        userGroupIdArr = detailsObj.getJSONArray("USERGROUPIDS");
                    }
                } catch (Exception e) {
                    message = I18NUserUtil.getMsg("java.api.Param_Not_List");
                    logger.log(Level.INFO, message, e);
                    outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    return Response.status(Response.Status.ACCEPTED).entity(outputMsg).build();
                }
                // Empty lists are answered with 202 and a failure message, not 400, matching the
                // other replies after the permission check.
                if (userIdArr.isEmpty()) {
                    message = I18NUserUtil.getMsg("java.api.UserId_List_Empty");
                    outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    return Response.status(Response.Status.ACCEPTED).entity(outputMsg).build();
                }
                if (userGroupIdArr.isEmpty()) {
                    message = I18NUserUtil.getMsg("java.api.UserGroupId_List_Empty");
                    outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                    return Response.status(Response.Status.ACCEPTED).entity(outputMsg).build();
                }
                // HashSets drop duplicate ids, so listing the same user twice gives one attempt
                // per group; their iteration order, and so the order of result entries, is not the
                // input order.
                HashSet<Long> userIdList = new HashSet(), userGroupIdList = new HashSet();
                Long userId;
                String userName = null, userGroupName = null;

                // A non-numeric entry makes Long.parseLong throw; nothing in the loops catches it,
                // so the exception leaves the method.
                for (Object userIdObj : userIdArr) {
                    userId = Long.parseLong(userIdObj.toString());
                    userName = PMPUtils.getUserName(userId);
                    // An unknown user id gets one Failed entry here and is left out of the pairing
                    // below, so it is not reported again per group.
                    if (userName == null) {
                        detail.put("USERID", userId.toString());
                        detail.put("status", "Failed");
                        detail.put("message", I18NUserUtil.getMsg("java.api.userId_notFound"));
                        detailsArray.add(detail);
                        // A fresh map is started after each entry is added, because the list holds
                        // references and reusing the same map would overwrite earlier entries.
                        detail = new HashMap();
                        continue;
                    }
                    userIdList.add(userId);
                }
                Long userGroupId;
                for (Object userGroupIdObj : userGroupIdArr) {
                    userGroupId = Long.parseLong(userGroupIdObj.toString());
                    userGroupName = PersistenceHandler.getUserGroupName(userGroupId);
                    if (userGroupName == null) {
                        detail.put("USERGROUPID", userGroupId.toString());
                        detail.put("status", "Failed");
                        detail.put("message", I18NUserUtil.getMsg("java.api.userGroupId_notFound"));
                        detailsArray.add(detail);
                        detail = new HashMap();
                        continue;
                    }
                    userGroupIdList.add(userGroupId);
                }
                boolean partialSuccess = false, isValidOrgRange = false, success = false, userInUsrGrp = false;
                // Every valid user is paired with every valid group. For example users {5, 7} and
                // groups {2, 3} give four attempts and four result entries, each carrying both
                // ids.
                for (Long userIdObj : userIdList) {
                    for (Long userGroupIdObj : userGroupIdList) {
                        userId = userIdObj;
                        userGroupId = userGroupIdObj;
                        detail.put("USERID", userId.toString());
                        detail.put("USERGROUPID", userGroupId.toString());
                       
                        // A pair outside the caller's organisation range is reported with the same
                        // userId_notFound message used for unknown ids.
                        isValidOrgRange = UserSharingUtil.isValidOrgRangeCheck(userId, userGroupId, request);
                        if (isValidOrgRange) {
                            userInUsrGrp = UserSharingUtil.isUserInUserGroup(userId, userGroupId);
                            if (userInUsrGrp) {

                                // Removal is attempted only when the user is actually in the
                                // group; otherwise the entry says the user is not in that group.
                                success = UserSharingUtil.removeUserFromUserGroup(userId, userGroupId, ipAddress, clientType);

                                if (success) {

                                    // Set on the first success and never cleared, so one
                                    // successful removal among many failures makes the overall
                                    // status Success.
                                    partialSuccess = success;
                                    detail.put("status", "Success");
                                    detail.put("message", I18NUserUtil.getMsg("java.api.User_Removed_Successfully"));
                                    // The MSP group membership cache is updated only when an MSP
                                    // organisation is set on the current thread.
                                    if (MSPUtil.isMSPEnabled) {
                                        if (MSPUtil.isMSPOrgInThread()) {
                                            MSPUtil.updateUserGroups(userGroupId, new Long[]{userId}, false);
                                        }
                                    }
                                } else {
                                    detail.put("status", "Failed");
                                    detail.put("message", I18NUserUtil.getMsg("java.api.Failed_Removing_User"));
                                }
                            } else {
                                detail.put("status", "Failed");
                                detail.put("message", I18NUserUtil.getMsg("java.api.User_does_not_exist_in_user_group"));
                            }
                        } else {
                            detail.put("status", "Failed");
                            detail.put("message", I18NUserUtil.getMsg("java.api.userId_notFound"));
                        }

                        detailsArray.add(detail);
                        detail = new HashMap();
                        // The per-pair flags are cleared so that no value from one attempt can
                        // carry into the next.
                        isValidOrgRange = false;
                        success = false;
                        userInUsrGrp = false;
                    }
                }
                // The entries for unknown ids come first in RESULT, followed by the per-pair
                // entries in set iteration order.
                responseDetails.put("RESULT", detailsArray);
                if (partialSuccess) {
                    status = "Success";
                    message = I18NUserUtil.getMsg("java.api.Removed_users_from_user_groups");
                    outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, responseDetails, requestUrl, message, false, status);
                    return Response.status(Response.Status.ACCEPTED).entity(outputMsg).build();
                } else {
                    status = "Failed";
                    message = I18NUserUtil.getMsg("java.api.Failed_removing_users_from_user_groups");
                    outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, responseDetails, requestUrl, message, false, status);
                    return Response.status(Response.Status.ACCEPTED).entity(outputMsg).build();
                }
            } else {
                message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
                PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
                outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
                return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
            }

        }
        // Reached only when INPUT_DATA was absent, because every branch inside the non-null block
        // returns.
        outputMsg = PMPAPIUtil.getInstance().getResponse(isJson, operationName, I18NUserUtil.getMsg("java.editUser.inputData.empty"), false);
        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
    }

}

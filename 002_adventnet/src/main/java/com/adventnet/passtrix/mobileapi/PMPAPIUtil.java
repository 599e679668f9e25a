package com.adventnet.passtrix.mobileapi;

import com.adventnet.ds.query.Column;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.organization.OrganizationUserUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;

/**
 * The REST API's request and response handling: client types, API keys, input parsing and the
 * {"operation": {...}} answers (as XML when JSON is not asked for).
 */
public class PMPAPIUtil {
    private static final PMPAPIUtil INSTANCE = new PMPAPIUtil();
    /** Client type numbers, as audited: 3 is the REST API. */
    private static final String[] CLIENT_TYPES = {null, "Web", "Mobile", "REST API", "Browser Extension", "Windows Agent", "Linux Agent", "Command Line", "Offline App"};
    private static final Pattern HARMFUL = Pattern.compile("<\\s*script|javascript:|on[a-z]+\\s*=|<\\s*iframe", Pattern.CASE_INSENSITIVE);

    public static PMPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The client type of a request to the REST API. */
    public static int getClientType(HttpServletRequest request) {
        return 3;
    }

    /** The client named by the requestFrom header, else the given one. */
    public static int getClientType(int client, String requestFrom) {
        int named = getClientTypeNoFromString(requestFrom);
        return named > 0 ? named : client;
    }

    public static String getClientType(Integer clientType) {
        return clientType == null || clientType < 1 || clientType >= CLIENT_TYPES.length ? null : CLIENT_TYPES[clientType];
    }

    /** The number of the client type whose name the text holds; 0 for none. */
    public static int getClientTypeNoFromString(String text) {
        for (int i = 1; text != null && i < CLIENT_TYPES.length; i++) {
            if (text.toLowerCase().contains(CLIENT_TYPES[i].toLowerCase())) {
                return i;
            }
        }
        return 0;
    }

    /** The form an API key is stored in: the hex digest of its text. */
    public static String getAPIEncryptedAuthToken(String apiKey, String algorithm) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(apiKey.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user's contact record; null when the user has none. */
    public static Long getUserContactInfo(Long userId) throws Exception {
        return (Long) PersistenceHandler.getObjects("AaaContactInfo", "USER_ID", userId).getFirstValue("AaaContactInfo", "CONTACTINFO_ID");
    }

    /** Works for the organization of that login URL name when the user manages it; false otherwise. */
    public static boolean setorgFromHeader(Long userId, String orgLoginUrlName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_OrganizationDetails", "LOGINURL"), orgLoginUrlName, QueryConstants.EQUAL)
                .and(OrganizationUserUtil.getManagingOrganizationsSubQueryCriteria(userId));
        Object orgId = PersistenceHandler.getObjects("Ptrx_OrganizationDetails", criteria).getFirstValue("Ptrx_OrganizationDetails", "ORGANIZATIONID");
        if (orgId == null) {
            return false;
        }
        PMPThreadLocal.setOrganization(orgId.toString());
        return true;
    }

    /** True, after auditing it, when the input carries script or markup that could run in a page. */
    public static boolean validateXSSInput(String input, String userName, String ipAddress) throws Exception {
        if (input == null || !HARMFUL.matcher(input).find()) {
            return false;
        }
        PersistenceHandler.userAudit(userName, userName, ipAddress, AuditConstants.harmfulContentEntered, null, null, MSPUtil.getAuditTableName(), 3);
        return true;
    }

    private static String render(boolean isJson, JSONObject output) {
        return isJson ? output.toString() : XML.toString(output);
    }

    public String getResponse(boolean isJson, String operationName, String message, boolean status) {
        return getResponse(isJson, operationName, message, status, status ? APIStatusCodes.SUCCESS : APIStatusCodes.FAILURE);
    }

    public String getResponse(boolean isJson, String operationName, String message, boolean status, int statusCode) {
        return render(isJson, JSONOutputUtils.getOperationJSONObject(operationName, status, statusCode, message));
    }

    /** A success answer with one detail. */
    public String getResponse(boolean isJson, String operationName, String message, String key, Object value) {
        JSONObject output = JSONOutputUtils.getOperationJSONObject(operationName, true, APIStatusCodes.SUCCESS, message);
        output.getJSONObject("operation").put("Details", new JSONObject().put(key, value));
        return render(isJson, output);
    }

    /** The fields of operation.Details of the input, as text; empty when the input has none. */
    public Properties getAsProperties(boolean isJson, JSONObject json, Element xml, String key) {
        Properties props = new Properties();
        JSONObject operation = json == null ? null : json.optJSONObject("operation");
        JSONObject details = operation == null ? null : operation.optJSONObject(key);
        if (details != null) {
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                props.setProperty(name, String.valueOf(details.get(name)));
            }
        }
        return props;
    }

    public String generateAPIKey() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** Stores an API key's stored form for the user; expiry -1 never expires. */
    public void addRestApiAuthToken(String encryptedToken, Long userId, Long expiryTime, String serviceName) throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_RestAPIAuthToken");
        row.set("AUTHTOKEN", encryptedToken);
        row.set("USERID", userId);
        row.set("EXPIRYTIME", expiryTime);
        row.set("SERVICENAME", serviceName);
        dobj.addRow(row);
        PersistenceHandler.persistence.add(dobj);
    }
}

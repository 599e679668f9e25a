/*
 * Sends real HTTP requests to the REST API of the running server and checks its HTTP status codes,
 * its JSON status codes and its messages. Every request goes through call, which puts the input
 * into the INPUT_DATA field and adds the AUTHTOKEN header. op parses the "operation" object from
 * the reply using the administrator's token, and details and code build and read the JSON around
 * it. Tests create their own users, groups, resources and rows in a database they all share, and
 * tests that change the administrator or a system property put the old value back in finally
 * blocks. The last test uses the same helper to call the search action of AjaxServlet.
 */
package com.adventnet.passtrix.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST API over HTTP, as the started server serves it, with the seed administrator's token. */
class RestAPITest {
    /**
     * Sent as the AUTHTOKEN header by op and by the few raw requests, so every call these tests
     * make acts as user 1.
     */
    static final String ADMIN_TOKEN = "5F4D6B1E-0C3A-4E8B-9A27-31C6D2B9E704";
    /**
     * Set once before any test runs and shared by every call.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Only the base URL is kept, and each request builds its full URI from it.
        base = TestHome.server();
    }

    /** The answer's HTTP status, then its body; input goes as the INPUT_DATA form field (POST) or query parameter. */
    static Object[] call(String method, String path, String token, String input) throws Exception {
        // No input means no INPUT_DATA at all, and the input is URL-encoded so that JSON quotes
        // and braces survive in a query string or a form body.
        String query = input == null ? "" : "INPUT_DATA=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        // Only POST with input sends a form body; GET, PUT and DELETE carry the input in the URL,
        // which is why GET calls below can still pass details.
        boolean form = "POST".equals(method) && input != null;
        // The joining character depends on whether the path already has a query, so
        // "/audit?AUDITTYPE=USER" with input "x" becomes "/audit?AUDITTYPE=USER&INPUT_DATA=x" and
        // "/user" becomes "/user?INPUT_DATA=x".
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path + (form || query.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + query)))
                .method(method, form ? HttpRequest.BodyPublishers.ofString(query) : HttpRequest.BodyPublishers.noBody());
        if (form) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (token != null) {
            b.header("AUTHTOKEN", token);
        }
        // A new client for each call, so no cookies or session carry from one call to the next and
        // only the header authenticates.
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        // The status is boxed as an Integer at index 0 and the body is a String at index 1, so
        // callers compare index 0 directly and cast index 1.
        return new Object[]{r.statusCode(), r.body()};
    }

    static JSONObject op(String method, String path, String input) throws Exception {
        // Fails with a JSON error if the body isn't JSON or has no "operation" object, so it fits
        // only the REST endpoints that wrap their replies this way.
        return new JSONObject((String) call(method, path, ADMIN_TOKEN, input)[1]).getJSONObject("operation");
    }

    static String details(String json) {
        // Wraps the given JSON text without checking it, so callers must pass a valid object.
        return "{\"operation\":{\"Details\":" + json + "}}";
    }

    static int code(JSONObject op) {
        // Reads the API's own status code from result, which is separate from the HTTP status; the
        // success replies checked in these tests use 20000.
        return op.getJSONObject("result").getInt("statusCode");
    }

    @Test
    void callsWithoutAValidTokenAreRefused() throws Exception {
        assertEquals(401, call("GET", "/restapi/json/v1/user/featureroles", null, null)[0]);
        assertEquals(401, call("GET", "/restapi/json/v1/user/featureroles", "WRONG", null)[0]);
        // Deactivating user 1 makes the administrator's own token fail, and the finally block must
        // turn it back on or every later test is refused.
        UserUtils.updateUserStatus(1L, false, 1L);
        try {
            assertEquals(401, call("GET", "/restapi/json/v1/user/featureroles", ADMIN_TOKEN, null)[0]);
        } finally {
            UserUtils.updateUserStatus(1L, true, 1L);
        }
        PMPAPIUtils.AddCLIUser(1L, "admin", "127.0.0.1", null, null, true, false);
        System.setProperty("apiuser.changehostname", "true");
        try {
            assertEquals(200, call("GET", "/restapi/json/v1/user/featureroles", ADMIN_TOKEN, null)[0]);
            assertEquals(20000, code(op("POST", "/restapi/json/v1/user/1", details("{\"HOSTNAME\":\"10.9.9.9\"}"))));
            assertEquals(401, call("GET", "/restapi/json/v1/user/featureroles", ADMIN_TOKEN, null)[0]);
        } finally {
            System.clearProperty("apiuser.changehostname");
            // Removing the CLI user row puts the administrator back to a plain user, and its token
            // is accepted again in later tests.
            PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_CLIUser", "USERID"), 1L, QueryConstants.EQUAL));
        }
    }

    @Test
    void agentKeyIsGeneratedForTheValidityPeriodAndRejectsAnOtherPeriod() throws Exception {
        JSONObject op = op("POST", "/restapi/json/v1/agents/agentkey", details("{\"generateAgentKey\":true,\"validityPeriod\":2}"));
        String key = op.getJSONObject("Details").getString("agentKey");
        // Details without generateAgentKey return the key that already exists rather than a new
        // one.
        assertEquals(key, op("POST", "/restapi/json/v1/agents/agentkey", details("{}")).getJSONObject("Details").getString("agentKey"));
        // Another validity period gets the distinct code 50101 instead of a key.
        assertEquals(50101, code(op("POST", "/restapi/json/v1/agents/agentkey", details("{\"validityPeriod\":25}"))));
    }

    @Test
    void auditsAreAddedAndReadBackOnlyForKnownUsersAndOperations() throws Exception {
        JSONObject added = op("POST", "/restapi/json/v1/audit", details("{\"AUDITTYPE\":\"USER\",\"USERNAME\":\"admin\",\"OPERATIONTYPE\":\"User Added\",\"REASON\":\"r2r3\"}"));
        long auditId = added.getJSONObject("Details").getLong("auditId");
        // Reading from one below the new id makes the entry just added the first one returned, and
        // its reason is checked there.
        JSONObject read = op("GET", "/restapi/json/v1/audit?AUDITTYPE=USER&AUDITID=" + (auditId - 1), null);
        assertEquals("r2r3", read.getJSONArray("Details").getJSONObject(0).getString("REASON"));
        assertEquals("User does not exist", op("POST", "/restapi/json/v1/audit", details("{\"AUDITTYPE\":\"USER\",\"USERNAME\":\"nobody\",\"OPERATIONTYPE\":\"User Added\"}"))
                .getJSONObject("result").getString("message"));
        assertEquals("The operation type does not exist", op("POST", "/restapi/json/v1/audit", details("{\"AUDITTYPE\":\"USER\",\"USERNAME\":\"admin\",\"OPERATIONTYPE\":\"Nothing\"}"))
                .getJSONObject("result").getString("message"));
        // Input that isn't valid JSON is refused at the HTTP level with 400, unlike the checks
        // above, which fail with a message inside a normal reply.
        assertEquals(400, call("POST", "/restapi/json/v1/audit", ADMIN_TOKEN, "{not json")[0]);
        assertEquals("operationType should not be empty", op("POST", "/restapi/json/v1/audit", details("{\"AUDITTYPE\":\"USER\",\"USERNAME\":\"admin\"}"))
                .getJSONObject("result").getString("message"));
        // A DATE that cannot be parsed surfaces as a general fetch failure message.
        assertEquals("Failed to fetch the audit details", op("GET", "/restapi/json/v1/audit?AUDITTYPE=USER&DATE=notadate", null).getJSONObject("result").getString("message"));
    }

    @Test
    void passwordsAreGeneratedFromAndValidatedAgainstPolicies() throws Exception {
        // GET sends the details in the query string, and the generated password comes back under
        // Details.
        String password = op("GET", "/restapi/json/v1/passwords/generate", details("{\"POLICY\":\"Strong\"}")).getJSONObject("Details").getString("PASSWORD");
        // A password generated from a policy must then pass validation against that same policy.
        assertEquals(20000, code(op("POST", "/restapi/json/v1/passwords/validate", details("{\"POLICY\":\"Strong\",\"PASSWORD\":\"" + password + "\"}"))));
        assertTrue(op("GET", "/restapi/json/v1/passwords/policies", null).getJSONObject("Details").getJSONObject("POLICIES").has("Medium"));
        // These two passwords break the Strong policy in different ways and get different status
        // codes, so each rule reports its own code.
        assertEquals(43004, code(op("POST", "/restapi/json/v1/passwords/validate", details("{\"POLICY\":\"Strong\",\"PASSWORD\":\"Ab1!\"}"))));
        assertEquals(43014, code(op("POST", "/restapi/json/v1/passwords/validate", details("{\"POLICY\":\"Strong\",\"PASSWORD\":\"Abcdefghijk1\"}"))));
        assertEquals("The specified password policy does not exist", op("GET", "/restapi/json/v1/passwords/generate", details("{\"POLICY\":\"None\"}"))
                .getJSONObject("result").getString("message"));
    }

    @Test
    void serverStatusAndSettingsAreRead() throws Exception {
        assertEquals("notConfigured", op("GET", "/restapi/json/v1/server/getHighAvailabilityStatus", null).getJSONObject("Details").getString("haStatus"));
        // The setting comes back as the string "false", not as a JSON boolean.
        assertEquals("false", op("GET", "/restapi/json/v1/server/settings", null).getJSONObject("Details").getString("USE_ORG_NAME_IN_DDL"));
    }

    @Test
    void apiUsersAreRefusedByTheEditionAndAdministratorsPastTheLicence() throws Exception {
        JSONObject api = op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"r9user\",\"FULLNAME\":\"F\",\"HOSTNAME\":\"localhost\",\"EMAIL\":\"x@y.z\",\"ISAPIUSER\":\"true\"}"));
        assertEquals("API access is not available in this edition", api.getJSONObject("result").getString("message"));
        // getUserId returns 0 for a name that doesn't exist, so the refused user was not partly
        // created.
        assertEquals(0L, PersistenceHandler.getUserId("r9user"));
        JSONObject admin = op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"r9admin\",\"FIRSTNAME\":\"F\",\"LASTNAME\":\"L\",\"EMAIL\":\"x@y.z\",\"POLICY\":\"Medium\",\"ROLE\":\"Administrator\"}"));
        assertEquals("User addition failed - The licence allows no more administrators", admin.getJSONObject("result").getString("message"));
        assertEquals(0L, PersistenceHandler.getUserId("r9admin"));
        // This is the same API-user request as above but with an existing name, and it reports the
        // duplicate instead of the edition message, so the name check runs first.
        assertTrue(op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"admin\",\"FULLNAME\":\"F\",\"HOSTNAME\":\"localhost\",\"EMAIL\":\"x@y.z\",\"ISAPIUSER\":\"true\"}"))
                .getJSONObject("result").getString("message").endsWith("User already exists"));
    }

    @Test
    void usersAreFoundLockedAndDeletedByNameAndId() throws Exception {
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"carol\",\"FIRSTNAME\":\"C\",\"LASTNAME\":\"L\",\"EMAIL\":\"c@l.x\",\"POLICY\":\"Medium\"}"));
        long carol = op("GET", "/restapi/json/v1/user/getUserId?USERNAME=carol", null).getJSONObject("Details").getLong("USERID");
        assertEquals("User does not exist", op("GET", "/restapi/json/v1/user/getUserId?USERNAME=nobody", null).getJSONObject("result").getString("message"));
        assertEquals("User deletion failed - User not found", op("DELETE", "/restapi/json/v1/user?USERNAME=nobody", null).getJSONObject("result").getString("message"));
        assertEquals(20000, code(op("PUT", "/restapi/json/v1/user/lock?USERNAME=carol", null)));
        assertEquals("User is already locked", op("PUT", "/restapi/json/v1/user/lock?USERNAME=carol", null).getJSONObject("result").getString("message"));
        assertEquals(20000, code(op("PUT", "/restapi/json/v1/user/unlock?USERNAME=carol", null)));
        // Locking the administrator, who is also the caller, fails with the general 40000 code
        // rather than a lock message.
        assertEquals(40000, code(op("PUT", "/restapi/json/v1/user/lock?USERNAME=admin", null)));
        // Deleting by id returns Success under result.status, while deleting by name returns a
        // message that lists the users removed.
        assertTrue(op("DELETE", "/restapi/json/v1/user/" + carol, null).getJSONObject("result").getString("status").equals("Success"));
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"dave\",\"FIRSTNAME\":\"D\",\"LASTNAME\":\"L\",\"EMAIL\":\"d@l.x\",\"POLICY\":\"Medium\"}"));
        assertEquals("User(s) dave deleted successfully", op("DELETE", "/restapi/json/v1/user?USERNAME=dave", null).getJSONObject("result").getString("message"));
        assertFalse(PersistenceHandler.isUserExists("dave"));
    }

    @Test
    void featureRolesTableAndMFAResetFollowTheCallersRole() throws Exception {
        assertTrue(op("GET", "/restapi/json/v1/user/featureroles", null).getJSONArray("Details").toList().contains("User_Add"));
        assertTrue(op("GET", "/restapi/json/v1/user/getUserTable?TOTALCOUNT=true", null).getJSONObject("Details").getInt("TOTALCOUNT") >= 1);
        assertEquals("admin", op("GET", "/restapi/json/v1/user/getUserTable?LIMIT=1", null).getJSONArray("Details").getJSONObject(0).getString("USERNAME"));
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"erin\",\"FIRSTNAME\":\"E\",\"LASTNAME\":\"L\",\"EMAIL\":\"e@l.x\",\"POLICY\":\"Medium\"}"));
        DataObject dobj = PersistenceHandler.getNewDO();
        Row tfa = new Row("Ptrx_UserTFA");
        // A TOTP row is given to erin so that the reset finds a second factor to clear.
        tfa.set("USERID", PersistenceHandler.getUserId("erin"));
        tfa.set("TFATYPE", "TOTP");
        dobj.addRow(tfa);
        PersistenceHandler.update(dobj);
        assertEquals(20000, code(op("PUT", "/restapi/json/v1/user/resetMFA?USERNAME=erin", null)));
        // The administrator gets no TFA row in this test, and the reset for it reports failure.
        assertEquals("Reset MFA failed", op("PUT", "/restapi/json/v1/user/resetMFA?USERNAME=admin", null).getJSONObject("result").getString("message"));
    }

    @Test
    void groupsAreCreatedFilledEmptiedAndDeleted() throws Exception {
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"gina\",\"FIRSTNAME\":\"G\",\"LASTNAME\":\"L\",\"EMAIL\":\"g@l.x\",\"POLICY\":\"Medium\"}"));
        // Group name and user name go in the query string, and the groups are not created
        // beforehand, yet the call succeeds.
        assertEquals(20000, code(op("POST", "/restapi/json/v1/user/addUserToUserGroup?USERNAME=gina&USERGROUPNAME=ops", null)));
        // The same action also takes the fields as plain form parameters without INPUT_DATA, so
        // both ways of passing input are tested.
        HttpRequest form = HttpRequest.newBuilder(URI.create(base + "/restapi/json/v1/user/addUserToUserGroup")).header("AUTHTOKEN", ADMIN_TOKEN)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("USERNAME=gina&USERGROUPNAME=devs")).build();
        assertTrue(HttpClient.newHttpClient().send(form, HttpResponse.BodyHandlers.ofString()).body().contains("User gina added to the user group devs"));
        long group = op("GET", "/restapi/json/v1/user/getUserGroupId?USERGROUPNAME=ops", null).getJSONObject("Details").getLong("USERGROUPID");
        assertEquals("User group name should not be empty", op("GET", "/restapi/json/v1/user/getUserGroupId", null).getJSONObject("result").getString("message"));
        long gina = PersistenceHandler.getUserId("gina");
        JSONObject removed = op("POST", "/restapi/json/v1/user/removeUserFromUserGroup", details("{\"USERIDS\":[" + gina + ",999999],\"USERGROUPIDS\":[" + group + "]}"));
        assertEquals("Success", removed.getJSONObject("result").getString("status"));
        // One result entry comes back per user id, including the unknown 999999, while the overall
        // status stays Success.
        assertEquals(2, removed.getJSONObject("Details").getJSONArray("RESULT").length());
        assertEquals(20000, code(op("DELETE", "/restapi/json/v1/userGroup", details("{\"userGroupIds\":[" + group + "]}"))));
        // Deleting the same group a second time fails with 40000, and details without userGroupIds
        // fail with 40010.
        assertEquals(40000, code(op("DELETE", "/restapi/json/v1/userGroup", details("{\"userGroupIds\":[" + group + "]}"))));
        assertEquals(40010, code(op("DELETE", "/restapi/json/v1/userGroup", details("{}"))));
    }

    @Test
    void sharedAccountsAndResourcesOfAUserAreListed() throws Exception {
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"hank\",\"FIRSTNAME\":\"H\",\"LASTNAME\":\"L\",\"EMAIL\":\"h@l.x\",\"POLICY\":\"Medium\"}"));
        long hank = PersistenceHandler.getUserId("hank");
        DataObject dobj = PersistenceHandler.getNewDO();
        Row resource = new Row("Ptrx_Resource");
        resource.set("RESOURCENAME", "db-server");
        resource.set("OSTYPE", "Linux");
        resource.set("OWNERID", hank);
        dobj.addRow(resource);
        Row account = new Row("Ptrx_Account");
        // The account is linked to the resource's id before either row is saved, so both rows go
        // in the same update.
        account.set("RESOURCEID", resource.get("RESOURCEID"));
        account.set("LOGINNAME", "root");
        dobj.addRow(account);
        PersistenceHandler.update(dobj);
        JSONObject shared = op("GET", "/restapi/json/v1/user/" + hank + "/getSharedAccounts", null);
        assertEquals("root", shared.getJSONArray("Details").getJSONObject(0).getString("ACCOUNTNAME"));
        assertEquals("owned", shared.getJSONArray("Details").getJSONObject(0).getString("ACCESSTYPE"));
        // Ownership moves to the administrator, so the resource should show up under user 1 and no
        // longer under hank.
        resource.set("OWNERID", 1L);
        dobj.updateRow(resource);
        PersistenceHandler.update(dobj);
        assertTrue(op("GET", "/restapi/json/v1/user/1/resources", null).getJSONArray("Details").toString().contains("\"db-server\""));
        // Now that hank owns nothing, his resource list returns 40010 instead of an empty success.
        assertEquals(40010, code(op("GET", "/restapi/json/v1/user/" + hank + "/resources", null)));
        // An unknown user id returns its own code, 46001.
        assertEquals(46001, code(op("GET", "/restapi/json/v1/user/999999/resources", details("{\"ACCOUNTID\":\"1\"}"))));
    }

    @Test
    void apiUserHostsChangeOnlyWhenSwitchedOnAndOnlyForAPIUsers() throws Exception {
        op("POST", "/restapi/json/v1/user", details("{\"USERNAME\":\"r18user\",\"FIRSTNAME\":\"R\",\"LASTNAME\":\"L\",\"EMAIL\":\"r@l.x\",\"POLICY\":\"Medium\"}"));
        long id = PersistenceHandler.getUserId("r18user");
        // The property is not yet set, so even this request is refused as unauthorized before
        // anything about the user is checked.
        assertEquals("You are not authorized to perform this operation", op("POST", "/restapi/json/v1/user/" + id, details("{\"HOSTNAME\":\"h2\",\"ISADD\":\"true\"}"))
                .getJSONObject("result").getString("message"));
        System.setProperty("apiuser.changehostname", "true");
        try {
            assertEquals("r18user is not an API user", op("POST", "/restapi/json/v1/user/" + id, details("{\"HOSTNAME\":\"h2\",\"ISADD\":\"true\"}"))
                    .getJSONObject("result").getString("message"));
            // r18user is still not an API user, yet this reply is about the flags, so the check
            // for both ISADD and ISDELETE comes before the API-user check.
            assertEquals("Specify either ISADD or ISDELETE", op("POST", "/restapi/json/v1/user/" + id, details("{\"HOSTNAME\":\"h2\",\"ISADD\":\"true\",\"ISDELETE\":\"true\"}"))
                    .getJSONObject("result").getString("message"));
        } finally {
            System.clearProperty("apiuser.changehostname");
        }
    }

    @Test
    void organizationSearchListsTheOrganizationsTheCallerManages() throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row org = new Row("Ptrx_OrganizationDetails");
        org.set("ORGANIZATIONNAME", "Acme Corp");
        org.set("LOGINURL", "acme");
        org.set("ORGTYPE", "CLIENT");
        org.set("MANAGERID", 1L);
        dobj.addRow(org);
        PersistenceHandler.update(dobj);
        // AjaxServlet replies with a plain JSON object that has a list, not an operation wrapper,
        // so the body is parsed directly.
        JSONObject found = new JSONObject((String) call("GET", "/AjaxServlet?action=searchOrganization&term=acm", ADMIN_TOKEN, null)[1]);
        assertEquals("default", found.getJSONArray("list").getJSONObject(0).getString("label"));
        // The entry is matched by its login URL, acme, given as label, and fav comes back as the
        // string "false".
        assertEquals("acme", found.getJSONArray("list").getJSONObject(2).getString("label"));
        assertEquals("false", found.getJSONArray("list").getJSONObject(2).getString("fav"));
        assertEquals(0, new JSONObject((String) call("GET", "/AjaxServlet?action=searchOrganization&term=zzz", ADMIN_TOKEN, null)[1]).getJSONArray("list").length());
        // An action the servlet doesn't handle returns HTTP 500.
        assertEquals(500, call("GET", "/AjaxServlet?action=other", ADMIN_TOKEN, null)[0]);
    }
}

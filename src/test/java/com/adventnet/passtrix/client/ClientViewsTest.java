/*
 * Exercises the web login and the /view/ JSON endpoints of the in-process server from
 * TestHome.server(), using java.net.http clients that keep cookies. Tests store rows straight
 * through PersistenceHandler with insert(), then request a view and read its JSON; view() adds the
 * HTTP status to that JSON, so error cases are asserted the same way as data. The admin client is
 * logged in once in @BeforeAll and is used by most tests. All tests share one database, so several
 * give their rows a System.nanoTime suffix and search on it, and rows added by one test remain for
 * the others.
 */
package com.adventnet.passtrix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web login and the views of the web client, over HTTP from the started server. */
class ClientViewsTest {
    /**
     * Base URL of the shared server, set once in start().
     */
    static String base;
    /**
     * Holds the admin session cookie set by login().
     */
    static HttpClient admin;

    @BeforeAll
    static void start() throws Exception {
        // server() starts the server only on its first call in this JVM, so other test classes
        // reuse the same instance.
        base = TestHome.server();
        admin = login("admin", "admin");
    }

    static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        // A null form sends a GET; otherwise the form goes as a urlencoded POST body, whose values
        // callers must already have encoded with enc.
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String enc(String value) {
        // Encodes as a form value, e.g. "0' OR '1'='1" becomes "0%27+OR+%271%27%3D%271".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A client logged in as the user, answering the captcha when the login asks for it. */
    static HttpClient login(String user, String password) throws Exception {
        // The CookieManager keeps the session cookie from the login response, so later requests on
        // this client are authenticated.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "j_username=" + enc(user) + "&j_password=" + enc(password);
        HttpResponse<String> r = send(client, "/AuthenticationHandler", form);
        JSONObject answer = new JSONObject(r.body());
        // When a captcha is required, the answer JSON carries both the captcha ID and its
        // characters, and the same form is sent again with both appended.
        if (answer.has("captchaID")) {
            r = send(client, "/AuthenticationHandler", form + "&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=" + answer.getString("captcha"));
        }
        // Checked after the optional captcha retry; the body is the failure message.
        assertEquals(200, r.statusCode(), r.body());
        return client;
    }

    /** The view's answer: its JSON, with the HTTP status under "status". */
    static JSONObject view(HttpClient client, String nameAndQuery) throws Exception {
        HttpResponse<String> r = send(client, "/view/" + nameAndQuery, null);
        // Bodies that are not JSON objects become an empty object, so an error page with status
        // 404 turns into {"status":404}.
        return new JSONObject(r.body().startsWith("{") ? r.body() : "{}").put("status", r.statusCode());
    }

    @Test
    void loginChecksTheStoredHashAndAsksForTheCaptchaAfterRepeatedFailures() throws Exception {
        // A fresh client without the shared admin session.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(401, view(client, "SecuritySettings").getInt("status"));
        JSONObject answer = null;
        // Three wrong passwords in a row; the last 401 answer must carry a captchaID.
        for (int i = 0; i < 3; i++) {
            HttpResponse<String> r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=wrong");
            assertEquals(401, r.statusCode());
            answer = new JSONObject(r.body());
        }
        assertTrue(answer.has("captchaID"));
        // The right password with wrong captcha characters still gets 401, and that answer carries
        // a new captcha, which the next attempt uses.
        HttpResponse<String> r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=XXXXXXX");
        assertEquals(401, r.statusCode());
        answer = new JSONObject(r.body());
        // The captcha is answered in lower case and accepted, so the check ignores case.
        r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=" + answer.getString("captcha").toLowerCase());
        assertEquals(200, r.statusCode());
        assertEquals("securitySetting", view(client, "SecuritySettings").getString("templateName"));
        // After the successful login the same client logs in again with no captcha at all, which
        // the assertion expects to succeed.
        assertEquals(200, send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin").statusCode());
    }

    /** Adds a row of the table with the columns and values given in turn; gives the stored row. */
    static Row insert(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        // Even indexes are column names and odd ones their values, e.g. insert("T", "A", 1, "B",
        // 2) sets A=1 and B=2.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = PersistenceHandler.getNewDO();
        dobj.addRow(row);
        // The returned row is the object that was added; tests read generated IDs such as
        // RESOURCEID and ACCOUNTID from it.
        PersistenceHandler.persistence.add(dobj);
        return row;
    }

    /**
     * Posts the device JSON as INPUT_DATA from a client without cookies. It returns agentId on 200
     * and the negated status otherwise, so a 401 comes back as -401.
     */
    static long registerDevice(String key, String device) throws Exception {
        String input = new JSONObject().put("installationKey", key).put("deviceName", device).put("domainName", "corp").put("serviceTag", "ST-" + device)
                .put("uuid", "U-" + device).put("agentType", "GO").toString();
        HttpResponse<String> r = send(HttpClient.newHttpClient(), "/agents/register-device", "INPUT_DATA=" + enc(input));
        return r.statusCode() == 200 ? new JSONObject(r.body()).getLong("agentId") : -r.statusCode();
    }

    @Test
    void devicesRegisterOnceAndTheAgentDialogsShowTheirAgents() throws Exception {
        // nanoTime makes the key unique across runs against the same database.
        String key = "KEY-" + System.nanoTime();
        insert("Ptrx_AgentInstallKey", "AGENT_INSTALL_KEY", key, "USERNAME", "admin");
        long agent = registerDevice(key, "host1");
        // The same key and device name give back the same agent, a new device name gives another,
        // and an unknown key is refused.
        assertEquals(agent, registerDevice(key, "host1"));
        assertTrue(registerDevice(key, "host2") != agent);
        assertEquals(-401, registerDevice("WRONG", "host3"));
        // Both resources share the DNS name web.corp; remapping the agent from r1 is expected to
        // offer only r2.
        Object r1 = insert("Ptrx_Resource", "RESOURCENAME", "web1", "DNSNAME", "web.corp").get("RESOURCEID");
        Object r2 = insert("Ptrx_Resource", "RESOURCENAME", "web2", "DNSNAME", "web.corp").get("RESOURCEID");

        JSONObject delete = view(admin, "DeleteAgent?AGENT_ID=" + agent).getJSONArray("AGENTPROPERTY").getJSONObject(0);
        assertEquals("127.0.0.1", delete.getString("ipAddress"));
        assertEquals(2, delete.getInt("agentType"));
        JSONObject disassociate = view(admin, "DisassociateAgent?AGENT_ID=" + agent + "&RESOURCEID=" + r1).getJSONArray("AGENTPROPERTY").getJSONObject(0);
        assertEquals("host1", disassociate.getString("agentName"));
        assertEquals("web1", disassociate.getString("resName"));
        // Unlike the two dialogs above, RemapAgent returns AGENTPROPERTY as an object that holds
        // the resource list.
        JSONArray remap = view(admin, "RemapAgent?AGENT_ID=" + agent + "&RESOURCEID=" + r1).getJSONObject("AGENTPROPERTY").getJSONArray("resourceList");
        assertEquals(1, remap.length());
        assertEquals(r2, remap.getJSONObject(0).getLong("resId"));
        assertTrue(view(admin, "ManageAgents").getString("helpText").contains("13100"));
        // The table of agents must include host2, which registered above.
        assertTrue(view(admin, "AgentListTable").getJSONArray("rows").toString().contains("host2"));
    }

    @Test
    void settingsPagesGiveTheirTemplates() throws Exception {
        JSONObject security = view(admin, "SecuritySettings");
        assertEquals("securitySetting", security.getString("templateName"));
        assertTrue(security.has("pmpcp"));
        // Both flags must be false; getBoolean throws if either is missing.
        assertFalse(security.getBoolean("isAPIAccessAllowed") || security.getBoolean("isAgentAccessAllowed"));
        assertEquals("userSessions", view(admin, "UserSessions").getString("templateName"));
        assertEquals("components/PersonalSettingsDialog", view(admin, "PersonalSettingsDialog").getString("layoutName"));
        assertFalse(view(admin, "PrivacySettings").has("isMSPEnabled"));
        // An unknown view name answers 404, which view() reports under "status".
        assertEquals(404, view(admin, "NoSuchSettings").getInt("status"));
    }

    @Test
    void tableHooksNarrowAndFillInTheViewQueries() throws Exception {
        // Rows for organizations 5 and 6; filtering on 5 returns one row, while without a filter
        // the query uses IS NOT NULL and returns at least both, plus rows from other tests.
        insert("Ptrx_OrganizationAdmin", "ORGANIZATIONID", 5L, "MANAGEDADMINID", 1L);
        insert("Ptrx_OrganizationAdmin", "ORGANIZATIONID", 6L, "MANAGEDADMINID", 1L);
        assertEquals(1, view(admin, "OrganizationRequestList?ORGANIZATIONID=5").getJSONArray("rows").length());
        JSONObject all = view(admin, "OrganizationRequestList");
        assertTrue(all.getString("query").contains("IS NOT NULL") && all.getJSONArray("rows").length() >= 2);

        Object resource = insert("Ptrx_Resource", "RESOURCENAME", "db1", "OWNERID", 1L).get("RESOURCEID");
        insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "root");
        insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "guest");
        assertEquals(2, view(admin, "ResourceAccounts?RESOURCEID=" + resource).getJSONArray("rows").length());
        // The search value ROO matches root but not guest, so the search ignores case.
        JSONArray found = view(admin, "ResourceAccounts?SEARCH_COLUMN=LOGINNAME&SEARCH_VALUE=ROO&RESOURCEID=" + resource).getJSONArray("rows");
        assertEquals("root", found.getJSONObject(0).getJSONObject("LOGINNAME").getString("VALUE"));
        assertEquals(1, found.length());
        // A RESOURCEID that is not a number makes the view fail with 500 instead of returning
        // rows.
        assertEquals(500, view(admin, "ResourceAccounts?RESOURCEID=" + enc("0' OR '1'='1")).getInt("status"));
        assertEquals(2, view(admin, "ResourceAccountList?RESOURCEID=" + resource).getJSONArray("rows").length());

        assertTrue(view(admin, "OwnedResources?LOGINID=admin").getJSONArray("rows").toString().contains("db1"));
        // A quoted string as LOGINID matches no login name and returns no rows.
        assertEquals(0, view(admin, "OwnedResources?LOGINID=" + enc("x' OR '1'='1")).getJSONArray("rows").length());
        // SuperGroupView answers 500 until admin has a Ptrx_SuperAdmin row; after the insert it
        // lists db1, and that row stays for later tests.
        assertEquals(500, view(admin, "SuperGroupView").getInt("status"));
        insert("Ptrx_SuperAdmin", "USERID", 1L, "ISSUPERADMIN", true);
        assertTrue(view(admin, "SuperGroupView").getJSONArray("rows").toString().contains("db1"));
    }

    @Test
    void adminPagesShowTheirSettings() throws Exception {
        assertFalse(view(admin, "LogLevel").has("isDebug"));
        JSONObject key = view(admin, "EncryptionKeyType");
        // text7 embeds currentConfPath followed by a period.
        assertEquals("The key file is in " + key.getString("currentConfPath") + ".", key.getString("text7"));
        // The REMOTE_HOST_HEADER configuration value comes back as REMOTE_HOST.
        insert("Ptrx_Configuration", "CONFKEY", "REMOTE_HOST_HEADER", "CONFVALUE", "X-Forwarded-For");
        assertEquals("X-Forwarded-For", view(admin, "RemoteHost").getString("REMOTE_HOST"));
        Object resource = insert("Ptrx_Resource", "RESOURCENAME", "mailhost").get("RESOURCEID");
        Object account = insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "mailer").get("ACCOUNTID");
        // Links mail setting 1 to the new resource and account, so the page shows mailhost as
        // OLDRESNAME; MAILSERVER and SCONNECTTYPE are not inserted here and come from rows already
        // in the test database.
        insert("Ptrx_MailSettingCredential", "MAILID", 1L, "RESOURCEID", resource, "ACCOUNTID", account);
        JSONObject mail = view(admin, "MailServerSettings");
        assertEquals("localhost", mail.getString("MAILSERVER"));
        assertEquals("never", mail.getString("SCONNECTTYPE"));
        assertEquals("mailhost", mail.getString("OLDRESNAME"));
        assertTrue(mail.getBoolean("ISPMPANDAUTHREQUIRE"));
    }

    @Test
    void folderDialogsShowTheUsersFoldersAndTheChosenAccounts() throws Exception {
        Object resource = insert("Ptrx_Resource", "RESOURCENAME", "zz-files").get("RESOURCEID");
        Object a1 = insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "bob").get("ACCOUNTID");
        Object a2 = insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "alice").get("ACCOUNTID");
        Object f1 = insert("Ptrx_UserFolder", "USERID", 1L, "FOLDERNAME", "Team").get("FOLDERID");
        Object f2 = insert("Ptrx_UserFolder", "USERID", 1L, "FOLDERNAME", "Own").get("FOLDERID");
        // Only folder Team (f1) holds account a1.
        insert("Ptrx_UserFolderAccount", "FOLDERID", f1, "ACCOUNTID", a1);

        // For a single account each folder carries isMapped: Team is true and Own is false. The
        // checks match the JSON text, so they depend on key order.
        JSONArray folders = view(admin, "AddToFolders?ISBULK=false&ACCOUNTID=" + a1).getJSONObject("folderData").getJSONArray("result");
        assertTrue(folders.toString().contains("{\"isMapped\":true,\"name\":\"Team\""));
        assertTrue(folders.toString().contains("{\"isMapped\":false,\"name\":\"Own\""));
        // When FOLDERID is given, that folder is left out of the list.
        folders = view(admin, "AddToFolders?FOLDERID=" + f1 + "&ACCOUNTID=" + a1 + "," + a2).getJSONObject("folderData").getJSONArray("result");
        assertFalse(folders.toString().contains("Team"));
        assertEquals("Team", view(admin, "DeleteFolder?FOLDERID=" + f1).getJSONObject("folderData").getJSONObject("result").getString("name"));

        // The expected order puts alice first although a1, bob, is listed first.
        JSONArray accounts = view(admin, "SelectedAccounts?ACCOUNTID=" + a1 + "," + a2).getJSONArray("accountDetails");
        assertEquals("alice", accounts.getJSONObject(0).getString("accountName"));
        assertEquals(2, accounts.length());
        // One ID that is not a number empties the whole result instead of failing.
        assertEquals(0, view(admin, "SelectedAccounts?ACCOUNTID=" + a1 + ",x").getJSONArray("accountDetails").length());
    }

    /** The cells of the view's rows whose NAME is the given one. */
    static JSONArray rowsNamed(String view, String name) throws Exception {
        // The search column is qualified with its table, Ptrx_Audit.NAME.
        return view(admin, view + "?SEARCH_COLUMN=Ptrx_Audit.NAME&SEARCH_VALUE=" + name).getJSONArray("rows");
    }

    @Test
    void auditCellsShowTheOperatorReasonDateAndRecordingStatus() throws Exception {
        String name = "aud" + System.nanoTime();
        Timestamp time = Timestamp.valueOf("2024-03-05 10:20:00");
        // No REASON is stored, so the cell shows N/A; CLIENTTYPE 3 is expected as REST API, and
        // OPERATEDBY admin as "admin - admin".
        insert("Ptrx_Audit", "AUDITTYPE", "User", "NAME", name, "OPERATEDBY", "admin", "OPERATIONTYPE", "User Added", "CLIENTTYPE", 3, "AUDITTIME", time);
        JSONObject user = rowsNamed("MSPUserAudit", name).getJSONObject(0);
        assertEquals("admin - admin", user.getJSONObject("OPERATEDBY").getString("VALUE"));
        assertEquals("N/A", user.getJSONObject("REASON").getString("VALUE"));
        assertEquals("REST API", user.getJSONObject("CLIENTTYPE").getString("VALUE"));
        // The default format shows the abbreviated month, day, year and 24-hour time.
        assertEquals("Mar 05, 2024 10:20", user.getJSONObject("LASTACCESSEDTIME").getString("VALUE"));
        // The UserAudit_DATE_FORMAT setting switches this same row to year-month-day order; the
        // setting stays for later tests.
        insert("Ptrx_Settings", "SETTINGNAME", "UserAudit_DATE_FORMAT", "SETTINGVALUE", "4");
        assertEquals("2024-03-05 10:20", rowsNamed("MSPUserAudit", name).getJSONObject(0).getJSONObject("LASTACCESSEDTIME").getString("VALUE"));

        String reason = "rotated after the quarterly review";
        insert("Ptrx_Audit", "AUDITTYPE", "Resource", "NAME", name, "ACCOUNTNAME", "root", "OPERATEDBY", "admin", "OPERATIONTYPE", "Password Retrieved", "REASON", reason, "AUDITTIME", time);
        JSONObject resource = rowsNamed("MSPResourceAudit", name).getJSONObject(0);
        // The OPERATIONTYPE cell keeps the operation as VALUE and the reason as ACTUAL_VALUE.
        assertEquals(reason, resource.getJSONObject("OPERATIONTYPE").getString("ACTUAL_VALUE"));
        assertEquals("Password Retrieved", resource.getJSONObject("OPERATIONTYPE").getString("VALUE"));
        assertEquals(reason, resource.getJSONObject("REASON").getString("TRIMMED_VALUE"));

        Path recording = Files.writeString(TestHome.HOME.resolve(name + ".rec"), "frames");
        String[] expected = {"Success", "Processing", "Failure"};
        // Each pair is LENGTH and FILENAME: 10 with no file is expected as Success, 0 with an
        // existing file as Processing, and 0 with a missing file as Failure, checked by row index.
        Object[][] sessions = {{10L, null}, {0L, recording.toString()}, {0L, TestHome.HOME.resolve("missing.rec").toString()}};
        for (Object[] session : sessions) {
            Object auditId = insert("Ptrx_Audit", "AUDITTYPE", "Resource", "NAME", name + "s", "USERNAME", "root", "OPERATEDBY", "admin", "OPERATIONTYPE", "Remote Session Started", "AUDITTIME", time).get("AUDITID");
            insert("Ptrx_RecordedSession", "AUDITID", auditId, "LENGTH", session[0], "FILENAME", session[1]);
        }
        JSONArray recorded = rowsNamed("ACRecordedSession", name + "s");
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], recorded.getJSONObject(i).getJSONObject("LUSER").getString("VALUE"));
        }
        // The row that is still processing shows no length.
        assertEquals("Not available", recorded.getJSONObject(1).getJSONObject("LENGTH").getString("VALUE"));
        // The NAME cell joins the audit NAME with USERNAME.
        assertEquals(name + "s - root", recorded.getJSONObject(0).getJSONObject("NAME").getString("VALUE"));
    }

    @Test
    void bulkEditFormsOfferTheFieldsRulesAndSessionOptionsOfTheType() throws Exception {
        Object sql = insert("Ptrx_Resource", "RESOURCENAME", "sqlbox", "OSTYPE", "MS SQL Server").get("RESOURCEID");
        Object store = insert("Ptrx_Resource", "RESOURCENAME", "keystore", "OSTYPE", "License Store").get("RESOURCEID");
        insert("Ptrx_CustomFieldLabel", "TABLENAME", "Ptrx_AccountCustomAttribute", "COLUMNNAME", "COLUMN_CHAR1", "LABELNAME", "Owner");
        // A DEFAULTVALUE turns the field into a select; its two listed values are expected to give
        // 3 unDefValues.
        insert("Ptrx_CustomFieldLabel", "TABLENAME", "Ptrx_AccountCustomAttribute", "COLUMNNAME", "COLUMN_CHAR2", "LABELNAME", "Tier", "DEFAULTVALUE", "gold, silver");
        insert("Ptrx_CustomFieldLabel", "TABLENAME", "Ptrx_ResCustAtri", "COLUMNNAME", "COLUMN_DATE1", "LABELNAME", "Expiry");

        // syncType carries a resource ID, here of the MS SQL Server resource.
        JSONObject form = view(admin, "BulkEditAccounts?syncType=" + sql);
        assertTrue(form.getBoolean("isDBResType") && form.getBoolean("sqlLogonCheck") && form.getBoolean("containsPasswordPolicy"));
        assertFalse(form.getBoolean("featureRoleCheck"));
        assertEquals("pmpshow", form.getString("cliRecordClass"));
        assertEquals("hide", form.getString("rdpRecordClass"));
        // "!" is expected first in ruleNames, ahead of named rules such as Medium.
        assertEquals("!", form.getJSONArray("ruleNames").getString(0));
        assertTrue(form.getJSONArray("ruleNames").toList().contains("Medium"));
        JSONArray fields = form.getJSONArray("additionalFields");
        assertEquals("input", fields.getJSONObject(0).getString("fieldName"));
        assertEquals("select", fields.getJSONObject(1).getString("fieldName"));
        assertEquals(3, fields.getJSONObject(1).getJSONArray("unDefValues").length());
        // For the same resource the password tab differs from the bulk form: sqlLogonCheck is
        // false and rdpRecordClass is pmpshow.
        JSONObject tab = view(admin, "PasswordTabBulkAccounts?syncType=" + sql);
        assertFalse(tab.getBoolean("sqlLogonCheck"));
        assertEquals("pmpshow", tab.getString("rdpRecordClass"));
        assertFalse(view(admin, "BulkEditAccounts?syncType=" + store).getBoolean("containsPasswordPolicy"));
        // A syncType that is not a number answers 500.
        assertEquals(500, view(admin, "BulkEditAccounts?syncType=abc").getInt("status"));

        // validParentView is expected false when the parent is ResourceGroupView.
        JSONObject resources = view(admin, "BulkEditResources?RESOURCEID=" + sql + "," + store + "&parentViewName=ResourceGroupView");
        assertEquals(2, resources.getJSONArray("resIds").length());
        assertFalse(resources.getBoolean("validParentView"));
        assertTrue(resources.getJSONArray("dbResTypes").toString().contains("MS SQL Server"));
        // Only labels of Ptrx_ResCustAtri appear as resource fields; the account labels above do
        // not.
        assertEquals("Expiry", resources.getJSONArray("resourceAdditionalFields").getJSONObject(0).getString("name"));
    }

    @Test
    void accessHelpersReadAndUpdateTheirSettings() throws Exception {
        // Template 2 has no stored message: the default text contains $REASON and there is no
        // "message" key.
        JSONObject template = view(admin, "AccessControlTemplate?TEMPLATECONSTANTID=2");
        assertEquals("Password Request With Reason", template.getString("templateName"));
        assertTrue(template.getString("defaultTemplatemsg").contains("$REASON") && !template.has("message"));
        // Saving a message reports IS_SUCCESS false, and the read after it still has no message.
        HttpResponse<String> saved = send(admin, "/view/AccessControlTemplate", "TEMPLATECONSTANTID=2&MESSAGE=" + enc("Why: $REASON"));
        assertFalse(new JSONObject(saved.body()).getBoolean("IS_SUCCESS"));
        assertFalse(view(admin, "AccessControlTemplate?TEMPLATECONSTANTID=2").has("message"));

        insert("Ptrx_Connection_Tab_Preference", "USER_ID", 1L, "CONFIGURATION_KEY", "DEFAULT_TAB", "CONFIGURATION_VALUE", "RDP");
        // The stored DEFAULT_TAB preference of user 1 is returned as defaultTab.
        assertEquals("RDP", view(admin, "Connections").getString("defaultTab"));

        Object resource = insert("Ptrx_Resource", "RESOURCENAME", "old-host", "OWNERID", 1L).get("RESOURCEID");
        // The first account is both expired and out of sync, while the second is only
        // non-compliant.
        Object expired = insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "svc", "EXPIRYSTATUS", "Expired", "PASSWRDSYNCSTATUS", "InValid").get("ACCOUNTID");
        Object valid = insert("Ptrx_Account", "RESOURCEID", resource, "LOGINNAME", "ops", "COMPLIANTSTATUS", "Non-Compliant").get("ACCOUNTID");
        String ids = view(admin, "ExpiredPasswords").getJSONArray("accountIDS").toString();
        // IDs are listed as quoted strings, hence the quotes in the match; the expired account is
        // in the list and the non-compliant one is not.
        assertTrue(ids.contains("\"" + expired + "\"") && !ids.contains("\"" + valid + "\""));
        assertTrue(view(admin, "ViolatedPasswords").getJSONArray("accountIDS").toString().contains("\"" + valid + "\""));
        // The InValid sync status puts the expired account among the conflicting ones too.
        assertTrue(view(admin, "ConflictingPasswords").getJSONArray("accountIDS").toString().contains("\"" + expired + "\""));

        insert("Ptrx_OrganizationAdmin", "ORGANIZATIONID", 9L, "MANAGEDADMINID", 1L, "ACCESSTYPE", "APPROVED");
        // The APPROVED manager 1 is listed for organization 9; organization 10 has none.
        assertEquals("[1]", view(admin, "OrganizationManagers?ORGANIZATIONID=9").getJSONArray("managed").toString());
        assertEquals("[]", view(admin, "OrganizationManagers?ORGANIZATIONID=10").getJSONArray("managed").toString());
    }

    @Test
    void policiesWithTheDefaultDictionaryRefuseItsWords() throws Exception {
        // Dictionary 1 is attached to a policy allowing 4 to 64 characters.
        insert("Ptrx_PasswordPolicy", "POLICYNAME", "Words", "MINLENGTH", 4, "MAXLENGTH", 64, "DICTIONARYID", 1L);
        HttpClient client = HttpClient.newHttpClient();
        // Each pair is a password and text the response must contain; the first embeds a common
        // word, the second does not.
        for (String[] check : new String[][]{{"Xsummer99", "43021"}, {"Xq7zv99", "20000"}}) {
            String input = "{\"operation\":{\"Details\":{\"PASSWORD\":\"" + check[0] + "\",\"POLICY\":\"Words\"}}}";
            // The REST call is authenticated by the AUTHTOKEN header, not by a session cookie, so
            // a plain client is used.
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "/restapi/json/v1/passwords/validate"))
                    .header("AUTHTOKEN", "5F4D6B1E-0C3A-4E8B-9A27-31C6D2B9E704").header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("INPUT_DATA=" + enc(input))).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(r.body().contains(check[1]), r.body());
        }
    }

    static JSONObject cells(JSONArray rows, int i) {
        return rows.getJSONObject(i);
    }

    static String value(JSONObject cells, String column, String attribute) {
        // optString gives null when the attribute is missing, while getJSONObject throws when the
        // column is missing.
        return cells.getJSONObject(column).optString(attribute, null);
    }

    /** A task instance of a new schedule at the time, with its calendar or periodic row. */
    static long schedule(String name, Timestamp time, int adminStatus, String table, Object... columnsAndValues) throws Exception {
        Object schedule = insert("Schedule", "SCHEDULE_NAME", name).get("SCHEDULE_ID");
        // Puts SCHEDULE_ID first, e.g. ("REPEAT_FREQUENCY", "Daily") becomes ("SCHEDULE_ID", id,
        // "REPEAT_FREQUENCY", "Daily").
        Object[] row = new Object[columnsAndValues.length + 2];
        row[0] = "SCHEDULE_ID";
        row[1] = schedule;
        System.arraycopy(columnsAndValues, 0, row, 2, columnsAndValues.length);
        insert(table, row);
        // The task instance points at the new schedule; its INSTANCE_ID is what the views are
        // queried by.
        return (Long) insert("Task_Input", "SCHEDULE_ID", schedule, "CLASS_NAME", "com.adventnet.passtrix.tasks.ScheduleAccountDiscoveryTask",
                "SCHEDULE_TIME", time, "ADMIN_STATUS", adminStatus).get("INSTANCE_ID");
    }

    @Test
    void discoveryScheduleFormAndScheduleListShowTheStoredSchedules() throws Exception {
        String name = "sch" + System.nanoTime();
        Timestamp time = Timestamp.valueOf("2030-06-15 21:35:00");
        // Daily with SKIP_FREQUENCY 2 is listed below as "Runs once in 3 days"; ADMIN_STATUS 3 is
        // listed as Enabled.
        long instance = schedule(name, time, 3, "Calendar", "REPEAT_FREQUENCY", "Daily", "SKIP_FREQUENCY", 2);
        Object task = insert("Ptrx_SchResDiscoveryTask", "SCHEDULE_NAME", name, "IMPORTCONDITION", 2).get("SCHTASKID");
        insert("Ptrx_ResDiscoverySchedule", "INSTANCEID", instance, "SCHTASKID", task, "SCHEDULETYPE", "Hourly");
        // CRITNAME 2 and CRITCONDITION 3 are expected back as sel2 under select1 and sel3 under
        // select2.
        insert("Ptrx_ScheduleDiscoveryImportCriteria", "SCHTASKID", task, "CRITNAME", 2, "CRITCONDITION", 3, "CRITVAL", "web server");
        insert("Ptrx_Notification", "RESOURCEID", task, "NOTIFICATIONTYPE", "SCHEDULED_RESOURCE_DISCOVERY", "NOTIFYUSERS", true, "MAILIDS", "a@corp,b@corp");

        JSONObject form = view(admin, "DiscoverySchedule?instanceId=" + instance);
        assertTrue(form.getBoolean("isEditSchedule") && form.getBoolean("hourly") && form.getBoolean("isScheduleEnabled") && form.getBoolean("critAnd"));
        assertEquals("3", form.getString("hourlyInterval"));
        assertEquals("6/15/2030", form.getString("hourlyStartDate"));
        assertEquals("a@corp,b@corp", form.getString("PassShaMailId"));
        JSONObject criterion = form.getJSONArray("criteria").getJSONObject(0);
        assertTrue(criterion.getJSONObject("select1").getBoolean("sel2") && criterion.getJSONObject("select2").getBoolean("sel3"));
        assertEquals("web server", criterion.getString("value"));
        // The entry at index 21 of the hour list is selected, matching the hour of the schedule
        // time.
        assertTrue(form.getJSONArray("startTimeH").getJSONObject(21).getBoolean("selected"));
        // A schedule with no time and SKIP_FREQUENCY 0 must still render with 200.
        long idle = schedule(name + "i", null, 3, "Calendar", "REPEAT_FREQUENCY", "Daily", "SKIP_FREQUENCY", 0);
        insert("Ptrx_ResDiscoverySchedule", "INSTANCEID", idle, "SCHTASKID", task, "SCHEDULETYPE", "Hourly");
        assertEquals(200, view(admin, "DiscoverySchedule?instanceId=" + idle).getInt("status"));
        // An empty instanceId opens a new form with 49 blank criteria rows.
        JSONObject fresh = view(admin, "DiscoverySchedule?instanceId=");
        assertFalse(fresh.getBoolean("isEditSchedule"));
        assertEquals(49, fresh.getJSONArray("criteria").length());
        // An instanceId that is not a number answers 500.
        assertEquals(500, view(admin, "DiscoverySchedule?instanceId=abc").getInt("status"));

        insert("Ptrx_ScheduleTask", "INSTANCE_ID", instance, "SCHEDULETYPEID", 107, "DESCRIPTION", name + " discovery");
        Object group = insert("Ptrx_ResourceGroup", "GROUPNAME", "Linux servers").get("GROUPID");
        // A periodic 90-minute schedule is listed as "1 hours and 30 minutes"; ADMIN_STATUS 4 is
        // listed as Disabled.
        long rotation = schedule(name + "r", time, 4, "Periodic", "START_DATE", time, "TIME_PERIOD", 90L, "UNIT_OF_TIME", "minutes");
        insert("Ptrx_ScheduleTask", "INSTANCE_ID", rotation, "SCHEDULETYPEID", 103, "DESCRIPTION", name + " rotation", "GROUPID", group);
        long monthly = schedule(name + "m", time, 3, "Calendar", "REPEAT_FREQUENCY", "MONTHLY", "SKIP_FREQUENCY", 2);
        insert("Ptrx_ScheduleTask", "INSTANCE_ID", monthly, "SCHEDULETYPEID", 103, "DESCRIPTION", name + " monthly rotation", "GROUPID", group);
        // The search on the unique name matches all three descriptions, and the rows are expected
        // in insertion order: discovery, rotation, monthly.
        JSONArray rows = view(admin, "ScheduleList?SEARCH_COLUMN=Ptrx_ScheduleTask.DESCRIPTION&SEARCH_VALUE=" + name).getJSONArray("rows");
        assertEquals("Enabled", value(cells(rows, 0), "Status", "VALUE"));
        assertEquals("Runs once in 3 days", value(cells(rows, 0), "Schedule_Type", "VALUE"));
        assertEquals(name, value(cells(rows, 0), "DISCOVERY_SCHEDULE_NAME", "VALUE"));
        assertEquals("Jun 15, 2030 21:35", value(cells(rows, 0), "SCHEDULE_TIME", "VALUE"));
        assertEquals("Discovers resources", value(cells(rows, 0), "TRANSLATEDLANGUAGE", "ACTUAL_VALUE"));
        assertEquals("Disabled", value(cells(rows, 1), "Status", "VALUE"));
        assertEquals("Runs every 1 hours and 30 minutes", value(cells(rows, 1), "Schedule_Type", "VALUE"));
        assertEquals("Rotates the passwords of the resource group Linux servers", value(cells(rows, 1), "TRANSLATEDLANGUAGE", "ACTUAL_VALUE"));
        assertEquals("Runs once in 3 months", value(cells(rows, 2), "Schedule_Type", "VALUE"));
    }

    @Test
    void discoveryCellsShowTaskAndResourceStatus() throws Exception {
        String name = "dt" + System.nanoTime();
        Object task = insert("Ptrx_SchResDiscoveryTask", "SCHEDULE_NAME", "Weekly scan").get("SCHTASKID");
        // TASKSTATUS 0 is expected as Completed, 5 as Stopped and 1 as Yet to be discovered. A
        // task with USERID shows the user as INVOKEDBY, while a scheduled one shows its schedule
        // name.
        Object done = insert("Ptrx_DiscoveryTaskStatus", "TASKNAME", name + "a", "TASKSTATUS", 0, "DESCRIPTION", "done", "USERID", 1L).get("TASKID");
        insert("Ptrx_DiscoveryTaskStatus", "TASKNAME", name + "b", "TASKSTATUS", 5, "DESCRIPTION", "Manually Stopped by the user at 10:00", "ISSCHEDULE", true, "SCHTASKID", task);
        insert("Ptrx_DiscoveryTaskStatus", "TASKNAME", name + "c", "TASKSTATUS", 1, "DESCRIPTION", "");
        JSONArray tasks = view(admin, "DiscoveryTasks?SEARCH_COLUMN=TASKNAME&SEARCH_VALUE=" + name).getJSONArray("rows");
        assertEquals("Completed", value(cells(tasks, 0), "TASKSTATUS", "VALUE"));
        assertEquals(name + "a", value(cells(tasks, 0), "TASKNAME", "VALUE"));
        assertEquals("admin", value(cells(tasks, 0), "INVOKEDBY", "VALUE"));
        assertEquals("User", value(cells(tasks, 0), "INVOKEDFROM", "VALUE"));
        assertEquals("Stopped", value(cells(tasks, 1), "TASKSTATUS", "VALUE"));
        // The description comes back with "Stopped" lower-cased, and the empty one is shown as
        // "Task in progress".
        assertEquals("Manually stopped by the user at 10:00", value(cells(tasks, 1), "DESCRIPTION", "VALUE"));
        assertEquals("Weekly scan", value(cells(tasks, 1), "INVOKEDBY", "VALUE"));
        assertEquals("Yet to be discovered", value(cells(tasks, 2), "TASKSTATUS", "VALUE"));
        assertEquals("Task in progress", value(cells(tasks, 2), "DESCRIPTION", "VALUE"));

        // DISCOVERYSTATUS 2 is expected as Discovered with an enabled checkbox, and 3 with the
        // failure icon and a disabled checkbox; "found via SSH" comes back as "Discovered through
        // SSH".
        Object found = insert("Ptrx_ResourceDiscoveryStatus", "IPADDRESS", "host-a.test", "HOSTNAME", "host-a", "DISCOVERYSTATUS", 2, "DESCRIPTION", "found via SSH").get("DISCOVERYID");
        Object failed = insert("Ptrx_ResourceDiscoveryStatus", "IPADDRESS", "host-b.test", "DISCOVERYSTATUS", 3, "DESCRIPTION", "telnet refused").get("DISCOVERYID");
        insert("Ptrx_DiscoveryTaskMapper", "TASKID", done, "DISCOVERYID", found);
        insert("Ptrx_DiscoveryTaskMapper", "TASKID", done, "DISCOVERYID", failed);
        JSONArray resources = view(admin, "DiscoveredResources?TASKID=" + done).getJSONArray("rows");
        assertEquals("Discovered through SSH", value(cells(resources, 0), "DESCRIPTION1", "VALUE"));
        assertEquals("Discovered", value(cells(resources, 0), "DISCOVERYSTATUS", "VALUE"));
        assertFalse(cells(resources, 0).getJSONObject("CHECKBOX").getJSONObject("VALUE").getBoolean("disabled"));
        assertTrue(value(cells(resources, 1), "DESCRIPTION1", "VALUE").contains("telnet"));
        assertEquals("icon-failure fail_red iconlf", value(cells(resources, 1), "DISCOVERYSTATUS", "ICONCSSCLASS"));
        assertTrue(cells(resources, 1).getJSONObject("CHECKBOX").getJSONObject("VALUE").getBoolean("disabled"));
    }
}

/*
 * Drives the SSH key management API end to end: each test posts form or multipart requests to the
 * /pkiapi/ssh dispatcher with the admin token, then checks the JSON reply, rows in the PKI_Audit
 * table, or the files the server wrote into the local SSH server's home directories. The SSH
 * server is started once for the class and closed after all tests, and every test registers a
 * resource name of its own so users and keys stay apart. Association, rotation, enumeration,
 * discovery and key file placement are checked by polling through await until a job status or a
 * file changes.
 */
package com.calvodex.pkiop.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.ssh.PKIResourceDiscovery;
import com.calvodex.pkiop.ssh.SshAccountsServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SSH key management jobs through the PKI REST dispatcher (/pkiapi/ssh), on a local SSH server:
 * each test works on a resource of its own on that server.
 */
class SSHImplTest {
    /**
     * Local SSH server shared by every test; the home directories of its accounts are where
     * association, rotation and file transfer results are read back.
     */
    static SshAccountsServer ssh;

    @BeforeAll
    static void start() throws Exception {
        // The returned URL is dropped here: the call is made so the application server is up
        // before any test, and post calls it again for the base URL.
        TestHome.server();
        // Accounts are given as name, password pairs; tests store these passwords as credentials
        // so the API can log in as them.
        ssh = new SshAccountsServer("alice", "alicepw", "bob", "bobpw", "root", "rootpw");
    }

    @AfterAll
    static void stop() throws Exception {
        ssh.close();
    }

    /**
     * Every API call goes to /pkiapi/ssh/<api> with the admin's AUTHTOKEN header; the content type
     * is a parameter so form and multipart bodies share this path. A new HttpClient per call keeps
     * no cookies between calls.
     */
    static HttpResponse<String> post(String api, HttpRequest.BodyPublisher body, String type) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestHome.server() + "/pkiapi/ssh/" + api))
                .header("AUTHTOKEN", PkiTestData.ADMIN_TOKEN).header("Content-Type", type).POST(body).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The form is alternating names and values, so it must have an even length; an odd one throws
     * on form[i + 1]. Example: call("x", "key_id", 5, "comment", "a b") posts
     * key_id=5&comment=a+b.
     */
    static HttpResponse<String> call(String api, Object... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Only values are URL-encoded, through String.valueOf, so long ids and Path objects
            // can be passed as they are; names are written raw.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(String.valueOf(form[i + 1]), StandardCharsets.UTF_8));
        }
        return post(api, HttpRequest.BodyPublishers.ofString(body.toString()), "application/x-www-form-urlencoded");
    }

    static JSONObject json(String api, Object... form) throws Exception {
        // The body must be a JSON object, so exports, whose body is the key file, go through call
        // instead.
        return new JSONObject(call(api, form).body());
    }

    /** A multipart call with the file and the form fields. */
    static JSONObject upload(String api, String file, Object... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Each field becomes its own part delimited by the fixed boundary "b"; values are
            // written unencoded, so they must not contain a line starting with --b.
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
        }
        // The file part always comes last, named "file" with filename f.txt, followed by the
        // closing --b-- delimiter.
        body.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n\r\n").append(file).append("\r\n--b--\r\n");
        return new JSONObject(post(api, HttpRequest.BodyPublishers.ofString(body.toString()), "multipart/form-data; boundary=b").body());
    }

    /**
     * Polls up to 150 times, 200 ms apart (about 30 seconds), then evaluates the condition once
     * more inside assertTrue so a timeout fails the test instead of passing silently.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call());
    }

    /** A resource of the name on the test server, added by admin. */
    static long resource(String name) throws Exception {
        // Makes sure the admin user exists with the Administrator role, since the resource is
        // recorded as added by "admin".
        PkiTestData.user("admin", "Administrator");
        return PKIResourceDiscovery.getInstance().updateResourceDiscoveryStatus(name, "127.0.0.1", ssh.port(), null, "NA", null, "admin");
    }

    static long user(long resId, String name) throws Exception {
        // The directory path is the account's home on the local server, so the API reads and
        // writes the same authorized_keys file the tests check.
        return json("addNewResourceUser", "resourceid", resId, "username", name, "dirpath", ssh.home(name)).getLong("UserID");
    }

    static long credential(long resId, String name, String password) throws Exception {
        long id = user(resId, name);
        // A password credential is stored with Success even when the password is wrong; tests rely
        // on this to set up failing logins, while key credentials are tried with a login first.
        assertEquals("Success", json("saveResourceCredential", "user_id", id, "rootaccount", name, "rootpassword", password, "isPassword", "true").getString("Status"));
        return id;
    }

    static long key(String name) throws Exception {
        // Every key made here is a 2048-bit RSA key with passphrase "pp" and comment <name>@test;
        // a second create with the same name is refused.
        return json("createSSHKey", "keyName", name, "passPhrase", "pp", "comment", name + "@test", "length", "2048", "keyType", "ssh-rsa").getLong("KeyId");
    }

    static String publicKey(long keyId) throws Exception {
        // A public key line reads "type base64 comment"; index 1 keeps only the base64 body, so
        // comparisons ignore comment edits and line options.
        return json("getSSHKeyDetails", "key_id", keyId).getString("PublicKey").split(" ")[1];
    }

    static boolean associated(long keyId, long userId) throws Exception {
        // JSON numbers come back as Integer when small, and Integer.equals(Long) is false, so the
        // key id is narrowed with toIntExact, which throws if it exceeds the int range.
        return json("getKeyAssociatedToUser", "user_id", userId).getJSONArray("Keys").toList().stream().anyMatch(k -> ((java.util.Map) k).get("KeyID").equals(Math.toIntExact(keyId)));
    }

    /** Associates the key with the users and waits until the run has ended. */
    static void associate(long keyId, Object userIds) throws Exception {
        // The association runs in the background; the reply only carries the id of the audit run
        // to poll.
        long run = json("singleUserAssociation", "key_id", keyId, "USERIDS", userIds).getLong("keyRotationAuditId");
        // Any status other than InProgress ends the wait, including a failure or a missing Status
        // (optString gives ""), so the wrong-password case returns here too.
        await(() -> !"InProgress".equals(json("getKeyRotationAuditStatus", "keyRotationAuditId", run).optString("Status")));
    }

    static String authorizedKeys(String user) throws Exception {
        Path file = ssh.home(user).resolve(".ssh/authorized_keys");
        // A missing file reads as empty text, so contains checks come out false instead of
        // throwing.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    static int audits(String reason) throws Exception {
        // Counts the audit rows whose REASON equals the given key exactly.
        return DataAccess.get("PKI_Audit", new Criteria(new Column("PKI_Audit", "REASON"), reason, QueryConstants.EQUAL)).size("PKI_Audit");
    }

    @Test
    void createsListsEditsAndExportsKeys() throws Exception {
        long keyId = key("k-create");
        // Creating the same name again is refused with a message containing "exists", whatever the
        // passphrase and comment.
        assertTrue(json("createSSHKey", "keyName", "k-create", "passPhrase", "", "comment", "", "length", "2048", "keyType", "ssh-rsa").getString("Message").contains("exists"));
        assertTrue(json("getSSHKeys").getJSONArray("Keys").toString().contains("k-create"));
        assertEquals("Success", json("updateSSHKeyComment", "key_id", keyId, "comment", "ops key", "updateServers", "false").getString("Status"));
        assertEquals("ops key", json("getSSHKeyComment", "key_id", keyId).getString("comment"));
        // A generated key holds its private part, so it is reported as private.
        assertEquals("private", json("checkPublicOrPrivate", "key_id", keyId).getString("key"));
        assertEquals("pp", json("showPassPhrase", "key_id", keyId).getString("PassPhrase"));
        HttpResponse<String> pub = call("exportSSHKeys", "keyId", keyId, "keyExportType", "Public");
        // The public export starts with the type and the same base64 body getSSHKeyDetails gives,
        // and the download name ends in .pub.
        assertTrue(pub.body().startsWith("ssh-rsa " + publicKey(keyId)) && pub.headers().firstValue("Content-Disposition").get().contains(".pub"));
        assertTrue(call("exportSSHKeys", "keyId", keyId, "keyExportType", "Private").body().contains("BEGIN OPENSSH PRIVATE KEY"));
        // Changing the passphrase must leave the key pair alone: the public key exported
        // afterwards still matches.
        assertEquals("Success", json("applyPassPhrase", "key_id", keyId, "PassPhrase", "new-pp").getString("Status"));
        assertEquals("new-pp", json("showPassPhrase", "key_id", keyId).getString("PassPhrase"));
        assertTrue(call("exportSSHKeys", "keyId", keyId, "keyExportType", "Public").body().contains(publicKey(keyId)));
        // adding keys raises the managed users: without a licence it is refused
        assertTrue(json("addKeys", "keyName", "up").getString("Message").contains("for 0 users"));
        // KEYIDS takes the key id directly; after deletion the key drops out of getkeyslist.
        assertEquals("Success", json("deleteKeys", "KEYIDS", keyId).getString("Status"));
        assertFalse(json("getkeyslist").getJSONArray("keyList").toString().contains("k-create"));
    }

    @Test
    void keepsTheResourcesAndTheirUsers() throws Exception {
        long resId = resource("inventory.test");
        user(resId, "bob");
        assertTrue(json("getresources").getJSONArray("Resources").toString().contains("inventory.test"));
        assertTrue(json("getResourceUsers", "resourceid", resId).getJSONArray("AllResourceUsers").toString().contains("\"UserName\":\"bob\""));
        // With key_id 0, which no created key has, the resource is still expected in the Listed
        // array.
        assertTrue(json("getselectedresources", "key_id", 0).getJSONArray("Listed").toString().contains("inventory.test"));
        // A blank username is refused with Failure.
        assertEquals("Failure", json("addNewResourceUser", "resourceid", resId, "username", " ").getString("Status"));
        long temp = user(resId, "temp");
        // The temporary user is deleted without dissociating keys first, then must be gone from
        // resUsersList.
        assertEquals("Success", json("deleteResourceUser", "USERIDS", temp, "isdeleteWithoutDisassociation", "true").getString("Status"));
        assertFalse(json("resUsersList", "res_id", resId).getJSONArray("ResUsers").toString().contains("temp"));
        // Deleting the resource removes it from getresources, which is what the next assertion
        // checks.
        assertEquals("Success", new JSONObject(call("deleteResources", "RESOURCEIDS", resId, "isdeleteWithoutDisassociation", "true").body()).getString("Status"));
        assertFalse(json("getresources").getJSONArray("Resources").toString().contains("inventory.test"));
    }

    @Test
    void storesAndImportsCredentials() throws Exception {
        long resId = resource("creds.test");
        long bob = credential(resId, "bob", "bobpw");
        JSONObject cred = json("getCredential", "user_id", bob);
        assertEquals("bob", cred.getString("USER_NAME"));
        // The stored password is never returned; it is masked as four asterisks.
        assertEquals("****", cred.getString("PASSWORD"));
        user(resId, "root");
        // Each CSV line is resource name, user name, password and, for root, a fourth field; the
        // nohost line names a resource that does not exist and must leave a failure audit instead
        // of failing the whole import.
        assertEquals("Success", upload("importCredentials", "creds.test,root,rootpw,root\nnohost,bob,x\n").getString("Status"));
        // The root user added just before is looked up as bob + 1, so this relies on user ids
        // being handed out consecutively; the fourth CSV field marks it as admin.
        assertEquals(1, json("getCredential", "user_id", bob + 1).getInt("ISADMIN"));
        assertTrue(audits("importcredential.add.failed.resourceIsNotAvailable") > 0);
        // a key credential is tried with a login first: a key that cannot log in is not stored
        long keyId = key("k-cred");
        // Logging in as bob with the new key fails because the key is not in his authorized_keys,
        // so the credential is refused.
        assertEquals("Failure", json("saveResourceCredential", "user_id", bob, "rootaccount", "bob", "isPassword", "false", "key_id", keyId).getString("Status"));
        assertFalse(associated(keyId, bob));
    }

    @Test
    void enumeratesUsersAndDiscoversTheirKeys() throws Exception {
        long resId = resource("discovery.test");
        long alice = credential(resId, "alice", "alicepw");
        // Enumeration starts in the background using alice's stored password and replies with a
        // message only.
        assertTrue(json("enumerateUsers", "resId", resId, "userId", alice).getString("Message").contains("enumeration"));
        // The server's root account is not added by the test, so its appearance proves enumeration
        // listed the remote accounts.
        await(() -> json("resUsersList", "res_id", resId).getJSONArray("ResUsers").toString().contains("\"UserName\":\"root\""));
        // the discovery logs in with the password manager's account of the user
        assertTrue(json("discoverkeyListFromRes", "resId", resId, "userId", alice).getString("Message").contains("No account"));
        // Builds the password manager's records for the resource: the resource row, the encrypted
        // password and the account linking them.
        DataObject dobj = new WritableDataObject();
        Row res = new Row("Ptrx_Resource");
        res.set("RESOURCENAME", "discovery.test");
        Row pwd = new Row("Ptrx_Password");
        pwd.set("PASSWORD", PMPAPI.getInstance().getPMPED().encryptPassword("alicepw", null));
        Row acc = new Row("Ptrx_Account");
        // RESOURCEID and PASSWDID are read from the new rows before DataAccess.add and copied into
        // the account row, so all three rows are linked in one add.
        acc.set("RESOURCEID", res.get("RESOURCEID"));
        acc.set("LOGINNAME", "alice");
        acc.set("PASSWDID", pwd.get("PASSWDID"));
        dobj.addRow(res);
        dobj.addRow(pwd);
        dobj.addRow(acc);
        DataAccess.add(dobj);
        // A freshly generated key written into alice's authorized_keys gives the discovery a key
        // the manager does not know.
        String found = PublicKeyEntry.toString(KeyUtils.generateKeyPair("ssh-rsa", 2048).getPublic());
        Files.createDirectories(ssh.home("alice").resolve(".ssh"));
        Files.writeString(ssh.home("alice").resolve(".ssh/authorized_keys"), found + " found@laptop\n");
        assertTrue(json("discoverkeyListFromRes", "resId", resId, "userId", alice).getString("Message").contains("started"));
        await(() -> json("alluserswithkeys", "resourcename", "discovery.test", "discoveredkey", "true").getJSONArray("UsersWithKeys").toString().contains("alice@discovery.test_1"));
    }

    @Test
    void associatesAKeyWithAUserAndDissociatesIt() throws Exception {
        long resId = resource("assoc.test");
        long alice = credential(resId, "alice", "alicepw");
        long keyId = key("k-assoc");
        associate(keyId, alice);
        // After the association the key's base64 body is in alice's authorized_keys on the server.
        assertTrue(authorizedKeys("alice").contains(publicKey(keyId)));
        // Managed keys in the fetched file are marked with highlightedtext.
        assertTrue(json("getKeyAuthFile", "userid", alice).getString("keyFile").contains("highlightedtext"));
        // Remote dissociation replies Success before it is done, so the test waits for the
        // association to disappear before checking the file.
        assertEquals("Success", json("keyDissociationRemotely", "key_ids", keyId, "USERIDS", alice).getString("Status"));
        await(() -> !associated(keyId, alice));
        assertFalse(authorizedKeys("alice").contains(publicKey(keyId)));
        // a wrong password: the association is recorded as failed and nothing is associated
        long bob = credential(resId, "bob", "wrong");
        // associate returns once the run leaves InProgress, which here is the failed run.
        associate(keyId, bob);
        assertFalse(associated(keyId, bob));
        assertTrue(audits("pki.sshkeys.association.authfailed") > 0);
        // the su copy needs the admin's and a normal user's credential on the resource
        assertTrue(json("singleUserAssociation", "key_id", keyId, "USERIDS", alice, "suCopy", "true").getString("Message").contains("admin"));
    }

    @Test
    void rotatesKeysAndKeyGroups() throws Exception {
        long resId = resource("rotate.test");
        long alice = credential(resId, "alice", "alicepw");
        long keyId = key("k-rotate");
        System.err.println("ROTATE " + call("rotateKeys", "KEYIDS", keyId, "pushkeyfile", 0, "defaultfilename", "false").body());
        // Rotating a key no user holds is refused with a message containing "not associated".
        assertTrue(json("rotateKeys", "KEYIDS", keyId, "pushkeyfile", 0, "defaultfilename", "false").getString("Message").contains("not associated"));
        associate(keyId, alice);
        String before = publicKey(keyId);
        // With pushkeyfile 1 and the default file name, the rotation also writes the new private
        // key to ~/.ssh/id_rsa, checked below.
        long run = json("rotateKeys", "KEYIDS", keyId, "pushkeyfile", 1, "defaultfilename", "true").getLong("keyRotationAuditId");
        // Unlike associate, this waits for Success itself, so a failed rotation times out and
        // fails the assertion.
        await(() -> "Success".equals(json("getKeyRotationAuditStatus", "keyRotationAuditId", run).optString("Status")));
        String after = publicKey(keyId);
        assertFalse(before.equals(after));
        // The new key replaces the old one in authorized_keys rather than being added next to it.
        assertTrue(authorizedKeys("alice").contains(after) && !authorizedKeys("alice").contains(before));
        assertTrue(Files.readString(ssh.home("alice").resolve(".ssh/id_rsa")).contains("PRIVATE KEY"));
        // Two history entries: the original key and the rotated one.
        assertEquals(2, json("getKeyHistory", "key_id", keyId).getJSONArray("History").length());
        long group = json("createKeyGroupBySelectedKeys", "keyids", keyId, "groupname", "rotation group", "description", "").getLong("KEYS_GROUP_ID");
        // A second group with the same name is refused.
        assertEquals("Failure", json("createKeyGroupBySelectedKeys", "keyids", keyId, "groupname", "rotation group").getString("Status"));
        // Rotating through the group replaces the key again, without pushing a key file.
        long groupRun = json("rotatekeygroups", "GroupIds", group, "pushkeyfile", 0, "defaultfilename", "false").getLong("keyRotationAuditId");
        await(() -> "Success".equals(json("getKeyRotationAuditStatus", "keyRotationAuditId", groupRun).optString("Status")));
        assertTrue(authorizedKeys("alice").contains(publicKey(keyId)));
        // keyStateId 0 is expected to list at least the two rotation runs of this test.
        assertTrue(json("getKeyRotationAudit", "keyStateId", 0).getJSONArray("rows").length() >= 2);
    }

    @Test
    void editsTheAuthorizedKeysWithCommands() throws Exception {
        long resId = resource("authfile.test");
        long alice = credential(resId, "alice", "alicepw");
        long keyId = key("k-command");
        associate(keyId, alice);
        // The commands parameter maps a key id to the options put before its line; for key id 12
        // it reads [{"12":"command=\"uptime\""}].
        String commands = "[{\"" + keyId + "\":\"command=\\\"uptime\\\"\"}]";
        // the key is in the file with another comment: the generated line stands for it
        Files.writeString(ssh.home("alice").resolve(".ssh/authorized_keys"), "ssh-rsa " + publicKey(keyId) + " alice@laptop\n");
        JSONObject file = json("getAuthFile", "userid", alice, "keyids", keyId, "commands", commands);
        // The generated content puts the option before the key line.
        assertTrue(file.getString("filecontent").startsWith("command=\"uptime\" ssh-rsa"));
        // The key body appears once, so the line carrying the other comment was replaced, not kept
        // next to the new one; the content is the failure message.
        assertEquals(1, StringUtils.countMatches(file.getString("filecontent"), publicKey(keyId)), file.getString("filecontent"));
        // The content to push is wrapped in a JSON object under FILE_CONTENT.
        String content = new JSONObject().put("FILE_CONTENT", file.getString("filecontent")).toString();
        assertEquals("Success", json("pushAuthFile", "userid", alice, "keyids", keyId, "commands", commands, "FILECONTENT", content).getString("Status"));
        assertTrue(authorizedKeys("alice").startsWith("command=\"uptime\" ssh-rsa " + publicKey(keyId)));
        assertTrue(json("userKeysWithCommand", "userid", alice).getJSONArray("Keys").toString().contains("uptime"));
        // a file without the key asks to confirm its dissociation first
        String without = new JSONObject().put("FILE_CONTENT", "# none\n").toString();
        // Pushing a file that lacks an associated key writes nothing yet; the reply names the keys
        // that would lose their association.
        assertEquals(String.valueOf(keyId), json("pushEditAuthFile", "userid", alice, "FILECONTENT", without).getString("keyids"));
        // The confirmed push writes the file as given and dissociates the named keys.
        assertEquals("Success", json("confirmPushEditAuthFile", "userid", alice, "FILECONTENT", without, "disKeyIds", keyId).getString("Status"));
        assertEquals("# none\n", authorizedKeys("alice"));
        assertFalse(associated(keyId, alice));
        long bob = credential(resId, "bob", "wrong");
        // With a wrong stored password the auth file cannot be fetched, and the message says
        // authentication failed.
        assertTrue(json("getKeyAuthFile", "userid", bob).getString("Message").contains("authentication failed"));
    }

    @Test
    void placesKeyFilesAndTransfersFiles() throws Exception {
        long resId = resource("files.test");
        long alice = credential(resId, "alice", "alicepw");
        long keyId = key("k-files");
        associate(keyId, alice);
        // The private and public key file names are relative to the user's home directory.
        assertEquals("Success", json("placeKeyFileAtUser", "userids", alice, "key_id", keyId, "privateKeyFileName", "ops_key", "publicKeyFileName", "ops_key.pub").getString("Status"));
        // Placement completes in the background; the wait is on the public file, and the private
        // file is checked after it.
        await(() -> Files.exists(ssh.home("alice").resolve("ops_key.pub")));
        assertTrue(Files.readString(ssh.home("alice").resolve("ops_key")).contains("PRIVATE KEY"));
        // The uploaded text is written under Path with the given fileName.
        assertEquals("Success", upload("transferFile", "report 42", "userid", alice, "Path", ssh.home("alice"), "fileName", "report.txt").getString("Status"));
        assertEquals("report 42", Files.readString(ssh.home("alice").resolve("report.txt")));
        // A target directory that does not exist is refused with a message instead of being
        // created.
        assertTrue(upload("transferFile", "x", "userid", alice, "Path", ssh.home("alice") + "/missing", "fileName", "x.txt").getString("Message").contains("does not exist"));
        // A resource named localhost is taken as the server itself, and transfers to it are
        // refused.
        long self = user(resource("localhost"), "alice");
        assertTrue(upload("transferFile", "x", "userid", self, "Path", ssh.home("alice"), "fileName", "x.txt").getString("Message").contains("server itself"));
    }

    @Test
    void groupsKeysAndUsers() throws Exception {
        long resId = resource("groups.test");
        long alice = credential(resId, "alice", "alicepw");
        long keyId = key("k-group");
        // The new user group holds alice, and its id is used below where user ids are expected.
        long group = json("createUserGroupBySelectedUsers", "userids", alice, "groupname", "admins", "description", "ops").getLong("USERS_GROUP_ID");
        assertTrue(json("getusersgrouplist").getJSONArray("Groups").toString().contains("admins"));
        // Group members are listed with their resource name.
        assertTrue(json("getusersgroupuserslist", "USERS_GROUP_ID", group).getJSONArray("Users").toString().contains("groups.test"));
        // Passing the group id in USERIDS associates the key with every member, as a background
        // run.
        JSONObject started = json("usergroupassociation", "key_id", keyId, "USERIDS", group);
        long run = started.getLong("keyRotationAuditId");
        await(() -> "Success".equals(json("getKeyRotationAuditStatus", "keyRotationAuditId", run).optString("Status")));
        assertTrue(authorizedKeys("alice").contains(publicKey(keyId)));
        // A key group can be made without a description.
        long keyGroup = json("createKeyGroupBySelectedKeys", "keyids", keyId, "groupname", "group keys").getLong("KEYS_GROUP_ID");
        assertTrue(json("keysgroupeditview", "KEYS_GROUP_ID", keyGroup).getJSONArray("Selected").toString().contains("k-group"));
        // deploying new keys to a group raises the managed users: without a licence it is refused
        assertTrue(json("userGroupCreateAndDeploy", "user_ids", group, "comment", "", "keyType", "ssh-rsa", "length", 2048).getString("Message").contains("for 0 users"));
        assertTrue(json("createandDeployKey", "user_ids", alice, "comment", "", "keyType", "ssh-rsa", "length", 2048).getString("Message").contains("for 0 users"));
        assertEquals("Success", json("deleteUsersGroup", "USERS_GROUP_IDS", group).getString("Status"));
        // Once the user group is deleted its id no longer resolves, and the association fails.
        assertEquals("Failure", json("usergroupassociation", "key_id", keyId, "USERIDS", group).getString("Status"));
    }
}

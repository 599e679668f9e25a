package com.calvodex.pkiop.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SSH key management jobs through the PKI REST dispatcher (/pkiapi/ssh), on a local SSH server. */
class SSHImplTest {
    static SshAccountsServer ssh;
    static long resId;

    @BeforeAll
    static void start() throws Exception {
        TestHome.server();
        ssh = new SshAccountsServer("alice", "alicepw", "bob", "bobpw", "root", "rootpw");
        PkiTestData.user("admin", "Administrator");
        resId = PKIResourceDiscovery.getInstance().updateResourceDiscoveryStatus("box1.test", "127.0.0.1", ssh.port(), null, "NA", null, "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        ssh.close();
    }

    static HttpResponse<String> post(String api, HttpRequest.BodyPublisher body, String type) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestHome.server() + "/pkiapi/ssh/" + api))
                .header("AUTHTOKEN", PkiTestData.ADMIN_TOKEN).header("Content-Type", type).POST(body).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> call(String api, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return post(api, HttpRequest.BodyPublishers.ofString(body.toString()), "application/x-www-form-urlencoded");
    }

    static JSONObject json(String api, String... form) throws Exception {
        return new JSONObject(call(api, form).body());
    }

    /** A multipart call with the file and the form fields. */
    static JSONObject upload(String api, String file, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
        }
        body.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n\r\n").append(file).append("\r\n--b--\r\n");
        return new JSONObject(post(api, HttpRequest.BodyPublishers.ofString(body.toString()), "multipart/form-data; boundary=b").body());
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call());
    }

    static long user(String name) throws Exception {
        JSONObject added = json("addNewResourceUser", "resourceid", String.valueOf(resId), "username", name, "dirpath", ssh.home(name).toString());
        return added.getLong("UserID");
    }

    static long key(String name) throws Exception {
        return json("createSSHKey", "keyName", name, "passPhrase", "pp", "comment", name + "@test", "length", "2048", "keyType", "ssh-rsa").getLong("KeyId");
    }

    static String authorizedKeys(String user) throws Exception {
        Path file = ssh.home(user).resolve(".ssh/authorized_keys");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    void associatesAKeyWithAUserAndDissociatesIt() throws Exception {
        long alice = user("alice");
        assertEquals("Success", json("saveResourceCredential", "user_id", String.valueOf(alice), "rootaccount", "alice", "rootpassword", "alicepw", "isPassword", "true").getString("Status"));
        long keyId = key("assoc-key");
        JSONObject started = json("singleUserAssociation", "key_id", String.valueOf(keyId), "USERIDS", String.valueOf(alice));
        assertEquals("Success", started.getString("Status"));
        long run = started.getLong("keyRotationAuditId");
        await(() -> "Success".equals(json("getKeyRotationAuditStatus", "keyRotationAuditId", String.valueOf(run)).optString("Status")));
        String pub = json("getSSHKeyDetails", "key_id", String.valueOf(keyId)).getString("PublicKey");
        assertTrue(authorizedKeys("alice").contains(pub.split(" ")[1]));
        assertTrue(json("getKeyAuthFile", "userid", String.valueOf(alice)).getString("keyFile").contains("highlightedtext"));
        assertEquals("Success", json("keyDissociationRemotely", "key_ids", String.valueOf(keyId), "USERIDS", String.valueOf(alice)).getString("Status"));
        await(() -> !authorizedKeys("alice").contains(pub.split(" ")[1]));
    }
}

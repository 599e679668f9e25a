/*
 * Exercises AgentUtil against the database that TestHome and PkiTestData prepare. It covers
 * issuing install keys and their validity window, and writing the agent configuration file and
 * inserting it into the nested agent package. It also covers saving DNS provider credentials,
 * registering a Linux agent and answering lookups for it. Some steps set database state directly
 * with SQL, namely the maximum validity in PKI_PropertyList and a domain mapping in
 * PKI_KMPAgentDomainMapping, because the methods under test read those rows. All tests call one
 * shared AgentUtil instance.
 */
package com.calvodex.pki.util;

import static com.calvodex.pki.PkiTestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.framework.KMPMgmtUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** AgentUtil's administration: install keys, the agent package, DNS credentials, Linux agents and lookups. */
class AgentUtilTest {
    final AgentUtil util = AgentUtil.getInstance();

    /** The install key of admin, through the PKI REST dispatcher. */
    static JSONObject installKey(String regenerate) throws Exception {
        // With regenerate "true" a new key is forced. With "false" the current key comes back
        // while single-key authentication is on, and otherwise each call yields a new key, as the
        // test below asserts.
        return PkiTestData.api("ssl", "createAndAddAgentInstallKey", "regenerate", regenerate);
    }

    @Test
    void issuesInstallKeysWithinTheValidityLimit() throws Exception {
        PkiTestData.user("admin", "Administrator");
        JSONObject first = installKey("false");
        assertEquals(false, first.get("isSingleKeyAuthenticationEnabled"));
        assertNotEquals(first.get("value"), installKey("false").get("value"));
        // Setting a validity is refused until a maximum number of hours is stored, so this first
        // call fails; after sqlMaxHours("24") the same 5 hours falls within the limit and
        // succeeds.
        assertEquals(false, util.setAgentInstallKeyValidity(5, "admin").get("isSuccess"));
        sqlMaxHours("24");
        HashMap limited = util.setAgentInstallKeyValidity(5, "admin");
        assertEquals(true, limited.get("isSingleKeyAuthenticationEnabled"));
        assertTrue(limited.containsKey("ExpiredOn"));
        assertEquals(5, util.getAgentInstallKeyValidity().get("validityHour"));
        // Once a validity is set, single-key authentication is on: a request with "false" returns
        // the same key, and "true" replaces it.
        assertEquals(limited.get("value"), installKey("false").get("value"));
        assertNotEquals(limited.get("value"), installKey("true").get("value"));
        // Validity 0 followed by removing the single key turns the setting back off; the last
        // assertion checks that a key is still issued afterwards.
        util.setAgentInstallKeyValidity(0, "admin");
        util.removeSingleInstallationKey();
        assertTrue(installKey("false").has("value"));
    }

    static void sqlMaxHours(String hours) throws Exception {
        try (var c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); var st = c.createStatement()) {
            // Upserts on (PROPERTY_TYPE, PROPERTY_NAME), so setting the value twice replaces it
            // instead of failing on the key.
            st.execute("insert into PKI_PropertyList values ('AGENT_INSTALLKEY','AGENT_INSTALLKEY_VALIDITY_MAXHOURS','" + hours + "') on conflict (PROPERTY_TYPE,PROPERTY_NAME) do update set PROPERTY_VALUE='" + hours + "'");
        }
    }

    @Test
    void writesTheAgentSettingsIntoItsPackage() throws Exception {
        // createConfFile writes KMPData.json into server.home/KMPAgent, so the directory is
        // created first; catalina.base is pointed at the same home.
        TestHome.init();
        File dir = new File(System.getProperty("server.home"), "KMPAgent");
        dir.mkdirs();
        System.setProperty("catalina.base", System.getProperty("server.home"));
        assertTrue(util.createConfFile("pki.example.com", 9443, "keyadmin"));
        String conf = new String(java.nio.file.Files.readAllBytes(new File(dir, "KMPData.json").toPath()), StandardCharsets.UTF_8);
        // The configuration carries the port passed in and the default organisation agent key.
        assertTrue(conf.contains("\"ServerPort\":9443") && conf.contains("\"OrgAgentKey\":\"MSPOOO_DEFAULT\""), conf);
        File zip = new File(dir, "package.zip");
        // Builds package.zip with a single entry, KMPAgent.zip, which is itself an archive holding
        // KMPAgent.exe. inner.finish writes the inner archive's end without closing the outer
        // stream, so the outer entry can still be closed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("KMPAgent.zip"));
            ZipOutputStream inner = new ZipOutputStream(out);
            inner.putNextEntry(new ZipEntry("KMPAgent.exe"));
            inner.finish();
            out.closeEntry();
        }
        // modifyZip adds KMPData.json inside the nested KMPAgent.zip. The checks expect the
        // existing KMPAgent.exe first, then the new file with exactly the content passed in.
        util.modifyZip(zip.getPath(), "KMPData.json", conf, true);
        try (ZipFile z = new ZipFile(zip); ZipInputStream inner = new ZipInputStream(z.getInputStream(z.getEntry("KMPAgent.zip")))) {
            assertEquals("KMPAgent.exe", inner.getNextEntry().getName());
            assertEquals("KMPData.json", inner.getNextEntry().getName());
            assertEquals(conf, new String(inner.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void storesDnsProviderCredentials() throws Exception {
        TestHome.init();
        String id = util.saveDNSServer(params("cloudflare_email", "dns@example.com", "cloudflare_auth_key", "k1"), "cloudflare");
        // Saving cloudflare again with the same email returns the same id, so the auth key is
        // replaced in place; the rfc2136 save below gets a new id once a zone name is added.
        assertEquals(id, util.saveDNSServer(params("cloudflare_email", "dns@example.com", "cloudflare_auth_key", "k2"), "cloudflare"));
        String rfc = util.saveDNSServer(params("rfc2136_dns", "ns1", "rfc2136_keyname", "tsig", "rfc2136_keycontent", "secret", "rfc2136_algorithm", "hmac-sha256"), "rfc2136");
        assertNotEquals(rfc, util.saveDNSServer(params("rfc2136_dns", "ns1", "rfc2136_keyname", "tsig", "rfc2136_zonename", "example.com", "rfc2136_keycontent", "s2"), "rfc2136"));
        for (String provider : new String[]{"azure", "route53", "godaddy", "cloudns", "dnsmadeeasy"}) {
            // Each of these providers yields a positive id from a map that carries one key per
            // provider.
            assertTrue(Long.parseLong(util.saveDNSServer(params("azure_subscription_id", "s", "route53_key", "r", "godaddy_key", "g", "cloudns_label", "l", "dnsmadeeasy_label", "m"), provider)) > 0);
        }
        // An unknown provider name returns null rather than an id.
        assertNull(util.saveDNSServer(params(), "unknown"));
    }

    @Test
    void keepsLinuxAgentsAndAnswersAgentLookups() throws Exception {
        PkiTestData.user("keyadmin", "Administrator");
        String id = util.AddLinuxAgent("web1.example.com", "deploy", "pa55", "keyadmin", 2222);
        // Adding the same host and user again returns the same agent id, with the password and
        // port replaced.
        assertEquals(id, util.AddLinuxAgent("web1.example.com", "deploy", "pa66", "keyadmin", 22));
        HashMap cred = (HashMap) util.getAgentCredentialList(id).get(0);
        assertEquals("pa66", cred.get("password"));
        // The credential list hands the password back in plain text, while encryptPassword gives a
        // different form of it.
        assertNotEquals("pa66", KMPMgmtUtil.encryptPassword("pa66"));
        assertEquals("Linux", util.agentOsType(id));
        try (var c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); var st = c.createStatement()) {
            // Maps shop.example.com to this agent with web root /var/www and an empty last value,
            // which getCertificatePath below reads back as null.
            st.execute("insert into PKI_KMPAgentDomainMapping values (" + id + ",'shop.example.com','/var/www','')");
        }
        assertEquals(id, util.checkAgentAvailabilty("shop.example.com"));
        assertEquals("/var/www", util.getWebRootPath("shop.example.com", id));
        assertNull(util.getCertificatePath("shop.example.com", id));
        // The agent counts as alive only after a ping status row has been added with
        // pki.agentstatus.add.
        assertFalse(util.checkIfAgentAlive(Long.valueOf(id)));
        util.updateAgentPingStatusTable(Long.valueOf(id), "pki.agentstatus.add");
        assertTrue(util.checkIfAgentAlive(Long.valueOf(id)));
        assertFalse(util.checkWithAgentVersion(Long.valueOf(id), "6000"));
        util.addAgentJob("GetCA", id, "keyadmin", null, null, null);
        // Queuing a job for an agent id that does not exist returns null instead of a job id.
        assertNull(util.addAgentJob("GetCA", "999999", "keyadmin", null, null, null));
        // The GetCA job added above does not appear in this agent's jobs queue, and no
        // non-scheduled discovery job is counted.
        assertTrue(util.getAgentJobsQueue(id).getJSONArray("jobsQueue").isEmpty());
        assertEquals(0, util.getNumberOfNonScheduleDiscoveryJob());
        assertTrue(util.getAllAgentsList("keyadmin", "Linux").isEmpty());
    }
}

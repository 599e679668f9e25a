package com.calvodex.pki.digicert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.TestHome;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.util.PKILookupUtil;

import digicertca.DigiCertCA;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * DigiCertImpl's jobs through the PKI REST dispatcher (/pkiapi/digicert) against the CA stand-in on
 * loopback and the test database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DigiCertImplTest {
    static final String KEY = "dc-key-main";
    static DigiCertCA ca;
    static String credId;

    @BeforeAll
    static void startCa() throws Exception {
        TestHome.server();
        // HTTP: the dispatcher's module keeps the HTTP client it was made with
        ca = DigiCertCA.start(0, false);
        System.setProperty("digicert.baseurl", ca.getBaseUrl());
        dc(); // a new instance reads the setting into the base URL all instances share
        ca.addAccount(KEY, "Main Division");
        ca.addProduct("ssl_dv_basic", "Basic DV TLS", "dv_ssl_certificate", "dv", "ssl_certificate", new int[]{1, 2}, "175.00");
        ca.addProduct("ssl_ov_secure", "Secure Site OV", "ssl_certificate", "ov", "ssl_certificate", new int[]{1}, "399.00");
        ca.addDomain(KEY, "example.test", null, true);
        ca.addDomain(KEY, "waiting.test", null, false);
        PkiTestData.user("admin", "Administrator");
    }

    @AfterAll
    static void stopCa() {
        ca.stop();
    }

    static DigiCertImpl dc() throws Exception {
        return DigiCertImpl.getInstance();
    }

    /** The answer of the job of /pkiapi/digicert to the administrator's call with the form (name, value, ...). */
    static String post(String api, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestHome.server() + "/pkiapi/digicert/" + api))
                .header("AUTHTOKEN", PkiTestData.ADMIN_TOKEN).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static JSONObject api(String api, String... form) throws Exception {
        return new JSONObject(post(api, form));
    }

    static List<Row> rows(String table, Criteria c) throws Exception {
        List<Row> list = new ArrayList<>();
        DataObject dobj = PKILookupUtil.getPersistence().get(table, c);
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            list.add((Row) it.next());
        }
        return list;
    }

    static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, 0);
    }

    static JSONObject caOrder(Object id) {
        for (Object o : ca.getState().getJSONArray("orders")) {
            if (((JSONObject) o).get("id").toString().equals(id.toString())) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call(), what);
    }

    @Test
    @Order(1)
    void credentialsAndMirroredReferenceData() throws Exception {
        JSONObject added = api("addDigiCertAccount", "key", KEY, "credName", "main");
        assertEquals("Success", added.get("Status"), added.toString());
        credId = api("getDigicertCredentailsList").getJSONArray("digiCredList").getJSONObject(0).getString("ID");
        // the background task mirrors products, containers, organizations, domains and users
        waitFor("mirrored users", () -> !rows("PKI_DIGICERT_USERS", null).isEmpty());
        assertEquals("A credential with this name already exists.", api("addDigiCertAccount", "key", "other", "credName", "main").get("Message"));
        assertEquals("This API key is already stored.", api("addDigiCertAccount", "key", KEY, "credName", "second").get("Message"));
        assertTrue(dc().digiCredAvailability("main"));
        assertEquals(Boolean.TRUE, dc().digiCertAccountExists().get("account"));
        assertEquals("main", api("getDigicertCredentailsList", "credId", credId).get("credentialName"));

        assertEquals(2, rows("PKI_DIGICERT_PRODUCTS", null).size());
        assertEquals(2, rows("PKI_DIGICERT_DOMAINS", null).size());
        assertEquals(1, rows("PKI_DIGICERT_CONTAINERS", null).size());
        HashMap products = dc().updateDigiCertTable("products");
        assertEquals("Success", products.get("Status"), products.toString());
        JSONObject list = api("getDigiCertProductsList");
        assertTrue(list.get("productsList").toString().contains("Basic DV TLS"), list.toString());
        assertTrue(list.get("productsList").toString().contains("main"), list.toString());
        JSONObject domains = api("getDigiCertDomainsList");
        assertEquals("Success", domains.get("Status"));
        assertTrue(domains.get("orgList").toString().contains("\"VALIDATED\":\"DV\",\"VALID_UNTIL\""), domains.toString());
        HashMap check = dc().checkDomainValidations("www.example.test", "shop.example.test,www.waiting.test", "DV");
        assertTrue(check.toString().contains("www.waiting.test") && !check.toString().contains("shop.example.test"), check.toString());
        assertTrue(api("getContainersList", "credId", credId).toMap().containsValue("Main Division"));

        // a key the CA does not know: stored, but mirroring it fails with the CA's message
        api("addDigiCertAccount", "key", "dc-key-unknown", "credName", "stale");
        waitFor("failed mirror audited", () -> !rows("PKI_Audit", eq("PKI_Audit", "REASON", "digicert.products.failed.error")).isEmpty());
        String stale = rows("PKI_DIGICERT_ACCOUNT", eq("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME", "stale")).get(0).get("ACCOUNT_ID").toString();
        assertEquals(true, api("deleteDigicertCredentials", "credId", stale).get("isSuccess"));
        assertFalse(dc().digiCredAvailability("stale"));
    }

    static String containerId() {
        return ca.getState().getJSONArray("accounts").getJSONObject(0).getJSONObject("container").get("id").toString();
    }

    static String metadataId() {
        return ca.getState().getJSONArray("accounts").getJSONObject(0).getJSONArray("metadata").getJSONObject(0).get("id").toString();
    }

    /** Orders a certificate of the product through createOrder; its result. */
    static JSONObject order(String product, String type, String cn, String san, String extra) throws Exception {
        List<String> p = new ArrayList<>(List.of("credId", credId, "ProductCode", product, "ProductType", type, "commonName", cn, "SAN", san,
                "ValidityYears", "1", "ValidityDays", "", "CustomExpiryDate", "", "DCVMethod", "email", "SignatureHash", "sha256",
                "keyOnRenewal", "newkey", "StorePassword", "changeit", "algLen", "2048", "StoreType", "PKCS12", "OrgUnits", "",
                "ServerPlatform", "2", "eMail", "", "Comments", "first order", "PaymentMethod", "balance", "Organization", "",
                "OldOrderID", "", "CustomFields", "{\"" + metadataId() + "\":\"CC-42\"}", "IsRenewOrder", "false"));
        for (String kv : extra.isEmpty() ? new String[0] : extra.split("&")) {
            String[] f = kv.split("=", 2);
            p.set(p.indexOf(f[0]) + 1, f[1]);
        }
        return api("createOrder", p.toArray(new String[0]));
    }

    static Row order(Object orderId) throws Exception {
        return rows("PKI_DIGICERT_ORDERS", eq("PKI_DIGICERT_ORDERS", "ORDER_ID", Long.valueOf(orderId.toString()))).get(0);
    }

    static Row primary(Object orderId) throws Exception {
        return rows("PKI_DIGICERT_ORDER_CERTIFICATES", eq("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID", Long.valueOf(orderId.toString()))
                .and(eq("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE", "primary"))).get(0);
    }

    static Object lastCaOrderId() {
        org.json.JSONArray orders = ca.getState().getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1).get("id");
    }

    /** Places an order at the CA directly (as DigiCert's own portal would), a renewal of the order given; its id. */
    static Object placeAtCa(String cn, Object... renews) throws Exception {
        org.json.simple.JSONObject csr = new org.json.simple.JSONObject();
        csr.put("domains", cn);
        org.json.simple.JSONObject choice = new org.json.simple.JSONObject();
        choice.put("keyOnRenewal", "newkey");
        choice.put("algLen", "2048");
        String pem = com.calvodex.pki.godaddy.GoDaddyUtil.getInstance().getKeyCsr(null, choice, csr).getString("CsrContent");
        JSONObject body = new JSONObject().put("certificate", new JSONObject().put("common_name", cn).put("csr", pem).put("signature_hash", "sha256"))
                .put("validity_years", 1).put("dcv_method", "email").put("renewal_of_order_id", renews.length > 0 ? renews[0] : "");
        return dc().postToDigiCert(KEY, ca.getBaseUrl() + "order/certificate/ssl_dv_basic", body).get("id");
    }

    /** Takes the DigiCert task queued with at least that delay off the pool's queue, to run it now. */
    static Runnable queued(long minutes) throws Exception {
        java.lang.reflect.Field f = com.calvodex.pki.framework.management.KmpTaskThreadMgmt.class.getDeclaredField("digiCert");
        f.setAccessible(true);
        java.util.concurrent.ScheduledThreadPoolExecutor pool = (java.util.concurrent.ScheduledThreadPoolExecutor) f.get(null);
        for (Runnable r : pool.getQueue()) {
            long delay = ((java.util.concurrent.RunnableScheduledFuture) r).getDelay(java.util.concurrent.TimeUnit.SECONDS);
            if (delay > minutes * 60 - 30 && delay <= minutes * 60 && pool.remove(r)) {
                return r;
            }
        }
        throw new AssertionError("No task queued for " + minutes + " minutes");
    }

    @Test
    @Order(2)
    void importPagedOrdersWithTheRetryAfterTheRequestLimit() throws Exception {
        Object first = placeAtCa("a.example.test");
        Object second = placeAtCa("b.example.test");
        Object old = placeAtCa("c.example.test");
        ca.setOrderStatus(Long.parseLong(old.toString()), "expired");
        ca.setPageSize(2);
        JSONObject imported = api("getExistingOrders", "credId", credId, "excludeExpired", "true", "excludeRevoked", "true");
        assertEquals("Success", imported.get("Status"), imported.toString());
        assertEquals(3, rows("PKI_DIGICERT_ORDERS", eq("PKI_DIGICERT_ORDERS", "IMPORTED", true)).size());
        assertEquals("uploadcsr", order(first).get("KEY_ON_RENEWAL"));
        // the consent to the product's agreement, for an order that came without one
        assertEquals("Success", api("digiCertProductAgreementConsent", "ProductCode", "ssl_dv_basic", "OrderId", first.toString(),
                "new_auto_id", order(first).get("AUTO_ID").toString()).get("Status"));
        assertEquals(1, rows("PKI_DIGICERT_AGREEMENT_CONSENT", eq("PKI_DIGICERT_AGREEMENT_CONSENT", "ORDER_ID", Long.valueOf(first.toString()))).size());
        // the details come a minute later; the CA refuses the 8th call of that run (the second
        // order's duplicates), so the rest is retried 15 minutes later
        Runnable details = queued(1);
        ca.setRequestLimit(7, 1);
        details.run();
        assertEquals("pending", primary(first).get("CERT_SAVE_STATUS"));
        queued(15).run();
        assertEquals("saved", primary(first).get("CERT_SAVE_STATUS"));
        assertEquals("saved", primary(second).get("CERT_SAVE_STATUS"));
        assertEquals("pending", primary(old).get("CERT_SAVE_STATUS"));
        assertEquals("expired", order(old).get("ORDER_STATUS"));
        ca.setPageSize(100);

        // one import of an order, a renewal of the first order and two more orders: the renewal
        // alone is a new version (of the first's resource), each other order a resource of its own
        String[] names = {"n1.example.test", "a.example.test", "n2.example.test", "n3.example.test"};
        Object[] next = {placeAtCa(names[0]), placeAtCa(names[1], first), placeAtCa(names[2]), placeAtCa(names[3])};
        assertEquals("Success", api("getExistingOrders", "credId", credId, "excludeExpired", "true", "excludeRevoked", "true").get("Status"));
        queued(1).run();
        for (int i = 0; i < names.length; i++) {
            List<Row> core = rows("PKI_SSLCoreCertData", eq("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME", names[i]));
            assertEquals(1, core.size(), names[i]);
            assertEquals(i == 1 ? 2 : 1, rows("PKI_ResourceToVersionMapping", eq("PKI_ResourceToVersionMapping", "SSL_RESOURCEID", core.get(0).get("SSL_RESOURCEID"))).size(), names[i]);
            assertEquals("Certificate " + names[i] + " already exists", api("updateOrderStatus", "OrderId", next[i].toString()).get("Message"));
        }
    }

    @Test
    @Order(3)
    void organizationIsCreatedAtTheCaAndMirrored() throws Exception {
        JSONObject made = api("addOrganization", "credId", credId, "LegalName", "Example Test Ltd", "AssumedName", "Example",
                "Country", "us", "AddressLine1", "1 Main St", "State", "Utah", "City", "Lehi", "PostalCode", "84043", "Telephone", "555-0100",
                "ContainerID", containerId(), "FirstName", "Ann", "LastName", "Lee", "JobTitle", "CTO", "Email", "ann@example.test",
                "ContactTelephone", "555-0101");
        assertEquals("Success", made.get("Status"), made.toString());
        assertEquals("Example Test Ltd", ca.getState().getJSONArray("organizations").getJSONObject(0).getString("name"));
        assertEquals("Example Test Ltd", rows("PKI_DIGICERT_ORGANIZATIONS", null).get(0).get("NAME"));
        assertTrue(dc().getOrgMap(credId).toString().contains("Example Test Ltd"), dc().getOrgMap(credId).toString());
        JSONObject orgs = api("getDigiCertOrgsList");
        assertEquals("Success", orgs.get("Status"));
        assertTrue(orgs.get("orgList").toString().contains("Example Test Ltd"), orgs.toString());
        assertTrue(dc().getProductDetails("ssl_ov_secure").toString().contains("Secure Site OV"));
        // the CA checks the request: no telephone
        JSONObject refused = api("addOrganization", "credId", credId, "LegalName", "Nameless", "Country", "us", "AddressLine1", "x",
                "State", "Utah", "City", "Lehi", "PostalCode", "1", "ContainerID", containerId(), "FirstName", "A", "LastName", "B", "JobTitle", "C",
                "Email", "a@b.test", "ContactTelephone", "1");
        assertEquals("The field telephone is required.", refused.get("Message"));
    }

    @Test
    @Order(4)
    void newOrderIsIssuedAndDownloadedIntoTheInventoryThenRenewed() throws Exception {
        JSONObject view = api("getNewOrderView", "ProductType", "dv_ssl_certificate", "credId", credId);
        assertTrue(view.toString().contains("Cost center"), view.toString());
        JSONObject made = order("ssl_dv_basic", "dv_ssl_certificate", "www.example.test", "shop.example.test", "");
        assertEquals("Success", made.get("Status"), made.toString());
        Object orderId = lastCaOrderId();
        assertEquals("issued", caOrder(orderId).getString("status"));
        Row cert = primary(orderId);
        assertEquals("saved", cert.get("CERT_SAVE_STATUS"));
        assertEquals("issued", order(orderId).get("ORDER_STATUS"));
        // the inventory holds the CA's certificate, whose chain ends at the stand-in's root
        List<Row> core = rows("PKI_SSLCoreCertData", eq("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME", "www.example.test"));
        assertEquals(1, core.size());
        Row version = rows("PKI_DigiCertOrderCertificateVersionMap", eq("PKI_DigiCertOrderCertificateVersionMap", "AUTO_ID", cert.get("AUTO_ID"))).get(0);
        byte[] body = post("exportDigiCertOrderCertVersion", "versionId", version.get("VERSION_ID").toString()).getBytes(StandardCharsets.UTF_8);
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(body));
        assertEquals(cert.get("SERIAL_NUMBER"), leaf.getSerialNumber().toString(16));
        assertEquals(1, rows("PKI_DIGICERT_ORDER_CUSTOMFIELDS", eq("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "VALUE", "CC-42")).size());
        assertEquals(1, rows("PKI_DIGICERT_AGREEMENT_CONSENT", eq("PKI_DIGICERT_AGREEMENT_CONSENT", "ORDER_ID", Long.valueOf(orderId.toString()))).size());
        assertEquals(publicKey(cert), keyOf(post("exportDigiCertOrderPrivateKey", "ORDER_ID", orderId.toString())));

        // renewal with the same key, from the renewal views; it issues once its added name is
        // validated, and its certificate becomes the new version of the renewed one
        assertEquals("ssl_dv_basic", api("getRenewOrderDetails", "OrderId", orderId.toString()).get("ProductID"));
        JSONObject renewView = api("getNewOrderView", "IsRenewOrder", "true", "OldOrderID", orderId.toString(), "ProductType", "dv_ssl_certificate");
        assertEquals("www.example.test", renewView.getJSONObject("renewOrderDetails").get("CommonName"), renewView.toString());
        long domain = ca.addDomain(KEY, "renewal.test", null, false).getLong("id");
        JSONObject renewed = order("ssl_dv_basic", "dv_ssl_certificate", "www.example.test", "shop.example.test,www.renewal.test",
                "IsRenewOrder=true&OldOrderID=" + orderId + "&keyOnRenewal=samekey");
        assertEquals("Success", renewed.get("Status"), renewed.toString());
        Object newId = lastCaOrderId();
        assertEquals(Long.valueOf(orderId.toString()), caOrder(newId).getLong("renewal_of_order_id"));
        assertEquals("true", order(orderId).get("IS_RENEWED"));
        assertEquals(publicKey(primary(orderId)), publicKey(primary(newId)));
        assertEquals(orderId.toString(), api("getOrderDetails", "OrderId", newId.toString()).getJSONObject("orderDetails").get("Renewed order ID"));
        api("updateOrderStatus", "OrderId", orderId.toString()); // stores the renewed order's serial as downloaded, in lower case
        ca.validateDomain(domain);
        assertEquals("The certificate was added as a new version.", api("updateOrderStatus", "OrderId", newId.toString()).get("Message"));
        core = rows("PKI_SSLCoreCertData", eq("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME", "www.example.test"));
        assertEquals(1, core.size());
        assertEquals(2, rows("PKI_ResourceToVersionMapping", eq("PKI_ResourceToVersionMapping", "SSL_RESOURCEID", core.get(0).get("SSL_RESOURCEID"))).size());
        // the renewed order's certificate, now an earlier version, is not stored again
        assertEquals("Certificate www.example.test already exists", api("updateOrderStatus", "OrderId", orderId.toString()).get("Message"));
    }

    /** The public key of the PEM private key. */
    static java.security.PublicKey keyOf(String pem) throws Exception {
        Object pair = new org.bouncycastle.openssl.PEMParser(new java.io.StringReader(pem)).readObject();
        return new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPublicKey(((org.bouncycastle.openssl.PEMKeyPair) pair).getPublicKeyInfo());
    }

    static java.security.PublicKey publicKey(Row cert) throws Exception {
        Object csr = new org.bouncycastle.openssl.PEMParser(new java.io.StringReader((String) cert.get("CSR_CONTENT"))).readObject();
        return new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest((org.bouncycastle.pkcs.PKCS10CertificationRequest) csr).getPublicKey();
    }

    @Test
    @Order(5)
    void pendingOrderStatusCancelValidationRevokeAndReissue() throws Exception {
        assertEquals("Success", order("ssl_dv_basic", "dv_ssl_certificate", "www.waiting.test", "", "").get("Status"));
        Object cancelled = lastCaOrderId();
        JSONObject status = api("getOrderCompleteStatus", "OrderId", cancelled.toString());
        assertEquals("PENDING", status.get("OrderStatus"), status.toString());
        assertEquals("www.waiting.test", status.getJSONArray("Domains").getJSONObject(0).get("Name"), status.toString());
        assertEquals("PENDING", status.getJSONArray("Domains").getJSONObject(0).get("Status"), status.toString());
        assertEquals("Success", api("cancelOrder", "OrderId", cancelled.toString(), "Comments", "not needed").get("Status"));
        assertEquals("canceled", caOrder(cancelled).getString("status"));
        assertEquals("canceled", order(cancelled).get("ORDER_STATUS"));

        assertEquals("Success", order("ssl_dv_basic", "dv_ssl_certificate", "api.waiting.test", "", "").get("Status"));
        Object waiting = lastCaOrderId();
        assertEquals("pending", primary(waiting).get("CERT_SAVE_STATUS"));
        // the CA validates the domain; the refresh downloads the certificate
        ca.validateDomain(ca.getState().getJSONArray("domains").getJSONObject(1).getLong("id"));
        assertEquals("The certificate was added.", api("updateOrderStatus", "OrderId", waiting.toString()).get("Message"));
        assertEquals("saved", primary(waiting).get("CERT_SAVE_STATUS"));
        assertEquals(1, rows("PKI_SSLCoreCertData", eq("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME", "api.waiting.test")).size());

        assertEquals("api.waiting.test", api("reissueView", "OrderId", waiting.toString()).get("CommonName"));
        JSONObject reissued = api("reissue", "credId", credId, "commonName", "api.waiting.test", "SAN", "", "SignatureHash", "sha384",
                "keyOnRenewal", "newkey", "StorePassword", "changeit", "algLen", "3072", "StoreType", "PKCS12", "ServerPlatform", "2", "Comments", "",
                "OrderId", waiting.toString(), "ProductType", "dv_ssl_certificate", "type", "ssl_certificate");
        assertEquals("Success", reissued.get("Status"), reissued.toString());
        assertEquals("3072", primary(waiting).get("KEY_SIZE"));
        assertEquals(1, rows("PKI_DIGICERT_ORDER_CERTIFICATES", eq("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE", "old")
                .and(eq("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID", Long.valueOf(waiting.toString())))).size());
        // the key exported is the reissued certificate's, also with the superseded row first (rows in key order)
        try (var c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); var st = c.createStatement()) {
            st.execute("cluster PKI_DIGICERT_ORDER_CERTIFICATES using PKI_DIGICERT_ORDER_CERTIFICATES_pkey");
        }
        assertEquals(publicKey(primary(waiting)), keyOf(post("exportDigiCertOrderPrivateKey", "ORDER_ID", waiting.toString())));

        JSONObject revoked = api("revoke", "OrderId", waiting.toString(), "Comments", "key lost");
        assertEquals("Success", revoked.get("Status"), revoked.toString());
        assertEquals("revoked", caOrder(waiting).getString("status"));
        assertEquals("revoked", order(waiting).get("ORDER_STATUS"));
        // an order the product does not know
        assertEquals("No DigiCert credential is associated with this order.", api("cancelOrder", "OrderId", "999999", "Comments", "x").get("Message"));
    }

    @Test
    @Order(6)
    void listingsReportDetailsAndLocalDeletionWithTheOwnerChecks() throws Exception {
        Object mine = lastCaOrderId();
        JSONObject list = api("getOrdersList");
        assertTrue(list.get("ordersList").toString().contains("www.example.test"), list.toString());
        JSONObject report = api("getOrdersReportList", "commonName", "example.test", "showExpired", "false");
        assertTrue(report.get("ordersList").toString().contains("a.example.test"), report.toString());
        assertFalse(report.get("ordersList").toString().contains("c.example.test"), report.toString());
        JSONObject details = api("getOrderDetails", "OrderId", mine.toString());
        assertTrue(details.get("orderDetails").toString().contains("api.waiting.test"), details.toString());

        // an operator: not the owner of the administrator's orders
        PkiTestData.user("dcoperator", "Operator");
        assertEquals("Cannot perform this operation.", dc().getOrderDetails(mine.toString(), "dcoperator").get("Message"));
        Object imported = rows("PKI_DIGICERT_ORDERS", eq("PKI_DIGICERT_ORDERS", "IMPORTED", true)).get(0).get("ORDER_ID");
        assertEquals("Cannot delete the orders", dc().deleteOrders(imported.toString(), "dcoperator").get("Message"));
        PkiTestData.user("admin", "Administrator");
        // an order holding its private key stays; an imported one (no key) goes
        assertEquals("An order whose private key is stored here cannot be deleted.", api("deleteOrders", "OrderId", mine.toString()).get("Message"));
        assertEquals("Success", api("deleteOrders", "OrderId", imported.toString()).get("Status"));
        assertTrue(rows("PKI_DIGICERT_ORDERS", eq("PKI_DIGICERT_ORDERS", "ORDER_ID", Long.valueOf(imported.toString()))).isEmpty());
        assertTrue(rows("PKI_DIGICERT_ORDER_CERTIFICATES", eq("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID", Long.valueOf(imported.toString()))).isEmpty());
    }

    @Test
    @Order(7)
    void scheduledImportRunsInTheTaskEngine() throws Exception {
        com.adventnet.mfw.TestHome.server();
        PkiTestData.user("admin", "Administrator");
        placeAtCa("d.example.test");
        Long id = com.calvodex.pki.tpca.ImportExistingOrders.ImportExistingOrders.getInstance().addImportSchedule("DigiCert", credId, true, true, "admin", 24,
                new java.sql.Timestamp(System.currentTimeMillis()));
        Criteria schedule = eq("PKI_TPCAImportSchedule", "IMPORT_SCHEDULE_ID", id);
        waitFor("scheduled import ran", () -> rows("PKI_TPCAImportSchedule", schedule).get(0).get("STATUS") != null);
        assertEquals("Success", rows("PKI_TPCAImportSchedule", schedule).get(0).get("STATUS"));
        assertEquals(1, rows("PKI_DIGICERT_ORDER_CERTIFICATES", eq("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME", "d.example.test")).size());
    }
}

/*
 * Tests three separate areas with plain assertions: the Linux and Windows command-value checks,
 * the NSS tool path check and the post-deploy timeout bound, which return accepted input unchanged
 * and throw on rejected input; the asset URL handler's local paths; and ExistingSSL loading a
 * stored certificate only for its owner. In the last test, PkiTestData must create the user and
 * store the certificate before ExistingSSL is constructed.
 */
package com.calvodex.pki.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.pki.PkiTestData;
import com.calvodex.pki.framework.commons.PkiCDNUrlHandler;
import com.calvodex.pki.ssl.impl.ExistingSSL;

import java.security.KeyStore;

import org.junit.jupiter.api.Test;

/** The command and path checks, the static asset URLs and a stored certificate as ExistingSSL loads it. */
class PKISecurityImplTest {
    @Test
    void refusesShellSyntaxInCommandValuesAndPaths() throws Exception {
        // Accepted values come back unchanged, so a space inside a path passes, while ';', a '..'
        // segment and '&' throw.
        assertEquals("/var/www/site one", PKISecurityImpl.checkMatchesRCEPatternLinux("/var/www/site one"));
        assertThrows(Exception.class, () -> PKISecurityImpl.checkMatchesRCEPatternLinux("/tmp/a;rm -rf /"));
        assertThrows(Exception.class, () -> PKISecurityImpl.checkMatchesRCEPatternLinux("/var/../etc"));
        assertEquals("C:\\certs\\a b", PKISecurityImpl.checkMatchesRCEPatternWindows("C:\\certs\\a b"));
        assertThrows(Exception.class, () -> PKISecurityImpl.checkMatchesRCEPatternWindows("a&b"));
        // A plain folder with a trailing slash passes, but the same folder holding a backtick
        // substitution throws.
        assertEquals("/usr/bin/", PKISecurityImpl.validateNSSToolPath("/usr/bin/"));
        assertThrows(Exception.class, () -> PKISecurityImpl.validateNSSToolPath("/usr/bin/`id`/"));
        // 1800 passes and 1801 throws, so 1800 is the highest timeout accepted.
        assertEquals(1800, PKISecurityImpl.checkPostDeployTimeout(1800));
        assertThrows(Exception.class, () -> PKISecurityImpl.checkPostDeployTimeout(1801));
    }

    @Test
    void servesAssetsFromThisServerWithoutIntegrityValues() {
        // Paths gain a leading slash and no host, and the versioned form puts a fixed segment
        // before that path.
        assertEquals("/js/app.js", PkiCDNUrlHandler.getJsFilePath("js/app.js"));
        assertEquals("/V7151/js/app.js", PkiCDNUrlHandler.getJsVersionedPath("js/app.js"));
        // An empty checksum and a null fingerprint map mean no integrity values are produced.
        assertEquals("", PkiCDNUrlHandler.getJsCheckSumValue("js/app.js"));
        assertEquals(null, PkiCDNUrlHandler.getFingerPrintedFilesMap());
    }

    @Test
    void loadsAStoredCertificateForItsOwnerOnly() throws Exception {
        // The owner must exist before addCert can store a certificate under that user name.
        PkiTestData.user("sslowner", "Password User");
        Long id = PkiTestData.addCert("existing.example.com", "Domain", null, "sslowner");
        ExistingSSL ssl = new ExistingSSL(id, "sslowner");
        assertEquals("existing.example.com", ssl.getCertCommonName());
        assertEquals("Test Issuing CA", ssl.caName);
        assertEquals(2048, ssl.getKeyStrength());
        // The type, stream and password must all come from the same ExistingSSL or load fails, and
        // the key entry's alias is the common name.
        KeyStore ks = KeyStore.getInstance(ssl.getKeyStoreType());
        ks.load(ssl.getKeyStoreStream(), ssl.getKeyPass().toCharArray());
        assertTrue(ks.isKeyEntry("existing.example.com"));
        PkiTestData.user("otheruser", "Password User");
        // Another user asking for the same id gets an exception whose message is CERT_NOT_FOUND_
        // followed by the id, for example CERT_NOT_FOUND_42 for id 42.
        assertEquals("CERT_NOT_FOUND_" + id, assertThrows(Exception.class, () -> new ExistingSSL(id, "otheruser")).getMessage());
    }
}

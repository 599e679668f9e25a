/*
 * Checks that the security checks stop when conf/security.xml is missing from the test home and
 * again when it holds anything other than the shipped file.
 */
package com.adventnet.passtrix.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PMPSecurityUtilTest {

    @Test
    void aMissingOrChangedSecurityFileStopsTheChecks() throws Exception {
        Path securityXml = TestHome.init().resolve("conf/security.xml");
        assertTrue(assertThrows(Exception.class, PMPSecurityUtil::doSecurityChecks).getMessage().startsWith("security.xml file not available in "));
        Files.writeString(securityXml, "<security/>\n");
        try {
            assertEquals("The security configuration Security.xml has been modified. Restore the shipped file.",
                    assertThrows(Exception.class, PMPSecurityUtil::doSecurityChecks).getMessage());
        } finally {
            // Deleted even when the assertion fails, so the written file does not stay in the home
            // and the missing-file case still holds for a later run.
            Files.delete(securityXml);
        }
    }
}

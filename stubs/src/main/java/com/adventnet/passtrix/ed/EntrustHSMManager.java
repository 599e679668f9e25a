/*
 * Stand-in for an Entrust nShield HSM, its Security World and its client library. The Security
 * World is the folder <server.home>/hsm/nshield: module-protected keys live in module.p12 there,
 * and the softcard NAME is the key store softcard-NAME.p12, opened with its passphrase. Keys are
 * AES keys named by the product's ident. README tells how to make the world and a softcard.
 */
package com.adventnet.passtrix.ed;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;

public class EntrustHSMManager {
    private static final String MODULE_PASSPHRASE = "module";
    private static Key key;
    private static ArrayList<String> details;

    private static File store(boolean isSoftcard, String softcard) {
        return HSMKeyStore.file("nshield", isSoftcard ? "softcard-" + softcard + ".p12" : "module.p12");
    }

    /** Whether the Security World is there and, for softcard protection, holds that softcard. */
    public static boolean checkAvailability(boolean isSoftcard, String softcard) {
        return isSoftcard ? store(true, softcard).isFile() : HSMKeyStore.file("nshield").isDirectory();
    }

    /**
     * Opens the key that ENTRUSTIDENT of the configuration names, under the protection it stores,
     * making it at the first call; a missing softcard or a wrong passphrase throws.
     */
    public static synchronized void init() throws Exception {
        String ident = HSMKeyStore.config("ENTRUSTIDENT");
        boolean isSoftcard = Boolean.parseBoolean(HSMKeyStore.config("ENTRUSTISSOFTCARDENABLED"));
        String softcard = isSoftcard ? HSMKeyStore.config("ENTRUSTSOFTCARDNAME") : null;
        if (!checkAvailability(isSoftcard, softcard)) {
            throw new Exception("The Security World has no " + (isSoftcard ? "softcard " + softcard : "module"));
        }
        String passphrase = isSoftcard ? HSMKeyStore.secret("ENTRUSTPASSPHRASE") : MODULE_PASSPHRASE;
        key = HSMKeyStore.openKey(store(isSoftcard, softcard), passphrase.toCharArray(), ident);
        details = new ArrayList<>(Arrays.asList("Entrust nShield", "stand-in", isSoftcard ? "Softcard " + softcard : "Module", ident));
    }

    public static synchronized Key getKey() throws Exception {
        if (key == null) {
            init();
        }
        return key;
    }

    /** Product name, version, protection and key ident. */
    public static ArrayList<String> getDetails() throws Exception {
        getKey();
        return details;
    }
}

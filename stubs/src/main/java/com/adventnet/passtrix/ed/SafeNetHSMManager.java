/*
 * Stand-in for a SafeNet Luna HSM and its client library. The partition of slot N is the key store
 * <server.home>/hsm/luna/slot<N>.p12, opened with the partition password; the product's key is the
 * AES key labelled "pmp-key" in it, made at the first login. README tells how to make a partition.
 */
package com.adventnet.passtrix.ed;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;

public class SafeNetHSMManager {
    public static final String KEY_LABEL = "pmp-key";
    private static String slot;
    private static Key key;

    /** Logs in to the slot's partition; an unknown slot or a wrong password throws. */
    public static synchronized void login(String slotNumber, String password) throws Exception {
        File partition = HSMKeyStore.file("luna", "slot" + slotNumber.trim() + ".p12");
        if (!partition.isFile()) {
            throw new Exception("No partition in slot " + slotNumber);
        }
        key = HSMKeyStore.openKey(partition, password.toCharArray(), KEY_LABEL);
        slot = slotNumber;
    }

    /** The product's key; the first call logs in with the slot and password the product stored. */
    public static synchronized Key getKey() throws Exception {
        if (key == null) {
            login(HSMKeyStore.config("SAFENETSLOT"), HSMKeyStore.secret("SAFENETPASSWORD"));
        }
        return key;
    }

    /** Product name, version, slot number and key label. */
    public static ArrayList<String> getDetails() throws Exception {
        getKey();
        return new ArrayList<>(Arrays.asList("SafeNet Luna", "stand-in", slot, KEY_LABEL));
    }
}

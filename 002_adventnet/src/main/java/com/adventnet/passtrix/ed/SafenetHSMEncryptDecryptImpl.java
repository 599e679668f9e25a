package com.adventnet.passtrix.ed;

import java.security.Key;

/**
 * Encryption with the key kept in the SafeNet Luna HSM; a key given by the caller (such as a user's own
 * key store) is used in software as before.
 */
public class SafenetHSMEncryptDecryptImpl extends PMPEncryptDecryptImpl {
    @Override
    protected Key getKey(String key) throws Exception {
        return key == null ? SafeNetHSMManager.getKey() : super.getKey(key);
    }
}

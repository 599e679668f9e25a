/*
 * Copies every alias of a keystore read from a stream into an empty keystore of another type, and
 * returns the result as an in-memory stream. Both public methods only choose the source and target
 * KeyStore instances. The copying is left to copy, which loads the source, initialises the target,
 * moves key entries with their chains and certificate entries on their own, and then stores the
 * target under the store password.
 */
package com.calvodex.pki.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Converts keystores between types, keeping every entry and its chain.
 */
public class PKIKeyStoreConversionUtil
{
    private static InputStream copy(InputStream in, String password, KeyStore from, KeyStore to, String keyPassword) throws Exception
    {
        char[] pass = password == null ? new char[0] : password.toCharArray();
        // A null store password becomes an empty one. A null or empty key password falls back to
        // the store password, so keys that share the store password need no separate key password.
        char[] keyPass = keyPassword == null || keyPassword.isEmpty() ? pass : keyPassword.toCharArray();
        from.load(in, pass);
        // Loading with null starts the target as an empty store; a KeyStore that was never loaded
        // throws on setKeyEntry and store.
        to.load(null, null);
        for (Enumeration<String> e = from.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (from.isKeyEntry(alias)) {
                Key key = from.getKey(alias, keyPass);
                // Each key is written back under the same password it was read with, so its key
                // password is the same in the target as in the source.
                to.setKeyEntry(alias, key, keyPass, from.getCertificateChain(alias));
            } else {
                to.setCertificateEntry(alias, from.getCertificate(alias));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        to.store(out, pass);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** fromType and toType are keystore types such as "jks" and "pkcs12". */
    public static InputStream convertKeyStore(InputStream in, String password, String fromType, String toType, String keyPassword) throws Exception
    {
        // The type names are uppercased first, so "jks" asks for "JKS".
        return copy(in, password, KeyStore.getInstance(fromType.toUpperCase()), KeyStore.getInstance(toType.toUpperCase()), keyPassword);
    }

    /** A PKCS#12 keystore re-encrypted with triple DES, which older Windows versions import. */
    public static InputStream convertToTripleDESPKCS12(InputStream in, String password, String keyPassword) throws Exception
    {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        // The provider instance is passed straight to getInstance, so it does not need to be
        // registered, and Bouncy Castle also reads the source.
        return copy(in, password, KeyStore.getInstance("PKCS12", bc), KeyStore.getInstance("PKCS12-3DES-3DES", bc), keyPassword);
    }
}

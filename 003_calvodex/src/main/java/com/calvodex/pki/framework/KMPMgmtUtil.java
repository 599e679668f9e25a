package com.calvodex.pki.framework;

import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.Row;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.calvodex.pki.framework.server.KMPCloudThreadLocal;
import com.calvodex.pkiop.license.PKILicenseMgmt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the secrets the PKI module stores (passwords, keys, certificates and keystores)
 * with the product's database key, and the licence state shown to the user. Encrypted text is
 * Base64; encrypted streams carry the raw bytes.
 */
public class KMPMgmtUtil
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String msgToDisplay = null;

    private static byte[] crypt(int mode, byte[] data) throws Exception
    {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(PMPAPI.getSecureKey(null, 3).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 12 + enc.length);
            System.arraycopy(enc, 0, out, 12, enc.length);
            return out;
        }
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    /** null and "" are kept as they are, so unset passwords stay unset. */
    public static String encryptPassword(String password) throws Exception
    {
        if (password == null || password.isEmpty()) {
            return password;
        }
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptPassword(String encrypted) throws Exception
    {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /** A key or certificate stored as encrypted text or as an encrypted stream, in clear text. */
    public static String decryptKey(Object encrypted) throws Exception
    {
        if (encrypted == null) {
            return null;
        }
        if (encrypted instanceof InputStream) {
            return new String(crypt(Cipher.DECRYPT_MODE, ((InputStream) encrypted).readAllBytes()), StandardCharsets.UTF_8);
        }
        if (encrypted instanceof byte[]) {
            return new String(crypt(Cipher.DECRYPT_MODE, (byte[]) encrypted), StandardCharsets.UTF_8);
        }
        return decryptPassword(encrypted.toString());
    }

    /** Sets the column to the encrypted value. */
    public static Row encryptKey(Row row, String columnName, String value) throws Exception
    {
        row.set(columnName, encryptPassword(value));
        return row;
    }

    public static InputStream encryptCert(InputStream in) throws Exception
    {
        return in == null ? null : new ByteArrayInputStream(crypt(Cipher.ENCRYPT_MODE, in.readAllBytes()));
    }

    public static InputStream getEncryptedKeyStream(String content) throws Exception
    {
        return content == null ? null : new ByteArrayInputStream(crypt(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8)));
    }

    /** The clear stream; it can be reset and read again. */
    public static InputStream decryptInputStream(InputStream in) throws Exception
    {
        return in == null ? null : new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE, in.readAllBytes()));
    }

    public static String getServerHomeDirectory()
    {
        return System.getProperty("server.home", ".");
    }

    /** Checks the licence and keeps the message the user is to see when it is not valid. */
    public static void doLVCheck()
    {
        msgToDisplay = PKILicenseMgmt.isLicensed() ? null : "pki.license.notregistered";
    }

    public static boolean isAnyMsgToDisplay()
    {
        return msgToDisplay != null;
    }

    public static String getMsgToDisplay() throws Exception
    {
        return com.adventnet.i18n.I18N.getMsg(msgToDisplay);
    }

    public static String getUserContactUrl()
    {
        return KmpSystemProperties.getProperty("service.contact.url");
    }

    public static String getZaaid()
    {
        return KMPCloudThreadLocal.getZaaid();
    }
}

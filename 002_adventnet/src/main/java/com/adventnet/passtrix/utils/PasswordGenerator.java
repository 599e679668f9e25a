package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords that satisfy a password policy.
 */
public class PasswordGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!@#$%^&*()-_=+[]{}";

    public static String generatePassword(Long policyId) throws DataAccessException {
        return generate(PersistenceHandler.getObjects("Ptrx_PasswordPolicy", "POLICYID", policyId).getFirstRow("Ptrx_PasswordPolicy"));
    }

    public static String generatePassword(String policyName) throws DataAccessException {
        return generate(PersistenceHandler.getObjects("Ptrx_PasswordPolicy", "POLICYNAME", policyName).getFirstRow("Ptrx_PasswordPolicy"));
    }

    /** A password of the policy's rules; null for an unknown policy. */
    private static String generate(Row policy) {
        if (policy == null) {
            return null;
        }
        return generatePassword(policy.getInt("MINLENGTH"), policy.getInt("MAXLENGTH"), policy.getBoolean("MIXEDCASE"),
                policy.getBoolean("SPECIALCHAR"), policy.getInt("MINNUMBERS"), policy.getBoolean("BEGINWITHALPHA"), true);
    }

    /**
     * A password of a random length between the bounds with at least one upper- and one
     * lower-case letter (mixedCase), one special character (specialChar) and minNumbers digits,
     * starting with a letter when beginWithAlpha. The rest is drawn from lower-case letters, and
     * also from digits when alphaNumeric.
     */
    public static String generatePassword(int minLength, int maxLength, boolean mixedCase, boolean specialChar, int minNumbers, boolean beginWithAlpha, boolean alphaNumeric) {
        int length = minLength + RANDOM.nextInt(Math.max(maxLength - minLength, 0) + 1);
        List<Character> chars = new ArrayList<>();
        if (mixedCase) {
            chars.add(pick(UPPER));
            chars.add(pick(LOWER));
        }
        if (specialChar) {
            chars.add(pick(SPECIAL));
        }
        for (int i = 0; i < minNumbers; i++) {
            chars.add(pick(DIGITS));
        }
        String rest = LOWER + (mixedCase ? UPPER : "") + (alphaNumeric ? DIGITS : "");
        while (chars.size() < length - (beginWithAlpha ? 1 : 0)) {
            chars.add(pick(rest));
        }
        Collections.shuffle(chars, RANDOM);
        StringBuilder sb = new StringBuilder(beginWithAlpha ? String.valueOf(pick(LOWER + (mixedCase ? UPPER : ""))) : "");
        for (char c : chars) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static char pick(String from) {
        return from.charAt(RANDOM.nextInt(from.length()));
    }
}

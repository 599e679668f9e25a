/*
 * Loads a user's Google Authenticator secret from Ptrx_UserTFA and holds it in an immutable object
 * that only the static lookup can create.
 */
package com.adventnet.passtrix.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;

/**
 * A user's Google Authenticator secret (Ptrx_UserTFA).
 */
public class SecretKey {
    private final String secret;

    private SecretKey(String secret) {
        this.secret = secret;
    }

    /**
     * Takes SECRET from the row matching both this USERID and TFATYPE GOOGLE_AUTH; the constructor
     * is private, so this query is the only way to get an instance.
     */
    public static SecretKey getUserSecretKey(long userId) throws Exception {
        return new SecretKey((String) PersistenceHandler.getObjects("Ptrx_UserTFA", new Criteria(Column.getColumn("Ptrx_UserTFA", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_UserTFA", "TFATYPE"), "GOOGLE_AUTH", QueryConstants.EQUAL))).getFirstValue("Ptrx_UserTFA", "SECRET"));
    }

    public String getSecret() {
        return secret;
    }
}

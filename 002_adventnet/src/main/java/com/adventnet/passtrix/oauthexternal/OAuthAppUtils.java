/*
 * Reads and writes the records of external apps and their OAuth tokens. Apps are keyed by APPID,
 * and tokens are matched by app id plus token name. storeTokenDetails updates the matching token
 * row or adds one, getTokenDetails rebuilds a TokenDetails from that row, and
 * updateOAuthAppDetailsStatus sets an app's STATUS flag.
 */
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The integration apps (Ptrx_IntegAppDetails) and the OAuth tokens stored for each
 * (Ptrx_IntegAppTokens, one per app and token name).
 */
public class OAuthAppUtils {
    private static final Logger LOGGER = Logger.getLogger(OAuthAppUtils.class.getName());

    /** The result column of the first row whose column compares to the value by the comparator. */
    public static Object getFirstRowColumnValue(String tableName, String columnName, Object value, int comparator, String resultColumn) throws Exception {
        // The comparator is a QueryConstants value such as EQUAL. Only the first matching row is
        // read, so when several rows match, the one returned depends on the query's row order.
        return PersistenceHandler.getObjects(tableName, new Criteria(Column.getColumn(tableName, columnName), value, comparator)).getFirstValue(tableName, resultColumn);
    }

    public static Long getAppIdFromName(String appName) throws Exception {
        // APPNAME is matched exactly.
        return (Long) getFirstRowColumnValue("Ptrx_IntegAppDetails", "APPNAME", appName, QueryConstants.EQUAL, "APPID");
    }

    /**
     * The read and write paths share this criteria so both find the same token row.
     */
    private static Criteria tokenCriteria(Long appId, String tokenName) {
        return new Criteria(Column.getColumn("Ptrx_IntegAppTokens", "APPID"), appId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_IntegAppTokens", "TOKENNAME"), tokenName, QueryConstants.EQUAL));
    }

    /** The stored token of that name; null when there is none. */
    public static TokenDetails getTokenDetails(Long appId, String tokenName) throws Exception {
        Row row = PersistenceHandler.getObjects("Ptrx_IntegAppTokens", tokenCriteria(appId, tokenName)).getFirstRow("Ptrx_IntegAppTokens");
        if (row == null) {
            return null;
        }
        TokenDetails token = new TokenDetails();
        token.setTokenId((Long) row.get("TOKENID"));
        token.setAppId(appId);
        token.setTokenName(tokenName);
        token.setTokenValue((String) row.get("TOKENVALUE"));
        // STARTTIME comes back as a java.sql.Timestamp and is turned into a LocalDateTime.
        // TOKENLIFE is read as a Long.
        token.setStartTime(((Timestamp) row.get("STARTTIME")).toLocalDateTime());
        token.setTokenLife((Long) row.get("TOKENLIFE"));
        return token;
    }

    /** Stores the token in place of the app's token of that name; false when that fails. */
    public static boolean storeTokenDetails(TokenDetails token) {
        try {
            DataObject dob = PersistenceHandler.getObjects("Ptrx_IntegAppTokens", tokenCriteria(token.getAppId(), token.getTokenName()));
            Row row = dob.getFirstRow("Ptrx_IntegAppTokens");
            // The key columns are set only on a new row. An existing row keeps its APPID and
            // TOKENNAME, and only its value, start time and life change.
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("Ptrx_IntegAppTokens");
                row.set("APPID", token.getAppId());
                row.set("TOKENNAME", token.getTokenName());
            }
            row.set("TOKENVALUE", token.getTokenValue());
            // Timestamp.valueOf is the inverse of the toLocalDateTime call in getTokenDetails, so
            // the start time is read back as it was stored.
            row.set("STARTTIME", Timestamp.valueOf(token.getStartTime()));
            row.set("TOKENLIFE", token.getTokenLife());
            if (isNew) {
                dob.addRow(row);
            } else {
                dob.updateRow(row);
            }
            // One update call writes either the added row or the changed row.
            PersistenceHandler.update(dob);
            return true;
        } catch (Exception e) {
            // Failures are logged and reported as false rather than thrown, so callers must check
            // the result.
            LOGGER.log(Level.SEVERE, "Cannot store the " + token.getTokenName() + " of app " + token.getAppId(), e);
            return false;
        }
    }

    /** Marks the app as working (true) or not. */
    public static void updateOAuthAppDetailsStatus(Long appId, boolean status) throws Exception {
        DataObject dob = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", "APPID", appId);
        Row row = dob.getFirstRow("Ptrx_IntegAppDetails");
        // Only STATUS changes, and the rest of the app row is written back as it was read.
        row.set("STATUS", status);
        dob.updateRow(row);
        PersistenceHandler.update(dob);
    }
}

/*
 * Reads password-policy data through PersistenceHandler: the stored text of a custom dictionary as
 * an in-memory stream, and every Ptrx_PasswordPolicy row as a map from policy name to its other
 * columns. Both methods query on each call and keep no state.
 */
package com.adventnet.passtrix.passwordpolicy;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The password policies of Ptrx_PasswordPolicy.
 */
public class PasswordPolicyUtil {

    /** The words of a custom dictionary (Ptrx_PasswordDictionary), one a line. */
    public static ByteArrayInputStream getDictionaryStream(long dictionaryId) throws Exception {
        // When no dictionary has this id there is no first row, and the null check below turns
        // that into an empty stream rather than an error.
        Row row = PersistenceHandler.getObjects("Ptrx_PasswordDictionary", "DICTIONARYID", dictionaryId).getFirstRow("Ptrx_PasswordDictionary");
        // The CONTENT stream is read to its end, so the whole dictionary is held in memory.
        return new ByteArrayInputStream(row == null ? new byte[0] : ((InputStream) row.get("CONTENT")).readAllBytes());
    }

    /** Policy name to its rules. */
    public static Map<String, Map<String, Object>> getAllPasswordPolicies() throws DataAccessException {
        Map<String, Map<String, Object>> policies = new LinkedHashMap<>();
        Iterator it = PersistenceHandler.getObjects("Ptrx_PasswordPolicy", null).getRows("Ptrx_PasswordPolicy");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Copying the values lets the id and name be removed without changing the row.
            Map<String, Object> rules = new LinkedHashMap<>(row.getValues());
            rules.remove("POLICYID");
            // remove hands back the name, so it becomes the key and is absent from the rules. With
            // a repeated name, the later row replaces the earlier one.
            policies.put((String) rules.remove("POLICYNAME"), rules);
        }
        return policies;
    }
}

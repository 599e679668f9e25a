package com.adventnet.passtrix;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The additional (custom) fields of accounts (Ptrx_AccountCustomAttribute) and resources
 * (Ptrx_ResCustAtri): a label and a default value for each of their columns COLUMN_CHAR1..9,
 * COLUMN_LONG1..4, COLUMN_SCHAR1..3, COLUMN_DATE1..4 and COLUMN_FILE1..4 that is in use
 * (Ptrx_CustomFieldLabel).
 */
public class UserDefinedFields {
    /**
     * labelname_<type><n> and defaultvalue_<type><n> (e.g. labelname_char1) of the table's fields
     * in use; the flag is for callers that show the labels as they are stored.
     */
    public static HashMap getCustomFieldLabels(String tableName, boolean asStored) throws Exception {
        HashMap labels = new HashMap();
        Iterator it = PersistenceHandler.getObjects("Ptrx_CustomFieldLabel", "TABLENAME", tableName).getRows("Ptrx_CustomFieldLabel");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String field = ((String) row.get("COLUMNNAME")).substring("COLUMN_".length()).toLowerCase();
            labels.put("labelname_" + field, row.get("LABELNAME"));
            labels.put("defaultvalue_" + field, row.get("DEFAULTVALUE"));
        }
        return labels;
    }

    /** The value of the key, "" when there is none. */
    public static String getValueFromHash(HashMap hash, String key) {
        Object value = hash.get(key);
        return value == null ? "" : value.toString();
    }
}

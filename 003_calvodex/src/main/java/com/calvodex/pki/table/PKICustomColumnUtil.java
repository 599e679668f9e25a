/*
 * Merges custom columns into the column choices stored for users in PKI_TableColumnChooser. Each
 * stored choice is a comma-separated COLUMNS string. Missing columns are appended at its end, and
 * all changed rows are written back with one update.
 */
package com.calvodex.pki.table;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom columns of the PKI table views.
 */
public class PKICustomColumnUtil {
    private static final PKICustomColumnUtil INSTANCE = new PKICustomColumnUtil();

    public static PKICustomColumnUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the custom columns (column name to custom name) to every user's column choice
     * (PKI_TableColumnChooser) that lacks them, when adding or updating is asked for.
     */
    public void addUpdateCustomColumnToColumnChooserAdditionalField(Map<String, String> columns, boolean add, boolean update, boolean deployedServer)
            throws Exception {
        // When neither adding nor updating is asked for, the method returns at once and reads
        // nothing.
        if (!add && !update) {
            return;
        }
        // Every row is read because there are no criteria, so each view of each user is checked.
        DataObject choices = PKILookupUtil.getPersistence().get("PKI_TableColumnChooser", (Criteria) null);
        Iterator it = choices.getRows("PKI_TableColumnChooser");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String chosen = (String) row.get("COLUMNS");
            // The list is copied into an ArrayList because Arrays.asList and List.of give lists
            // that cannot grow. A null or empty COLUMNS value starts as an empty list.
            List<String> list = new ArrayList<>(chosen == null || chosen.isEmpty() ? List.of() : Arrays.asList(chosen.split(",")));
            boolean changed = false;
            for (String column : columns.keySet()) {
                // Only missing names are added, so running this twice adds nothing new. For
                // example, "A,B" with the columns {B, C} becomes "A,B,C".
                if (!list.contains(column)) {
                    list.add(column);
                    changed = true;
                }
            }
            // Only rows that gained a column are marked for update; the others stay untouched in
            // the DataObject.
            if (changed) {
                row.set("COLUMNS", String.join(",", list));
                choices.updateRow(row);
            }
        }
        // A single update writes every changed row at the end.
        PKILookupUtil.getPersistence().update(choices);
    }
}

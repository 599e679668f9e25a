/*
 * Returns the column list for one view and one login. The user's stored choice for that view is
 * used if there is one; otherwise the view's default array in the client configuration is used.
 */
package com.calvodex.pki.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.role.PKIClientConfiguration;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * The columns a user shows in a table view: the user's choice (PKI_TableColumnChooser), else the
 * view's default columns from the client configuration.
 */
public class PKITableUtil
{
    /** Column names as Table__COLUMN. */
    public static ArrayList getTableDetails(String viewName, long loginId) throws Exception
    {
        // Both criteria must match, so a choice saved for another view or another login is never
        // used.
        Criteria c = new Criteria(new Column("PKI_TableColumnChooser", "VIEW_NAME"), viewName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_TableColumnChooser", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        // getFirstValue gives null when no row matches, and the code then falls through to the
        // defaults.
        Object chosen = PKILookupUtil.getPersistence().get("PKI_TableColumnChooser", c).getFirstValue("PKI_TableColumnChooser", "COLUMNS");
        if (chosen != null) {
            // A stored value "T__A,T__B" gives the list [T__A, T__B].
            return new ArrayList(Arrays.asList(chosen.toString().split(",")));
        }
        ArrayList columns = new ArrayList();
        // optJSONArray gives null for a view that has no defaults, and the loop then returns an
        // empty list.
        JSONArray defaults = PKIClientConfiguration.getClientConfig().getJSONObject("tableColumns").optJSONArray(viewName);
        for (int i = 0; defaults != null && i < defaults.length(); i++) {
            columns.add(defaults.getString(i));
        }
        return columns;
    }
}

/*
 * Looks up a user's saved default connection tab by filtering the connection tab preference table
 * on the user id and the DEFAULT_TAB key, and returns that row's CONFIGURATION_VALUE, or null when
 * no matching row exists.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;

public class ConnectionTabUtils {
    public static String getConnectionsDefaultTabName(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_Connection_Tab_Preference", "USER_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_Connection_Tab_Preference", "CONFIGURATION_KEY"), "DEFAULT_TAB", QueryConstants.EQUAL));
        DataObject connectionTabPrefDO = PersistenceHandler.persistence.get("Ptrx_Connection_Tab_Preference", criteria);
        // The table check guards against a data object that came back without any preference rows;
        // if several rows match, getFirstValue takes only the first.
        if(connectionTabPrefDO != null && connectionTabPrefDO.containsTable("Ptrx_Connection_Tab_Preference")){
            String defaultTab = (String) connectionTabPrefDO.getFirstValue("Ptrx_Connection_Tab_Preference","CONFIGURATION_VALUE");
            return defaultTab;
        }
        return null;
    }
}

package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers over the query classes.
 */
public class PersistenceUtil {

    /** The table aliases the criteria's columns name. */
    public static Set<String> getTableAliasesUsedInCriteria(Criteria criteria) {
        Set<String> aliases = new HashSet<>();
        for (Column column : criteria.getColumns()) {
            if (column.getTableAlias() != null) {
                aliases.add(column.getTableAlias());
            }
        }
        return aliases;
    }
}

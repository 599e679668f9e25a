/*
 * Stand-in for the maker's query framework: DeleteQuery on one table.
 */
package com.adventnet.ds.query;

import java.util.Collections;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<Table> getTableList() {
        return Collections.singletonList(new Table(tableName));
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}

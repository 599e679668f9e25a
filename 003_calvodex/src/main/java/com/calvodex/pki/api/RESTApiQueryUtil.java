package com.calvodex.pki.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.HashMap;

/**
 * Paging of API queries for grids.
 */
public class RESTApiQueryUtil
{
    private static final RESTApiQueryUtil inst = new RESTApiQueryUtil();

    public static RESTApiQueryUtil getInstance()
    {
        return inst;
    }

    /**
     * Limits the query to the grid's page, sorted by sortColumn, and puts the number of matching
     * rows ("records") and of pages ("total") in the result.
     */
    public void addPagingContextDetails(SelectQuery sq, Column idColumn, JQGridRequestParams params, HashMap resultMap, Column sortColumn, boolean ascending) throws Exception
    {
        SelectQuery count = new SelectQueryImpl(new Table(idColumn.getTableAlias()));
        count.addSelectColumn(idColumn);
        count.setCriteria(sq.getCriteria());
        DataObject all = PKILookupUtil.getPersistence().get(count);
        int records = all.size(idColumn.getTableAlias());
        int rows = Math.max(1, params.ctx.rowsPerPage);
        resultMap.put("records", records);
        resultMap.put("total", (records + rows - 1) / rows);
        sq.addSortColumn(new SortColumn(sortColumn, ascending));
        sq.setRange(new Range((params.ctx.pageNumber - 1) * rows + 1, rows));
    }
}

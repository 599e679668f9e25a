/*
 * Stand-in for the maker's client view framework: the controller of a table view, which may narrow
 * the view's query before its rows are read.
 */
package com.adventnet.client.components.table;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class CSRTableController extends DefaultViewController {
    /** The base keeps the view's query as it is. */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    }
}

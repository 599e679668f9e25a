/*
 * Stand-in for the maker's client view framework: reads the rows of a table view whose SQL (sql in
 * views.xml) has ${NAME} variables, filled in by getVariableValue.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;

public class TableRetrieverAction {
    /** The value of a variable of the view's query; the base knows none. */
    public String getVariableValue(String variableName, int variablePosition, Object handlerContext) throws Exception {
        return null;
    }

    public String getSQLString(ViewContext viewCtx) throws Exception {
        return SqlViewController.substitute(viewCtx.getConfiguration("sql"), (name, position) -> getVariableValue(name, position, viewCtx));
    }
}

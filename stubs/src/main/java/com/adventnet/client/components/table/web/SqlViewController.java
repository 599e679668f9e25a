/*
 * Stand-in for the maker's client view framework: the controller of a view over an SQL query (sql
 * in views.xml) whose ${NAME} variables it fills in.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlViewController extends DefaultViewController {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /** Gives the value of a variable of the query from its name and 1-based position. */
    public interface Variables {
        String value(String name, int position) throws Exception;
    }

    /** The query with each ${NAME} replaced by the given value; a variable without one becomes empty. */
    public static String substitute(String sql, Variables variables) throws Exception {
        Matcher m = VARIABLE.matcher(sql);
        StringBuilder out = new StringBuilder();
        for (int position = 1; m.find(); position++) {
            String value = variables.value(m.group(1), position);
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return m.appendTail(out).toString();
    }

    public String getSQLString(ViewContext viewCtx) throws Exception {
        return substitute(viewCtx.getConfiguration("sql"), (name, position) -> getVariableValue(viewCtx, name));
    }

    /** The request parameter of that name, as an SQL string literal's content. */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String value = viewCtx.getRequest().getParameter(variableName);
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The search of the request: each SEARCH_COLUMN (comma separated) contains the SEARCH_VALUE at
     * its position, ignoring case; "(1 = 1)" when there is no search.
     */
    public String getSearchCriteria(ViewContext viewCtx) {
        String columns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        String values = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        if (columns == null || values == null) {
            return "(1 = 1)";
        }
        String[] names = columns.split(",");
        String[] texts = values.split(",");
        StringBuilder criteria = new StringBuilder();
        for (int i = 0; i < names.length && i < texts.length; i++) {
            if (!IDENTIFIER.matcher(names[i]).matches()) {
                throw new IllegalArgumentException("Not a column: " + names[i]);
            }
            criteria.append(i > 0 ? " AND " : "").append("CAST(").append(names[i]).append(" AS TEXT) ILIKE '%")
                    .append(texts[i].replace("'", "''")).append("%'");
        }
        return criteria.toString();
    }

    /** The columns the user added to the view; the stand-in offers none. */
    public String getDynamicColumns(ViewContext viewCtx) {
        return "";
    }
}

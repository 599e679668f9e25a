/*
 * Stand-in for the maker's client view framework: one cell of a table view while it is rendered:
 * its column, the values of its row and the attributes rendered so far.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final Map<String, Object> row;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();
    private final Row columnConfigRow = new Row("ACColumnConfiguration");

    public TransformerContext(ViewContext viewContext, String propertyName, Map<String, Object> row) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.row = row;
        columnConfigRow.set("COLUMNALIAS", propertyName);
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    /** The column alias of the cell. */
    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return row.get(propertyName);
    }

    /** The value of another column of the cell's row. */
    public Object getAssociatedPropertyValue(String name) {
        return row.get(name);
    }

    /** VALUE (the shown text), ICON, ACTUAL_VALUE (tool tip) ... of the cell. */
    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }

    /** The column's configuration (COLUMNALIAS). */
    public Row getColumnConfigRow() {
        return columnConfigRow;
    }
}

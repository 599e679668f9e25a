/*
 * Stand-in for the maker's client view framework: a cell of a table view, with the renderer
 * properties of its column (the column's prop elements in views.xml).
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.Map;
import java.util.Properties;

public class TableTransformerContext extends TransformerContext {
    private final Properties rendererProps;

    public TableTransformerContext(ViewContext viewContext, String propertyName, Map<String, Object> row, Properties rendererProps) {
        super(viewContext, propertyName, row);
        this.rendererProps = rendererProps;
    }

    public Properties getRendererProps() {
        return rendererProps;
    }
}

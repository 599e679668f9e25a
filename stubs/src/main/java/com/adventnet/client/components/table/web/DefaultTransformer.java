/*
 * Stand-in for the maker's client view framework: renders a table cell as the text of its value.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {
    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? null : value.toString());
    }

    /** The renderer property of the cell's column; null when the column has none of that name. */
    public String getRequiredRendererProps(String name, TableTransformerContext context, boolean fromViewConfig) {
        return context.getRendererProps().getProperty(name);
    }
}

/*
 * Stand-in for the persistence framework's repository of dynamic value handlers (classes that
 * compute a column's value when DO-XML rows are loaded), read from a module's
 * dynamic-value-handlers.xml: <handler table column class/> elements.
 */
package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DynamicValueHandlerRepositry {
    private static final Map<String, String> HANDLERS = new HashMap<>();

    public void parse(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("handler");
            for (int i = 0; i < handlers.getLength(); i++) {
                Element h = (Element) handlers.item(i);
                HANDLERS.put(h.getAttribute("table") + "." + h.getAttribute("column"), h.getAttribute("class"));
            }
        }
    }

    public static String getHandler(String table, String column) {
        return HANDLERS.get(table + "." + column);
    }
}

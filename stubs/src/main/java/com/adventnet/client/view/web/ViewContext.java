/*
 * Stand-in for the maker's client view framework: the context of one view for one request, built
 * by ViewServlet from the request and the view's entry in conf/views.xml.
 */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class ViewContext {
    private final Model model;
    private final HttpServletRequest request;
    private final Element view;
    private final Map<String, Object> urlState = new HashMap<>();

    /** The view's model; the stand-in's holds only the view name. */
    public static class Model {
        private final String viewName;

        Model(String viewName) {
            this.viewName = viewName;
        }

        public String getViewName() {
            return viewName;
        }
    }

    public ViewContext(String viewName, HttpServletRequest request, Element view) {
        this.model = new Model(viewName);
        this.request = request;
        this.view = view;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Model getModel() {
        return model;
    }

    /** The views are not embedded in one another here, so a view's unique id is its name. */
    public String getUniqueId() {
        return model.getViewName();
    }

    /** An attribute of the view's entry in views.xml; null when it is not given. */
    public String getConfiguration(String name) {
        return view.hasAttribute(name) ? view.getAttribute(name) : null;
    }

    /** Whether the view is a client-side (Ember) component: csr="true" in views.xml. */
    public boolean isCSRComponent() {
        return "true".equals(getConfiguration("csr"));
    }

    /** The view's renderType in views.xml (4 renders tool tips and trimmed values), else 0. */
    public int getRenderType() {
        String type = getConfiguration("renderType");
        return type == null ? 0 : Integer.parseInt(type);
    }

    public Object getURLStateParameter(String name) {
        return urlState.get(name);
    }

    public void setURLStateParameter(String name, Object value) {
        urlState.put(name, value);
    }

    public void setStateOrURLStateParam(String name, Object value) {
        urlState.put(name, value);
    }
}

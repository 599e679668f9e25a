/*
 * Stand-in for the maker's client view framework: the base of the view controllers. ViewServlet
 * calls updateViewModel and then getModelAsJSON, and answers with the model.
 */
package com.adventnet.client.view.web;

import org.json.JSONObject;

public class DefaultViewController {
    public void updateViewModel(ViewContext viewCtx) throws Exception {
    }

    /** The view's model for its client-side template; the base has none to give. */
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        return new JSONObject();
    }
}

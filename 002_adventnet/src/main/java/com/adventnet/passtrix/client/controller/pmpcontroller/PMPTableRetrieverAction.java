/*
 * A table retrieval action that uses the same redaction settings as the SQL view controller. It
 * resolves every query variable from the request parameter of the same name, escaped for SQL, and
 * does not use the variable position.
 */
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.util.Properties;

public class PMPTableRetrieverAction extends TableRetrieverAction
{
    public Properties getCustomRedactConfiguration(ViewContext vc) throws Exception {
        return PMPControllerUtil.getCustomRedactConfiguration( vc );
    }

    @Override
    public String getVariableValue(String variableName, int variablePosition, Object handlerContext) throws Exception {
        // The handler context must be a ViewContext; any other type makes this cast throw
        // ClassCastException.
        ViewContext viewCtx = (ViewContext)handlerContext;
        String reqValue = ClientUtil.checkAndEscapeSQLValueString(viewCtx.getRequest().getParameter(variableName));
        return reqValue;
    }
}

/*
 * Supplies per-request values to an SQL-backed table view. Redaction settings come from the shared
 * controller helper. Each named variable in the view's query is resolved in one of four ways: from
 * the search criteria, from the dynamic columns, as a passthrough placeholder, or from an escaped
 * request parameter.
 */
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.util.Properties;

public class PMPSqlViewController extends SqlViewController
{
    public Properties getCustomRedactConfiguration(ViewContext vc) throws Exception
    {
        return PMPControllerUtil.getCustomRedactConfiguration(vc);
    }

    public String getVariableValue(ViewContext viewCtx, String variableName){
        String reqValue = null;
        try{
            if ( "SCRITERIA".equals(variableName) )
            {
                reqValue = getSearchCriteria( viewCtx );
            }
            else if( "DYNAMIC_COLUMN".equals( variableName ) ){
                reqValue = getDynamicColumns(viewCtx);
            }else if("global_start_id".equalsIgnoreCase(variableName) || "global_end_id".equalsIgnoreCase(variableName) || "sas_start_id".equalsIgnoreCase(variableName) || "sas_end_id".equalsIgnoreCase(variableName)){
                reqValue = "${"+variableName+"}";
            }else{
                // Any other name is read from the request parameter of the same name and passed
                // through the SQL escaping helper.
                reqValue=ClientUtil.checkAndEscapeSQLValueString(viewCtx.getRequest().getParameter(variableName));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return reqValue;
    }
}

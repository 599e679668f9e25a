/*
 * Serves the resource group SQL views. getVariableValue fills template variables itself for MSP
 * criteria, language id and login id, and passes others to the parent. getSQLString stops
 * non-super-admins from loading SuperGroupView. getSearchCriteria builds its own LIKE clause on
 * databases other than MSSQL and PostgreSQL.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ResourceGroupViewController extends PMPEmberFilterSqlViewController {
	
	private static Hashtable<String, String> mspCriteriaDetails = new Hashtable<String, String>();
	
	public ResourceGroupViewController() {
		
	}
	
	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		HttpServletRequest request = viewCtx.getRequest();
		Long accountID = new Long("1");
		String viewName = viewCtx.getModel().getViewName();
		// Any variable with the MSPCRITERIA_ prefix is resolved by AddUserGroupController.
		if (variableName != null && variableName.startsWith("MSPCRITERIA_")) {
			return AddUserGroupController.getMSPCriteria(variableName);
		}
		else if (variableName != null && variableName.equals("LANGUAGEID")) {
			String userName = "";
			// With no logged-in principal the language is looked up for an empty user name.
			if(request.getUserPrincipal() != null) {
				userName = request.getUserPrincipal().getName();
			}
			String langId = I18NUtil.getLanguageId(userName);
			return langId;
		}
		else if (variableName != null && "LOGINID".equals(variableName)){
			// The LOGINID request parameter goes through ClientUtil.checkAndEscapeSQLValueString
			// before it is substituted into the SQL.
			String loginID = ClientUtil.checkAndEscapeSQLValueString(request.getParameter(variableName));
			return loginID;
		}
		else {
			return super.getVariableValue(viewCtx, variableName);
		}
	}
	
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getModel().getViewName();
		long userId = AuthUtil.getUserCredential().getUserId();
		String sqlQuery = super.getSQLString(viewCtx);
		if (viewName != null && viewName.equals("SuperGroupView")) {
			boolean isSuperAdmin = false;
			// A failed lookup and a non-super-admin user both raise the same permission exception;
			// other views get the parent's SQL unchanged.
			try {
				isSuperAdmin = ResourceUtils.isSuperAdmin(userId);
				if(!isSuperAdmin){
					throw new Exception("User does not have permission to view this page");
				}
			}
			catch(Exception ex) {
				throw new Exception("User does not have permission to view this page");
			}
		}
		else {
			return sqlQuery;
		}
		return sqlQuery;
	}
	
	@Override
	public String getSearchCriteria(ViewContext viewCtx) {
		String searchColumns = null;
		String searchValues = null;
		if (!PersistenceHandler.isMSSQL && !PersistenceHandler.isPGSQL) {
			// Search columns and values come from URL state first and from request parameters
			// otherwise, each as comma-separated lists.
			searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
			if(searchColumns == null){
				searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
			}
			searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
			if(searchValues==null){
				searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
			}
			if (searchColumns != null && searchValues != null) {
				String[] columnNames = searchColumns.split(",");
				// The limit of -1 keeps trailing empty values, so "web," gives ["web", ""]; names
				// and values beyond the shorter list are ignored.
				String[] columnValues = searchValues.split(",", -1);
				int colSize = Math.min(columnNames.length, columnValues.length);
				StringBuilder criteriaString = new StringBuilder();
				String valueMatch;
				for (int count = 0; count < colSize; count++) {
					// Any column name with a character other than a letter, digit, underscore or
					// dot drops the whole search and returns "(1 = 1)", which matches every row.
					if (!columnNames[count].trim().matches("[A-Za-z0-9_.]+")) {
						return "(1 = 1)";
					}
					valueMatch = "%" + columnValues[count] + "%";
					if (count > 0) {
						criteriaString.append(" && ");
					}
					valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
					valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);

					// For columns "NAME,OS" and values "web," this yields CAST(NAME AS CHAR) LIKE
					// "%web%" && CAST(OS AS CHAR) LIKE "%%".
					criteriaString.append(
							" CAST(" + columnNames[count] + " AS CHAR) ").append(
							" LIKE \"").append(valueMatch + "\"");
				}
				// Storing the parameters in both state and URL state lets later requests for this
				// view reuse the same search.
				viewCtx.setStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
				viewCtx.setStateOrURLStateParam("SEARCH_VALUE", searchValues);
				viewCtx.setURLStateParameter("SEARCH_COLUMN", searchColumns);
				viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);
				return criteriaString.toString();
			}
			return "(1 = 1)";
		}
		// MSSQL and PostgreSQL use the parent's search criteria.
		return super.getSearchCriteria(viewCtx);
	}
	
}

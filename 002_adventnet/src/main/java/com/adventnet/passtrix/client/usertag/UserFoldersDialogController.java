/*
 * Builds the JSON model for the user folder dialogs, choosing template data by the view's name.
 * The model holds the view and template names plus folder data. For adding accounts, it lists the
 * current user's folders with each one's mapping status for the selected accounts. For removing
 * accounts, it passes the request's account and folder ids through. For deleting a folder, it
 * loads that folder's details. For the selected-accounts view, it reads account and resource names
 * from the database. A view name outside these four gets only the three base keys.
 */
package com.adventnet.passtrix.client.usertag;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserFoldersDialogController extends DefaultViewController {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(UserFoldersDialogController.class.getName());
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        final HttpServletRequest request = viewContext.getRequest();
        final String viewName = viewContext.getModel().getViewName();
        // The logged-in user's id scopes every folder lookup below to that user.
        final Long userId = AuthUtil.getUserCredential().getUserId();
        final String[] accountIds = AuthorizationUtil.getParameterValues(request, "ACCOUNTID");
        final JSONObject formDetails = new JSONObject();
        formDetails.put("viewName", viewName);
        formDetails.put("templateName", "components/subForm");
        formDetails.put("layoutName", "components/add-to-folders");
        switch (viewName) {
            case "AddToFolders": {
                String folderId = (String) request.getParameter("FOLDERID");
                // A missing ISBULK parameter counts as a bulk request; any value other than "true"
                // (ignoring case) counts as false.
                Boolean fromBulk = Boolean.valueOf((String) Optional.ofNullable(request.getParameter("ISBULK")).orElse("true"));
                final UserFoldersController.Result<ArrayList<JSONObject>> folderResult = UserFoldersController.Actions.listFoldersCreatedByUserWithAccountMappedStatus(userId, accountIds, fromBulk);
                // When a FOLDERID is given, that folder is dropped from the list. Ids are compared
                // as strings, so a numeric id in the JSON still matches the request text.
                if (Objects.nonNull(folderId)) {
                    folderResult.setResult((ArrayList<JSONObject>) folderResult.result.stream()
                    .filter(jsonObject -> !(String.valueOf(jsonObject.get("id")).equals(folderId)))
                    .collect(Collectors.toList()));
                }
                formDetails.put("folderData", folderResult.toJSON().put("accountId", accountIds));
                break;
            }
            case "RemoveFromFolder": {
                String folderId = (String) request.getParameter("FOLDERID");
                formDetails.put("folderData", new JSONObject().put("accountId", accountIds).put("isBulkDelete", true).put("folderId", folderId));
                break;
            }
            case "DeleteFolder": {
                // A missing FOLDERID falls back to "0". A non-numeric value makes Long.valueOf
                // throw out of this method.
                String folderId = (String) Optional.ofNullable(request.getParameter("FOLDERID")).orElse("0");
                formDetails.put("layoutName", "components/remove-folder-confirm");
                formDetails.put("folderData", UserFoldersController.Actions.getFolderInfo(userId, Long.valueOf(folderId)).toJSON());
                formDetails.put("DeleteFolder", true);
                formDetails.put("title", I18NUserUtil.getMsg("java.menuItem.userFolderRemoveTitle"));
                break;
            }
            case"SelectedAccounts": {
            	 formDetails.put("layoutName", "selected-accounts-list");
            	 formDetails.put("accountDetails", getAccountResourceName(accountIds));
            	 formDetails.put("description",I18NUserUtil.getMsg("java.userfolder.selectedAccDescription")+":");
            	 break;
            }
        }
        return formDetails;
    }

    /**
     * Returns one JSON object per account with its id, login name and resource id and name. A null
     * or empty id array returns an empty list without querying.
     */
    private static ArrayList<JSONObject> getAccountResourceName(String[] accountIds) {
		ArrayList<JSONObject> accountResourceList = new ArrayList<JSONObject>();
		RelationalAPI relapi = null;
		if (accountIds != null && accountIds.length > 0) {
			// the ids are written into the query text, so only plain numbers are accepted
			for (String accountId : accountIds) {
				// A single malformed id makes the whole call return an empty list before any query
				// is built.
				if (accountId == null || !accountId.trim().matches("-?\\d+")) {
					LOGGER.log(Level.INFO, "Invalid account id");
					return accountResourceList;
				}
			}
			String sqlQuery = new StringBuilder()
					.append("SELECT ACCOUNTID, LOGINNAME, Ptrx_Resource.RESOURCEID, RESOURCENAME FROM Ptrx_Account LEFT JOIN Ptrx_Resource ON Ptrx_Account.RESOURCEID = Ptrx_Resource.RESOURCEID WHERE ACCOUNTID IN (")
					.append(PMPUtils.buildString(",", accountIds)).append(") ORDER BY ").append("RESOURCENAME")
					.append(" ASC, ").append("LOGINNAME").toString();

			relapi = RelationalAPI.getInstance();
			// try-with-resources closes both the data set and the connection, even when reading a
			// row fails.
			try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(sqlQuery, conn);) {
				while (dataSet.next()) {
					JSONObject accObj = new JSONObject();
					accObj.put("accountId", dataSet.getAsLong("ACCOUNTID"));
					accObj.put("resourceId", dataSet.getAsLong("RESOURCEID"));
					accObj.put("accountName", dataSet.getAsString("LOGINNAME"));
					accObj.put("resourceName", dataSet.getAsString("RESOURCENAME"));
					accountResourceList.add(accObj);
				}
			} catch (Exception exception) {
				LOGGER.log(Level.INFO, exception.getMessage());
				LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			}
		}
		return accountResourceList;
	}
}

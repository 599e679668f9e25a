/*
 * Turns a view request into the JSON model that view's page needs. getModelAsJSON packs the view
 * name and the servlet request into a map, and getViewData uses that name to pick the helper that
 * builds the data, so a caller without a ViewContext can still ask for a view's data. Each case
 * builds and returns its own object. Any name not listed falls through to the demo flags.
 */
package com.adventnet.passtrix.client.dataUtility;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.AccessControlTemplateUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.BulkEditViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUserUtil;
import com.adventnet.passtrix.utils.ConnectionTabUtils;
import com.adventnet.passtrix.utils.ExpiryViolatedConflictPasswordsResetUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The data of the web client's pages, by view name; a view that names this class as its
 * controller gets its data as the model. Pages without data of their own get the demo flags.
 */
public class PasstrixClientDataController extends DefaultViewController {

    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        // getViewData reads only these two keys, so a caller that builds the map itself must
        // supply both.
        HashMap requestProperties = new HashMap();
        requestProperties.put("viewName", viewContext.getModel().getViewName());
        requestProperties.put("requestObject", viewContext.getRequest());
        return getViewData(requestProperties);
    }

    /** requestProperties: viewName and requestObject (the HttpServletRequest). */
    public static JSONObject getViewData(HashMap requestProperties) throws Exception {
        HttpServletRequest request = (HttpServletRequest) requestProperties.get("requestObject");
        // If the map has no viewName, the switch runs on a null String and throws
        // NullPointerException.
        switch ((String) requestProperties.get("viewName")) {
            case "LogLevel":
                return AdminViewDataUtil.getLogLevelViewData();
            case "RemoteHost":
                return AdminViewDataUtil.getRemoteHostViewData();
            case "EncryptionKeyType":
                return AdminViewDataUtil.getEncryptionKeyTypeData();
            case "MailServerSettings":
                return MailServerDataUtil.getMailSettingsData(request);
            case "BulkEditResources":
                JSONObject resourceEdit = new JSONObject();
                BulkEditViewController.requiredDataForResourceEdit(request, resourceEdit);
                return resourceEdit;
            case "AccessControlTemplate":
                // a POST with MESSAGE saves the template's message first
                Long templateId = Long.valueOf(request.getParameter("TEMPLATECONSTANTID"));
                // The template is saved only when the request is a POST and it carries MESSAGE;
                // otherwise saved stays empty. A TEMPLATECONSTANTID that is missing or not a
                // number makes Long.valueOf throw first.
                JSONObject saved = "POST".equals(request.getMethod()) && request.getParameter("MESSAGE") != null
                        ? AccessControlTemplateUtil.addAccessControlTemplateDetails(templateId, request.getParameter("MESSAGE"), AccessControlTemplateUtil.getTemplateName(templateId))
                        : new JSONObject();
                // saved.opt gives null when nothing was saved, and org.json's put with a null
                // value removes the key, so IS_SUCCESS appears only after a save.
                return AccessControlTemplateUtil.getTemplateDetailsJson(templateId).put("IS_SUCCESS", saved.opt("IS_SUCCESS"));
            case "Connections":
                return new JSONObject().put("defaultTab", ConnectionTabUtils.getConnectionsDefaultTabName(AuthUtil.getUserCredential().getUserId()));
            case "ExpiredPasswords":
            case "ViolatedPasswords":
            case "ConflictingPasswords":
                // The three views share one count call, and the view name passed on tells it which
                // list to count.
                return ExpiryViolatedConflictPasswordsResetUtil.getCountForExpiryViolationConflictingPasswords(request, "", (String) requestProperties.get("viewName"));
            case "OrganizationManagers":
                Long orgId = Long.valueOf(request.getParameter("ORGANIZATIONID"));
                // managed is the list the call gives with no name filter; unmanaged sends only the
                // keys of the map getUnManagedMSPUsers returns.
                return new JSONObject().put("managed", OrganizationUserUtil.getManagedMSPUsers(orgId, (String) null, true))
                        .put("unmanaged", OrganizationUserUtil.getUnManagedMSPUsers(orgId).keySet());
            case "PersonalSettingsDialog":
                // the user's own settings: how the user's passwords are kept
                return new JSONObject().put("isDemo", ClientUtil.isDemo).put("demoMsg", ClientUtil.demoMessage)
                        .put("STORAGETYPE", PersistenceHandler.getObjects("Ptrx_PersonalSettings", "USERID", AuthUtil.getUserCredential().getUserId())
                                .getFirstValue("Ptrx_PersonalSettings", "STORAGETYPE"));
            default:
                // Any other view name, including views with no data of their own, gets only isDemo
                // and demoMsg.
                return new JSONObject().put("isDemo", ClientUtil.isDemo).put("demoMsg", ClientUtil.demoMessage);
        }
    }
}

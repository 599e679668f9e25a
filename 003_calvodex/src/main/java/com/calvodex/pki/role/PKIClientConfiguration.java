package com.calvodex.pki.role;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web client's configuration (conf/Pki/client-config.json under the server home): the side
 * menus of each section and which roles see them.
 */
public class PKIClientConfiguration
{
    private static final PKIClientConfiguration inst = new PKIClientConfiguration();

    public static PKIClientConfiguration getInstance()
    {
        return inst;
    }

    public static JSONObject getClientConfig() throws Exception
    {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "Pki" + File.separator + "client-config.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The menus of the section that one of the roles may see, in their configured order. */
    public JSONArray getSideViewsMenus(List roles, String section) throws Exception
    {
        JSONArray menus = new JSONArray();
        JSONArray all = getClientConfig().getJSONObject("sideMenus").optJSONArray(section);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject menu = all.getJSONObject(i);
            JSONArray menuRoles = menu.getJSONArray("roles");
            for (int j = 0; j < menuRoles.length(); j++) {
                if (roles.contains(menuRoles.getString(j))) {
                    menus.put(menu.getString("name"));
                    break;
                }
            }
        }
        return menus;
    }

    /** True when a role of the API user grants the feature (featureMenus of the client config). */
    public boolean isMenuSupported(String featureName) throws Exception
    {
        JSONArray roles = getClientConfig().getJSONObject("featureMenus").optJSONArray(featureName);
        List userRoles = com.calvodex.pki.api.PKIApiAuthentication.getInstance().getUserRoleList();
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (userRoles.contains(roles.getString(i))) {
                return true;
            }
        }
        return false;
    }
}

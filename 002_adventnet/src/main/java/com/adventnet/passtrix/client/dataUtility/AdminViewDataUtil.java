/*
 * Builds JSON payloads for three admin pages: the logging level, the remote host header setting,
 * and encryption key management. Each static method is independent and starts from a fresh
 * JSONObject. All three add the demo-mode flag from ClientUtil, and the first two also add the
 * demo message.
 */
package com.adventnet.passtrix.client.dataUtility;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.hsm.PMPHSMUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;

import java.io.File;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminViewDataUtil
{

    public static JSONObject getLogLevelViewData()
    {
        JSONObject viewDataJSON = new JSONObject();
        Logger logwrite = Logger.getLogger("com.adventnet.passtrix");
    	String level = logwrite.getLevel().getName();
    	// isDebug is added only when the product logger's level is ALL; for any other level the
    	// key is absent rather than false.
    	if("ALL".equals(level)){
            viewDataJSON.put("isDebug", true);
    	}

        viewDataJSON.put("isDemo", ClientUtil.isDemo);
        viewDataJSON.put("demoMsg", ClientUtil.demoMessage);
        
        return viewDataJSON;
    }

    public static JSONObject getRemoteHostViewData()
    {
        JSONObject viewDataJSON = new JSONObject();
        String remoteHostHeader = PMPUtils.getRemoteHostHeader();
        // isEnabled tells the page whether a remote host header is configured, and REMOTE_HOST is
        // added only in that case.
        if(remoteHostHeader != null){
        	viewDataJSON.put("REMOTE_HOST", remoteHostHeader);
            viewDataJSON.put("isEnabled", true);
        }
        else{
            viewDataJSON.put("isEnabled", false);
        }
        
        viewDataJSON.put("isDemo", ClientUtil.isDemo);
        viewDataJSON.put("demoMsg", ClientUtil.demoMessage);
        
        return viewDataJSON;
    }

    public static JSONObject getEncryptionKeyTypeData() throws Exception
    {
        JSONObject viewDataJSON = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        // Tile data for the two HSM types is collected into HSMApps in a fixed order, with Luna
        // first.
        jsonArray.put(PMPHSMUtils.getHSMTileData("Luna"));
        jsonArray.put(PMPHSMUtils.getHSMTileData("nShield"));
        viewDataJSON.put("HSMApps", jsonArray);
        
        // The working directory is made canonical so that its parent can be taken. For example, a
        // working directory of /opt/app/bin gives a parentPath of /opt/app.
        File file= new File(".");
        String path = file.getCanonicalPath();
        File parentFile = new File(path);
        String parentPath = parentFile.getParent();
        String curConfPath = ClientUtil.getConfKeyPath();
        if(curConfPath != null)
        {
            // The key file name depends on the edition. Cutting at its index minus one drops the
            // separator and the file name, leaving the directory: /x/conf/pmp_key.key becomes
            // /x/conf. The path must contain the expected name, because indexOf returns -1
            // otherwise and substring then throws.
            if (FeatureEditionMapper.isPAM())
            {
                curConfPath = curConfPath.substring(0,curConfPath.indexOf("pam360_key.key")-1);
            } else if (StandAloneUtils.isKMPStandalone) {
                curConfPath = curConfPath.substring(0,curConfPath.indexOf("kmp_key.key")-1);
            }
            else
            {
                curConfPath = curConfPath.substring(0,curConfPath.indexOf("pmp_key.key")-1);
            }
        }

        // These localized messages embed parentPath and the platform separator, and some also
        // embed the product and log file names, so the page can show where files live.
        viewDataJSON.put("PMP_uses_AES_encryption_to", I18NUserUtil.getMsg("jsp.admin.managekey.ChangeKey.PMP_uses_AES_encryption_to", parentPath, File.separator));
        viewDataJSON.put("text1", I18NUserUtil.getMsg("jsp.admin.managekey.managekey.text1", new String[]{parentPath, File.separator, ProductUtil.getProductName(), ProductUtil.getLogFileName()}));
        viewDataJSON.put("text2", I18NUserUtil.getMsg("jsp.admin.managekey.managekey.text2", new String[]{parentPath, File.separator, ProductUtil.getProductName(), ProductUtil.getLogFileName()}));
        // text7 uses the trimmed key directory, which is null when no key path is configured.
        viewDataJSON.put("text7", I18NUserUtil.getMsg("jsp.admin.managekey.managekey.text7", new String[]{ curConfPath, ProductUtil.getProductName(), ProductUtil.getLogFileName() }));
        viewDataJSON.put("currentConfPath", curConfPath);

        viewDataJSON.put("dirPath", parentPath);
        viewDataJSON.put("isDemo", ClientUtil.isDemo);
        
        return viewDataJSON;
    }
}

package com.adventnet.passtrix.utils;

import com.adventnet.mfw.Starter;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.io.File;

/**
 * Addresses used in notification mails.
 */
public class ShareNotificationUtil {

    /** The URL users reach this server at: the ACCESS_URL setting, else this host and the HTTP port of conf/server.xml. */
    public static String getPMPURL() throws Exception {
        Object url = PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", "ACCESS_URL").getFirstValue("Ptrx_Settings", "SETTINGVALUE");
        if (url != null) {
            return (String) url;
        }
        return "http://" + ClientUtil.getServerName() + ":" + Starter.getConnectorPort(new File(System.getProperty("server.home", "."), "conf/server.xml"));
    }
}

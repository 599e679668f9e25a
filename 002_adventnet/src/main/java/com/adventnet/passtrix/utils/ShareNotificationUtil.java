package com.adventnet.passtrix.utils;

import com.adventnet.mfw.Starter;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.io.File;

/**
 * Addresses used in notification mails.
 */
public class ShareNotificationUtil {

    /** The URL users reach this server at: ACCESSURL in Ptrx_Configuration, else this host and the HTTP port of conf/server.xml. */
    public static String getPMPURL() throws Exception {
        String url = PersistenceHandler.getAccessURLWithOutOrg();
        if (url != null) {
            return url;
        }
        return "http://" + ClientUtil.getServerName() + ":" + Starter.getConnectorPort(new File(System.getProperty("server.home", "."), "conf/server.xml"));
    }
}

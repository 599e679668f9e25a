package com.calvodex.pki.ssl;

import com.calvodex.pki.framework.management.KmpSystemProperties;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the certificates of a service desk's CMDB in step with the inventory. The CMDB is reached
 * at the setting sdp.cmdb.url with the key sdp.cmdb.apikey; without that setting nothing is synced.
 */
public class SSLSyncWithSDPCMDB
{
    private static Logger logger = Logger.getLogger(SSLSyncWithSDPCMDB.class.getName());
    private static final SSLSyncWithSDPCMDB inst = new SSLSyncWithSDPCMDB();

    public static SSLSyncWithSDPCMDB getInstance()
    {
        return inst;
    }

    /** Tells the CMDB the certificates {cNames, cert_ids, serailNumbers} are deleted. */
    public void deleteCerts(HashMap certDetails, String userName)
    {
        String url = KmpSystemProperties.getProperty("sdp.cmdb.url");
        if (url == null || url.isEmpty()) {
            logger.log(Level.INFO, "No CMDB is configured, the deletion of {0} is not synced", certDetails.get("cNames"));
            return;
        }
        try {
            JSONObject body = new JSONObject().put("operation", "delete").put("certificates", new JSONObject(certDetails)).put("user", userName);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("authtoken", String.valueOf(KmpSystemProperties.getProperty("sdp.cmdb.apikey")))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            logger.log(Level.INFO, "CMDB sync of deleted certificates answered {0}", response.statusCode());
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot sync the deleted certificates with the CMDB", e);
        }
    }
}

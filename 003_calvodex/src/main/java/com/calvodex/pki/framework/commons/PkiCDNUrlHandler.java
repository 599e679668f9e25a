/*
 * Builds URLs and Subresource Integrity values for static JavaScript files. The base URL is fixed
 * once when the class loads: '/' on-premises, or a CDN bucket URL in cloud mode. Each method
 * checks whether the base is '/' and then either returns plain relative paths with empty checksums
 * or resolves paths and SHA-384 hashes through KmpServerMgmt.
 */
package com.calvodex.pki.framework.commons;

import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.api.APIUtil;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.zoho.conf.Configuration;

import java.util.HashMap;

import org.json.JSONObject;

public class PkiCDNUrlHandler {

    private static String url;
    static {
        if(PKIConstants.isKMPCloud) {
            String domain = KmpSystemProperties.getProperty("service.domain");
            if(domain.equals("csez")) {
                url="/";
            }
            else{
             url = "https://"+domain+"/"+Configuration.getString("kmp.cdn.bucket.name")+"/";
            }
        }
        else {
            url = "/";
        }
    }

    public static String getJsFilePath(String filePath)
    {
        // On the local root, "app.js" becomes "/app.js" with no lookup.
        if(url.equals("/")) {
            return url+filePath;
        }
        return url + KmpServerMgmt.getJsFilePath(filePath);
    }

    public static String getStaticServerAccessUrl()
    {
        return url;
    }

    /**
     * Reads service.cdn.domain, a separate property from the one used for url. It returns null
     * when that property is absent, equals "csez", or the map conversion throws.
     */
    public static JSONObject getFingerPrintedFilesMap()
    {
        String domain = KmpSystemProperties.getProperty("service.cdn.domain");
        if(domain!=null && !domain.equals("csez")) {
            try {
                HashMap fingerPrintedFilesMap = KmpServerMgmt.getFingerPrintedFilesMap();
                return APIUtil.getInstance().mapToJSONObject(fingerPrintedFilesMap);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static String getJsCheckSumValue(String filePath){
        if(url.equals("/")) {
            return "";
        }
        // The "sha384-" prefix makes the hash usable as an integrity attribute value; an empty
        // string means no integrity check.
        return "sha384-" +  KmpServerMgmt.getJsCheckSumValue(filePath);
    }
    // Path of a file under the versioned folder
    public static String getJsVersionedPath(String filePath)
    {
        // Files sit under a fixed folder segment, so "app.js" on the local root becomes
        // "/V7151/app.js".
        String version = "7151";
        if(url.equals("/")) {
            return url+"V"+version+"/"+filePath;
        }
        return url + KmpServerMgmt.getJsFilePath("V"+version+"/"+filePath);
    }

    // Checksum of a file under the versioned folder
    public static String getJsVersionedCheckSumValue(String filePath){
        String version = "7151";
        if(url.equals("/")) {
            return "";
        }
        return "sha384-" +  KmpServerMgmt.getJsCheckSumValue("V"+version+"/"+filePath);
    }

}

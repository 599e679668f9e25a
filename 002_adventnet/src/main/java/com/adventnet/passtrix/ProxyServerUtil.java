/*
 * Builds outbound HTTP clients that follow the proxy settings stored in the Ptrx_ProxySettings
 * table. getProxyServerDetails reads that table into a flat list holding the direct-connection
 * flag, host, port, user name and decrypted password. Each connection factory checks the flag and,
 * when it is the text "false", routes through an HTTP proxy with Basic credentials; otherwise it
 * connects directly. The settings are read again from the database on every call, so a change
 * applies to the next connection. setProxySettingProperties instead copies the values into
 * process-wide https.proxy* system properties.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.codec.binary.Base64;

public class ProxyServerUtil {
    
/**
 * Each row adds five entries in fixed order: index 0 DIRECT_CONNECTION as text, 1 PROXY_SERVER, 2
 * PROXY_PORT as text, 3 USERNAME, 4 the decrypted PASSWORD. With several rows the list grows by
 * five per row, but every caller here reads only indexes 0 to 4, so only the first row counts. An
 * empty table yields an empty list, never null.
 */
public static ArrayList<Object> getProxyServerDetails() throws Exception{
        ArrayList<Object> arrayList = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(new Table("Ptrx_ProxySettings"));
        query.addSelectColumn(new Column("Ptrx_ProxySettings", "*"));
        DataObject dataObj = PersistenceHandler.persistence.get(query);
        if(dataObj.containsTable("Ptrx_ProxySettings")){
                Iterator it = dataObj.getRows("Ptrx_ProxySettings");
                while(it.hasNext()){
                Row row = (Row)it.next();
                 arrayList.add(row.get("DIRECT_CONNECTION").toString());
                 arrayList.add(row.get("PROXY_SERVER"));
                 arrayList.add(row.get("PROXY_PORT").toString());
                 arrayList.add(row.get("USERNAME"));
                 arrayList.add(PMPAPI.getInstance().getPMPED().decryptPassword((String)row.get("PASSWORD")));
                }

        }
        return arrayList;
}

/**
 * Returns an unconnected HttpsURLConnection; because of the cast, the URL must use https,
 * otherwise a ClassCastException is thrown.
 */
public static javax.net.ssl.HttpsURLConnection getHTTPSURLConnection(URL url) throws Exception {
        javax.net.ssl.HttpsURLConnection urlConnection;
        ArrayList<Object> proxyDetailsList = getProxyServerDetails();
        // Only the exact text "false" selects the proxy; an empty list, a null flag or any other
        // value such as "true" falls through to a direct connection.
        if (proxyDetailsList != null && !proxyDetailsList.isEmpty() && proxyDetailsList.get(0) != null && "false".equals(proxyDetailsList.get(0).toString())) { //To check whether direct connection is available or not.
            String proxy_server = proxyDetailsList.get(1).toString();
            String proxy_port = proxyDetailsList.get(2).toString();
            String proxy_username = proxyDetailsList.get(3).toString();
            String proxy_password = null;
            if (proxyDetailsList.get(4) != null) {
                proxy_password = proxyDetailsList.get(4).toString();
            }
            InetSocketAddress proxyAddress = new InetSocketAddress(proxy_server, Integer.parseInt(proxy_port));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            
            // Example: user admin with password secret gives admin:secret, sent as Basic
            // YWRtaW46c2VjcmV0, encoded from the platform default charset. The header is set up
            // front on the request rather than in answer to a proxy challenge.
            String userpass = proxy_username + ":" + proxy_password;
            byte[] temp = userpass.getBytes();
            byte[] authBytes = Base64.encodeBase64(temp);
            String basicAuth = new String(authBytes);

            urlConnection = (javax.net.ssl.HttpsURLConnection) url.openConnection(proxy);
            urlConnection.setRequestProperty("Proxy-Authorization", "Basic "
                    + basicAuth);
            
        } else {
            urlConnection = (javax.net.ssl.HttpsURLConnection) url.openConnection();
        }
        return urlConnection;
    }


 /**
  * Same flow as getHTTPSURLConnection but returns a plain HttpURLConnection, which also accepts
  * https URLs since HttpsURLConnection extends it.
  */
 public static HttpURLConnection getHTTPURLConnection(URL url) throws Exception {
        HttpURLConnection urlConnection;
        ArrayList<Object> proxyDetailsList = getProxyServerDetails();
        if (proxyDetailsList != null && !proxyDetailsList.isEmpty() && proxyDetailsList.get(0) != null && "false".equals(proxyDetailsList.get(0).toString())) { //To check whether direct connection is available or not.
            String proxy_server = proxyDetailsList.get(1).toString();
            String proxy_port = proxyDetailsList.get(2).toString();
            String proxy_username = proxyDetailsList.get(3).toString();
            String proxy_password = null;
            if (proxyDetailsList.get(4) != null) {
                proxy_password = proxyDetailsList.get(4).toString();
            }
            InetSocketAddress proxyAddress = new InetSocketAddress(proxy_server, Integer.parseInt(proxy_port));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            
            String userpass = proxy_username + ":" + proxy_password;
            byte[] temp = userpass.getBytes();
            byte[] authBytes = Base64.encodeBase64(temp);
            String basicAuth = new String(authBytes);

            urlConnection = (HttpURLConnection) url.openConnection(proxy);
            urlConnection.setRequestProperty("Proxy-Authorization", "Basic "
                    + basicAuth);
            
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        return urlConnection;
    }

 /**
  * Unlike the connection factories, this ignores the direct-connection flag, so the properties are
  * written whenever a settings row exists; with no row nothing is set and earlier values stay. A
  * null password becomes an empty string.
  */
 public static void setProxySettingProperties() throws Exception{
        ArrayList proxyDetailsList = getProxyServerDetails();
        if (proxyDetailsList != null && !proxyDetailsList.isEmpty()){
            String proxyServer = proxyDetailsList.get(1).toString();
            Integer proxyPort = Integer.parseInt(proxyDetailsList.get(2).toString());
            String userName = proxyDetailsList.get(3).toString();
            String password = "";
            if(proxyDetailsList.get(4) != null){
                password = proxyDetailsList.get(4).toString();
            }
            // Only the https.* keys are written, so plain-http requests that rely on system
            // properties get no proxy from here.
            System.getProperties().put("https.proxyHost", proxyServer);
            System.getProperties().put("https.proxyPort", proxyPort.toString());
            System.getProperties().put("https.proxyUser", userName);
            System.getProperties().put("https.proxyPassword", password);
        }
    }

/**
 * Builds a new OkHttpClient on each call, using the same flag check as the URLConnection
 * factories.
 */
public static OkHttpClient getOkHttpClient() throws Exception
{
  
    OkHttpClient okHttpClient;
    ArrayList<Object> proxyDetailsList = getProxyServerDetails();
    if (proxyDetailsList != null && !proxyDetailsList.isEmpty() && proxyDetailsList.get(0) != null && "false".equals(proxyDetailsList.get(0).toString())) { //To check whether direct connection is available or not.
        String proxy_server = proxyDetailsList.get(1).toString();
        String proxy_port = proxyDetailsList.get(2).toString();
        String proxy_username = proxyDetailsList.get(3).toString();
        // A null password is sent as an empty string.
        String proxy_password = proxyDetailsList.get(4) != null ? proxyDetailsList.get(4).toString() : "";

        InetSocketAddress proxyAddress = new InetSocketAddress(proxy_server, Integer.parseInt(proxy_port));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);

        // Unlike the URLConnection factories, credentials are not attached up front: OkHttp calls
        // this authenticator when the proxy asks for authentication, and the retried request
        // carries the Basic header built from the captured user name and password.
        Authenticator proxyAuthenticator = new Authenticator() {

            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                String credential = Credentials.basic(proxy_username, proxy_password);
                return response.request().newBuilder()
                    .header("Proxy-Authorization", credential)
                    .build();
            }

        };

         okHttpClient = new OkHttpClient.Builder()
        .proxy(proxy)
        .proxyAuthenticator(proxyAuthenticator)
        .build();

    } else {
         // In the direct case this is a default client with no explicit proxy or proxy
         // authenticator.
         okHttpClient = new OkHttpClient().newBuilder().build();
    }
        
    return okHttpClient;
} 


}

/*
 * Builds Apache HttpClient instances for outgoing HTTPS calls, through the single shared instance
 * from getInstance. getHttpClient fills a fresh HttpClientBuilder in two optional steps: first an
 * SSL socket factory that accepts every certificate, then a proxy with optional credentials read
 * from ProxyServerUtil's settings list. Each call builds its own client, so clients made with
 * different flags share no configuration.
 */
package com.calvodex.pki.util;

import com.adventnet.passtrix.ProxyServerUtil;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Outgoing HTTPS connections of the certificate module (certificate authorities' REST APIs).
 */
public class SSLDataCollector
{
    private static final Logger logger = Logger.getLogger(SSLDataCollector.class.getName());
    private static final SSLDataCollector inst = new SSLDataCollector();

    public static SSLDataCollector getInstance()
    {
        return inst;
    }

    /**
     * An HTTP client. With useProxy it goes through the proxy of the proxy settings (when they do
     * not say "direct connection"); with ignoreSSLValidation it accepts any server certificate and
     * host name, otherwise the JVM's trusted certificates decide.
     */
    public HttpClient getHttpClient(boolean useProxy, boolean ignoreSSLValidation) throws Exception
    {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (ignoreSSLValidation) {
            // loadTrustMaterial gets a null keystore and a trust strategy that returns true for
            // every chain. Paired with NoopHostnameVerifier on the next line, this lets any
            // certificate and host name through.
            SSLContext context = SSLContexts.custom().loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true).build();
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE));
        }
        if (useProxy) {
            List<Object> proxy = null;
            try {
                proxy = ProxyServerUtil.getProxyServerDetails();
            } catch (Exception e) {
                logger.log(Level.INFO, "Cannot read the proxy settings, connecting directly", e);
            }
            // The settings list is read by position: index 0 must be the string "false", 1 is the
            // host, 2 the port as a string, 3 the user name and 4 the password. A failed read, a
            // list shorter than five or any other index 0 value leaves the client with no proxy.
            if (proxy != null && proxy.size() >= 5 && "false".equals(proxy.get(0))) {
                // A port that is not numeric makes Integer.parseInt throw NumberFormatException
                // out of getHttpClient, because only the settings read is guarded.
                HttpHost host = new HttpHost((String) proxy.get(1), Integer.parseInt((String) proxy.get(2)));
                builder.setProxy(host);
                if (proxy.get(3) != null && !proxy.get(3).toString().isEmpty()) {
                    BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                    // AuthScope(host) ties these credentials to the proxy's host and port, so they
                    // are offered only to the proxy.
                    credentials.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(proxy.get(3).toString(), String.valueOf(proxy.get(4))));
                    builder.setDefaultCredentialsProvider(credentials);
                }
            }
        }
        return builder.build();
    }
}

/*
 * Stand-in for the framework's handshake check: whether something accepts connections on that port.
 */
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil {
    public static boolean isServerListening(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

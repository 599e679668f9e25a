/*
 * Stand-in for the framework's starter of a bundled MySQL. No MySQL is bundled with this project:
 * it only tells whether a server answers on the port, and cannot start one.
 */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBInitializer;
import com.zoho.net.handshake.HandShakeUtil;

public class MySqlDBInitializer implements DBInitializer {
    public boolean isServerStarted(int port, String host) {
        return HandShakeUtil.isServerListening(host, port);
    }

    public boolean startDBServer(int port, String host, String userName, String password) {
        return false;
    }

    public void stopDBServer(int port, String host, String userName, String password) {
    }
}

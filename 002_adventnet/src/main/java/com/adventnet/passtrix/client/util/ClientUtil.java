package com.adventnet.passtrix.client.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.zoho.mickey.MEHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * Facts about this server and the client of a request. A secondary (slave) server is one whose
 * database replays a primary's; the fields hold what the methods found last.
 */
public class ClientUtil {
    public static boolean isSlave = false;
    public static boolean isMSSQLSlave = false;
    public static boolean isSlaveServer = false;

    /** The address the request came from. */
    public static String getRemoteHost(HttpServletRequest request) {
        return getRemoteHost(request.getRemoteAddr());
    }

    /** The address as the audit records it: IPv6 loopback is written as 127.0.0.1. */
    public static String getRemoteHost(String address) {
        return "0:0:0:0:0:0:0:1".equals(address) || "::1".equals(address) ? "127.0.0.1" : address;
    }

    public static boolean isSlave() {
        isSlave = PersistenceHandler.isPGSQL && MEHelper.isServerReadOnly();
        return isSlave;
    }

    public static boolean isMSSQLSlave() {
        isMSSQLSlave = PersistenceHandler.isMSSQL && MEHelper.isServerReadOnly();
        return isMSSQLSlave;
    }

    public static boolean isSlaveServer() {
        isSlaveServer = isSlave() || isMSSQLSlave();
        return isSlaveServer;
    }

    /** Finds out whether this server is a secondary one, into isSlave and isMSSQLSlave. */
    public static void serverStatus() {
        isSlaveServer();
    }

    /** Hands PMPAPI the SQL Server master key of the DB adapter's settings (none on PostgreSQL). */
    public static void setPMPMasterKey() {
        PMPAPI.setMSSQLMasterKey(RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("masterkey.password"));
    }
}

/*
 * Stand-in for the framework's starter of a bundled database server.
 */
package com.adventnet.db.adapter;

public interface DBInitializer {
    boolean startDBServer(int port, String host, String userName, String password) throws Exception;

    void stopDBServer(int port, String host, String userName, String password) throws Exception;
}

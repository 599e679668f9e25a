/*
 * Stand-in for the framework's transaction manager: begin() binds one database connection to the
 * thread; until commit() or rollback(), every connection RelationalAPI hands to that thread is it.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class TransactionManager {
    public static final TransactionManager INSTANCE = new TransactionManager();
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();
    private final ThreadLocal<Integer> timeout = ThreadLocal.withInitial(() -> 0);

    public void setTransactionTimeout(int seconds) {
        timeout.set(seconds);
    }

    public void begin() throws SQLException {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is running on this thread");
        }
        Connection c = RelationalAPI.getInstance().getConnection();
        c.setAutoCommit(false);
        if (timeout.get() > 0) {
            try (Statement st = c.createStatement()) {
                st.execute("SET LOCAL statement_timeout = " + timeout.get() * 1000);
            }
        }
        CURRENT.set(c);
    }

    public void commit() throws SQLException {
        end(true);
    }

    public void rollback() throws SQLException {
        end(false);
    }

    private void end(boolean commit) throws SQLException {
        Connection c = CURRENT.get();
        if (c == null) {
            return;
        }
        CURRENT.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } finally {
            c.close();
        }
    }

    /** Takes the thread's transaction away (to resume later), so that a new one can run. */
    public Object suspend() {
        Connection c = CURRENT.get();
        CURRENT.remove();
        return c;
    }

    public void resume(Object suspended) {
        if (suspended != null) {
            CURRENT.set((Connection) suspended);
        }
    }

    /** The thread's transaction connection, wrapped so that callers cannot end it; null outside one. */
    public static Connection current() {
        Connection c = CURRENT.get();
        if (c == null) {
            return null;
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                case "commit":
                case "rollback":
                case "setAutoCommit":
                    return null;
                default:
                    try {
                        return method.invoke(c, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }
}

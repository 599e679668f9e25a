/*
 * Postgres adapter that suppresses statement execution while the server is in read-only mode. That
 * mode holds when MEHelper.isServerReadOnly() reports it or when the system property
 * app.readonly.mode is "true". In that case both overrides skip the database and return true.
 */
package com.adventnet.passtrix.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.mickey.MEHelper;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPPostgresDBAdapter extends PostgresDBAdapter {
  private static Logger log = Logger.getLogger(PMPPostgresDBAdapter.class.getName());

  public boolean executeAndcheck(Statement statement, String sql) throws SQLException {
	  boolean isReadOnlyServer = MEHelper.isServerReadOnly();
	log.log(Level.FINEST, "isReadOnlyServer = {0}", isReadOnlyServer);
    // Boolean.parseBoolean gives false when the property is absent, so only an explicit "true", in
    // any case, turns this on.
    boolean isReadOnly = Boolean.parseBoolean(System.getProperty("app.readonly.mode"));
    log.log(Level.FINEST, "isReadOnly = {0}", isReadOnly);
    if ((!isReadOnly) && (!isReadOnlyServer)) {
      boolean result = super.executeAndcheck(statement, sql);
      return result;
    }
    // Callers get true although the SQL never reached the database.
    return true;
  }

  public boolean execute(Statement stmt, String sql) throws SQLException {
    boolean executed = false;
    boolean isReadOnlyServer = MEHelper.isServerReadOnly();
    log.log(Level.FINEST, "MEHelper.isServerReadOnly() = {0}", isReadOnlyServer);
    boolean isReadOnly = Boolean.parseBoolean(System.getProperty("app.readonly.mode"));
    log.log(Level.FINEST, "app.readonly.mode = {0}", isReadOnly);
    if ((!isReadOnly) && (!isReadOnlyServer)) {
      executed = super.execute(stmt, sql);
      return executed;
    }
    // As in executeAndcheck, a suppressed statement is reported as executed.
    return true;
  }
}

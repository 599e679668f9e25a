/*
 * Runs a background pass that sets CLOSETIME on user sessions that no longer have a matching live
 * session record. updateInactiveSessions sets the shared volatile flag and starts an
 * InactiveSessionUpdater thread, but only when the flag is clear. The thread reads every row of
 * the named sessions table with no close time. It looks up each SESSION_ID in one of two session
 * tables, chosen by the client type derived from USER_AGENT. Where no record is found it writes
 * one pass-wide timestamp into CLOSETIME, and it clears the flag when it ends, so a call made
 * during a pass only logs.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.bean.BeanHelper;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * User sessions are to be updated by only one thread at a time, tracked by a status flag.
 * */
public class UserSessionManager {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UserSessionManager userSessionManager = null;
    /**
     * Volatile so that when the updater thread clears this flag, the next updateInactiveSessions
     * call on another thread sees the change.
     */
    private volatile boolean updatingInactiveSessions = false;
    private static Logger log = Logger.getLogger(UserSessionManager.class.getName());

    private UserSessionManager(){}

    public static UserSessionManager getInstance() {
        if(userSessionManager == null) {
            userSessionManager = new UserSessionManager();
        }
        return userSessionManager;
    }

    private Boolean getUpdateProcessStatus() {
        return updatingInactiveSessions;
    }

    private void setUpdateProcessStatus(boolean value) {
        this.updatingInactiveSessions = value;
    }

    /**
     * Synchronized so that checking and setting the flag happen as one step for concurrent
     * callers. The thread clears the flag outside this lock, and the volatile field makes that
     * clear visible here.
     */
    public synchronized void updateInactiveSessions(String userSessionsTableName) throws Exception {
        if(getUpdateProcessStatus() == false) {
            setUpdateProcessStatus(true);
            try {
                // The constructor starts the thread itself, so creating the object launches the
                // pass. The shared instance is passed so the thread can clear its flag when it
                // finishes.
                new InactiveSessionUpdater(userSessionsTableName, getInstance());
            } catch(Exception e) {
                // Runs only if creating or starting the thread throws. Otherwise clearing the flag
                // is left to the thread, and skipping this would block every later pass.
                setUpdateProcessStatus(false);
                e.printStackTrace();
            }
        } else {
            log.log(Level.INFO, "Task in progress: Already a process is running to update inactive sessions....");
        }
    }

    class InactiveSessionUpdater extends Thread {
        private final Logger log = Logger.getLogger(InactiveSessionUpdater.class.getName());
        private String userSessionsTableName = null;
        UserSessionManager userSessionManager = null;

        InactiveSessionUpdater(String userSessionTableName, UserSessionManager userSessionManager){
            this.userSessionsTableName = userSessionTableName;
            this.userSessionManager = userSessionManager;
            this.setName("Inactive User sessions updater");
            // Both fields are assigned before start, so run sees the table name and the manager it
            // must reset.
            this.start();
        }

        @Override
        public void run() {
            try {
                // A null table name is rejected here rather than in the constructor, so the
                // failure falls into the catch and the finally still clears the flag.
                if(this.userSessionsTableName == null) {
                    throw new Exception("Failed! User Sessions table name not set for Updating inactive sessions!");
                }
                updateInactiveUserSessions();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Clears the flag whether the pass succeeds or throws, so the next call can start
                // a new pass.
                userSessionManager.setUpdateProcessStatus(false);
            }
        }

        private void updateInactiveUserSessions() throws Exception {
            log.log(Level.FINEST, "Process initiated : Updating inactive / improperly closed user sessions........");
            // Taken once, so every session closed in this pass gets the same close time.
            Timestamp logoutTime = new Timestamp(System.currentTimeMillis());
            SelectQuery sq = new SelectQueryImpl(new Table(this.userSessionsTableName));
            Column c = new Column(this.userSessionsTableName, "SESSION_ID");
            sq.addSelectColumn(c);
            c = new Column(this.userSessionsTableName, "USER_AGENT");
            sq.addSelectColumn(c);
            c = new Column(this.userSessionsTableName, "CLOSETIME");
            sq.addSelectColumn(c);
            // Reuses the CLOSETIME column and compares it with null, which selects only sessions
            // that have no close time yet.
            Criteria cr = new Criteria(c, null, QueryConstants.EQUAL);
            sq.setCriteria(cr);
            DataObject dob = PersistenceHandler.persistence.get(sq);
            Iterator it = dob.getRows(this.userSessionsTableName);
            while(it.hasNext())	{
                Row r = (Row)it.next();
                Long sessionId = (Long)r.get("SESSION_ID");
                String userAgent = (String)r.get("USER_AGENT");
                // The client type number decides which table shows whether the session is still
                // live.
                int clientTypeNo = PMPAPIUtil.getClientTypeNoFromString(userAgent); 
                String tableName = "AaaAccHttpSession";
                String sessionIdCol = "SESSION_ID";
                // Types 2 and 4 to 8 check AaaAccSession, while every other number checks
                // AaaAccHttpSession. For example, type 5 goes to AaaAccSession and type 3 or 9
                // stays on AaaAccHttpSession.
                if(clientTypeNo == 2 ||  (clientTypeNo > 3 && clientTypeNo < 9)) {
                    tableName = "AaaAccSession";
                    sessionIdCol = "SESSION_ID";
                }
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                Column col = new Column(tableName, sessionIdCol);
                query.addSelectColumn(col);
                Criteria crit = new Criteria(col, sessionId, QueryConstants.EQUAL);
                // Only for AaaAccSession, a row whose STATUS is CLOSED does not count as live. For
                // the HTTP table, any row with the id counts as live.
                if(clientTypeNo == 2 || (clientTypeNo > 3 && clientTypeNo < 9)) {
                    Criteria secondCriteria = new Criteria(new Column(tableName, "STATUS"), "CLOSED", QueryConstants.NOT_EQUAL);
                    crit = crit.and(secondCriteria);
                }
                query.setCriteria(crit);
                DataObject aDob = PersistenceHandler.persistence.get(query);
                Iterator i = aDob.getRows(tableName);
                // No live row means the session ended without being closed, so only that
                // SESSION_ID gets the pass timestamp, as its own separate update.
                if(!i.hasNext()){
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl(this.userSessionsTableName);
                    Criteria updateCriteria = new Criteria(new Column(this.userSessionsTableName, "SESSION_ID"), sessionId, QueryConstants.EQUAL);
                    updateQuery.setCriteria(updateCriteria);
                    updateQuery.setUpdateColumn("CLOSETIME", logoutTime);
                    BeanHelper.getPersistenceBean().update(updateQuery);
                }
            }
            log.log(Level.FINEST, "Process completed : Updated inactive / improperly closed user sessions!");
            // The flag is cleared after the loop finishes; run() also clears it if the pass fails.
            userSessionManager.setUpdateProcessStatus(false);
        }
    }
}

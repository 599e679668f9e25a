/*
 * Keeps one agent key valid for a set number of hours: addAgentKeySync stores the key and its end
 * time in Ptrx_Configuration and schedules a daemon timer task for that time, which resets
 * AGENT_KEY to "None" and marks the matching Ptrx_AgentInstallKey row revoked. The shared keyTimer
 * holds the pending expiry, and the synchronized methods replace or cancel it, so at most one
 * expiry is pending at a time.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent key that agents register with for a limited time. AGENT_KEY holds the key ("None"
 * when there is none) and AGENT_KEY_ENDTIME when it stops working, in Ptrx_Configuration; a timer
 * revokes the key at that time.
 */
public class AgentPasswordResetHandler {
    private static final Logger LOGGER = Logger.getLogger(AgentPasswordResetHandler.class.getName());
    /**
     * The timer of the pending expiry, or null when there is none; guarded by the class lock of
     * the synchronized methods.
     */
    private static Timer keyTimer;

    /**
     * Reads any configuration key, not only AGENT_KEY; a missing row or value yields "None", the
     * same text the expiry writes.
     */
    public static String getAgentKey(String confKey) throws DataAccessException {
        Object value = PersistenceHandler.getObjects("Ptrx_Configuration", "CONFKEY", confKey).getFirstValue("Ptrx_Configuration", "CONFVALUE");
        return value == null ? "None" : (String) value;
    }

    private static void setConfiguration(String confKey, String value) throws DataAccessException {
        PersistenceHandler.setValue("Ptrx_Configuration", "CONFKEY", confKey, "CONFVALUE", value);
    }

    public static synchronized void removeAgentKeyTimer() {
        if (keyTimer != null) {
            keyTimer.cancel();
            keyTimer = null;
        }
    }

    /** Makes the install key the agent key for the given hours, then revokes it. */
    public static synchronized void addAgentKeySync(String installKey, int validityHours) throws DataAccessException {
        // The long literal keeps hours times milliseconds from overflowing int; 24 hours gives
        // 86,400,000 ms after now.
        Date end = new Date(System.currentTimeMillis() + validityHours * 3600_000L);
        setConfiguration("AGENT_KEY", installKey);
        // Stored as local time to the second; the timer itself fires on the Date, not this text.
        setConfiguration("AGENT_KEY_ENDTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
        // Cancels the earlier expiry first, so an old timer cannot reset the newly set key.
        removeAgentKeyTimer();
        keyTimer = new Timer("Agent key expiry", true);
        keyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The key is cleared first, so AGENT_KEY is reset even when marking the
                    // install key below fails.
                    setConfiguration("AGENT_KEY", "None");
                    DataObject dobj = PersistenceHandler.getObjects("Ptrx_AgentInstallKey", new Criteria(Column.getColumn("Ptrx_AgentInstallKey", "AGENT_INSTALL_KEY"), installKey, QueryConstants.EQUAL));
                    // Only the first row with this install key is revoked; with none, only the
                    // configuration is reset.
                    Row row = dobj.getFirstRow("Ptrx_AgentInstallKey");
                    if (row != null) {
                        row.set("IS_REVOKED", true);
                        dobj.updateRow(row);
                        PersistenceHandler.update(dobj);
                    }
                } catch (Exception e) {
                    // The one-shot task is not rescheduled, so a failed revocation is never
                    // retried.
                    LOGGER.log(Level.WARNING, "Cannot revoke the expired agent key", e);
                }
            }
        }, end);
    }
}

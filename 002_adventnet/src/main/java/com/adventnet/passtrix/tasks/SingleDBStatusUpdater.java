/*
 * Runs as a TimerTask that refreshes this server's timestamp, fetches a fresh node status map, and
 * compares it with the map kept from the previous run. For each server whose status changed since
 * then and differs from the stored status, it writes the new status and an online or offline audit
 * entry. The fresh map then becomes the baseline for the next run.
 */
package com.adventnet.passtrix.tasks;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.server.SingleDBMultiServer;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleDBStatusUpdater extends TimerTask {
    
    /**
     * The baseline is loaded at construction, then replaced at the end of each run that completes
     * without an exception.
     */
    JSONObject initserverDet=SingleDBMultiServer.getAllNodeStatus();
    
    private Logger log=Logger.getLogger(SingleDBStatusUpdater.class.getName());
    
    @Override
    public void run()
    {
        String serverDNS =ClientUtil.getServerName();
        try
        {
            SingleDBMultiServer.updateTimeStamp(serverDNS);
            JSONObject statusObject=SingleDBMultiServer.updateNodeStatusMap();
            JSONObject dbStatusObject=SingleDBMultiServer.getAllNodeStatus();
            // When the fresh map equals the baseline, no server is examined, and only the baseline
            // assignment below runs.
            if (!statusObject.equals(initserverDet)) {
                JSONArray allServerIds=statusObject.names();
                for(int i=0;i<allServerIds.length();i++){
                    
                    Long serverId=Long.valueOf(allServerIds.getString(i));
                    
                    String currStatus=statusObject.getString(String.valueOf(serverId));
                    // A server id missing from either map, such as a node that joined since the
                    // last run, reads as no status.
                    String prevStatus=initserverDet.optString(String.valueOf(serverId));
                    String statusOnDb =dbStatusObject.optString(String.valueOf(serverId));
                    // Both conditions must hold: the status changed since the last run, and the
                    // stored status does not already match. When the stored value already matches,
                    // nothing is written or audited.
                    if (!(currStatus.equals(prevStatus))) {
                        if(!statusOnDb.equals(currStatus)){
                        // Any status other than "Online" is recorded and audited as Offline.
                        if ("Online".equals(currStatus)) {
                            String message = "Node Online";
                            SingleDBMultiServer.updateServerStatus(serverId,"Online");
                            PersistenceHandler.resourceAudit(SingleDBMultiServer.getNodeDNS(serverId),I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), "System", ClientUtil.getServerName(), AuditConstants.sdbmsNodeOnline, message, null, null, MSPUtil.getAuditTableName(), 1, null, null, null,serverId);
                        }else{
                            String message = "Node Offline";
                            SingleDBMultiServer.updateServerStatus(serverId,"Offline");
                            PersistenceHandler.resourceAudit(SingleDBMultiServer.getNodeDNS(serverId),I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), "System", ClientUtil.getServerName(), AuditConstants.sdbmsNodeFailed, message , null, null, MSPUtil.getAuditTableName(), 1, null, null, null,serverId);
                        }
                        }
                        
                    }
                    
                    
                }
            }
            // If an exception is thrown earlier, this line is skipped, so the next run compares
            // against the older baseline again.
            initserverDet=statusObject;
            
            
            
            
        }
        catch(Exception ex){
            // Failures are logged at FINEST, so they do not show at default logging levels, and
            // the timer keeps scheduling later runs.
            log.log(Level.FINEST,"Expection while running SDMS updater thread",ex);
        }
    }
}

package com.adventnet.passtrix.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Several servers on one database: each node (Ptrx_SDMSNodes) refreshes its timestamp; a node
 * whose timestamp is older than NODE_TIMEOUT_MILLIS counts as offline.
 */
public class SingleDBMultiServer {
    public static final long NODE_TIMEOUT_MILLIS = 180_000L;

    /** The status each node has in the database, by server id. */
    public static JSONObject getAllNodeStatus() {
        JSONObject statuses = new JSONObject();
        try {
            Iterator it = PersistenceHandler.getObjects("Ptrx_SDMSNodes", null).getRows("Ptrx_SDMSNodes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                statuses.put(String.valueOf(row.get("SERVERID")), row.get("STATUS") == null ? "" : row.get("STATUS"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the server nodes", e);
        }
        return statuses;
    }

    /** The status each node has now, by its timestamp: Online or Offline. */
    public static JSONObject updateNodeStatusMap() throws Exception {
        JSONObject statuses = new JSONObject();
        Iterator it = PersistenceHandler.getObjects("Ptrx_SDMSNodes", null).getRows("Ptrx_SDMSNodes");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long stamp = (Long) row.get("LASTTIMESTAMP");
            boolean online = stamp != null && System.currentTimeMillis() - stamp < NODE_TIMEOUT_MILLIS;
            statuses.put(String.valueOf(row.get("SERVERID")), online ? "Online" : "Offline");
        }
        return statuses;
    }

    /** Records that the node of this DNS name is alive now, adding the node on its first call. */
    public static void updateTimeStamp(String dnsName) {
        try {
            PersistenceHandler.setValue("Ptrx_SDMSNodes", "DNSNAME", dnsName, "LASTTIMESTAMP", System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot record the node " + dnsName, e);
        }
    }

    public static void updateServerStatus(Long serverId, String status) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_SDMSNodes");
        query.setUpdateColumn("STATUS", status);
        query.setCriteria(new Criteria(Column.getColumn("Ptrx_SDMSNodes", "SERVERID"), serverId, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(query);
    }

    public static String getNodeDNS(Long serverId) throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_SDMSNodes", "SERVERID", serverId).getFirstValue("Ptrx_SDMSNodes", "DNSNAME");
    }
}

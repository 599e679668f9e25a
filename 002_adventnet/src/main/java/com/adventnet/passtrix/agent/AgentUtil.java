package com.adventnet.passtrix.agent;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.UUID;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.utils.StandAloneUtils;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * The password-reset agents and their install keys (Ptrx_AgentInstallKey).
 */
public class AgentUtil {
    private static final AgentUtil INSTANCE = new AgentUtil();

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    /** A new install key for the current user, who may then install agents with it. */
    public String createAndAddAgentInstallKey() throws Exception {
        String key = UUID.randomUUID().toString().toUpperCase();
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_AgentInstallKey");
        row.set("AGENT_INSTALL_KEY", key);
        row.set("USERNAME", AuthUtil.getUserCredential().getLoginName());
        row.set("IS_REVOKED", false);
        row.set("CREATEDTIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        PersistenceHandler.persistence.add(dobj);
        return key;
    }

    /** The agent build that works with this server (agents are matched against its build number), per edition. */
    public static Object manageAgentsVersionPMP = StandAloneUtils.PMP_BUILD_NO;
    public static Object manageAgentsVersionPAM = StandAloneUtils.PMP_BUILD_NO;

    private static Object agentValue(long agentId, String column) throws Exception {
        return PersistenceHandler.getObjects("Ptrx_Agent", "AGENT_ID", agentId).getFirstValue("Ptrx_Agent", column);
    }

    public String getAgentName(long agentId) throws Exception {
        return (String) agentValue(agentId, "AGENT_NAME");
    }

    public String getAgentIPaddress(long agentId) throws Exception {
        return (String) agentValue(agentId, "IPADDRESS");
    }

    /** 1 for the Windows (CSHARP) agent, 2 for the Go agent; 0 when unknown. */
    public int getAgentType(long agentId) throws Exception {
        Object type = agentValue(agentId, "AGENTTYPE");
        return type == null ? 0 : (Integer) type;
    }

    /** The other resources of the same DNS name, which the agent can be mapped to: resId and resName each. */
    public ArrayList getResources(String dnsName, Long resourceId) throws Exception {
        ArrayList resources = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_Resource", "DNSNAME"), dnsName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.NOT_EQUAL));
        Iterator it = PersistenceHandler.getObjects("Ptrx_Resource", criteria).getRows("Ptrx_Resource");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resources.add(new JSONObject().put("resId", row.get("RESOURCEID")).put("resName", row.get("RESOURCENAME")));
        }
        return resources;
    }

    /** Whether the install key was given out and not revoked. */
    public boolean isValidInstallKey(String key) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_AgentInstallKey", "AGENT_INSTALL_KEY"), key, QueryConstants.EQUAL, true)
                .and(new Criteria(Column.getColumn("Ptrx_AgentInstallKey", "IS_REVOKED"), false, QueryConstants.EQUAL));
        return key != null && !PersistenceHandler.getObjects("Ptrx_AgentInstallKey", criteria).isEmpty();
    }
}

package com.adventnet.passtrix.agent;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.UUID;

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
}

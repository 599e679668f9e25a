/*
 * Handles agent POSTs: only register-device is served, and any other path gets 404. The INPUT_DATA
 * JSON must carry a valid install key, else 401. The device's name, domain, service tag and UUID
 * are looked up as one identity; if it is unknown, a Ptrx_Agent row is added and its generated id
 * used. The identity is then committed for that agent in both cases and the id returned as JSON,
 * while other failures become a ServletException.
 */
package com.adventnet.passtrix.agent;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.constants.AgentConstants;
import com.adventnet.passtrix.agent.constants.AgentRequestConstants;
import com.adventnet.passtrix.agent.constants.AgentRequestParamaterConstants;
import com.adventnet.passtrix.agent.constants.AgentResponseConstants;
import com.adventnet.passtrix.agent.entity.Agent;
import com.adventnet.passtrix.agent.entity.AgentUniqueIdentity;
import com.adventnet.passtrix.client.util.ClientResponseUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The agents' requests, at /agents/<request> with INPUT_DATA. register-device (an install key and
 * the device's identity) answers the agent id of the device: the stored one when its identity is
 * known, else that of a new agent, whose identity is then stored.
 */
public class AgentServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The path info starts with a slash, so substring(1) turns /register-device into
        // register-device; a null path becomes empty and gets the not-found answer.
        String requestName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        if (!AgentRequestConstants.REGISTER_DEVICE.equals(requestName)) {
            ClientResponseUtil.sendJSONResponse(response, HttpServletResponse.SC_NOT_FOUND, "Unknown agent request " + requestName, null);
            return;
        }
        try {
            // Malformed JSON throws here and reaches the last catch, which wraps it in a
            // ServletException.
            JSONObject input = new JSONObject(request.getParameter(AgentRequestParamaterConstants.INPUT_DATA));
            // optString with a null default lets an absent key reach isValidInstallKey as null,
            // which it rejects.
            if (!AgentUtil.getInstance().isValidInstallKey(input.optString(AgentRequestParamaterConstants.INSTALLATION_KEY, null))) {
                ClientResponseUtil.sendJSONResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid installation key", null);
                return;
            }
            // Only the device name is required; getString throws when it is absent, while the
            // other identity parts may be null.
            String deviceName = input.getString(AgentRequestParamaterConstants.DEVICE_NAME);
            String domainName = input.optString(AgentRequestParamaterConstants.DOMAIN_NAME, null);
            String serviceTag = input.optString(AgentRequestParamaterConstants.SERVICE_TAG, null);
            String uuid = input.optString(AgentRequestParamaterConstants.UUID, null);
            AbstractMap.SimpleEntry<Boolean, Long> known = AgentUniqueIdentity.isExists(deviceName, domainName, serviceTag, uuid);
            Long agentId = known.getValue();
            // The key says whether the identity was found; when it was not, a new agent is stored
            // and its id replaces the value.
            if (!known.getKey()) {
                DataObject dobj = PersistenceHandler.getNewDO();
                Row agent = new Row("Ptrx_Agent");
                agent.set("AGENT_NAME", deviceName);
                agent.set("IPADDRESS", ClientUtil.getRemoteHost(request));
                // The Go agent type stores 2; any other type, an absent one included, stores 1.
                agent.set("AGENTTYPE", AgentConstants.GO_TYPE.equals(input.optString(AgentRequestParamaterConstants.AGENT_TYPE)) ? 2 : 1);
                dobj.addRow(agent);
                PersistenceHandler.persistence.add(dobj);
                // The id is read back from the same row after add, so it depends on the add having
                // filled the generated AGENT_ID into this row.
                agentId = (Long) agent.get("AGENT_ID");
            }
            // Runs for known devices too, so their identity is written again under the same agent
            // id; a false commit ends the request before any response is sent.
            if (!new AgentUniqueIdentity(deviceName, domainName, uuid, serviceTag, new Agent(agentId)).commit()) {
                throw new ServletException("Cannot store the identity of agent " + agentId);
            }
            ClientResponseUtil.sendJSONResponse(response, HttpServletResponse.SC_OK, null, Map.of(AgentResponseConstants.AGENT_ID, agentId));
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}

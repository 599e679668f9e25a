package com.calvodex.pki.agent.ssl.discovery;

/**
 * The reply of an agent that a server thread waits for: the servlet that receives it sets the
 * values and notifies the waiter.
 */
public class AgentResponseWaiter
{
    private String agentResponse;
    private String caName;
    private String caServerName;
    private String caIPAddr;

    public void setAgentResponse(String agentResponse)
    {
        this.agentResponse = agentResponse;
    }

    public String getAgentResponse()
    {
        return agentResponse;
    }

    public void setCAName(String caName)
    {
        this.caName = caName;
    }

    public String getCAName()
    {
        return caName;
    }

    public void setCaServerName(String caServerName)
    {
        this.caServerName = caServerName;
    }

    public String getCaServerName()
    {
        return caServerName;
    }

    public void setCaIPAddr(String caIPAddr)
    {
        this.caIPAddr = caIPAddr;
    }

    public String getCaIPAddr()
    {
        return caIPAddr;
    }
}

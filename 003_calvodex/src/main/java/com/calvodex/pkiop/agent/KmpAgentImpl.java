package com.calvodex.pkiop.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent jobs whose reply a server thread waits for, by job id.
 */
public class KmpAgentImpl
{
    public static Map agentResponseWaiterMap = new ConcurrentHashMap();
}

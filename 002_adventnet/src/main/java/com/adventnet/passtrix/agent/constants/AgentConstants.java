/*
 * String keys for an agent's device identity fields, the agent type labels CSHARP and GO, and a
 * json tag.
 */
package com.adventnet.passtrix.agent.constants;

public class AgentConstants {
    public static final String DEVICE_NAME = "deviceName";
    public static final String DOMAIN_NAME = "domainName";
    public static final String SERVICE_TAG = "serviceTag";
    public static final String UUID = "uuid";
    public static final String CSHARP_TYPE = "CSHARP";
    public static final String GO_TYPE = "GO";
    public static final String JSON = "json";
}

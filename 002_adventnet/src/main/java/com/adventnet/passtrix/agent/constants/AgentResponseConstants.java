/*
 * Key names placed in responses sent to agents, such as ids, tokens, job lists and query data.
 */
package com.adventnet.passtrix.agent.constants;

public class AgentResponseConstants {
    public static final String REGISTER_DEVICE_KEY = "registerDeviceUrl";
    public static final String GET_POLICY_KEY = "getPolicyUrl";
    public static final String REQUEST_SECURITY_TOKEN_KEY = "requestSecurityTokenUrl";
    /**
     * The four numbered keys keep the spellings PARAMTER in the names and paramater in the values,
     * so lookups must use these exact strings.
     */
    public static final String PARAMTER_1 = "paramater1";
    public static final String PARAMTER_2 = "paramater2";
    public static final String PARAMTER_3 = "paramater3";
    public static final String PARAMTER_4 = "paramater4";
    public static final String AGENT_ID = "agentId";
    public static final String AUTHTOKEN = "authtoken";
    public static final String RESOURCE_ID = "resourceId";
    public static final String IS_MAPPED = "isMapped";
    public static final String USER_ID = "userId";
    public static final String JOBS = "jobs";
    public static final String QUERY_JSON = "queryJson";
    public static final String JSON_UPDATED_TIME = "jsonUpdatedTime";
    /**
     * The SSPE keys are upper case, IS_SUCCESS and REASON, unlike the camelCase keys above.
     */
    public static final String IS_SUCCESS_SSPE = "IS_SUCCESS";
    public static final String REASON_SSPE = "REASON";
}

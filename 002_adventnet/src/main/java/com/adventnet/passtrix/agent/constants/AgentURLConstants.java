/*
 * Agent URL paths. The first three are built once at class load by formatting request names into
 * /agents/ paths.
 */
package com.adventnet.passtrix.agent.constants;

public class AgentURLConstants {
    public static final String REGISTER_DEVICE = String.format("/agents/%s", AgentRequestConstants.REGISTER_DEVICE);
    public static final String GET_POLICY = String.format("/agents/%s", AgentRequestConstants.GET_POLICY);
    public static final String REQUEST_SECURITY_TOKEN = String.format("/agents/%s", AgentRequestConstants.REQUEST_SECURITY_TOKEN);
    /**
     * The %s in these two paths is left for callers to fill with String.format.
     */
    public static final String CHANGE_PASSWORD_URL = "/agents/changepassword/%s";
    public static final String VERIFY_PASSWORD_URL = "/agents/verifypassword/%s";
}

/*
 * Names of the agent requests, each a lowercase hyphenated string that identifies one operation.
 */
package com.adventnet.passtrix.agent.constants;

public class AgentRequestConstants {
    public static final String REGISTER = "register";
    /**
     * REGISTER_DEVICE, GET_POLICY and REQUEST_SECURITY_TOKEN are also formatted into /agents/
     * paths by AgentURLConstants, so renaming them changes those URLs too.
     */
    public static final String REGISTER_DEVICE = "register-device";
    public static final String GET_POLICY = "get-policy";
    public static final String REQUEST_SECURITY_TOKEN = "request-security-token";
    public static final String INSTALLATION_STATUS = "installation-status";
    public static final String AUTHENTICATE_AGENT = "authenticate-agent";
    public static final String FETCH_JOB = "fetch-job";
    public static final String ADD_ACCOUNTS = "add-accounts";
    public static final String UPDATE_ZEROTRUST_VALUES = "update-zerotrust-values";
    public static final String GET_SSPE_CONFIGURATION = "get-sspe-configuration";
    public static final String UPDATE_JOB_STATUS = "update-job-status";
    public static final String DOWNLOAD_FILE = "download-file";
}

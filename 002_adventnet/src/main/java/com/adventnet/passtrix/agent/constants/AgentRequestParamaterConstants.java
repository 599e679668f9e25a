/*
 * Parameter names read from or sent with agent requests, mostly camelCase strings. These names are
 * sent or read as the request field keys, so a value cannot be changed here without the matching
 * side changing too.
 */
package com.adventnet.passtrix.agent.constants;

public class AgentRequestParamaterConstants {
    public static final String INSTALLATION_KEY = "installationKey";
    public static final String USERNAME = "username";
    /**
     * Must stay equal to INPUT_DATA followed by an equals sign. It is the prefix form of that key.
     */
    public static final String INPUT_DATA_WITH_EQUAL = "INPUT_DATA=";
    public static final String INPUT_DATA = "INPUT_DATA";
    /**
     * These four values match DEVICE_NAME, DOMAIN_NAME, SERVICE_TAG and UUID in AgentConstants, so
     * the two sets must stay in step.
     */
    public static final String DEVICE_NAME = "deviceName";
    public static final String DOMAIN_NAME = "domainName";
    public static final String SERVICE_TAG = "serviceTag";
    public static final String UUID = "uuid";
    /**
     * The constant is named OS_TYPE but its value is the short key os.
     */
    public static final String OS_TYPE = "os";
    public static final String ORG_AGENT_KEY = "orgAgentKey";
    public static final String AGENT_TYPE = "agentType";
    public static final String AGENT_USAGE_TYPE = "agentUsageType";
    /**
     * The constant is AGENT_VERSION but the key on the wire is plain version.
     */
    public static final String AGENT_VERSION = "version";
    public static final String FEATURES_ENABLED = "featuresEnabled";
    public static final String JOB_SCHEDULE_INTERVAL = "jobScheduleInterval";
    public static final String ACCOUNT_DISCOVERY_SCHEDULE_INTERVAL = "accountDiscoveryScheduleInterval";
    public static final String ASSOCIATED_USER = "associatedUser";
    public static final String AGENT_PORT = "agentPort";
    /**
     * The name OSQUERYUPDATE maps to the longer key osQueryUpdateTime.
     */
    public static final String OSQUERYUPDATE = "osQueryUpdateTime";
    public static final String REASON = "reason";
    /**
     * Unlike most keys here, this value is upper case, SHA256SUM.
     */
    public static final String HASH_VALUE = "SHA256SUM";
    public static final String FILENAME = "filename";
    public static final String LOGGEDIN_USER = "loggedinuser";
    public static final String VALUE = "value";
    public static final String RESTART_STATUS = "restartStatus";
    public static final String USERACCOUNT = "userAccount";
    public static final String ACCOUNT_ID = "accountId";
    public static final String SERVICE_NAME = "serviceName";
    public static final String OPERATION_TYPE = "operationType";
    public static final String OSQUERY_RESPONSE = "osQueryResponse";
    public static final String FILE_TYPE = "fileType";
    public static final String REQUEST_TYPE = "requestType";
    public static final String FILE = "file";
    public static final String COMMAND = "command";
}

/*
 * Holds the numeric status codes used in API responses, as public int constants grouped by area.
 * SUCCESS and ACTION_TRIGGERED sit in the 20000s; most request and validation failures sit between
 * 40000 and 48001. EXCEPTION, the agent-key codes and the personal-passphrase codes sit from 50000
 * upward.
 */
package com.adventnet.passtrix.statuscodes;

/**
 * The constants are not listed in numeric order, so a new code has to be checked against the whole
 * class, not only its neighbours.
 */
public class APIStatusCodes {
    /**
     * 20000 and 20001 (ACTION_TRIGGERED, at the end of the class) are the only codes below 40000.
     */
    public static final int SUCCESS = 20000;
	/**
	 * EXCEPTION is 50000, numerically above the generic FAILURE code 40000.
	 */
	public static final int EXCEPTION = 50000;
	public static final int FAILURE = 40000;
	/**
	 * Codes 40001 to 40012 cover general request problems; 40013, 40014 and 40016 are declared
	 * further down.
	 */
	public static final int INVALID_JSON = 40001;
	public static final int HARMFUL_CONTENT = 40002;
	public static final int UNAUTHORIZED_ACCESS = 40003;
	public static final int INTERNAL_SERVER_ERROR = 40004;
	public static final int ACCOUNT_NOT_FOUND = 40005;
	public static final int TICKET_ID_REQUIRED = 40006;
	public static final int REASON_REQUIRED = 40007;
	public static final int OPERATION_NOT_ALLOWED_IN_SECONDARY_SERVER=40008;
	public static final int INPUT_DATA_EMPTY = 40009;
	public static final int MANDATORY_PARAM_MISSING = 40010;
	public static final int VIEWTYPE_NOT_SUPPORTED = 40011;
	public static final int DATA_NOT_AVAILABLE = 40012;
	/**
	 * The 41000 block covers resource type and ID checks.
	 */
	public static final int RESOURCE_TYPE_INVALID = 41000;
	public static final int RESOURCE_IDS_MANDATORY = 41001;

	/**
	 * The 41100 block covers TOTP settings. TOTP_SECRET_KEY_EMPTY and
	 * TOTP_SECRET_KEY_INVALID_REGEX both hold 41101, so a caller cannot tell them apart by value.
	 */
	public static final int TOTP_SECRET_KEY_EMPTY = 41101;
	public static final int TOTP_SECRET_KEY_INVALID_REGEX = 41101;
	public static final int TOTP_ALGORITHM_INVALID = 41102;
	public static final int TOTP_DIGITS_INVALID = 41103;
	public static final int TOTP_VALIDITY_INVALID = 41104;
	public static final int TOTP_GENERATION_FAILED = 41105;
	public static final int TOTP_NOT_CONFIGURED = 41106;

	/**
	 * The 42000 block covers resource type IDs and operation types.
	 */
	public static final int RESOURCE_TYPE_ID_INVALID = 42000;
	public static final int OPERATION_TYPE_ERROR= 42001;
	/**
	 * The 43000 block covers password policy checks, one code per rule from 43001 to 43023.
	 */
	public static final int PASSWORD_POLICY_INVALID= 43001;
	public static final int PASSWORD_POLICY_NOT_SPECIFIED= 43002;
	public static final int PASSWORD_EMPTY= 43003;
	public static final int PASSWORD_MIN_CHARACTER_LIMIT= 43004;
	public static final int PASSWORD_MAX_CHARACTER_LIMIT= 43005;
	public static final int PASSWORD_MIXED_CHARACTER= 43006;
	public static final int PASSWORD_MIXED_LOWERCASE= 43007;
	public static final int PASSWORD_MIXED_UPPERCASE= 43008;
	public static final int PASSWORD_BEGINWITH_ALPHABET= 43009;
	public static final int PASSWORD_CONTAIN_SPECIALCHAR= 43010;
	public static final int PASSWORD_CHARACTER_LENGTH= 43011;
	public static final int PASSWORD_NUMBER_LIMIT= 43012;
	public static final int PASSWORD_MIN_ONE_NUMBER= 43013;
	public static final int PASSWORD_MIN_ONE_SPECIALCHAR= 43014;
	public static final int PASSWORD_CANNOT_CONTAIN_LOGINNAME= 43015;
	public static final int PASSWORD_CANNOT_CONTAIN_CONSECUTIVESEQUENCE= 43016;
	public static final int PASSWORD_CANNOT_CONTAIN_ALPHASERIES= 43017;
	public static final int PASSWORD_CANNOT_CONTAIN_NATURALNUMBERSERIES= 43018;
	public static final int PASSWORD_CANNOT_CONTAIN_REPEATEDSUBSTRING= 43019;
	public static final int PASSWORD_CANNOT_CONTAIN_KEYBOARDSRIES= 43020;
	public static final int PASSWORD_CANNOT_CONTAIN_DICTIONARYWORD= 43021;
	public static final int PASSWORD_CANNOT_CONTAIN_OBVIOUSWORD= 43022;
	public static final int PASSWORD_CANNOT_CONTAIN_USERNAMEPERMUTATION=43023;

	/**
	 * The 45000 and 46000 codes cover unsupported types and user or user-group checks.
	 */
	public static final int TYPE_NOT_SUPPORTED= 45000;
	public static final int USERGROUP_INVALID = 46000;
	public static final int USER_INVALID = 46001;
	public static final int USERGROUP_ADMIN_APPROVE = 46002;

	/**
	 * The agent-key codes start at 50100, just above EXCEPTION. The 48000 codes declared next fall
	 * below them numerically.
	 */
	public static final int GENERATE_AGENT_KEY = 50100;
	public static final int VALID_PERIOD = 50101;
	public static final int USERID_NOT_AVAILABLE = 48000;
	public static final int FAILED_TO_FETCH_GENERAL_SETTINGS = 48001;
	/**
	 * The 51000 block, from 51000 to 51012, covers personal passphrases, categories, accounts and
	 * search or paging inputs.
	 */
	public static final int PASSPHRASE_INCORRECT = 51000;
	public static final int PERSONAL_TAB_DISABLED = 51001;
	public static final int PERSONAL_TAB_DISABLED_USER = 51002;
	public static final int PASSPHRASE_SETUP = 51003;
	public static final int CATEGORY_NOT_OWNED = 51004;
	public static final int SEARCH_STRING_NOT_PROPER = 51005;
	public static final int ACCOUNT_NOT_OWNED = 51006;
	public static final int PASSPHRASE_NOT_SENT = 51007;
	public static final int LIMIT_VALUE_NOT_PROPER = 51008;
	public static final int STARTINDEX_VALUE_NOT_PROPER= 51009;
	public static final int SORTORDER_VALUE_NOT_PROPER = 51010;
	public static final int PERSONAL_OFFLINE_CACHE_DISABLED = 51011;
	public static final int CATEGORY_NOT_PROPER = 51012;

	/**
	 * The 44000 block covers access types and resource-group or user IDs.
	 */
	public static final int INVALID_ACCESS_TYPE = 44000;
	public static final int RESOURCEGROUPIDS_MANDATORY = 44001;
	public static final int USERID_OR_USERGROUPID_MISSING = 44002;
	public static final int USERID_OR_USERGROUPID_EITHER_ONE = 44003;
	/**
	 * These three codes fill gaps in the general 40000 block: 40013, 40014 and 40016.
	 */
	public static final int INVALID_IDS = 40014;
	public static final int SELF_NOT_ALLOWED = 40016;
	public static final int PARTIAL_FAILURE = 40013;

	/**
	 * ACTION_TRIGGERED is 20001, next to SUCCESS in value though declared last.
	 */
	public static final int ACTION_TRIGGERED = 20001;
}

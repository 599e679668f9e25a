/*
 * Fixed message texts that the REST API's answers carry, so each operation reports success or
 * failure in the same words; the class holds only String constants and no logic.
 */
package com.adventnet.passtrix.mobileapi;

/**
 * Messages and operation names of the REST API.
 */
public class PMPAPIConstants {
    public static final String USER_NOT_PERMITTED = "User is not allowed to perform this operation";
    public static final String INPUT_FORMAT_ERROR = "INPUT FORMAT ERROR";
    /**
     * The sentence form of the same error whose short all-caps label is INPUT_FORMAT_ERROR.
     */
    public static final String INPUT_FORMAT_ERROR_MESSAGE = "The input data is not in the expected format";
    public static final String GET_AUDIT_SUCCESS_MESSAGE = "Audit details fetched successfully";
    public static final String GET_AUDIT_FAILURE_MESSAGE = "Failed to fetch the audit details";
    public static final String RESOURCENOTFOUND_MESSAGE = "Resource not found";
    public static final String RESOURCE_SUCCESS_MESSAGE = "Resource details fetched successfully";
    public static final String RESOURCE_FAILURE_MESSAGE = "Failed to fetch the resource details";
    /**
     * A second resource failure text, for a view type that is not supported rather than for a
     * failed fetch.
     */
    public static final String RESOURCE_FAILURE_MESSAGE2 = "The view type is not supported";
    public static final String USER_FETCHUSERID_SUCCESS_MESSAGE = "User ID fetched successfully";
    public static final String USER_FETCHUSERID_FAILURE_MESSAGE = "User does not exist";
    public static final String USER_FETCHUSERGROUPID_SUCCESS_MESSAGE = "User group ID fetched successfully";
    public static final String USER_FETCHUSERGROUPID_FAILURE_MESSAGE = "User group does not exist";
    public static final String USER_DELETE_FAILURE_MESSAGE = "User deletion failed";
}

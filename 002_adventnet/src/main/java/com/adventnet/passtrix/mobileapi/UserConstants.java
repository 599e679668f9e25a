package com.adventnet.passtrix.mobileapi;

/**
 * Messages of the user operations of the REST API.
 */
public class UserConstants {
    public static final String CREATE_USER_SUCCESS_MESSAGE = "User added successfully";
    public static final String CREATE_USER_FAILURE_MESSAGE = "User addition failed";
    public static final String CREATEUSER_POLICY_NOTEXIST_MESSAGE = "User addition failed - The given password policy does not exist";
}

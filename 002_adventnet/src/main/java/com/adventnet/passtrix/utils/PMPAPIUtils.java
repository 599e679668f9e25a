/*
 * Carries out REST operations on top of the persistence layer, each taking request values and
 * returning JSON or a flag. Deleting a user group removes its memberships, its organization links
 * and then the group, auditing each group that existed. Password validation walks one named
 * policy's rules in a fixed order. API-user functions create a Ptrx_CLIUser row and edit its
 * comma-separated host list. Messages come from I18NUserUtil, and audits go through
 * PersistenceHandler.userAudit.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work behind the REST operations on settings, user groups, password policies and API users.
 */
public class PMPAPIUtils {

    /** Every general setting by name; null when there is none. */
    public static JSONObject getGeneralSettingsDetails(JSONObject requestParams) throws Exception {
        JSONObject settings = new JSONObject();
        Iterator it = PersistenceHandler.getObjects("Ptrx_Settings", null).getRows("Ptrx_Settings");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            settings.put((String) row.get("SETTINGNAME"), row.get("SETTINGVALUE"));
        }
        // Callers get null, not an empty object, when Ptrx_Settings has no rows; a later row with
        // the same SETTINGNAME overwrites an earlier one.
        return settings.isEmpty() ? null : settings;
    }

    /**
     * Deletes the groups of userGroupIds with their memberships, each audited. Its status is true
     * when at least one group was deleted; USERGROUPS holds the result of each id.
     */
    public static JSONObject deleteUserGroup(JSONObject requestParams) throws Exception {
        Object ids = requestParams.get("userGroupIds");
        // userGroupIds may be a JSONArray or a comma-separated string, e.g. "4, 7" gives ids 4 and
        // 7 after trimming. A non-numeric id throws and ends the loop, and groups deleted before
        // it stay deleted.
        List<Object> idList = ids instanceof JSONArray ? ((JSONArray) ids).toList() : Arrays.asList(ids.toString().split(","));
        JSONArray results = new JSONArray();
        boolean deleted = false;
        for (Object id : idList) {
            Long groupId = Long.valueOf(id.toString().trim());
            String groupName = PersistenceHandler.getUserGroupName(groupId);
            JSONObject result = new JSONObject().put("USERGROUPID", groupId);
            // A null name means the group does not exist; that id is reported as Failed and the
            // loop goes on.
            if (groupName == null) {
                results.put(result.put("status", "Failed").put("message", I18NUserUtil.getMsg("java.api.userGroupId_notFound")));
                continue;
            }
            // Member rows and organization links are deleted before the group row itself.
            PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"), groupId, QueryConstants.EQUAL));
            PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_OrgUserGroup", "USERGROUPID"), groupId, QueryConstants.EQUAL));
            PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_UserGroup", "USERGROUPID"), groupId, QueryConstants.EQUAL));
            // clientType is 3 when the request has none.
            PersistenceHandler.userAudit(groupName + " (Group Name)", requestParams.optString("loggedInUserName"), requestParams.optString("ipAddress"),
                    AuditConstants.userGroupModified, I18NUserUtil.getMsg("java.api.resourceGroups.userGroup_deletion_success"), null, requestParams.optInt("clientType", 3));
            results.put(result.put("status", "Success").put("USERGROUPNAME", groupName));
            deleted = true;
        }
        // status is true as soon as any one id succeeded, even if others failed.
        return new JSONObject().put("status", deleted).put("USERGROUPS", results);
    }

    /**
     * Builds the statusCode and localized message pair that every validation exit returns; args
     * fill the message's placeholders.
     */
    private static JSONObject policyResult(int statusCode, String messageKey, Object... args) throws Exception {
        return new JSONObject().put("statusCode", statusCode).put("message", I18NUserUtil.getMsg(messageKey, args));
    }

    /** Checks PASSWORD against the rules of the policy POLICY; statusCode 20000 when it passes, else the 43xxx code of the first rule broken. */
    public static JSONObject validatePasswordPolicy(JSONObject requestParams) throws Exception {
        // Each rule returns on failure, so a password that breaks several rules reports only the
        // first in this order.
        String policyName = requestParams.optString("POLICY", null);
        if (policyName == null || policyName.isEmpty()) {
            return policyResult(APIStatusCodes.PASSWORD_POLICY_NOT_SPECIFIED, "java.api.password_policy_not_specified");
        }
        Row policy = PersistenceHandler.getObjects("Ptrx_PasswordPolicy", "POLICYNAME", policyName).getFirstRow("Ptrx_PasswordPolicy");
        if (policy == null) {
            return policyResult(APIStatusCodes.PASSWORD_POLICY_INVALID, "java.api.password_policy_invalid", policyName);
        }
        String password = requestParams.optString("PASSWORD", "");
        if (password.isEmpty()) {
            return policyResult(APIStatusCodes.PASSWORD_EMPTY, "java.api.password_empty");
        }
        // Example: with MINLENGTH 8, "abc123" (6 characters) returns the min-length code and 8 as
        // the message argument.
        if (password.length() < policy.getInt("MINLENGTH")) {
            return policyResult(APIStatusCodes.PASSWORD_MIN_CHARACTER_LIMIT, "java.api.password_min_length", policy.getInt("MINLENGTH"));
        }
        if (password.length() > policy.getInt("MAXLENGTH")) {
            return policyResult(APIStatusCodes.PASSWORD_MAX_CHARACTER_LIMIT, "java.api.password_max_length", policy.getInt("MAXLENGTH"));
        }
        // MIXEDCASE needs at least one lowercase and one uppercase letter, and lowercase is
        // checked first: "ABC1" fails on lowercase.
        if (policy.getBoolean("MIXEDCASE") && password.chars().noneMatch(Character::isLowerCase)) {
            return policyResult(APIStatusCodes.PASSWORD_MIXED_LOWERCASE, "java.api.password_mixed_lowercase");
        }
        if (policy.getBoolean("MIXEDCASE") && password.chars().noneMatch(Character::isUpperCase)) {
            return policyResult(APIStatusCodes.PASSWORD_MIXED_UPPERCASE, "java.api.password_mixed_uppercase");
        }
        // The empty case returned earlier, so charAt(0) always has a character here.
        if (policy.getBoolean("BEGINWITHALPHA") && !Character.isLetter(password.charAt(0))) {
            return policyResult(APIStatusCodes.PASSWORD_BEGINWITH_ALPHABET, "java.api.password_begin_with_alphabet");
        }
        // Counts digits: MINNUMBERS 2 with "abc1" finds 1 digit and fails.
        if (policy.getInt("MINNUMBERS") > password.chars().filter(Character::isDigit).count()) {
            return policyResult(APIStatusCodes.PASSWORD_NUMBER_LIMIT, "java.api.password_number_limit", policy.getInt("MINNUMBERS"));
        }
        // Any character that is not a letter or digit counts as special, so "abc 1" passes because
        // of its space.
        if (policy.getBoolean("SPECIALCHAR") && password.chars().allMatch(Character::isLetterOrDigit)) {
            return policyResult(APIStatusCodes.PASSWORD_MIN_ONE_SPECIALCHAR, "java.api.password_min_one_special_char");
        }
        // USERNAME wins over loggedInUserName; with neither present, the login-name rule is
        // skipped.
        String userName = requestParams.optString("USERNAME", requestParams.optString("loggedInUserName", ""));
        // The match ignores case: user "Bob" rejects "xxBOBxx".
        if (policy.getBoolean("PROHIBITLOGINNAME") && !userName.isEmpty() && password.toLowerCase().contains(userName.toLowerCase())) {
            return policyResult(APIStatusCodes.PASSWORD_CANNOT_CONTAIN_LOGINNAME, "java.api.password_contains_loginname");
        }
        long dictionaryId = policy.getLong("DICTIONARYID");
        // DICTIONARYID -1 means no dictionary; the password is lowercased, but the words are
        // matched as getDictionary returns them.
        if (dictionaryId != -1) {
            for (String word : Dictionary.getDictionary(dictionaryId)) {
                if (password.toLowerCase().contains(word)) {
                    return policyResult(APIStatusCodes.PASSWORD_CANNOT_CONTAIN_DICTIONARYWORD, "java.api.password_contains_dictionary_word");
                }
            }
        }
        return policyResult(APIStatusCodes.SUCCESS, "java.ReportUtil.Valid");
    }

    /**
     * Inserts one Ptrx_CLIUser row; updateHostNameForApiUser later requires the ISAPIUSER value
     * stored here to be true.
     */
    public static void AddCLIUser(Long userId, String fullName, String hostName, Object notUsed1, Object notUsed2, boolean isApiUser, boolean isOwnerNameEnabled) throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_CLIUser");
        row.set("USERID", userId);
        row.set("FULLNAME", fullName);
        row.set("HOSTNAME", hostName);
        row.set("ISAPIUSER", isApiUser);
        row.set("OWNERNAMEENABLED", isOwnerNameEnabled);
        dobj.addRow(row);
        PersistenceHandler.persistence.add(dobj);
    }

    /**
     * Changes the hosts an API user may call from: adds (isAdd) or removes (isDelete) the host in
     * the user's comma-separated list, or, with neither, replaces the list with it.
     */
    public static JSONObject updateHostNameForApiUser(Long userId, boolean isAdd, boolean isDelete, String hostName, String ipAddress,
            String userName, String operatedUserName, int clientType) throws Exception {
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_CLIUser", "USERID", userId);
        Row row = dobj.getFirstRow("Ptrx_CLIUser");
        // A user with no row and a user whose ISAPIUSER is not true get the same refusal.
        if (row == null || !Boolean.TRUE.equals(row.get("ISAPIUSER"))) {
            return new JSONObject().put("status", false).put("message", I18NUserUtil.getMsg("java.APIUser.Not_an_API_user", operatedUserName));
        }
        // The stored list is parsed into an ordered set with blanks and repeats dropped, e.g. "a,
        // b,,a" becomes a,b.
        Set<String> hosts = new LinkedHashSet<>();
        for (String h : String.valueOf(row.get("HOSTNAME")).split(",")) {
            if (!h.trim().isEmpty()) {
                hosts.add(h.trim());
            }
        }
        if (isAdd) {
            // Adding a host that is already listed changes nothing, but the row is still written
            // and audited.
            hosts.add(hostName);
        } else if (isDelete) {
            // Removal is refused when the host is not listed or was the last one, so this path
            // never empties the list; nothing is written in either case.
            if (!hosts.remove(hostName) || hosts.isEmpty()) {
                return new JSONObject().put("status", false).put("message", I18NUserUtil.getMsg("java.APIUser.Host_cannot_be_removed", hostName));
            }
        } else {
            // With neither flag set, the list becomes this single host.
            hosts.clear();
            hosts.add(hostName);
        }
        row.set("HOSTNAME", String.join(",", hosts));
        dobj.updateRow(row);
        PersistenceHandler.update(dobj);
        // The audit records the whole new list, not only the changed host.
        PersistenceHandler.userAudit(operatedUserName, userName, ipAddress, "API User Host Modified", String.join(",", hosts), null, clientType);
        return new JSONObject().put("status", true).put("message", I18NUserUtil.getMsg("java.APIUser.Host_updated", operatedUserName));
    }

    public static boolean isUserExists(Long userId) throws Exception {
        return PMPUtils.getUserName(userId) != null;
    }

    /** Whether the user is a command-line (API) user, which has no web login. */
    public static boolean isCliUserExists(Long userId) throws Exception {
        // A null id, e.g. when the name overload's getUserId gives null, returns false without a
        // query.
        return userId != null && !PersistenceHandler.getObjects("Ptrx_CLIUser", "USERID", userId).isEmpty();
    }

    public static boolean isCliUserExists(String userName) throws Exception {
        return isCliUserExists(PersistenceHandler.getUserId(userName));
    }
}

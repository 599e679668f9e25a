/*
 * Answers user and role questions with getUserQuery, which joins AaaUser through AaaLogin,
 * AaaAccount and AaaAuthorizedRole to AaaRole. The per-user lookups narrow that query to one
 * USER_ID, and getUsers runs it without a filter. Feature roles come from a second query over
 * AaaImpliedRole keyed by the user's role id. isUserWithFeatureRole is a name test on that list,
 * and getUsersContainingFeatureRole applies it to everyone getUsers finds. No method caches, so
 * each call queries again.
 */
package com.adventnet.passtrix.role.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Users and their roles: a user's login has one account, which holds the user role
 * (AaaAuthorizedRole); the user role implies feature roles (AaaImpliedRole).
 */
public class PMPUserUtil {
    private static final Logger LOGGER = Logger.getLogger(PMPUserUtil.class.getName());

    /** AaaUser with its login, account, authorized role and role. */
    public static SelectQuery getUserQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        // Every join is inner, so a user without a login, account, authorized role or role row is
        // not found at all. Such a user reads as having no role.
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        return query;
    }

    private static DataObject getUserDO(Long userId) throws Exception {
        SelectQuery query = getUserQuery();
        // An unknown id gives an empty result, which the callers below read as no role.
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return PersistenceHandler.persistence.get(query);
    }

    /** The name of the user's role, null for an unknown user. */
    public static String getUserRole(Long userId) throws Exception {
        return (String) getUserDO(userId).getFirstValue("AaaRole", "NAME");
    }

    public static boolean isUserWithAdminTypeRole(Long userId) throws Exception {
        // Boolean.TRUE.equals counts a missing ISADMIN, or an unknown user, as false.
        return Boolean.TRUE.equals(getUserDO(userId).getFirstValue("AaaRole", "ISADMIN"));
    }

    /** The feature roles the user's role implies, by name. */
    public static List<String> getFeatureRolesOfUser(Long userId) throws Exception {
        List<String> names = new ArrayList<>();
        // Only the first role row is used, even if the joins return several.
        Object roleId = getUserDO(userId).getFirstValue("AaaRole", "ROLE_ID");
        // A user with no role gets an empty list without running the second query.
        if (roleId == null) {
            return names;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaImpliedRole", "*"));
        // Joining on IMPLIEDROLE_ID gives the names of the implied roles, not of the user's own
        // role. The criteria keep only the roles implied by that user's role.
        query.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
        Iterator it = PersistenceHandler.persistence.get(query).getRows("AaaRole");
        while (it.hasNext()) {
            names.add((String) ((Row) it.next()).get("NAME"));
        }
        return names;
    }

    public static boolean isUserWithFeatureRole(Long userId, String featureRoleName) throws Exception {
        // contains compares exact, case-sensitive names. Each call runs both queries.
        return getFeatureRolesOfUser(userId).contains(featureRoleName);
    }

    /** The users whose role implies the feature role: user id to {login name, first name}. */
    public static Map<Long, String[]> getUsersContainingFeatureRole(String featureRoleName) throws Exception {
        Map<Long, String[]> users = new LinkedHashMap<>();
        // Every user found by getUsers is checked one at a time, so each user costs two further
        // queries. If getUsers failed, the result is empty.
        for (Map<Long, String[]> byRole : getUsers(getUserQuery()).values()) {
            for (Map.Entry<Long, String[]> user : byRole.entrySet()) {
                if (isUserWithFeatureRole(user.getKey(), featureRoleName)) {
                    // Order follows role groups in first-seen order, and within a group the
                    // HashMap's order.
                    users.put(user.getKey(), user.getValue());
                }
            }
        }
        return users;
    }

    /** Login name to e-mail address of the users; users without an address are left out. */
    public static HashMap<String, String> getUserEmailMapFromUserIdUserName(Map<Long, String[]> users) throws Exception {
        HashMap<String, String> emails = new HashMap<>();
        for (Map.Entry<Long, String[]> user : users.entrySet()) {
            // This is one query per user, and only the first EMAILID is used.
            Object email = PersistenceHandler.getObjects("AaaContactInfo", "USER_ID", user.getKey()).getFirstValue("AaaContactInfo", "EMAILID");
            if (email != null) {
                // The key is the login name. If two entries share a login name, the later address
                // replaces the earlier one.
                emails.put(user.getValue()[0], (String) email);
            }
        }
        return emails;
    }

    /**
     * The users the query finds, by role name: user id to {login name, first name}. An empty map when
     * the query fails.
     */
    public static Map<String, Map<Long, String[]>> getUsers(SelectQuery query) {
        // Role groups keep the order in which the rows first name them.
        Map<String, Map<Long, String[]>> users = new LinkedHashMap<>();
        try {
            DataObject dobj = PersistenceHandler.persistence.get(query);
            Iterator it = dobj.getRows("AaaLogin");
            while (it.hasNext()) {
                Row login = (Row) it.next();
                // The related rows are looked up inside the already fetched DataObject, so no
                // further queries run per login.
                Row account = dobj.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL));
                Row authorized = account == null ? null : dobj.getRow("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), account.get("ACCOUNT_ID"), QueryConstants.EQUAL));
                // A login without an account or authorized role has a null role name.
                // String.valueOf then groups it under the key "null".
                Object roleName = authorized == null ? null : dobj.getValue("AaaRole", "NAME", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), authorized.get("ROLE_ID"), QueryConstants.EQUAL));
                Object firstName = dobj.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), login.get("USER_ID"), QueryConstants.EQUAL));
                // Within a group users are keyed by id, so two login rows of one user keep only
                // the last one.
                users.computeIfAbsent(String.valueOf(roleName), k -> new HashMap<>())
                        .put((Long) login.get("USER_ID"), new String[]{(String) login.get("NAME"), (String) firstName});
            }
        } catch (Exception e) {
            // The failure is only logged. A failure partway through returns the users gathered
            // before it.
            LOGGER.log(Level.INFO, "Cannot read the users", e);
        }
        return users;
    }
}

/*
 * Works out which accounts a user can reach and how, then shapes that list for the REST API.
 * getAccounts collects access in four queries (owned resources, shared resources, the accounts of
 * those resources, and directly shared accounts), then loads each reachable account with its
 * resource. getOwnedAndSharedAccountsMap filters and pages that list, and getResourceMap groups it
 * by resource. getUserTableJson stands apart and pages the user list from PMPUserUtil.
 */
package com.adventnet.passtrix.mobileapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The resources, accounts and users the REST API lists. A user reaches a resource they own
 * (Ptrx_Resource.OWNERID), one shared with them (Ptrx_ResourceSharing, all its accounts), or an
 * account shared with them (Ptrx_AccountSharing).
 */
public class PMPAPIPasswordUtil {
    private static final PMPAPIPasswordUtil INSTANCE = new PMPAPIPasswordUtil();

    public static PMPAPIPasswordUtil getInstance() {
        return INSTANCE;
    }

    /** Every account the user reaches, each with its resource and how it is reached. */
    private List<Map<String, Object>> getAccounts(Long userId) throws Exception {
        // Maps resource id to access type in the order found: "owned" for the user's own
        // resources, otherwise the sharing row's PERMISSION.
        Map<Long, String> resourceAccess = new LinkedHashMap<>();
        Iterator it = PersistenceHandler.getObjects("Ptrx_Resource", "OWNERID", userId).getRows("Ptrx_Resource");
        while (it.hasNext()) {
            resourceAccess.put((Long) ((Row) it.next()).get("RESOURCEID"), "owned");
        }
        it = PersistenceHandler.getObjects("Ptrx_ResourceSharing", "USERID", userId).getRows("Ptrx_ResourceSharing");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // putIfAbsent keeps "owned" when a resource the user owns is also shared with them,
            // and keeps the first sharing row when there are several.
            resourceAccess.putIfAbsent((Long) row.get("RESOURCEID"), (String) row.get("PERMISSION"));
        }
        Map<Long, String> accountAccess = new LinkedHashMap<>();
        // The IN criteria over resource ids is built only when at least one resource is reachable.
        if (!resourceAccess.isEmpty()) {
            it = PersistenceHandler.getObjects("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceAccess.keySet().toArray(), QueryConstants.IN)).getRows("Ptrx_Account");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Every account of a reachable resource takes that resource's access type.
                accountAccess.put((Long) row.get("ACCOUNTID"), resourceAccess.get(row.get("RESOURCEID")));
            }
        }
        it = PersistenceHandler.getObjects("Ptrx_AccountSharing", "USERID", userId).getRows("Ptrx_AccountSharing");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // A direct account share counts only when the account is not already reached through
            // its resource. For example, account 5 on an owned resource stays "owned" even when it
            // is also shared with the user.
            accountAccess.putIfAbsent((Long) row.get("ACCOUNTID"), (String) row.get("PERMISSION"));
        }
        List<Map<String, Object>> accounts = new ArrayList<>();
        if (accountAccess.isEmpty()) {
            return accounts;
        }
        // Accounts are loaded again by id because direct shares can name accounts on resources the
        // user does not otherwise reach.
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountAccess.keySet().toArray(), QueryConstants.IN));
        it = dobj.getRows("Ptrx_Account");
        while (it.hasNext()) {
            Row account = (Row) it.next();
            // Runs one query per account to get its resource's name, DNS name and OS type.
            Row resource = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", account.get("RESOURCEID")).getFirstRow("Ptrx_Resource");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("RESOURCEID", account.get("RESOURCEID"));
            entry.put("RESOURCENAME", resource.get("RESOURCENAME"));
            entry.put("DNSNAME", resource.get("DNSNAME"));
            entry.put("OSTYPE", resource.get("OSTYPE"));
            entry.put("ACCOUNTID", account.get("ACCOUNTID"));
            // ACCOUNTNAME comes from the account's LOGINNAME column.
            entry.put("ACCOUNTNAME", account.get("LOGINNAME"));
            entry.put("ACCESSTYPE", accountAccess.get(account.get("ACCOUNTID")));
            accounts.add(entry);
        }
        return accounts;
    }

    /** The user's owned and shared accounts, for one resource or account when given, STARTINDEX (from 0) and LIMIT (0 for all) paged. */
    public HashMap getOwnedAndSharedAccountsMap(Long userId, Long resourceId, Long accountId, int startIndex, int limit) throws Exception {
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Map<String, Object> account : getAccounts(userId)) {
            // A null resourceId or accountId matches every account. When both are given, both must
            // match.
            if ((resourceId == null || resourceId.equals(account.get("RESOURCEID"))) && (accountId == null || accountId.equals(account.get("ACCOUNTID")))) {
                accounts.add(account);
            }
        }
        HashMap result = new LinkedHashMap();
        // totalRows counts the filtered accounts before paging.
        result.put("totalRows", accounts.size());
        // from is clamped to the list size, so a start past the end gives an empty page. For
        // example, with 7 accounts and startIndex 10, from is 7, Details is empty and totalRows is
        // 7.
        int from = Math.min(startIndex, accounts.size());
        // A limit of 0 or less returns the rest of the list. For example, 7 accounts with start 2
        // and limit 3 gives entries 2 to 4. subList returns a view backed by the filtered list.
        result.put("Details", accounts.subList(from, limit > 0 ? Math.min(from + limit, accounts.size()) : accounts.size()));
        return result;
    }

    /** The resources the user reaches, each with the accounts of it the user reaches. */
    public Map getResourceMap(Properties details, Long userId, boolean withAccounts) throws Exception {
        Map<Object, Map<String, Object>> resources = new LinkedHashMap<>();
        for (Map<String, Object> account : getAccounts(userId)) {
            // The first account of each resource creates the resource's entry and later ones reuse
            // it, so resources appear in the order of their first account.
            Map<String, Object> resource = resources.computeIfAbsent(account.get("RESOURCEID"), k -> {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("RESOURCEID", account.get("RESOURCEID"));
                r.put("RESOURCENAME", account.get("RESOURCENAME"));
                r.put("DNSNAME", account.get("DNSNAME"));
                r.put("OSTYPE", account.get("OSTYPE"));
                r.put("ACCOUNTS", new ArrayList<Map<String, Object>>());
                return r;
            });
            // Without accounts, ACCOUNTS stays an empty list. A reachable resource that has no
            // accounts does not appear at all, since the map is built from accounts.
            if (withAccounts) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("ACCOUNTID", account.get("ACCOUNTID"));
                a.put("ACCOUNTNAME", account.get("ACCOUNTNAME"));
                ((List) resource.get("ACCOUNTS")).add(a);
            }
        }
        Map result = new LinkedHashMap();
        result.put("totalRows", resources.size());
        result.put("Details", new ArrayList<>(resources.values()));
        return result;
    }

    /** A page of the users, OFFSET (from 0) and LIMIT, or only their count. */
    public Map getUserTableJson(Long limit, Long offset, boolean isCountOnly) throws Exception {
        Map result = new LinkedHashMap();
        List<Map<String, Object>> users = new ArrayList<>();
        // getUsers is keyed by role and then by user id; in each user's array, index 0 is the user
        // name and index 1 is the full name.
        for (Map.Entry<String, Map<Long, String[]>> role : PMPUserUtil.getUsers(PMPUserUtil.getUserQuery()).entrySet()) {
            for (Map.Entry<Long, String[]> user : role.getValue().entrySet()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("USERID", user.getKey());
                entry.put("USERNAME", user.getValue()[0]);
                entry.put("FULLNAME", user.getValue()[1]);
                entry.put("ROLE", role.getKey());
                users.add(entry);
            }
        }
        // Sorting by USERID puts pages in user-id order whatever the role grouping.
        users.sort((a, b) -> Long.compare((Long) a.get("USERID"), (Long) b.get("USERID")));
        result.put("TOTALCOUNT", users.size());
        if (!isCountOnly) {
            // offset is clamped to the count. For example, with 25 users, offset 20 and limit 10,
            // the page holds users 20 to 24. from + limit is summed as a long before the min and
            // the cast.
            int from = (int) Math.min(offset, users.size());
            result.put("Details", users.subList(from, (int) Math.min(from + limit, users.size())));
        }
        return result;
    }
}

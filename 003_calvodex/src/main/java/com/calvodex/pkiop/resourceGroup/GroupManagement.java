/*
 * Stores named groups and their members for any group schema whose table and column names the
 * subclass passes to the constructor. add creates a group row, or rewrites one, and writes its
 * member rows in the same DataObject update; addFromRequest and delete read the API request and
 * send the outcome as JSON; list and details read groups back. Ownership is the LOGIN_ID column:
 * unless SSHUtil reports the login as an administrator, editing, deleting and listing are limited
 * to groups whose LOGIN_ID matches the caller's login id.
 */
package com.calvodex.pkiop.resourceGroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Named groups of SSH keys or of remote users: a group row with its name, description and owner, and
 * a member row per key or user. A user sees the groups it made; an administrator sees all.
 */
abstract class GroupManagement
{
    private final String table;
    private final String idColumn;
    private final String nameColumn;
    private final String descColumn;
    private final String memberTable;
    private final String memberColumn;
    private final String selectedKey;

    /** The group table (its members in table + "Members"), whose columns are prefix_ID and prefix_NAME. */
    GroupManagement(String table, String prefix, String descColumn, String memberColumn, String selectedKey)
    {
        this.table = table;
        // For the prefix "KEYS_GROUP" this gives "KEYS_GROUP_ID" and "KEYS_GROUP_NAME"; the member
        // table repeats the same id column as its link to the group.
        this.idColumn = prefix + "_ID";
        this.nameColumn = prefix + "_NAME";
        this.descColumn = descColumn;
        this.memberTable = table + "Members";
        this.memberColumn = memberColumn;
        this.selectedKey = selectedKey;
    }

    /**
     * Builds criteria on the group table only, so member-table conditions are built inline with
     * memberTable instead.
     */
    private Criteria eq(String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    private static HashMap status(boolean success, String message)
    {
        HashMap map = new HashMap();
        map.put("Status", success ? "Success" : "Failure");
        map.put("Message", message);
        return map;
    }

    /**
     * Adds the group (name, description and the comma separated members under selectedKey) or, with
     * IS_EDIT_VIEW true, replaces those of the group with the id given: {Status, Message, id}.
     */
    HashMap add(HashMap tmap) throws Exception
    {
        String name = (String) tmap.get(nameColumn);
        // Edit mode needs exactly the string "true"; any other value, or none, adds a new group.
        boolean isEdit = "true".equals(tmap.get("IS_EDIT_VIEW"));
        // In edit mode a missing id throws NullPointerException and a non-numeric one
        // NumberFormatException, both out of add.
        Object id = isEdit ? Long.valueOf(tmap.get(idColumn).toString()) : null;
        if (name == null || name.trim().isEmpty()) {
            return status(false, I18N.getMsg("pki.group.namecannotbeempty"));
        }
        // Names are compared trimmed, as they are stored trimmed at the set of nameColumn below,
        // so " web" and "web" clash.
        Row existing = PKILookupUtil.getPersistence().get(table, eq(nameColumn, name.trim())).getFirstRow(table);
        // A match blocks the save unless it is the group being edited; on add id is null, so any
        // match fails. Example: editing group 5 while keeping its name finds row 5, and 5 equals
        // 5.
        if (existing != null && !existing.get(idColumn).equals(id)) {
            return status(false, I18N.getMsg("pki.group.alreadyexists", name));
        }
        DataObject dobj = isEdit ? PKILookupUtil.getPersistence().get(table, eq(idColumn, id)) : new WritableDataObject();
        Row row = isEdit ? dobj.getFirstRow(table) : new Row(table);
        // Only possible in edit mode, when no group has that id.
        if (row == null) {
            return status(false, I18N.getMsg("pki.group.notfound"));
        }
        // A non-administrator editing someone else's group gets the same "not found" answer as for
        // a missing group. Both ids go through String.valueOf, so the same number matches whatever
        // its stored type.
        if (isEdit && !SSHUtil.getInstance().isAdminUser((String) tmap.get("UserName"))
                && !String.valueOf(row.get("LOGIN_ID")).equals(String.valueOf(tmap.get("LoginId")))) {
            return status(false, I18N.getMsg("pki.group.notfound"));
        }
        row.set(nameColumn, name.trim());
        row.set(descColumn, tmap.get(descColumn));
        if (isEdit) {
            dobj.updateRow(row);
            // Members are replaced wholesale: all old member rows are deleted now, and the loop
            // below adds the new selection.
            PKILookupUtil.getPersistence().delete(new Criteria(new Column(memberTable, idColumn), id, QueryConstants.EQUAL));
        } else {
            // The creator and owner are set only on add, so an edit never changes who owns the
            // group.
            row.set("CREATED_BY", tmap.get("UserName"));
            row.set("LOGIN_ID", tmap.get("LoginId"));
            dobj.addRow(row);
        }
        String members = (String) tmap.get(selectedKey);
        // A null or empty selection leaves the group with no members. "4, 9" gives members 4 and 9
        // after trimming; an empty entry, as in "4,,9", throws NumberFormatException.
        for (String member : members == null || members.isEmpty() ? new String[0] : members.split(",")) {
            Row m = new Row(memberTable);
            m.set(idColumn, row.get(idColumn));
            m.set(memberColumn, Long.valueOf(member.trim()));
            dobj.addRow(m);
        }
        // One update writes the group row and the new member rows together.
        PKILookupUtil.getPersistence().update(dobj);
        HashMap map = status(true, I18N.getMsg(isEdit ? "pki.group.updated" : "pki.group.added", name));
        map.put(idColumn, row.get(idColumn));
        return map;
    }

    /** Adds or edits the group named in the request's parameters and sends the outcome. */
    void addFromRequest(ApiRequestParams params) throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap tmap = new HashMap();
        // The owner and user name come from the API login, not from request parameters.
        tmap.put("LoginId", UserManagementUtil.getInstance().getLoginID(loginName));
        tmap.put("UserName", loginName);
        for (String key : new String[]{idColumn, nameColumn, descColumn, selectedKey, "IS_EDIT_VIEW"}) {
            tmap.put(key, params.request.getParameter(key));
        }
        JsonResponse.getInstance().sendMapResponse(params, add(tmap));
    }

    /** Deletes the groups (ids, comma separated, in <id column>S) and sends the outcome. */
    void delete(ApiRequestParams params) throws Exception
    {
        // The parameter is the id column plus "S", e.g. KEYS_GROUP_IDS=3,7. A missing parameter
        // throws NullPointerException.
        String[] ids = params.request.getParameter(idColumn + "S").split(",");
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        Criteria criteria = new Criteria(new Column(table, idColumn), ids, QueryConstants.IN);
        if (!SSHUtil.getInstance().isAdminUser(loginName)) {
            // A non-administrator's ids that belong to other users simply match nothing.
            criteria = criteria.and(eq("LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName)));
        }
        int count = PKILookupUtil.getPersistence().delete(criteria);
        // Any deletion counts as success. With "3,7" where only 3 is the caller's, one row goes
        // and the reply is "deleted".
        JsonResponse.getInstance().sendMapResponse(params, status(count > 0, I18N.getMsg(count > 0 ? "pki.group.deleted" : "pki.group.notfound")));
    }

    /** The groups the user sees: {Groups: [{id, name, description, members}]}. */
    HashMap list(String loginName) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        // A null criteria returns every group, which is the administrator's view.
        sq.setCriteria(SSHUtil.getInstance().isAdminUser(loginName) ? null : eq("LOGIN_ID", UserManagementUtil.getInstance().getLoginID(loginName)));
        sq.addSortColumn(new SortColumn(table, idColumn, true));
        ArrayList groups = new ArrayList();
        for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows(table); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap map = new HashMap();
            map.put(idColumn, row.get(idColumn));
            map.put(nameColumn, row.get(nameColumn));
            map.put(descColumn, row.get(descColumn));
            // "Members" holds a count of member rows, not their ids; this costs one query per
            // group.
            map.put("Members", PKILookupUtil.getPersistence().get(memberTable, new Criteria(new Column(memberTable, idColumn), row.get(idColumn), QueryConstants.EQUAL)).size(memberTable));
            groups.add(map);
        }
        HashMap map = new HashMap();
        map.put("Groups", groups);
        return map;
    }

    /** The group's name, description and its members' ids, comma separated (null when it has none). */
    HashMap details(String groupId) throws Exception
    {
        // A non-numeric groupId throws NumberFormatException.
        DataObject dobj = PKILookupUtil.getPersistence().get(table, eq(idColumn, Long.valueOf(groupId)));
        HashMap map = new HashMap();
        map.put(nameColumn, dobj.getFirstValue(table, nameColumn));
        map.put(descColumn, dobj.getFirstValue(table, descColumn));
        String members = null;
        for (Iterator it = PKILookupUtil.getPersistence().get(memberTable, new Criteria(new Column(memberTable, idColumn), Long.valueOf(groupId), QueryConstants.EQUAL)).getRows(memberTable); it.hasNext();) {
            Object member = ((Row) it.next()).get(memberColumn);
            // Members are joined in the order read, e.g. "4,9". The value stays null when there
            // are none, and callers test for that before splitting.
            members = members == null ? member.toString() : members + "," + member;
        }
        map.put(selectedKey, members);
        return map;
    }
}

/*
 * Exercises the persistence layer on the test home's database. It covers a joined, filtered and
 * sorted select through the product's SQL generator, writing changed and deleted rows, encrypted
 * columns, read-only mode and per-organization id ranges for client calls. addUser writes an
 * AaaUser row and its AaaLogin rows in one add and returns the user id. names lists one column of
 * a table's rows in the data object's order. Several tests first delete rows by name or prefix so
 * reruns start from the same data.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.db.adapter.PMPPGSQLGenerator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersistenceTest {

    @BeforeAll
    static void init() throws Exception {
        TestHome.init();
    }

    private static Object addUser(String firstName, String... logins) throws Exception {
        // The logins take USER_ID from the unsaved user row. The user and its logins are then
        // added together, and the id is returned.
        DataObject dobj = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", firstName);
        dobj.addRow(user);
        for (String login : logins) {
            Row row = new Row("AaaLogin");
            row.set("USER_ID", user.get("USER_ID"));
            row.set("NAME", login);
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
        return user.get("USER_ID");
    }

    private static List<String> names(DataObject dobj, String table, String column) throws Exception {
        List<String> names = new ArrayList<>();
        Iterator it = dobj.getRows(table);
        while (it.hasNext()) {
            names.add(((Row) it.next()).getString(column));
        }
        return names;
    }

    @Test
    void joinedQueryWithCriteriaAndSortReadsTheRightRowsThroughTheProductGenerator() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("AaaLogin", "NAME"), "qj_", QueryConstants.STARTS_WITH));
        Object ann = addUser("Ann", "qj_ann", "qj_ann2");
        addUser("Bob", "qj_bob");
        // Cid's login lacks the qj_ prefix, so the criteria on the inner join leaves Cid out.
        addUser("Cid", "other_cid");

        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), "qj_", QueryConstants.STARTS_WITH));
        // false sorts descending, giving qj_bob, qj_ann2, qj_ann.
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), false));
        DataObject result = DataAccess.get(sq);

        assertTrue(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator() instanceof PMPPGSQLGenerator);
        assertEquals(List.of("qj_bob", "qj_ann2", "qj_ann"), names(result, "AaaLogin", "NAME"));
        // Users appear in the order of their first login, each once: Bob, then Ann.
        assertEquals(List.of("Bob", "Ann"), names(result, "AaaUser", "FIRST_NAME"));
        assertEquals(ann, result.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "qj_ann2", QueryConstants.EQUAL)).get("USER_ID"));
        // DOMAINNAME was never set, and it reads back as "-".
        assertEquals("-", result.getFirstValue("AaaLogin", "DOMAINNAME"));
    }

    @Test
    void changedAndDeletedRowsOfADataObjectAreWritten() throws Exception {
        // One data object carries both an updated row and a deleted row. A single update writes
        // both, leaving one login with DOMAINNAME corp.
        Object id = addUser("Dan", "upd_dan", "upd_dan2");
        DataObject dobj = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), id, QueryConstants.EQUAL));
        Row first = dobj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "upd_dan", QueryConstants.EQUAL));
        first.set("DOMAINNAME", "corp");
        dobj.updateRow(first);
        dobj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "upd_dan2", QueryConstants.EQUAL));
        DataAccess.update(dobj);

        DataObject reread = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), id, QueryConstants.EQUAL));
        assertEquals(1, reread.size("AaaLogin"));
        assertEquals("corp", reread.getFirstValue("AaaLogin", "DOMAINNAME"));
    }

    @Test
    void encryptedColumnsAreStoredEncryptedAndReadAndMatchedInPlain() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "enc_user", QueryConstants.EQUAL));
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("DBCredentialsAudit");
        row.set("USERNAME", "enc_user");
        // The value includes a single quote, so the lookups below must match it with the quote
        // intact.
        row.set("PASSWORD", "s3cret'pw");
        dobj.addRow(row);
        DataAccess.add(dobj);

        // A criteria in plain text on the encrypted column still finds the row.
        Criteria byPassword = new Criteria(Column.getColumn("DBCredentialsAudit", "PASSWORD"), "s3cret'pw", QueryConstants.EQUAL);
        assertEquals("enc_user", DataAccess.get("DBCredentialsAudit", byPassword).getFirstValue("DBCredentialsAudit", "USERNAME"));
        // Raw SQL bypasses the persistence layer, so PASSWORD comes back as the stored bytes,
        // which must not contain the plain text.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT PASSWORD FROM DBCredentialsAudit WHERE USERNAME = 'enc_user'", c)) {
            assertTrue(ds.next());
            assertFalse(new String((byte[]) ds.getValue(1)).contains("s3cret"));
        }
    }

    @Test
    void readOnlyModeSkipsWrites() throws Exception {
        // Set only around the write and cleared in finally so other tests write normally. addUser
        // returns without error, yet no ro_eve row exists afterwards.
        System.setProperty("app.readonly.mode", "true");
        try {
            addUser("Eve", "ro_eve");
        } finally {
            System.clearProperty("app.readonly.mode");
        }
        assertTrue(DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "ro_eve", QueryConstants.EQUAL)).isEmpty());
    }

    @Test
    void clientCallsOfAnOrganizationSeeOnlyItsIdRange() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "org_", QueryConstants.STARTS_WITH));
        DataObject dobj = DataAccess.constructDataObject();
        // 900,001 lies below organization 2's range and 1,000,000,900,001 lies inside it, given
        // the range 1,000,000,000,001 to 2,000,000,000,000 asserted at the end.
        for (long id : new long[]{900_001L, 1_000_000_900_001L}) {
            Row user = new Row("AaaUser");
            user.set("USER_ID", id);
            user.set("FIRST_NAME", "org_" + id);
            dobj.addRow(user);
        }
        // Organization 2 is added only when absent, so a rerun does not insert a duplicate.
        if (DataAccess.get("Ptrx_OrganizationDetails", new Criteria(Column.getColumn("Ptrx_OrganizationDetails", "ORGANIZATIONID"), 2L, QueryConstants.EQUAL)).isEmpty()) {
            Row org = new Row("Ptrx_OrganizationDetails");
            org.set("ORGANIZATIONID", 2L);
            org.set("ORGANIZATIONNAME", "second");
            dobj.addRow(org);
        }
        DataAccess.add(dobj);

        Criteria orgUsers = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "org_", QueryConstants.STARTS_WITH);
        // MSP mode, together with a client call from organization 2 on this thread, limits reads
        // to that organization's id range. Of the two org_ users, only 1000000900001 is returned.
        MSPUtil.isMSPEnabled = true;
        PMPThreadLocal.setIsClientCall("true");
        PMPThreadLocal.setOrganization("2");
        try {
            assertEquals(List.of("org_1000000900001"), names(DataAccess.get("AaaUser", orgUsers), "AaaUser", "FIRST_NAME"));
            // With the filter skipped, both users are read.
            PMPThreadLocal.setSkipOrganizationFilter("true");
            assertEquals(2, DataAccess.get("AaaUser", orgUsers).size("AaaUser"));
        } finally {
            // The static flag and the thread settings are reset even on failure, so later tests
            // read unfiltered.
            MSPUtil.isMSPEnabled = false;
            PMPThreadLocal.clearClientThreadSettings();
        }
        assertArrayEquals(new Long[]{1_000_000_000_001L, 2_000_000_000_000L}, MSPUtil.getIdRangeForOrg(2L));
    }
}

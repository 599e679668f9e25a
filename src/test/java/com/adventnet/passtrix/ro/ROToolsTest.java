/*
 * Tests the read-only server tools: DeleteROServerIP and DeleteSlot are run through TestHome.run
 * against real roinfo rows and PostgreSQL replication slots, and their console output is checked.
 * Each tool test first sets up the state it deletes, so the tests can run again on the same
 * database. The last test takes the thread-local client settings captured by PMPROContextHandler
 * on one thread and applies them on another.
 */
package com.adventnet.passtrix.ro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ROToolsTest {

    @BeforeAll
    static void init() throws Exception {
        TestHome.init();
    }

    private static boolean query(String sql) throws Exception {
        // Both the connection and the result set are closed before returning.
        try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(sql, c)) {
            // Returns true when the query yields at least one row, so it serves both as an
            // existence check and as a way to run a function call whose result is ignored.
            return ds.next();
        }
    }

    @Test
    void deleteROServerIPRemovesAKnownAddressAndExplainsTheRest() throws Exception {
        // Removes any row left over from an earlier run, so the add below doesn't make a
        // duplicate.
        DataAccess.delete(new Criteria(Column.getColumn("roinfo", "SERVER"), "10.9.8.7", QueryConstants.EQUAL));
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("roinfo");
        row.set("SERVER", "10.9.8.7");
        dobj.addRow(row);
        DataAccess.add(dobj);

        String out = TestHome.run("com.adventnet.passtrix.ro.DeleteROServerIP", "10.9.8.7");
        // The output is also passed as the failure message, so it shows what the tool printed when
        // the check fails.
        assertTrue(out.contains("Given RO Server IP is deleted.") && out.endsWith("\t0"), out);
        assertTrue(!query("SELECT 1 FROM roinfo WHERE server = '10.9.8.7'"));
        // A second run on the address just deleted must report that it is not configured.
        assertTrue(TestHome.run("com.adventnet.passtrix.ro.DeleteROServerIP", "10.9.8.7").contains("The given RO Server IP is not configured."));
        // 256 is beyond the range of an IPv4 octet, so the tool must refuse the address before
        // looking it up.
        assertTrue(TestHome.run("com.adventnet.passtrix.ro.DeleteROServerIP", "10.9.8.256").contains("Enter the valid IP address of the RO server."));
        // With no argument the tool prints its usage example.
        assertTrue(TestHome.run("com.adventnet.passtrix.ro.DeleteROServerIP").contains("Example: DeleteROServerIP.sh/bat <RO IP ADDRESS>"));
    }

    @Test
    void deleteSlotDropsAnExistingSlotAndReportsAMissingOne() throws Exception {
        // The slot is created only when it is missing, because creating a slot that already exists
        // fails.
        if (!query("SELECT 1 FROM pg_replication_slots WHERE slot_name = 'test_ro_slot'")) {
            query("SELECT pg_create_physical_replication_slot('test_ro_slot')");
        }
        String out = TestHome.run("com.adventnet.passtrix.ro.DeleteSlot", "test_ro_slot");
        assertTrue(out.contains("Given slot name is deleted.") && out.endsWith("\t0"), out);
        assertTrue(!query("SELECT 1 FROM pg_replication_slots WHERE slot_name = 'test_ro_slot'"));
        assertTrue(TestHome.run("com.adventnet.passtrix.ro.DeleteSlot", "test_ro_slot").contains("The given Slot Name is not configured."));
    }

    @Test
    void contextCapturedOnOneThreadIsSetOnAnother() throws Exception {
        // The context is read inside try so that the thread-local settings set here are cleared
        // even if getContext throws.
        PMPROContextHandler handler = new PMPROContextHandler();
        PMPThreadLocal.setOrganization("7");
        PMPThreadLocal.setIsMSPUser("true");
        Object context;
        try {
            context = handler.getContext(null);
        } finally {
            // Clearing the settings here means the other thread can only see values that come from
            // the captured context.
            PMPThreadLocal.clearClientThreadSettings();
        }
        // supplyAsync runs on a pool thread, where the settings can only come from setContext.
        String seen = CompletableFuture.supplyAsync(() -> {
            handler.setContext(null, context);
            return PMPThreadLocal.getIsClientCall() + " " + PMPThreadLocal.getOrganization() + " " + PMPThreadLocal.getIsMSPUser() + " " + PMPThreadLocal.getIsMSPAdmin();
        }).get();
        // getIsClientCall reads true on the other thread although this test never sets it, and
        // getIsMSPAdmin reads false.
        assertEquals("true 7 true false", seen);
    }
}

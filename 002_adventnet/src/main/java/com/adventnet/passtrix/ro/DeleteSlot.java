/*
 * Command-line tool that drops a named PostgreSQL replication slot. main rejects a missing or
 * empty name. deleteSlot then prepares the daily replication log and db.home under server.home,
 * opens a standalone connection, and looks the slot up in pg_replication_slots. It calls
 * pg_drop_replication_slot only when the slot exists. Errors are printed, logged and rethrown so
 * main exits with 1; every other path exits 0.
 */
package com.adventnet.passtrix.ro;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.utils.StandAloneQueryExecuter;
import com.adventnet.persistence.PersistenceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteSlot {
	private static Logger log = Logger.getLogger(DeleteSlot.class.getName());
	public static void main(String[] args) {
		try {
			if(args!=null && args.length > 0) {
				String slotName = args[0];
				// Only emptiness is checked here. The name then goes to the queries as a bind
				// parameter.
				if(slotName != null && !"".equals(slotName)) {
					deleteSlot(slotName);	
				}else {
					ConsoleOut.println("Enter the valid Slot.");
				}
			}else {
				ConsoleOut.println("Enter the Slot Name of the RO server to be deleted. Example: DeleteSlot.sh/bat <Slot Name>");
			}
			System.exit(0);
		}catch(Exception ex) {
			ConsoleOut.println("Exception occurred while deleting RO server Slot " + ex.getMessage());
			System.exit(1);
		}
	}

	public static void deleteSlot(String slotName) throws Exception {
		String homeDir = System.getProperty("server.home");
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		String datenewformat = formatter.format(today);
		String logFileName = "/logs/replication-"+datenewformat+".txt";
		String logFile = homeDir + logFileName;
		PersistenceUtil.initLog(logFile);
		// db.home is set before initializeDBConnection runs, so the connection is set up against
		// the pgsql directory under server.home.
		System.setProperty("db.home", homeDir + "/pgsql");
		Connection conn = null;
		ResultSet resultSet = null;
		StandAloneQueryExecuter queryExecuter = new StandAloneQueryExecuter();
		log.log(Level.INFO, "Going to delete the Slot");
		try {
			StandAloneQueryExecuter.initializeDBConnection();		
			String selectSlotQuery = "select slot_name from pg_replication_slots where slot_name=?";
			ArrayList<Object> selectSlotQueryArgs = new ArrayList<Object>();
			selectSlotQueryArgs.add(slotName);
			resultSet = queryExecuter.exceuteQuery(selectSlotQuery, selectSlotQueryArgs);
			// Checking first avoids calling pg_drop_replication_slot on a slot that does not
			// exist, which PostgreSQL rejects with an error; a message is printed instead.
			if(resultSet.next()) {
				// The slot is dropped by selecting the PostgreSQL function, with the slot name
				// bound as its argument.
				String deleteSlotQuery = "select pg_drop_replication_slot(?)";
				ArrayList<Object> deleteSlotQueryArgs = new ArrayList<Object>();
				deleteSlotQueryArgs.add(slotName);
				queryExecuter.execute(deleteSlotQuery, deleteSlotQueryArgs);
				ConsoleOut.println("Given slot name is deleted. \n");
				log.log(Level.INFO, "Deleted the Slot");
			}else {
				ConsoleOut.println("The given Slot Name is not configured. So provide a valid Slot Name. \n");
			}
		}catch(Exception ex) {
			ConsoleOut.println("Exception While deleting the RO Server Slot");
			log.log(Level.SEVERE, "Exception While deleting the RO Server Slot", ex.getMessage());
			// The exception is rethrown so that main reports it and exits with status 1.
			throw ex;
		}finally {
			if(conn != null) {
				conn.close();
			}
			if(resultSet != null) {
				resultSet.close();
			}
			// The database is stopped and the connection closed even when the lookup or drop
			// failed.
			queryExecuter.stopDBAndCloseConnection();
		}
	}
}

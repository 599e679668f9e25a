/*
 * Command-line tool that removes one read-only server entry, keyed by IPv4 address, from the
 * roinfo table. main checks the argument against a dotted-quad pattern. deleteROIPAddress then
 * sets up a daily replication log and db.home under server.home, opens a standalone connection,
 * and deletes the row only if a select finds it. The process exits 0 after bad or missing input as
 * well as after success, and exits 1 only when deletion throws.
 */
package com.adventnet.passtrix.ro;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.utils.StandAloneQueryExecuter;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.PersistenceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteROServerIP {
	private static Logger log = Logger.getLogger(DeleteROServerIP.class.getName());
	public static void main(String[] args) {
		try {
			if(args!=null && args.length > 0) {
				String roIPAddress = args[0];
				String IPAddressPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
				boolean isFormatOfIPAdd = StandAloneUtils.validateInput(IPAddressPattern, roIPAddress);
				if(isFormatOfIPAdd) {
					deleteROIPAddress(roIPAddress);	
				}else {
					ConsoleOut.println("Enter the valid IP address of the RO server.");
				}
			}else {
				ConsoleOut.println("Enter the IP address of the RO server to be deleted. Example: DeleteROServerIP.sh/bat <RO IP ADDRESS>");
			}
			// Exit code 0 is returned even when the input was rejected; only exceptions reach exit
			// 1.
			System.exit(0);
		}catch(Exception ex) {
			ConsoleOut.println("Exception occurred while deleting RO server IP " + ex.getMessage());
			System.exit(1);
		}
	}

	public static void deleteROIPAddress(String roIPAddress) throws Exception {
		String homeDir = System.getProperty("server.home");
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		String datenewformat = formatter.format(today);
		// The yyMMdd stamp gives one replication log file per day under the logs directory of
		// server.home, and runs on the same day share it.
		String logFileName = "/logs/replication-"+datenewformat+".txt";
		String logFile = homeDir + logFileName;
		PersistenceUtil.initLog(logFile);
		// db.home is set before the connection is initialized below, pointing at the pgsql
		// directory under server.home.
		System.setProperty("db.home", homeDir + "/pgsql");
		Connection conn = null;
		ResultSet resultSet = null;
		StandAloneQueryExecuter queryExecuter = new StandAloneQueryExecuter();
		log.log(Level.INFO, "Going to delete RO Server IP");
		try {
			StandAloneQueryExecuter.initializeDBConnection();		
			ArrayList<Object> selectQueryArgs = new ArrayList<Object>();
			String selectQuery = "select server from roinfo where server=?";
			selectQueryArgs.add(roIPAddress);
			resultSet = queryExecuter.exceuteQuery(selectQuery, selectQueryArgs);
			// The select runs first so that an unknown address produces a message instead of a
			// delete that silently affects no rows.
			if(resultSet.next()) {
				String deleteQuery = "delete from roinfo where server=?";
				ArrayList<Object> args = new ArrayList<Object>();
				args.add(roIPAddress);
				queryExecuter.execute(deleteQuery, args);
				ConsoleOut.println("Given RO Server IP is deleted. \n");
				log.log(Level.INFO, "Deleted the RO Server IP");
			}else {
				ConsoleOut.println("The given RO Server IP is not configured. So provide a valid RO server IP. \n");
			}
		}catch(Exception ex) {
			ConsoleOut.println("Exception While deleting the RO Server IP");
			log.log(Level.SEVERE, "Exception While deleting the RO Server IP", ex.getMessage());
			// The exception is rethrown so that main prints its message and exits with status 1.
			throw ex;
		}finally {
			if(conn != null) {
				conn.close();
			}
			if(resultSet != null) {
				resultSet.close();
			}
			// This runs on success and failure alike, stopping the database and closing the
			// standalone connection.
			queryExecuter.stopDBAndCloseConnection();
		}
	}
}

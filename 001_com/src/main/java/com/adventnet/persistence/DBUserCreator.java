/*
 * Runs as the install and revert step of an update for a bundled PostgreSQL or MySQL server. For
 * PostgreSQL, install moves work off the postgres superuser: it creates extensions, sets a
 * superuser password when none is set, creates the role named by db.username and hands it
 * ownership, and edits pg_hba.conf. It also keeps the superuser password in the DBCredentialsAudit
 * table, and for MySQL it sets a root password when the configured one is blank. Both entry points
 * start the server when it is down and stop it in a finally block only if they started it. Marker
 * files under backUpDir/dbparams, written by install, tell revert which password and role changes
 * to undo.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.crypto.DESUtil;
import com.zoho.mickey.exception.PasswordException;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Invoked during post installation /post update Creates the Custom postgres
 * user.
 *
 */
@Deprecated
public class DBUserCreator implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(DBUserCreator.class.getName());
    /**
     * Set by executeChangeDirPermsScript from OSNAME; an OS name matching none of its checks
     * leaves the previous value, false at first.
     */
    private static boolean isWindows = false;
    /**
     * Read once when the class loads; executeChangeDirPermsScript compares it lower-cased to
     * choose between the .bat and .sh script.
     */
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * Stays empty until loadSystemProperties runs, so getPostgresUserName and getPassword return
     * null before install or revert has loaded conf/system_properties.conf.
     */
    protected Properties systemProperties = new Properties();

    @Override
    public String getErrorMsg() {
        // Fixed text that does not depend on what failed; the cause is only in the log and the
        // printed stack trace.
        return "Error Occured...";
    }

    @Override
    public Object[] getFilesToModify() {
        // No files are declared for modification, which goes with isFilesToBeBackedUp returning
        // false.
        return null;
    }

    /**
     * revoke postgres default user permission
     *
     * @param dbAdapter
     * @param dbProps
     * @throws SQLException
     */
    protected void revokePermission(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        // Works in two passes, first on the database named in the url and then on template1, each
        // on its own connection as the user in dbProps. dropCreatedUser calls this before DROP
        // USER, so that the role named by getPostgresUserName no longer holds these grants.
        LOGGER.info("Going to revoke permissions");
        Connection connection = null;
        Statement stmt = null;
        // The same url is reused for the template1 pass below after its database name is replaced.
        String url = dbProps.getProperty("url");
        try (Connection con = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
            Statement statement = con.createStatement()) {
            DatabaseMetaData dbm = con.getMetaData();
            // The version is built as "major.minor" and parsed as a float, so 14 and 2 give 14.2:
            // at least 10 and below 15, which selects pg_start_backup, pg_stop_backup(boolean,
            // boolean) and also the extra pg_stop_backup() revoke.
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            String backupStartFunction = "pg_start_backup";
            String backupStopFunction  = "pg_stop_backup(boolean, boolean)";
            // From version 15 the backup functions are named pg_backup_start / pg_backup_stop
            if (version >= 15.0F) {
                backupStartFunction = "pg_backup_start";
                backupStopFunction = "pg_backup_stop";
            }
            // Servers below 10 get only the public schema revoke, since the backup and monitor
            // grants are made only for 10 and above elsewhere in this class.
            if (version >= new Float("10")) {
                LOGGER.info("Going to revoke permission for incremental backup and monitoring purpose.");
                statement.execute("REVOKE EXECUTE ON FUNCTION " + backupStopFunction + " FROM " + getPostgresUserName());
                statement.execute("REVOKE EXECUTE ON FUNCTION " + backupStartFunction + " FROM " + getPostgresUserName());
                statement.execute("REVOKE EXECUTE ON FUNCTION pg_switch_wal() FROM " + getPostgresUserName());
                statement.execute("REVOKE pg_monitor FROM " + getPostgresUserName());
                if (version < 15.0F) {
                    statement.execute("REVOKE EXECUTE ON FUNCTION pg_stop_backup() FROM " + getPostgresUserName());
                }
                LOGGER.info("Permission for incremental backup and monitoring purpose has been revoked successfully.");
            }
            // The public schema revoke runs for every version, after the version-specific revokes.
            statement.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
            LOGGER.info("revoked permission from default database.");
        }

        // Now need to Revoke default postgres user permission from template1 database.
        Map urlProps = dbAdapter.splitConnectionURL(url);
        String database = (String) urlProps.get("DBName");
        url = url.replaceAll(database, "template1");
        try {
            connection = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = connection.createStatement();
            DatabaseMetaData dbm = connection.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            // From version 15 the backup functions are named pg_backup_start / pg_backup_stop
            String backupStartFunction = "pg_start_backup";
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            if (version >= 15.0F) {
                backupStartFunction = "pg_backup_start";
                backupStopFunction = "pg_backup_stop";
            }
            // In the template1 pass the schema revoke runs first, and on older servers it is the
            // only statement.
            if (version >= new Float("10")) {
                stmt.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStopFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStartFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION pg_switch_wal() FROM " + getPostgresUserName());
                stmt.execute("REVOKE pg_monitor FROM " + getPostgresUserName());
                if (version < 15.0F) {
                    stmt.execute("REVOKE EXECUTE ON FUNCTION pg_stop_backup() FROM " + getPostgresUserName());
                }
            } else {
                stmt.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
            }
            LOGGER.info("Revoked all permissions!!");
        } finally {
            // Closed by hand because this pass does not use try-with-resources; the statement is
            // closed before its connection.
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Adds one DBCredentialsAudit row for username 'postgres', holding the given password
     * encrypted by a database expression and the current time. It creates the table first when the
     * table is missing.
     */
    private void addSuperUserPasswordEntryInAuditTable (DBAdapter dbAdapter, Properties dbProps, String superUserPassword) throws Exception {
        // Checked before any connection is opened, so a blank password leaves the database
        // untouched.
        if (superUserPassword == null || superUserPassword.isEmpty()) {
            throw new IllegalArgumentException("Super user password cannot be null or empty.");
        }
        try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
            // RelationalAPI must be initialised from server.home/conf before the createTable call
            // below can use it.
            PersistenceInitializer.initializeRelationalAPI(Paths.get(System.getProperty("server.home", "."), "conf").toString());
            File advPerJar = Paths.get(System.getProperty("server.home", "."), "lib", "AdvPersistence.jar").toFile();
            String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            // The table definition is read from meta-dd.xml inside lib/AdvPersistence.jar through
            // a jar: URL of the form jar:file:<canonical jar path>!/<entry>.
            String metaDDURLPath = "jar:file:" + advPerJar.getCanonicalPath() + "!/" + metaDDEntry;
            URL metaDDURL = new URL(metaDDURLPath);
            DataDictionary dataDictionary = ElementTransformer.getDataDictionary(metaDDURL);
            // The table is created only when absent, so running again reuses the existing table
            // and adds another row.
            if (!dbAdapter.isTablePresentInDB(connection, null, "DBCredentialsAudit")) {
                LOGGER.info("Going to create 'DBCredentialsAudit' table in database.");
                RelationalAPI.getInstance().createTable(dataDictionary.getTableDefinitionByName("DBCredentialsAudit"), null);
                LOGGER.info("Table created successfully in database.");
            }
            // The column needs its definition from the data dictionary so the SQL generator can
            // choose the database-specific encryption expression for it.
            ColumnDefinition colDef = dataDictionary.getTableDefinitionByName("DBCredentialsAudit").getColumnDefinitionByName("PASSWORD");
            Column col = new Column("DBCredentialsAudit", "PASSWORD");
            col.setDefinition(colDef);
            String decryptedSUPassword = "";
            try {
                // A value that DESUtil cannot decrypt throws IllegalArgumentException and is then
                // taken as already plain text.
                decryptedSUPassword = DESUtil.decrypt(superUserPassword);
            } catch (IllegalArgumentException e) {
                decryptedSUPassword = superUserPassword;
            }
            // Single quotes are doubled to keep the password a single SQL literal, so ab'c becomes
            // 'ab''c' before being wrapped in the encryption expression.
            String encryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificEncryptionString(col, "'" + decryptedSUPassword.replace("'", "''") + "'");
            String sql =    "INSERT INTO " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") +
                            " ( " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") +
                            " , " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") +
                            " , " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("LAST_MODIFIED_TIME") + " )  VALUES" +
                            "(" + "'postgres', " + encryptColSQl + " ,'" + new Timestamp(System.currentTimeMillis()) + "')";
            LOGGER.info("Going to add entry in DBCredentialsAudit ");
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
                LOGGER.info("Added entry in DBCredentialsAudit");
            }
        }
    }

    /**
     * Used only when the configured user is not postgres. If that user is a superuser on a server
     * of version 10 or later, it gets the monitor, backup and public schema rights and is then
     * altered into a non-superuser.
     */
    private void checkForNormalUser(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        boolean isSuperUser  = false;
        boolean isPgVerGrt10 = false;
        String userName = dbProps.getProperty("username");
        // The postgres account itself is never demoted.
        if (!userName.equals("postgres")) {
            try(Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), userName, dbProps.getProperty("password"))) {
                DatabaseMetaData dbm = connection.getMetaData();
                Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
                // "pg_monitor" permission is provided from PG version 10
                if (version >= new Float("10")) {
                    isPgVerGrt10 = true;
                    LOGGER.log(Level.INFO, "postgres version is {0}", version);
                }
                // The role name is quoted as a literal with doubled single quotes; when pg_roles
                // has no matching row, isSuperUser stays false and nothing changes.
                try (Statement stmt2 = connection.createStatement();
                    ResultSet rs = stmt2.executeQuery("SELECT rolsuper FROM pg_roles WHERE rolname = '" + userName.replace("'", "''") + "'"))
                {
                    while (rs.next()) {
                        isSuperUser = rs.getBoolean(1);
                        LOGGER.log(Level.INFO, "is super user: {0}", isSuperUser);
                    }
                }
                // Both conditions are needed: below version 10 there is no pg_monitor role, so the
                // grants are skipped.
                if (isSuperUser && isPgVerGrt10) {
                    // From version 15 the backup functions are named pg_backup_start / pg_backup_stop
                    String backupStartFunction = "pg_start_backup";
                    String backupStopFunction  = "pg_stop_backup(boolean, boolean)";
                    if (version >= 15.0F) {
                        backupStartFunction = "pg_backup_start";
                        backupStopFunction = "pg_backup_stop";
                    }
                    // The statements run on the user's own connection, so the grants come before
                    // the ALTER while the role is still a superuser; once it is NOSUPERUSER
                    // NOCREATEROLE it could not grant them to itself.
                    LOGGER.log(Level.INFO, "Going to change {0} from super user to normal user.", userName);
                    try(Statement temp = connection.createStatement()){
                        temp.execute("GRANT pg_monitor TO " + userName);
                        temp.execute("GRANT EXECUTE ON FUNCTION " + backupStartFunction + " TO " + userName);
                        temp.execute("GRANT EXECUTE ON FUNCTION " + backupStopFunction + " TO " + userName);
                        temp.execute("GRANT ALL ON SCHEMA public TO " + userName);
                        if(version < 15.0F) {
                            temp.execute("GRANT EXECUTE ON FUNCTION pg_stop_backup() TO \"" + userName + "\"");
                        }
                        // The role keeps CREATEDB, LOGIN and REPLICATION and loses superuser and
                        // role creation.
                        temp.execute("ALTER USER " + userName + " CREATEDB NOCREATEROLE LOGIN REPLICATION NOSUPERUSER");
                        LOGGER.log(Level.INFO, "super user {0} has been successfully altered to normal user.", userName);
                    }
                }
            }
        }
    }

    /**
     * Creates extensions in two steps, SetupPostgresDB.createExtensions and then the adapter's own
     * check on a fresh connection. The cast means it may only be called with a PostgresDBAdapter,
     * which holds because install calls it only in the postgres branch.
     */
    private void createExtensionInPostgres(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        LOGGER.info("Going to create extension.");
        SetupPostgresDB setupDB = new SetupPostgresDB();
        setupDB.createExtensions(dbAdapter, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try (Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
            ((PostgresDBAdapter) dbAdapter).checkAndCreatePostgresExtensions(conn);
        }
    }

    /**
     * Replaces an encrypted password in dbProps with its plain text, but only when dbProps still
     * holds exactly the value stored in the database params file. For example, when the file holds
     * X, X decrypts to P and dbProps holds X, dbProps ends up with P.
     */
    protected void checkForDESEncryptedPassword(Properties dbProps) throws Exception {
        File file = new File(PersistenceInitializer.getDBParamsFilePath());
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            properties.load(fis);
            String passwordInActualForm = properties.getProperty("password");
            // A missing or blank password in the file leaves dbProps unchanged.
            if (passwordInActualForm != null && !passwordInActualForm.trim().isEmpty()) {
                String passwordAfterDecrypt = null;
                try {
                    passwordAfterDecrypt = DESUtil.decrypt(passwordInActualForm);
                } catch(IllegalArgumentException iae) {
                    passwordAfterDecrypt = passwordInActualForm;
                }
                // Equal strings mean the stored value was already plain; the second test leaves
                // alone a dbProps password that came from elsewhere.
                if (!passwordInActualForm.equals(passwordAfterDecrypt) && dbProps.getProperty("password").equals(passwordInActualForm)) {
                    LOGGER.info("Setting the plain text password in db properties");
                    dbProps.setProperty("password", passwordAfterDecrypt);
                }
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }


    @Override
    public int install(Properties properties) {
        try {
            // With an HA processor configured, nothing is changed and the step reports success.
            if (isHAorDBHAEnabled("HA")) {
                return 1;
            }
            try {
                UpdateManagerUtil.init(properties);
                // systemProperties must be loaded here, since the user name and passwords used
                // below come from it.
                loadSystemProperties();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE , null , ex);
                return 9;
            }
            // Runs before the persistence configuration is loaded and before the params file
            // password is decrypted below.
            UpdateManagerUtil.handleEncryptionAlgorithm();
            PersistenceInitializer.loadPersistenceConfigurations();
            if (!PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && !PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                LOGGER.info("Since the database type is not postgres / mysql, super user updation will not happen!!");
                return 1;
            }
            // StartDBServer must be exactly "true"; any other value means the server is not one
            // this product starts, so no change is made.
            if (!PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
                LOGGER.info("Database is not a bundled one as StartDBServer is false. Hence ignoring!!");
                return 1;
            }
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            // Decrypting must happen before the merge below, because checkForDESEncryptedPassword
            // compares dbProps against the raw value in the params file.
            checkForDESEncryptedPassword(dbProps);
            // The database-specific configuration properties are added on top and replace any keys
            // of the same name.
            dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
            Properties clonedProps = new Properties();
            // The adapter gets its own copy, so changes it makes to its properties do not reach
            // dbProps, which later steps use for their connections.
            clonedProps.putAll(dbProps); //DBAdapter may change the given properties.
            DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(clonedProps);
            dbAdapter.initialize(clonedProps);
			// The adapter's properties supply the parsed Server and Port for the server status
			// checks below.
			Properties dbAdapterProps = dbAdapter.getDBProps();
            boolean isDBServerRunning = false;
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                Class.forName("org.postgresql.Driver");
                // The server home is db.home when set, otherwise server.home/pgsql; if that folder
                // is missing, nothing is changed.
                File pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
                if (!pg_Home.exists()) { // ignore updating user.
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                isDBServerRunning = ((DefaultPostgresDBInitializer) dbAdapter.getDBInitializer()).checkServerStatus(dbAdapterProps.getProperty("Server"), (Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("username"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    // A failed start throws, the outer catch turns it into 9, and no user work is
                    // attempted.
                    boolean serverStarted = startDBServer(dbAdapter , dbProps);
                    if (!serverStarted) { //db server is not started halt.
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                // The finally block stops the server only if this method started it, and it runs
                // on the early return below as well.
                try {
                    // Connecting as postgres means the custom role has not been created yet. The
                    // order matters: extensions first, then the superuser password (which updates
                    // dbProps), then the role creation that uses those credentials, and then
                    // pg_hba.conf.
                    if (dbProps.getProperty("username").equals("postgres")) {
                        if (!dbAdapter.isBundledDB()) { // ignore updating user.
                            LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                            return 1;
                        }
                        createExtensionInPostgres(dbAdapter, dbProps);
                        changePasswordForPostgresSuperUser(dbAdapter, dbProps);
                        createUserForPostgres(dbAdapter, dbProps);
                        modifyPGHbaConf(dbAdapter, dbProps); //update pg_hba.conf it is always required?, we have not done a check here.
                        //add entry in audit table for super user if the backed up params were for the postgres user
                        File backUpdbParamsFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "database_params.conf").toFile();
                        if (backUpdbParamsFile.exists()) {
                            Properties backupParams = PersistenceInitializer.getDBProps(backUpdbParamsFile.getAbsolutePath());
                            if (backupParams.getProperty("username").equals("postgres")) {
                                addSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, dbProps.getProperty("password"));
                            }
                        }
                    } else { //custom user case, check the audit entry and alter the user to a normal user.
                        checkForAuditEntry(dbAdapter, dbProps);
                        checkForNormalUser(dbAdapter, dbProps);
                    }
                } finally {
                    if (!isDBServerRunning) {
                        stopDBServer (dbAdapter , dbProps );
                    }
                }

            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                Class.forName("org.gjt.mm.mysql.Driver");
                String pwd = dbProps.getProperty("password");
                // MySQL is handled only for root with a blank password; any other account falls
                // through to return 1 with no change.
                if (dbProps.getProperty("username").equals("root") && (pwd == null || pwd.trim().length() == 0)) {
                    File mysql_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "mysql").toString())).toFile();
                    if (!mysql_Home.exists()) { // ignore updating user.
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    // The status check uses the adapter's parsed Port and Server, while a start,
                    // when needed, goes through startDBServer with dbProps.
                    isDBServerRunning = ((MySqlDBInitializer) dbAdapter.getDBInitializer()).isServerStarted((Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("Server"));
                    if (!isDBServerRunning) {
                        LOGGER.info("DB server is not running. Hence going to start.");
                        boolean serverStarted = startDBServer(dbAdapter , dbProps);
                        if (!serverStarted) { //db server is not started halt.
                            throw new Exception("DB Server has failed to start!!");
                        }
                    }
                    try {
                        if (!dbAdapter.isBundledDB()) { // ignore updating user.
                            LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                            return 1;
                        }
                        changePasswordForMysqlSuperUser(dbAdapter, dbProps);
                    } finally {
                        if (!isDBServerRunning) {
                            stopDBServer (dbAdapter , dbProps );
                        }
                    }
                }
            }
            // Also reached when the MySQL conditions are not met, so skipped work is reported as
            // success.
            return 1;

        } catch (Throwable e) {
            e.printStackTrace();
            return 9;
        }

    }

    /**
     * For a custom user, makes sure DBCredentialsAudit holds the superuser password that currently
     * works. It updates the stored value when it differs and adds a row when none exists.
     */
    private void checkForAuditEntry(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
        selectQuery.addSelectColumn(Column.getColumn("DBCredentialsAudit", "USERNAME"));
        selectQuery.addSelectColumn(Column.getColumn("DBCredentialsAudit", "PASSWORD"));
        // Only rows for username 'postgres' are looked at; the SELECT text comes from the
        // adapter's SQL generator.
        Criteria criteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL, true);
        selectQuery.setCriteria(criteria);
        String selectSQL = dbAdapter.getSQLGenerator().getSQLForSelect(selectQuery);
        boolean isPresent = false;
        try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
            // When the table itself is missing, isPresent stays false and the add path below
            // creates the table.
            if (dbAdapter.isTablePresentInDB(connection, null, "DBCredentialsAudit")) {
                try (Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(selectSQL))
                {
                    if (resultSet.next()) {
                        isPresent = true;
                    }
                }
            }
        }
        String[] uuids = null;
        String superUserPassword;
        if (isPresent) {
            LOGGER.log(Level.INFO, "DBCredentialsAudit entry already present in database.");
            // Find the password that currently works for postgres and update the audit entry if it differs.
            uuids = PostgresUtil.getDefaultPostgresPasswords();
            String passwordInDB = getEntryFromAuditTable(dbAdapter, dbProps);
            // The candidates are passed in order: the stored audit value, db.password.postgres
            // from system properties, and the two values from getDefaultPostgresPasswords. The
            // result is taken as the password to record.
            superUserPassword = PostgresUtil.getMatchingDBPassword("postgres", dbProps.getProperty("url"), passwordInDB, getPassword("postgres"), uuids[0], uuids[1]);
            // The row is rewritten only when the working password differs from the stored one.
            if (!superUserPassword.equals(passwordInDB)) {
                updateSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, superUserPassword);
            }
        } else {
            uuids = PostgresUtil.getDefaultPostgresPasswords();
            // The same lookup runs without a stored value, and the result becomes a new row.
            superUserPassword = PostgresUtil.getMatchingDBPassword("postgres", dbProps.getProperty("url"), getPassword("postgres"), uuids[0], uuids[1]);
            addSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, superUserPassword);
        }
    }

    /**
     * Returns the decrypted password of the first 'postgres' row of DBCredentialsAudit, or null
     * when there is no such row.
     */
    private String getEntryFromAuditTable(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        Column col = new Column("DBCredentialsAudit", "PASSWORD");
        // The definition is built by hand with type SCHAR, so the SQL generator wraps the column
        // in its decryption expression without loading the data dictionary.
        ColumnDefinition colDef = new ColumnDefinition();
        colDef.setColumnName("PASSWORD");
        colDef.setDataType("SCHAR");
        col.setDefinition(colDef);
        try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            Statement stmt = connection.createStatement())
        {
            // The decryption expression is applied to the database-specific PASSWORD column name,
            // so the query returns plain text.
            String decryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(col, dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
            String selectSQL =  "SELECT  " + decryptColSQl + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") +
                                " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = " + "'postgres'";
            try (ResultSet rs = stmt.executeQuery(selectSQL)) {
                if (!rs.next()) {
                    return null;
                }
                LOGGER.info("Password exists in Credential table.");
                return rs.getString(1);
            }
        }
    }
    /**
     * Rewrites the password and LAST_MODIFIED_TIME of every 'postgres' row in DBCredentialsAudit,
     * encrypting the value through the same SCHAR definition used when reading.
     */
    private void updateSuperUserPasswordEntryInAuditTable(DBAdapter dbAdapter, Properties dbProps, String superUserPassword) throws SQLException {
        Column col = new Column("DBCredentialsAudit", "PASSWORD");
        ColumnDefinition colDef = new ColumnDefinition();
        colDef.setColumnName("PASSWORD");
        colDef.setDataType("SCHAR");
        col.setDefinition(colDef);
        try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            Statement stmt = connection.createStatement())
        {
            // Single quotes are doubled so the password stays one SQL literal inside the
            // encryption expression.
            String encryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificEncryptionString(col, "'" + superUserPassword.replace("'", "''") + "'");
            String updatesql =  "UPDATE " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") +
                                " SET " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = " + encryptColSQl +
                                " , " + "LAST_MODIFIED_TIME" + " = " + "'" + new Timestamp(System.currentTimeMillis()) + "'" +
                                " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = " + "'postgres'";
            // If no row matches, executeUpdate changes nothing and no error is raised.
            stmt.executeUpdate(updatesql);
            LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
        }
    }

    /**
     * Sets a password for the mysql super user when none is set.
     *
     * @param dbAdapter
     * @param dbProps
     * @throws PasswordException
     * @throws PersistenceException
     * @throws IOException
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    private void changePasswordForMysqlSuperUser(DBAdapter dbAdapter, Properties dbProps) throws PasswordException, PersistenceException, IOException, SQLException, ClassNotFoundException {
        // A non-blank password means one is already set, and the method only logs.
        String pwd = dbProps.getProperty("password");
        if (pwd == null || pwd.trim().isEmpty()) {
            String userName = dbProps.getProperty("username");
            // db.password.<user> must be non-empty even when gen.db.password replaces it below,
            // because the check runs before the generation.
            String newPassword = getPassword(userName);

            if (StringUtils.isEmpty(newPassword)) {
                throw new IllegalArgumentException("Database Password cannot be null / empty!!");
            }

            // gen.db.password defaults to "true" when absent, so a random password is used unless
            // the property is set to something else.
            if ( (systemProperties.getProperty("gen.db.password", "true").equals("true")) ) {
                LOGGER.info("Since 'gen.db.password' property is enabled," + " password will be randomly generated!!.");
                newPassword = PersistenceUtil.generateRandomPassword();
            }

            // The encrypted form is what goes into database_params.conf; the plain form is what
            // the server receives.
            String encryptedPassword = PersistenceUtil.getDBPasswordProvider("mysql").getEncryptedPassword(newPassword);
            //backup database_params.conf
            String backUpDir = System.getProperty("backUpDir");
            File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
            // conf/database_params.conf is copied to the backup folder before anything changes, so
            // revert can restore the blank-password params.
            FileUtils.copyFile(Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0}", backUpdbParamsFile.getAbsolutePath());
            try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
                // The password is changed on a connection opened with the old blank password. Only
                // on success are the conf file, dbProps and the PasswordSetForSuperUser marker
                // updated; resetPassword checks that marker during revert.
                if (dbAdapter.changePassword(dbProps.getProperty("username"), dbProps.getProperty("password"), newPassword, connection)) {
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    dbProps.setProperty("password", newPassword);
                    File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
                    if (touchFile.createNewFile()) {
                        LOGGER.info("Touch file for setting the password for super user has been created.");
                    }
                }
            }
            return;
        }
        LOGGER.info("Already password has been set for super user. Hence ignorning change password!!");
    }

    /**
     * change super user password.
     *
     * @param dbAdapter
     * @param dbProps
     * @throws PasswordException
     * @throws PersistenceException
     * @throws IOException
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    private void changePasswordForPostgresSuperUser(DBAdapter dbAdapter, Properties dbProps) throws PasswordException, PersistenceException, IOException, SQLException, ClassNotFoundException {
        // The username here is postgres, since install calls this only in that branch, so
        // db.password.postgres must be set even when the superuser already has a password.
        String newPassword = getPassword(dbProps.getProperty("username"));
        if (newPassword == null || newPassword.trim().isEmpty()) {
            throw new IllegalArgumentException("Database Password cannot be null / empty!!");
        }

        boolean isPasswordToBeChanged = false;
        try(Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
            try (Statement stmt = connection.createStatement()) {
                ResultSet rs = null;
                try {
                    //check if password is already set.
                    rs = stmt.executeQuery("SELECT * FROM pg_shadow WHERE usename='postgres' AND passwd is null");
                    // Any row means the superuser has no password, so a password is set.
                    while (rs.next()) {
                        isPasswordToBeChanged = true;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            }

            // Unlike the MySQL path, gen.db.password is not consulted here, so the configured
            // password is used as it is.
            if (isPasswordToBeChanged) {
                String encryptedPassword = PersistenceUtil.getDBPasswordProvider("postgres").getEncryptedPassword(newPassword);
                LOGGER.info("Going to change database password for super user!!");
                //backup database_params.conf
                String backUpDir = System.getProperty("backUpDir");
                File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
                // The params file is backed up before the password changes; createUserForPostgres
                // later keeps this copy, since it copies only when no backup exists.
                FileUtils.copyFile(Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
                LOGGER.log(Level.INFO, "database_params.conf is copied to {0}", backUpdbParamsFile.getAbsolutePath());
                //change password.
                if (dbAdapter.changePassword(dbProps.getProperty("username"), dbProps.getProperty("password"), newPassword, connection)) {
                    //update conf file.
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    dbProps.setProperty("password", newPassword);
                    File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
                    if (touchFile.createNewFile()) {
                        LOGGER.info("Touch file for setting the password for super user has been created.");
                    }
                }
				// Returns inside the try, so the connection is still closed and the message below
				// is skipped.
				return;
            }
            LOGGER.info("Already password has been set for super user. Hence ignorning change password!!");
        }

    }

    /**
     * Every postgres grant, revoke, role creation, drop and server start or stop uses this value:
     * db.username of conf/system_properties.conf, the product's own role.
     */
    protected String getPostgresUserName() {
        return systemProperties.getProperty("db.username");
    }

    /**
     * Supplies the passwords for postgres, root and the custom role: db.password.<user> of
     * conf/system_properties.conf. A missing one is null, which the callers reject as empty.
     */
    protected String getPassword(String userName) {
        return systemProperties.getProperty("db.password." + userName);
    }

    /**
     * Update pg_hba.conf to use md5 authentication mechanism.
     *
     * @param dbAdapter
     * @param dbProps
     */
    protected void modifyPGHbaConf(DBAdapter dbAdapter, Properties dbProps) throws IOException {
        //create backup for pg_hba.conf
        String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home","."), "pgsql").toString());
        // The data folder is db.home/data, or server.home/pgsql/data when db.home is unset, and
        // the current pg_hba.conf is copied to backUpDir/dbparams first so revertPgHbaConf can
        // restore it.
        String confFileWithPath = Paths.get(dbhome, "data", "pg_hba.conf").toString();
        String backUpDir = System.getProperty("backUpDir");
        File backUppgHbaFile = Paths.get(backUpDir, "dbparams", "pg_hba.conf").toFile();
        FileUtils.copyFile(new File(confFileWithPath), backUppgHbaFile);
        LOGGER.log(Level.INFO, "pg_hba.conf is copied to {0}", backUppgHbaFile.getAbsolutePath());
        Properties dbAdapterProps = dbAdapter.getDBProps();
        dbAdapterProps.getProperty("username");
        // The auth mode comes from db.default.authmode in the adapter properties and defaults to
        // md5; it is used only for the Unix socket change.
        String authMode = dbAdapterProps.getProperty("db.default.authmode", "md5");
        // Both the host trust revoke and the socket change run only when OSCheckUtil.getOS()
        // returns 1.
        if (OSCheckUtil.getOS() == 1) {
            PostgresConfUtil.revokeAccessForHost("", "all", true, "trust");
        }
        if ( OSCheckUtil.getOS() == 1) {
            PostgresConfUtil.changeAuthModeForUnixSocket(authMode,true);
        }
        // After those edits, every remaining trust record whose user field is "all", in any letter
        // case, is switched to md5 whatever authMode says.
        List<Properties> list = PostgresConfUtil.getAllTrustModeRecords();
        for (Properties prop : list) {
            if ("all".equalsIgnoreCase((String) prop.get(PostgresConfUtil.HBAFields.USER))) {
                PostgresConfUtil.changeAuthModeToMD5(prop);
            }
        }
    }

    /**
     * Runs the given sql, which generates ownership sqls, and executes the generated sqls.
     *
     * @param sql
     * @param userName
     * @param dbProps
     * @throws SQLException
     */
    private void changeOwner(String sql, String userName, Properties dbProps) throws SQLException {
        // Runs in two phases on separate connections: the first collects the text of each row's
        // first column, and the second runs each text as a statement in query order. A failing
        // statement stops the rest, and the statements that already ran stay applied.
        Connection connection = null;
        Statement stmt = null;
        List<String> sqls = new ArrayList();
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            LOGGER.info("Going to get alter ownership sqls");
            stmt = connection.createStatement();
            ResultSet rs = null;
            try {
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    sqls.add(rs.getString(1));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        // The first connection is fully closed before this one opens, and the same local variables
        // are reused.
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = connection.createStatement();
            for (String modifySQL : sqls) {
                LOGGER.log(Level.INFO, "Going to execute ownership sql: {0}", modifySQL);
                stmt.execute(modifySQL);
            }
            LOGGER.info("Ownership has changed successfully!!");
            
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * change ownership of default postgres db and tables / views / sequences to
     * new user.
     *
     * @param dbAdapter
     * @param dbProps
     * @throws Exception
     */
    protected void changeOwnershipForUser(DBAdapter dbAdapter, Properties dbProps, String userName) throws Exception {
        // construct ALTER sql to change the ownership to the new user
        String sql = "SELECT 'ALTER TABLE '|| schemaname || '.' || tablename "
                + "||' OWNER TO " + userName + ";'"
                + " FROM pg_tables WHERE NOT schemaname IN "
                + "('pg_catalog', 'information_schema')" + " ORDER BY schemaname, "
                + "tablename;";
        // Each row becomes a statement such as "ALTER TABLE public.orders OWNER TO appuser;" for
        // table public.orders and user appuser.
        changeOwner(sql, userName, dbProps);
        sql = "SELECT 'ALTER VIEW '|| table_schema || '.' || table_name "
                + "||' OWNER TO " + userName + ";' "
                + "FROM information_schema.views WHERE NOT table_schema IN "
                + "('pg_catalog', 'information_schema')"
                + " ORDER BY table_schema, table_name;";
        changeOwner(sql, userName, dbProps);        
        sql = "SELECT 'ALTER SEQUENCE '|| sequence_schema || '.' || sequence_name "
                + "||' OWNER TO " + userName + ";' "
                + "FROM information_schema.sequences"
                + " WHERE NOT sequence_schema IN "
                + "('pg_catalog', 'information_schema') "
                + "ORDER BY sequence_schema, sequence_name";
        changeOwner(sql, userName, dbProps);
        // relkind 'm' selects materialized views; oid::regclass::text gives a name that resolves
        // from the current search path, and pg_class is not filtered by schema here.
        sql = "SELECT 'ALTER TABLE '|| oid::regclass::text " 
                + "||' OWNER TO " + userName + ";' "
                + "FROM pg_class WHERE relkind = 'm' "
                + "ORDER BY oid;";
        changeOwner(sql, userName, dbProps);
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        // The database name comes from the url, and below it is quoted while the role name is not.
        String dbName = (String) properties.get("DBName");
        LOGGER.log(Level.INFO, "Going to change the ownership of the database {0}", dbName);
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = connection.createStatement();
            stmt.execute("ALTER DATABASE " + "\"" + dbName + "\" OWNER TO " + userName);
            LOGGER.info("Ownership of the database has changed successfully!!");
            DatabaseMetaData dbm = connection.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            // The grants match the rights removed by revokePermission, with the same version
            // split: 10 to below 15 uses the old function names plus pg_stop_backup(), and 15 and
            // later uses pg_backup_start and pg_backup_stop.
            if (version >= new Float("10")) {
                // From version 15 the backup functions are named pg_backup_start / pg_backup_stop
                String backupStartFunction = "pg_start_backup";
                String backupStopFunction = "pg_stop_backup(boolean, boolean)";
                if (version >= 15.0F) {
                    backupStartFunction = "pg_backup_start";
                    backupStopFunction = "pg_backup_stop";
                }
                LOGGER.info("Going to grant permission for incremental backup.");
                stmt.execute("GRANT pg_monitor TO " + userName);
                stmt.execute("GRANT EXECUTE ON FUNCTION " + backupStartFunction + " TO " + userName);
                stmt.execute("GRANT EXECUTE ON FUNCTION " + backupStopFunction + " TO " + userName);
                if(version < 15.0F){
                    stmt.execute("GRANT EXECUTE ON FUNCTION pg_stop_backup() TO \"" + userName + "\"");
                }
                LOGGER.info("Permission for incremental backup has been given successfully!!");
            }
            LOGGER.info("Going to grant permission for current database.");
            stmt.execute("GRANT ALL ON SCHEMA public TO " + userName);
            LOGGER.info("Permission has been granted.");
            
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * A missing conf/system_properties.conf is not an error; systemProperties then stays as it
     * was, and later lookups of db.username or db.password.* return null. Loading again adds to
     * the same Properties and overwrites keys of the same name.
     */
    private void loadSystemProperties() throws FileNotFoundException, IOException {
        Path sysPropsFilePath = Paths.get(System.getProperty("server.home","."), "conf", "system_properties.conf");
        FileInputStream fis = null;
        try {
            if ( sysPropsFilePath.toFile().exists() ) {
                fis = new FileInputStream(sysPropsFilePath.toFile());
                systemProperties.load(fis);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Creates the custom postgres user and writes its credentials to database_params.conf.
     *
     * @param dbAdapter
     * @param dbProps
     * @throws Exception
     */
    protected void createUserForPostgres(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        // A null or empty db.username stops the method before anything is created.
        String userName = getPostgresUserName();
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Database username cannot be null / empty!!");
        }

        // The role's password is looked up as db.password.<role>, so db.username=appuser reads
        // db.password.appuser.
        String password = getPassword(userName);
        if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Database Password cannot be null / empty!!");
        }

        // A random password replaces the configured one only when gen.db.password is "true" or
        // absent and the password equals the user name; appuser with password appuser gets a
        // random one, while appuser with secret keeps secret.
        if ( (systemProperties.getProperty("gen.db.password", "true").equals("true")) &&
             (password.equals(userName)) )
        {
            LOGGER.info("Since 'gen.db.password' property is enabled," + " password will be randomly generated!!.");
            password = PersistenceUtil.generateRandomPassword();
        }

        String encryptedPassword = PersistenceUtil.getDBPasswordProvider("postgres").getEncryptedPassword(password);
        String dbUserCreatorClassName = null;
        // The postgres configuration may name a CreateDBUser class under dbusercreator; without it
        // CreatePostgresDBUser is used.
        Properties postgresProps = PersistenceInitializer.getConfigurationProps("postgres");
        if (postgresProps != null) {
            dbUserCreatorClassName = postgresProps.getProperty("dbusercreator");
        }

        if (dbUserCreatorClassName == null) {
            dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
        }

        // The class is loaded through the thread's context class loader and needs a public
        // no-argument constructor.
        CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
        // The role is created with the current superuser credentials from dbProps, which
        // changePasswordForPostgresSuperUser may have just updated.
        createDBUser.createUser(dbAdapter, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"), userName, password, "default");
        // Ownership moves to the new role before the params file is switched to it, while dbProps
        // still holds the superuser credentials.
        changeOwnershipForUser(dbAdapter, dbProps, userName);
        //update database_params.conf file.
        String backUpDir = System.getProperty("backUpDir");
        File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
        // An existing backup is kept, so a copy taken earlier in the same install, before the
        // password change, is not overwritten.
        if( !backUpdbParamsFile.exists() ) {
            FileUtils.copyFile(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0}", backUpdbParamsFile.getAbsolutePath());
        } else {
            LOGGER.info("already datbase_params.conf is in backup directory.");
        }
        // The user name and the encrypted password are written separately into
        // database_params.conf.
        PersistenceUtil.updateUserNameInDBConf(userName);
        LOGGER.info("New user name has been written to database_params.conf");
        PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
        LOGGER.info("Password has been written to database_params.conf");
        //create a dummy file to identify new user is created.
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if (touchFile.createNewFile()) {
            LOGGER.info("Touch file for postgres user creation has been created.");
        }
        Properties dbAdapterProps = dbAdapter.getDBProps();
        dbAdapterProps.setProperty("username", userName);
        dbAdapterProps.setProperty("password", password);
        LOGGER.info("Going reload the db adapter properties.");
        // Reinitialising the adapter with the new role's credentials makes later calls through
        // dbAdapter use that role, while dbProps keeps the superuser credentials for the remaining
        // install steps.
        dbAdapter.initialize(dbAdapterProps);
        LOGGER.info("DBAdapter properties has been reloaded.");
    }

    /**
     * Host and port come from the dbProps url. For PostgreSQL the user is db.username from system
     * properties, for MySQL the user in dbProps, and the password is always the one in dbProps.
     * Returns whatever the adapter's initializer reports.
     */
    private boolean startDBServer (DBAdapter dbAdapter, Properties dbProps ) throws Exception {
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        String host = (String) properties.get("Server");
        Integer port = (Integer) properties.get("Port");
        String dbType = PersistenceInitializer.getConfigurationValue("DBName");
        String userName = null;
        if (dbType.equals("postgres")) {
            userName = getPostgresUserName();
        } else {
            userName = dbProps.getProperty("username");
        }
        return dbAdapter.getDBInitializer().startDBServer(port, host,userName, dbProps.getProperty("password"));
    }

    /**
     * Resolves host, port and user the same way as startDBServer, so a server started by one can
     * be stopped by the other with the same arguments.
     */
    private void stopDBServer (DBAdapter dbAdapter, Properties dbProps ) throws Exception {
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        String host = (String) properties.get("Server");
        Integer port = (Integer) properties.get("Port");
        String dbType = PersistenceInitializer.getConfigurationValue("DBName");
        String userName = null;
        if (dbType.equals("postgres")) {
            userName = getPostgresUserName();
        } else {
            userName = dbProps.getProperty("username");
        }
        dbAdapter.getDBInitializer().stopDBServer(port , host, userName ,dbProps.getProperty("password"));
    }



    @Override
    public boolean isFilesToBeBackedUp() {
        // The update tool is told not to back up files for this step; the methods here copy what
        // they need into backUpDir/dbparams.
        return false;
    }

    /**
     * Runs only when the CreatedPostgresUser marker exists, and copies the server's data/pg_log
     * folder into logs/pguserchangelogs_ followed by a 14-digit yyyyMMddHHmmss suffix under
     * server.home.
     */
    private void backUpPgLogs() throws IOException {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if ( touchFile.exists() ) {
            String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            File logsBackupFolder = Paths.get(System.getProperty("server.home", "."), "logs","pguserchangelogs_" + suffix).toFile();
            // mkdirs also creates a missing logs folder, so the copy below has a destination.
            logsBackupFolder.mkdirs();
            File pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home", "."), "pgsql").toString())).toFile();
            File pgLogs = Paths.get(pg_Home.getAbsolutePath(), "data" ,"pg_log").toFile();
            if (pgLogs.exists()) {
                copyDirectory(pgLogs, new File(logsBackupFolder, "pg_log"));
            }
        }
    }

    /**
     * Copies a file or a whole tree by recursion, creating each destination folder one level at a
     * time before its children. A destination folder that already exists is reused, and its files
     * are overwritten through FileUtils.copyFile.
     */
    private static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
            }
            String[] files = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        } else {
            FileUtils.copyFile(src, dest);
        }
    }

    private void revertDBParams(Properties properties) throws Exception {
        // The backup path is relative, so Patch/<patchversion>/<context>/dbparams is resolved
        // against the current working directory.
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
        File backUpdbParamsFile = Paths.get(backUpDir , "dbparams", "database_params.conf").toFile();
        // With no backup file, the current database_params.conf is left as it is.
        if( backUpdbParamsFile.exists() ) {
             LOGGER.log(Level.INFO, "Going to revert the database_params.conf from {0}", backUpdbParamsFile.getAbsolutePath());
             FileUtils.copyFile(backUpdbParamsFile, Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile());
             LOGGER.info("database_params.conf file has been reverted!!");
        }
    }

    /**
     * Restores pg_hba.conf into the data folder from the same relative backup path; the
     * permissions script runs only when a backup was found and copied.
     */
    private void revertPgHbaConf(Properties properties) throws Exception {
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
        File backUpPgHbaFile = Paths.get(backUpDir , "dbparams", "pg_hba.conf").toFile();
        if( backUpPgHbaFile.exists() ) {
            LOGGER.log(Level.INFO, "Going to revert the pg_hba.conf from {0}", backUpPgHbaFile.getAbsolutePath());
            String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home",".") , "pgsql").toString());
            FileUtils.copyFile(backUpPgHbaFile, Paths.get(dbhome, "data", "pg_hba.conf").toFile());
            LOGGER.info("pg_hba.conf file has been reverted!!");
            executeChangeDirPermsScript();
        }
    }

    /**
     * Runs the change_datadir_perm script after pg_hba.conf has been restored from backup.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    private void executeChangeDirPermsScript() throws IOException,InterruptedException {
        // Any name containing "windows" selects the .bat script; linux, sunos and names containing
        // "mac os" select .sh, and other names keep the previous isWindows value.
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else if (OSNAME.toLowerCase(Locale.ENGLISH).equals("linux") || OSNAME.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("sunos") || OSNAME.toLowerCase(Locale.ENGLISH).contains("mac os")) {
            isWindows = false;
        }
        List<String> commandList = new ArrayList<>();
        //script should be run as user.
        String serverHome = System.getProperty("server.home",".");
        String scriptLocation = Paths.get(serverHome, "tools","postgres",  "bin", "change_datadir_perm" + (isWindows ? ".bat" : ".sh")).toString();
        // On Windows the script path is quoted so that spaces in server.home do not split it into
        // several arguments.
        commandList.add(isWindows ? UpdateManagerUtil.encloseQuotes(scriptLocation) : scriptLocation);
        // The script is made executable (755) before it runs.
        UpdateManagerUtil.changePermissionOfFile(scriptLocation, false, "755");
        Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList, null, null);
        try {
            // The process output is written to the log before waiting, and the process is
            // destroyed even if the dump or the wait fails.
            UpdateManagerUtil.dump(changeDataDirProcess, LOGGER);
            changeDataDirProcess.waitFor();
        } finally {
            changeDataDirProcess.destroy();
        }
    }

    @Override
    public int revert(Properties properties) {
        int returnVal = 0;
        try {
             if (isHAorDBHAEnabled("HA")) {
                   return 1;
             }
            try {
                UpdateManagerUtil.init(properties);
                loadSystemProperties();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE , null , ex);
                return 9;
            }
            PersistenceInitializer.loadPersistenceConfigurations();
            if (!(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) && !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
                LOGGER.info("Since the database type is not postgres / mysql, super user updation will not happen!!");
                return 1;
            }
            if (!PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
                LOGGER.info("Database is not a bundled one as StartDBServer is false. Hence ignoring!!");
                return 1;
            }
            // No password decryption is applied to dbProps here; the restored params file is
            // decrypted later inside resetPassword and dropCreatedUser.
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
            Properties clonedProps = new Properties();
            clonedProps.putAll(dbProps);//DBAdapter may change the given properties.
            DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(clonedProps);
            dbAdapter.initialize(clonedProps);
			Properties dbAdapterProps = dbAdapter.getDBProps();
            boolean isDBServerRunning = false;
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                File pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
                if (!pg_Home.exists()) { // ignore updating user.
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                Class.forName("org.postgresql.Driver");
                isDBServerRunning = ((DefaultPostgresDBInitializer) dbAdapter.getDBInitializer()).checkServerStatus(dbAdapterProps.getProperty("Server"), (Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("username"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    boolean serverStarted = startDBServer(dbAdapter , dbProps);
                    if (!serverStarted) { //db server is not started halt.
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                try {
                    if (!dbAdapter.isBundledDB()) { // ignore updating user.
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    // The order matters: pg_hba.conf is restored and the server reloads it, then
                    // database_params.conf is restored so resetPassword and dropCreatedUser read
                    // the pre-install credentials, while dbProps still holds the values read
                    // before the restore.
                    revertPgHbaConf(properties);
                    PostgresConfUtil.reloadConf();
                    revertDBParams(properties);
                    resetPassword(dbAdapter, dbProps);
                    // Dropping the role comes after the password reset and before the log backup;
                    // both of these depend on the CreatedPostgresUser marker in backUpDir.
                    dropCreatedUser(dbAdapter);
                    backUpPgLogs();
                } finally {
                    if (!isDBServerRunning) {
                        stopDBServer (dbAdapter , dbProps );
                    }
                }
            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                File mysql_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "mysql").toString())).toFile();
                if (!mysql_Home.exists()) { // ignore updating user.
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                Class.forName("org.gjt.mm.mysql.Driver");
                isDBServerRunning = ((MySqlDBInitializer) dbAdapter.getDBInitializer()).isServerStarted((Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("Server"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    boolean serverStarted = startDBServer(dbAdapter , dbProps);
                    if (!serverStarted) { //db server is not started halt.
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                // Unlike install, the MySQL revert does not check for root with a blank password;
                // resetPassword acts only if its marker exists.
                try {
                    if (!dbAdapter.isBundledDB()) { // ignore updating user.
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    revertDBParams(properties);
                    resetPassword(dbAdapter, dbProps);
                } finally {
                    if (!isDBServerRunning) {
                        stopDBServer (dbAdapter , dbProps );
                    }
                }
            }
            returnVal = 1;
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = UpdateManagerUtil.halt();
        }
        return returnVal;
    }

    /**
     * Undoes a superuser password set by install, only when the PasswordSetForSuperUser marker
     * exists. It connects as postgres or root with the dbProps password, which is the one in use
     * before the params file was restored, and applies the restored file's password.
     */
    private void resetPassword(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
        if (touchFile.exists()) {
            LOGGER.info("Going to reset the password for super user!!");
            Connection con = null;
            String userName = null;
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            if (dbType.equals("postgres")) {
                userName = "postgres";
            } else if (dbType.equals("mysql")) {
                userName = "root";
            }
            try {
                con = DriverManager.getConnection(dbProps.getProperty("url"), userName, dbProps.getProperty("password"));
                // The params file is read again here, after revertDBParams, so props holds the
                // pre-install credentials.
                Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                checkForDESEncryptedPassword(props);
                String password = props.getProperty("password") == null ? "" : props.getProperty("password");
                // A blank restored password on PostgreSQL returns the superuser to having no
                // password; on MySQL a blank value goes through changePassword as an empty string.
                if (password.trim().isEmpty() && dbType.equals("postgres")) {
                    //update super user to null password.
                    Statement stmt = null;
                    try {
                        stmt = con.createStatement();
                        stmt.execute("ALTER USER " + props.getProperty("username") + " PASSWORD null");
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                } else {
                    dbAdapter.changePassword(props.getProperty("username"), dbProps.getProperty("password"), password, con);
                }
                LOGGER.info("Password for super user has been reverted successfully!!");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while resetting the password: {0}", e.getMessage());
                LOGGER.severe("Going to update the old password for super user.");
                String oldPassword = getPassword(userName);
                if (oldPassword != null) {
                    PersistenceUtil.updatePasswordInDBConf(PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(oldPassword));
                }
                throw e;
            } finally {
                if (con != null) {
                    con.close();
                }
            }

        }
    }

    /**
     * Runs only when the CreatedPostgresUser marker exists. It gives every object back to the user
     * in the restored params file, revokes the role's grants, and drops the role named by
     * getPostgresUserName.
     */
    protected void dropCreatedUser(DBAdapter dbAdapter) throws Exception {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if (touchFile.exists()) {
            //get the details to drop the user.
            Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            checkForDESEncryptedPassword(props);
            Properties dbAdapterProps = dbAdapter.getDBProps();
            String url = dbAdapterProps.getProperty("url");
            url = url.replaceAll(dbAdapterProps.getProperty("DBName"), "postgres");
            // Before dropping the role, need to revoke all grants
            changeOwnershipForUser(dbAdapter, props, props.getProperty("username"));
            revokePermission(dbAdapter, props);
            Connection connection = null;
            Statement stmt = null;
            LOGGER.info("Going to drop user!!");
            // IF EXISTS makes the drop succeed when the role is already gone.
            String dropsql = "DROP USER IF EXISTS " + getPostgresUserName();
            try {
                connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"));
                stmt = connection.createStatement();
                stmt.execute(dropsql);
                LOGGER.info("deleted the user successfully!!");
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }
    
    /**
     * Returns true only when a ModuleStartStopProcessor element in module-startstop-processors.xml
     * has a PROCESSOR_NAME exactly equal to entry. The file is read from conf/HA when present,
     * otherwise from conf/Persistence, and when neither file exists the result is false.
     */
    private static boolean isHAorDBHAEnabled(String entry) throws Exception {
        Path module_startstop_processors_xmlPath;
        if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml"))) {
            module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
        } else {
            module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml");
        }
        // check wheather HA is enabled or not
        if (!module_startstop_processors_xmlPath.toFile().exists()) {
            return false;
        }
        // The parser comes from SecurityUtil.createDocumentBuilder, and the file is parsed whole
        // before the elements are searched.
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(module_startstop_processors_xmlPath.toFile());
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                // The comparison is case-sensitive, and the first match returns at once.
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }
}

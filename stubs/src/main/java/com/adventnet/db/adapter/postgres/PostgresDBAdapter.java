/*
 * Stand-in for the maker's PostgreSQL adapter. The generator class comes from the "sqlgenerator"
 * key of database_params.conf (PostgresSQLGenerator when absent).
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresDBAdapter implements DBAdapter {
    private Properties dbProps = new Properties();
    private SQLGenerator sqlGenerator = new PostgresSQLGenerator();

    @Override
    public void initialize(Properties dbProps) throws Exception {
        this.dbProps = dbProps;
        // The server, port and database of the URL, as the adapter's callers read them (Server, Port, DBName).
        if (dbProps.getProperty("url") != null) {
            dbProps.putAll(splitConnectionURL(dbProps.getProperty("url")));
        }
        String generatorClass = dbProps.getProperty("sqlgenerator");
        if (generatorClass != null && !generatorClass.trim().isEmpty()) {
            sqlGenerator = (SQLGenerator) Class.forName(generatorClass.trim()).getDeclaredConstructor().newInstance();
        }
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    @Override
    public String getDBType() {
        return "postgres";
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    @Override
    public boolean execute(Statement statement, String sql) throws SQLException {
        return statement.execute(sql);
    }

    @Override
    public boolean executeAndcheck(Statement statement, String sql) throws SQLException {
        return statement.execute(sql) || statement.getUpdateCount() > 0;
    }

    /**
     * Column encryption uses pgcrypto; decryptschar and decryptsblob are the decrypting functions
     * that the SQL generator names.
     */
    @Override
    public void prepareDatabase(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
            // Only when missing: a role that does not own them (the product's, after DBUserCreator) may not replace them.
            st.execute("DO $$BEGIN IF to_regprocedure('decryptschar(bytea, text)') IS NULL THEN CREATE FUNCTION decryptschar(bytea, text) "
                    + "RETURNS text AS 'SELECT pgp_sym_decrypt($1, $2)' LANGUAGE SQL IMMUTABLE STRICT; END IF; END$$");
            st.execute("DO $$BEGIN IF to_regprocedure('decryptsblob(bytea, text)') IS NULL THEN CREATE FUNCTION decryptsblob(bytea, text) "
                    + "RETURNS bytea AS 'SELECT pgp_sym_decrypt_bytea($1, $2)' LANGUAGE SQL IMMUTABLE STRICT; END IF; END$$");
        }
    }

    @Override
    public com.adventnet.db.adapter.DBInitializer getDBInitializer() {
        return new DefaultPostgresDBInitializer();
    }

    /** Creates the extensions the framework's SQL uses, when missing. */
    public void checkAndCreatePostgresExtensions(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
            st.execute("CREATE EXTENSION IF NOT EXISTS citext");
        }
    }
}

/*
 * Stand-in for the maker's SQL Server SQL generator. No SQL Server runs here: SELECT, UPDATE and
 * DELETE come out as the PostgreSQL stand-in writes them, which is the shared SQL that the
 * product's organization filter adds to; T-SQL paging and key-based column encryption are not
 * written.
 */
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;

public class MssqlSQLGenerator extends PostgresSQLGenerator {
    public MssqlSQLGenerator() {
        dbType = "mssql";
    }
}

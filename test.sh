#!/bin/sh
# Builds and runs every test against a new database of their own (securitydb_test, or $TEST_DB),
# starting PostgreSQL first when it is not running.
set -e
cd "$(dirname "$0")"
TEST_DB=${TEST_DB:-securitydb_test}
server/bin/pg.sh "$TEST_DB" fresh
mvn -B -Dtest.db="$TEST_DB" test "$@"

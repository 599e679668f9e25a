#!/bin/sh
# Builds and runs every test against a database of their own (securitydb_test), starting
# PostgreSQL first when it is not running.
set -e
cd "$(dirname "$0")"
server/bin/pg.sh securitydb_test
mvn -B test "$@"

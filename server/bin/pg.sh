#!/bin/sh
# Starts the local PostgreSQL when it is not running, then creates the user and the database of
# conf/database_params.conf when they are missing (PostgreSQL refusing its login without a password
# means they are there). With an argument, that database is created instead of the configured one
# (the tests use their own); a second argument "fresh" drops that database first.
set -e
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
CONF="$SERVER_HOME/conf/database_params.conf"
value() { sed -n "s/^$1=//p" "$CONF" | tr -d '\r'; }
URL=$(value url)
DB_USER=$(value username)
DB_PASS=$(value password)
HOSTPORT=$(echo "$URL" | sed 's#^jdbc:postgresql://\([^/]*\)/.*#\1#')
DB_HOST=${HOSTPORT%:*}
DB_PORT=${HOSTPORT##*:}
DB_NAME=${1:-$(echo "$URL" | sed 's#.*/\([^/?]*\).*#\1#')}

if ! pg_isready -q -h "$DB_HOST" -p "$DB_PORT"; then
    if command -v pg_ctlcluster >/dev/null 2>&1 && [ -n "$(pg_lsclusters -h 2>/dev/null)" ]; then
        pg_lsclusters -h | while read -r ver name rest; do pg_ctlcluster "$ver" "$name" start || true; done
    else
        service postgresql start
    fi
    i=0
    until pg_isready -q -h "$DB_HOST" -p "$DB_PORT"; do
        i=$((i + 1)); [ $i -gt 30 ] && { echo "PostgreSQL did not start" >&2; exit 1; }
        sleep 1
    done
fi

if [ "$(id -u)" = 0 ]; then AS_POSTGRES="su postgres -c"; else AS_POSTGRES="sh -c"; fi
psql_admin() { $AS_POSTGRES "psql -v ON_ERROR_STOP=1 -qtA -p $DB_PORT -d postgres -c \"$1\""; }
# Once DBUserCreator has given the database to the product's own role, pg_hba.conf asks this login
# for a password: the user and the database are there already, so there is nothing to create.
case "$(psql_admin "SELECT 1" 2>&1)" in
    *pg_hba.conf*|*password*) exit 0 ;;
esac
if [ -z "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" ]; then
    psql_admin "CREATE ROLE $DB_USER LOGIN REPLICATION PASSWORD '$DB_PASS'"
fi
if [ "$2" = fresh ]; then
    psql_admin "DROP DATABASE IF EXISTS $DB_NAME WITH (FORCE)"
fi
if [ -z "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" ]; then
    psql_admin "CREATE DATABASE $DB_NAME OWNER $DB_USER"
fi

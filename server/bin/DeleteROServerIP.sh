#!/bin/sh
# Removes a read-only server's IP address from the primary's list: DeleteROServerIP.sh <RO IP ADDRESS>
. "$(dirname "$0")/setenv.sh"
exec java -Dserver.home="$SERVER_HOME" com.adventnet.passtrix.ro.DeleteROServerIP "$@"

#!/bin/sh
# Drops a read-only server's replication slot: DeleteSlot.sh <Slot Name>
. "$(dirname "$0")/setenv.sh"
exec java -Dserver.home="$SERVER_HOME" com.adventnet.passtrix.ro.DeleteSlot "$@"

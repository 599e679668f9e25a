#!/bin/sh
# Starts the server in the foreground; Ctrl-C (or SIGTERM) stops it.
. "$(dirname "$0")/setenv.sh"
exec java -Dserver.home="$SERVER_HOME" com.adventnet.mfw.Starter "$@"

#!/bin/sh
# Applies or reverts a patch from the server home: UpdateManager.sh install|revert <patch folder | patch version>
. "$(dirname "$0")/setenv.sh"
[ -d "$2" ] && set -- "$1" "$(cd "$2" && pwd)"
cd "$SERVER_HOME" && exec java -Dserver.home="$SERVER_HOME" com.adventnet.tools.update.installer.UpdateManager "$@"

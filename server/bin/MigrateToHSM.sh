#!/bin/sh
# Moves the encryption of the product's secrets onto an HSM, with the server stopped: a window, or
# at the console with -c and -m (Entrust nShield module key) or -s (softcard; asks its name and
# passphrase).
. "$(dirname "$0")/setenv.sh"
cd "$SERVER_HOME/bin" && exec java -Dserver.home="$SERVER_HOME" com.adventnet.passtrix.MigratePMPEncryptionToSafeNetHSMEncryptionGUI "$@"

#!/bin/sh
# Run by DBUserCreator's revert after it puts pg_hba.conf back: gives the bundled PostgreSQL's data
# folder (<server home>/pgsql/data) back to its owner alone, as PostgreSQL requires.
DATA="$(cd "$(dirname "$0")/../../.." && pwd)/pgsql/data"
[ -d "$DATA" ] || exit 0
chown -R "$(stat -c %u:%g "$DATA")" "$DATA" && chmod -R u+rwX,go-rwx "$DATA"

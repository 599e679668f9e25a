# Sourced by the other scripts: the server home, a built classpath and a running database.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
PROJECT=$(cd "$SERVER_HOME/.." && pwd)
if [ ! -f "$PROJECT/target/classpath.txt" ] || [ ! -d "$PROJECT/target/classes" ]; then
    (cd "$PROJECT" && mvn -q -B compile) || exit 1
fi
CLASSPATH="$PROJECT/target/classes:$(cat "$PROJECT/target/classpath.txt")"
export CLASSPATH
"$SERVER_HOME/bin/pg.sh" || exit 1

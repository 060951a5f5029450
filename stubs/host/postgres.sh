#!/usr/bin/env bash
# Stand-in for the Jira host: the PostgreSQL server its database runs on (Debian's package).
# Installs the package when missing, keeps a cluster under target/pgdata and starts it on 127.0.0.1.
# Settings (environment, with local defaults): UPRAISE_DB_HOST, UPRAISE_DB_PORT, UPRAISE_DB_NAME,
# UPRAISE_DB_USER, UPRAISE_DB_PASSWORD.  Usage: postgres.sh start|stop
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
HOST="${UPRAISE_DB_HOST:-127.0.0.1}"
PORT="${UPRAISE_DB_PORT:-5433}"
DB="${UPRAISE_DB_NAME:-upraise}"
DBUSER="${UPRAISE_DB_USER:-upraise}"
DBPASS="${UPRAISE_DB_PASSWORD:-upraise}"
DATA="$ROOT/target/pgdata"

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq postgresql >/dev/null
fi
BIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"

as_pg() {  # initdb and postgres refuse to run as root
    if [ "$(id -u)" -eq 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

case "${1:-start}" in
stop)
    [ -f "$DATA/postmaster.pid" ] && as_pg "$BIN/pg_ctl" -D "$DATA" -m fast stop || true
    exit 0 ;;
start) ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

mkdir -p "$ROOT/target"
if [ ! -f "$DATA/PG_VERSION" ]; then
    mkdir -p "$DATA"
    [ "$(id -u)" -eq 0 ] && chown postgres:postgres "$DATA"
    as_pg "$BIN/initdb" -D "$DATA" -A trust -U postgres -E UTF8 >/dev/null
fi
if ! as_pg "$BIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
    as_pg "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
        -o "-h $HOST -p $PORT -k /tmp" start >/dev/null
fi
PSQL=(psql -h "$HOST" -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -qtA)
if [ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_roles WHERE rolname='$DBUSER'")" != 1 ]; then
    "${PSQL[@]}" -c "CREATE ROLE \"$DBUSER\" LOGIN PASSWORD '$DBPASS'"
fi
if [ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" != 1 ]; then
    "${PSQL[@]}" -c "CREATE DATABASE \"$DB\" OWNER \"$DBUSER\""
fi
echo "PostgreSQL on $HOST:$PORT, database $DB"

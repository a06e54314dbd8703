#!/usr/bin/env bash
# Starts a throwaway PostgreSQL on localhost, runs the command it is given against it, and stops
# the server whatever the command returned. The command sees the settings
#   PERSISTENCE_ENDPOINT  postgres://localhost:PORT/persistence
#   PERSISTENCE_USER      persistence
#   PERSISTENCE_PASSWORD  the role's password
# PERSISTENCE_PORT picks the port (default 54329). Installs Debian's postgresql if initdb is missing.
set -euo pipefail

port=${PERSISTENCE_PORT:-54329}
bindir=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bindir" ] || [ ! -x "$bindir/initdb" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    bindir=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi

dir=$(mktemp -d /tmp/persistence-pg.XXXXXX)
chmod 755 "$dir"
# the server refuses to run as root
as_server() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; fi

stop() {
    as_server "$bindir/pg_ctl" -D "$dir/data" -m fast -w stop >/dev/null 2>&1 || true
    rm -rf "$dir"
}
trap stop EXIT

as_server "$bindir/initdb" -D "$dir/data" -U postgres -E UTF8 --locale=C \
    --auth-local=trust --auth-host=scram-sha-256 >/dev/null
as_server "$bindir/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
    -o "-p $port -k $dir -c listen_addresses=localhost" start >/dev/null

password=$(head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n')
as_server "$bindir/psql" -q -h "$dir" -p "$port" -U postgres -v ON_ERROR_STOP=1 \
    -c "CREATE ROLE persistence LOGIN PASSWORD '$password'" \
    -c "CREATE DATABASE persistence OWNER persistence" >/dev/null

export PERSISTENCE_ENDPOINT="postgres://localhost:$port/persistence"
export PERSISTENCE_USER=persistence
export PERSISTENCE_PASSWORD=$password

set +e
"$@"
rc=$?
set -e
exit $rc

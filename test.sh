#!/usr/bin/env bash
# Builds the module and runs its tests: starts the local PostgreSQL when it is down, makes the
# module's role and databases when they are missing, starts LibreOffice listening on port 2002
# for the Office converter when it is installed, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")"

pg_lsclusters --no-header | while read -r version cluster port status _; do
    # a socket lock left by a server that is down (a restored machine) would stop the start
    [ "$status" = online ] || { rm -f "/var/run/postgresql/.s.PGSQL.$port.lock"; pg_ctlcluster "$version" "$cluster" start; }
done
as_postgres() { su postgres -c "$*"; }
as_postgres "psql -tAc \"select 1 from pg_roles where rolname = 'plusefaktura'\"" | grep -q 1 \
    || as_postgres "psql -c \"create role plusefaktura login password 'plusefaktura'\""
for db in plusefaktura plusefaktura_test; do
    as_postgres "psql -tAc \"select 1 from pg_database where datname = '$db'\"" | grep -q 1 \
        || as_postgres "createdb -O plusefaktura $db"
done

if command -v soffice >/dev/null && ! (exec 3<>/dev/tcp/127.0.0.1/2002) 2>/dev/null; then
    soffice --headless --norestore --accept="socket,host=127.0.0.1,port=2002;urp;" >/dev/null 2>&1 &
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/2002) 2>/dev/null && break; sleep 1; done
fi

mvn -B test "$@"

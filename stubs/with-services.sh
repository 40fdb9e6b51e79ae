#!/usr/bin/env bash
# Runs CMD... with the services the example and the tests need: a throwaway PostgreSQL 15 cluster on
# localhost:5433 and the Secrets Manager stand-in (SecretsManagerStub.java) on localhost:4566.
# Both are stopped when CMD ends.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pg_bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
data=$(mktemp -d)

as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

stop() {
    [ -n "${stub_pid:-}" ] && kill "$stub_pid" 2>/dev/null || true
    as_postgres "$pg_bin/pg_ctl" -D "$data/pg" -m fast stop >/dev/null 2>&1 || true
    rm -rf "$data"
}
trap stop EXIT

[ "$(id -u)" = 0 ] && chown postgres "$data"
as_postgres "$pg_bin/initdb" -D "$data/pg" -U postgres -A trust >/dev/null
as_postgres "$pg_bin/pg_ctl" -D "$data/pg" -l "$data/pg/server.log" -w \
    -o "-p 5433 -k $data -c listen_addresses=localhost" start >/dev/null
for db in master alpha beta acme globex; do
    psql -q -h localhost -p 5433 -U postgres -c "CREATE DATABASE $db"
done

java "$here/SecretsManagerStub.java" 4566 "$here/secrets" &
stub_pid=$!
until (exec 3<>/dev/tcp/localhost/4566) 2>/dev/null; do kill -0 "$stub_pid"; sleep 0.5; done
export AWS_ENDPOINT_URL_SECRETS_MANAGER=http://localhost:4566

"$@"

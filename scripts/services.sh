#!/usr/bin/env bash
# Starts or stops the services the app talks to on this machine:
#   PostgreSQL (Debian's cluster, with the role and database created when missing),
#   the Parse Server from parse-server/ on port 1337 (its empty classes filled from
#   parse-server/seed.json), and the booking search stand-in stubs/booking-search.js on port 8089.
# A service that already answers is left as it is; stop stops only what start started.
# Usage: scripts/services.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
run=target/services
mkdir -p "$run"

APP_ID=wheredoyouwanttogo
CLIENT_KEY=wheredoyouwanttogo-client
MASTER_KEY=wheredoyouwanttogo-master
DB_NAME=wheredoyouwanttogo
DB_USER=parse
DB_PASSWORD=parse

wait_for() {
    for _ in $(seq 1 60); do
        if curl -sf -o /dev/null "$1"; then return 0; fi
        sleep 1
    done
    echo "no answer from $1; see $run/*.log" >&2
    return 1
}

start_postgres() {
    version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
    pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
    if ! pg_lsclusters -h | grep -q "^$version main .* online"; then
        pg_ctlcluster "$version" main start
        echo "$version" > "$run/postgresql.version"
    fi
    if [ -z "$(su postgres -c "psql -tA -v role=$DB_USER" <<< "SELECT 1 FROM pg_roles WHERE rolname = :'role';")" ]; then
        su postgres -c "createuser $DB_USER"
        su postgres -c "createdb -O $DB_USER $DB_NAME"
    fi
    su postgres -c "psql -q -v ON_ERROR_STOP=1 -v pw=$DB_PASSWORD" <<< "ALTER ROLE $DB_USER PASSWORD :'pw';"
}

start() {
    if curl -sf -o /dev/null http://localhost:1337/parse/health; then
        echo "the Parse Server already runs on port 1337"
    else
        start_postgres
        PARSE_SERVER_LOGS_FOLDER="$run/logs" nohup parse-server/node_modules/.bin/parse-server --appId "$APP_ID" --clientKey "$CLIENT_KEY" \
            --masterKey "$MASTER_KEY" --port 1337 --mountPath /parse --verbose \
            --databaseURI "postgres://$DB_USER:$DB_PASSWORD@localhost:5432/$DB_NAME" \
            > "$run/parse-server.log" 2>&1 &
        echo $! > "$run/parse-server.pid"
        wait_for http://localhost:1337/parse/health
    fi
    node parse-server/seed.js http://localhost:1337/parse/ "$APP_ID" "$MASTER_KEY"
    search=http://localhost:8089/mobile/accommodationsearch/wheredoyouwanttogo
    if ! curl -sf -o /dev/null "$search"; then
        nohup node stubs/booking-search.js 8089 > "$run/booking-search.log" 2>&1 &
        echo $! > "$run/booking-search.pid"
        wait_for "$search"
    fi
}

stop() {
    for service in parse-server booking-search; do
        if [ -f "$run/$service.pid" ]; then
            kill "$(cat "$run/$service.pid")" 2>/dev/null || true
            rm -f "$run/$service.pid"
        fi
    done
    if [ -f "$run/postgresql.version" ]; then
        pg_ctlcluster "$(cat "$run/postgresql.version")" main stop
        rm -f "$run/postgresql.version"
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

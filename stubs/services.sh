#!/usr/bin/env bash
# Stands in for the metadata databases and the SingleStore back end's storage in the tests:
#   MariaDB    (Aurora; also behind stubs/SingleStoreProxy) on 127.0.0.1:${MARIADB_PORT:-3307}, local_infile=1
#   PostgreSQL (Redshift)                                    on 127.0.0.1:${PG_PORT:-5433}
# Both from Debian's packages (installed when missing), each with user pelteno / password pelteno
# and database pelteno. Data under ${SERVICES_DIR:-/tmp/pelteno-services}. Safe to run again:
# a server that already answers is left as it is. Runs as root with no standard input.
set -euo pipefail
MARIADB_PORT=${MARIADB_PORT:-3307}
PG_PORT=${PG_PORT:-5433}
DIR=${SERVICES_DIR:-/tmp/pelteno-services}
export DEBIAN_FRONTEND=noninteractive
UPDATED=
install() {
  [ -n "$UPDATED" ] || { apt-get update -q; UPDATED=1; }
  # keep the packages' own servers (default ports) from being started by the install
  local p=/usr/sbin/policy-rc.d own=
  [ -e $p ] || { printf '#!/bin/sh\nexit 101\n' > $p; chmod +x $p; own=1; }
  apt-get install -y -q "$@" </dev/null || { [ -z "$own" ] || rm -f $p; return 1; }
  [ -z "$own" ] || rm -f $p
}
as() { local u=$1; shift; if [ "$(id -u)" = 0 ]; then runuser -u "$u" -- "$@"; else "$@"; fi; }
mkdir -p "$DIR"

# MariaDB
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || install mariadb-server mariadb-client
MY=$DIR/mariadb SOCK=$DIR/mariadb-run/mysqld.sock
mkdir -p "$MY" "$DIR/mariadb-run"
[ "$(id -u)" != 0 ] || chown mysql:mysql "$MY" "$DIR/mariadb-run"
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  [ -d "$MY/mysql" ] || as mysql mariadb-install-db --datadir="$MY" --auth-root-authentication-method=socket >"$DIR/mariadb-init.log" 2>&1
  U=(); [ "$(id -u)" != 0 ] || U=(runuser -u mysql --)
  setsid "${U[@]}" /usr/sbin/mariadbd --no-defaults --datadir="$MY" --socket="$SOCK" --pid-file="$DIR/mariadb-run/mysqld.pid" \
    --port="$MARIADB_PORT" --bind-address=127.0.0.1 --local-infile=1 --log-error="$DIR/mariadb-run/mariadb.log" \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci </dev/null >/dev/null 2>&1 &
  for i in $(seq 60); do mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket="$SOCK" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS pelteno;
CREATE USER IF NOT EXISTS 'pelteno'@'localhost' IDENTIFIED BY 'pelteno';
CREATE USER IF NOT EXISTS 'pelteno'@'%' IDENTIFIED BY 'pelteno';
GRANT ALL PRIVILEGES ON *.* TO 'pelteno'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'pelteno'@'%';
SQL

# PostgreSQL
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
[ -x "$PGBIN/postgres" ] || { install postgresql; PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1); }
PG=$DIR/postgres PGSOCK=$DIR/postgres-run
mkdir -p "$PG" "$PGSOCK"
[ "$(id -u)" != 0 ] || chown postgres:postgres "$PG" "$PGSOCK"
chmod 700 "$PG"
if ! "$PGBIN/pg_isready" -q -h "$PGSOCK" -p "$PG_PORT"; then
  [ -f "$PG/PG_VERSION" ] || as postgres "$PGBIN/initdb" -D "$PG" -U postgres --auth-local=trust --auth-host=scram-sha-256 >"$DIR/postgres-init.log"
  as postgres "$PGBIN/pg_ctl" -D "$PG" -l "$PGSOCK/postgres.log" -w -t 60 \
    -o "-p $PG_PORT -k $PGSOCK -c listen_addresses=127.0.0.1" start </dev/null >/dev/null
fi
psql() { as postgres "$PGBIN/psql" -h "$PGSOCK" -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ "$(psql "SELECT 1 FROM pg_roles WHERE rolname='pelteno'")" = 1 ] || psql "CREATE ROLE pelteno LOGIN CREATEDB PASSWORD 'pelteno'"
[ "$(psql "SELECT 1 FROM pg_database WHERE datname='pelteno'")" = 1 ] || psql "CREATE DATABASE pelteno OWNER pelteno"

# both must take TCP logins before the tests start
mariadb -h127.0.0.1 -P"$MARIADB_PORT" -upelteno -ppelteno pelteno -e 'SELECT 1' >/dev/null
PGPASSWORD=pelteno "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U pelteno -d pelteno -qtAc 'SELECT 1' >/dev/null
echo "services: MariaDB 127.0.0.1:$MARIADB_PORT, PostgreSQL 127.0.0.1:$PG_PORT (user/password/database pelteno)"

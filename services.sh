#!/bin/sh
# Brings up what the service and its tests need on localhost: PostgreSQL 15 and RabbitMQ,
# then creates the database agri_water from schema.sql when it is absent (--reset: anew). Safe to run again.
set -e
cd "$(dirname "$0")"
DB=${DB_NAME:-agri_water}
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v pg_ctlcluster >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql-15 rabbitmq-server
fi
$SUDO pg_ctlcluster 15 main start >/dev/null 2>&1 || true
if ! $SUDO rabbitmqctl -q status >/dev/null 2>&1; then
  ($SUDO rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
  i=0
  until $SUDO rabbitmqctl -q status >/dev/null 2>&1; do
    i=$((i + 1)); [ $i -lt 90 ] || { cat /tmp/rabbitmq.log; exit 1; }; sleep 2
  done
fi
psql_su() { $SUDO su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_su "-tc \"select 1 from pg_roles where rolname = 'agri'\"" | grep -q 1 || psql_su "-c \"create role agri login password 'agri'\""
[ "$1" = "--reset" ] && psql_su "-c \"drop database if exists $DB\""
if ! psql_su "-tc \"select 1 from pg_database where datname = '$DB'\"" | grep -q 1; then
  psql_su "-c \"create database $DB owner agri\""
  PGPASSWORD=agri psql -q -v ON_ERROR_STOP=1 -h localhost -U agri -d "$DB" -f schema.sql
fi
echo "services up, database $DB loaded"

#!/bin/sh
# Brings up what the service and its tests need on localhost: PostgreSQL 15 and RabbitMQ,
# then (re)creates the database agri_water from schema.sql. Safe to run again.
set -e
cd "$(dirname "$0")"
DB=${DB_NAME:-agri_water}
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v pg_ctlcluster >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql-15 rabbitmq-server
fi
$SUDO pg_ctlcluster 15 main start 2>/dev/null || true
if ! $SUDO rabbitmqctl -q status >/dev/null 2>&1; then
  ($SUDO rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
fi
$SUDO rabbitmqctl -q wait --timeout 120 /var/lib/rabbitmq/mnesia/rabbit@$(hostname -s).pid >/dev/null 2>&1 || $SUDO rabbitmqctl -q await_startup
psql_su() { $SUDO su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_su "-tc \"select 1 from pg_roles where rolname = 'agri'\"" | grep -q 1 || psql_su "-c \"create role agri login password 'agri'\""
psql_su "-c \"drop database if exists $DB\""
psql_su "-c \"create database $DB owner agri\""
PGPASSWORD=agri psql -q -v ON_ERROR_STOP=1 -h localhost -U agri -d "$DB" -f schema.sql
echo "services up, database $DB loaded"

#!/usr/bin/env bash
# Installs (if missing) and starts the services the system and its tests use on this machine:
# MariaDB on localhost:3306, Redis on 127.0.0.1:6379, gearmand on 127.0.0.1:4730.
# Creates the database user and loads every schema file under sql/. Safe to run again.
set -eu
cd "$(dirname "$0")/.."

DB_USER=${DB_USER:-booksearch}
DB_PASSWORD=${DB_PASSWORD:-booksearch}

missing=""
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
command -v redis-server >/dev/null || missing="$missing redis-server"
command -v gearmand >/dev/null || missing="$missing gearman-job-server"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &))
  for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir /tmp
if ! (exec 3<>/dev/tcp/127.0.0.1/4730) 2>/dev/null; then
  gearmand -d --listen=127.0.0.1 --port=4730 --log-file=/tmp/gearmand.log
  for i in $(seq 1 10); do (exec 3<>/dev/tcp/127.0.0.1/4730) 2>/dev/null && break; sleep 1; done
fi

mysql -u root <<SQL
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
for f in sql/*.sql; do mysql -u root < "$f"; done
echo "services: MariaDB, Redis and gearmand are up"

#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it without systemd, creates the
# bravotra user on every schema of src/main/resources/sql/ and loads those files in order.
# Run as root; a second run leaves everything as it is.
set -euo pipefail

export PATH="$PATH:/usr/local/sbin:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
SQL_DIR=src/main/resources/sql

first() {
	for name in "$@"; do
		if command -v "$name" >/dev/null 2>&1; then
			echo "$name"
			return 0
		fi
	done
	return 1
}

if ! first mariadbd mysqld >/dev/null; then
	apt-get -o DPkg::Lock::Timeout=600 update
	DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y mariadb-server
fi

CLIENT=$(first mariadb mysql)
ADMIN=$(first mariadb-admin mysqladmin)

if ! "$ADMIN" --silent ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	if [ ! -d /var/lib/mysql/mysql ]; then
		"$(first mariadb-install-db mysql_install_db)" --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	setsid "$(first mariadbd-safe mysqld_safe)" --user=mysql >/tmp/mariadb-start.log 2>&1 </dev/null &
	for i in $(seq 1 60); do
		if "$ADMIN" --silent ping >/dev/null 2>&1; then
			break
		fi
		sleep 1
	done
	"$ADMIN" --silent ping >/dev/null
fi

# Every schema the SQL files create gets the same grants.
GRANTS=""
for schema in $(sed -n 's/^CREATE DATABASE IF NOT EXISTS `\([^`]*\)`.*/\1/p' "$SQL_DIR"/*.sql); do
	for host in localhost 127.0.0.1; do
		GRANTS="$GRANTS GRANT ALL PRIVILEGES ON \`$schema\`.* TO 'bravotra'@'$host';"
	done
done
"$CLIENT" -uroot <<EOF
CREATE USER IF NOT EXISTS 'bravotra'@'localhost' IDENTIFIED BY 'bravotra';
CREATE USER IF NOT EXISTS 'bravotra'@'127.0.0.1' IDENTIFIED BY 'bravotra';
$GRANTS
FLUSH PRIVILEGES;
EOF

for file in "$SQL_DIR"/*.sql; do
	"$CLIENT" -uroot < "$file"
done
echo "MariaDB ready: $(ls "$SQL_DIR" | tr '\n' ' ')"

#!/usr/bin/env bash
# Builds the driver and runs its tests against a throwaway PostgreSQL 15 cluster.
# Installs PostgreSQL 15 when it is missing, starts the cluster as user postgres on 127.0.0.1 with
# TLS and one role for each authentication path, runs `mvn -B verify`, and always stops the cluster
# and removes its folder.
set -euo pipefail
cd "$(dirname "$0")/.."

PGBIN=/usr/lib/postgresql/15/bin
if [ ! -x "$PGBIN/initdb" ] || ! command -v openssl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 openssl >/dev/null
fi

WORK=$(mktemp -d /tmp/pg-wire-test.XXXXXX)
chmod 755 "$WORK"
cleanup() {
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$WORK/data" -m immediate stop >/dev/null 2>&1 || true
  rm -rf "$WORK"
}
trap cleanup EXIT

# A free port on 127.0.0.1.
PORT=0
for candidate in $(shuf -i 20000-60000 -n 50); do
  if ! (exec 3<>"/dev/tcp/127.0.0.1/$candidate") 2>/dev/null; then PORT=$candidate; break; fi
done
[ "$PORT" -ne 0 ] || { echo "no free port" >&2; exit 1; }

# A CA, a server certificate for localhost, and a client certificate for the role certuser.
cd "$WORK"
openssl req -x509 -new -nodes -newkey rsa:2048 -keyout ca.key -out ca.crt -days 2 -subj "/CN=test-ca" 2>/dev/null
openssl req -new -nodes -newkey rsa:2048 -keyout server.key -out server.csr -subj "/CN=localhost" 2>/dev/null
printf 'subjectAltName=DNS:localhost\n' > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt -days 2 -extfile server.ext 2>/dev/null
openssl req -new -nodes -newkey rsa:2048 -keyout client.key -out client.csr -subj "/CN=certuser" 2>/dev/null
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out client.crt -days 2 2>/dev/null
openssl pkcs8 -topk8 -inform PEM -outform DER -nocrypt -in client.key -out client.pk8
openssl pkcs8 -topk8 -inform PEM -outform DER -v1 PBE-SHA1-3DES -passout pass:keypass -in client.key -out client-enc.pk8
cd - >/dev/null

chown -R postgres "$WORK"
chmod 600 "$WORK/server.key"
runuser -u postgres -- "$PGBIN/initdb" -D "$WORK/data" -U postgres --auth-local=trust --auth-host=reject >/dev/null
cat >> "$WORK/data/postgresql.conf" <<EOF
listen_addresses = '127.0.0.1'
port = $PORT
unix_socket_directories = '$WORK'
ssl = on
ssl_cert_file = '$WORK/server.crt'
ssl_key_file = '$WORK/server.key'
ssl_ca_file = '$WORK/ca.crt'
EOF
cat > "$WORK/data/pg_hba.conf" <<EOF
local     all  all                      trust
hostssl   all  certuser   127.0.0.1/32  cert
hostnossl postgres  all     127.0.0.1/32  reject
host      all  md5user    127.0.0.1/32  md5
host      all  scramuser  127.0.0.1/32  scram-sha-256
host      all  all        127.0.0.1/32  password
EOF
runuser -u postgres -- "$PGBIN/pg_ctl" -D "$WORK/data" -l "$WORK/server.log" -w start >/dev/null

psql() { runuser -u postgres -- /usr/bin/psql -X -q -v ON_ERROR_STOP=1 -h "$WORK" -p "$PORT" -U postgres "$@"; }
psql -d postgres <<'EOF'
CREATE ROLE clearuser LOGIN SUPERUSER PASSWORD 'clearpass';
SET password_encryption = 'md5';
CREATE ROLE md5user LOGIN PASSWORD 'md5pass';
SET password_encryption = 'scram-sha-256';
CREATE ROLE scramuser LOGIN PASSWORD 'scrampass';
CREATE ROLE certuser LOGIN;
CREATE ROLE otherrole NOLOGIN;
CREATE DATABASE jdbctest OWNER clearuser;
GRANT ALL ON DATABASE jdbctest TO md5user, certuser;
EOF

status=0
mvn -B verify \
  -Dpg.host=127.0.0.1 -Dpg.port="$PORT" -Dpg.database=jdbctest \
  -Dpg.sslrootcert="$WORK/ca.crt" -Dpg.sslcert="$WORK/client.crt" \
  -Dpg.sslkey="$WORK/client.pk8" -Dpg.sslkeyencrypted="$WORK/client-enc.pk8" || status=$?
exit $status

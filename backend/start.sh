#!/usr/bin/env bash
# Starts a private PostgreSQL cluster and Parse Server on 127.0.0.1, plus the image-host stand-in
# (stubs/image-host.js). Their URL, app id and client key match the app's settings
# (src/main/res/values/settings.xml). Users are public-read, as the app shows authors' nicknames.
# Data lives under backend/run/ (ignored by git).
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/run
PGPORT=55432
APP_ID=lovepics
CLIENT_KEY=lovepics-client
MASTER_KEY=lovepics-master
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
mkdir -p "$RUN/sock"
chown -R postgres "$RUN"
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
pg() { su postgres -s /bin/bash -c "$*"; }
if [ ! -f "$RUN/pg/PG_VERSION" ]; then
  pg "$PGBIN/initdb -D $RUN/pg -U postgres -A trust" > "$RUN/initdb.log"
fi
pg "$PGBIN/pg_ctl -D $RUN/pg status" > /dev/null || pg "$PGBIN/pg_ctl -D $RUN/pg -l $RUN/pg.log -o '-k $RUN/sock -h 127.0.0.1 -p $PGPORT' -w start" > /dev/null
psql -h 127.0.0.1 -p $PGPORT -U postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname='lovepics'" | grep -q 1 \
  || { psql -h 127.0.0.1 -p $PGPORT -U postgres -qc "CREATE ROLE lovepics LOGIN PASSWORD 'lovepics'"
       psql -h 127.0.0.1 -p $PGPORT -U postgres -qc "CREATE DATABASE lovepics OWNER lovepics"; }
nohup node_modules/.bin/parse-server --appId $APP_ID --masterKey $MASTER_KEY --clientKey $CLIENT_KEY \
  --databaseURI postgres://lovepics:lovepics@127.0.0.1:$PGPORT/lovepics \
  --serverURL http://127.0.0.1:1337/parse --host 127.0.0.1 --port 1337 \
  --allowCustomObjectId true --allowClientClassCreation true --enforcePrivateUsers false --filesAdapter @parse/fs-files-adapter \
  --fileUpload '{"enableForPublic":true,"enableForAnonymousUser":true}' > "$RUN/parse.log" 2>&1 &
echo $! > "$RUN/parse.pid"
nohup node ../stubs/image-host.js > "$RUN/image-host.log" 2>&1 &
echo $! > "$RUN/image-host.pid"
for i in $(seq 1 120); do
  curl -sf http://127.0.0.1:1337/parse/health > /dev/null && curl -sf http://127.0.0.1:1338/health > /dev/null && exit 0
  sleep 0.5
done
echo "Parse Server did not start; see backend/run/parse.log" >&2
exit 1

#!/usr/bin/env bash
# Stops what start.sh started: the image-host stand-in, Parse Server and PostgreSQL.
cd "$(dirname "$0")"
RUN=$PWD/run
for p in image-host parse; do
  [ -f "$RUN/$p.pid" ] && kill "$(cat "$RUN/$p.pid")" 2>/dev/null; rm -f "$RUN/$p.pid"
done
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
[ -f "$RUN/pg/postmaster.pid" ] && su postgres -s /bin/bash -c "$PGBIN/pg_ctl -D $RUN/pg -m fast -w stop" > /dev/null
exit 0

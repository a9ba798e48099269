#!/usr/bin/env bash
# Installs what is missing, starts the backend, builds and runs every test, stops the backend.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt > /dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip > /dev/null || need+=(unzip)
ls /usr/lib/postgresql/*/bin/initdb > /dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" > /dev/null
fi
(cd backend && npm ci --no-audit --no-fund --loglevel=error)
trap backend/stop.sh EXIT
backend/start.sh
mvn -B test "$@"

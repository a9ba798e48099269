#!/usr/bin/env bash
# Starts the backend, launches HomeActivity under Robolectric (the app's own manifest and
# Application class) and prints what its first screen shows; then stops the backend.
# Run ./test.sh once first on a new machine: it installs what the build needs.
set -euo pipefail
cd "$(dirname "$0")"
trap backend/stop.sh EXIT
backend/start.sh
mvn -B -q test -Dtest=StartTest 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g" | grep -A4 "LovePics shows"

#!/usr/bin/env bash
# README's start command: starts the services the app talks to, then StartApp launches
# MainActivity under Robolectric, the app's host here, prints what the screen shows and
# writes target/screen.png; the services it started are stopped after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh start
trap 'bash scripts/services.sh stop' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

#!/usr/bin/env bash
# README's test command: starts the services the tests talk to, builds the app and runs its
# tests under Robolectric, then stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh start
trap 'bash scripts/services.sh stop' EXIT
mvn -B test

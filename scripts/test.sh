#!/usr/bin/env bash
# The test command: installs what is missing, starts the broker, builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-android-tools.sh
bash scripts/broker.sh
mvn -B test "$@"

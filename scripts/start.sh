#!/usr/bin/env bash
# The start command: brings up the broker and the back-end stand-in, then runs the app in its host
# (Robolectric) until the given seconds run out. Act as the user by appending lines to
# /tmp/app-input (see src/test/java/com/galritro/apac/messaging/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-android-tools.sh
bash stubs/backend/start.sh
mvn -B test -Dtest=StartApp -Dstart.seconds="${1:-600}" "${@:2}"

#!/usr/bin/env bash
# Brings up the stand-in for the fleet back end (which can't be had here): the local RabbitMQ
# broker, then `backend.py serve` in the background (pid in /tmp/fleet-backend.pid, log in
# /tmp/fleet-backend.log). Extra arguments go to `backend.py` before `serve`, e.g. --exchange NAME.
# Stop it with: kill "$(cat /tmp/fleet-backend.pid)"
set -euo pipefail
cd "$(dirname "$0")/../.."
bash scripts/broker.sh
up() { (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; }
up && exit 0  # already running
nohup /usr/bin/python3 stubs/backend/backend.py "$@" serve >/tmp/fleet-backend.out 2>&1 &
echo $! >/tmp/fleet-backend.pid
for _ in $(seq 20); do  # ready when the REST port answers
  up && exit 0
  sleep 0.5
done
echo "the fleet back-end stand-in did not start; see /tmp/fleet-backend.out" >&2
exit 1

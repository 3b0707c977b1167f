#!/usr/bin/env bash
# Starts the local RabbitMQ broker (127.0.0.1:5672, user guest) unless it is already up.
set -euo pipefail
if (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
  exit 0
fi
rabbitmq-server -detached
# await_startup fails while the node has not begun to boot: ask again until it answers
for _ in $(seq 30); do
  rabbitmqctl await_startup >/dev/null 2>&1 && exit 0
  sleep 2
done
echo "the broker did not start" >&2
exit 1

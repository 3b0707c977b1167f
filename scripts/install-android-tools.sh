#!/usr/bin/env bash
# Installs the Debian packages the build and tests use when any is missing:
#   aapt                   -> /usr/bin/aapt (aapt1 from Android 10)
#   android-framework-res  -> /usr/share/android-framework-res/framework-res.apk (API 29), used as aapt -I
#   unzip                  -> used by scripts/android-res.sh to open the .aar files
#   rabbitmq-server        -> the message broker the app's CommsThread talks to
#   python3-pika           -> the RabbitMQ client of the back-end stand-in (stubs/backend)
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v rabbitmq-server >/dev/null 2>&1 \
   && /usr/bin/python3 -c "import pika" 2>/dev/null; then
  exit 0
fi
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
$SUDO apt-get update -qq
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip rabbitmq-server python3-pika >/dev/null

#!/usr/bin/env bash
# Builds and runs the tests on a clean checkout: Debian's aapt, framework-res and unzip, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
exec mvn -B test "$@"

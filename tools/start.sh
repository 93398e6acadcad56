#!/usr/bin/env bash
# Starts the program under Robolectric (see src/test/java/.../StartProgram.java): prints the texts
# on screen and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.screenshot="$PWD/target/screen.png" "$@"

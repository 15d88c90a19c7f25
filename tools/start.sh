#!/usr/bin/env bash
# The start command: builds if needed, then runs the app under Robolectric (stubs/device) with the
# bookstore stand-in (stubs/server) on 127.0.0.1. Commands are read from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" device.Device

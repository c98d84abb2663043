#!/usr/bin/env bash
# Starts the app with Robolectric as its host, inside the project's LAN namespace (lan/bin/java), and
# reads bridge calls from standard input. `bash start.sh scanner` starts the scanner stand-in there
# instead, from the last build.
set -euo pipefail
cd "$(dirname "$0")"
main=com.brabelor.smartclassroom.AppStart
if [ "${1:-}" = scanner ]; then
    main=stubs.ScannerStandIn
else
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
fi
exec lan/bin/java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" $main

#!/usr/bin/env bash
# Starts the app on this machine (README): builds it, then runs ru.talvovan.app_288000025840.Start
# (src/test/java), which creates the launcher through the manifest under Robolectric and prints
# its screen. Commands on standard input use it: "tap TEXT", "back", "quit" (README lists all).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -ntp test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  ru.talvovan.app_288000025840.Start 2> >(grep -v 'WARN: Android SDK' >&2)

#!/usr/bin/env bash
# Starts the game under Robolectric; commands come one a line on standard input.
set -e
cd "$(dirname "$0")"
bash .ci/deps
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.fennevio.game2048.GameConsole

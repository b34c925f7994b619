#!/bin/bash
# The start: builds the app and runs it under Robolectric as Android would (see src/test/java/.../Start.java).
# The stand-in server must be running: java stubs/server/stubserver/StubServer.java
set -e
cd "$(dirname "$0")/.."
# Starts of one checkout share target/: a start builds it only while no other start runs from it.
# A start named on its command line (bash build/start.sh tutor) draws the screen to target/screen-tutor.png.
export START_SCREEN="target/screen${1:+-$1}.png"
mkdir -p target && exec 9>>target/start.lock
if flock -n -x 9; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
fi
flock -s 9
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dsnapask.host=localhost -Dsnapask.sms=http://localhost:4000 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore co.drasalix.snapask.Start

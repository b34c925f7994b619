#!/bin/bash
# The start: builds the app and runs it under Robolectric as Android would (see src/test/java/.../Start.java).
# The stand-in server must be running: java stubs/server/stubserver/StubServer.java
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dsnapask.host=localhost -Dsnapask.sms=http://localhost:4000 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore co.drasalix.snapask.Start

#!/bin/bash
# Stand-in for the TV set: builds Plaza TV and runs it under Robolectric (stubs/.../TvSet.java),
# with the remote's keys read from standard input, one per line. Screens go to target/tv/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" net.pelvario.plazatv.TvSet

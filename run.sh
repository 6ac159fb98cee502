#!/bin/bash
# Starts the app under Robolectric, standing in for the car's Android screen (stubs/host/host/Start.java),
# with the stand-in server on 127.0.0.1:443. Usage: ./run.sh [usb-folder] [apk-folder]; then type commands
# on stdin: tap X Y | click TEXT | type NAME TEXT | pick | gps LAT LNG | notify PKG|TITLE|TEXT[|PNG] |
# remove PKG | window [PKG ID=TEXT ...] | back | shot FILE. The app's HTTP server answers on 127.0.0.1:8888
# until the process is killed.
set -e
USB=$(realpath -m "${1:-$(dirname "$0")/target/usb}")
APKS=$(realpath -m "${2:-$(dirname "$0")/target/apks}")
cd "$(dirname "$0")"
mkdir -p "$USB" "$APKS"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
{ echo "127.0.0.1 localhost $(hostname)"
  for h in update-server.example suggestqueries.google.com www.youtube.com; do echo "127.0.0.1 $h"; done; } > target/hosts
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=target/hosts -Drobolectric.usePreinstrumentedJars=false \
  -Dfile.encoding=UTF-8 -Dsun.stdout.encoding=UTF-8 $JAVA_OPTS \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.classpath)" host.Start "$USB" "$APKS"

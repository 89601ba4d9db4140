#!/usr/bin/env bash
# Builds the classes and starts the web server in this process:
#   ./start.sh <applicationHome> <settings.properties> [<webFolder> ...]
set -e
here=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -f "$here/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
exec java "@$here/jvm.args" -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
  io.toro.martini.web.TomcatWebServer "$@"

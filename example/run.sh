#!/usr/bin/env bash
# Runs the example (example/java) against the stand-in ad server of stubs/ on a free port of
# 127.0.0.1, then shows what the server printed and stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -f target/server.log
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.velmera.stub.StubAdServer 0 stubs/config.json > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -qs "listening on" target/server.log; do sleep 0.2; done
port=$(sed -n 's/.*listening on //p' target/server.log)
mvn -B -ntp -q test -Dtest=VelmeraExample -Dsurefire.failIfNoSpecifiedTests=false -Dvelmera.base_url="http://127.0.0.1:$port/"
echo "--- the stand-in ad server printed:"
cat target/server.log

#!/usr/bin/env bash
# Builds the browser, starts the handler server stand-in on localhost:8090 and opens the
# MicroEmulator phone window with the Browser MIDlet. The server stops with the window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" server.HandlerServer 8090 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$CP" org.microemu.app.Main --appclassloader system --resizableDevice 240 320 \
  --quit --impl org.microemu.cldc.file.FileSystem --propertiesjad src/main/resources/Browser.jad unnamed.Browser

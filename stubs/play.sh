#!/usr/bin/env bash
# Starts the game's stand-in server on localhost:18080 and the game in MicroEmulator's phone
# window, pointed at it by stubs/game.jad.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" server.GameServer 18080 stubs/web &
server=$!
trap 'kill $server' EXIT
java -cp "$cp" org.microemu.app.Main --propertiesjad stubs/game.jad --appclassloader system Main

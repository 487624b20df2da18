#!/usr/bin/env bash
# Builds the game, starts the stand-in server (stubs/StandInServer.java) on this machine, then the
# game in the MicroEmulator window with WRAPPER, its HTTP proxy pointing at that server. The server
# stops when the emulator closes. Where there is no display: xvfb-run -a ./play.sh
set -e
cd "$(dirname "$0")"
port=${PORT:-8808}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" StandInServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" \
	org.microemu.app.Main --appclassloader system WRAPPER

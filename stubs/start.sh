#!/usr/bin/env bash
# Builds what is missing, then starts the Entra ID stand-in with its demo data and the platform
# stand-in with the plug-in, both on loopback; Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
[ -n "$(ls target/plugins/*.jar 2>/dev/null)" ] || mvn -B -q -ntp package -DskipTests
cp="stubs/target/classes:$(cat stubs/target/classpath.txt)"
entra="http://127.0.0.1:${ENTRA_PORT:-8081}"
java -cp "$cp" entra.EntraIdServer "${ENTRA_PORT:-8081}" stubs/entra-demo.json &
trap 'kill $!' EXIT
java -Dmicrosoft.loginUrl="$entra" -Dmicrosoft.graphUrl="$entra" -cp "$cp" com.elvevik.platform.PlatformApplication \
	--server.address=127.0.0.1 --server.port="${PORT:-8080}" --plugins.dir=target/plugins

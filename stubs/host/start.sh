#!/usr/bin/env bash
# Stand-in for the Jira host: builds the plugin with its host stand-in, starts PostgreSQL and runs the host (host.Host) until Ctrl-C / SIGTERM.
# Usage: stubs/host/start.sh [JVM options, e.g. -Dupraise.http.port=2990]. Settings: see stubs/host/HostSettings.java.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$ROOT"
mvn -q -B compile
bash stubs/host/postgres.sh start
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -DincludeScope=runtime \
    -Dmdep.outputFile=target/host-classpath.txt
exec java "$@" -cp "target/classes:$(cat target/host-classpath.txt)" host.Host

#!/usr/bin/env bash
# Runs the control console stand-in: console.sh [host:]port ExecCommand [Name=value ...]
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" com.welnotix.console.ControlConsole "$@"

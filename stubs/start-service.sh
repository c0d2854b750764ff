#!/usr/bin/env bash
# Builds the service and starts it on a writable copy of stubs/sample (target/sample),
# with the IC card stand-in reading target/sample/card/card.p12.
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/sample
cp -r stubs/sample target/sample
mkdir -p target/sample/Send/In target/sample/Send/Out target/sample/Send/Bak target/sample/Recv/Out target/sample/Recv/Bak
cd target/sample
exec java -Dcard.p12=card/card.p12 -cp "../classes:$(cat ../classpath.txt)" com.welnotix.JCICSecurityService -Dservice.iniPath=.

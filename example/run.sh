#!/usr/bin/env bash
# Builds the service, starts the 8217 stand-in scale with the settings given here (default: weight
# 1.234 unit kg) and runs the example against it through jpos.xml's PIPE entry.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
cp="target/classes:target/test-classes:$(cat target/classpath)"
if [ $# -eq 0 ]; then set -- weight 1.234 unit kg; fi
java -cp "$cp" Scale8217StandIn "$@" &
trap 'kill $!' EXIT
java -cp "$cp" -Djpos.config.regPopulatorClass=jpos.config.simple.xml.SimpleXmlRegPopulator \
     -Djpos.config.populatorFile=jpos.xml ReadWeightExample

#!/usr/bin/env bash
# Runs any main class of the project with the built classpath, from the project root:
#   bash scripts/run.sh <main class> [arguments...]
# Task servers: bash scripts/run.sh com.obdevel.dev.rmi.ServerLauncher <server class> <config file>
set -eu
cd "$(dirname "$0")/.."
cp_file=target/classpath.txt
mkdir -p target
exec 9>target/run.lock
flock 9   # programs started together build once, one after the other
if [ ! -f "$cp_file" ] || [ -n "$(find . -name pom.xml -newer "$cp_file")" ]; then
  mvn -q -B -DskipTests install >&2
  mvn -q -B -pl 004_manage dependency:build-classpath -DexcludeGroupIds=com.obdevel -Dmdep.outputFile="$PWD/$cp_file" >&2
fi
flock -u 9
mkdir -p run/logs run/index run/signs
classes=001_dev/target/classes:002_rmi/target/classes:stubs/target/classes:003_service/target/classes:004_manage/target/classes
exec java -cp "$classes:$(cat "$cp_file")" "$@"

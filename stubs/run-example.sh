#!/usr/bin/env bash
# Starts the API stand-in on 127.0.0.1, points the mod at it and runs a script in the console host.
# Usage: bash stubs/run-example.sh [script]   (default: stubs/example.txt)
set -euo pipefail
cd "$(dirname "$0")/.."
script="${1:-stubs/example.txt}"
port=8765
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
mkdir -p run
java -Dfile.encoding=UTF-8 -cp "$cp" stubapi.ApiServer "$port" admin-key > run/api.log 2>&1 &
api=$!
trap 'kill $api' EXIT
mkdir -p run/config
[ -f run/config/galrarel.json ] || cat > run/config/galrarel.json <<JSON
{"apiUrl": "http://127.0.0.1:$port", "adminApiKey": "admin-key", "watchedOwner": "Bob",
 "webhookUrl": "http://127.0.0.1:$port/webhook/alerts", "githubToken": "token", "setupComplete": true}
JSON
sleep 1
base="http://127.0.0.1:$port"
java -Dfile.encoding=UTF-8 -Dsun.stdout.encoding=UTF-8 -Dfabric.configDir=run/config \
    -Dgalrarel.githubApi="$base" -Dgalrarel.modrinthApi="$base" -Dgalrarel.mojangApi="$base" \
    -cp "$cp" stubhost.ConsoleHost "$script"

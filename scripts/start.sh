#!/bin/bash
# Starts the whole program: MariaDB, the stand-ins of stubs/ (Mongo replacement, CAS sign-in, payment side),
# the SMTP server (GreenMail), then the web application in Jetty on http://localhost:8080/.
# Logs of the servers go to run/. Ctrl-C stops Jetty; `scripts/start.sh stop` stops the rest.
set -e
cd "$(dirname "$0")/.."
mkdir -p run
if [ "$1" = "stop" ]; then
	for f in run/*.pid; do [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
	exit 0
fi

bash scripts/mariadb.sh

mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=run/test-cp.txt
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=run
CP="target/test-classes:$(cat run/test-cp.txt)"

start() { # name, command...
	local name=$1; shift
	if [ -f "run/$name.pid" ] && kill -0 "$(cat "run/$name.pid")" 2>/dev/null; then return; fi
	nohup "$@" > "run/$name.log" 2>&1 &
	echo $! > "run/$name.pid"
}
start mongo java -cp "$CP" stubs.mongo.MongoStub 27017 stubs/data/seed.json
start smtp java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 -jar run/greenmail-standalone-1.6.15.jar
start cas java -cp "$CP" stubs.cas.CasStub 8081
start payment java -cp "$CP" stubs.payment.PaymentStub 8082
sleep 3

# Developer console: the SDK packages, each folder of src/main/sdk zipped into the SDK folder (setting sdk.folder)
SDK_FOLDER=$(sed -n 's/^sdk.folder=//p' src/main/resources/bravotra.properties)
mkdir -p "$SDK_FOLDER"
for d in src/main/sdk/*/; do (cd src/main/sdk && jar cfM "$SDK_FOLDER/$(basename "$d").zip" "$(basename "$d")"); done

exec mvn -B jetty:run "$@"

#!/usr/bin/env bash
# The start (README): starts the stand-in for the playlist and stream hosts (stubs/StubServer.java), then has
# Robolectric launch MainActivity with the stand-in's trust store and hosts file, and prints the Home screen.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/aar/resources.ap_ ] || bash build/prepare.sh
mkdir -p target/stubs
rm -f target/stubs/server.log
java stubs/StubServer.java target/stubs > target/stubs/server.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
for _ in $(seq 150); do grep -q "stub server ready" target/stubs/server.log 2>/dev/null && break; sleep 0.2; done
grep -q "stub server ready" target/stubs/server.log || { cat target/stubs/server.log; exit 1; }
mvn -B -q test -Dtest=StartHome -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.jvm.args="-Djavax.net.ssl.trustStore=$PWD/target/stubs/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit $*"

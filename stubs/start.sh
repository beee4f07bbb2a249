#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server/StandInServers.java) in the background, once: makes their TLS key
# and the trust store that the app's JVM is given (-Djavax.net.ssl.trustStore=target/stubs/trust.p12, with
# -Djdk.net.hosts.file=stubs/hosts pointing the code's host names at 127.0.0.1), then waits until they answer.
# A server already running from the same source is kept. Needs root for port 443.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/stubs
mkdir -p "$work"
hosts=$(grep -v '^#' stubs/hosts | awk '{print "dns:" $2}' | paste -sd, -)
if [ ! -f "$work/server.p12" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$hosts" -keystore "$work/server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in >/dev/null 2>&1
  keytool -exportcert -alias stand-in -keystore "$work/server.p12" -storepass stand-in -rfc -file "$work/server.pem" >/dev/null 2>&1
  rm -f "$work/trust.p12"
  keytool -importcert -noprompt -alias stand-in -file "$work/server.pem" -keystore "$work/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
sum=$(sha1sum stubs/server/StandInServers.java | cut -c1-40)
if [ -f "$work/server.pid" ] && kill -0 "$(cat "$work/server.pid")" 2>/dev/null; then
  [ "$(cat "$work/server.sum" 2>/dev/null)" = "$sum" ] && exit 0
  kill "$(cat "$work/server.pid")"; sleep 1
fi
: > "$work/received.log"
nohup java stubs/server/StandInServers.java "$work" > "$work/server.out" 2>&1 &
echo $! > "$work/server.pid"; echo "$sum" > "$work/server.sum"
for _ in $(seq 1 60); do
  grep -q 'ready:' "$work/server.out" && exit 0
  kill -0 "$(cat "$work/server.pid")" 2>/dev/null || { cat "$work/server.out"; exit 1; }
  sleep 0.5
done
echo "stand-in servers did not start"; cat "$work/server.out"; exit 1

#!/usr/bin/env bash
# Starts the test XMPP server (prosody) on 127.0.0.1:5222 with accounts user, friend and other (password "secret") on each of its
# hosts; makes a self-signed certificate for each host and adds it to the trust store that the tests use ($TRUSTSTORE, password changeit).
set -eu
dir=${PROSODY_DIR:-$PWD/target/prosody}
export PROSODY_DIR=$dir
mkdir -p "$dir/data" "$dir/certs"
# The test JVM's hosts file (-Djdk.net.hosts.file): the fixed server names of the Google Talk and Facebook configurations are this machine.
echo "127.0.0.1 localhost talk.google.com chat.facebook.com $(hostname)" > "$dir/hosts"
export PROSODY_SRC="$(cd "$(dirname "$0")" && pwd)"
cfg=$PROSODY_SRC/prosody.cfg.lua
store=${TRUSTSTORE:-$dir/truststore.jks}
for h in localhost gmail chat.facebook.com; do
  [ -f "$dir/certs/$h.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$h" -keyout "$dir/certs/$h.key" -out "$dir/certs/$h.crt" 2>/dev/null
  keytool -list -alias "$h" -keystore "$store" -storepass changeit >/dev/null 2>&1 ||
    keytool -importcert -noprompt -alias "$h" -file "$dir/certs/$h.crt" -keystore "$store" -storepass changeit >/dev/null
  for u in user friend other; do prosodyctl --config "$cfg" register "$u" "$h" secret >/dev/null; done
done
if [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then exit 0; fi
prosody -D --config "$cfg"
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start; see $dir/prosody.log" >&2; exit 1

#!/usr/bin/env bash
# Starts the test XMPP server (prosody) on 127.0.0.1:5222 with accounts user, friend and other (password "secret") on localhost.
set -eu
dir=${PROSODY_DIR:-$PWD/target/prosody}
export PROSODY_DIR=$dir
mkdir -p "$dir/data"
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
if [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then exit 0; fi
for u in user friend other; do prosodyctl --config "$cfg" register "$u" localhost secret >/dev/null; done
prosody -D --config "$cfg"
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start; see $dir/prosody.log" >&2; exit 1

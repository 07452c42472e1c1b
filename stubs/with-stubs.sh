#!/usr/bin/env bash
# Runs a command with the stand-in up: makes its data (make.sh), starts StubServer, runs the
# command, then stops the stand-in by its PID.
set -e
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/make.sh"
java "$here/StubServer.java" "$here" &
pid=$!
trap 'kill $pid' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
"$@"

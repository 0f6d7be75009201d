#!/usr/bin/env bash
# Stops the stand-in (stubs/StandIn.java) that stubs/start.sh started: only the pid in stubs/.pid,
# and only while that pid is still a StandIn.java process.
DIR="$(cd "$(dirname "$0")" && pwd)"
[ -f "$DIR/.pid" ] || exit 0
pid="$(cat "$DIR/.pid")"
if ps -p "$pid" -o args= 2>/dev/null | grep -q "StandIn.java"; then
	kill "$pid"
	for _ in $(seq 1 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	echo "StandIn $pid stopped"
fi
rm -f "$DIR/.pid"

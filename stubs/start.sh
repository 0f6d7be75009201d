#!/usr/bin/env bash
# Starts the stand-in for the platform's servers (stubs/StandIn.java) in the background, unless
# something already listens on 127.0.0.1:12580. Waits (up to 60 s) for "StandIn listening",
# writes its pid to stubs/.pid and prints it. stubs/stop.sh stops only what this script started.
# With --stop-with-parent (the Maven build), it also stops it once the calling process has ended.
DIR="$(cd "$(dirname "$0")" && pwd)"
if (exec 3<>/dev/tcp/127.0.0.1/12580) 2>/dev/null; then
	echo "StandIn already listening (not started by start.sh)"
	exit 0
fi
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
nohup "$JAVA" "$DIR/StandIn.java" "$DIR" </dev/null >"$DIR/standin.log" 2>&1 &
pid=$!
echo "$pid" >"$DIR/.pid"
for _ in $(seq 1 600); do
	if grep -q "StandIn listening" "$DIR/standin.log" 2>/dev/null; then
		if [ "${1:-}" = "--stop-with-parent" ]; then
			parent=$PPID
			nohup bash -c "while kill -0 $parent 2>/dev/null; do sleep 1; done; \"$DIR/stop.sh\"" </dev/null >/dev/null 2>&1 &
		fi
		echo "$pid"
		exit 0
	fi
	if ! kill -0 "$pid" 2>/dev/null; then
		cat "$DIR/standin.log" >&2
		rm -f "$DIR/.pid"
		echo "StandIn did not start" >&2
		exit 1
	fi
	sleep 0.1
done
kill "$pid" 2>/dev/null
rm -f "$DIR/.pid"
echo "StandIn not listening after 60 s" >&2
exit 1

#!/bin/bash
# Usage: stubs/with-servers.sh COMMAND...
# Starts the stand-in servers: stubs/server.py (the app's server) on ${YIXUN_PORT:-8080} and, when
# stubs/renren.py exists and nothing answers on 127.0.0.1:443 yet, stubs/renren.py (Renren's API,
# port 443). Waits until they answer, exports YIXUN_SERVER=http://localhost:$PORT, runs COMMAND,
# stops what it started and exits with COMMAND's status. Server logs go to
# ${TMPDIR:-/tmp}/yixun-server-$PORT.log and ${TMPDIR:-/tmp}/yixun-renren.log.
DIR=$(cd "$(dirname "$0")" && pwd)
PORT=${YIXUN_PORT:-8080}
LOGS=${TMPDIR:-/tmp}
PIDS=()
export YIXUN_SERVER=http://localhost:$PORT

stop() {
	for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null; done
}
trap stop EXIT
trap 'exit 130' INT TERM

answers() { # answers PORT: something accepts connections on 127.0.0.1:PORT
	python3 -c 'import socket, sys; socket.create_connection(("127.0.0.1", int(sys.argv[1])), 1).close()' "$1" 2>/dev/null
}

start() { # start PORT LOG SCRIPT ARGS...: run SCRIPT, wait up to 10 s until PORT answers
	local port=$1 log=$2
	shift 2
	python3 "$@" >"$log" 2>&1 &
	local pid=$!
	PIDS+=("$pid")
	for _ in $(seq 100); do
		kill -0 "$pid" 2>/dev/null || { echo "with-servers: $1 exited, see $log" >&2; exit 1; }
		answers "$port" && return 0
		sleep 0.1
	done
	echo "with-servers: $1 does not answer on port $port, see $log" >&2
	exit 1
}

if answers "$PORT"; then
	echo "with-servers: port $PORT is already in use" >&2
	exit 1
fi
start "$PORT" "$LOGS/yixun-server-$PORT.log" "$DIR/server.py" "$PORT"
if [ -f "$DIR/renren.py" ] && ! answers 443; then
	start 443 "$LOGS/yixun-renren.log" "$DIR/renren.py"
fi

"$@"
status=$?
exit $status

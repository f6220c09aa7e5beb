#!/usr/bin/env bash
# Starts the local stand-ins for every server the client talks to (see Stubs.java), in the
# background, in one JVM bound to 127.0.0.1: XMPP on 5222 and 5223 (TLS), HTTP on 80, HTTPS on 443.
#   bash stubs/start.sh        compile to target/stubs, (re)start, wait until the ports answer
#   bash stubs/start.sh stop   stop the stand-ins (pid in target/stubs.pid)
# Output goes to target/stubs.log. STUBS_DATA=folder uses another copy of the data files.
# Point the client at them with:
#   -Djdk.net.hosts.file=stubs/hosts
#   -Djavax.net.ssl.trustStore=stubs/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
# Key stores (password changeit): stubs/server.jks holds the server key (CN and SAN
# www.service.example, SAN talk.google.com), stubs/truststore.jks its certificate.
set -e
cd "$(dirname "$0")/.."
PIDFILE=target/stubs.pid

stop() {
    if [ -f "$PIDFILE" ]; then
        pid=$(cat "$PIDFILE")
        if ps -p "$pid" -o args= 2>/dev/null | grep -q 'Stubs'; then
            kill "$pid"
            for _ in $(seq 50); do ps -p "$pid" >/dev/null 2>&1 || break; sleep 0.1; done
        fi
        rm -f "$PIDFILE"
    fi
}

stop
[ "$1" = stop ] && exit 0

mkdir -p target/stubs
javac -nowarn -d target/stubs stubs/*.java
nohup java -cp target/stubs Stubs "${STUBS_DATA:-stubs}" >target/stubs.log 2>&1 &
echo $! >"$PIDFILE"

for _ in $(seq 60); do
    up=0
    for port in 80 443 5222 5223; do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && up=$((up + 1))
    done
    [ $up = 4 ] && { echo "stand-ins running (pid $(cat $PIDFILE))"; exit 0; }
    ps -p "$(cat $PIDFILE)" >/dev/null 2>&1 || break
    sleep 0.5
done
echo "stand-ins did not start; see target/stubs.log" >&2
cat target/stubs.log >&2
stop
exit 1

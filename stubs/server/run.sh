#!/usr/bin/env bash
# STAND-IN, NOT THE REAL SERVICES. Starts and stops the local HTTPS server (Server.java beside this
# script) that plays cloud-api.yandex.net, huggingface.co, api.x.ai, ngw.devices.sberbank.ru:9443
# and gigachat.devices.sberbank.ru on 127.0.0.1:443 and :9443. Needs only the JDK and coreutils;
# listening on 443 needs root. Everything it makes (certificate, keys, files) is made fresh in DIR
# at each start and is never committed.
#
#   run.sh start DIR   prepare DIR and start the server (stops a running one first)
#   run.sh stop DIR    stop it
#
# A JVM reaches it with:
#   -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -Eeuo pipefail
trap 'echo "run.sh: failed at line $LINENO: $BASH_COMMAND" >&2' ERR

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
HOSTS=(cloud-api.yandex.net huggingface.co api.x.ai ngw.devices.sberbank.ru gigachat.devices.sberbank.ru localhost)
PASS=changeit
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"

usage() { echo "usage: $0 start|stop DIR" >&2; exit 2; }
[ $# -eq 2 ] || usage
CMD="$1"
case "$CMD" in start|stop) ;; *) usage ;; esac
if [ "$CMD" = stop ] && [ ! -d "$2" ]; then exit 0; fi
mkdir -p "$2"
DIR="$(cd "$2" && pwd)"

# True when DIR/server.pid names a live process that is this server.
running() {
    [ -f "$DIR/server.pid" ] || return 1
    local pid; pid="$(cat "$DIR/server.pid")"
    [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q "Server.java"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# keytool, quiet unless it fails.
keytool_quiet() { local out; out="$("$KEYTOOL" "$@" 2>&1)" || { echo "$out" >&2; return 1; }; }

stop() {
    if running; then
        local pid; pid="$(cat "$DIR/server.pid")"
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 50); do [ -d "/proc/$pid" ] || break; sleep 0.1; done
        if [ -d "/proc/$pid" ]; then kill -9 "$pid" 2>/dev/null || true; sleep 0.2; fi
        echo "stand-in server stopped (pid $pid)"
    fi
    rm -f "$DIR/server.pid"
}

start() {
    stop
    for port in 443 9443; do
        if port_open "$port"; then echo "port $port is already taken by another process" >&2; exit 1; fi
    done

    # Fresh self-signed certificate for the stood-in host names, and a trust store holding just it.
    rm -f "$DIR/server.p12" "$DIR/truststore.p12" "$DIR/server.crt"
    local san; san="$(printf 'dns:%s,' "${HOSTS[@]}")"; san="${san%,}"
    keytool_quiet -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 30 \
        -dname "CN=local stand-in" -ext "SAN=$san" -storetype PKCS12 \
        -keystore "$DIR/server.p12" -storepass "$PASS" -keypass "$PASS"
    keytool_quiet -exportcert -rfc -alias stand-in -keystore "$DIR/server.p12" -storepass "$PASS" \
        -file "$DIR/server.crt"
    keytool_quiet -importcert -noprompt -alias stand-in -file "$DIR/server.crt" -storetype PKCS12 \
        -keystore "$DIR/truststore.p12" -storepass "$PASS"

    # Host names to 127.0.0.1, in /etc/hosts format, for -Djdk.net.hosts.file.
    : >"$DIR/hosts"
    for h in "${HOSTS[@]}"; do echo "127.0.0.1 $h" >>"$DIR/hosts"; done

    # Two fresh random keys: line 1 for Grok (Bearer), line 2 the GigaChat authorization key (Basic).
    {
        echo "xai-$(head -c 32 /dev/urandom | od -An -tx1 | tr -d ' \n')"
        head -c 48 /dev/urandom | base64 -w0; echo
    } >"$DIR/accepted-keys"
    chmod 600 "$DIR/accepted-keys"

    # The served folder: an update .apk with a version above the app's 1.22, and a 60 MB model.
    mkdir -p "$DIR/files"
    head -c 4096 /dev/urandom >"$DIR/files/notepad-9.9.apk"
    rm -f "$DIR/files/ggml-base.bin"
    truncate -s 60M "$DIR/files/ggml-base.bin"

    nohup "$JAVA" "$HERE/Server.java" "$DIR" >"$DIR/server.log" 2>&1 </dev/null &
    echo $! >"$DIR/server.pid"

    for _ in $(seq 1 600); do   # at most about 60 s (the source launcher compiles first)
        if ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
            echo "stand-in server died while starting; $DIR/server.log:" >&2; cat "$DIR/server.log" >&2
            rm -f "$DIR/server.pid"; exit 1
        fi
        if port_open 443 && port_open 9443; then
            echo "stand-in server up (pid $(cat "$DIR/server.pid")) on 127.0.0.1:443 and :9443, DIR=$DIR"
            return 0
        fi
        sleep 0.1
    done
    echo "stand-in server did not open ports 443 and 9443 in time; $DIR/server.log:" >&2
    cat "$DIR/server.log" >&2
    stop
    exit 1
}

case "$CMD" in
    start) start ;;
    stop) stop ;;
    *) usage ;;
esac

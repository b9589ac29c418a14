#!/usr/bin/env bash
# STAND-IN: starts the stand-in for the sign-in (identity) service and the patch download server
# (AruServer.java beside this script), written for this project's tests; it is not the real service.
#
# usage: start.sh <port> <patch-folder> [state-dir [server options...]]
#   port 0 picks a free port; server options (--token-seconds, --device-seconds, --interval,
#   --min-poll-millis) go to AruServer.java as they are. The state folder (a new temp folder when not given) receives:
#     server.p12       the self-signed server certificate and key (made here with the JDK's keytool)
#     truststore.p12   the certificate alone, for the client (javax.net.ssl.trustStore)
#     server.env       the settings of this server (address, client id/secret, user, trust store), mode 600
#     server.log       what the server prints;  server.pid  its process id (stop: kill "$(cat server.pid)")
# The client id/secret and the user name/password come from ARU_STUB_CLIENT_ID, ARU_STUB_CLIENT_SECRET,
# ARU_STUB_USER and ARU_STUB_PASSWORD; those not set are made up at random for this server.
# Point the utility at it with -Doracle.commons.aru.identity_server=$ARU_STUB_URL (see server.env) and
# trust its certificate; make_client_wallet.sh makes the client wallet the utility signs in with.
set -euo pipefail

if [ $# -lt 2 ]; then
  echo "usage: $0 <port> <patch-folder> [state-dir [server options...]]" >&2
  exit 2
fi
here="$(cd "$(dirname "$0")" && pwd)"
port="$1"
folder="$(cd "$2" && pwd)"
state="${3:-$(mktemp -d "${TMPDIR:-/tmp}/aru_server.XXXXXX")}"
shift $(( $# < 3 ? $# : 3 ))
mkdir -p "$state"
state="$(cd "$state" && pwd)"
chmod 700 "$state"

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"

random_text() {
  head -c 24 /dev/urandom | base64 | tr -dc 'A-Za-z0-9' | head -c 24
}

client_id="${ARU_STUB_CLIENT_ID:-aru-stub-client-$(random_text | head -c 8)}"
client_secret="${ARU_STUB_CLIENT_SECRET:-$(random_text)}"
user="${ARU_STUB_USER:-aru-stub-user@example.invalid}"
password="${ARU_STUB_PASSWORD:-$(random_text)}"
storepass="$(random_text)"
trustpass="$(random_text)"

rm -f "$state/server.p12" "$state/truststore.p12" "$state/server.crt"
"$KEYTOOL" -genkeypair -alias aru_server -keyalg RSA -keysize 2048 -validity 30 \
  -storetype PKCS12 -keystore "$state/server.p12" -storepass "$storepass" \
  -dname "CN=localhost" -ext "SAN=ip:127.0.0.1,dns:localhost" >/dev/null 2>&1
"$KEYTOOL" -exportcert -alias aru_server -keystore "$state/server.p12" -storepass "$storepass" \
  -rfc -file "$state/server.crt" >/dev/null 2>&1
"$KEYTOOL" -importcert -noprompt -alias aru_server -file "$state/server.crt" \
  -storetype PKCS12 -keystore "$state/truststore.p12" -storepass "$trustpass" >/dev/null 2>&1

: > "$state/server.log"
nohup "$JAVA" "$here/AruServer.java" "$port" "$folder" \
  --keystore "$state/server.p12" --storepass "$storepass" \
  --client-id "$client_id" --client-secret "$client_secret" \
  --user "$user" --password "$password" "$@" >> "$state/server.log" 2>&1 &
pid=$!
echo "$pid" > "$state/server.pid"

url=""
for _ in $(seq 1 300); do
  url="$(sed -n 's/^AruServer listening on \(https:[^ ]*\).*/\1/p' "$state/server.log" | head -n 1)"
  [ -n "$url" ] && break
  if ! kill -0 "$pid" 2>/dev/null; then
    cat "$state/server.log" >&2
    echo "the server did not start" >&2
    exit 1
  fi
  sleep 0.1
done
if [ -z "$url" ]; then
  kill "$pid" 2>/dev/null || true
  echo "the server did not start in time" >&2
  exit 1
fi

umask 077
cat > "$state/server.env" <<ENV
ARU_STUB_URL='$url'
ARU_STUB_PID='$pid'
ARU_STUB_CLIENT_ID='$client_id'
ARU_STUB_CLIENT_SECRET='$client_secret'
ARU_STUB_USER='$user'
ARU_STUB_PASSWORD='$password'
ARU_STUB_TRUSTSTORE='$state/truststore.p12'
ARU_STUB_TRUSTSTORE_PASSWORD='$trustpass'
ENV
echo "$state"

#!/usr/bin/env bash
# STAND-IN: makes the client wallet of the stand-in for the sign-in service and the patch download server
# (AruServer.java), written for this project's tests: a wallet of the wallet stand-in
# (stubs/java/oracle/security/pki) holding the stand-in's client id/secret as the HTTP Basic credential,
# under the alias the utility reads (pbasic, IdentityServer.getAlias()).
#
# usage: make_client_wallet.sh <state-dir of start.sh> [wallet-dir]
#   wallet-dir defaults to <state-dir>/client_wallet. The wallet password is ARU_STUB_WALLET_PASSWORD, else
#   made up at random. Writes <state-dir>/client.env with the two settings the utility reads:
#     ORACLE_COMMONS_ARU_CLIENT_WALLET            (-Doracle.commons.aru.client_wallet)
#     ORACLE_COMMONS_ARU_CLIENT_WALLET_PASSWORD   (-Doracle.commons.aru.client_wallet_password)
# The wallet stand-in's classes are taken from target/classes when the build made them, else compiled
# into a temp folder.
set -euo pipefail

if [ $# -lt 1 ]; then
  echo "usage: $0 <state-dir> [wallet-dir]" >&2
  exit 2
fi
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
state="$(cd "$1" && pwd)"
wallet_dir="${2:-$state/client_wallet}"
alias_name="${ARU_STUB_CLIENT_ALIAS:-pbasic}"

# shellcheck disable=SC1091
. "$state/server.env"

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
JAVAC="${JAVA_HOME:+$JAVA_HOME/bin/}javac"

classes="$root/target/classes"
tmp=""
if [ ! -f "$classes/oracle/security/pki/OracleWallet.class" ]; then
  tmp="$(mktemp -d "${TMPDIR:-/tmp}/aru_wallet.XXXXXX")"
  trap 'rm -rf "$tmp"' EXIT
  "$JAVAC" -d "$tmp" $(find "$root/stubs/java/oracle/security/pki" -name '*.java')
  classes="$tmp"
fi

wallet_password="${ARU_STUB_WALLET_PASSWORD:-$(head -c 24 /dev/urandom | base64 | tr -dc 'A-Za-z0-9' | head -c 20)}"
umask 077
wallet_file="$(printf '%s\n%s\n%s\n' "$ARU_STUB_CLIENT_ID" "$ARU_STUB_CLIENT_SECRET" "$wallet_password" \
  | "$JAVA" -cp "$classes" "$here/MakeClientWallet.java" "$wallet_dir" "$alias_name")"

cat > "$state/client.env" <<ENV
ORACLE_COMMONS_ARU_CLIENT_WALLET='$wallet_file'
ORACLE_COMMONS_ARU_CLIENT_WALLET_PASSWORD='$wallet_password'
ENV
echo "$wallet_file"

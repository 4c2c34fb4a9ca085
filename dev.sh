#!/usr/bin/env bash
# The project's one entry point.
#   bash dev.sh test    installs what the build needs (Debian packages), builds, and runs all tests
#   bash dev.sh start   the same install, then starts the app's launcher activity in its host,
#                       Robolectric: prints the texts of the first screen and writes target/main-screen.png
# Both start the stand-in HTTPS server of stubs/server (see README) and stop it at the end.
set -euo pipefail
cd "$(dirname "$0")"
STUB_DIR="$PWD/target/stub"

install_packages() {
  local missing=()
  command -v aapt >/dev/null || missing+=(aapt)
  [ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
  command -v pocketsphinx_continuous >/dev/null || missing+=(pocketsphinx)
  [ -d /usr/share/pocketsphinx/model/en-us ] || missing+=(pocketsphinx-en-us)
  command -v flite >/dev/null || missing+=(flite)
  command -v mvn >/dev/null || missing+=(maven)
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
  fi
}

install_packages
stubs/server/run.sh start "$STUB_DIR"
trap 'stubs/server/run.sh stop "$STUB_DIR"' EXIT
case "${1:-test}" in
  test)  mvn -B test -Dstub.dir="$STUB_DIR" ;;
  start) mvn -B test -Dstub.dir="$STUB_DIR" -Dtest=MainScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
  *) echo "usage: bash dev.sh [test|start]" >&2; exit 2 ;;
esac

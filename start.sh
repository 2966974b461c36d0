#!/usr/bin/env bash
# Starts SatView: the image host stand-in (Python's http.server over stubs/imagehost) on
# localhost:8642, then the app under Robolectric through the splash into the main screen.
set -e
cd "$(dirname "$0")"
python3 -m http.server 8642 --bind 127.0.0.1 --directory stubs/imagehost >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false "$@"

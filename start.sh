#!/usr/bin/env bash
# Start: the app under Robolectric (the Android host here), launched as the launcher would, with the
# piano stand-in plugged in; prints what it shows and saves the screen as target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^+ aapt\|WARN: Android SDK'

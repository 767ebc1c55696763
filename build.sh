#!/usr/bin/env bash
# Builds the SDK and runs its tests on a clean checkout. Extra arguments go to Maven (default: test).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v npm >/dev/null \
        || ! command -v gcc >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res npm unzip gcc libc6-dev >/dev/null
fi
mvn -B "${@:-test}"

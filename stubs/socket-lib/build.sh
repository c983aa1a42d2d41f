#!/usr/bin/env bash
# Builds the libsocket-lib stand-in (socket-lib.c) into the folder given; Maven runs it (pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f "${JAVA_HOME:-}/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$1"
gcc -O2 -Wall -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$1/libsocket-lib.so" socket-lib.c -lpthread

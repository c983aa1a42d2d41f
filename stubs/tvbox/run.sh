#!/usr/bin/env bash
# Compiles the TV box stand-in (TvBox.java and the parts it hands messages to, each a file here)
# into target/tvbox and starts it; the arguments are TvBox's.
set -euo pipefail
cd "$(dirname "$0")/../.."
javac -d target/tvbox stubs/tvbox/*.java
exec java -cp target/tvbox TvBox "$@"

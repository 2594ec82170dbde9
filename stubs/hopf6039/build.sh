#!/bin/bash
# Builds the stand-in libhopf6039_jni.so (see hopf6039_jni.c) into OUTDIR (default target/native);
# the JNI header is generated from the Java class with javac -h, so the names always match.
set -eu
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
OUT=$(mkdir -p "${1:-$ROOT/target/native}" && cd "${1:-$ROOT/target/native}" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
javac -nowarn -h "$OUT/include" -d "$OUT/classes" "$ROOT"/src/main/java/at/ixtenia/lib/hopf6039/*.java
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$OUT/include" \
	-o "$OUT/libhopf6039_jni.so" "$ROOT/stubs/hopf6039/hopf6039_jni.c"

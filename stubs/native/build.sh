#!/bin/bash
# Builds the stand-in for the native engine (no game logic, prints each call) with the
# machine's gcc: build.sh OUTDIR JAVA_HOME
set -e
out="$1"
jdk="$2"
src="$(cd "$(dirname "$0")" && pwd)"
flags="-shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
mkdir -p "$out"
gcc $flags -o "$out/libjgxcore.so" "$src/jgxcore.c" "$src/engine.c"
gcc $flags -o "$out/libucplatform.so" "$src/ucplatform.c" "$src/engine.c"
gcc $flags -o "$out/libbattlelogic_mj.so" "$src/battlelogic_mj.c"
gcc $flags -o "$out/libextension.so" "$src/extension.c"

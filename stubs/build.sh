#!/bin/sh
# Builds the stand-ins from stubs/ into target/bin/, where the program finds them through
# AppPaths.binDir when started with -Dcompose.application.resources.dir=target:
#   target/bin/libincycore.so        stand-in of the native core library (incycore.c)
#   target/bin/incy-worker           stand-in of the worker binary (worker.c + incycore.c)
#   target/bin/incy-helper-linux.sh  stand-in of the Linux root helper script
# Run from the repository root: sh stubs/build.sh   (safe to run again)
set -eu
cd "$(dirname "$0")/.."
mkdir -p target/bin
CFLAGS="-O2 -Wall -Wextra -Wno-unused-parameter"
gcc $CFLAGS -fPIC -shared -pthread -fvisibility=hidden -o target/bin/libincycore.so stubs/incycore.c
gcc $CFLAGS -pthread -o target/bin/incy-worker stubs/worker.c stubs/incycore.c
cp stubs/incy-helper-linux.sh target/bin/incy-helper-linux.sh
chmod +x target/bin/incy-worker target/bin/incy-helper-linux.sh
echo "stand-ins built in target/bin"

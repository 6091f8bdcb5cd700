#!/bin/sh
# Builds <outdir>/libH264Android.so from H264Android.c beside this script.
# Usage: sh src/main/jni/build.sh <outdir> <java.home>
# Needs gcc, pkg-config, libavcodec-dev and libswscale-dev (Debian packages).
set -e
if [ $# -ne 2 ]; then
	echo "usage: sh $0 <outdir> <java.home>" >&2
	exit 2
fi
out=$1
jhome=$2
# java.home is the JDK on Java 9+; on Java 8 it is its jre/ folder
[ -f "$jhome/include/jni.h" ] || jhome=$jhome/..
src=$(dirname "$0")/H264Android.c
av=$(pkg-config --cflags --libs libavcodec libavutil libswscale)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" \
	-o "$out/libH264Android.so" "$src" $av -lpthread

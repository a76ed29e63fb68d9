#!/bin/sh
# Puts the loader stand-in (stubs/linker64) at /system/bin/linker64 when nothing is there; .ci/run,
# the launcher and the tests call it before they run the app.
[ -e /system/bin/linker64 ] || install -D -m 755 "$(dirname "$0")/linker64" /system/bin/linker64

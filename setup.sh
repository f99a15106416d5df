#!/bin/sh
# One-time machine setup for the Maven build (Debian, run as root). .ci/run calls it; it is idempotent.
#   aapt                  - Android Asset Packaging Tool 1 (Debian build of AOSP 10's aapt)
#   android-framework-res - /usr/share/android-framework-res/framework-res.apk (API 29), linked with -I
#   unzip                 - the build unzips each AAR into its own folder
#   gcc, libc6-dev, libmp3lame-dev - the native stand-ins in stubs/native (the MP3 one encodes through LAME)
set -e
PKGS="aapt android-framework-res unzip gcc libc6-dev libmp3lame-dev"
missing=""
for p in $PKGS; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $missing
fi
aapt version

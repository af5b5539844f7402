#!/bin/sh
# Android build steps that plain Maven can't do, run by exec-maven-plugin in
# generate-sources (after dependency:copy-dependencies put every AAR of the
# dependency tree into <builddir>/aar/):
#   1. unpack each AAR; its classes.jar goes into <builddir>/classes, which is
#      on both the compile and the test class path;
#   2. aapt (Debian's v1): app res + every AAR's res -> R.java for the app
#      package, the framework packages and each AAR's package, plus the binary
#      resource apk that Robolectric loads.
# Usage: android-prep.sh <basedir> <builddir> [extra-packages, colon-separated]
set -eu
BASE=$1
OUT=$2
EXTRA_PACKAGES=${3:-}                           # more packages that get an R class
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$OUT/classes" "$OUT/generated-sources/r" "$OUT/aapt"
set -- -S "$BASE/src/main/res"                  # first -S wins on conflicts
for aar in "$OUT"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$OUT/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 vs. AARs built by aapt2 for newer platforms:
    #  - it wants <item type="id" name=".."/> where aapt2 writes <id name=".."/>
    #  - framework-res.apk of API 29 has no android:lStar (API 31; androidx.core >= 1.6)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    set -- "$@" -S "$dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then
      EXTRA_PACKAGES="${EXTRA_PACKAGES:+$EXTRA_PACKAGES:}$pkg"
    fi
  fi
done

if [ -d "$BASE/src/main/assets" ]; then
  set -- "$@" -A "$BASE/src/main/assets"        # assets go into the apk too
fi

if [ -n "$EXTRA_PACKAGES" ]; then
  set -- "$@" --extra-packages "$EXTRA_PACKAGES"
fi

# audio assets are opened with AssetManager.openFd, so they stay uncompressed
aapt package -f -m --auto-add-overlay -0 ogg -0 mp3 -0 wav \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "$@" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/aapt/resources.ap_"

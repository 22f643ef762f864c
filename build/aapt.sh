#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt, as the Android build would: the app's res/ over
# the res/ of every AAR, linked against Debian's framework-res.apk. Writes target/app.apk (the
# compiled resources Robolectric loads) and the R classes of the libraries; the app's own R stays
# the hand-written one in src/main/java. Also unpacks the AARs' classes.jar onto the class path.
set -euo pipefail
T=$1; cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/generated-sources/r"
args=(); pkgs=()
for d in "$T"/aars/*/; do
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF')
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.apk" --extra-packages "$extra"
rm -f "$T/generated-sources/r/com/google/mediapipe/examples/poselandmarker/R.java"

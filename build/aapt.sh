#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt, as the Android build would: the app's res/ over
# the res/ of every AAR, linked against Debian's framework-res.apk. Writes target/app.apk (the
# compiled resources Robolectric loads) and the R classes of the libraries; the app's own R stays
# the hand-written one in src/main/java. Also unpacks the AARs that Maven copied, and their classes.jar
# onto the class path.
set -euo pipefail
T=$1; cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/generated-sources/r"
args=(); pkgs=()
# aapt 10 reads the AARs' resources once three aapt2 forms are rewritten: <id> tags, formats given to
# android: attributes, and @id references to ids that a later file declares.
for a in "$T"/aars/*.aar; do d=${a%.aar}; [ -d "$d" ] && continue
  unzip -qqo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
done
for d in "$T"/aars/*/; do
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar")
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.apk" --extra-packages "$extra"
# Debian's aapt writes one flat R.java, last package wins: each library gets a copy under its own package.
r="$T/generated-sources/r"
for p in "${pkgs[@]}"; do mkdir -p "$r/${p//.//}"; sed "0,/^package .*;/s//package $p;/" "$r/R.java" > "$r/${p//.//}/R.java"; done
rm -f "$r/R.java"

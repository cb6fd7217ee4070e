#!/usr/bin/env bash
# Build step (run by Maven in the initialize phase): Maven puts no AAR on a class path, so this unpacks
# each AAR's classes into the output directory, then runs Debian's aapt over the app's and the AARs'
# resources. It writes R for the app and every library package, the resource apk and the
# test_config.properties that Robolectric reads.
# Usage: android-res.sh <work dir> <classes dir>
set -euo pipefail
work=$1; classes=$2
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work/res" "$work/gen" "$work/config"
mkdir -p "$work/res" "$work/gen" "$work/config/com/android/tools" "$classes"
res_args=(); packages=()
for aar in "$work"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$work/res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || true; }
  done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$work/gen" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_args[@]}" -I "$framework" --extra-packages "$extra" -F "$work/resources.apk"
cat > "$work/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.garvimex.canlitv
PROPS

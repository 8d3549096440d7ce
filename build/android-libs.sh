#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aars and runs Debian's aapt:
# each AAR's classes go to target/classes (on the compile and test class paths), its res/ is fed
# to aapt, which writes R for the app and every library package with resources, and packs the
# resource apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=${TARGET:-target}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar-res/$name"
  if [ ! "$out/.unpacked" -nt "$aar" ]; then
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
    touch "$out/.unpacked"
  fi
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqn "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
  done
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
config="$target/classes/com/android/tools"
mkdir -p "$config"
top=$(pwd)
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.kujo.superpower
PROPS

#!/usr/bin/env bash
# Unzips the classes of the AARs that Maven copied to target/aars/{main,test} and runs Debian's
# aapt: R.java for the app and each AAR package, the resource apk and Robolectric's
# test_config.properties.  usage: android-res.sh <basedir> <buildDir>
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=co.calrotor.app
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "apt-get install aapt android-framework-res unzip" >&2; exit 1; }
EXPLODED=$OUT/aar-exploded; GEN=$OUT/generated-sources/r
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"
res_args=(); pkgs=()
explode() {   # $1 aar, $2 classes destination, $3 main|test
  local dir=$EXPLODED/$(basename "$1" .aar) j
  unzip -q -o "$1" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; done
  [ "$3" = main ] || return 0
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
}
shopt -s nullglob
for aar in "$OUT"/aars/main/*.aar; do explode "$aar" "$OUT/classes" main; done
for aar in "$OUT"/aars/test/*.aar; do explode "$aar" "$OUT/test-classes" test; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# The app's res comes first: with aapt v1 the first -S directory wins.
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS

#!/usr/bin/env bash
# The Android steps that Maven has no plugin for here, run by the pom at generate-sources:
# the AARs' classes go onto the class paths (main ones into target/classes, test ones into
# target/test-classes), and Debian's aapt makes R for the app and for every AAR package that has
# resources, plus the resource package that Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
res=$t/aar-res
rm -rf "$gen" "$res"
mkdir -p "$gen" "$res" $t/classes $t/test-classes/com/android/tools
args=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for file in $t/aar/$kind/*.aar; do
    name=$(basename "$file" .aar)
    aar=$t/aar/$kind/$name
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    if [ -s "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$out"; fi
    for lib in "$aar"/libs/*.jar; do
      if [ -e "$lib" ]; then unzip -qo "$lib" -d "$out"; fi
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      cp -r "$aar/res" "$res/$name"
      # Two forms that Debian's aapt (API 29) does not read.
      find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      args+=(-S "$res/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
      pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.github.dalranor.sunnytv
CONF

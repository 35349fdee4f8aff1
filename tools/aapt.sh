#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res beside the app's) and runs
# Debian's aapt: the resource package for Robolectric and the R classes of the app and the libraries.
# Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools"
res_args=()
packages="it.quariza:com.teldevia.gcm"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  # classes of the test-only AARs go on the tests' class path, the others on the main one
  case $name in *.monitor|*.espresso-idling-resource) out=$target/test-libs ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/app.ap_"
# The first commit holds com/dorvera/quariza/ru/Manifest.java: compile that one only.
find "$gen" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorvera.quariza.ru
EOF

#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar/{main,test}: their classes go to target/classes
# (test AARs to target/test-classes), and their resources are linked with src/main/res by Debian's aapt into
# target/resources.ap_, with an R class for every library package under target/generated-sources/aapt.
# The app keeps its own src/main/java/com/example/R.java (ids held by res/values/public.xml).
# Robolectric finds the linked table through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

unpack() { # scope, class output dir
  for aar in "$T/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    dir="$T/aar-x/$1/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
      [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' 2>/dev/null | xargs -r sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" '*.class' 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res_args=(-S src/main/res)
packages=()
for dir in "$T"/aar-x/main/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
gen="$T/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
rm -f "$gen/com/example/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example
PROPS

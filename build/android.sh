#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path, links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/listen.apk, writes
# the libraries' R classes, and tells Robolectric where the apk, manifest and assets are.
# Usage: build/android.sh TARGET_DIR CAPACITOR_MAIN_DIR
set -euo pipefail
target=$1
cap=$2
manifest=$PWD/src/main/AndroidManifest.xml

unpack() { # $1: folder of AARs, $2: where their classes go, $3: folder of AARs to pass over
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] && [ ! -e "${3:-}/$(basename "$aar")" ] || continue
    local dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
  done
  rm -rf "$2/META-INF" "$2/module-info.class"
}
rm -rf "$target/aar"
unpack "$target/aars-main" "$target/classes"
res_args=(-S "$PWD/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] || continue
  # This aapt wants <item type="id" name="..."/> where newer AARs write <id name="..."/>.
  find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$dir/res")
  packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
unpack "$target/aars-test" "$target/test-classes" "$target/aars-main"

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A "$cap/assets" \
  --extra-packages "$packages" -J "$gen" -F "$target/listen.apk"
# The app's own R.java is the one in src/main/java; res/values/public.xml keeps its ids.
rm -f "$gen/com/veldetia/listen/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/listen.apk
android_merged_manifest=$manifest
android_merged_assets=$cap/assets
EOF

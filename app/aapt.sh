#!/usr/bin/env bash
# Makes R.java for the app and for every library package that has resources, and the resource table
# (resources.ap_) that Robolectric loads, with Debian's aapt; then the test_config.properties that points
# Robolectric at them. $1: this module's target folder; $2: the deps module's target folder; $3: src/main.
set -euo pipefail
target=$1; deps=$2; main=$3
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=()
for lib in "$deps"/res/*/; do args+=(-S "$lib/res"); done
[ -d "$main/assets" ] && args+=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
    --extra-packages "$(cat "$deps/res/packages")" \
    -J "$target/generated-sources/r" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=tech.callania.astrasuwayda
PROPS

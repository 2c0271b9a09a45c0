#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aar: its classes (and libs/*.jar) into $1/classes, so that this module's jar
# holds them all; its res/ and AndroidManifest.xml into $1/res/<name>/ for aapt, with the two patches that
# Debian's aapt needs. $1/res/packages lists the library packages that have resources.
set -euo pipefail
target=$1
stamp=$target/res/.done
[ -f "$stamp" ] && exit 0
rm -rf "$target/res" "$target/tmp"
mkdir -p "$target/classes" "$target/res" "$target/tmp"
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$target/tmp/$name
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
    for lib in "$tmp"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        mkdir -p "$target/res/$name"
        cp -r "$tmp/res" "$target/res/$name/res"
        cp "$tmp/AndroidManifest.xml" "$target/res/$name/"
        find "$target/res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
(IFS=:; echo "${packages[*]}") > "$target/res/packages"
rm -rf "$target/tmp"
touch "$stamp"

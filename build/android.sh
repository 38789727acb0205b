#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes for the class paths and makes R and
# the resource apk with Debian's aapt from the app's res, the AARs' res and the app's assets.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aar-exploded
mkdir -p "$exploded" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/tmp"

unpack() { # unpack <aar dir> <class output>
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        rm -rf "$exploded/$name" && mkdir -p "$exploded/$name"
        unzip -qo "$aar" -d "$exploded/$name"
        for jar in "$exploded/$name"/classes.jar "$exploded/$name"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aars" "$target/classes"
if [ -d "$target/test-aars" ]; then unpack "$target/test-aars" "$target/test-aar-classes"; fi

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$exploded/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

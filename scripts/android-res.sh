#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries onto the class paths, packages the
# app's and the libraries' resources with Debian's aapt (R for com.milato.hihz and each library
# package) and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 = AAR, $2 = classes folder
    local d="$T/aar/$(basename "$1" .aar)"
    [ -d "$d" ] && return 1
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    return 0
}

res=() pkgs=()
for a in "$T"/aar-files/main/*.aar; do
    unpack "$a" "$T/classes" || continue
    d="$T/aar/$(basename "$a" .aar)"
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/aar-files/test/*.aar; do
    unpack "$a" "$T/test-classes" || true
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/app.ap_" -J "$T/generated-sources/r" \
    --custom-package com.milato.hihz --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
EOF

#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven lists (target/aar-*.txt): their classes go on the class
# path (target/classes, or target/test-classes for test-only ones), their resources go to aapt,
# which writes R for the app and each library and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=() packages=()
unpack() { # list file, classes folder
    local aar name
    for aar in $(tr ':' ' ' < "$1"); do
        name=$(basename "$aar" .aar)
        if [ ! -d "$T/aars/$name" ]; then
            mkdir -p "$T/aars/$name"
            unzip -qo "$aar" -d "$T/aars/$name"
            [ -f "$T/aars/$name/classes.jar" ] && unzip -qo "$T/aars/$name/classes.jar" -d "$2"
        fi
        if [ "$2" = "$T/classes" ] && [ -d "$T/aars/$name/res" ] && [ -n "$(ls -A "$T/aars/$name/res")" ]; then
            res_args+=(-S "$T/aars/$name/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aars/$name/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack $T/aar-main.txt $T/classes
unpack $T/aar-test.txt $T/test-classes
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalvatro
PROPS

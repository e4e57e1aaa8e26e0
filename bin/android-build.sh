#!/usr/bin/env bash
# Android build steps that Maven can't express: unpack the AARs and the apklib that
# maven-dependency-plugin copied, run aapt for R and the resource APK, and write the
# Robolectric test config. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/unpacked"

res_args=() packages=()
add_lib() { # $1: unpacked folder
    [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ] && res_args+=(-S "$1/res")
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
}
unpack() { # $1: archive, $2: classes folder
    local d="$T/unpacked/$(basename "$1")"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$1" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$2"
        done
    fi
    echo "$d"
}

for a in "$T"/aars/*.aar; do add_lib "$(unpack "$a" "$T/classes")"; done
for a in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes" > /dev/null
done
# the apklib: its sources are compiled with the app (build-helper adds target/apklib/src)
for a in "$T"/aars/*.apklib; do
    rm -rf "$T/apklib" && mkdir -p "$T/apklib" && unzip -q -o "$a" -d "$T/apklib"
    add_lib "$T/apklib"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fw.luvline
PROPS

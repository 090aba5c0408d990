#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, compiles the app's
# resources with Debian's aapt and writes Robolectric's test config.
# usage: tools/android-res.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
out=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes" "$out"
res_args=() ; packages=()
unpack() { # $1: folder of AARs, $2: class output
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # The test folder holds the main AARs too: each is unpacked once, for main.
        [ "$1" != "$target/aar" ] && [ -e "$target/aar/$(basename "$aar")" ] && continue
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
            # aapt1 rejects <id name=…/> in values and the API-29 framework lacks android:lStar.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e '/<attr name="android:lStar"\s*\/>/d' \
                    -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
            fi
        fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$out" && mkdir -p "$out"
# The API-29 framework that aapt links against lacks android:dataExtractionRules (API 31): aapt gets
# a copy without it; Robolectric and devices read the manifest as written.
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules=/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -m \
    -M "$target/aapt/AndroidManifest.xml" -I "$fw" $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -J "$out" -F "$target/resources.ap_"
# The committed R.java stays the app's R.
rm -f "$out/com/melvovan/privatefinance/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melvovan.privatefinance
CFG

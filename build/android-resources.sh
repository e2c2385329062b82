#!/usr/bin/env bash
# Puts the AAR dependencies on the class paths and makes the R classes, as the Android Gradle
# plugin would: Maven sees AARs only as files. Run by exec-maven-plugin in generate-sources.
#   $1 project root, $2 target/android (holding aar-main/ and aar-test/ from copy-dependencies)
set -euo pipefail
root=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$root/target/classes
test_classes=$root/target/test-classes
mkdir -p "$classes" "$test_classes" "$out/gen" "$out/unpacked" "$out/assets"

# classes.jar and libs/*.jar of each AAR, unpacked where kotlinc, javac and surefire look.
unpack() {
    local aar=$1 dest=$2 dir
    dir=$out/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
}

listing=$(ls "$out/aar-main" "$out/aar-test")
if [ ! -f "$out/unpacked.list" ] || [ "$listing" != "$(cat "$out/unpacked.list")" ] \
    || [ ! -d "$classes/androidx" ]; then
    for aar in "$out"/aar-main/*.aar; do unpack "$aar" "$classes"; done
    for aar in "$out"/aar-test/*.aar; do
        if [ ! -f "$out/aar-main/$(basename "$aar")" ]; then unpack "$aar" "$test_classes"; fi
    done
    rm -rf "$classes/module-info.class" "$classes/META-INF/versions" \
        "$test_classes/module-info.class" "$test_classes/META-INF/versions"
    # aapt v1 (API 29) refuses two forms that newer AARs use.
    find "$out/unpacked" -path '*/res/*' -name '*.xml' -print0 |
        xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' \
            -e '/name="android:lStar"/d'
    echo "$listing" > "$out/unpacked.list"
fi

# R for the app and for every library with resources (their code reads its own R at run time).
res_args=()
packages=()
for aar in "$out"/aar-main/*.aar; do
    dir=$out/unpacked/$(basename "$aar" .aar)
    has_res=0
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        has_res=1
    fi
    if [ -s "$dir/R.txt" ]; then has_res=1; fi
    if [ $has_res = 1 ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -J "$out/gen" --extra-packages "$extra" -F "$out/resources.ap_"

# Robolectric finds the app's manifest and resources through this file on the test class path.
mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=com.zenvolix.host
PROPS

#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources from the project root: unpacks the AARs that maven-dependency-plugin
# copied to target/aar/{main,test} (classes onto Maven's class paths), then ONE aapt call makes R for the app and every
# library with resources plus the resources apk, and test_config.properties tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
S=(-S src/main/res)
P=()
for kind in main test; do
    if [ "$kind" = main ]; then out=$T/classes; else out=$T/test-classes; fi
    for aar in "$T/aar/$kind"/*.aar; do
        if [ ! -e "$aar" ]; then continue; fi
        d=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ -d "$d/res" ]; then
            # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31; the framework here is API 29)
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            S+=(-S "$d/res")
            P+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
# aapt's API 29 framework lacks foregroundServiceType="microphone" (API 30): it links a copy without that attribute
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/res/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M "$T/res/AndroidManifest.xml" -I "$FW" \
    "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/generated-sources/r" -F "$T/res/resources.ap_"
B=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kr.syvavo.hearyu\n' \
    "$B/src/main/AndroidManifest.xml" "$B/$T/res/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path, packages the
# manifest and res with Debian's aapt into the resources APK, writes the libraries' R classes that
# their code reads (the app's own R stays src/main/java's R.java), and tells Robolectric where the
# app is.
set -euo pipefail
out=target
rm -rf "$out/aar-res" "$out/generated-sources/aapt"
mkdir -p "$out/aar-res" "$out/classes/com/android/tools" "$out/generated-sources/aapt"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-res/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -n "$(find "$dir/res" -name '*.xml' 2>/dev/null)" ]; then
        # aapt1 takes no <id/> tag and does not know the API 29 framework's missing android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    -J "$out/generated-sources/aapt" --custom-package "${packages[0]}" --extra-packages "$extra"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=online.jalvovex.ams
PROPS

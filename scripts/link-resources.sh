#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths, links the
# app's resources with Capacitor's and the AARs' through Debian's aapt, and writes the resource
# config that Robolectric reads. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
target=$top/target
capacitor=$top/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar/unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar/unpacked" "$target/assets" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

res_dirs=(-S "$top/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ -n "$(find "$dir/res" -type f 2>/dev/null)" ] || continue
        # aapt 1 takes ids only as <item type="id">, and android:lStar is newer than its framework.
        values=$dir/res/values/values.xml
        [ -f "$values" ] && sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$values"
        res_dirs+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    done
done

cp -R "$top/src/main/assets/." "$capacitor/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" "${res_dirs[@]}" -A "$target/assets" -I "$framework" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The app's R class is src/main/java/uk/co/fenneno/app/R.java.
rm -rf "$target/generated-sources/r/uk"
# androidx.core reads the android:lStar index of ColorStateListItem; with the attribute gone it
# reads its own lStar attribute instead.
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);$/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
    "$target/generated-sources/r/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=uk.co.fenneno.app
PROPERTIES

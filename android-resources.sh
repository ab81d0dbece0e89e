#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies has put the AARs in target/aar:
# unpacks each AAR, puts its classes on the class path, and packages the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs serve the tests only.
  case $name in monitor|espresso-idling-resource) out=$t/test-classes ;; *) out=$t/classes ;; esac
  mkdir -p "$out"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] || continue
  # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31); the rewritten
  # attr keeps the R field name ColorStateListItem_android_lStar that androidx.core reads.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$dir/res")
done

rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/generated-sources/r"
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
# API 29's attrs lack the microphone and camera service types (API 30): aapt's copy of the
# manifest leaves that attribute out.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# Where Robolectric finds the manifest and the packaged resources.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ai.elsator.app
PROPS

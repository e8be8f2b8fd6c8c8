#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root. Puts each AAR's classes on the class
# paths (unzipped into target/classes) and compiles the resources with Debian's aapt: the app's
# own with every AAR's res/, R sources for the libraries' packages, the resources apk, and the
# test_config.properties by which Robolectric finds the manifest and the resources.
set -euo pipefail
root=$(pwd)
aars=target/aar
# The project's own classes are compiled afresh each time: a class whose source left the build
# must not linger and hide the gap.
rm -rf target/classes/telbevan target/classes/com/daltavo target/classes/org/koin/ksp \
  target/test-classes/telbevan target/test-classes/com/daltavo
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r

# Maven copied the AARs to target/aars; when their set changes, each is unpacked anew into
# target/aar/<name> and its classes into target/classes.
list=$(ls target/aars)
if [ "$list" != "$(cat target/aars.list 2>/dev/null)" ]; then
  rm -rf "$aars" target/classes
  mkdir -p target/classes
  for file in target/aars/*.aar; do
    dir=$aars/$(basename "$file" .aar)
    mkdir -p "$dir"
    unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$dir" >/dev/null 2>&1 || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes \
      -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 2>/dev/null
    # Debian's aapt reads ids only in the older <item type="id"> form, and its framework
    # (API 29) has no android:lStar.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]+)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>||g' -e 's|android:lStar="[^"]*"||g' {} +
  done
  echo "$list" > target/aars.list
fi

res=(-S src/main/res)
pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

mkdir -p src/main/assets
# The app's assets go into the resources apk, from which Robolectric's binary resources read them.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
# The app's own R is the checked-in telbevan/app/R.java, whose ids public.xml pins.
rm -f target/generated-sources/r/telbevan/app/R.java

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=telbevan.app
PROPS

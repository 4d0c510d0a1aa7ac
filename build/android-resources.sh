#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied to
# target/aars on the class paths, then links the app's resources with Debian's aapt against the
# AARs' resources into the resource APK and library R classes that Robolectric and the code use.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
# Cleared on every build so a version change leaves nothing stale.
rm -rf "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r"

resources=(-S src/main/res)
packages=()
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    # The test set repeats the main one; only test-only AARs go to the test class path.
    [ "$scope" = test ] && [ -f "$t/aars/main/$(basename "$aar")" ] && continue
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#\s*android:lStar="[^"]*"##g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
      resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets "${resources[@]}" -I "$framework" \
  --extra-packages "$extra" -F "$t/resources.ap_" -J "$t/generated-sources/r"
# R.java in the sources stays the app's R.
rm -rf "$t/generated-sources/r/pub"
# androidx.core reads this index; its compat twin stands in for the stripped framework attribute.
core_r="$t/generated-sources/r/androidx/core/R.java"
sed -i -E 's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' "$core_r"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=pub.chirp.trekghostrider
EOF

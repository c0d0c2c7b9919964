#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied, puts their classes on the class path
# (target/classes, or target/test-classes for test-only ones), and runs Debian's aapt v1 over the
# app's resources and theirs: it generates R for the app, for each library and for the project's
# other packages that use R unqualified, and packs target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=() packages=(com.service.common com.service.mpandroidchart)
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    dir=$aar/unpacked/$name
    if [ $scope = test ] && [ -e "$aar/main/$name.aar" ]; then continue; fi
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$f" -d "$dir"
      # aapt v1 rejects <id name="x"/> in a library's values files.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      fi
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -e "$out/.aar/$name" ]; then
      unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
      mkdir -p "$out/.aar" && touch "$out/.aar/$name"
    fi
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.service.reports
PROPS

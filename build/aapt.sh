#!/usr/bin/env bash
# Unpacks the support AARs (classes.jar onto the class path, res/ kept for aapt), then links the app's resources with Debian's aapt against the framework and the support AARs' res/:
# writes the app's R and the library R classes (final ids) and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # unpack <aar dir> <classes dir>
  for aar in "$target/$1"/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$target/$2"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/$2"
  done
}
unpack aar-files classes
unpack test-aar-files test-classes
args=() packages=()
[ ! -d "$root/src/main/assets" ] || args+=(-A "$root/src/main/assets")
for aar in "$target"/aars/*/; do
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.miritix.drtumi
PROPS

#!/usr/bin/env bash
# Does in generate-sources what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, makes R
# with Debian's aapt from src/main/res and the AARs' res, and tells Robolectric where the
# resources are. Usage: android-prepare.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Each AAR into its own folder; its jars into the class path of its scope. The old support
# library goes first, so that androidx wins for the few classes that both ship.
for scope in compile runtime test; do
  [ -d "$target/aars/$scope" ] || continue
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  for aar in $(ls "$target/aars/$scope"/com.android.support.*.aar 2>/dev/null; \
               ls "$target/aars/$scope"/*.aar | grep -v '/com\.android\.support\.'); do
    dir=$unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes"
    done
  done
done

# aapt v1 reads neither the <id name="x"/> form nor support-compat's second definition of three
# font attributes that androidx.core defines too.
res_args=()
packages=()
for dir in $(ls -d "$unpacked"/compile/* "$unpacked"/runtime/* 2>/dev/null | sort); do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' {} +
  case $dir in
    *support-compat-*) perl -0pi -e 's#<attr (?:format="[^"]*" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)"(?: format="[^"]*")?>.*?</attr>#<attr name="$1"/>#gs' "$dir/res/values/values.xml" ;;
  esac
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solrevan.nomore
EOF

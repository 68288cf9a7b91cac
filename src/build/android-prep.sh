#!/bin/sh
# Makes AARs and Android resources usable by plain Maven + Robolectric (wansdk).
# Maven runs it (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin has copied every AAR into
#   target/aar/main/  (compile and runtime scope)
#   target/aar/test/  (test scope, e.g. androidx.test:monitor from Robolectric)
# Usage: sh src/build/android-prep.sh <project.build.directory>   (from the project directory)
set -eu
target=$(cd "${1:-target}" && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
work="$target/aar/unpacked"
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

# 1. Each AAR's classes.jar is unzipped into target/classes (main) or target/test-classes
#    (test), which Maven already puts on the compile and test class paths.
#    Library resources (res/ + manifest) are kept for aapt.
set --
extra=
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      set -- "$@" -S "$dir/res"
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      extra="$extra${extra:+:}$pkg"
    fi
  done
done

# 2. aapt: the app's res/ first (it wins), then each library's res/ as an overlay.
#    --extra-packages also writes R.java for the libraries' packages: an AAR's classes.jar
#    has no R classes (support-compat's code uses android.support.compat.R, for one).
if [ -n "$extra" ]; then set -- "$@" --extra-packages "$extra"; fi
# src/test/assets stands for the host game's assets (the channel and version file names) in tests.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" -A src/test/assets \
  -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

# 3. Tell Robolectric where the compiled resources are. It reads this file from the
#    test class path (the file Android Gradle writes for includeAndroidResources).
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS

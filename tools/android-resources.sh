#!/usr/bin/env bash
# What the Android build tools do, for a Maven build: unpacks the AARs that Maven copied to target/aar (their
# classes onto target/classes), runs Debian's aapt once over the app's and the AARs' resources to write the R
# classes (the app's, the guide feature's and each AAR's) into the compiled sources and the resource apk, and
# writes the test config through which Robolectric finds the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/src-main" "$t/aar-unpacked"
mkdir -p "$t/src-main" "$t/classes" "$t/aar-unpacked" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=video.like.wallpaper.guide
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes"; fi
  if [ -d "$dir/res" ]; then
    # old aapt reads ids only in the <item type="id"> form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/src-main" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=video.like.wallpaper
PROPS
# The maker's native libraries cannot be had: stand-ins from stubs/native/<name>.c (cxx_shared.c gives
# libc++_shared.so), built with gcc into target/native, which the tests' java.library.path names.
mkdir -p "$t/native"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  name=$(basename "$c" .c); [ "$name" = cxx_shared ] && name=c++_shared
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib$name.so" "$c"
done

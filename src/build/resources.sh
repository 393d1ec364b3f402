#!/bin/bash
# Android's build steps for this project, run by Maven in generate-resources:
# the pinyin dictionary into assets, the JNI library bbpinyin, the resource APK made by aapt,
# a check that each resource id in it equals R.java's, and Robolectric's test_config.properties.
set -euo pipefail
framework=$1 apk=$2 monitor=$3
target=$(dirname "$apk")
mkdir -p "$target/assets" "$target/native" "$target/test-classes/com/android/tools"

dict=$(find /usr/lib -name dict_pinyin.dat -path '*googlepinyin*' | head -1)
cp "$dict" "$target/assets/dict_pinyin.dat"
jni=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
g++ -shared -fPIC -O2 -o "$target/native/libbbpinyin.so" src/main/cpp/bbpinyin.cpp \
  -I"$jni" -I"$jni/linux" $(pkg-config --cflags --libs googlepinyin)

aapt package -f -0 dat -M src/main/AndroidManifest.xml -S src/main/res -A "$target/assets" \
  -I "$framework" -F "$apk"

# Each id in the APK must be the one that R.java gives.
aapt dump resources "$apk" | sed -n 's/^ *resource \(0x[0-9a-f]*\) com\.zalbeza\.tv:\([a-z]*\)\/\([^:]*\):.*/\2 \3 \1/p' |
  sort -u | while read -r type name id; do
    want=$(awk -v t="$type" -v n="${name//./_}" '
      $0 ~ "static final class " t " " {inside=1; next}
      inside && /^  }/ {inside=0}
      inside && $4 == n {gsub(";", "", $6); print $6}' src/main/java/com/zalbeza/tv/R.java)
    if [ -z "$want" ] || [ "$((id))" != "$want" ]; then
      echo "resource $type/$name is $id in the APK, R.java says ${want:-nothing}" >&2
      exit 1
    fi
  done

# Robolectric needs androidx.test's monitor, which comes as an aar: its classes go to the tests.
unzip -p "$monitor" classes.jar > "$target/monitor.jar"
(cd "$target/test-classes" && unzip -qo ../monitor.jar -x 'META-INF/*')

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$apk
android_custom_package=com.zalbeza.tv
PROPS

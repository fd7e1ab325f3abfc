#!/usr/bin/env bash
# Build step (called by pom.xml): lays out the AARs Maven copied into target/aars. Their classes go
# to target/classes (app) or target/test-classes (tests only); the app manifest and the AARs'
# resources go through aapt into R sources and the resource APK Robolectric reads. It also makes the
# localhost certificate that the backend stand-in serves and the test JVM trusts.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
rm -rf aar
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  for f in aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$scope" = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt (Android 10) reads neither <id name=".."/> nor android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" -J generated-sources/r -F app.apk
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/app.apk" "$base/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
[ -f localhost.p12 ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore localhost.p12 \
  -storepass changeit -keypass changeit >/dev/null 2>&1

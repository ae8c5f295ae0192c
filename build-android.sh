#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes (the test
# AARs' into target/test-classes). Then aapt makes R, for the app and every AAR with resources,
# and the resource apk that Robolectric loads, from src/main/res merged with the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=$1
rm -rf aar-res generated-sources/r
mkdir -p aar-res classes test-classes generated-sources/r
resources=()
packages=()
for kind in main test; do
  output=classes
  [ $kind = test ] && output=test-classes
  for aar in aars/$kind/*.aar; do
    [ -e "$aar" ] && [ ! -e "aars/main/${aar##*/}" -o $kind = main ] || continue
    unpacked=aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$unpacked" 2>/dev/null || true
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $output
    done
    [ $kind = main ] && [ -d "$unpacked/res" ] || continue
    # aapt v1 refuses two forms of the AARs' values: <id name=".."/> and the API 31 attribute lStar.
    find "$unpacked/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$unpacked/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  "${resources[@]}" -A ../src/main/assets -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_

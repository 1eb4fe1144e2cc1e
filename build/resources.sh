#!/usr/bin/env bash
# Unpacks the androidx AARs that pom.xml copies into target/aar (their classes into target/classes,
# where Kotlin, javac and surefire all see them), links the app's and the AARs' resources with
# Debian's aapt, compiles the libraries' R classes and tells Robolectric where the result is.
set -euo pipefail
T=$PWD/target
mkdir -p "$T/classes/com/android/tools" "$T/gen" "$T/aar-res"
packages=() sources=(-S src/main/res)
for f in "$T"/aar/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$T/classes"; continue; fi
  d=$T/aar-res/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # aapt (v1) takes neither <id name="x"/> nor android:lStar (API 31).
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; /android:lStar/d' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && sources+=(-S "$d/res")
  fi
done
# aapt knows API 29: the manifest it reads leaves out attributes newer than that.
sed -E 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
rm -rf "$T/gen"/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
# The app keeps its own R.java; aapt's is set aside.
rm "$T/gen/com/example/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example
PROPS

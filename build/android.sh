#!/usr/bin/env bash
# Android's part of the build, run by Maven in generate-sources (pom.xml):
# fetches Capacitor's Android library from npm, unpacks the AARs that Maven copied into target/aar,
# compiles the resources with Debian's aapt into target/resources.ap_ and the R classes, and tells
# Robolectric where they are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=$T/capacitor/package/capacitor/src/main
if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi

unpack() { # AAR folder, classes destination
  for aar in "$1"/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
}
mkdir -p $T/classes $T/test-classes
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# Two aapt2-only constructs that Debian's aapt1 cannot read.
res=() packages=(com.getcapacitor.android)
for d in $T/aar/x/*; do
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' \
      -e 's/"android:lStar"/"android_lStar"/g' -e 's/?android:attr\/lStar/?attr\/android_lStar/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf $T/assets && mkdir -p $T/assets $T/generated-sources/r
cp -r src/main/assets/. $T/assets/
cp $CAP/assets/native-bridge.js $T/assets/
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own R.java; public.xml pins its ids.
rm -f $T/generated-sources/r/com/cytalix/radio/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cytalix.radio
EOF

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): there is no Android SDK or Gradle here, so this
# unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and compiles the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/resources.ap_ plus the R classes of every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/generated-sources/r $T/assets
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/assets
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $T/classes; fi
  done
  if [ -s "$d/R.txt" ]; then
    # aapt v1 knows neither <id name=.../> nor API 31's android:lStar.
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
cp -r src/main/assets/. $CAP/assets/. $T/assets/
# API 29's framework-res has no camera or microphone service type (API 30): aapt gets the
# manifest without it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_
# The app's own R is the committed src/main/java/de/mitevo/patientapp/R.java.
rm -f $T/generated-sources/r/de/mitevo/patientapp/R.java
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.mitevo.patientapp
PROPS

#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs' classes, makes R and the resource APK with aapt for
# Robolectric, and the keystore of the stand-in page server.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aarx
res=
for a in $t/aar/*/*.aar; do
  d=$t/aarx/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -d $d/res ] && res="$res -S $d/res"
  case $a in */test/*) o=$t/test-classes ;; *) o=$t/classes ;; esac
  unzip -qo $d/classes.jar -d $o
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.sybelor.videodownloaderblue
END
rm -f $t/stub.jks
keytool -genkeypair -alias stub -keyalg RSA -dname CN=mbasic.facebook.com -ext SAN=dns:mbasic.facebook.com \
  -validity 2 -keystore $t/stub.jks -storepass stubpass -keypass stubpass 2>/dev/null

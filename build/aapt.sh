#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class path (target/classes) and
# links the app's resources with theirs; writes R.java for the app and each library package.
set -e
t=target; x=$t/aarx; mkdir -p $x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""; pk=""
for a in $t/aar/*.aar; do
  n=$x/$(basename $a .aar); mkdir -p $n; (cd $n && unzip -q -o ../../aar/$(basename $a))
  [ -f $n/classes.jar ] && (cd $t/classes && unzip -q -o ../../$n/classes.jar -x "META-INF/*" || [ $? = 11 ])
  [ -d $n/res ] && res="$res -S $n/res"
  [ -s $n/R.txt ] && pk="$pk:$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res --auto-add-overlay \
  --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=flipboard.app
P

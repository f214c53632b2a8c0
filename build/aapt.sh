#!/bin/sh
# Unpacks the AARs that Maven resolved, puts their classes on the class path and builds R and the
# resource table with Debian's aapt (R for com.brireto and for every library package with resources).
set -e
t=target
for f in $t/aars/*.aar; do d=$t/aar/$(basename $f .aar); [ -d $d ] && continue; mkdir -p $d; (cd $d && jar xf ../../../$f); done
# aapt v1 rejects some aapt2 forms: <id name=..>, a format given again to an android: attribute, and
# forward @id/ references in layouts.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $t/aar -path '*/res/layout*/*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
for j in $t/aar/*/classes.jar; do (cd $t/classes && jar xf ../../$j); done
res=""; pk="com.beltemex.butterfly.maps:com.facebook"
for d in $t/aar/*; do
  [ -d $d/res ] || continue
  res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages $pk -J $t/generated-sources/r \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_

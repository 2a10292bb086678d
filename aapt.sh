#!/bin/bash
# Run by Maven: puts the AARs' classes on the class path; aapt builds the resource APK that
# Robolectric loads and the libraries' R classes.
set -e
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/classes $t/gen $t/aar
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes -x 'META-INF/*'; done
  if [ -d $d/res ]; then
    sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/' $d/res/values/values.xml || true
    res+=(-S $d/res)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/radioarenteiro.apk
rm $t/gen/com/calteto/radioarenteiro/R.java
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')

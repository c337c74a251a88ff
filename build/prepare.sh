# Unzips the AARs' classes into the class path and makes R with Debian's aapt (run by Maven).
set -e
T=${1:-target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
RES=""
for scope in compile provided runtime test; do
  [ -d $T/aars/$scope ] || continue
  for aar in $T/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
    if [ $scope != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES="$RES -S $dir/res"; fi
  done
done
aapt package -f -m --auto-add-overlay --custom-package com.quanetix.android -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.coordinatorlayout:androidx.recyclerview \
  -J $T/generated-sources/r -F $T/resources.ap_

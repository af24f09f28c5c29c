#!/bin/bash
# Unpacks the copied AARs onto the class paths and makes R and the resource table with aapt.
# Arguments: the AAR folder, the main and test class folders, the generated-sources folder, the .ap_ file.
set -e
aars=$1 classes=$2 test_classes=$3 gen=$4 apk=$5
res=() pkgs=()
mkdir -p "$classes" "$test_classes" "$gen"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  case ${aar##*/} in androidx.test*) out=$test_classes ;; *) out=$classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # exit 11: a jar with nothing but META-INF
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; }
  done
  [ "$out" = "$test_classes" ] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$apk"

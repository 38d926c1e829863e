#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as $1. Installs Capacitor from npm when
# missing, unpacks the AARs that Maven copied to target/aar (their classes into target/classes, their
# res for aapt) and builds with Debian's aapt one resource table (target/app.ap_) and an R class for
# every library package.
set -euo pipefail
cap=$1 out=target/android gen=target/generated-sources/aapt
[ -d "$cap" ] || npm ci --no-audit --no-fund
rm -rf "$out" "$gen" && mkdir -p "$out" "$gen" target/classes
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d target/classes
  done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # This aapt knows neither the <id/> tag nor API 31's android:lStar attribute.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/ android:lStar="[^"]*"//g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
# Nor the manifest's API 31 android:dataExtractionRules: it builds from a copy without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -m -J "$gen" -F target/app.ap_
# The app keeps its committed R class.
rm "$gen/money/honest/seedvault/R.java"

#!/usr/bin/env bash
# Runs in generate-sources (after dependency:copy-dependencies put the AARs in target/aar-main
# and target/aar-test, and dependency:unpack put the API-34 resources.arsc in target/android-platform).
# 1) unpacks every AAR; classes.jar (+ libs/*.jar) go into target/classes (test AARs: target/test-classes)
# 2) rewrites aapt2-only syntax in the AAR res so Debian's aapt (v1) accepts it
# 3) links app res + all AAR res -> target/resources.ap_ and R.java for the app and every library package
# 4) compiles the R classes into target/classes and writes Robolectric's test_config.properties
set -euo pipefail
cd "$1"; PKG="$2"; T=target
rm -rf $T/aar $T/aar-test-unpacked $T/gen; mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools $T/assets
unpack() {  # $1 = dir with .aar files, $2 = where their classes go, $3 = where the AAR is unpacked
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$3/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
}
unpack $T/aar-main $T/classes $T/aar
unpack $T/aar-test $T/test-classes $T/aar-test-unpacked
# aapt2-only syntax -> aapt v1 syntax (semantics unchanged)
find $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
find $T/aar/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
RES=(); PKGS=()
for d in $T/aar/*; do
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
APPRES=(); if [ -d src/main/res ]; then APPRES=(-S src/main/res); fi
ASSETS=$T/assets; if [ -d src/main/assets ]; then ASSETS=src/main/assets; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${APPRES[@]}" "${RES[@]}" \
  -A "$ASSETS" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -I $T/android-platform -J $T/gen -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$ASSETS
android_custom_package=$PKG
EOP

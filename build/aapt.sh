#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes into target/classes,
# makes R.java and target/resources.ap_ with Debian's aapt from src/main/res and the libraries' res,
# and writes the config Robolectric reads to find them.
set -euo pipefail
T=target
AARS=$T/aars
mkdir -p $AARS $T/classes $T/generated-sources/r $T/assets $T/classes/com/android/tools
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$AARS/$n" ] || unzip -qo "$f" -d "$AARS/$n"
  # Iconify calls the old support ViewCompat; only its classes are wanted, its res clash with androidx core's
  [ "${n%-*}" = support-compat ] && rm -rf "$AARS/$n/res"
done
res_args=()
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 does not know aapt2's <id name="x"/> shorthand
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.drarimex.onesource.android
PROPS

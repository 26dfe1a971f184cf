#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on the
# class paths, and makes R and the resource table with Debian's aapt (v1) from src/main/res and the AARs'
# res, so that Robolectric can load the app's resources.
set -euo pipefail
root=$(pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # AAR folder, class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/versions/*' 'module-info.class' -d "$2"
    done
    rm -rf "$tmp"
  done
}
if [ ! -f "$t/aar/.unpacked" ]; then
  unpack "$t/aar/main" "$t/classes"
  unpack "$t/aar/test" "$t/test-classes"
  touch "$t/aar/.unpacked"
fi

# A rewritten copy of each AAR's res that aapt v1 against the API 29 framework accepts.
res_args=() packages=()
rm -rf "$t/aar-res"
for aar in "$t"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar-res/$name
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.talrilio.wallet
PROPS

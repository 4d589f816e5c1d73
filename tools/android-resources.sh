#!/usr/bin/env bash
# Called by pom.xml before compiling: puts the AARs' classes on the class paths, packages the app's
# and the libraries' Android resources and assets with Debian's aapt into the resource apk that
# Robolectric reads, and generates the libraries' R classes.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
work=$target/android
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$work"
mkdir -p "$work/aar" "$work/res" "$work/gen" "$work/assets" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()

# Copies a library's res with the rewrites that API 29's framework-res needs.
add_res() {
  local name=$1 dir=$2 package=$3
  cp -r "$dir" "$work/res/$name"
  find "$work/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name=("[^"]*")( *)/>#<item type="id" name=\1/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  find "$work/res/$name" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
    's#<item name="android:windowSplashScreen[^"]*">.*?</item>##gs' {} +
  res_args+=(-S "$work/res/$name")
  packages+=("$package")
}

unpack() {
  local aar=$1 classes=$2
  local dir=$work/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    add_res "$(basename "$dir")" "$dir/res" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
}

for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do unpack "$aar" "$target/test-classes"; done
add_res capacitor "$capacitor/res" com.getcapacitor.android

cp -r "$capacitor/assets/." "$base/src/main/assets/." "$work/assets/"
# aapt knows API 29's attributes: foreground service types newer than that are left to Robolectric,
# which reads the real manifest.
mkdir -p "$work/manifest"
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$work/manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A "$work/assets" \
  -F "$target/resources.ap_" -J "$work/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R.java stays the app's R: its ids must be the ones aapt gave.
committed=$base/src/main/java/com/melrovia/app/R.java
generated=$work/gen/com/melrovia/app/R.java
grep -o 'int [A-Za-z_]* = 0x[0-9a-f]*' "$committed" | while read -r _ name _ id; do
  if grep -q " $name=" "$generated" && ! grep -q " $name=$id;" "$generated"; then
    echo "aapt gave $name another id than R.java's $id" >&2
    exit 1
  fi
done
rm "$generated"
cp -r "$work/gen/." "$target/generated-sources/r/"

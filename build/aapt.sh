#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes; the test-scope ones, also copied to
# target/aar-test, on the test class path: target/test-classes), links the app's resources with
# theirs into target/resources.ap_ (Debian's aapt against Debian's framework-res.apk), makes the R
# classes of the AAR packages (the app's own R.java files stay as written) and tells Robolectric
# where the apk and the manifest are.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  c="$t/classes"; [ -f "$t/aar-test/$(basename "$a")" ] && c="$t/test-classes"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$c"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
rm -rf "$t/generated-sources/aapt/com/quatedex"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.quatedex.quanovo
P

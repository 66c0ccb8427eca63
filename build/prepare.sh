#!/usr/bin/env bash
# Runs in Maven's generate-sources phase:
#  - puts the classes.jar of each AAR dependency on the class path (Maven puts no AAR there);
#  - builds com.syrinor.R and the resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  case "$(basename "$aar")" in
    androidx.test*) dest="$T/test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  stamp="$T/aar/.$(basename "$aar").done"
  [ -e "$stamp" ] && continue
  unzip -p "$aar" classes.jar > "$T/aar/classes.tmp.jar"
  unzip -qo "$T/aar/classes.tmp.jar" -d "$dest"
  rm -f "$T/aar/classes.tmp.jar"
  touch "$stamp"
done
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# com/syrinor/Manifest.java is kept by hand; aapt's copy would be a second class of that name.
rm -f "$T/generated-sources/r/com/syrinor/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syrinor
PROPS

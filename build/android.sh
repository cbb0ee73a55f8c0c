#!/usr/bin/env bash
# Build step called from pom.xml: makes the AARs that maven-dependency-plugin copied into
# target/aars usable on a JVM. Their classes go into target/classes; their resources and
# src/main/res are linked with Debian's aapt2 into one resource apk, with the R classes of this
# package and of each AAR; Robolectric finds the apk through test_config.properties.
set -euo pipefail
T=$1 ALL=$2 SRC=$(cd "$(dirname "$0")/../src/main" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
cd "$T"
mkdir -p classes/com/android/tools generated-sources/r jni flat
ln -sf /usr/lib/jni/libopencv_java460.so jni/libopencv_java4.so

if [ ! -f aars.done ]; then
  for a in aars/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
    # aapt2 here predates <macro>: inline material's one-line macros where they are used
    if grep -q '<macro ' "$d/res/values/values.xml" 2>/dev/null; then
      sed -nE 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1\\b|\2|g#p' "$d/res/values/values.xml" > macros.sed
      find "$d/res" -name '*.xml' -exec sed -i -E -f macros.sed -f macros.sed -e '/<macro /d' {} +
    fi
  done
  touch aars.done
fi

# Public android resources of API 35 that Debian's API 29 framework-res.apk lacks, declared in a
# second framework apk with the ids of android-all's android.R.
if [ ! -f android-stub.apk ]; then
  aapt2 dump resources "$FW" | awk '$1=="resource"{print $3}' | sort -u > fw.txt
  mkdir -p android-stub/res/values
  { echo '<resources>'
    for t in attr bool color dimen drawable id integer string; do
      javap -constants -cp "$ALL" "android.R\$$t" | sed -nE 's/.*static final int ([A-Za-z0-9_]+) = (-?[0-9]+);/\1 \2/p' |
      while read -r n id; do
        grep -qx "$t/$n" fw.txt && continue
        case $t in
          attr) echo "<attr name=\"$n\"/>" ;; bool) echo "<bool name=\"$n\">false</bool>" ;;
          color|drawable) echo "<$t name=\"$n\">#00000000</$t>" ;; dimen) echo "<dimen name=\"$n\">0dp</dimen>" ;;
          id) echo "<item type=\"id\" name=\"$n\"/>" ;; integer) echo "<integer name=\"$n\">0</integer>" ;;
          string) echo "<string name=\"$n\"></string>" ;;
        esac
        printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$id"
      done
    done
    echo '</resources>'; } > android-stub/res/values/public.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > android-stub/AndroidManifest.xml
  aapt2 compile --dir android-stub/res -o android-stub.flat.zip
  aapt2 link --manifest android-stub/AndroidManifest.xml \
    -o android-stub.apk android-stub.flat.zip
fi

if [ -f resources.ap_ ] && [ -z "$(find "$SRC/res" "$SRC/assets" "$SRC/AndroidManifest.xml" -newer resources.ap_)" ]; then
  exit 0
fi
pkgs=() flats=()
for d in aars/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  [ -f "flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "flat/$n.zip"
  flats+=(-R "flat/$n.zip")
  [ -f "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$SRC/res" -o flat/main.zip
rm -rf generated-sources/r/*
aapt2 link --auto-add-overlay --java generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --manifest "$SRC/AndroidManifest.xml" -I "$FW" -I android-stub.apk -A "$SRC/assets" \
  -o resources.ap_ "${flats[@]}" -R flat/main.zip
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralbedex.demo\n' \
  "$SRC/AndroidManifest.xml" "$T/resources.ap_" > classes/com/android/tools/test_config.properties

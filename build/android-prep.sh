#!/usr/bin/env bash
# Android side of the Maven build, without the Android Gradle Plugin or an SDK. Maven runs it in
# generate-sources (exec-maven-plugin) after maven-dependency-plugin wrote the resolved AAR lists.
#  1. unzips every resolved AAR; fix-aar-res.pl rewrites aapt2-only res syntax for aapt v1
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor): Maven's class paths hold those dirs
#  3. Debian's aapt (Android 10) links app res + every AAR's res -> target/resources.ap_, the app's R.java
#     and R.txt; gen-lib-r.pl writes each library package's R.java from its R.txt with the app's ids
#  4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode
# Usage: android-prep.sh <project.basedir> <project.build.directory> <app package>
# Needs: apt-get install aapt android-framework-res unzip   (perl comes with Debian)
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); TARGET=${2:-$BASE/target}; PKG=${3:?app package}
HERE=$(cd "$(dirname "$0")" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
AARDIR=$TARGET/aar; GEN=$TARGET/generated-sources/r
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "android-prep: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }
rm -rf "$GEN"; mkdir -p "$AARDIR" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

uz() { unzip -qqo "$@" 2>/dev/null || [ $? -eq 11 ]; }   # 11 = a name pattern matched nothing: fine

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_aars=$(read_list "$TARGET/aars-main.txt")
test_aars=$(read_list "$TARGET/aars-test.txt" | grep -vxF -f <(printf '%s\n' $main_aars) || true)

res_args=(); libr=()
unpack() { # <aar> <where its classes go>
  local aar=$1 dest=$2 name d p
  name=$(basename "$aar" .aar); d=$AARDIR/$name
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    uz "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d"
    if [ -d "$d/res" ]; then perl "$HERE/fix-aar-res.pl" "$d/res"; fi
    touch "$d/.done"
  fi
  if [ -f "$d/classes.jar" ]; then uz "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$dest"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then uz "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"; fi; done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ] && [ "$p" != "$PKG" ] && [ -s "$d/R.txt" ]; then libr+=("$p" "$d/R.txt"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
}
for a in $main_aars; do unpack "$a" "$TARGET/classes"; done
for a in $test_aars; do unpack "$a" "$TARGET/test-classes"; done

# Framework attrs newer than API 29 that unqualified AAR res use (core's ColorStateListItem has android:lStar):
# a tiny extra "android" package that declares them at their real ids (android.R.attr in android-all 35).
FX=$TARGET/android-extra; mkdir -p "$FX/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FX/AndroidManifest.xml"
cat > "$FX/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$FX/AndroidManifest.xml" -S "$FX/res" -F "$FX/android-extra.apk"

# aapt v1 (API 29) knows no foregroundServiceType "microphone" (API 30): it links a copy without it
mkdir -p "$TARGET/aapt"; sed 's/|microphone"/"/' "$MANIFEST" > "$TARGET/aapt/AndroidManifest.xml"

# aapt warns once per lookup that the extra package's attr table is longer than framework-res's: drop those lines
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TARGET/aapt/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -I "$FX/android-extra.apk" \
  -J "$GEN" --output-text-symbols "$TARGET" -F "$TARGET/resources.ap_" \
  2> >(grep -v 'ResTable_typeSpec entry count inconsistent\|is beyond type entryCount' >&2)
perl "$HERE/gen-lib-r.pl" "$TARGET/R.txt" "$GEN" "${libr[@]}"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
PROPS

# 5. TLS for the push stand-in (stubs/stubs/PushServer.kt): a key for push.example and a trust store holding
#    its certificate; surefire's argLine makes the test JVM trust that store and resolve push.example here
PUSH=$TARGET/push-tls
if [ ! -f "$PUSH/trust.p12" ]; then
  mkdir -p "$PUSH"; rm -f "$PUSH"/*
  keytool -genkeypair -alias push -keyalg RSA -keysize 2048 -dname CN=push.example -ext SAN=dns:push.example \
    -validity 3650 -storetype PKCS12 -keystore "$PUSH/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias push -keystore "$PUSH/server.p12" -storepass changeit -file "$PUSH/server.pem"
  keytool -importcert -noprompt -alias push -file "$PUSH/server.pem" -storetype PKCS12 -keystore "$PUSH/trust.p12" -storepass changeit
fi

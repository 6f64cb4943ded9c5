#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources). Three steps that Maven does not do:
#  1. target/generated-sources/included: src/main/java less the files named in left-out.txt, and
#     target/generated-test-sources/included: src/test/java less the tests named there
#  2. the classes of every AAR (target/aar, copied by maven-dependency-plugin) into target/classes
#  3. aapt: target/resources.apk (loaded by Robolectric) and the libraries' R classes
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
unzip_some() { unzip -qqo "$@" 2>/dev/null || [ $? -eq 11 ]; }  # 11: a pattern matched nothing

# the app's classes are compiled anew each time: none stays from a file since put on the list
rm -rf "$T/generated-sources/included" "$T/generated-test-sources/included" "$T/classes/com/valtavia" "$T/test-classes/com/valtavia"
mkdir -p "$T/generated-sources/included" "$T/generated-test-sources/included" "$T/classes"
cp -r src/main/java/. "$T/generated-sources/included/"
cp -r src/test/java/. "$T/generated-test-sources/included/"
while IFS= read -r f || [ -n "$f" ]; do
  case "$f" in
    ''|'#'*) continue ;;
    src/test/java/*) rm -f "$T/generated-test-sources/included/${f#src/test/java/}" ;;
    *) rm -f "$T/generated-sources/included/${f#src/main/java/}" ;;
  esac
done < left-out.txt

stamp="$T/aar/.unpacked"
if [ ! -f "$stamp" ] || [ build/prepare.sh -nt "$stamp" ] || [ -n "$(find "$T/aar" -name '*.aar' -newer "$stamp")" ] \
   || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.apk" 2>/dev/null)" ]; then
  rm -rf "$T/aar-res" "$T/generated-sources/r"
  mkdir -p "$T/aar-res" "$T/generated-sources/r"
  packages=()
  res_args=()
  for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    work="$T/aar-res/$name"
    mkdir -p "$work"
    unzip_some "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      # the .kotlin_module files let kotlinc find the libraries' top-level functions
      if [ -f "$jar" ]; then unzip_some "$jar" -x 'META-INF/*' -d "$T/classes"; unzip_some "$jar" 'META-INF/*.kotlin_module' -d "$T/classes"; fi
    done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      { grep -rlE '<id name="[^"]*"\s*/>' "$work/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
      res_args+=(-S "$work/res")
      packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  # Debian's framework is Android 10's: drop the libraries' lines that name newer android: attributes
  aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z_]+' | sed 's#android:attr/##' | sort -u > "$T/aar-res/framework-attrs"
  grep -rhoE '"android:[A-Za-z_]+"' "$T"/aar-res/*/res | tr -d '"' | sed 's/^android://' | sort -u \
    | comm -23 - "$T/aar-res/framework-attrs" | while IFS= read -r attr; do
      grep -rlE "\"android:$attr\"" "$T"/aar-res/*/res | xargs -r sed -i "/\"android:$attr\"/d"
    done
  # Debian's framework predates API 31's android:dataExtractionRules: aapt gets the manifest without it
  sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$T/aar-res/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay -M "$T/aar-res/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.apk"
  # the app's own R.java is given (its ids are pinned by res/values/public.xml)
  rm -f "$T/generated-sources/r/com/valtavia/daybook/R.java"
  touch "$stamp"
fi
cp -r "$T/generated-sources/r/." "$T/generated-sources/included/"

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and makes R and the resources APK with Debian's aapt.
#   main FRAMEWORK_RES: target/aars -> classes into target/classes, res to aapt -> target/generated-sources/r,
#                       target/resources.ap_ (manifest, res, assets: what Robolectric reads)
#   test:               target/test-aars -> classes into target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() {  # $1: folder of .aar files, $2: classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$1.x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
if [ "$1" = test ]; then
  unpack $t/test-aars $t/test-classes
  exit 0
fi
unpack $t/aars $t/classes
args=() packages=()
for d in $t/aars.x/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p $t/generated-sources/r
if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res "${args[@]}" -A src/main/assets -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_ 2>&1); then
  echo "$out" >&2
  exit 1
fi

#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into target/classes, the test-only ones into
# target/test-classes) and makes R and the resource package with Debian's aapt.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
ex="$target/aars/x"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$ex"
res=(-S "$root/src/main/res")
pkgs=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$ex/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  out="$target/test-classes"
  [ -f "$target/aars/main/$name.aar" ] && out="$target/classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -f "$target/aars/main/$name.aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -d "$dir/res" ] || continue
  pkgs+=("$pkg")
  # appcompat's resources come first after the app's own.
  if [[ "$name" == appcompat-v7* ]]; then res=("${res[@]:0:2}" -S "$dir/res" "${res[@]:2}"); else res+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

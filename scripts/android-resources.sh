#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes, test ones in target/test-classes) and runs Debian's aapt to make R
# for the app and every library package, packing src/main/res and src/main/assets for Robolectric.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$(realpath "../../$scope/$(basename "$aar")")")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$classes" && jar xf "$(realpath "$OLDPWD/$jar")")
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# The model stand-in, laid as the LRApp asset of the ABI that RunAfterBoot asks for under Robolectric
# (runs and tests only: src/main ships no LRApp), and the app's data folder that it is copied to.
stubs=$(realpath stubs)
mkdir -p "$target/run-assets/armeabi-v7a" "$target/device/data/data/com.welvavex.goku/Diagnostics"
printf '#!/bin/sh\nexec java %s/lrapp/LRApp.java 50000 %s/topics.txt\n' "$stubs" "$stubs" > "$target/run-assets/armeabi-v7a/LRApp"

asset_args=()
[ -d src/main/assets ] && asset_args+=(-A src/main/assets)
[ -d "$target/run-assets" ] && asset_args+=(-A "$target/run-assets")

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  "${asset_args[@]}" -F "$target/resources.ap_"

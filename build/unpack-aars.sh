#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go into
# target/classes (test AARs into target/test-classes), then aapt makes R for the app and every library
# package with resources, and the resource package target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 aar folder, $2 classes folder
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aars/$1/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
    fi
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# The app's own resources come first, so they win over the libraries'.
args=(-S src/main/res) pkgs=()
for dir in "$T"/aars/main/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${args[@]}" -A src/main/assets --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# aapt's comments make each R.java large; without them the compile is faster.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s{\n\s*\n}{\n}g'

#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven puts none on a class path) and links the app's resources
# with Debian's aapt into R classes and target/resources.ap_ for Robolectric.
# Arguments: the runtime AARs, then the test AARs (':'-separated, as build-classpath writes them).
set -euo pipefail
target=target
rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-sources/r-lib"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r-lib"
res=()
packages=()
n=0
unpack() { # $1 aar, $2 folder its classes go to
  local dir="$target/aar/$n"
  n=$((n + 1))
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 rejects three aapt2-only forms; rewrite them in the unpacked copy.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
IFS=':' read -r -a main_aars <<< "$1"
for aar in "${main_aars[@]}"; do unpack "$aar" "$target/classes"; done
IFS=':' read -r -a test_aars <<< "${2:-}"
for aar in "${test_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes"
done

link() {
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "$@"
}
# Library code needs an R class of its own package with non-final ids; the app's own R keeps
# final ids, so that its switch statements compile.
link --non-constant-id -J "$target/generated-sources/r-lib" \
  --extra-packages "$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)"
rm -rf "$target/generated-sources/r-lib/lorvirio"
cp -r "$target/generated-sources/r-lib" "$target/generated-sources/r"
link -J "$target/generated-sources/r" -F "$target/resources.ap_"

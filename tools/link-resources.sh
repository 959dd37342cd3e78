#!/usr/bin/env bash
# Unpacks each AAR, then links the app's res/ with every AAR's res/ through Debian's aapt:
# writes R.java for the app and for each AAR package that has resources, and the resources.ap_
# that Robolectric loads.
# Usage: link-resources.sh <dir of .aar files> <unpack dir> <framework-res.apk> <target dir>
set -euo pipefail
aars=$1; unpacked=$2; framework=$3; target=$4
root=$(cd "$(dirname "$0")/.." && pwd)
args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="$unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -d "$dir/res" ]; then
    # aapt rejects <id name="x"/> in library values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved into the class
# directories and links the app's and the libraries' resources with Debian's aapt, which writes R.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aars
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

res_dirs=()
packages=()

# unpack <aar> <class dir>: classes.jar and libs/*.jar into the class dir, res/ kept for aapt
unpack() {
    local aar=$1 classes=$2 dir
    dir=$work/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
        done
        # aapt v1 wants <item type="id"> and no format on android: attributes in styleables
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
                -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

for aar in $(tr ':' ' ' < $target/aars-runtime.txt); do
    unpack "$aar" "$target/classes"
done
runtime=$(tr ':' '\n' < $target/aars-runtime.txt)
for aar in $(tr ':' ' ' < $target/aars-test.txt); do
    grep -qxF "$aar" <<< "$runtime" || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# BuildConfig, as Android's build would write it for a release build
cat > "$target/generated-sources/r/com/melverio/BuildConfig.java" <<'JAVA'
package com.melverio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
JAVA

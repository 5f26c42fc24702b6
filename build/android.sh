#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and links the app's resources
# with theirs by Debian's aapt: R.java for the app and each library package, and target/aapt/app.apk
# for Robolectric. Usage: android.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aapt
rm -rf "$out" "$target/aar-unpacked"
mkdir -p "$out/gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # aar, classes destination
    local dir=$target/aar-unpacked/${1#$target/aar/}
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$2"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
while read -r aar; do unpack "$aar" "$target/classes"; done < <(find "$target/aar/main" -name '*.aar' | sort)
# test-only AARs (Robolectric's androidx.test) go to the test class path alone
while read -r aar; do
    [ -e "$target/aar/main/${aar#$target/aar/all/}" ] || unpack "$aar" "$target/test-classes"
done < <(find "$target/aar/all" -name '*.aar' | sort)

aapt package -f -m -J "$out/gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -0 ogg -0 wav -0 mp3 \
    -F "$out/app.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"

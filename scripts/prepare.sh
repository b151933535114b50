#!/usr/bin/env bash
# Run by Maven in generate-sources: copies the sources that the build compiles, puts the
# libraries' AAR classes on the class path and makes R and the resource package with aapt.
# Usage: prepare.sh TARGET_DIR JAVA_HOME "EXCLUDED PATHS"
set -euo pipefail
target=$1
javahome=$2
excludes=${3:-}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# Sources: src/main/java less the excluded paths (relative to src/main/java; a folder ends in /).
rm -rf "$target/java-src"
mkdir -p "$target/java-src"
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##') |
while read -r f; do
    skip=
    for e in $excludes; do
        case "$f" in "$e"|"$e"*/*|"${e%/}"/*) skip=1 ;; esac
    done
    [ -n "$skip" ] && continue
    mkdir -p "$target/java-src/$(dirname "$f")"
    cp "$base/src/main/java/$f" "$target/java-src/$f"
done

# AARs: classes into the class path (test-only ones into test-classes), res for aapt.
extra=()
resdirs=()
for kind in main test; do
    out=$target/classes
    [ $kind = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$target/aar/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
            done
            if [ -d "$dir/res" ]; then
                # aapt1 reads neither <id name=".."/> nor the android:lStar attribute of API 31.
                find "$dir/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#\s*android:lStar="[^"]*"##g' \
                    -e '/<attr name="android:lStar"\s*\/>/d' {} +
            fi
        fi
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            resdirs+=(-S "$dir/res")
        fi
        if [ $kind = main ] && [ -s "$dir/R.txt" ]; then
            extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# R (beside the sources) and the resource package.
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/java-src" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")"

# Robolectric finds the manifest and the resource package through this file.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vellenix.android
EOF

# The stand-in for the emulator core's JNI bridge (stubs/native), on java.library.path for tests.
mkdir -p "$target/native"
gcc -shared -fPIC -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libnative_retro_bridge.so" "$base/stubs/native/native_retro_bridge.c"

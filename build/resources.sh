#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes, their resources are built with the app's by Debian's aapt into target/app.apk
# (read by Robolectric) and the R classes of the libraries into target/generated-sources/r.
# The app's own R (src/main/java/com/example/sensorlist/R.java) and androidx.fragment's R are given,
# so aapt's copies of them are dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt1 reads neither <id name=".."/> nor a format on an android: attr, and wants a
        # forward reference to an id as @+id/.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
            's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ]; then
        packages+=("$package")
    fi
done
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J "$t/generated-sources/r" -F "$t/app.apk"
rm -f "$t/generated-sources/r/com/example/sensorlist/R.java" "$t/generated-sources/r/androidx/fragment/R.java"

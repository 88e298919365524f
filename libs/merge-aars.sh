#!/usr/bin/env bash
# Unzips each AAR in $1/aars: its classes (and libs/*.jar) into $1/merged, its res into $1/aar-res/NAME/res
# (fixed for aapt v1), and its package into $1/aar-res/packages.
set -e
t=$1
rm -rf "$t/merged" "$t/aar-res" "$t/unzipped"
mkdir -p "$t/merged" "$t/aar-res"
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    u="$t/unzipped/$name"
    mkdir -p "$u"
    unzip -q -o "$aar" -d "$u"
    for jar in "$u/classes.jar" "$u"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$t/merged"
    done
    if [ -d "$u/res" ]; then
        mkdir -p "$t/aar-res/$name"
        cp -r "$u/res" "$t/aar-res/$name/res"
        # aapt v1 reads neither <id name="X"/> nor android:lStar; utilcodex's theme has AppCompat's parent, not here
        find "$t/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#parent="Theme.AppCompat.Light.NoActionBar"#parent="@android:style/Theme.Material.Light.NoActionBar"#' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        grep -o 'package="[^"]*"' "$u/AndroidManifest.xml" | cut -d'"' -f2 >> "$t/aar-res/packages"
    fi
done

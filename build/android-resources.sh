#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/aapt $T/aar-res

# Unpacks an AAR once, rewrites aapt2-only <id name=".."/> for aapt 1, and puts its jars into a class folder.
unpack() {
    local aar=$1 classes=$2 dir
    dir=$T/aar-res/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -n "$jar" -d "$classes"; fi
        done
    fi
}

RES_ARGS=()
PACKAGES=""
for aar in $(find $T/aars/main -name '*.aar' | sort); do
    unpack "$aar" $T/classes
    dir=$T/aar-res/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACKAGES="$PACKAGES:$pkg"
    fi
done
for aar in $(find $T/aars/test -name '*.aar' | sort); do
    [ -n "$(find $T/aars/main -name "$(basename "$aar")")" ] || unpack "$aar" $T/test-classes
done

# android:lStar (API 31) that androidx.core uses is missing from the API-29 framework-res: a tiny extra package defines it.
LSTAR=$T/lstar
if [ ! -f $LSTAR/lstar.apk ]; then
    mkdir -p $LSTAR/res/values
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $LSTAR/AndroidManifest.xml
    cat > $LSTAR/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M $LSTAR/AndroidManifest.xml -S $LSTAR/res -I $FRAMEWORK -F $LSTAR/lstar.apk
fi

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
if ! aapt package -f -m --auto-add-overlay --extra-packages "com.synoza.appdialog$PACKAGES" \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $LSTAR/lstar.apk \
    -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -J $T/generated-sources/aapt -F $T/resources.ap_ > $T/aapt.log 2>&1; then
    cat $T/aapt.log
    exit 1
fi
grep -v 'ResourceType.*0x01010647' $T/aapt.log || true

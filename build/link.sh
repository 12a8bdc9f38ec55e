#!/usr/bin/env bash
# Does for Maven what Android's build tools do for an app: puts each AAR's classes beside the
# app's, links the manifest and every resource with Debian's aapt into target/skndashcam.ap_,
# writes an R class for each library package and tells Robolectric where the linked app is.
# Called by pom.xml once dependency:copy-dependencies has copied the AARs to target/aar and,
# for the tests, target/aar-test.
set -euo pipefail
target=$1 framework=$2
main=$(cd "$target/.." && pwd)/src/main
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/aar-test/classes" "$target/test-classes/com/android/tools"

# unpack AAR CLASSES: unpacks the AAR and its classes.jar into CLASSES; prints the AAR's folder.
unpack() {
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "$1")
    [ ! -f "$dir/classes.jar" ] || (cd "$2" && jar xf "$dir/classes.jar")
    echo "$dir"
}

# The test-scope AARs (androidx.test) go on the tests' class path only.
for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/aar-test/classes" > /dev/null; done

res=() packages=()
for aar in "$target"/aar/*.aar; do
    aar=$(unpack "$aar" "$target/classes")
    [ -d "$aar/res" ] || continue
    # Debian's aapt reads an id only in the form <item type="id" .../>.
    find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # androidx.fragment's R is one of the app's own sources.
    [ "$package" = androidx.fragment ] || packages+=("$package")
done

# Android 10's aapt knows no android:dataExtractionRules (API 31): it links a copy without it.
sed '/android:dataExtractionRules=/d' "$main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -M "$target/AndroidManifest.xml" -S "$main/res" "${res[@]}" --auto-add-overlay \
    -I "$framework" -F "$target/skndashcam.ap_" -m -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is one of its own sources too, with the ids that res/values/public.xml keeps.
rm "$gen/com/example/skndashcam/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/skndashcam.ap_
android_custom_package=com.example.skndashcam
PROPS

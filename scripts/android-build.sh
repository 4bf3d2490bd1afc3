#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the AARs, makes R with Debian's aapt, writes BuildConfig,
# builds the JNI library with gcc and writes Robolectric's test_config.properties.
# Arguments: project dir, framework-res.apk, java.home, version name.
set -euo pipefail
base=$1 framework=$2 javahome=$3 version=$4
out=$base/target
ex=$out/aar-x
rm -rf "$ex" "$out/generated-sources/r"
mkdir -p "$ex" "$out/generated-sources/r/top/norbetia/ptdx" "$out/native" "$out/generated-test-resources/android/com/android/tools"
jars=() res=() pkgs=()
for a in "$out"/aars/*.aar; do
    d=$ex/$(basename "$a" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        [ -d "$d/res" ] && res+=("$(wc -l < "$d/R.txt") $d/res")
    fi
done
# With aapt the first -S wins: the app's res, then the libraries' by the size of their R.txt, largest first.
resargs=(-S "$base/src/main/res")
while read -r _ dir; do resargs+=(-S "$dir"); done < <(printf '%s\n' "${res[@]}" | sort -rn)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" "${assets[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$out/resources.ap_"
cat > "$out/generated-sources/r/top/norbetia/ptdx/BuildConfig.java" <<JAVA
package top.norbetia.ptdx;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "top.norbetia.ptdx";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "$version";
}
JAVA
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$out/native/libnative-lib.so" "$base/src/main/c/native-lib.c"
# AARs only the tests use (the test scope less the runtime one): their classes only.
tjars=()
for a in "$out"/aars-test/*.aar; do
    [ -f "$out/aars/$(basename "$a")" ] && continue
    d=$ex/test/$(basename "$a" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && tjars+=("$d/classes.jar")
done
cp=$(IFS=:; echo "${jars[*]}")
tcp=$(IFS=:; echo "${tjars[*]}")
printf 'aar.classpath=%s\naar.classpath.commas=%s\naar.test.classpath=%s\naar.test.classpath.commas=%s\n' \
    "$cp" "${cp//:/,}" "$tcp" "${tcp//:/,}" > "$out/aar.properties"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=top.norbetia.ptdx\n' \
    "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" \
    > "$out/generated-test-resources/android/com/android/tools/test_config.properties"

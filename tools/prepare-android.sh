#!/usr/bin/env bash
# The Android part of the build that Maven can't do; exec-maven-plugin runs it at generate-sources.
# It unpacks the AARs that the dependency plugin copied to target/aar, links src/main/res with their
# res/ through Debian's aapt (R.java for the app and for each library package that reads its own R,
# and the .ap_ that Robolectric reads), puts the AARs' classes on the class path, and makes the stub
# server's self-signed certificate and hosts file (see stubs/).
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    echo "prepare-android: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
fi

# $1: folder of .aar files, $2: where their classes go
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt is older than some AARs: it rejects <id name="x"/> in values files
            if [ -d "$dir/res" ]; then
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
            fi
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>&1 | { grep -v 'excluded filename not matched' || true; }
            fi
        done
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -F "$target/app.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=vn.galnodex.ntvgosmart
EOF

stub=$target/stub
mkdir -p "$stub"
if [ ! -f "$stub/truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=go.broadcaster.example \
        -ext SAN=dns:go.broadcaster.example,dns:localhost -keystore "$stub/server.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$stub/server.p12" -storepass changeit -file "$stub/server.cer"
    # the JDK's own authorities stay trusted beside the stub's certificate
    keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$stub/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$stub/server.cer" -keystore "$stub/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
echo "127.0.0.1 go.broadcaster.example localhost" > "$stub/hosts"

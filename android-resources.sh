#!/bin/bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class path, links the resources with Debian's aapt into R.java and
# target/resources.ap_, tells Robolectric where the app is, and makes the stub server's certificate.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

RES=(-S src/main/res)
PACKAGES=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    case "$aar" in $T/aars/test/*) classes=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ "$classes" = "$T/classes" ]; then
        # aapt v1 does not read <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        RES+=(-S "$dir/res")
        PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.velrivo.einkaufsliste
EOF

# self-signed certificate of the stub server (stubs/server/ListServer) and a trust store holding it
if [ ! -f $T/stub-trust.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=lists.example \
        -ext SAN=dns:lists.example,dns:www.lists.example,dns:devsite.example \
        -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass changeit -file $T/stub.crt
    keytool -importcert -noprompt -alias stub -file $T/stub.crt -keystore $T/stub-trust.p12 -storetype PKCS12 -storepass changeit
fi

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs onto the class
# paths, makes R and the resource table with Debian's aapt, writes Robolectric's test_config and
# makes the API stand-in's key material, hosts file and trust store.
# Arguments: target directory, keytool, key store password.
set -euo pipefail
target=$1 keytool=$2 pass=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/keys"

res_args=() packages=()
for aar in "$target"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ "$scope" != test ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brinerex
PROPS

hosts="mob-api.callapp.example mob-api.example mob-api.service.example mob-api.brinerex.com mob-api.sampleapp.example mob-api.app.example"
echo "127.0.0.1 localhost $hosts" > "$target/keys/hosts"
if [ ! -f "$target/keys/trust.p12" ]; then
  san=$(printf 'dns:%s,' $hosts localhost)
  "$keytool" -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mob-api.brinerex.com \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$target/keys/server.p12" -storepass "$pass" -keypass "$pass"
  "$keytool" -exportcert -alias api -keystore "$target/keys/server.p12" -storepass "$pass" -file "$target/keys/api.crt"
  "$keytool" -importcert -noprompt -alias api -file "$target/keys/api.crt" -storetype PKCS12 \
    -keystore "$target/keys/trust.p12" -storepass "$pass"
fi

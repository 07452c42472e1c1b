#!/usr/bin/env bash
# Makes the stand-in's generated data in stubs/target: its TLS certificate (and a trust store for
# the app's JVM), a signed update of the app (its own manifest at versionCode 16, built by aapt,
# signed by apksigner) under downloads/, and the brand configs of data/brands with that update's
# size, SHA-256 and signing certificate filled in.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/downloads $t/brands
if [ ! -f $t/stubs.p12 ]; then
  keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass stubpass -alias stubs -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=player.example \
    -ext SAN=dns:player.example,dns:player.stream.example,dns:player.streamhub.example,dns:site.api.espn.com,dns:localhost,ip:127.0.0.1
  keytool -exportcert -keystore $t/stubs.p12 -storepass stubpass -alias stubs -file $t/stubs.der
  keytool -importcert -noprompt -keystore $t/trust.p12 -storetype PKCS12 -storepass stubpass -alias stubs -file $t/stubs.der
fi
if [ ! -f $t/update.p12 ]; then
  keytool -genkeypair -keystore $t/update.p12 -storetype PKCS12 -storepass stubpass -alias update -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=Media4UX
  keytool -exportcert -keystore $t/update.p12 -storepass stubpass -alias update -file $t/update.der
fi
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -I /usr/share/android-framework-res/framework-res.apk \
  --replace-version --version-code 16 --version-name 0.2.14-beta -F $t/unsigned.apk
apksigner sign --ks $t/update.p12 --ks-pass pass:stubpass --v4-signing-enabled false --out $t/downloads/media4ux-16.apk $t/unsigned.apk
python3 - <<'PY'
import glob, hashlib, json, os
certificate = hashlib.sha256(open("target/update.der", "rb").read()).hexdigest()
for name in glob.glob("data/brands/*.json"):
    config = json.load(open(name))
    update = config["brand"].get("appUpdate")
    if update:
        apk = open("target" + update["apkPath"], "rb").read()
        update.update(sizeBytes=len(apk), sha256=hashlib.sha256(apk).hexdigest(), certificateSha256=certificate)
    json.dump(config, open("target/brands/" + os.path.basename(name), "w"), indent=2)
PY

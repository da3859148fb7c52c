#!/usr/bin/env bash
# Lo que haría Gradle con los AAR y los recursos, hecho a mano (Maven lo llama en generate-sources):
# desempaca las clases de cada AAR en target/classes, enlaza con aapt los recursos de la app, de
# Capacitor y de los AAR, y deja las clases R de las bibliotecas, el .ap_ y la configuración que lee
# Robolectric.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/gen" "$T/assets" "$T/aapt"
mkdir -p "$T/aar-x" "$T/gen" "$T/assets" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

# La app primero, para que sus recursos ganen.
res=(-S src/main/res -S "$CAP/res")
paquetes=(com.getcapacitor.android)
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unzip -qqo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 no acepta <id name="x"/> ni conoce android:lStar (API 31, más nuevo que su framework-res).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# Los assets de la app más el puente JS de Capacitor, como los junta `npx cap sync`.
cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

# framework-res de aapt (API 29) no conoce el tipo microphone (API 30): se enlaza una copia sin él.
sed 's/|microphone//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F "$T/resources.ap_"
# El R.java de la app es el de src/main/java, con sus ids fijados en res/values/public.xml.
rm "$T/gen/com/zentaza/reparto/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zentaza.reparto
FIN

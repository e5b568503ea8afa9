#!/usr/bin/env bash
# Paso de recursos del build (lo corre Maven antes de compilar): saca las clases de cada AAR,
# junta sus recursos con los de la app y de Capacitor, y con el aapt de Debian hace el paquete
# de recursos y las clases R de las bibliotecas. La R de la app es la de src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/activos $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/activos $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
paquetes=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$d/res" ] || continue
    # El aapt de Debian no lee <id name=…/> en values, ni conoce android:lStar (Android 12).
    find "$d/res" -path '*values*' -name '*.xml' \
        -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r $cap/assets/. $t/activos
cp -r src/main/assets/. $t/activos
aapt package -f -m --auto-add-overlay --extra-packages "$paquetes" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A $t/activos \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/recursos.ap_ 2>&1 \
    | { grep -v 'nothing matches overlay' || true; }
rm $t/generated-sources/r/app/soldalio/llamadas/R.java
# Sin android:lStar, androidx.core lo lee del índice de su propio lStar (que le hace de sustituto).
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' \
    $t/generated-sources/r/androidx/core/R.java
# Robolectric busca aquí el manifiesto y los recursos de la app.
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.ap_
android_custom_package=app.soldalio.llamadas
FIN

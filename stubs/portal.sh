#!/usr/bin/env bash
# Stand-in do portal cp.portal.example (o site que publica apk/versao.json e o APK).
# Faz um APK de verdade do br.com.tortenix.mobile com versionCode acima do manifesto do app
# (aapt), assinado com apksigner pela chave "app" (keytool a cria na primeira vez) e, para a
# recusa do assinante, uma copia assinada pela chave "outra". Com uma porta, escreve
# apk/versao.json a partir do arquivo servido e serve target/portal em 127.0.0.1:PORTA.
# Uso: bash stubs/portal.sh [PORTA] [--obrigatoria] [--outra-assinatura]
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
porta= obrigatoria= outra=
for a in "$@"; do
  case $a in
    --obrigatoria) obrigatoria=1 ;;
    --outra-assinatura) outra=1 ;;
    *) porta=$a ;;
  esac
done
dir=$raiz/target/portal
mkdir -p "$dir/apk"
manifesto=$raiz/src/main/AndroidManifest.xml
instalado=$(grep -o 'android:versionCode="[0-9]*"' "$manifesto" | grep -o '[0-9][0-9]*')
code=$((instalado + 1))
nome="1.$code"

for chave in app outra; do
  [ -f "$dir/$chave.jks" ] || keytool -genkeypair -keystore "$dir/$chave.jks" -storepass portal \
    -alias "$chave" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$chave" >/dev/null 2>&1
done
# certificado da chave "app": o host da ao app instalado como assinante
keytool -exportcert -keystore "$dir/app.jks" -storepass portal -alias app -file "$dir/app.cer" >/dev/null 2>&1

aapt package -f -M "$manifesto" -I /usr/share/android-framework-res/framework-res.apk \
  --version-code "$code" --version-name "$nome" --replace-version -F "$dir/base.apk"
for chave in app outra; do
  apksigner sign --ks "$dir/$chave.jks" --ks-pass pass:portal --v1-signing-enabled true --v4-signing-enabled false \
    --out "$dir/apk/$chave.apk" "$dir/base.apk"
done

[ -n "$porta" ] || exit 0
apk=app.apk
[ -z "$outra" ] || apk=outra.apk
minimo=0
[ -z "$obrigatoria" ] || minimo=$code
cat > "$dir/apk/versao.json" <<JSON
{
  "versionCode": $code,
  "versionName": "$nome",
  "url": "http://127.0.0.1:$porta/apk/$apk",
  "sha256": "$(sha256sum "$dir/apk/$apk" | cut -d' ' -f1)",
  "tamanho": $(stat -c%s "$dir/apk/$apk"),
  "minimo": $minimo,
  "notas": ["Correções no login", "", "Novo mapa de eventos"]
}
JSON
echo "portal em http://127.0.0.1:$porta/apk/versao.json"
exec python3 -m http.server "$porta" --bind 127.0.0.1 --directory "$dir"

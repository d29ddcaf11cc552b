#!/usr/bin/env bash
# Dépaquette les AAR copiés dans target/aar (classes dans target/classes), puis compile les
# ressources de l'appli et des bibliothèques avec l'aapt de Debian : target/resources.ap_ et les
# classes R des bibliothèques (celles de l'appli et d'androidx.viewpager sont dans le dépôt).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
sources=(-S src/main/res)
paquets=()
for aar in "$T"/aar/*.aar; do
  nom=$(basename "$aar" .aar)
  d="$T/aar-x/$nom"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # Ce que l'aapt v1 refuse dans les ressources des bibliothèques est réécrit sur la copie.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v3[1-9].*' -exec rm -rf {} +
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' \
    -e 's|<dimen \([^>]*\)>\([-0-9.]*%\)</dimen>|<item type="dimen" \1>\2</item>|g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  sources+=(-S "$d/res")
  paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${sources[@]}" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")"
rm -f "$T/generated-sources/r/com/renvorio/deneigepro/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"

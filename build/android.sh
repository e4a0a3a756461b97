#!/usr/bin/env bash
# Android build steps that Maven has no plugin for.
#   android.sh unpack AAR_PATHS UNPACK_DIR CLASSES_DIR [--strip-kotlin-module]
#       AAR_PATHS: ':'-separated .aar files (dependency:build-classpath -DincludeTypes=aar);
#       unzip each into UNPACK_DIR/<name>/ and its classes.jar + libs/*.jar into CLASSES_DIR;
#       --strip-kotlin-module drops META-INF/*.kotlin_module (Kotlin 1.7 cannot read those of Kotlin 2.x)
#   android.sh aapt MANIFEST APP_RES UNPACK_DIR FRAMEWORK_RES R_OUT_DIR APK_OUT [ASSETS_DIR] [EXTRA_PACKAGES]
#       compile app res + every AAR's res with Debian's aapt (v1): R.java for the app, each AAR package
#       and each of the ':'-separated EXTRA_PACKAGES that the code imports
set -euo pipefail
JAR=${JAR:-jar}
# x DIR ARCHIVE: extract ARCHIVE into DIR (unzip is quick; the JDK's jar works too, slower)
x() { if command -v unzip >/dev/null; then unzip -qo "$2" -d "$1"; else (cd "$1" && "$JAR" xf "$2"); fi; }
cmd=$1; shift
case "$cmd" in
unpack)
  aars=$1 out=$2 classes=$3 strip=${4:-}
  rm -rf "$out" "$classes"; mkdir -p "$out" "$classes"
  shopt -s nullglob
  IFS=: read -r -a list <<< "$aars"
  for aar in "${list[@]}"; do
    [ -f "$aar" ] || continue
    # <repo>/androidx/core/core/1.3.2/core-1.3.2.aar -> core.core-1.3.2
    d="$out/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")").$(basename "$aar" .aar)"; mkdir -p "$d"
    x "$d" "$aar"
    # AAR values XML is written for aapt2; make it readable by aapt v1:
    #  - a format on a redeclared android: attribute is refused: drop the format
    #  - <id name="x"/> is aapt2 shorthand: write <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
      #  - a layout may name an id (@id/x) above the view that declares it (@+id/x): declare it there too
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$classes" "$j"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  if [ "$strip" = --strip-kotlin-module ]; then rm -f "$classes"/META-INF/*.kotlin_module; fi
  ;;
aapt)
  manifest=$1 appres=$2 aardir=$3 framework=$4 rout=$5 apk=$6 assets=${7:-} own=${8:-}
  if [ -n "$assets" ] && [ ! -d "$assets" ]; then assets=; fi
  resargs=(-S "$appres")        # first -S wins on a clash; AAR dirs are overlays (--auto-add-overlay)
  pkgs=()
  for d in "$aardir"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
    # an AAR with a non-empty R.txt has code that reads R fields of its own package
    if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
  done
  if [ -n "$own" ]; then IFS=: read -r -a ownlist <<< "$own"; pkgs+=("${ownlist[@]}"); fi
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  rm -rf "$rout"; mkdir -p "$rout" "$(dirname "$apk")"
  set -x
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -I "$framework" "${resargs[@]}" ${assets:+-A "$assets"} \
    --extra-packages "$extra" -J "$rout" -F "$apk"
  ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from pom.xml:
#   main:    puts each AAR's classes on the compile class path (target/classes; the jar keeps
#            only de/solterel/ads), writes R classes for the AARs from their R.txt, and has aapt
#            make de.solterel.ads.R from src/main/res.
#   app:     has aapt package an app run under Robolectric (the test host app in src/test, or the
#            example app in example/: manifest, res, assets) with the library's res into a
#            resource APK, makes its R classes and points Robolectric at that APK.
# usage: build/android.sh main FRAMEWORK_RES_APK TARGET_DIR
#        build/android.sh app FRAMEWORK_RES_APK TARGET_DIR APP_DIR
set -euo pipefail
mode=$1
framework=$2
target=$3
base=$(pwd)

# The package a manifest names.
manifest_package() {
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1
}

# R.java for one AAR package from its R.txt; ids are unique across packages, counted from $next_id.
next_id=$((0x7f800000))
aar_r() {
  local rtxt=$1 pkg=$2 out=$3
  mkdir -p "$out/${pkg//.//}"
  awk -v pkg="$pkg" -v start="$next_id" '
    { type = $2
      if (!(type in body)) { order[++n] = type; body[type] = "" }
      if ($1 == "int[]") {
        values = $0; sub(/^[^{]*\{/, "", values); sub(/\}.*$/, "", values)
        body[type] = body[type] "    public static int[] " $3 " = {" values "};\n"
      } else if (type == "styleable") {
        body[type] = body[type] "    public static int " $3 " = " $4 ";\n"
      } else {
        body[type] = body[type] "    public static int " $3 " = " sprintf("0x%08x", start + count++) ";\n"
      } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}" }' "$rtxt" > "$out/${pkg//.//}/R.java"
  next_id=$((next_id + $(wc -l < "$rtxt")))
}

# Resource APK, R classes and Robolectric's test_config.properties for the app in $1.
app() {
  local dir=$1 gen=$target/generated-test-sources/r classes=$target/test-classes
  local apk=$target/app-resources.apk pkg
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  rm -rf "$gen" && mkdir -p "$gen" "$classes/com/android/tools"
  # Of the AARs' resources, the app merges the one read at run time: androidx.startup's name for its
  # meta-data. (aapt here can't compile the AARs' values.xml, which use aapt2's <id> tag.)
  aapt package -f -m --auto-add-overlay --extra-packages de.solterel.ads:androidx.startup \
    -M "$dir/AndroidManifest.xml" -S "$dir/res" -S src/main/res -S "$target"/aar/startup-runtime-*/res -A "$dir/assets" \
    -I "$framework" -J "$gen" -F "$apk"
  cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/$dir/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
}

case $mode in
  main)
    gen=$target/generated-sources/r
    rm -rf "$gen" "$target/aar" && mkdir -p "$gen" "$target/classes"
    for aar in "$target"/aars/*.aar; do
      name=$(basename "$aar" .aar)
      mkdir -p "$target/aar/$name"
      unzip -qo "$aar" -d "$target/aar/$name"
      [ -f "$target/aar/$name/classes.jar" ] && unzip -qo "$target/aar/$name/classes.jar" -d "$target/classes"
      if [ -s "$target/aar/$name/R.txt" ]; then
        pkg=$(manifest_package "$target/aar/$name/AndroidManifest.xml")
        aar_r "$target/aar/$name/R.txt" "$pkg" "$gen"
      fi
    done
    aapt package -f -m --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
      -I "$framework" -J "$gen"
    ;;
  app)
    app "$4"
    ;;
esac

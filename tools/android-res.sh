#!/usr/bin/env bash
# Android side of the Maven build (run by maven-antrun-plugin in generate-sources):
#  1. unpack each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
#     into target/android/aar/<name>/ and its classes.jar + libs/*.jar into target/classes
#     (main scope) or target/test-classes (test scope);
#  2. copy the AARs' res/ dirs, dropping android:* attributes unknown to the API-29
#     framework-res.apk that Debian's aapt links against (e.g. android:lStar);
#  3. write a merged AndroidManifest.xml (app manifest + <activity> entries of test AARs,
#     e.g. ui-test-manifest's androidx.activity.ComponentActivity);
#  4. aapt package: one resource table for app + all AARs -> target/android/resources.ap_,
#     R.java for the app package and, via --extra-packages, for every AAR package (same ids);
#  5. write com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: android-res.sh BASEDIR TARGETDIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
B=$1; T=$2; PKG=$3; FW=$4
A="$T/android"
GEN="$T/generated-sources/aapt"
rm -rf "$A" "$GEN"
mkdir -p "$A/aar" "$A/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

# public android:attr names known to the framework we link against
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' \
  | sort -u > "$A/framework-attrs.txt"

RES_ARGS=()
PKGS=()
TEST_MANIFESTS=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$A/aar/$n"
    mkdir -p "$d"
    unzip -qq -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # two jars with the same META-INF/<name>.kotlin_module would overwrite each other in one
      # directory and hide top-level Kotlin functions from kotlinc: refuse that
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        if grep -qx "$km" "$A/kotlin_modules.txt" 2>/dev/null; then echo "android-res.sh: duplicate $km ($j)" >&2; exit 1; fi
        echo "$km" >> "$A/kotlin_modules.txt"
      done
      unzip -qq -o "$j" -d "$dest"
    done
    [ -f "$d/AndroidManifest.xml" ] || continue
    [ "$scope" = test ] && TEST_MANIFESTS+=("$d/AndroidManifest.xml")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$A/res/$n"
      RES_ARGS+=(-S "$A/res/$n")
    fi
    # a library R class is needed when the AAR has resource symbols
    if [ -s "$d/R.txt" ] && [ -n "$p" ]; then PKGS+=("$p"); fi
  done
done

# drop android:* attributes / style items / styleable entries the API-29 framework lacks;
# rewrite <id name="x"/> to <item type="id" name="x"/>
A="$A" perl -e '
  open my $fh, "<", shift @ARGV or die; my %ok = map { chomp; ($_ => 1) } <$fh>;
  my @dropped;
  for my $f (@ARGV) {
    local $/; open my $in, "<", $f or die; my $s = <$in>; close $in; my $o = $s;
    $s =~ s{\s*<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)}{ $ok{$1} ? $& : do { push @dropped, $1; "" } }gse;
    $s =~ s{\s*<attr\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</attr>)}{ $ok{$1} ? $& : do { push @dropped, $1; "" } }gse;
    $s =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;   # aapt v1 lacks the <id> shorthand
    $s =~ s{\s+android:(\w+)="[^"]*"}{ $ok{$1} ? $& : do { push @dropped, $1; "" } }ge;
    if ($s ne $o) { open my $out, ">", $f or die; print $out $s; close $out; }
  }
  my %u; @u{@dropped} = ();
  if (%u) { print STDERR "android-res.sh: dropped unknown framework attrs: ", join(" ", sort keys %u), "\n";
            open my $d, ">", "$ENV{A}/dropped-attrs.txt" or die; print $d map { "$_\n" } sort keys %u; close $d; }
' "$A/framework-attrs.txt" $(find "$A/res" -name '*.xml')

# merged manifest: app manifest + <activity> elements of test-scope AARs
perl -e '
  local $/; my $app = shift @ARGV; open my $fh, "<", $app or die; my $m = <$fh>;
  my $extra = "";
  for my $f (@ARGV) { open my $g, "<", $f or die; my $s = <$g>;
    while ($s =~ m{(<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>)}gs) { $extra .= "        $1\n"; } }
  $m =~ s{</application>}{$extra    </application>} if $extra;
  print $m;
' "$B/src/main/AndroidManifest.xml" ${TEST_MANIFESTS[@]+"${TEST_MANIFESTS[@]}"} > "$A/AndroidManifest.xml"

APP_RES=()
[ -d "$B/src/main/res" ] && APP_RES=(-S "$B/src/main/res")
EXTRA=$(printf '%s\n' ${PKGS[@]+"${PKGS[@]}"} | grep -vx "$PKG" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$A/AndroidManifest.xml" \
  ${APP_RES[@]+"${APP_RES[@]}"} ${RES_ARGS[@]+"${RES_ARGS[@]}"} \
  -I "$FW" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$A/resources.ap_"
{ set +x; } 2>/dev/null
# the app's R is the checked-in src/main/java/sa/zalmetra/menu/R.java (ids pinned by res/values/public.xml)
rm -f "$GEN/$(echo "$PKG" | tr . /)/R.java"

# Library code still reads R.styleable.<Styleable>_android_<attr> for the dropped attrs (e.g. androidx.core's
# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar on SDK >= 31): alias each missing field
# to the index of the library's own <attr> of the same name in that styleable (ColorStateListItem_lStar).
if [ -s "$A/dropped-attrs.txt" ]; then
  find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e '
    BEGIN { local $/ = "\n"; open my $d, "<", "'"$A"'/dropped-attrs.txt" or die; @drop = map { chomp; $_ } <$d>; }
    for my $a (@drop) {
      my %have = map { $_ => 1 } (/public static int (\w+_android_\Q$a\E) =/g);
      s{(public static int (\w+)_\Q$a\E = (\d+);)}{ ($have{"$2_android_$a"} || $2 =~ /_android$/) ? $1 : "$1\n        public static int $2_android_$a = $3;" }ge;
    }'
fi

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java files, resources: $A/resources.ap_"

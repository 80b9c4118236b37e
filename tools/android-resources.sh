#!/usr/bin/env bash
# Maven-only Android resource step (run by exec-maven-plugin in generate-sources).
#
#  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath):
#       classes.jar (+ libs/*.jar) -> target/classes        (main AARs: compile + test class path)
#                                  -> target/test-classes   (test-only AARs, e.g. androidx.test:monitor)
#       res/                       -> target/android/res/NN-<aar>/  (patched for aapt v1, see below)
#  2. pins the ids of the hand-written R.java: writes target/android/pinned-res/values/public.xml
#  3. runs Debian's aapt (v1) against Debian's framework-res.apk: resources.ap_ + R.java for the
#     app and (--extra-packages) every library package that has an R.txt
#  4. checks that every int field of the hand-written R.java has the same value in the aapt R.java,
#     then drops the aapt-generated app R.java (the hand-written one is compiled instead)
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#
# Usage: android-resources.sh <basedir> <builddir> <app-package>
# Env:   ANDROID_FRAMEWORK_RES (default /usr/share/android-framework-res/framework-res.apk)
#        AAPT (default aapt), ANDROID_MIN_SDK (21), ANDROID_TARGET_SDK (35)
set -euo pipefail

BASE=$(cd "$1" && pwd)
BUILD=$2
case "$BUILD" in /*) ;; *) BUILD="$BASE/$BUILD" ;; esac
APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${ANDROID_MIN_SDK:-21}
TARGET_SDK=${ANDROID_TARGET_SDK:-35}

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
HAND_R=$BASE/src/main/java/${APP_PKG//.//}/R.java

OUT=$BUILD/android
GEN=$BUILD/generated-sources/aapt          # added as a source root by build-helper-maven-plugin
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes

die() { echo "android-resources.sh: ERROR: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null || die "'$AAPT' not found (apt-get install aapt)"
[ -f "$FRAMEWORK" ] || die "$FRAMEWORK not found (apt-get install android-framework-res)"
command -v unzip >/dev/null || die "unzip not found (apt-get install unzip)"

rm -rf "$OUT/aar" "$OUT/res" "$OUT/pinned-res" "$GEN"
mkdir -p "$OUT/aar" "$OUT/res" "$OUT/pinned-res/values" "$GEN" "$CLASSES" "$TEST_CLASSES"

# ---------------------------------------------------------------- 1. unpack AARs
# The lists are in Maven's resolution order (a library before its dependencies), which is also the
# overlay priority order that aapt needs: with several -S, the FIRST definition of a resource wins.
RES_ARGS=()
EXTRA_PKGS=()
i=0
unpack() { # <aar> <classes-dir> <with-resources>
  local aar=$1 dest=$2 withres=$3 name dir pkg j
  i=$((i + 1))
  name=$(printf '%02d-%s' "$i" "$(basename "$aar" .aar)")
  dir=$OUT/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest"
  done
  rm -f "$dest/module-info.class"   # a library module descriptor must not turn target/classes into a module
  [ "$withres" = yes ] || return 0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$OUT/res/$name"
    RES_ARGS+=(-S "$OUT/res/$name")
  fi
  # a library R class is needed only if its code can refer to one (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && EXTRA_PKGS+=("$pkg")
  fi
  return 0
}
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
while read -r a; do unpack "$a" "$CLASSES" yes; done < <(read_list "$OUT/aar-main.txt")
while read -r a; do unpack "$a" "$TEST_CLASSES" no; done < <(read_list "$OUT/aar-test.txt")
echo "android-resources.sh: unpacked $i AARs, ${#EXTRA_PKGS[@]} library R packages"

# ---------------------------------------------------------------- patch AAR resources for aapt v1
# (a) <id name="x"/> is aapt2-only syntax: aapt v1 wants <item type="id" name="x"/>
# (b) <attr name="android:X"/> in a <declare-styleable> where X is newer than Debian's framework-res
#     (API 29; e.g. android:lStar of API 31 in androidx.core): replaced by a local attr "android_X",
#     which keeps the generated field name (e.g. R.styleable.ColorStateListItem_android_lStar) that
#     the library bytecode links against; only the (API 31+) platform attribute itself is unsupported.
if [ -n "$(ls -A "$OUT/res")" ]; then
  find "$OUT/res" -path '*/values*/*.xml' -print0 |
    xargs -0 sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  FW_ATTRS=$OUT/framework-attrs.txt
  if [ ! -s "$FW_ATTRS" ] || [ "$FRAMEWORK" -nt "$FW_ATTRS" ]; then
    "$AAPT" dump resources "$FRAMEWORK" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$FW_ATTRS"
  fi
  grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$OUT/res" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' |
    sort -u | comm -23 - "$FW_ATTRS" > "$OUT/missing-framework-attrs.txt" || true
  while read -r attr; do
    echo "android-resources.sh: android:$attr is not in $(basename "$FRAMEWORK"); declared locally as android_$attr"
    grep -rlE "<attr name=\"android:$attr\"" "$OUT/res" | xargs sed -i -E \
      "s#<attr name=\"android:$attr\"[[:space:]]*/>#<attr name=\"android_$attr\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g"
  done < "$OUT/missing-framework-attrs.txt"
fi

# ---------------------------------------------------------------- 2. pin the hand-written R ids
# every "public static [final] int NAME = VALUE;" inside "class TYPE" of the hand-written R.java
r_fields() { # R.java -> "type name value" for every scalar int field (int[] styleables are skipped)
  awk '
    /class[ \t]+[A-Za-z_]+[ \t]*\{/ { for (k = 1; k <= NF; k++) if ($k == "class") { t = $(k + 1); sub(/\{.*/, "", t) } }
    /public[ \t]+static[ \t]+(final[ \t]+)?int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*(0x)?[0-9A-Fa-f]+[ \t]*;/ {
      line = $0; sub(/.*int[ \t]+/, "", line); split(line, kv, /[ \t]*=[ \t]*/); v = kv[2]; sub(/[ \t]*;.*/, "", v)
      print t, kv[1], v
    }' "$1"
}
has_res() { # <type> <name>: does the app's res/ define it? (ids are defined below)
  case "$1" in
    id) return 0 ;;
    drawable|layout|mipmap|xml) ls "$APP_RES/$1"*/"$2".* >/dev/null 2>&1 ;;
    *) [ -n "$(res_name "$1" "$2")" ] ;;
  esac
}
res_name() { # <type> <field>: the name in values/ that the R field stands for (Theme.X for Theme_X)
  cat "$APP_RES"/values*/*.xml 2>/dev/null |
    grep -oE "<(style|$1|item)[^>]* name=\"${2//_/[._]}\"" | head -1 | sed -E 's/.* name="([^"]*)"/\1/'
}
HAND_IDS=$OUT/hand-r-ids.txt
ALL_IDS=$OUT/hand-r-all-ids.txt
: > "$ALL_IDS"
[ -f "$HAND_R" ] && r_fields "$HAND_R" > "$ALL_IDS"
while read -r type name value; do    # styleables are arrays/indices, not resources
  [ "$type" = styleable ] || ! has_res "$type" "$name" || echo "$type $name $value"
done < "$ALL_IDS" > "$HAND_IDS"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo "<!-- generated by tools/android-resources.sh from ${HAND_R#"$BASE"/} -->"
  echo '<resources>'
  while read -r type name value; do
    case "$value" in 0x*|0X*) hex=$value ;; *) hex=$(printf '0x%08x' "$value") ;; esac
    [ "$type" = id ] && echo "    <item type=\"id\" name=\"$name\"/>"
    [ "$type" = style ] && name=$(res_name style "$name")
    echo "    <public type=\"$type\" name=\"$name\" id=\"$hex\"/>"
  done < "$HAND_IDS"
  echo '</resources>'
} > "$OUT/pinned-res/values/public.xml"

# ---------------------------------------------------------------- 3. aapt
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
EXTRA_ARGS=()
[ ${#EXTRA_PKGS[@]} -gt 0 ] && EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${EXTRA_PKGS[*]}")")
AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay --no-crunch
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK"
  -M "$MANIFEST" -I "$FRAMEWORK"
  -S "$OUT/pinned-res" -S "$APP_RES" "${RES_ARGS[@]}"
  "${ASSET_ARGS[@]}" "${EXTRA_ARGS[@]}"
  --custom-package "$APP_PKG"
  -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${AAPT_CMD[@]}"

# ---------------------------------------------------------------- 4. check pinned ids, drop app R.java
GEN_R=$GEN/${APP_PKG//.//}/R.java
[ -f "$GEN_R" ] || die "aapt did not write $GEN_R"
r_fields "$GEN_R" > "$OUT/aapt-r-ids.txt"
bad=0
while read -r type name value; do
  want=$((value))
  got=$(awk -v t="$type" -v n="$name" '$1 == t && $2 == n { print $3; exit }' "$OUT/aapt-r-ids.txt")
  if [ -z "$got" ]; then echo "  R.$type.$name: not produced by aapt" >&2; bad=1
  elif [ "$((got))" -ne "$want" ]; then printf '  R.%s.%s: hand-written %s, aapt %s\n' "$type" "$name" "$value" "$got" >&2; bad=1
  fi
done < "$HAND_IDS"
[ $bad -eq 0 ] || die "hand-written R.java and aapt disagree (see above)"
echo "android-resources.sh: $(wc -l < "$HAND_IDS") hand-written R ids match the resource table"
mv "$GEN_R" "$OUT/R.aapt.java"                   # kept for reference, not compiled

# ---------------------------------------------------------------- 5. Robolectric build-system API
# Robolectric 4.18.1 (DefaultManifestFactory) reads only these three keys.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-resources.sh: wrote $OUT/resources.ap_ and test_config.properties"

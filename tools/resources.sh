#!/bin/sh
# Unpacks the support library AARs that Maven copied to target/aars: their classes go on the class
# path, their res folders go with src/main/res through Debian's aapt into R.java and resources.ap_,
# and Robolectric is told where those are.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=""
extra=""
for a in $T/aars/*.aar; do
	n=$(basename "$a" .aar)
	d=$T/aar/$n
	case $n in
		androidx.*) out=$T/test-classes ;;
		*) out=$T/classes ;;
	esac
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -qo "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
	fi
	case $n in androidx.*) continue ;; esac
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		res="$res -S $d/res"
		extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	-F $T/resources.ap_ --extra-packages "${extra#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.qualato.Heavy.Metal.Radio
PROPS

# Run by Maven: puts the AARs' classes in target/classes, then has aapt make R and the resources apk.
set -e
cd target && mkdir -p r classes/com/android/tools
res= pkg=com.meldalia.anuradha
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    res="$res -S $d/res" pkg=$pkg:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
find aar -path '*/res/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
m=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $m -S ../src/main/res $res -J r --extra-packages $pkg \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk
javac -nowarn -d classes $(find r -name R.java)
printf "android_resource_apk=$PWD/res.apk\nandroid_merged_manifest=$m\nandroid_custom_package=com.meldalia.anuradha\n" \
  > classes/com/android/tools/test_config.properties

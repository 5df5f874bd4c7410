#!/bin/bash
# Run by Maven with every AAR: unpacks their classes, makes R and target/res.apk with aapt.
set -e
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/classes $t/gen
res=(); pk=(); i=0
for a in "$@"; do
    d=$t/aar/$((i++)); mkdir -p $d; unzip -qo "$a" -d $d
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes; fi
    if [ -d $d/res ]; then res+=(-S $d/res); fi
    if [ -s $d/R.txt ]; then pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/res.apk \
    --extra-packages $(IFS=:; echo "${pk[*]}")

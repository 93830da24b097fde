#!/usr/bin/env bash
# Run by Maven (argument: its local repository): installs Capacitor, fetches android-libs.txt,
# unpacks the classes into target/classes and links the resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
[ -d node_modules ] || npm ci --no-audit --no-fund

mkdir -p "$target/libs" "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/gen"
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-libs.txt | while IFS=: read -r group artifact version type scope; do
        echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-jar}</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
} > "$target/libs/pom.xml"
mvn -q -B -f "$target/libs/pom.xml" -Dmaven.repo.local="$1" -DoutputDirectory="$target/libs" \
    -Dmdep.useSubDirectoryPerScope org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies

resources=() packages=com.getcapacitor.android
for file in "$target"/libs/compile/* "$target"/libs/test/*; do
    classes=$target/classes
    [[ $file == */test/* ]] && classes=$target/test-classes
    if [[ $file != *.aar ]]; then
        unzip -qo "$file" -d "$classes"
        continue
    fi
    aar=$target/aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$aar/res" ]; then
        # aapt 1 doesn't know <id name="x"/> in values.
        find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" \
    "${resources[@]}" -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/gen" --extra-packages "$packages"
# The app's R.java is hand-written; public.xml pins its ids.
rm "$target/gen/it/margine/books/R.java"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

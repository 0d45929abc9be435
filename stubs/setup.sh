#!/bin/bash
# Stand-ins for the servers the plugin reaches: the Gradle 4.4.1 distribution download, laid
# from Debian's Gradle jars, and git hosts, as bare repositories under stubs/hosts that
# stubs/jgit/config (read with XDG_CONFIG_HOME=stubs) maps https:// to. The sample library is
# cloned there, bare, as github.com/peltaria/sample, tagged 1.0.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dist=${GRADLE_USER_HOME:-$HOME/.gradle}/wrapper/dists/gradle-4.4.1-bin/46gopw3g8i1v3zqqx4q949t2x
mkdir -p "$dist/gradle-4.4.1/lib/plugins" "$stubs/jgit"
touch "$dist/gradle-4.4.1-bin.zip.ok"
for dir in lib lib/plugins; do
  for jar in /usr/share/gradle/$dir/*.jar; do
    ln -sf "$(readlink -f "$jar")" "$dist/gradle-4.4.1/$dir/"
    for name in $(unzip -p "$jar" '*-classpath.properties' | sed -n 's/^runtime=//p' | tr , ' '); do
      ln -sf "/usr/share/java/$name" "$dist/gradle-4.4.1/$dir/"
    done
  done
done
printf '[url "file://%s/hosts/"]\n\tinsteadOf = https://\n' "$stubs" > "$stubs/jgit/config"
sample=$(mktemp -d)
cp -r "$stubs/sample/." "$sample"
cd "$sample"
git init -q -b master
git add .
git -c user.name=stub -c user.email=stub@localhost commit -qm sample
git tag 1.0
rm -rf "$stubs/hosts/github.com/peltaria/sample.git"
git clone -q --bare . "$stubs/hosts/github.com/peltaria/sample.git"
rm -rf "$sample"

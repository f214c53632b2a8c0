#!/bin/sh
# Gathers the files that are in the build: src/main/java and every source root under stubs/, less
# the paths that build/excluded.txt lists (relative to their source root; see README for why).
set -e
s=target/sources
rm -rf $s; mkdir -p $s
cp -r src/main/java/. $s
for d in stubs/*/; do [ -d "$d" ] && cp -r $d. $s; done
grep -v '^#' build/excluded.txt | while read -r p; do [ -n "$p" ] && rm -rf $s/$p; done
exit 0

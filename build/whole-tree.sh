#!/usr/bin/env bash
# Compiles the whole of src/main/java (profile "whole") and lists the errors by file, most first.
#   build/whole-tree.sh [BUILD_DIR]    (default target-whole; the full log is BUILD_DIR/whole-tree.log)
cd "$(dirname "$0")/.."
dir=${1:-$PWD/target-whole}
mkdir -p "$dir"
mvn -B -o -q -Pwhole -Dbuild.dir="$dir" compile > "$dir/whole-tree.log" 2>&1
status=$?
grep -E '^\[ERROR\] /|^e: ' "$dir/whole-tree.log" | sed -E 's#^(\[ERROR\] |e: )(file://)?##; s#: ?[\(\[][0-9].*##; s#^'"$PWD"'/##' \
  | sort | uniq -c | sort -rn
echo "errors: $(grep -cE '^\[ERROR\] /|^e: ' "$dir/whole-tree.log")  (build exit $status)"

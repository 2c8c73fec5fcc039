#!/usr/bin/env bash
# Runs the main of a built class on a plain class path, without the workbench:
#   ./run-main.sh [-c CONFIG_DIR]... CLASS [ARG...]
# The class path is: each CONFIG_DIR (and those of GV_CONFIG, colon-separated),
# then the target/classes of the class's module and of the modules it depends
# on, then its third-party jars (target/classpath.txt, written by the build).
# A CONFIG_DIR holds the custom configs the code looks up on the class path:
# custom.hibernate.cfg.xml, custom.quartz.properties, custom.log4j.properties.
# GV_HOME (default: the home folder) holds .gvfund/ with the preferences and
# the log; JAVA_OPTS adds JVM options. The lines the run adds to the log are
# printed after it.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
usage() { echo "usage: $0 [-c CONFIG_DIR]... CLASS [ARG...]" >&2; exit 2; }

cp=""
IFS=: read -r -a dirs <<<"${GV_CONFIG:-}"
while getopts c: opt; do
  case $opt in c) dirs+=("$OPTARG") ;; *) usage ;; esac
done
shift $((OPTIND - 1))
[ $# -ge 1 ] || usage
class=$1; shift

for d in "${dirs[@]}"; do
  [ -n "$d" ] || continue
  [ -d "$d" ] || { echo "no such config folder: $d" >&2; exit 2; }
  cp="$cp$(cd "$d" && pwd):"
done

file=$(ls "$root"/*/target/classes/"${class//.//}".class "$root"/stubs/*/target/classes/"${class//.//}".class 2>/dev/null | head -n 1 || true)
[ -n "$file" ] || { echo "$class: no built class; build first: mvn -B install -DskipTests" >&2; exit 2; }
module=${file%%/target/classes/*}
[ -f "$module/target/classpath.txt" ] || { echo "$module/target/classpath.txt missing; build first: mvn -B install -DskipTests" >&2; exit 2; }

cp="$cp$module/target/classes"
IFS=: read -r -a jars <"$module/target/classpath.txt" || true
for j in "${jars[@]}"; do
  # a module of this build: its classes rather than its jar
  case $j in "$root"/*/target/*.jar) [ -d "${j%/*}/classes" ] && j=${j%/*}/classes ;; esac
  cp="$cp:$j"
done

home=${GV_HOME:-$HOME}
opts=(-Duser.home="$home")
log="$home/.gvfund/gvfund.log"
before=$(stat -c %s "$log" 2>/dev/null || echo 0)
export NO_AT_BRIDGE=1
rc=0
# shellcheck disable=SC2086
java "${opts[@]}" ${JAVA_OPTS:-} -cp "$cp" "$class" "$@" || rc=$?
if [ -f "$log" ]; then
  after=$(stat -c %s "$log")
  [ "$after" -ge "$before" ] || before=0
  if [ "$after" -gt "$before" ]; then
    echo "--- log ($log):" >&2
    tail -c +$((before + 1)) "$log" >&2
  fi
fi
exit $rc

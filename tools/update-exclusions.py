#!/usr/bin/env python3
"""Recomputes build-exclusions.txt: compiles, adds every source file that the compilers
report an error in, and repeats until the compile is clean.

  tools/update-exclusions.py            start from the current list (it only grows)
  tools/update-exclusions.py --scratch  start from the piece files (A.2.kt ...) alone

Piece files stay on the list until they are merged into their class.
"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, "build-exclusions.txt")
SRC = "src/main/java/"
PIECE = re.compile(r"\.\d+\.(kt|java)$")
ERROR = re.compile(r"^\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java))\b")


def pieces():
    out = []
    for d, _, files in os.walk(os.path.join(ROOT, SRC)):
        out += [os.path.relpath(os.path.join(d, f), ROOT) for f in files if PIECE.search(f)]
    return out


def write(paths):
    with open(LIST, "w") as f:
        f.write("".join(p + "\n" for p in sorted(set(paths))))


def main():
    if "--scratch" in sys.argv:
        write(pieces())
    round_no = 0
    while True:
        round_no += 1
        run = subprocess.run([os.environ.get("MVN", "mvn"), "-B", "-o", "-q", "compile"], cwd=ROOT, capture_output=True, text=True)
        out = run.stdout + run.stderr
        failing = set()
        for line in out.splitlines():
            m = ERROR.match(line)
            if m and SRC in m.group(1):
                failing.add(SRC + m.group(1).split(SRC, 1)[1])
        current = set(l.strip() for l in open(LIST) if l.strip())
        new = failing - current
        print(f"round {round_no}: {len(failing)} failing files, {len(new)} new, list {len(current | new)}", flush=True)
        if run.returncode == 0:
            return 0
        if not new:
            sys.stdout.write(out[-8000:])
            print("compile fails without a file to exclude: see above", file=sys.stderr)
            return 1
        write(current | new)


if __name__ == "__main__":
    sys.exit(main())

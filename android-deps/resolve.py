#!/usr/bin/env python3
"""Resolves the AndroidX / Firebase / ML Kit library graph for the Maven build.

Maven cannot resolve this AAR graph itself (Compose POMs pin conflicting exact
ranges, some POMs name AARs without <type>aar</type>), so this script reads the
POMs, picks the highest requested version of each module (as Gradle does),
downloads the artifacts into the local Maven repository, and then:
  * unpacks every classes.jar (and libs/*.jar) and plain jar into OUT_CLASSES,
  * copies each AAR's res/ folder, R.txt and manifest package into OUT_AAR,
so that the app's build can compile against the classes and pack the resources.
Usage: resolve.py ROOTS_FILE OUT_CLASSES OUT_AAR [LOCAL_REPOSITORY]
"""
import concurrent.futures, io, os, re, shutil, sys, threading, urllib.request, zipfile
import xml.etree.ElementTree as ET

REPOS = ["https://repo.maven.apache.org/maven2", "https://dl.google.com/dl/android/maven2"]
LOCAL = os.path.join(os.path.expanduser("~"), ".m2", "repository")  # Maven passes its own as the 4th argument
# Provided by the app's own Maven dependencies: left out of the unpacked classes.
SKIP_UNPACK = re.compile(r"^(org\.jetbrains\.kotlin:|org\.jetbrains\.kotlinx:kotlinx-coroutines)")
# Old support-library AARs clash with androidx.core's attrs: their res stays out.
SKIP_RES = re.compile(r"^com\.android\.support:")


def fetch(path):
    local = os.path.join(LOCAL, path)
    if os.path.exists(local):
        with open(local, "rb") as f:
            return f.read()
    for repo in REPOS:
        try:
            with urllib.request.urlopen(f"{repo}/{path}", timeout=120) as r:
                data = r.read()
        except Exception:
            continue
        os.makedirs(os.path.dirname(local), exist_ok=True)
        part = f"{local}.{threading.get_ident()}.part"
        with open(part, "wb") as f:
            f.write(data)
        os.replace(part, local)
        return data
    return None


def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = p.lower()
            rank = 0 if q.startswith("alpha") else 0.5 if q.startswith("beta") else 0.8 if q.startswith("rc") else 1
            out.append((1, rank, q))
    return out + [(1.5, 0, "")]


def strip_ns(text):
    return re.sub(r'\sxmlns="[^"]+"', "", text, count=1)


POMS = {}


def pom(g, a, v):
    key = (g, a, v)
    if key not in POMS:
        data = fetch(f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom")
        POMS[key] = ET.fromstring(strip_ns(data.decode("utf-8", "replace"))) if data else None
    return POMS[key]


def effective(g, a, v):
    """Properties, dependencyManagement and dependencies of a POM with its parents."""
    chain = []
    root = pom(g, a, v)
    while root is not None:
        chain.append(root)
        p = root.find("parent")
        if p is None:
            break
        root = pom(p.findtext("groupId"), p.findtext("artifactId"), p.findtext("version"))
    props = {}
    for r in reversed(chain):
        pg = r.findtext("groupId") or (r.find("parent").findtext("groupId") if r.find("parent") is not None else "")
        pv = r.findtext("version") or (r.find("parent").findtext("version") if r.find("parent") is not None else "")
        props.update({"project.groupId": pg, "project.version": pv, "pom.version": pv})
        for e in (r.find("properties") or []):
            props[e.tag] = (e.text or "").strip()

    def sub(s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
            if s2 == s:
                break
            s = s2
        return s

    managed = {}
    for r in reversed(chain):
        for d in r.findall("./dependencyManagement/dependencies/dependency"):
            dg, da, dv = sub(d.findtext("groupId")), sub(d.findtext("artifactId")), sub(d.findtext("version"))
            if d.findtext("scope") == "import":
                continue
            managed[(dg, da)] = dv
    deps = []
    for r in chain:
        for d in r.findall("./dependencies/dependency"):
            scope = (d.findtext("scope") or "compile").strip()
            if scope not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true":
                continue
            dg, da = sub(d.findtext("groupId")), sub(d.findtext("artifactId"))
            dv = sub(d.findtext("version")) or managed.get((dg, da), "")
            if dv:
                deps.append((dg, da, clean_range(dv)))
    packaging = sub(chain[0].findtext("packaging") or "jar") if chain else "jar"
    return deps, packaging


def clean_range(v):
    v = v.strip()
    if v[:1] in "[(":
        bounds = [b.strip() for b in v.strip("[]()").split(",")]
        return bounds[0] or bounds[-1]
    return v


def resolve(roots):
    chosen = {}
    queue = list(roots)
    seen = set()
    while queue:
        batch = [c for c in queue if c not in seen]
        queue = []
        seen.update(batch)
        with concurrent.futures.ThreadPoolExecutor(16) as ex:
            results = list(ex.map(lambda c: (c, effective(*c)), batch))
        for (g, a, v), (deps, packaging) in results:
            cur = chosen.get((g, a))
            if cur is None or vkey(v) > vkey(cur[0]):
                chosen[(g, a)] = (v, packaging)
            for d in deps:
                queue.append(d)
    # Keep only the highest version, then walk again so dropped versions' deps go away.
    final = {}
    stack = [r for r in roots]
    while stack:
        g, a, _ = stack.pop()
        if (g, a) in final:
            continue
        v, packaging = chosen[(g, a)]
        final[(g, a)] = (v, packaging)
        stack.extend(effective(g, a, v)[0])
    return final


def main():
    global LOCAL
    roots_file, out_classes, out_aar = sys.argv[1:4]
    if len(sys.argv) > 4:
        LOCAL = sys.argv[4]
    stamp_text = open(roots_file).read() + open(__file__).read()
    stamp = os.path.join(out_aar, "closure.stamp")
    if os.path.exists(stamp) and open(stamp).read() == stamp_text and os.path.isdir(out_classes):
        return
    roots, forced = [], {}
    for line in open(roots_file):
        line = line.split("#")[0].strip()
        if line.startswith("force "):
            g, a, v = line.split()[1].split(":")
            forced[(g, a)] = v
        elif line:
            roots.append(tuple(line.split(":")))
    final = resolve(roots)
    for key, v in forced.items():
        if key in final:
            final[key] = (v, final[key][1])

    def download(item):
        (g, a), (v, packaging) = item
        base = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"
        exts = ["aar", "jar"] if packaging == "aar" else ["jar", "aar"]
        if packaging == "pom":
            return item, None, None
        for ext in exts:
            data = fetch(f"{base}.{ext}")
            if data:
                return item, ext, data
        return item, None, None

    with concurrent.futures.ThreadPoolExecutor(16) as ex:
        got = list(ex.map(download, sorted(final.items())))
    shutil.rmtree(out_aar, ignore_errors=True)
    os.makedirs(out_classes, exist_ok=True)
    os.makedirs(out_aar, exist_ok=True)
    listing = []
    for ((g, a), (v, _)), ext, data in got:
        coord = f"{g}:{a}:{v}"
        listing.append(f"{coord} {ext or 'none'}")
        if not data:
            continue
        jars = []
        if ext == "jar":
            jars.append(data)
        else:
            z = zipfile.ZipFile(io.BytesIO(data))
            names = z.namelist()
            jars += [z.read(n) for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            if not SKIP_RES.match(coord):
                dest = os.path.join(out_aar, f"{g}_{a}")
                pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        path = os.path.join(dest, n)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(z.read(n))
                if any(n.startswith("res/") for n in names):
                    os.makedirs(dest, exist_ok=True)
                    with open(os.path.join(dest, "package.txt"), "w") as f:
                        f.write(pkg)
        if SKIP_UNPACK.match(coord):
            continue
        for jar in jars:
            with zipfile.ZipFile(io.BytesIO(jar)) as jz:
                for n in jz.namelist():
                    if n.endswith("/") or n.upper().startswith("META-INF/") and not n.endswith(".kotlin_module") \
                            and not n.startswith("META-INF/services/"):
                        continue
                    path = os.path.join(out_classes, n)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(jz.read(n))
    with open(os.path.join(out_aar, "closure.txt"), "w") as f:
        f.write("\n".join(listing) + "\n")
    with open(stamp, "w") as f:
        f.write(stamp_text)
    print(f"resolve.py: {len(final)} modules", file=sys.stderr)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Flatten the dependency graph of Google-published AARs the way Gradle would (highest version wins),
because their POMs omit <type>aar</type> and Maven then looks for .jar files that do not exist.
usage: aar_closure.py group:artifact:version ...   (prints <dependency> lines for pom.xml)
POMs are fetched with Maven itself (dependency:resolve on a throwaway pom), a level at a time."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    parts = re.split(r"[.\-]", v)
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in parts] + [(0, 0)] * 3

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def fetch(coords):
    missing = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not missing:
        return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
                   f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in missing)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(
            f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>t</groupId>'
            f'<artifactId>t</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
        subprocess.run(["mvn", "-q", "-B", "dependency:resolve"], cwd=d,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for c in missing:
        if not os.path.exists(pom_path(*c)):
            sys.exit("not served: %s:%s:%s" % c)

def read(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    packaging = (root.findtext(f"{NS}packaging") or "jar").strip()
    out = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        scope = (d.findtext(f"{NS}scope") or "compile").strip()
        if scope not in ("compile", "runtime") or (d.findtext(f"{NS}optional") or "").strip() == "true":
            continue
        dv = (d.findtext(f"{NS}version") or "").strip().strip("[]")
        out.append((d.findtext(f"{NS}groupId").strip(), d.findtext(f"{NS}artifactId").strip(), dv))
    return packaging, out

def main(args):
    want = {}
    for c in args:
        g, a, v = c.split(":")
        want[(g, a)] = v
    pinned = set(want)                 # versions given on the command line win
    info = {}
    while True:
        todo = [(g, a, v) for (g, a), v in want.items() if (g, a, v) not in info]
        if not todo:
            break
        fetch(todo)
        for g, a, v in todo:
            info[(g, a, v)] = read(g, a, v)
            for dg, da, dv in info[(g, a, v)][1]:
                if (dg, da) in pinned:
                    continue
                if (dg, da) not in want or vkey(dv) > vkey(want[(dg, da)]):
                    want[(dg, da)] = dv
    for (g, a), v in sorted(want.items()):
        packaging = info[(g, a, v)][0]
        t = "<type>aar</type>" if packaging == "aar" else ""
        print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}"
              f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")

if __name__ == "__main__":
    main(sys.argv[1:])

#!/usr/bin/env python3
"""Build step (called by pom.xml): fetches the Android libraries of android-libs.txt (AARs and the jars they need,
a flat pinned list, as Maven can't put an AAR on a class path), puts their classes on the class path (target/classes),
compiles src/main/res with every AAR's res through Debian's aapt into R.java and a resource apk, writes each
library's R from the app's R.txt, and tells Robolectric where the apk is."""
import io, os, re, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
classes, out_r = os.path.join(target, "classes"), os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# aapt v1 rejects three constructs of newer AARs; each gets the plain form it reads.
FIXES = [(re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
         (re.compile(r'<attr\b[^>]*name="android:[^>]*>'), lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)))]
LAYOUT_FIX = (re.compile(r'"@id/'), '"@+id/')

coordinates = open(os.path.join(base, "scripts", "android-libs.txt")).read().split()
files = [os.path.join(target, "aar", "%s-%s.%s" % tuple(c.split(":")[1:])) for c in coordinates]
if not all(map(os.path.exists, files)):
    items = "".join("<artifactItem><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>"
                    "</artifactItem>" % tuple(c.split(":")) for c in coordinates)
    os.makedirs(os.path.join(target, "aar"), exist_ok=True)
    with open(os.path.join(target, "aar", "pom.xml"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>'
                '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
                '<version>3.6.1</version><configuration><outputDirectory>.</outputDirectory><artifactItems>%s'
                '</artifactItems></configuration></plugin></plugins></build></project>' % items)
    subprocess.run(["mvn", "-q", "-B", "dependency:copy"], cwd=os.path.join(target, "aar"), check=True)

libs = []
for jar in [f for f in files if f.endswith(".jar")]:
    with zipfile.ZipFile(jar) as z:
        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF")])
for aar in [f for f in files if f.endswith(".aar")]:
    name = os.path.basename(aar)[:-4]
    root = os.path.join(target, "aar-x", name)
    with zipfile.ZipFile(aar) as z:
        if not os.path.isdir(root):
            for entry in z.namelist():
                data = z.read(entry)
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(data)) as jar:
                        jar.extractall(classes, [n for n in jar.namelist() if not n.startswith("META-INF")])
                    continue
                if entry.endswith("/"):
                    continue
                if entry.startswith("res/") and entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    for pattern, repl in FIXES + ([LAYOUT_FIX] if entry.startswith("res/layout") else []):
                        text = pattern.sub(repl, text)
                    data = text.encode("utf-8")
                path = os.path.join(root, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            os.makedirs(root, exist_ok=True)
    manifest = os.path.join(root, "AndroidManifest.xml")
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    libs.append((package, root))

os.makedirs(out_r, exist_ok=True)
os.makedirs(os.path.join(target, "assets"), exist_ok=True)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-I", FRAMEWORK, "-J", out_r, "-F", apk, "--output-text-symbols", target, "-S", os.path.join(base, "src/main/res")]
for _, root in libs:
    if os.path.isdir(os.path.join(root, "res")):
        cmd += ["-S", os.path.join(root, "res")]
subprocess.run(cmd, check=True)

# The app's R.txt holds every id; a library's R lists the names its own R.txt names, with the app's values.
values = {}
for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    values[(rtype, name)] = (kind, value)
for package, root in libs:
    rtxt = os.path.join(root, "R.txt")
    if package == "com.dorronor.waimai" or not os.path.exists(rtxt):
        continue
    types = {}
    for line in open(rtxt, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            types.setdefault(parts[1], {})[parts[2]] = values[(parts[1], parts[2])]
    body = "".join("  public static final class %s {\n%s  }\n" % (rtype, "".join(
        "    public static %s %s = %s;\n" % (kind, name, value.replace("{", "new int[]{")) for name, (kind, value) in sorted(entries.items())))
        for rtype, entries in sorted(types.items()))
    path = os.path.join(out_r, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\n"
            "android_resource_apk=%s\nandroid_custom_package=com.dorronor.waimai\n"
            % (os.path.join(base, "src/main/AndroidManifest.xml"), os.path.join(base, "src/main/res"),
               os.path.join(target, "assets"), apk))

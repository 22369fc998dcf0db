#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and builds the app's resources.

Maven puts no .aar on a class path, so their classes.jar and libs/*.jar go into one folder
(target/aar-classes) that the pom hands to kotlinc and surefire. Their res/ folders, with the
app's src/main/res first, go through one call of Debian's aapt, which writes one resources APK for
Robolectric (target/resources.ap_) and an R.java for the app and for each library that has
resources, all in one id space. Usage: unpack_aars.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
aars, classes, res_root = (os.path.join(target, d) for d in ("aars", "aar-classes", "aar-res"))
r_sources = os.path.join(target, "generated-sources", "r")
for folder in (classes, res_root, r_sources):
    shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(folder)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.upper().startswith("META-INF/MANIFEST") or re.search(r"\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(name))


packages, res_dirs = [], []
for aar in sorted(os.listdir(aars)):
    if not aar.endswith(".aar"):
        continue
    with zipfile.ZipFile(os.path.join(aars, aar)) as zf:
        names = zf.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zf.open(name) as data:
                    unpack_jar(data)
        r_txt = zf.read("R.txt").decode() if "R.txt" in names else ""
        if not r_txt.strip():
            continue
        package = re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode()).group(1)
        packages.append(package)
        folder = os.path.join(res_root, aar[:-4])
        for name in names:
            if name.startswith("res/") and not name.endswith("/"):
                zf.extract(name, folder)
        if os.path.isdir(os.path.join(folder, "res")):
            res_dirs.append(os.path.join(folder, "res"))

# Debian's aapt (API 29) rejects <id name="x"/> and the API 31 attribute android:lStar.
for res in res_dirs:
    for folder, _, files in os.walk(res):
        for file in files:
            if not (os.path.basename(folder).startswith("values") and file.endswith(".xml")):
                continue
            path = os.path.join(folder, file)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)

project = os.path.dirname(os.path.abspath(target))
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(project, "src/main/AndroidManifest.xml"), "-I", framework,
           "-F", os.path.join(target, "resources.ap_"), "-J", r_sources,
           "--extra-packages", ":".join(packages), "-S", os.path.join(project, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
if os.path.isdir(os.path.join(project, "src/main/assets")):
    command += ["-A", os.path.join(project, "src/main/assets")]
subprocess.run(command, check=True)

# Puts android:lStar (0x01010647) back into ColorStateListItem, which ContextCompat reads.
LSTAR = 0x01010647
for folder, _, files in os.walk(r_sources):
    for file in files:
        path = os.path.join(folder, file)
        text = open(path, encoding="utf-8").read()
        match = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
        if not match or "ColorStateListItem_android_lStar" in text:
            continue
        ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", match.group(1))]
        fields = dict((int(i), n) for n, i in re.findall(r"public static final int (ColorStateListItem_\w+)\s*=\s*(\d+);", text))
        old = [fields[i] for i in range(len(ids))]
        order = sorted(zip(ids + [LSTAR], old + ["ColorStateListItem_android_lStar"]))
        array = ", ".join("0x%08x" % i for i, _ in order)
        text = text.replace(match.group(0), "public static final int[] ColorStateListItem = {" + array + "};")
        for name in old:
            text = re.sub(r"public static final int %s\s*=\s*\d+;" % name, "", text)
        decls = "".join("public static final int %s=%d;\n" % (n, i) for i, (_, n) in enumerate(order))
        text = text.replace("public static final int[] ColorStateListItem", decls + "public static final int[] ColorStateListItem", 1)
        open(path, "w", encoding="utf-8").write(text)

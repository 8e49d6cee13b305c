#!/usr/bin/env python3
"""Packs the app's resources together with the libraries' (Debian's aapt, API 29 framework)
(and the app's assets) and writes the libraries' R classes and Robolectric's test_config.properties.

The app's own R.java (fixed ids, pinned by res/values/public.xml) stays in src/main/java: the copy
that aapt writes for com.alnemex.android is dropped.
Usage: aapt.py MANIFEST APP_RES AAR_DIR TARGET_DIR OUT_CLASSES
"""
import glob, hashlib, os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.alnemex.android"


def fix_library_res(res):
    """aapt 29 reads <item type="id"/> only, and knows no android:lStar (API 31)."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def packing_manifest(manifest, target):
    """aapt 29 knows no android:dataExtractionRules (API 31): it packs a copy without it, while
    Robolectric reads the full manifest."""
    text = open(manifest, encoding="utf-8").read()
    path = os.path.join(target, "AndroidManifest.xml")
    os.makedirs(target, exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", text))
    return path


def main():
    manifest, app_res, aar_dir, target, out_classes = sys.argv[1:6]
    libs = sorted(d for d in glob.glob(os.path.join(aar_dir, "*")) if os.path.isdir(os.path.join(d, "res")))
    # The app's assets (src/main/assets) go into the packed resources, where Robolectric reads them.
    app_assets = os.path.join(os.path.dirname(os.path.abspath(manifest)), "assets")
    inputs = [manifest, __file__] + sorted(glob.glob(os.path.join(app_res, "**", "*"), recursive=True))
    inputs += sorted(glob.glob(os.path.join(app_assets, "**", "*"), recursive=True))
    digest = hashlib.sha256()
    for p in inputs + [os.path.join(aar_dir, "closure.stamp")]:
        if os.path.isfile(p):
            digest.update(p.encode() + open(p, "rb").read())
    stamp = os.path.join(target, "resources.stamp")
    gen = os.path.join(target, "generated-sources", "r")
    apk = os.path.join(target, "resources.ap_")
    if os.path.exists(stamp) and open(stamp).read() == digest.hexdigest() and os.path.exists(apk):
        return
    packages = []
    for lib in libs:
        fix_library_res(os.path.join(lib, "res"))
        pkg = open(os.path.join(lib, "package.txt")).read().strip()
        if pkg != APP_PACKAGE and pkg not in packages:
            packages.append(pkg)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", packing_manifest(manifest, target), "-I", FRAMEWORK, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)]
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    if os.path.isdir(app_assets):
        cmd += ["-A", app_assets]
    for lib in libs:
        cmd += ["-S", os.path.join(lib, "res")]
    subprocess.run(cmd, check=True)
    shutil.rmtree(os.path.join(gen, *APP_PACKAGE.split(".")), ignore_errors=True)
    config = os.path.join(out_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    app_dir = os.path.dirname(os.path.abspath(manifest))
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n"
                f"android_resource_apk={os.path.abspath(apk)}\n"
                f"android_merged_assets={os.path.join(app_dir, 'assets')}\n"
                f"android_custom_package={APP_PACKAGE}\n")
    with open(stamp, "w") as f:
        f.write(digest.hexdigest())


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Puts the AAR libraries' classes on the class paths and makes R and the resource package.

Maven resolves AARs but puts none on a class path. This reads the lists that
dependency:build-classpath wrote (target/aars-main.txt, target/aars-test.txt), unzips each
main AAR's classes.jar (and libs/*.jar) into target/classes and each test-only AAR's into
target/test-classes, then runs Debian's aapt over the app's res and every library's res: R for
the app and each library package goes to target/generated-sources/aapt, and the resource package
that Robolectric reads to target/resources.ap_. Library res is copied with three changes that
aapt v1 needs: <id> tags become <item type="id">, android: attrs in styleables lose their format,
and android attrs unknown to the framework-res.apk it links against are left out.
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def read_list(path):
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                for entry in jar.namelist():
                    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
                    if entry.endswith("/") or entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                        continue
                    jar.extract(entry, dest)


def fix_values(text, unknown):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>[^<]*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr\s+name=\"(android:[^\"]+)\"\s+format=\"[^\"]*\"", r'<attr name="\1"', text)
    for attr in unknown:
        text = re.sub(r"<attr\s+name=\"android:%s\"\s*/>" % attr, "", text)
        text = re.sub(r"<item\s+name=\"android:%s\"[^>]*>[^<]*</item>" % attr, "", text)
    return text


def fix_xml(text, unknown):
    for attr in unknown:
        text = re.sub(r"\s+android:%s=\"[^\"]*\"" % attr, "", text)
    return text


def copy_res(aar, dest, unknown):
    """Copies the AAR's res into dest/res; returns (package, has_r) or None without res."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        has_r = "R.txt" in names and z.read("R.txt").strip() != b""
        if not res:
            return package, has_r, False
        for name in res:
            data = z.read(name)
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                text = fix_values(text, unknown) if "/values" in name else fix_xml(text, unknown)
                data = text.encode("utf-8")
            with open(target, "wb") as f:
                f.write(data)
    return package, has_r, True


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    main_aars = read_list(os.path.join(target, "aars-main.txt"))
    test_aars = [a for a in read_list(os.path.join(target, "aars-test.txt")) if a not in main_aars]
    # Nothing is redone while the libraries, manifest, res and assets stay as they were.
    inputs = [os.path.join(base, "src/main/AndroidManifest.xml")]
    for folder in ("src/main/res", "src/main/assets"):
        for root, _, files in os.walk(os.path.join(base, folder)):
            inputs += [os.path.join(root, f) for f in files]
    signature = "\n".join(main_aars + test_aars + ["%s %d %d" % (f, os.stat(f).st_mtime_ns, os.stat(f).st_size) for f in sorted(inputs)])
    stamp = os.path.join(target, "aars.stamp")
    if os.path.exists(stamp) and open(stamp).read() == signature and os.path.exists(os.path.join(classes, "androidx")):
        return
    for aar in main_aars:
        unzip_classes(aar, classes)
    for aar in test_aars:
        unzip_classes(aar, test_classes)

    gen = os.path.join(target, "generated-sources", "aapt")
    apk = os.path.join(target, "resources.ap_")
    unknown = set()
    for attempt in range(6):
        res_root = os.path.join(target, "aar-res")
        shutil.rmtree(res_root, ignore_errors=True)
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        res_dirs, packages = [], []
        for i, aar in enumerate(main_aars):
            dest = os.path.join(res_root, "%02d" % i)
            package, has_r, has_res = copy_res(aar, dest, unknown)
            if has_res:
                res_dirs.append(os.path.join(dest, "res"))
            if has_r and package not in packages and package != "com.peltefen.cafe":
                packages.append(package)
        cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
               "-S", os.path.join(base, "src/main/res")]
        for d in res_dirs:
            cmd += ["-S", d]
        cmd += ["-A", os.path.join(base, "src/main/assets"), "-I", FRAMEWORK, "-J", gen, "-F", apk]
        if packages:
            cmd += ["--extra-packages", ":".join(packages)]
        run = subprocess.run(cmd, capture_output=True, text=True)
        if run.returncode == 0:
            break
        found = set(re.findall(r"No resource identifier found for attribute '([^']+)' in package 'android'", run.stderr))
        found |= set(re.findall(r"Attribute \"android:([^\"]+)\" not found", run.stderr))
        found |= set(re.findall(r"unable to find attribute android:(\w+)", run.stderr))
        if not found - unknown:
            sys.stderr.write(run.stderr)
            sys.exit(run.returncode)
        unknown |= found

    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.peltefen.cafe\n")
    with open(stamp, "w") as f:
        f.write(signature)


if __name__ == "__main__":
    main()

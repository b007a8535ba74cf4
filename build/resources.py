#!/usr/bin/env python3
"""Android resource step of the Maven build (run in generate-sources).

1. Unzips each AAR's classes.jar and libs/*.jar onto the class path (target/classes; the
   androidx.test AARs that Robolectric brings go to target/test-classes).
2. Patches copies of the library res so Debian's aapt v1 reads them.
3. Links the app's res, Capacitor's and the libraries' with `aapt package` into resources.ap_
   (assets included), writing the app's R.java.
4. Writes the R classes of the other packages (libraries from their R.txt names, the plugin
   package and Capacitor's with every symbol), ids taken from the linked table.
5. Writes Robolectric's com/android/tools/test_config.properties.
Usage: build/resources.py <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
APP_PACKAGE = "cn.drasano.karting"
ALL_SYMBOL_PACKAGES = ["cn.drasano.videooverlay"]
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
CAPACITOR = os.path.join(ROOT, "node_modules/@capacitor/android/capacitor/src/main")
SPLASH = os.path.join(ROOT, "node_modules/@capacitor/splash-screen/android/src/main")
SOURCE_PACKAGES = [(os.path.join(CAPACITOR, "res"), "com.getcapacitor.android"),
                   (os.path.join(SPLASH, "res"), "com.capacitorjs.plugins.splashscreen")]


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, dest)


def patch_res(src, dest):
    """Copies a library res folder, rewriting what aapt v1 cannot read."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    macros = {}
    for f in glob.glob(os.path.join(dest, "values*", "*.xml")):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()

    def expand(text):
        for _ in range(10):
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            if new == text:
                break
            text = new
        return text

    for f in glob.glob(os.path.join(dest, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(f))
        text = open(f, encoding="utf-8").read()
        new = expand(text)
        if folder.startswith("values"):
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        elif folder.startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def read_symbols(path):
    """R.txt lines → {(type, name): (java type, value)} in file order."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, names, table, out_dir):
    by_type = {}
    for key in names:
        if key in table:
            by_type.setdefault(key[0], []).append(key[1])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name in by_type[rtype]:
            jtype, value = table[(rtype, name)]
            if jtype == "int[]":
                value = "{ " + value.strip("{} ") + " }"
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(out_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    aar_root = os.path.join(TARGET, "aar")
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    libraries = []  # (res dir or None, R.txt or None, package)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(aar_root, name)
        stamp = os.path.join(dest, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            into = test_classes if name.startswith("androidx.test") else classes
            for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
                if os.path.exists(jar):
                    unzip_classes(jar, into)
            if os.path.isdir(os.path.join(dest, "res")):
                patch_res(os.path.join(dest, "res"), os.path.join(dest, "res-patched"))
            open(stamp, "w").close()
        if name.startswith("androidx.test"):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        res = os.path.join(dest, "res-patched")
        rtxt = os.path.join(dest, "R.txt")
        libraries.append((res if os.path.isdir(res) else None, rtxt if os.path.exists(rtxt) else None, package))

    assets = os.path.join(TARGET, "aapt", "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        shutil.copytree(os.path.join(ROOT, "src/main/assets"), assets, dirs_exist_ok=True)

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols = os.path.join(TARGET, "aapt", "symbols")
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    target_sdk = re.search(r'android:targetSdkVersion="(\d+)"', open(MANIFEST, encoding="utf-8").read()).group(1)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-I", os.path.join(TARGET, "aapt", "android-link.jar"),
           "--min-sdk-version", "23", "--target-sdk-version", target_sdk,
           "-M", MANIFEST, "-S", os.path.join(ROOT, "src/main/res")]
    for res, _ in SOURCE_PACKAGES:
        cmd += ["-S", res]
    for res, _, _ in libraries:
        if res:
            cmd += ["-S", res]
    cmd += ["-A", assets, "-J", gen, "--output-text-symbols", symbols, "-F", apk]
    subprocess.run(cmd, check=True)

    table = read_symbols(os.path.join(symbols, "R.txt"))
    for package in ALL_SYMBOL_PACKAGES + [p for _, p in SOURCE_PACKAGES]:
        write_r(package, list(table), table, gen)
    done = {APP_PACKAGE}
    for _, rtxt, package in libraries:
        if rtxt and package not in done:
            done.add(package)
            write_r(package, list(read_symbols(rtxt)), table, gen)

    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
        % (MANIFEST, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()

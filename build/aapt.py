"""Runs in Maven's generate-sources phase, after the AARs are copied to target/aars/{main,test}.

Puts each AAR's classes on the class paths (main ones into target/classes, test-only ones into
target/test-classes), rewrites the libraries' resources so that Debian's aapt 1 (API 29 framework)
reads them, links them with the app's own into target/resources.ap_ and R.java files, and tells
Robolectric where they are (com/android/tools/test_config.properties).
"""
import io
import os
import re
import shutil
import subprocess
import zipfile

TARGET = "target"
PACKAGE = "es.lannerio.tictactiquet"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(out)


def unpack_res(aar, out):
    """Extracts res/ and returns the library's package when its R.txt is not empty."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        z.extractall(out, [n for n in names if n.startswith("res/")])
        if "R.txt" not in names or not z.read("R.txt").strip():
            return None
        manifest = z.read("AndroidManifest.xml").decode()
        return re.search(r'package="([^"]+)"', manifest).group(1)


def rewrite(res_dirs):
    """Turns what only aapt2 or a newer framework reads into what aapt 1 reads."""
    files = []
    for res in res_dirs:
        for folder in os.listdir(res):
            qualifier = re.search(r"-v(\d+)", folder)
            if qualifier and int(qualifier.group(1)) >= 30:
                shutil.rmtree(os.path.join(res, folder))
                continue
            for name in os.listdir(os.path.join(res, folder)):
                if name.endswith(".xml"):
                    files.append((folder, os.path.join(res, folder, name)))
    texts = {path: open(path, encoding="utf-8").read() for _, path in files}
    macros = {}
    for text in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for folder, path in files:
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", texts[path])
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if not folder.startswith("values"):
            text = text.replace('"@id/', '"@+id/')
        if text != texts[path]:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    main_aars = sorted(os.listdir(f"{TARGET}/aars/main"))
    for aar in main_aars:
        unpack_classes(f"{TARGET}/aars/main/{aar}", f"{TARGET}/classes")
    for aar in sorted(os.listdir(f"{TARGET}/aars/test")):
        if aar not in main_aars:
            unpack_classes(f"{TARGET}/aars/test/{aar}", f"{TARGET}/test-classes")

    shutil.rmtree(f"{TARGET}/aar-res", ignore_errors=True)
    res_dirs, packages = [], []
    for aar in main_aars:
        out = f"{TARGET}/aar-res/{aar[:-4]}"
        package = unpack_res(f"{TARGET}/aars/main/{aar}", out)
        if package:
            packages.append(package)
        if os.path.isdir(f"{out}/res"):
            res_dirs.append(f"{out}/res")
    rewrite(res_dirs)

    generated = f"{TARGET}/generated-sources/aapt"
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", generated, "--extra-packages", ":".join(packages),
                "-F", f"{TARGET}/resources.ap_"]
    subprocess.run(command, check=True)

    for root, _, names in os.walk(generated):
        for name in names:
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            with open(path, "w", encoding="utf-8") as f:
                f.write(re.sub(r"/\*\*.*?\*/\s*", "", text, flags=re.S))

    config = f"{TARGET}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(f"{config}/test_config.properties", "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(TARGET + '/resources.ap_')}\n"
                f"android_custom_package={PACKAGE}\n")


main()

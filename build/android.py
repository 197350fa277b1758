#!/usr/bin/env python3
"""Android steps of the Maven build (there is no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied into target/aars/<scope>: their classes go into
target/classes (compile scope) or target/test-classes (test scope). Compiles and links the libraries'
resources with the app's using Debian's aapt2 against framework-res.apk, generates the libraries' R classes
into target/generated-sources/r (the app's own R stays the hand-written one, its ids kept by public.xml),
and writes Robolectric's test_config.properties.
Usage: android.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FLAT = os.path.join(T, 'res-flat')
GEN = os.path.join(T, 'generated-sources', 'r')
APK = os.path.join(T, 'resources.ap_')


def unpack_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            # Kotlin finds top-level functions through META-INF/*.kotlin_module; signatures are dropped.
            if name.endswith('/') or name.endswith('module-info.class') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', name):
                continue
            z.extract(name, dest)


def fix_library_res(res):
    # aapt2 2.19 and framework-res (API 29) know neither the newest qualifiers, lStar nor <macro>.
    for d in os.listdir(res):
        if re.search(r'-v[34]\d$', d):
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    paths = [os.path.join(dp, f) for dp, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    for p in paths:
        text = open(p, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for p in paths:
        text = open(p, encoding='utf-8').read()
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        if new != text:
            open(p, 'w', encoding='utf-8').write(new)


def main():
    os.makedirs(FLAT, exist_ok=True)
    flats, packages = [], []
    for scope, dest in (('compile', 'classes'), ('test', 'test-classes')):
        folder = os.path.join(T, 'aars', scope)
        for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            out = os.path.join(T, 'aar', aar[:-4])
            if not os.path.isdir(out):
                with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                    z.extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            libs = os.path.join(out, 'libs')
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
            for jar in jars:
                if os.path.isfile(jar):
                    unpack_classes(jar, os.path.join(T, dest))
            res = os.path.join(out, 'res')
            if scope != 'compile' or not os.path.isdir(res):
                continue
            flat = os.path.join(FLAT, aar[:-4] + '.zip')
            if not os.path.isfile(flat):
                fix_library_res(res)
                subprocess.run(['aapt2', 'compile', '--dir', res, '-o', flat], check=True)
            flats.append(flat)
            rtxt = os.path.join(out, 'R.txt')
            if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
                manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    app = os.path.join(FLAT, 'app.zip')
    subprocess.run(['aapt2', 'compile', '--dir', os.path.join(ROOT, 'src/main/res'), '-o', app], check=True)
    shutil.rmtree(GEN, ignore_errors=True)
    link = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
            '--auto-add-overlay', '--non-final-ids', '--extra-packages', ':'.join(sorted(set(packages))),
            '--java', GEN, '-o', APK]
    for flat in flats + [app]:
        link += ['-R', flat]
    subprocess.run(link, check=True)

    os.remove(os.path.join(GEN, 'com', 'ralderel', 'rutapan', 'R.java'))
    for dp, _, fs in os.walk(GEN):
        for f in fs:
            p = os.path.join(dp, f)
            text = open(p, encoding='utf-8').read()
            # androidx.core reads this field of the lStar attribute that fix_library_res removed.
            new = re.sub(r'(\s*)public static int ColorStateListItem_lStar=(\d+);',
                         r'\g<0>\1public static int ColorStateListItem_android_lStar=\2;', text)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralderel.rutapan\n'
                % (APK, os.path.join(ROOT, 'src/main/AndroidManifest.xml')))


main()

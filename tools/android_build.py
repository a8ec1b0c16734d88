#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

  android_build.py classes AAR_DIR OUT_DIR
      Extract classes.jar (and libs/*.jar) of every *.aar in AAR_DIR into OUT_DIR.

  android_build.py resources --aars DIR --manifest FILE --res DIR --out DIR --gen DIR
                             [--rjava FILE] [--assets DIR] [--test-config FILE]
      0. pin every id of the hand-written R.java (--rjava) with a generated public.xml;
      1. copy each AAR's res/ (fixed up for aapt v1) and read its package and R.txt;
      2. aapt package the app res over all library res into OUT/resources.ap_
         (with R.txt of the final ids in OUT/R.txt);
      3. check that every id of the hand-written R.java (--rjava) kept its value;
      4. write an R.java for every library package (only that library's symbols,
         from its R.txt, with the final ids) into --gen;
      5. write Robolectric's com/android/tools/test_config.properties.
"""
import argparse, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
AAPT = os.environ.get('AAPT', 'aapt')


def classes(aar_dir, out):
    os.makedirs(out, exist_ok=True)
    n = 0
    for f in sorted(os.listdir(aar_dir)):
        if not f.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, f)) as aar:
            for name in aar.namelist():
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    import io
                    with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                        for e in jar.infolist():
                            if e.is_dir() or e.filename.upper() == 'META-INF/MANIFEST.MF':
                                continue
                            jar.extract(e, out)
                            n += 1
    print(f'android_build: {n} class-path entries from AARs in {aar_dir} -> {out}')


# aapt v1 (Debian's, v0.2 of Android 10) against API 29 framework-res cannot read some
# things that AGP's aapt2 accepts: the <id name=".."/> shorthand and android:lStar (API 31).
FIXES = [
    (re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'^\s*<attr name="android:lStar"\s*/>\s*\n', re.M), ''),
    (re.compile(r'^\s*<item name="android:lStar">[^<]*</item>\s*\n', re.M), ''),
]


def read_package(manifest_xml):
    m = re.search(r'package="([^"]+)"', manifest_xml)
    return m.group(1) if m else None


def framework_attrs():
    r = subprocess.run([AAPT, 'dump', 'resources', FRAMEWORK], capture_output=True, text=True)
    return set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+):', r.stdout))


FGS_TYPES_29 = {'dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection', 'manifest'}


def manifest_for_api29(text):
    known = framework_attrs()
    dropped = []

    def fix(m):
        name, value = m.group(1), m.group(2)
        if name not in known:
            dropped.append(f'android:{name}')
            return ''
        if name == 'foregroundServiceType':
            flags = [f for f in value.split('|') if f in FGS_TYPES_29]
            if len(flags) != len(value.split('|')):
                dropped.append(f'android:foregroundServiceType={value}')
            return f' android:{name}="{"|".join(flags)}"' if flags else ''
        return m.group(0)
    text = re.sub(r'\s+android:(\w+)="([^"]*)"', fix, text)
    if dropped:
        print('android_build: left out of the manifest aapt compiles (newer than API 29): ' + ', '.join(sorted(set(dropped))))
    return text


def parse_rtxt(text):
    """R.txt lines: 'int TYPE NAME VALUE' or 'int[] styleable NAME { a, b }'."""
    out = []
    for line in text.splitlines():
        p = line.split(' ', 3)
        if len(p) == 4:
            out.append((p[0], p[1], p[2], p[3].strip()))
    return out


def rjava_entries(path):
    """(type, name, id) of every field of the hand-written R.java."""
    src = open(path, encoding='utf-8').read()
    return [(m.group(1), f.group(1), f.group(2))
            for m in re.finditer(r'class (\w+) \{(.*?)private \1\(\)', src, re.S)
            for f in re.finditer(r'int (\w+) = (0x[0-9a-fA-F]+);', m.group(2))]


def public_res(rjava, out):
    """A res dir whose values/public.xml makes aapt assign exactly R.java's ids."""
    d = os.path.join(out, 'public-res')
    os.makedirs(os.path.join(d, 'values'), exist_ok=True)
    lines = []
    for res_type, name, res_id in rjava_entries(rjava):
        # R flattens '.' in style names to '_': Theme_Wakever is the style Theme.Wakever
        lines.append(f'  <public type="{res_type}" name="{name.replace("_", ".") if res_type == "style" else name}" id="{res_id}"/>')
        if res_type == 'id':  # ids that exist only as @+id in a layout still need a declaration
            lines.append(f'  <item type="id" name="{name}"/>')
    with open(os.path.join(d, 'values', 'public.xml'), 'w', encoding='utf-8') as o:
        o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    return d


def resources(args):
    out, gen = os.path.abspath(args.out), os.path.abspath(args.gen)
    libres = os.path.join(out, 'aar-res')
    shutil.rmtree(libres, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(libres)
    os.makedirs(gen)
    os.makedirs(os.path.join(out, 'unused-r'), exist_ok=True)
    libs = []  # (package, symbols)
    res_dirs = []
    for f in sorted(os.listdir(args.aars)):
        if not f.endswith('.aar'):
            continue
        name = f[:-4]
        with zipfile.ZipFile(os.path.join(args.aars, f)) as aar:
            names = aar.namelist()
            pkg = read_package(aar.read('AndroidManifest.xml').decode('utf-8')) if 'AndroidManifest.xml' in names else None
            rtxt = aar.read('R.txt').decode('utf-8') if 'R.txt' in names else ''
            files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if files:
                d = os.path.join(libres, name)
                for n in files:
                    aar.extract(n, d)
                    if n.endswith('.xml') and n.split('/')[1].startswith('values'):
                        path = os.path.join(d, n)
                        text = open(path, encoding='utf-8').read()
                        for rx, rep in FIXES:
                            text = rx.sub(rep, text)
                        open(path, 'w', encoding='utf-8').write(text)
                res_dirs.append(os.path.join(d, 'res'))
            syms = parse_rtxt(rtxt)
            if pkg and syms:
                libs.append((pkg, syms))
    apk = os.path.join(out, 'resources.ap_')
    # Robolectric takes the app's components from the manifest compiled into the resource APK,
    # but aapt v1 knows only API 29's android: attributes: drop newer ones (and newer
    # foregroundServiceType flags) from the copy that aapt compiles.
    os.makedirs(os.path.join(out, 'aapt-manifest'), exist_ok=True)
    aapt_manifest = os.path.join(out, 'aapt-manifest', 'AndroidManifest.xml')  # aapt wants this file name
    open(aapt_manifest, 'w', encoding='utf-8').write(manifest_for_api29(open(args.manifest, encoding='utf-8').read()))
    cmd = [AAPT, 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', aapt_manifest, '-I', FRAMEWORK, '-F', apk,
           # aapt v1 writes R.txt only together with R.java; that R.java (app package) is not used
           '-J', os.path.join(out, 'unused-r'), '--output-text-symbols', out]
    if os.path.isdir(args.res):
        cmd += ['-S', args.res]
    if args.rjava:
        cmd += ['-S', public_res(args.rjava, out)]
    for d in res_dirs:
        cmd += ['-S', d]
    if args.assets and os.path.isdir(args.assets):
        cmd += ['-A', args.assets]
    r = subprocess.run(cmd, capture_output=True, text=True)
    sys.stdout.write(r.stdout)
    sys.stderr.write(r.stderr)
    if r.returncode:
        sys.exit(f'android_build: aapt failed ({r.returncode}): {" ".join(cmd[:12])} ...')
    final = {}
    for kind, typ, nm, val in parse_rtxt(open(os.path.join(out, 'R.txt')).read()):
        final[(typ, nm)] = (kind, val)

    # 3. the hand-written app R.java must keep its ids
    if args.rjava:
        bad = []
        count = 0
        for typ, nm, val in rjava_entries(args.rjava):
            count += 1
            got = final.get((typ, nm))
            if got is None or int(got[1], 16) != int(val, 16):
                bad.append(f'{typ}/{nm}: R.java {val}, aapt {got[1] if got else "missing"}')
        if bad:
            sys.exit('android_build: compiled resource ids differ from R.java:\n  ' + '\n  '.join(bad[:50]))
        print(f'android_build: all {count} ids of {args.rjava} match the compiled resources')

    # 4. library R classes (non-final, like AGP's for libraries)
    by_pkg = {}
    for pkg, syms in libs:
        by_pkg.setdefault(pkg, []).extend(syms)
    missing = []
    for pkg, syms in by_pkg.items():
        types = {}
        seen = set()
        for kind, typ, nm, _ in syms:
            if (typ, nm) in seen:
                continue
            seen.add((typ, nm))
            got = final.get((typ, nm))
            if got is None:
                if typ == 'styleable' and kind == 'int' and nm.endswith('_android_lStar'):
                    # attr dropped for aapt v1: point it at the compat attr lStar of the same styleable
                    got = final.get((typ, nm[:-len('_android_lStar')] + '_lStar'))
                if got is None:
                    missing.append(f'{pkg}: {typ}/{nm}')
                    got = (kind, '{ }' if kind == 'int[]' else '0')
            v = got[1]
            if kind == 'int[]':
                v = 'new int[]' + v
            types.setdefault(typ, []).append(f'        public static {kind} {nm} = {v};')
        d = os.path.join(gen, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as o:
            o.write(f'/* generated by tools/android_build.py from the AAR R.txt and aapt ids */\npackage {pkg};\n\npublic final class R {{\n')
            for typ in sorted(types):
                o.write(f'    public static final class {typ} {{\n' + '\n'.join(types[typ]) + '\n    }\n')
            o.write('}\n')
    if missing:
        print(f'android_build: {len(missing)} library symbols not in the compiled table (given 0): {missing[:10]}')
    print(f'android_build: R classes for {len(by_pkg)} library packages in {gen}')

    # 5. Robolectric (binary resources mode) finds the app through this file
    if args.test_config:
        os.makedirs(os.path.dirname(args.test_config), exist_ok=True)
        pkg = read_package(open(args.manifest, encoding='utf-8').read())
        with open(args.test_config, 'w') as o:
            o.write(f'android_merged_manifest={os.path.abspath(args.manifest)}\n')
            o.write(f'android_resource_apk={apk}\n')
            if args.assets and os.path.isdir(args.assets):
                o.write(f'android_merged_assets={os.path.abspath(args.assets)}\n')
            o.write(f'android_custom_package={pkg}\n')
        print(f'android_build: wrote {args.test_config}')


def main():
    if len(sys.argv) > 1 and sys.argv[1] == 'classes':
        return classes(sys.argv[2], sys.argv[3])
    parser = argparse.ArgumentParser()
    parser.add_argument('cmd', choices=['resources'])
    parser.add_argument('--aars', required=True)
    parser.add_argument('--manifest', required=True)
    parser.add_argument('--res', required=True)
    parser.add_argument('--assets')
    parser.add_argument('--out', required=True)
    parser.add_argument('--gen', required=True)
    parser.add_argument('--rjava')
    parser.add_argument('--test-config')
    resources(parser.parse_args())


if __name__ == '__main__':
    main()

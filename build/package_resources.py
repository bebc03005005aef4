#!/usr/bin/env python3
"""Packages the manifest, res/ and assets/ into target/resources.ap_ with Debian's aapt.

aapt (v1) insists that the attr type holds the first type id (0x01), while the given R.java has
anim there (aapt2's alphabetical order). So the resources are packaged with anim pinned to the
type id that R.java leaves free (0x0e), and then the two type ids are swapped in the package:
the type names, the type chunks and every reference. The compiled R constants then hold.
Usage: package_resources.py <project root> <framework-res.apk>
"""
import os, re, shutil, struct, subprocess, sys, zipfile

root, framework = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
res = os.path.join(target, "res")
apk = os.path.join(target, "resources.ap_")
ANIM, FREE = 0x01, 0x0e

shutil.rmtree(res, ignore_errors=True)
shutil.copytree(os.path.join(root, "src/main/res"), res)
public = os.path.join(res, "values/public.xml")
text = open(public).read()
text = re.sub(r'(type="anim" name="\w+" id="0x7f)01', r"\g<1>%02x" % FREE, text)
open(public, "w").write(text)
subprocess.check_call(["aapt", "package", "-f", "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
                       "-S", res, "-A", os.path.join(root, "src/main/assets"), "-I", framework, "-F", apk])


def swap_references(data):
    """Swaps the type byte of every reference or attribute value (Res_value) to types ANIM/FREE."""
    data = bytearray(data)
    pattern = re.compile(rb"\x08\x00\x00[\x01\x02]..[\x01\x0e]\x7f", re.S)
    for m in pattern.finditer(bytes(data)):
        i = m.start() + 6
        data[i] = FREE if data[i] == ANIM else ANIM
    return bytes(data)


def swap_types(arsc):
    arsc = bytearray(swap_references(arsc))
    _, header_size, _, _ = struct.unpack_from("<HHII", arsc, 0)
    off = header_size
    while off < len(arsc):
        chunk_type, chunk_header, chunk_size = struct.unpack_from("<HHI", arsc, off)
        if chunk_type == 0x0200:
            type_strings, = struct.unpack_from("<I", arsc, off + 12 + 256)
            pool = off + type_strings
            _, pool_header, _, count, _, flags, strings_start, _ = struct.unpack_from("<HHIIIIII", arsc, pool)
            offsets = struct.unpack_from("<%dI" % count, arsc, pool + pool_header)
            assert flags & 0x100, "type names are expected in UTF-8"
            names = {}
            for i, o in enumerate(offsets):
                p = pool + strings_start + o
                names[i + 1] = (p + 2, arsc[p + 1])
            (a, la), (b, lb) = names[ANIM], names[FREE]
            assert la == lb, "the swapped type names must be of one length"
            arsc[a:a + la], arsc[b:b + lb] = arsc[b:b + lb], arsc[a:a + la]
            p = pool + struct.unpack_from("<I", arsc, pool + 4)[0]
            while p < off + chunk_size:
                sub_type, _, sub_size = struct.unpack_from("<HHI", arsc, p)
                if sub_type in (0x0201, 0x0202) and arsc[p + 8] in (ANIM, FREE):
                    arsc[p + 8] = FREE if arsc[p + 8] == ANIM else ANIM
                p += sub_size
        off += chunk_size
    return bytes(arsc)


entries = []
with zipfile.ZipFile(apk) as z:
    for info in z.infolist():
        data = z.read(info)
        if info.filename == "resources.arsc":
            data = swap_types(data)
        elif info.filename.startswith("res/") and info.filename.endswith(".xml"):
            data = swap_references(data)
        entries.append((info, data))
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        z.writestr(info, data)

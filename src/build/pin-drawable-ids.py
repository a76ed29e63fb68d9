# Build step: aapt (v1) always gives type id 1 to attr, so drawables land at 0x7f02xxxx, while the
# committed R.java pins them at 0x7f01xxxx. This swaps type ids 1 and 2 in resources.arsc so the
# packaged table matches R.java. Usage: python3 pin-drawable-ids.py target/resources.ap_
import struct, sys, zipfile

def swap(arsc):
    b = bytearray(arsc)
    pos = struct.unpack_from('<H', b, 2)[0]          # end of the table header
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:                           # package
            type_strings = pos + struct.unpack_from('<I', b, pos + 268)[0]
            start = type_strings + struct.unpack_from('<H', b, type_strings + 2)[0]
            first, second = struct.unpack_from('<II', b, start)
            struct.pack_into('<II', b, start, second, first)
            sub = pos + hsize
            while sub < pos + size:
                stype, _, ssize = struct.unpack_from('<HHI', b, sub)
                if stype in (0x0201, 0x0202) and b[sub + 8] in (1, 2):   # type, typeSpec
                    b[sub + 8] = 3 - b[sub + 8]
                sub += ssize
        pos += size
    return bytes(b)

path = sys.argv[1]
with zipfile.ZipFile(path) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(path, 'w') as z:
    for info, data in entries:
        z.writestr(info, swap(data) if info.filename == 'resources.arsc' else data)

"""Shared part of the head-unit camera stand-ins in this folder (the host sets this folder as the
app's nativeLibraryDir): the app's folders from the host file named by SHARKEYE_HOST, the app's
elapsed clock read from its admission files, stand-in camera frames (frame files, PPM), a small
H.264 (one PCM key frame, then skipped frames) in MP4 writer, the parent and SIGTERM watch and a
scan of running stand-ins."""
import os
import signal
import struct
import sys
import time

CAMERAS = {8: "Front", 5: "Rear", 4: "Left", 9: "Right", 0: "Cabin"}
FPS = 30
W, H = 64, 48                 # encoded picture: 4 x 3 macroblocks
FRAME_W, FRAME_H = 32, 18     # frame-file picture
HERE = os.path.dirname(os.path.realpath(sys.argv[0]))
sys.stdout.reconfigure(line_buffering=True)

_stop = []


def watch():
    """Returns a check that turns true once SIGTERM arrives or the parent (the app) is gone."""
    parent = os.getppid()
    signal.signal(signal.SIGTERM, lambda *_: _stop.append(1))
    return lambda: bool(_stop) or os.getppid() != parent


def app_dirs():
    """(filesDir, capture folder) from the host file: lines files=<path> and capture=<path>."""
    try:
        with open(os.environ["SHARKEYE_HOST"]) as f:
            pairs = dict(line.split("=", 1) for line in f.read().splitlines() if "=" in line)
        return pairs["files"], pairs["capture"]
    except (KeyError, OSError, ValueError):
        return None


def app_clock(capture, boot):
    """(boot, elapsed ms) of the app's newest admission record, "SHARK_ADMISSION_V2 boot owner
    elapsed", from the drive lease and guard files; the boot falls back to the given one."""
    found = []
    for name in ("drive-lease-v2", "guard-v2", "recording-guard-v2"):
        path = os.path.join(capture, name)
        try:
            with open(path) as f:
                parts = f.read().split()
            if len(parts) == 4 and parts[0] == "SHARK_ADMISSION_V2" and int(parts[3]) > 0:
                found.append((os.stat(path).st_mtime_ns, int(parts[1]), int(parts[3])))
        except (OSError, ValueError):
            pass
    if not found:
        return boot, None
    newest = max(found)[1]
    return newest, max(stamp for _, b, stamp in found if b == newest)


def luma(camera, seq, x, y):
    return 16 + (camera * 23 + x * 3 + y * 2 + seq) % 200


def picture(camera, seq, w=FRAME_W, h=FRAME_H):
    return bytes(luma(camera, seq, x, y) for y in range(h) for x in range(w))


def write_frame(path, camera, seq, session=0, token=0):
    """Frame file read by the live renderer: one header line, then a FRAME_W x FRAME_H grey
    picture; replaced whole so a reader never sees half a frame."""
    head = "SHARKFRAME 1 camera=%d session=%d token=%d seq=%d %dx%d\n" % (
        camera, session, token, seq, FRAME_W, FRAME_H)
    with open(path + ".part", "wb") as f:
        f.write(head.encode() + picture(camera, seq))
    os.replace(path + ".part", path)


def write_ppm(path, camera, seq):
    grey = picture(camera, seq)
    with open(path, "wb") as f:
        f.write(b"P6\n%d %d\n255\n" % (FRAME_W, FRAME_H) + bytes(v for v in grey for _ in range(3)))


def stand_ins(name, flag=None):
    """Pids of other running stand-ins named name from this folder, optionally run with flag."""
    me, target, found = os.getpid(), os.path.join(HERE, name), []
    for pid in filter(str.isdigit, os.listdir("/proc")):
        try:
            with open("/proc/%s/cmdline" % pid, "rb") as f:
                args = [a.decode(errors="replace") for a in f.read().split(b"\0") if a]
        except OSError:
            continue
        if int(pid) != me and any(os.path.realpath(a) == target for a in args if "/" in a) \
                and (flag is None or flag in args):
            found.append(int(pid))
    return found


class _Bits:
    def __init__(self):
        self.out, self.value, self.count = bytearray(), 0, 0

    def u(self, n, x):
        for i in range(n - 1, -1, -1):
            self.value, self.count = self.value << 1 | (x >> i) & 1, self.count + 1
            if self.count == 8:
                self.out.append(self.value)
                self.value = self.count = 0

    def ue(self, x):
        self.u((x + 1).bit_length() - 1, 0)
        self.u((x + 1).bit_length(), x + 1)

    def align(self):
        while self.count:
            self.u(1, 0)

    def rbsp(self):
        self.u(1, 1)
        self.align()
        return bytes(self.out)


def _nal(ref, kind, rbsp):
    out, zeros = bytearray([ref << 5 | kind]), 0
    for b in rbsp:
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)


def _sps():
    b = _Bits()
    b.u(8, 66); b.u(8, 0xC0); b.u(8, 30); b.ue(0)       # baseline, level 3.0, id 0
    b.ue(0); b.ue(2); b.ue(1); b.u(1, 0)                 # 4-bit frame_num, poc type 2, 1 ref
    b.ue(W // 16 - 1); b.ue(H // 16 - 1)
    b.u(1, 1); b.u(1, 1); b.u(1, 0); b.u(1, 0)           # frames only, no crop, no VUI
    return _nal(3, 7, b.rbsp())


def _pps():
    b = _Bits()
    b.ue(0); b.ue(0); b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(0); b.ue(0)
    b.u(1, 0); b.u(2, 0); b.ue(0); b.ue(0); b.ue(0)      # qp offsets 0 (se 0 == ue 0)
    b.u(1, 1); b.u(1, 0); b.u(1, 0)                      # deblocking control present
    return _nal(3, 8, b.rbsp())


def _key_frame(camera):
    b = _Bits()
    b.ue(0); b.ue(7); b.ue(0); b.u(4, 0); b.ue(0)        # I slice, frame_num 0, idr_pic_id 0
    b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(1)               # ref marking, qp delta 0, no deblocking
    for mb in range(W // 16 * (H // 16)):
        x0, y0 = mb % (W // 16) * 16, mb // (W // 16) * 16
        b.ue(25)                                          # I_PCM
        b.align()
        b.out += bytes(luma(camera, 0, x0 + i % 16, y0 + i // 16) for i in range(256))
        b.out += bytes([128]) * 128
    return _nal(3, 5, b.rbsp())


def _skip_frame(index):
    b = _Bits()
    b.ue(0); b.ue(5); b.ue(0); b.u(4, index % 16)        # P slice
    b.u(1, 0); b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(1)
    b.ue(W // 16 * (H // 16))                            # every macroblock skipped
    return _nal(2, 1, b.rbsp())


def _box(kind, *parts):
    body = b"".join(parts)
    return struct.pack(">I", 8 + len(body)) + kind + body


_FTYP = _box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomiso2avc1mp41")
_MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


class Clip:
    """MP4 written while frames arrive: ftyp, then an mdat running to the end of the file; finish
    closes the mdat and appends the movie box, which makes the file complete."""

    def __init__(self, path, camera):
        self.path, self.camera, self.sizes = path, camera, []
        self.file = open(path, "wb")
        self.file.write(_FTYP + struct.pack(">I", 0) + b"mdat")

    def add(self):
        data = _key_frame(self.camera) if not self.sizes else _skip_frame(len(self.sizes))
        self.file.write(struct.pack(">I", len(data)) + data)
        self.sizes.append(4 + len(data))

    def finish(self):
        while len(self.sizes) < 2:
            self.add()
        end = self.file.tell()
        self.file.seek(len(_FTYP))
        self.file.write(struct.pack(">I", end - len(_FTYP)))
        self.file.seek(end)
        self.file.write(self._movie())
        self.file.flush()
        os.fsync(self.file.fileno())
        self.file.close()
        return os.path.getsize(self.path)

    def _movie(self):
        n, sps, pps = len(self.sizes), _sps(), _pps()
        ms, ticks = n * 1000 // FPS, n * (90000 // FPS)
        avcc = _box(b"avcC", bytes([1, 66, 0xC0, 30, 0xFF, 0xE1]), struct.pack(">H", len(sps)),
                    sps, b"\x01", struct.pack(">H", len(pps)), pps)
        entry = _box(b"avc1", bytes(6), struct.pack(">HHH12xHHII4xH32xHh", 1, 0, 0, W, H,
                                                    0x480000, 0x480000, 1, 24, -1), avcc)
        table = _box(b"stbl", _box(b"stsd", struct.pack(">II", 0, 1), entry),
                     _box(b"stts", struct.pack(">IIII", 0, 1, n, 90000 // FPS)),
                     _box(b"stss", struct.pack(">III", 0, 1, 1)),
                     _box(b"stsc", struct.pack(">IIIII", 0, 1, 1, n, 1)),
                     _box(b"stsz", struct.pack(">III", 0, 0, n), struct.pack(">%dI" % n, *self.sizes)),
                     _box(b"stco", struct.pack(">III", 0, 1, len(_FTYP) + 8)))
        info = _box(b"minf", _box(b"vmhd", struct.pack(">IH6x", 1, 0)),
                    _box(b"dinf", _box(b"dref", struct.pack(">II", 0, 1), _box(b"url ", struct.pack(">I", 1)))),
                    table)
        media = _box(b"mdia", _box(b"mdhd", struct.pack(">IIIIIHH", 0, 0, 0, 90000, ticks, 0x55C4, 0)),
                     _box(b"hdlr", struct.pack(">II", 0, 0), b"vide", bytes(12), b"VideoHandler\0"), info)
        track = _box(b"trak", _box(b"tkhd", struct.pack(">IIIII", 3, 0, 0, 1, 0), struct.pack(">I8xHHHH", ms, 0, 0, 0, 0),
                                   _MATRIX, struct.pack(">II", W << 16, H << 16)), media)
        header = _box(b"mvhd", struct.pack(">IIIIIIH10x", 0, 0, 0, 1000, ms, 0x10000, 0x100), _MATRIX,
                      bytes(24), struct.pack(">I", 2))
        return _box(b"moov", header, track)

#!/usr/bin/env python3
"""Stand-in for the NTP mode 7 (ntpdc) interface of an ntpd host.

Debian serves ntpsec, which answers NTP mode 6 (ntpq) only, while NTPManagement
(the NTP statistics view's realtime pages) also asks mode 7 for REQ_PEER_LIST_SUM,
REQ_PEER_INFO, REQ_SYS_INFO and REQ_GET_KERNEL.  This stand-in listens on UDP port
123 of its own address (default 127.0.0.2), so that the program reaches one host:
  - mode 6 packets are passed to the running ntpd (default 127.0.0.1:123) and its
    answers are passed back unchanged;
  - the four mode 7 requests are answered with implementation 3 (xntpd) items,
    built from what ntpd reports over mode 6 at that moment (READSTAT, READVAR of
    the system, its kernel variables and each association); other requests get
    INFO_ERR_REQ, a peer ntpd does not know INFO_ERR_NODATA.
ntpd's enable flags are not reported over mode 6, so the system flags carry only
"kernel" (kernel PLL on); version, org, estbdelay and pkeyid are 0.
Start it as root:  python3 stubs/ntp_mode7.py [--listen 127.0.0.2] [--ntpd 127.0.0.1]
"""
import argparse
import socket
import struct
import threading
import time

TIMEOUT = 1.0
JAN_1970 = 2208988800

# mode 7
IMPL_XNTPD = 3
REQ_PEER_LIST_SUM, REQ_PEER_INFO, REQ_SYS_INFO, REQ_GET_KERNEL = 1, 2, 4, 38
INFO_ERR_IMPL, INFO_ERR_REQ, INFO_ERR_FMT, INFO_ERR_NODATA = 1, 2, 3, 4
INFO_FLAG_CONFIG, INFO_FLAG_SYSPEER, INFO_FLAG_REFCLOCK = 0x1, 0x2, 0x8
INFO_FLAG_AUTHENABLE, INFO_FLAG_SEL_CANDIDATE, INFO_FLAG_SHORTLIST = 0x20, 0x40, 0x80
INFO_FLAG_KERNEL = 0x8
RESP_DATA_SIZE = 500

# kernel status names as ntpd prints them in kstflags
STA_NAMES = {"pll": 0x1, "ppsfreq": 0x2, "ppstime": 0x4, "fll": 0x8, "ins": 0x10,
             "del": 0x20, "unsync": 0x40, "freqhold": 0x80, "ppssignal": 0x100,
             "ppsjitter": 0x200, "ppswander": 0x400, "ppserror": 0x800,
             "clockerr": 0x1000, "nano": 0x2000, "mode=fll": 0x4000, "src=B": 0x8000}
STA_NANO = 0x2000
KERNEL_VARS = ("koffset,kfreq,kmaxerr,kesterr,kstflags,ktimeconst,kprecis,kfreqtol,"
               "kppsfreq,kppsstab,kppsjitter,kppscalibdur,kppscalibs,kppsjitexc,"
               "kppsstbexc,kppscaliberrs")


class Mode6Error(Exception):
    pass


class Mode6Client:
    """Minimal ntpq: READSTAT and READVAR over mode 6, fragments reassembled."""

    def __init__(self, host):
        self.host = host
        self.seq = 0
        self.lock = threading.Lock()

    def query(self, opcode, associd=0, data=b""):
        with self.lock:
            self.seq = self.seq % 0xFFFF + 1
            seq = self.seq
        pkt = struct.pack("!BBHHHHH", (2 << 3) | 6, opcode, seq, 0, associd, 0, len(data))
        pkt += data + bytes(-len(data) % 4)
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.settimeout(TIMEOUT)
        try:
            sock.sendto(pkt, (self.host, 123))
            frags, last, status = {}, None, 0
            while True:
                try:
                    resp = sock.recv(2048)
                except socket.timeout:
                    raise Mode6Error("ntpd did not answer")
                if len(resp) < 12:
                    continue
                _, op, rseq, rstatus, rassoc, offset, count = struct.unpack("!BBHHHHH", resp[:12])
                if rseq != seq or (op & 0x1F) != opcode or not op & 0x80:
                    continue
                if op & 0x40:
                    raise Mode6Error("ntpd error %d" % (rstatus >> 8))
                frags[offset] = resp[12:12 + count]
                if not op & 0x20:
                    last, status = offset + count, rstatus
                if last is not None:
                    body, pos = b"", 0
                    while pos in frags and pos < last:
                        body += frags[pos]
                        pos += len(frags[pos]) or last
                    if len(body) >= last:
                        return status, body[:last]
        finally:
            sock.close()

    def readstat(self):
        _, body = self.query(1)
        return [struct.unpack("!HH", body[i:i + 4]) for i in range(0, len(body) - 3, 4)]

    def readvar(self, associd=0, names=""):
        status, body = self.query(2, associd, names.encode())
        return status, parse_vars(body.decode("latin-1"))


def parse_vars(text):
    """name=value pairs, separated by commas outside quotes."""
    result, item, quoted = {}, "", False
    for ch in text + ",":
        if ch == '"':
            quoted = not quoted
        if ch == "," and not quoted:
            name, _, value = item.partition("=")
            if name.strip():
                result[name.strip()] = value.strip().strip('"')
            item = ""
        else:
            item += ch
    return result


def num(v, key, default=0.0):
    try:
        return float(v.get(key, default))
    except ValueError:
        return default


def intval(v, key, default=0):
    value = v.get(key, str(default))
    try:
        return int(value, 16) if value.startswith("0x") else int(float(value))
    except ValueError:
        return default


def ms(v, key):
    return num(v, key) / 1000.0


def ms_list(text):
    """the first 8 numbers of a filter list in ms, in seconds"""
    return [float(x) / 1000.0 for x in text.split() if x.lstrip("-").replace(".", "", 1).isdigit()][:8]


def s_fp(x):
    return max(-0x80000000, min(0x7FFFFFFF, int(round(x * 65536))))


def u_fp(x):
    return max(0, min(0xFFFFFFFF, int(round(x * 65536))))


def l_fp(x):
    return int(round(x * 4294967296.0))


def ts(value):
    """'0xSSSSSSSS.FFFFFFFF' -> (seconds, fraction)"""
    try:
        sec, frac = value.split(".")
        return int(sec, 16), int(frac, 16)
    except (ValueError, AttributeError):
        return 0, 0


def addr(value):
    """address text (maybe with :port or [v6]) -> (v6 flag, u32, 16 bytes)"""
    value = (value or "0.0.0.0").strip()
    if value.startswith("["):
        value = value[1:value.index("]")]
    elif value.count(":") == 1:
        value = value.split(":")[0]
    try:
        return 0, struct.unpack("!I", socket.inet_aton(value))[0], bytes(16)
    except OSError:
        try:
            return 1, 0, socket.inet_pton(socket.AF_INET6, value.split("%")[0])
        except OSError:
            return 0, 0, bytes(16)


def refid(value):
    try:
        return struct.unpack("!I", socket.inet_aton(value))[0]
    except OSError:
        return struct.unpack("!I", value.encode("latin-1")[:4].ljust(4, b"\0"))[0]


def peer_flags(status, srcadr):
    sel = (status >> 8) & 7
    flags = 0
    if status & 0x8000:
        flags |= INFO_FLAG_CONFIG
    if status & 0x4000:
        flags |= INFO_FLAG_AUTHENABLE
    if sel >= 6:
        flags |= INFO_FLAG_SYSPEER | INFO_FLAG_SHORTLIST
    if sel == 4:
        flags |= INFO_FLAG_SEL_CANDIDATE
    if srcadr.startswith("127.127."):
        flags |= INFO_FLAG_REFCLOCK
    return flags


class Mode7:
    def __init__(self, ntpq):
        self.ntpq = ntpq

    def peers(self):
        result = []
        for associd, status in self.ntpq.readstat():
            rstatus, v = self.ntpq.readvar(associd)
            result.append((associd, rstatus, v))
        return result

    def peer_list_sum(self, _data):
        items = []
        for _, status, v in self.peers():
            dv6, dst, dst6 = addr(v.get("dstadr"))
            sv6, src, src6 = addr(v.get("srcadr"))
            items.append(struct.pack(
                "!IIHBbbBBBiqIII16s16s", dst, src, intval(v, "srcport"), intval(v, "stratum"),
                intval(v, "hpoll"), intval(v, "ppoll"), intval(v, "reach") & 0xFF,
                peer_flags(status, v.get("srcadr", "")), intval(v, "hmode"),
                s_fp(ms(v, "delay")), l_fp(ms(v, "offset")), u_fp(ms(v, "dispersion")),
                sv6 or dv6, 0, dst6, src6))
        return 72, items

    def peer_info(self, data):
        if len(data) < 32:
            raise Mode7Error(INFO_ERR_FMT)
        want_a, _, _, _, want_v6, _, want_a6 = struct.unpack("!IHBBII16s", data[:32])
        items = []
        for associd, status, v in self.peers():
            sv6, src, src6 = addr(v.get("srcadr"))
            if (sv6, src, src6) != (want_v6, want_a if not want_v6 else 0, want_a6 if want_v6 else bytes(16)):
                continue
            dv6, dst, dst6 = addr(v.get("dstadr"))
            stamps = [ts(v.get(k)) for k in ("reftime", "org", "rec", "xmt")]
            rec = stamps[2][0]
            timer = max(0, rec - JAN_1970 + (1 << intval(v, "hpoll")) - int(time.time())) if rec else 0
            fdelay = ms_list(v.get("filtdelay", ""))
            foffset = ms_list(v.get("filtoffset", ""))
            fdelay += [0.0] * (8 - len(fdelay))
            foffset += [0.0] * (8 - len(foffset))
            flash = intval(v, "flash")
            items.append(
                struct.pack("!IIH14B", dst, src, intval(v, "srcport"), peer_flags(status, v.get("srcadr", "")),
                            intval(v, "leap"), intval(v, "hmode"), intval(v, "pmode"),
                            intval(v, "stratum"), intval(v, "ppoll"), intval(v, "hpoll"),
                            intval(v, "precision") & 0xFF, 0, 0, intval(v, "reach") & 0xFF,
                            intval(v, "unreach") & 0xFF, flash & 0xFF, intval(v, "ttl") & 0xFF)
                + struct.pack("!HHIIII", flash & 0xFFFF, associd, intval(v, "keyid"), 0,
                              refid(v.get("refid", "")), timer)
                + struct.pack("!iI", s_fp(ms(v, "rootdelay")), u_fp(ms(v, "rootdisp")))
                + b"".join(struct.pack("!II", *t) for t in stamps)
                + struct.pack("!8i", *map(s_fp, fdelay))
                + struct.pack("!8q", *map(l_fp, foffset))
                + bytes(range(8))
                + struct.pack("!iIqI7ii", s_fp(ms(v, "delay")), u_fp(ms(v, "dispersion")),
                              l_fp(ms(v, "offset")), u_fp(ms(v, "jitter")), *[0] * 7, 0)
                + struct.pack("!II16s16s", sv6 or dv6, 0, dst6, src6))
        if not items:
            raise Mode7Error(INFO_ERR_NODATA)
        return 280, items

    def sys_info(self, _data):
        _, v = self.ntpq.readvar()
        _, k = self.ntpq.readvar(0, "kstflags")
        peer = v.get("peeradr", "")
        mode = intval(v, "peermode")
        if not peer and intval(v, "peer"):
            _, pv = self.ntpq.readvar(intval(v, "peer"))
            peer, mode = pv.get("srcadr", ""), intval(pv, "hmode")
        v6, peer_a, peer6 = addr(peer)
        flags = INFO_FLAG_KERNEL if "pll" in k.get("kstflags", "").split() else 0
        item = struct.pack(
            "!IBBBbiIIIIIB3xiiqIII16s", peer_a, mode, intval(v, "leap"), intval(v, "stratum"),
            intval(v, "precision"), s_fp(ms(v, "rootdelay")), u_fp(ms(v, "rootdisp")),
            refid(v.get("refid", "")), *ts(v.get("reftime")), intval(v, "tc"), flags,
            0, s_fp(ms(v, "sys_jitter")), l_fp(ms(v, "authdelay")), u_fp(num(v, "clk_wander")),
            v6, 0, peer6)
        return 80, [item]

    def get_kernel(self, _data):
        _, k = self.ntpq.readvar(0, KERNEL_VARS)
        status = 0
        for name in k.get("kstflags", "").split():
            status |= STA_NAMES.get(name, 0)
        scale = 1e9 if status & STA_NANO else 1e6
        calib = intval(k, "kppscalibdur")
        item = struct.pack(
            "!iiiiHHiiiiiiiiii", int(round(num(k, "koffset") * scale)), s_fp(num(k, "kfreq")),
            int(round(num(k, "kmaxerr") * 1e6)), int(round(num(k, "kesterr") * 1e6)), status,
            calib.bit_length() - 1 if calib > 0 else 0, intval(k, "ktimeconst"),
            int(round(num(k, "kprecis") * scale)), s_fp(num(k, "kfreqtol")), s_fp(num(k, "kppsfreq")),
            int(round(num(k, "kppsjitter") * scale)), s_fp(num(k, "kppsstab")),
            intval(k, "kppsjitexc"), intval(k, "kppscalibs"), intval(k, "kppscaliberrs"),
            intval(k, "kppsstbexc"))
        return 60, [item]


class Mode7Error(Exception):
    def __init__(self, code):
        Exception.__init__(self, code)
        self.code = code


def mode7_reply(handler, pkt):
    """Answer packets for one mode 7 request."""
    rm_vn_mode, _, impl, req, _, mbz_itemsize = struct.unpack("!BBBBHH", pkt[:8])
    first = 0x80 | (rm_vn_mode & 0x38) | 7

    def header(more, seq, err, nitems, size):
        return struct.pack("!BBBBHH", first | (0x40 if more else 0), seq & 0x7F, impl, req,
                           (err << 12) | nitems, size)

    requests = {REQ_PEER_LIST_SUM: handler.peer_list_sum, REQ_PEER_INFO: handler.peer_info,
                REQ_SYS_INFO: handler.sys_info, REQ_GET_KERNEL: handler.get_kernel}
    try:
        if impl not in (0, IMPL_XNTPD):
            raise Mode7Error(INFO_ERR_IMPL)
        if req not in requests:
            raise Mode7Error(INFO_ERR_REQ)
        size, items = requests[req](pkt[8:8 + (mbz_itemsize & 0xFFF)])
    except Mode7Error as exc:
        return [header(False, 0, exc.code, 0, 0)]
    except Mode6Error:
        return [header(False, 0, INFO_ERR_NODATA, 0, 0)]
    per = RESP_DATA_SIZE // size
    chunks = [items[i:i + per] for i in range(0, len(items), per)] or [[]]
    return [header(i < len(chunks) - 1, i, 0, len(c), size) + b"".join(c)
            for i, c in enumerate(chunks)]


def relay_mode6(sock, pkt, client, ntpd):
    """Pass a mode 6 request to ntpd and its answer fragments back."""
    up = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    up.settimeout(TIMEOUT)
    try:
        up.sendto(pkt, (ntpd, 123))
        while True:
            resp = up.recv(2048)
            sock.sendto(resp, client)
            if len(resp) < 2 or not resp[1] & 0x20:
                break
    except socket.timeout:
        pass
    finally:
        up.close()


def serve(listen, ntpd):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((listen, 123))
    handler = Mode7(Mode6Client(ntpd))

    def handle(pkt, client):
        mode = pkt[0] & 7
        if mode == 6:
            relay_mode6(sock, pkt, client, ntpd)
        elif mode == 7 and len(pkt) >= 8 and not pkt[0] & 0x80:
            for resp in mode7_reply(handler, pkt):
                sock.sendto(resp, client)

    print("ntp_mode7: %s:123 -> ntpd %s:123" % (listen, ntpd), flush=True)
    while True:
        pkt, client = sock.recvfrom(2048)
        if pkt:
            threading.Thread(target=handle, args=(pkt, client), daemon=True).start()


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--listen", default="127.0.0.2")
    ap.add_argument("--ntpd", default="127.0.0.1")
    args = ap.parse_args()
    serve(args.listen, args.ntpd)

#!/usr/bin/env python3
"""Stand-in for the configuration service of a network time server (NTS) board.

Not its firmware: it only speaks the UDP protocol that the network configuration
assistant (at.ixtenia.hmc.external.NTSConfig) uses. It listens on UDP port 5000,
answers a discovery broadcast with its settings, applies the TCP/IP and DHCP
configuration, device and master password and reset to defaults that are offered
to it (addressed by its MAC), and answers each offer with ACK, or NACK when it
cannot apply it. The settings given at start stand for its factory settings.
Several devices: start one process each; they share port 5000 (SO_REUSEADDR).

  python3 stubs/nts_standin.py --mac 00:03:c7:00:00:01 --ip 10.77.0.50 [--dhcp] ...
"""
import argparse
import ipaddress
import socket
import struct

NTSID = {0: b"****HOPF EC****\0", 1: b"****HOPF EC01**\0"}
DISCOVER, REQ_NOCONF, REQ_TCPIP, REQ_DHCP = 0, 1, 2, 3
OFFER_TCPIP, OFFER_DHCP, OFFER_PWD_SYSTEM, OFFER_PWD_MASTER, OFFER_RESET = 6, 7, 10, 11, 12
ACK, NACK = 13, 14
M = 0xFFFFFFFF


def crc32(data):
    """CRC-32 with the ethernet polynomial, MSB first, no reflection, no final xor."""
    crc = M
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & M if crc & 0x80000000 else (crc << 1) & M
    return crc


def tea(block, encipher):
    """One 8-byte block of the code's TEA variant (key 0, little-endian words)."""
    y, z = struct.unpack("<II", block)
    delta = 0x9E3779B9
    if encipher:
        s = 0
        for _ in range(32):
            y = (y + (((z << 4) ^ (z >> 5)) + (z ^ s))) & M
            s = (s + delta) & M
            z = (z + (((y << 4) ^ (y >> 5)) + (y ^ s))) & M
    else:
        s = 0xC6EF3720
        for _ in range(32):
            z = (z - (((y << 4) ^ (y >> 5)) + (y ^ s))) & M
            s = (s - delta) & M
            y = (y - (((z << 4) ^ (z >> 5)) + (z ^ s))) & M
    return struct.pack("<II", y, z)


def encode_pw(text):
    raw = text.encode("latin-1").ljust(16, b"\0")
    return tea(raw[:8], True) + tea(raw[8:], True)


def decode_pw(enc):
    raw = tea(enc[:8], False) + tea(enc[8:], False)
    if b"\0" not in raw:
        return None
    return raw.split(b"\0")[0].decode("latin-1")


def fixed(text, n):
    return text.encode("latin-1")[:n].ljust(n, b"\0")


def ip4(text):
    return ipaddress.IPv4Address(text).packed


class Device:
    def __init__(self, a):
        self.a = a
        self.fw = tuple(int(x) for x in a.fw.split("."))
        self.mac = bytes(int(x, 16) for x in a.mac.split(":"))
        self.reset()

    def reset(self):
        a = self.a
        self.conf = None if a.unconfigured else ("dhcp" if a.dhcp else "tcpip")
        self.host, self.ip, self.mask, self.gw = a.host, a.ip, a.mask, a.gw
        self.pw_device, self.pw_master = a.pw_device, a.pw_master

    def packet(self, ptype, body=b""):
        head = NTSID[self.a.proto] + struct.pack(">HHH", ptype, *self.fw)
        data = head + body
        return data + struct.pack(">I", crc32(data))

    def discovery_answer(self):
        ptype = {None: REQ_NOCONF, "tcpip": REQ_TCPIP, "dhcp": REQ_DHCP}[self.conf]
        body = b""
        if self.a.proto == 1 or self.fw >= (1, 4):
            body += fixed(self.a.serial, 32)
        body += self.mac + fixed(self.a.type, 16)
        if self.conf:
            body += fixed(self.host, 32)
        body += encode_pw(self.pw_device) + encode_pw(self.pw_master)
        if self.conf == "tcpip":
            body += ip4(self.ip) + ip4(self.mask) + ip4(self.gw)
        if self.a.proto == 1:
            body += bytes([self.conf == "dhcp", self.a.bonding])
        return self.packet(ptype, body)

    def apply(self, ptype, body):
        """Applies an offer; returns False for what the device cannot take."""
        if ptype in (OFFER_TCPIP, OFFER_DHCP):
            host = body[:32].split(b"\0")[0].decode("latin-1")
            if not host:
                return False
            if ptype == OFFER_TCPIP:
                ip, mask, gw = (ipaddress.IPv4Address(body[i:i + 4]) for i in (32, 36, 40))
                try:
                    net = ipaddress.IPv4Network("%s/%s" % (ip, mask), strict=False)
                except ValueError:
                    return False
                if net.prefixlen in (0, 32) or ip in (net.network_address, net.broadcast_address):
                    return False
                self.ip, self.mask, self.gw = str(ip), str(mask), str(gw)
            self.host, self.conf = host, ("tcpip" if ptype == OFFER_TCPIP else "dhcp")
            return True
        if ptype in (OFFER_PWD_SYSTEM, OFFER_PWD_MASTER):
            pw = decode_pw(body[:16])
            if pw is None or not 6 <= len(pw) <= 15:
                return False
            if ptype == OFFER_PWD_SYSTEM:
                self.pw_device = pw
            else:
                self.pw_master = pw
            return True
        if ptype == OFFER_RESET:
            self.reset()
            return True
        return False

    def handle(self, data):
        """Returns the answer to one datagram, or None."""
        ntsid = NTSID[self.a.proto]
        if len(data) < 26 or data[:16] != ntsid:
            return None
        if struct.unpack(">I", data[-4:])[0] != crc32(data[:-4]):
            return None
        ptype = struct.unpack(">H", data[16:18])[0]
        if ptype == DISCOVER:
            return self.discovery_answer()
        if data[22:28] != self.mac:
            return None
        ok = self.apply(ptype, data[28:-4])
        print("offer %d for %s: %s" % (ptype, self.a.mac, "ACK" if ok else "NACK"), flush=True)
        return self.packet(ACK if ok else NACK, self.mac)


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--mac", required=True, help="hardware address, aa:bb:cc:dd:ee:ff")
    p.add_argument("--type", default="NTS-Board", help="device type name (16 bytes)")
    p.add_argument("--fw", default="1.11", help="firmware version major.minor")
    p.add_argument("--serial", default="0000000001")
    p.add_argument("--proto", type=int, choices=(0, 1), default=1,
                   help="0: legacy protocol, 1: protocol version 01")
    p.add_argument("--host", default="nts")
    p.add_argument("--ip", default="192.168.0.10")
    p.add_argument("--mask", default="255.255.255.0")
    p.add_argument("--gw", default="0.0.0.0")
    p.add_argument("--dhcp", action="store_true")
    p.add_argument("--unconfigured", action="store_true")
    p.add_argument("--bonding", type=int, choices=(0, 1), default=0)
    p.add_argument("--pw-device", default="")
    p.add_argument("--pw-master", default="")
    p.add_argument("--port", type=int, default=5000)
    dev = Device(p.parse_args())
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", dev.a.port))
    print("ready", dev.a.mac, flush=True)
    while True:
        data, addr = sock.recvfrom(2048)
        answer = dev.handle(data)
        if answer:
            sock.sendto(answer, addr)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the time-server hardware (not its firmware): it lets HMC's string
connections run without a device.

It speaks the string protocol of SerialStringConnection and RS232Formatter: frames
STX payload CR LF ETX, where the payload may end in a two-hex-digit XOR checksum
(seeded with STX, an optional '*' before it outside the sum); answers carry one when
the request did.  It serves
  --tcp PORT      raw frames over TCP (connection ID netcat://host:PORT),
  --serial PATH   raw frames on a serial port or pty (e.g. one end of a socat pty pair),
  --tcpip PORT    TCPIPStringConnection's messages: opcode (4 bytes), length (4 bytes),
                  payload; OP_LOGIN "user\\0password" is answered "1" or "0" and
                  OP_RAWDATA is served only after a login with --user/--password.
It answers the probes ":INFO:81", ":VERFF" and "VER:" with --device-type and --firmware,
and keeps values: ":KEY;VALUE" stores VALUE and ":KEY" reads it back, both answered
":KEY;VALUE" (initial values from --value KEY=VALUE); anything else gets ":ERRO:...".
Example:
  python3 stubs/device_standin.py --device-type hopf0001 --firmware 0100 \\
      --value 'CFG=Clock 1;0042;1;2' --tcp 7001 --tcpip 7002 --user admin --password secret
"""
import argparse
import os
import re
import socket
import struct
import sys
import threading
import tty

STX, ETX = '\x02', '\x03'
OP_RAWDATA, OP_ERROR, OP_LOGIN = 0x1, 0x2, 0x101

args = None
values = {}
lock = threading.Lock()


def checksum(text):
    result = 2
    for c in text:
        result ^= ord(c) & 0xff
    return '%02X' % result


def split_checksum(payload):
    """returns (payload without checksum, True) if it ends in a valid checksum"""
    tail = payload[-2:]
    if re.fullmatch('[0-9A-Fa-f]{2}', tail):
        for body in (payload[:-2], payload[:-3] if payload[-3:-2] == '*' else None):
            if body is not None and checksum(body) == tail.upper():
                return body, True
    return payload, False


def answer(payload):
    """the answer text to one request payload"""
    dev = args.device_type[4:] if args.device_type.startswith('hopf') else args.device_type
    dev = (dev + '0000')[:4]
    fw = args.firmware.replace('.', '')
    if payload.startswith(':INFO:81'):
        info = list(':INFO:81;00001F;' + '0' * 64)
        info[18:22] = dev
        info[66:70] = fw
        return ''.join(info)
    if payload == ':VERFF':
        return ':VERFF' + fw + '000000' + dev
    if payload == 'VER:':
        return 'VER:' + fw[:2] + '.' + fw[2:] + '0' * 10 + dev
    m = re.fullmatch(r':([A-Za-z0-9]+)(?:;(.*))?', payload, re.S)
    if m is None:
        return ':ERRO:01;'
    with lock:
        if m.group(2) is not None:
            values[m.group(1)] = m.group(2)
        if m.group(1) not in values:
            return ':ERRO:02;'
        return ':%s;%s' % (m.group(1), values[m.group(1)])


def frames(buf):
    """splits complete STX..ETX frames off buf; returns (answers, rest)"""
    out = []
    while True:
        start = buf.find(STX)
        end = buf.find(ETX, start + 1)
        if start < 0 or end < 0:
            return out, (buf[start:] if start >= 0 else '')
        payload = buf[start + 1:end].rstrip('\r\n')
        buf = buf[end + 1:]
        body, with_sum = split_checksum(payload)
        text = answer(body)
        out.append(STX + text + (checksum(text) if with_sum else '') + '\r\n' + ETX)


def log(*what):
    print(*what, file=sys.stderr, flush=True)


def serve_raw(read, write):
    buf = ''
    while True:
        data = read(4096)
        if not data:
            return
        buf += data.decode('latin-1')
        out, buf = frames(buf)
        for frame in out:
            log('raw answer:', repr(frame))
            write(frame.encode('latin-1'))


def recv_exact(conn, n):
    data = b''
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def serve_tcpip(conn):
    logged_in = False
    while True:
        opcode, length = struct.unpack('>ii', recv_exact(conn, 8))
        data = recv_exact(conn, length).decode('latin-1')
        if opcode == OP_LOGIN:
            user, _, password = data.partition('\0')
            logged_in = (user, password) == (args.user, args.password)
            log('login', user, 'accepted' if logged_in else 'refused')
            reply = [(OP_LOGIN, '1' if logged_in else '0')]
        elif opcode == OP_RAWDATA and logged_in:
            reply = [(OP_RAWDATA, frame) for frame in frames(data)[0]]
        elif opcode == OP_RAWDATA:
            reply = [(OP_ERROR, 'login required')]
        else:
            reply = [(OP_ERROR, 'unsupported opcode 0x%X' % opcode)]
        for op, text in reply:
            body = text.encode('latin-1')
            conn.sendall(struct.pack('>ii', op, len(body)) + body)


def listen(port, handler):
    server = socket.create_server((args.host, port))
    log('listening on %s:%d' % (args.host, server.getsockname()[1]))

    def accept_loop():
        while True:
            conn, peer = server.accept()
            log('connection from', peer)

            def run(conn=conn):
                try:
                    handler(conn)
                except (EOFError, OSError):
                    pass
                finally:
                    conn.close()
            threading.Thread(target=run, daemon=True).start()
    threading.Thread(target=accept_loop, daemon=True).start()


def serve_serial(path):
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    log('serving', path)
    serve_raw(lambda n: os.read(fd, n), lambda b: os.write(fd, b))


def main():
    global args
    parser = argparse.ArgumentParser(description='stand-in for the time-server hardware')
    parser.add_argument('--device-type', required=True, help='e.g. hopf0001')
    parser.add_argument('--firmware', required=True, help='e.g. 0100 or 01.00')
    parser.add_argument('--value', action='append', default=[], metavar='KEY=VALUE')
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--tcp', type=int, metavar='PORT')
    parser.add_argument('--tcpip', type=int, metavar='PORT')
    parser.add_argument('--user', default='')
    parser.add_argument('--password', default='')
    parser.add_argument('--serial', metavar='PATH')
    args = parser.parse_args()
    for item in args.value:
        key, _, value = item.partition('=')
        values[key] = value
    if args.tcp is not None:
        listen(args.tcp, lambda conn: serve_raw(conn.recv, conn.sendall))
    if args.tcpip is not None:
        listen(args.tcpip, serve_tcpip)
    print('ready', flush=True)
    if args.serial:
        serve_serial(args.serial)
    else:
        threading.Event().wait()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Stand-in for the VFD pole display; it is not the device.

Opens a pseudo-terminal, links its slave side at --port and answers and shows what the
LineDisplay service sends there. Each time a frame completes (the cursor wraps back to the
first cell) it prints the screen on one line:

    SCREEN|<row 1>|<row 2>|brightness=4 reverse=0 blink=0

Lines on standard input: "dsr off", "dsr on" (written to the file named by VFD_LINES, which
stubs/vfdlines.c reads) and "unplug" (removes the port link). Words after "--" are a command
to run while the display is up; the stand-in ends when it ends.
"""
import argparse
import os
import pty
import select
import signal
import subprocess
import sys
import tty

DOUBLE_BYTE = {0xF1: 'big5', 0xF2: 'gbk', 0xF4: 'shift_jis', 0xFF: 'shift_jis'}
ARGUMENTS = {(0x1B, 0x40): 0, (0x1B, 0x74): 1, (0x1B, 0x52): 1, (0x1D, 0x49): 1,
             (0x1F, 0x24): 2, (0x1F, 0x58): 1, (0x1F, 0x45): 1, (0x1F, 0x72): 1}


class Display:
    def __init__(self, options, master):
        self.options = options
        self.master = master
        self.cells = options.rows * options.cols
        self.screen = [' '] * self.cells
        self.cursor = 0
        self.brightness = 4
        self.reverse = 0
        self.blink = 0
        self.codec = None
        self.lead = None
        self.buffer = bytearray()

    def feed(self, data):
        self.buffer += data
        while self.buffer:
            first = self.buffer[0]
            if self.lead is None and first in (0x1B, 0x1D, 0x1F):
                if len(self.buffer) < 2:
                    return
                key = (first, self.buffer[1])
                size = 2 + ARGUMENTS.get(key, 0)
                if len(self.buffer) < size:
                    return
                self.command(key, self.buffer[2:size])
                del self.buffer[:size]
            else:
                del self.buffer[0]
                self.character(first)

    def reply(self, text):
        os.write(self.master, text.encode('ascii'))

    def command(self, key, args):
        if key == (0x1D, 0x49):
            if args[0] == 2 and self.options.pid != 'none':
                self.reply('PID:' + self.options.pid)
            elif args[0] == 1:
                self.reply('VID:' + self.options.vid)
            elif args[0] == 4:
                self.reply(self.options.firmware)
        elif key == (0x1B, 0x40):
            self.screen = [' '] * self.cells
            self.cursor = 0
        elif key == (0x1F, 0x24):
            column = min(max(args[0], 1), self.options.cols)
            row = min(max(args[1], 1), self.options.rows)
            self.cursor = (row - 1) * self.options.cols + column - 1
        elif key == (0x1F, 0x58):
            self.brightness = args[0]
        elif key == (0x1F, 0x45):
            self.blink = args[0]
        elif key == (0x1F, 0x72):
            self.reverse = args[0]
        elif key == (0x1B, 0x74):
            self.codec = DOUBLE_BYTE.get(args[0])
            self.lead = None

    def character(self, byte):
        if self.codec is None:
            self.put(bytes([byte]).decode('cp437'))
        elif self.lead is None:
            self.lead = byte
        else:
            lead, self.lead = self.lead, None
            if byte == 0:
                self.put(bytes([lead]).decode(self.codec, errors='replace'))
            else:
                self.put(bytes([lead, byte]).decode(self.codec, errors='replace'))

    def put(self, text):
        self.screen[self.cursor] = text
        self.cursor += 1
        if self.cursor == self.cells:
            self.cursor = 0
            cols = self.options.cols
            rows = [''.join(self.screen[r * cols:(r + 1) * cols]) for r in range(self.options.rows)]
            print('SCREEN|%s|brightness=%d reverse=%d blink=%d'
                  % ('|'.join(rows), self.brightness, self.reverse, self.blink), flush=True)


def set_lines(on):
    path = os.environ.get('VFD_LINES')
    if path:
        with open(path, 'w') as f:
            f.write('1' if on else '0')


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the VFD pole display.')
    parser.add_argument('--port', default='/dev/ttyUSB9')
    parser.add_argument('--pid', default='3524', help='reply to 1D 49 02 after "PID:", or none')
    parser.add_argument('--vid', default='067B', help='reply to 1D 49 01 after "VID:"')
    parser.add_argument('--firmware', default='236000', help='reply to 1D 49 04')
    parser.add_argument('--rows', type=int, default=2)
    parser.add_argument('--cols', type=int, default=20)
    parser.add_argument('command', nargs='*')
    options = parser.parse_args()

    if os.path.lexists(options.port) and not (
            os.path.islink(options.port) and os.readlink(options.port).startswith('/dev/pts/')):
        sys.exit('%s is a device file, not a link of this stand-in' % options.port)
    master, slave = pty.openpty()
    tty.setraw(slave)
    slave_name = os.ttyname(slave)
    if os.path.lexists(options.port):
        os.unlink(options.port)
    os.symlink(slave_name, options.port)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    set_lines(True)
    display = Display(options, master)
    print('READY %s -> %s' % (options.port, slave_name), flush=True)

    child = subprocess.Popen(options.command) if options.command else None
    inputs = [master, 0]
    pending = b''
    try:
        while True:
            running = child is None or child.poll() is None
            ready, _, _ = select.select(inputs, [], [], 0.1 if running else 0)
            if not running and master not in ready:
                break
            if master in ready:
                display.feed(os.read(master, 4096))
            if 0 in ready:
                data = os.read(0, 1024)
                if not data and child is None:
                    break
                if not data:
                    inputs.remove(0)
                pending += data
                while b'\n' in pending:
                    line, pending = pending.split(b'\n', 1)
                    line = line.decode().strip()
                    if line in ('dsr off', 'dsr on'):
                        set_lines(line == 'dsr on')
                        print('DSR ' + line.split()[1], flush=True)
                    elif line == 'unplug' and os.path.lexists(options.port):
                        os.unlink(options.port)
                        print('UNPLUGGED', flush=True)
    finally:
        if os.path.islink(options.port) and os.readlink(options.port) == slave_name:
            os.unlink(options.port)
    if child is not None:
        sys.exit(child.returncode)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Stand-in for the TTL thermal printer, which is a device and is not rebuilt here.

Opens a pseudo-terminal pair in raw mode and prints the slave's name relative to /dev (such as
pts/3, what OpenPort takes) on its first line, then each chunk it receives as one line of
uppercase hex. It answers the status query DLE EOT 1 (10 04 01) with one status byte, and the
device-info command (1F 28 45 08 00 and eight key bytes) with its serial number as text. It ends
when its standard input closes.
"""
import argparse
import os
import pty
import select
import sys
import tty

parser = argparse.ArgumentParser()
parser.add_argument("--status", default="12", help="status byte in hex: 12 paper present, 0C paper out")
parser.add_argument("--serial", default="TP00000001", help="serial number sent for the device-info command")
args = parser.parse_args()

master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave)[len("/dev/"):], flush=True)

while True:
    ready, _, _ = select.select([master, sys.stdin], [], [])
    if sys.stdin in ready and not sys.stdin.readline():
        break
    if master in ready:
        chunk = os.read(master, 4096)
        print(chunk.hex(" ").upper(), flush=True)
        if b"\x10\x04\x01" in chunk:
            os.write(master, bytes.fromhex(args.status))
        if b"\x1f\x28\x45\x08\x00" in chunk:
            os.write(master, args.serial.encode("ascii"))

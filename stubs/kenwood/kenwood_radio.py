#!/usr/bin/env python3
"""Stand-in for a Kenwood radio's built-in TNC in packet mode (TNC-2 style command set), on one
end of a socat pseudo-terminal pair, for running the program's Kenwood port on one machine.

    socat pty,link=/tmp/kenwood0,raw,echo=0 pty,link=/tmp/kenwood1,raw,echo=0 &
    python3 stubs/kenwood/kenwood_radio.py /tmp/kenwood1 [PACKETS_FILE]

The program's Kenwood port opens /tmp/kenwood0 (RXTX: -Dgnu.io.rxtx.SerialPorts=/tmp/kenwood0).
The stand-in answers the commands the port sends: Ctrl-C (leave converse mode) with the "cmd:"
prompt; "NAME ON|OFF" with "was OFF|ON" and the prompt; any other command with "?EH" and the
prompt; commands are echoed while ECHO is on. While MONITOR is on it emits, as monitored packets
("SOURCE>DEST,PATH:body" lines), the lines of PACKETS_FILE (one every 2 seconds, once MONITOR is
first turned on) and each line typed on standard input. What it receives is logged on stderr.
"""
import os
import sys
import threading
import time

settings = {"ECHO": True, "MONITOR": False}
lock = threading.Lock()
monitor_on = threading.Event()


def send(fd, text):
    with lock:
        os.write(fd, text.encode("latin-1"))


def answer(fd, command):
    words = command.strip().upper().split()
    if not words:
        return "cmd:"
    if len(words) == 2 and words[1] in ("ON", "OFF"):
        was = settings.get(words[0], False)
        settings[words[0]] = words[1] == "ON"
        if words[0] == "MONITOR" and settings["MONITOR"]:
            monitor_on.set()
        return "was " + ("ON" if was else "OFF") + "\r\ncmd:"
    return "?EH\r\ncmd:"


def commands(fd):
    line = b""
    while True:
        try:
            data = os.read(fd, 256)
        except OSError:
            data = b""
        if not data:
            sys.stderr.write("pseudo-terminal closed\n")
            return
        for b in data:
            if b == 3:
                sys.stderr.write("received Ctrl-C\n")
                line = b""
                send(fd, "\r\ncmd:")
            elif b in (13, 10):
                if line:
                    text = line.decode("latin-1")
                    sys.stderr.write("received command: %s\n" % text)
                    reply = answer(fd, text)
                    send(fd, ((text + "\r\n") if settings["ECHO"] else "\r\n") + reply)
                line = b""
            else:
                line += bytes([b])


def emit(fd, packet):
    if settings["MONITOR"]:
        sys.stderr.write("emitting: %s\n" % packet)
        send(fd, "\r\n" + packet + "\r\n")
    else:
        sys.stderr.write("monitor off, not emitting: %s\n" % packet)


def main():
    fd = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
    reader = threading.Thread(target=commands, args=(fd,), daemon=True)
    reader.start()
    if len(sys.argv) > 2:
        monitor_on.wait()
        time.sleep(1)
        with open(sys.argv[2], encoding="latin-1") as f:
            for packet in f:
                if packet.strip():
                    emit(fd, packet.rstrip("\r\n"))
                    time.sleep(2)
    for packet in sys.stdin:
        if packet.strip():
            emit(fd, packet.rstrip("\r\n"))
    reader.join()


if __name__ == "__main__":
    main()

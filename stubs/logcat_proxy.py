#!/usr/bin/env python3
"""Stand-in for the log proxy that runs on the phone (toybox nc serving `logcat -v time`).

Listens on 127.0.0.1:39527, where LogcatDebugActivity connects, and sends a connecting client the
text lines of FILE, or of standard input as they arrive, closing the connection when they end.
Lines go out --interval seconds apart (0.5 by default), as a live log arrives, and the connection
closes one interval after the last. A FILE is served again to each new client; standard input to
one client only.

    python3 stubs/logcat_proxy.py [FILE] [--port PORT] [--interval SECONDS] [--once]
"""
import argparse
import socket
import sys
import time


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("file", nargs="?", help="lines to serve; standard input when left out")
    parser.add_argument("--port", type=int, default=39527)
    parser.add_argument("--interval", type=float, default=0.5, help="seconds between lines")
    parser.add_argument("--once", action="store_true", help="serve one client, then exit")
    args = parser.parse_args()

    with socket.socket(socket.AF_INET, socket.SOCK_STREAM) as server:
        server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        server.bind(("127.0.0.1", args.port))
        server.listen()
        print(f"log proxy stand-in on 127.0.0.1:{args.port}", file=sys.stderr)
        while True:
            client, _ = server.accept()
            source = open(args.file, encoding="utf-8", errors="replace") if args.file else sys.stdin
            try:
                with client:
                    for line in source:
                        time.sleep(args.interval)
                        client.sendall(line.rstrip("\r\n").encode("utf-8") + b"\n")
                    time.sleep(args.interval)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                if args.file:
                    source.close()
            if args.once or not args.file:
                break


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in IPTV host for tests on loopback: serves this folder (channels.m3u, logos/, streams/)
as static files. Not a real IPTV service.

    python3 stubs/iptv/server.py [--port 0]

Prints "PORT <n>" once it listens on 127.0.0.1:<n>; the playlist is /channels.m3u.
"""
import argparse
import functools
import os
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class Quiet(SimpleHTTPRequestHandler):
    def log_message(self, *args):
        pass


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=0)
handler = functools.partial(Quiet, directory=os.path.dirname(os.path.abspath(__file__)))
server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), handler)
print(f"PORT {server.server_address[1]}", flush=True)
server.serve_forever()

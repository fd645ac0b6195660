#!/usr/bin/env python3
"""Stand-in IPTV host for tests on loopback: serves this folder (channels.m3u, logos/, streams/)
as static files, except that a stream's playlist is live: each fetch moves it on by one segment
(the same segment.ts, each in its own discontinuity), as a live channel's playlist moves on.
Not a real IPTV service.

    python3 stubs/iptv/server.py [--port 0]

Prints "PORT <n>" once it listens on 127.0.0.1:<n>; the playlist is /channels.m3u.
"""
import argparse
import collections
import functools
import os
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class Quiet(SimpleHTTPRequestHandler):
    fetches = collections.Counter()
    lock = threading.Lock()

    def log_message(self, *args):
        pass

    def do_GET(self):
        path = self.translate_path(self.path)
        if not (path.endswith(".m3u8") and os.path.isfile(path)):
            return super().do_GET()
        with self.lock:
            moved = self.fetches[path]
            self.fetches[path] += 1
        with open(path, encoding="utf-8") as fh:
            data = fh.read().replace("#EXT-X-MEDIA-SEQUENCE:0", f"#EXT-X-MEDIA-SEQUENCE:{moved}\n"
                                     f"#EXT-X-DISCONTINUITY-SEQUENCE:{moved}").encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.apple.mpegurl")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=0)
handler = functools.partial(Quiet, directory=os.path.dirname(os.path.abspath(__file__)))
server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), handler)
print(f"PORT {server.server_address[1]}", flush=True)
server.serve_forever()

#!/usr/bin/env python3
"""Stand-in update server for tests on loopback: one process plays both the official update root
and GitHub's release API with its download folder, serving the release in release/. Not a real
update service.

    python3 stubs/update/server.py [--port 0]

Prints "PORT <n>" once it listens on 127.0.0.1:<n>. The release folder holds BUILD_INFO.txt
(versionName, versionCode, size) and the package SunnyTV-v<versionName>.apk. Addresses:

    /updates/latest/BUILD_INFO.txt                      the official root's latest release
    /updates/v<ver>/<file>                              the official folder of that version
    /repos/dalranor/SunnyTV/releases/latest             GitHub's release JSON, made from the folder
    /dalranor/SunnyTV/releases/download/v<ver>/<file>   GitHub's release assets

Any <file>.sha256 is the SHA-256 of <file>, computed when asked ("<hex>  <file>").
"""
import argparse
import hashlib
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=0)
args = parser.parse_args()
RELEASE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "release")
REPO = "dalranor/SunnyTV"


def version():
    with open(os.path.join(RELEASE, "BUILD_INFO.txt"), encoding="utf-8") as info:
        for line in info:
            key, _, value = line.strip().partition("=")
            if key == "versionName":
                return value
    raise ValueError("BUILD_INFO.txt has no versionName")


def asset(name):
    """The bytes of a file of the release, or of a checksum computed for one; None if absent."""
    plain = name[: -len(".sha256")] if name.endswith(".sha256") else name
    path = os.path.join(RELEASE, plain)
    if "/" in plain or plain.startswith(".") or not os.path.isfile(path):
        return None
    with open(path, "rb") as file:
        data = file.read()
    if plain != name:
        return f"{hashlib.sha256(data).hexdigest()}  {plain}\n".encode()
    return data


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/octet-stream"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        base = f"http://127.0.0.1:{self.server.server_address[1]}"
        path = self.path.split("?")[0]
        current = version()
        body = None
        if path == "/updates/latest/BUILD_INFO.txt":
            body = asset("BUILD_INFO.txt")
        elif path == f"/repos/{REPO}/releases/latest":
            names = sorted(os.listdir(RELEASE))
            names += [f"{name}.sha256" for name in names if name.endswith(".apk")]
            folder = f"{base}/{REPO}/releases/download/v{current}/"
            release = {
                "tag_name": f"v{current}",
                "html_url": f"{base}/{REPO}/releases/tag/v{current}",
                "assets": [
                    {"name": name, "size": len(asset(name)), "browser_download_url": folder + name}
                    for name in names
                ],
            }
            return self.send(200, json.dumps(release).encode(), "application/json")
        else:
            match = re.fullmatch(rf"/(?:updates|{REPO}/releases/download)/v([^/]+)/([^/]+)", path)
            if match and match.group(1) == current:
                body = asset(match.group(2))
        if body is None:
            return self.send(404, b"not found", "text/plain")
        self.send(200, body, "text/plain; charset=utf-8" if path.endswith((".txt", ".sha256")) else "application/octet-stream")


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"PORT {server.server_address[1]}", flush=True)
server.serve_forever()

#!/usr/bin/env python3
"""Stand-in for an fnOS video server, for tests on loopback: not the real service.

Answers only the API calls that source/fnos/FnosSource.kt makes, under <base>/v/api/v1/, from the
small library in library.json. Every call must carry the Authx signature made by
core/network/FnosSigning.kt (checked here the same way) and, after login, the token it got.
Login tokens, played and favourite marks and the play history live in memory while it runs.
Media files are read from the "path" of each item's file (relative to library.json) and served by
GET media/range/<media guid>, whole or one byte range (206), to a caller with a login token.
Any address under /gateway/ answers a redirect (302) to the same address without that prefix.

    python3 stubs/fnos/server.py [--port 0] [--library stubs/fnos/library.json]

Prints "PORT <n>" once it listens on 127.0.0.1:<n>.
"""
import argparse
import hashlib
import json
import mimetypes
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

KEY = "FNOS_API_KEY_PLACEHOLDER"
SECRET = "FNOS_API_SECRET_PLACEHOLDER"
API = "/v/api/v1/"
GATEWAY = "/gateway/"


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


class Library:
    def __init__(self, path):
        self.path = path
        with open(path, encoding="utf-8") as fh:
            data = json.load(fh)
        self.users = data["users"]
        self.libraries = data["libraries"]
        self.items = {item["guid"]: item for item in data["items"]}
        self.lock = threading.Lock()
        self.tokens = set()
        self.favorites = set()
        self.played = set()
        self.positions = {g: i["watched_ts"] for g, i in self.items.items() if i.get("watched_ts")}
        self.recent = {}

    def library_of(self, item):
        while "parent" in item:
            item = self.items[item["parent"]]
        return item.get("library", "")

    def render(self, item):
        out = {k: v for k, v in item.items() if k not in ("library", "parent", "file", "watched_ts")}
        guid = item["guid"]
        out["ancestor_guid"] = self.library_of(item)
        if "parent" in item:
            out["parent_guid"] = item["parent"]
            if item["type"] == "Episode":
                out["grand_guid"] = self.items[item["parent"]]["parent"]
        out["is_favorite"] = int(guid in self.favorites)
        out["watched"] = int(guid in self.played)
        if guid in self.positions:
            out["watched_ts"] = self.positions[guid]
        return out

    def children(self, parent, kind, number):
        found = [i for i in self.items.values() if i.get("parent") == parent and i["type"] == kind]
        return [self.render(i) for i in sorted(found, key=lambda i: i.get(number, 0))]

    def page(self, body, favorites):
        types = set(body.get("tags", {}).get("type", []))
        if "parent_guid" in body:
            found = [i for i in self.items.values() if i.get("parent") == body["parent_guid"]]
        else:
            ancestor = body.get("ancestor_guid", "")
            found = [i for i in self.items.values()
                     if (not ancestor or self.library_of(i) == ancestor)
                     and i["type"] != "Season"
                     and ("library" in i or favorites or (i["type"] == "Episode" and "Episode" in types))]
        if types == {"Directory"}:
            found = [i for i in found if i["type"] == "Directory"]
        if favorites:
            found = [i for i in found if i["guid"] in self.favorites]
        column = "title" if body.get("sort_column") == "sort_title" else "create_time"
        found.sort(key=lambda i: i.get(column, 0), reverse=body.get("sort_type") == "DESC")
        size = int(body.get("page_size", 48))
        start = (int(body.get("page", 1)) - 1) * size
        return {"list": [self.render(i) for i in found[start:start + size]], "total": len(found)}

    def playable(self, guid):
        item = self.items.get(guid)
        if item is None or "file" not in item:
            raise ApiError(4004, "item not found")
        return item

    def streams(self, item):
        media, f = item["guid"] + "-media", item["file"]
        return {
            "files": [{"guid": media, "file_name": f["name"], "size": f["size"], "format_name": f["format"]}],
            "video_streams": [{"media_guid": media, "guid": media + "-v", "index": 0, "codec_name": f["video"],
                               "width": f["width"], "height": f["height"]}],
            "audio_streams": [{"media_guid": media, "guid": media + "-a", "index": 1, "codec_name": f["audio"],
                               "language": "eng", "is_default": 1}],
            "subtitle_streams": [],
        }


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


class Handler(BaseHTTPRequestHandler):
    library = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def do_PUT(self):
        self.handle_api("PUT")

    def do_DELETE(self):
        self.handle_api("DELETE")

    def handle_api(self, method):
        url = urlsplit(self.path)
        at = url.path.rfind(API)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode() if length else None
        if url.path.startswith(GATEWAY):
            # A gateway in front of the server: it sends every call on to the server's own address.
            self.send_response(302)
            self.send_header("Location", self.path[len(GATEWAY) - 1:])
            self.send_header("Content-Length", "0")
            return self.end_headers()
        if at < 0:
            return self.reply(404, {"code": 404, "msg": "not found"})
        route = url.path[at + len(API):].strip("/").split("/")
        if method == "GET" and route[:2] == ["media", "range"]:
            return self.media_range("/".join(route[2:]))
        try:
            self.check_sign(url.path[at:], raw if raw is not None else query_data(url.query))
            body = json.loads(raw) if raw else {}
            if route != ["login"]:
                token = self.headers.get("Authorization", "")
                if token not in self.library.tokens:
                    raise ApiError(4001, "token invalid")
            with self.library.lock:
                data = self.route(method, route, body)
            self.reply(200, {"code": 0, "msg": "", "data": data})
        except ApiError as e:
            self.reply(200, {"code": e.code, "msg": e.msg})

    def media_range(self, media):
        """The player's request: no signature, the login token, and a Range header or none."""
        if self.headers.get("Authorization", "") not in self.library.tokens:
            return self.reply(401, {"code": 4001, "msg": "token invalid"})
        item = next((i for i in self.library.items.values() if i["guid"] + "-media" == media and "file" in i), None)
        if item is None:
            return self.reply(404, {"code": 4004, "msg": "media not found"})
        path = os.path.join(os.path.dirname(self.library.path), item["file"]["path"])
        with open(path, "rb") as fh:
            data = fh.read()
        start, end = 0, len(data) - 1
        asked = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if asked and asked.group(1):
            start, end = int(asked.group(1)), min(int(asked.group(2) or end), end)
        elif asked and asked.group(2):
            start = max(0, len(data) - int(asked.group(2)))
        if start > end:
            self.send_response(416)
            self.send_header("Content-Range", f"bytes */{len(data)}")
            self.send_header("Content-Length", "0")
            return self.end_headers()
        self.send_response(206 if asked else 200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if asked:
            self.send_header("Content-Range", f"bytes {start}-{end}/{len(data)}")
        self.end_headers()
        self.wfile.write(data[start:end + 1])

    def check_sign(self, path, data):
        fields = dict(parse_qsl(self.headers.get("Authx", ""), keep_blank_values=True))
        nonce, stamp = fields.get("nonce", ""), fields.get("timestamp", "")
        expected = md5("_".join([KEY, path, nonce, stamp, md5(data), SECRET]))
        if not (len(nonce) == 6 and nonce.isdigit() and stamp.isdigit() and fields.get("sign") == expected):
            raise ApiError(5000, "invalid sign")

    def route(self, method, route, body):
        lib = self.library
        match method, route:
            case "POST", ["login"]:
                if lib.users.get(body.get("username")) != body.get("password"):
                    raise ApiError(1001, "wrong username or password")
                token = secrets.token_hex(16)
                lib.tokens.add(token)
                return {"token": token}
            case "GET", ["mediadb", "list"]:
                return lib.libraries
            case "GET", ["item", guid] if guid in lib.items:
                return lib.render(lib.items[guid])
            case "POST", ["item" | "favorite" as kind, "list"]:
                return lib.page(body, kind == "favorite")
            case "GET", ["season", "list", guid]:
                return lib.children(guid, "Season", "season_number")
            case "GET", ["episode", "list", guid]:
                return lib.children(guid, "Episode", "episode_number")
            case "PUT" | "DELETE", ["item", "favorite"]:
                guid = body.get("item_guid")
                if guid not in lib.items:
                    raise ApiError(4004, "item not found")
                (lib.favorites.add if method == "PUT" else lib.favorites.discard)(guid)
                return None
            case "POST" | "DELETE", ["item", "watched"]:
                guid = lib.playable(body.get("item_guid"))["guid"]
                if method == "POST":
                    lib.played.add(guid)
                    lib.positions.pop(guid, None)
                else:
                    lib.played.discard(guid)
                return None
            case "GET", ["play", "list"]:
                playing = [g for g in lib.positions if g not in lib.played]
                playing.sort(key=lambda g: lib.recent.get(g, 0), reverse=True)
                return [lib.render(lib.items[g]) for g in playing]
            case "POST", ["play", "info"]:
                item = lib.playable(body.get("item_guid"))
                media = item["guid"] + "-media"
                if body.get("media_guid", media) != media:
                    raise ApiError(4004, "media not found")
                return {"guid": item["guid"], "media_guid": media, "video_guid": media + "-v",
                        "audio_guid": media + "-a", "subtitle_guid": None,
                        "item": dict(lib.render(item), can_play=1)}
            case "GET", ["stream", "list", guid]:
                return lib.streams(lib.playable(guid))
            case "POST", ["play", "record"]:
                item = lib.playable(body.get("item_guid"))
                if body.get("media_guid") != item["guid"] + "-media":
                    raise ApiError(4004, "media not found")
                lib.recent[item["guid"]] = time.time()
                return None
        raise ApiError(404, "unknown api")

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def query_data(query):
    """The signed data of a GET: decoded query pairs sorted by name, as FnosSigning.queryData."""
    pairs = sorted(parse_qsl(query, keep_blank_values=True), key=lambda p: p[0])
    return "&".join(f"{k}={v}" for k, v in pairs)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--library", default=os.path.join(os.path.dirname(__file__), "library.json"))
    args = parser.parse_args()
    Handler.library = Library(args.library)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"PORT {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

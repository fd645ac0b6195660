# Stand-in media server for tests and local runs: NOT a real Emby/Jellyfin/Ugreen server.
"""
Answers only the Emby-style endpoints that source/emby/EmbySource.kt calls, from the library
described in library.json next to this file (its media and image files are small files made for
the purpose). State (sign-in tokens, played, favourites, positions, deletions) lives in memory.
An item marked "strm" has as its media path the address of a .strm this server serves, holding the
address of the server's own copy of its file ("own") or one on a closed port of this machine
("closed"); its stream through Videos/... works either way.

    python3 stubs/emby/server.py --port 0 [--log FILE]   # prints "PORT <n>" once it listens on 127.0.0.1
"""
import argparse
import hashlib
import json
import os
import random
import re
import socket
import struct
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FOLDERS = {"CollectionFolder", "Series", "Season", "Folder"}
PLAYABLE = {"Movie", "Episode", "Video"}
TICKS = 10_000_000
LOCK = threading.Lock()


def load_library():
    with open(os.path.join(HERE, "library.json"), encoding="utf-8") as fh:
        library = json.load(fh)
    items = {item["id"]: item for item in library["items"]}
    persons = {}
    for item in library["items"]:
        for person in item.get("people", []):
            persons[person["id"]] = person
    return library, items, persons


LIBRARY, ITEMS, PERSONS = load_library()
USERS = {user["id"]: user for user in LIBRARY["users"]}
TOKENS = {}          # token -> user id
USER_DATA = {}       # (user id, item id) -> {"played", "favorite", "position", "last"}
DELETED = set()
SESSIONS = {}        # play session id -> item id
REFRESHED = {}       # item id -> refresh count
SELF = ""            # this server's address, set once it listens
CLOSED = socket.socket()  # bound to a loopback port and never listening: nothing answers there
REQUEST_LOG = None   # file each request line is appended to (--log)


# ---- files ----

def file_path(relative):
    return os.path.join(HERE, relative)


def tag(relative):
    with open(file_path(relative), "rb") as fh:
        return hashlib.sha1(fh.read()).hexdigest()[:12]


def png_size(relative):
    with open(file_path(relative), "rb") as fh:
        head = fh.read(24)
    return struct.unpack(">II", head[16:24])


def mp4_info(relative):
    """Duration in seconds and (handler, codec, width, height, language, title) per track, read from
    the MP4 boxes."""
    with open(file_path(relative), "rb") as fh:
        data = fh.read()

    def boxes(start, end):
        at = start
        while at + 8 <= end:
            size, kind = struct.unpack(">I4s", data[at:at + 8])
            header = 8
            if size == 1:
                size = struct.unpack(">Q", data[at + 8:at + 16])[0]
                header = 16
            elif size == 0:
                size = end - at
            yield kind.decode("latin-1"), at + header, at + size
            at += size

    def child(span, name):
        return next(((s, e) for kind, s, e in boxes(*span) if kind == name), None)

    moov = child((0, len(data)), "moov")
    mvhd = child(moov, "mvhd")
    if data[mvhd[0]] == 1:
        scale, duration = struct.unpack(">IQ", data[mvhd[0] + 20:mvhd[0] + 32])
    else:
        scale, duration = struct.unpack(">II", data[mvhd[0] + 12:mvhd[0] + 20])
    tracks = []
    for kind, s, e in boxes(*moov):
        if kind != "trak":
            continue
        tkhd = child((s, e), "tkhd")
        width, height = struct.unpack(">II", data[tkhd[1] - 8:tkhd[1]])
        mdia = child((s, e), "mdia")
        hdlr = child(mdia, "hdlr")
        stsd = child(child(child(mdia, "minf"), "stbl"), "stsd")
        mdhd = child(mdia, "mdhd")
        packed = struct.unpack(">H", data[mdhd[0] + (32 if data[mdhd[0]] == 1 else 20):][:2])[0]
        language = "".join(chr((packed >> shift & 31) + 0x60) for shift in (10, 5, 0))
        udta = child((s, e), "udta")
        name = udta and child(udta, "name")
        tracks.append((data[hdlr[0] + 8:hdlr[0] + 12].decode("latin-1"),
                       data[stsd[0] + 12:stsd[0] + 16].decode("latin-1"), width >> 16, height >> 16,
                       language, data[name[0]:name[1]].decode("utf-8").rstrip("\0") if name else ""))
    return duration / scale, tracks


CODECS = {"avc1": "h264", "hev1": "hevc", "hvc1": "hevc", "mp4a": "aac"}
SUBTITLE_TYPES = {"srt": "application/x-subrip", "ass": "text/x-ssa"}


def media_source(item):
    relative = item["file"]
    seconds, tracks = mp4_info(relative)
    size = os.path.getsize(file_path(relative))
    streams = []
    for handler, codec, width, height, language, title in tracks:
        stream = {"Index": len(streams), "Codec": CODECS.get(codec, codec), "IsExternal": False}
        if language != "und":
            stream["Language"] = language
        if handler == "vide":
            stream.update(Type="Video", Width=width, Height=height, VideoRange="SDR", DisplayTitle=f"{height}p")
        elif handler == "soun":
            stream.update(Type="Audio", IsDefault=not any(s["Type"] == "Audio" for s in streams), DisplayTitle=title or "AAC")
        else:
            continue
        streams.append(stream)
    stem = os.path.splitext(relative)[0]
    folder = os.path.dirname(file_path(relative))
    for name in sorted(os.listdir(folder)):
        match = re.fullmatch(re.escape(os.path.basename(stem)) + r"\.(\w+)\.(srt|ass)", name)
        if match:
            streams.append({"Index": len(streams), "Type": "Subtitle", "Codec": match.group(2), "IsExternal": True,
                            "Language": match.group(1), "DisplayTitle": match.group(1),
                            "File": os.path.join(os.path.dirname(relative), name)})
    audio = [s["Index"] for s in streams if s["Type"] == "Audio"]
    return {
        "Id": "src-" + item["id"], "Name": os.path.basename(stem),
        "Path": f"{SELF}strm/{item['id']}.strm" if item.get("strm") else "/library/" + relative,
        "Container": os.path.splitext(relative)[1].lstrip("."), "Size": size,
        "Bitrate": int(size * 8 / seconds) if seconds else 0, "RunTimeTicks": int(seconds * TICKS),
        "SupportsDirectPlay": True, "SupportsDirectStream": True,
        "MediaStreams": [{k: v for k, v in s.items() if k != "File"} for s in streams],
        "DefaultAudioStreamIndex": audio[0] if audio else -1, "_streams": streams,
    }


def strm_text(item):
    """What an item's .strm holds: the address of this server's copy of its file, or of a closed port."""
    if item["strm"] == "closed":
        return f"http://127.0.0.1:{CLOSED.getsockname()[1]}/{os.path.basename(item['file'])}\n"
    return f"{SELF}files/{item['file']}\n"


def public(source):
    return {k: v for k, v in source.items() if not k.startswith("_")}


# ---- library ----

def deleted(item):
    while item is not None:
        if item["id"] in DELETED:
            return True
        item = ITEMS.get(item.get("parent"))
    return False


def live(items):
    return [item for item in items if not deleted(item)]


def children(parent_id):
    return live(item for item in ITEMS.values() if item.get("parent") == parent_id)


def descendants(parent_id):
    found = []
    for item in children(parent_id):
        found.append(item)
        found.extend(descendants(item["id"]))
    return found


def ancestor(item, kind):
    item = ITEMS.get(item.get("parent"))
    while item is not None and item["type"] != kind:
        item = ITEMS.get(item.get("parent"))
    return item


def runtime(item):
    return int(mp4_info(item["file"])[0] * TICKS) if item.get("file") else 0


def user_data(user_id, item):
    state = USER_DATA.get((user_id, item["id"]), {})
    data = {"Played": state.get("played", False), "IsFavorite": state.get("favorite", False),
            "PlaybackPositionTicks": state.get("position", 0)}
    if state.get("last"):
        data["LastPlayedDate"] = state["last"]
    return data


def dto(item, user_id):
    out = {"Id": item["id"], "Name": item["name"], "Type": item["type"], "ServerId": LIBRARY["serverId"],
           "IsFolder": item["type"] in FOLDERS, "Overview": item.get("overview", ""), "Genres": item.get("genres", []),
           "DateCreated": item.get("added", ""), "UserData": user_data(user_id, item)}
    for key, field in (("year", "ProductionYear"), ("rating", "CommunityRating"), ("rating_label", "OfficialRating"),
                       ("collectionType", "CollectionType"), ("index", "IndexNumber")):
        if key in item:
            out[field] = item[key]
    images = item.get("images", {})
    out["ImageTags"] = {kind: tag(path) for kind, path in images.items() if kind != "Backdrop"}
    out["BackdropImageTags"] = [tag(path) for path in images.get("Backdrop", [])]
    if "Primary" in images:
        width, height = png_size(images["Primary"])
        out["PrimaryImageAspectRatio"] = width / height
    series = ancestor(item, "Series")
    season = ancestor(item, "Season")
    if series:
        out.update(SeriesId=series["id"], SeriesName=series["name"])
        if "Primary" in series.get("images", {}):
            out["SeriesPrimaryImageTag"] = tag(series["images"]["Primary"])
    if season:
        out.update(SeasonId=season["id"], ParentIndexNumber=season["index"])
    if not out["BackdropImageTags"]:
        holder = ITEMS.get(item.get("parent"))
        while holder is not None and not holder.get("images", {}).get("Backdrop"):
            holder = ITEMS.get(holder.get("parent"))
        if holder is not None and holder["type"] != "CollectionFolder":
            out["ParentBackdropItemId"] = holder["id"]
            out["ParentBackdropImageTags"] = [tag(path) for path in holder["images"]["Backdrop"]]
    if item["type"] != "CollectionFolder":
        out["CanDelete"] = USERS[user_id].get("admin", False)
    if item.get("file"):
        source = media_source(item)
        out.update(RunTimeTicks=source["RunTimeTicks"], Path=source["Path"], MediaSources=[public(source)],
                   MediaStreams=public(source)["MediaStreams"])
    out["People"] = [{"Id": p["id"], "Name": p["name"], "Role": p.get("role", ""), "Type": p.get("type", "Actor"),
                      **({"PrimaryImageTag": tag(p["image"])} if p.get("image") else {})} for p in item.get("people", [])]
    out["Chapters"] = [{"Name": c["name"], "StartPositionTicks": int(c["start"] * TICKS),
                        **({"MarkerType": c["marker"]} if c.get("marker") else {})} for c in item.get("chapters", [])]
    return out


def person_dto(person):
    out = {"Id": person["id"], "Name": person["name"], "Type": "Person", "ServerId": LIBRARY["serverId"],
           "IsFolder": False, "Overview": "", "ImageTags": {}}
    if person.get("image"):
        out["ImageTags"]["Primary"] = tag(person["image"])
        width, height = png_size(person["image"])
        out["PrimaryImageAspectRatio"] = width / height
    return out


SORT_KEYS = {
    "SortName": lambda item, user: item["name"].lower(),
    "DateCreated": lambda item, user: item.get("added", ""),
    "CommunityRating": lambda item, user: item.get("rating", 0),
    "ProductionYear": lambda item, user: item.get("year", 0),
    "Runtime": lambda item, user: runtime(item),
    "DatePlayed": lambda item, user: USER_DATA.get((user, item["id"]), {}).get("last", ""),
}


def ordered(items, query, user_id):
    names = [name for name in query.get("SortBy", "SortName").split(",") if name]
    if "Random" in names:
        items = list(items)
        random.shuffle(items)
        return items
    for name in names:
        if name not in SORT_KEYS:
            raise HttpError(400, f"unknown sort {name}")
    return sorted(items, key=lambda item: tuple(SORT_KEYS[name](item, user_id) for name in names),
                  reverse=query.get("SortOrder") == "Descending")


def page(items, query, user_id):
    start = int(query.get("StartIndex", 0))
    limit = int(query.get("Limit", len(items) or 1))
    return {"Items": [dto(item, user_id) for item in items[start:start + limit]], "TotalRecordCount": len(items)}


def under(parent_id):
    return descendants(parent_id) if parent_id else live(i for i in ITEMS.values() if i["type"] != "CollectionFolder")


def episodes_of(series_id, season_id=None):
    seasons = [s for s in children(series_id) if s["type"] == "Season" and (season_id is None or s["id"] == season_id)]
    return [e for s in sorted(seasons, key=lambda s: s["index"])
            for e in sorted(children(s["id"]), key=lambda e: e["index"])]


def list_items(query, user_id):
    parent = query.get("ParentId", "")
    if query.get("Recursive") == "true":
        items = under(parent)
    else:
        items = children(parent) if parent else live(i for i in ITEMS.values() if i["type"] == "CollectionFolder")
    if query.get("IncludeItemTypes"):
        items = [i for i in items if i["type"] in query["IncludeItemTypes"].split(",")]
    if query.get("IsFolder") == "true":
        items = [i for i in items if i["type"] in FOLDERS]
    if "IsFavorite" in query.get("Filters", "").split(","):
        items = [i for i in items if user_data(user_id, i)["IsFavorite"]]
    if query.get("SearchTerm"):
        items = [i for i in items if query["SearchTerm"].lower() in i["name"].lower()]
    if query.get("PersonIds"):
        wanted = set(query["PersonIds"].split(","))
        items = [i for i in items if wanted & {p["id"] for p in i.get("people", [])}]
    return page(ordered(items, query, user_id), query, user_id)


def resume(query, user_id):
    items = [i for i in under(query.get("ParentId", "")) if i["type"] in PLAYABLE
             and user_data(user_id, i)["PlaybackPositionTicks"] > 0 and not user_data(user_id, i)["Played"]]
    return page(ordered(items, {"SortBy": "DatePlayed", "SortOrder": "Descending"}, user_id), query, user_id)


def next_up(query, user_id):
    found = []
    for series in live(i for i in ITEMS.values() if i["type"] == "Series"):
        episodes = episodes_of(series["id"])
        played = [n for n, e in enumerate(episodes) if user_data(user_id, e)["Played"]]
        if played:
            following = [e for e in episodes[played[-1] + 1:] if not user_data(user_id, e)["Played"]]
            found.extend(following[:1])
    return page(found, query, user_id)


def similar(item, query, user_id):
    genres = set(item.get("genres", []))
    items = [i for i in live(ITEMS.values()) if i["id"] != item["id"] and i["type"] == item["type"]
             and genres & set(i.get("genres", []))]
    return page(items, query, user_id)


def report(user_id, event, body):
    item = ITEMS.get(body.get("ItemId"))
    if item is None or deleted(item) or item["type"] not in PLAYABLE:
        raise HttpError(400, "unknown item")
    if body.get("PlaySessionId") and SESSIONS.get(body["PlaySessionId"]) != item["id"]:
        raise HttpError(400, "unknown play session")
    state = USER_DATA.setdefault((user_id, item["id"]), {})
    state["last"] = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")
    position = int(body.get("PositionTicks", 0))
    if event == "Playing":
        return
    total = runtime(item)
    if event == "Stopped" and total and position >= total * 0.9:
        state.update(played=True, position=0)
    else:
        state["position"] = position


# ---- HTTP ----

class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        if REQUEST_LOG:
            with open(REQUEST_LOG, "a", encoding="utf-8") as fh:
                fh.write(format % args + "\n")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def handle_any(self, method):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        if parts and parts[0].lower() == "emby":
            parts = parts[1:]
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
            with LOCK:
                result = self.route(method, parts, query, body)
            if isinstance(result, tuple):
                self.send_file(*result)
            elif isinstance(result, str):
                self.send_bytes(200, result.encode(), "text/plain; charset=utf-8")
            elif result is None:
                self.send_response(204)
                self.send_header("Content-Length", "0")
                self.end_headers()
            else:
                self.send_bytes(200, json.dumps(result, ensure_ascii=False).encode(), "application/json")
        except HttpError as error:
            self.send_bytes(error.status, str(error).encode(), "text/plain")
        except (ValueError, KeyError) as error:
            self.send_bytes(400, f"bad request: {error}".encode(), "text/plain")

    def send_bytes(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, relative, content_type):
        with open(file_path(relative), "rb") as fh:
            data = fh.read()
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if match and (match.group(1) or match.group(2)):
            start = int(match.group(1)) if match.group(1) else len(data) - int(match.group(2))
            end = int(match.group(2)) if match.group(1) and match.group(2) else len(data) - 1
            self.send_response(206)
            self.send_header("Content-Range", f"bytes {start}-{end}/{len(data)}")
            data = data[start:end + 1]
        else:
            self.send_response(200)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        user_id = TOKENS.get(self.headers.get("X-Emby-Token", ""))
        if user_id is None:
            raise HttpError(401, "not signed in")
        return user_id

    def item(self, item_id):
        item = ITEMS.get(item_id)
        if item is None or deleted(item):
            raise HttpError(404, "no such item")
        return item

    def route(self, method, parts, query, body):
        if method == "POST" and parts == ["Users", "AuthenticateByName"]:
            user = next((u for u in USERS.values() if u["name"].lower() == str(body.get("Username", "")).lower()), None)
            if user is None or user["password"] != body.get("Pw"):
                raise HttpError(401, "wrong user name or password")
            token = uuid.uuid4().hex
            TOKENS[token] = user["id"]
            return {"AccessToken": token, "ServerId": LIBRARY["serverId"], "User": {"Id": user["id"], "Name": user["name"]}}
        if method == "GET" and parts[:1] == ["Items"] and len(parts) >= 4 and parts[2] == "Images":
            person = PERSONS.get(parts[1])
            images = {"Primary": person.get("image")} if person else self.item(parts[1]).get("images", {})
            files = images.get(parts[3])
            if isinstance(files, list):
                files = files[int(parts[4]) if len(parts) > 4 else 0]
            if not files:
                raise HttpError(404, "no such image")
            return files, "image/png"
        if method == "GET" and parts[:1] == ["strm"] and len(parts) == 2 and parts[1].endswith(".strm"):
            item = self.item(parts[1][:-len(".strm")])
            if not item.get("strm"):
                raise HttpError(404, "no such .strm")
            return strm_text(item)
        if method == "GET" and parts[:1] == ["files"]:
            relative = "/".join(parts[1:])
            if not any(i.get("strm") == "own" and i["file"] == relative for i in ITEMS.values()):
                raise HttpError(404, "no such file")
            return relative, "video/mp4"
        user_id = self.signed_in()
        if parts[:1] == ["Users"] and parts[1:2] != [user_id]:
            raise HttpError(403, "another user")
        rest = parts[2:]
        if method == "GET" and parts[:1] == ["Users"]:
            if not rest:
                user = USERS[user_id]
                return {"Id": user_id, "Name": user["name"], "Policy": {"IsAdministrator": user.get("admin", False),
                                                                         "EnableContentDeletion": user.get("admin", False)}}
            if rest == ["Views"]:
                return page(live(i for i in ITEMS.values() if i["type"] == "CollectionFolder"), {}, user_id)
            if rest == ["Items"]:
                return list_items(query, user_id)
            if rest == ["Items", "Latest"]:
                items = [i for i in under(query.get("ParentId", "")) if i["type"] in PLAYABLE]
                items = ordered(items, {"SortBy": "DateCreated", "SortOrder": "Descending"}, user_id)
                return [dto(i, user_id) for i in items[:int(query.get("Limit", 16))]]
            if rest == ["Items", "Resume"]:
                return resume(query, user_id)
            if len(rest) == 2 and rest[0] == "Items":
                if rest[1] in PERSONS:
                    return person_dto(PERSONS[rest[1]])
                return dto(self.item(rest[1]), user_id)
        if parts[:1] == ["Users"] and len(rest) == 2 and rest[0] in ("PlayedItems", "FavoriteItems"):
            item = self.item(rest[1])
            state = USER_DATA.setdefault((user_id, item["id"]), {})
            if rest[0] == "PlayedItems":
                state.update(played=method == "POST", position=0 if method == "POST" else state.get("position", 0))
            else:
                state["favorite"] = method == "POST"
            return user_data(user_id, item)
        if method == "GET" and parts == ["Shows", "NextUp"]:
            return next_up(query, user_id)
        if method == "GET" and parts[:1] == ["Shows"] and len(parts) == 3:
            series = self.item(parts[1])
            if parts[2] == "Seasons":
                seasons = sorted((s for s in children(series["id"]) if s["type"] == "Season"), key=lambda s: s["index"])
                return page(seasons, query, user_id)
            if parts[2] == "Episodes":
                return page(episodes_of(series["id"], query.get("SeasonId")), query, user_id)
        if method == "GET" and parts[:1] == ["Persons"] and len(parts) == 2:
            person = next((p for p in PERSONS.values() if p["name"] == parts[1]), None)
            if person is None:
                raise HttpError(404, "no such person")
            return person_dto(person)
        if parts[:1] == ["Items"] and len(parts) >= 2:
            item = self.item(parts[1])
            if method == "DELETE" and len(parts) == 2:
                if not USERS[user_id].get("admin") or item["type"] == "CollectionFolder":
                    raise HttpError(403, "deletion not allowed")
                DELETED.add(item["id"])
                return None
            if method == "GET" and parts[2:] == ["Similar"]:
                return similar(item, query, user_id)
            if method == "POST" and parts[2:] == ["Refresh"]:
                REFRESHED[item["id"]] = REFRESHED.get(item["id"], 0) + 1
                return None
            if method == "POST" and parts[2:] == ["PlaybackInfo"] and item.get("file"):
                source = media_source(item)
                if query.get("MediaSourceId") not in (None, source["Id"]):
                    raise HttpError(400, "no such media source")
                session = uuid.uuid4().hex
                SESSIONS[session] = item["id"]
                return {"MediaSources": [public(source)], "PlaySessionId": session}
        if method == "GET" and parts[:1] == ["Videos"] and len(parts) >= 3:
            item = self.item(parts[1])
            source = media_source(item) if item.get("file") else None
            if source and len(parts) == 3 and parts[2] == "stream." + source["Container"]:
                if query.get("MediaSourceId") not in (None, source["Id"]):
                    raise HttpError(400, "no such media source")
                return item["file"], "video/mp4"
            if source and len(parts) == 6 and parts[2] == source["Id"] and parts[3] == "Subtitles":
                stream = next((s for s in source["_streams"] if str(s["Index"]) == parts[4] and s.get("File")), None)
                if stream and parts[5] == "Stream." + stream["Codec"]:
                    return stream["File"], SUBTITLE_TYPES[stream["Codec"]]
        if method == "POST" and parts[:2] == ["Sessions", "Playing"] and len(parts) <= 3:
            report(user_id, parts[2] if len(parts) == 3 else "Playing", body)
            return None
        raise HttpError(404, "not an endpoint of this stand-in")


def main():
    parser = argparse.ArgumentParser(description="Stand-in Emby-style media server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--log", help="append each request line to this file")
    args = parser.parse_args()
    global SELF, REQUEST_LOG
    REQUEST_LOG = args.log
    CLOSED.bind(("127.0.0.1", 0))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    SELF = f"http://127.0.0.1:{server.server_address[1]}/"
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())

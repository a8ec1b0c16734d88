#!/usr/bin/env python3
"""Stand-in for the cloud sync server (HttpSyncApi). Not the real service.

GET /v1/changes?since=&limit= (items after the cursor, in order, with "more"), POST /v1/push
(each item's baseRev is checked against the stored revision: ok, conflict with the current
item, or rejected) and GET/PUT/DELETE /v1/keyinfo (404 when none, 409 when already set).
A bearer token is checked with the issuer's userinfo endpoint (stubs/oidc_issuer.py); data is
kept per user (the token's sub) in memory.

    python3 stubs/sync_server.py --port N --issuer http://127.0.0.1:M

Port 0 takes a free port; the first line printed is the port.
"""
import argparse, json, threading, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

users = {}  # sub -> {"seq": last sequence number, "items": {"type:id": item}, "keyinfo": dict}
lock = threading.Lock()


def store(user, item):
    user["seq"] += 1
    item["seq"] = user["seq"]
    user["items"][item["type"] + ":" + item["id"]] = item
    return item


class Sync(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def sub(self):
        req = urllib.request.Request(args.issuer + "/userinfo",
                                     headers={"Authorization": self.headers.get("Authorization", "")})
        try:
            with urllib.request.urlopen(req) as r:
                return json.load(r)["sub"]
        except OSError:
            return None

    def handle_call(self, method):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        sub = self.sub()
        if sub is None:
            return self.reply(401, {"error": "invalid token"})
        with lock:
            user = users.setdefault(sub, {"seq": 0, "items": {}, "keyinfo": None})
            route = (method, url.path)
            if route == ("GET", "/v1/changes"):
                q = {k: int(v[0]) for k, v in parse_qs(url.query).items()}
                since, limit = q.get("since", 0), q.get("limit", 500)
                newer = sorted((i for i in user["items"].values() if i["seq"] > since), key=lambda i: i["seq"])
                page = newer[:limit]
                return self.reply(200, {"items": page, "cursor": page[-1]["seq"] if page else since,
                                        "more": len(newer) > limit})
            if route == ("POST", "/v1/push"):
                push, results = json.loads(body), []
                for p in push["items"]:
                    cur = user["items"].get(p["type"] + ":" + p["id"])
                    rev, base = cur["rev"] if cur else 0, p["baseRev"]
                    result = {"type": p["type"], "id": p["id"]}
                    if base > rev or (p.get("data") is None and not p.get("deleted")):
                        result.update(status="rejected", reason="unknown revision" if base > rev else "no data")
                    elif base < rev:
                        result.update(status="conflict", current=cur)
                    else:
                        deleted = bool(p.get("deleted"))
                        item = store(user, {"type": p["type"], "id": p["id"], "rev": rev + 1,
                                            "data": None if deleted else p["data"], "enc": p.get("enc", False),
                                            "deleted": deleted, "updatedAt": p["updatedAt"],
                                            "deviceId": push["deviceId"]})
                        result.update(status="ok", rev=item["rev"], seq=item["seq"])
                    results.append(result)
                return self.reply(200, {"results": results})
            if url.path == "/v1/keyinfo":
                if method == "GET":
                    return self.reply(200, user["keyinfo"]) if user["keyinfo"] else self.reply(404, {"error": "no key"})
                if method == "PUT":
                    if user["keyinfo"]:
                        return self.reply(409, {"error": "key already set"})
                    user["keyinfo"] = json.loads(body)
                    return self.reply(200, {})
                if method == "DELETE":
                    # Values sealed under the old key can no longer be opened: the server drops them.
                    user["keyinfo"] = None
                    for cur in list(user["items"].values()):
                        if cur["enc"] and not cur["deleted"]:
                            store(user, dict(cur, rev=cur["rev"] + 1, data=None, deleted=True, deviceId="server"))
                    return self.reply(200, {})
            self.reply(404, {"error": "not found"})

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")

    def do_DELETE(self):
        self.handle_call("DELETE")


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=0)
parser.add_argument("--issuer", required=True)
args = parser.parse_args()
server = ThreadingHTTPServer(("127.0.0.1", args.port), Sync)
print(server.server_address[1], flush=True)
server.serve_forever()

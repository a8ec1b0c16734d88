#!/usr/bin/env python3
"""Stand-in for an IKEA Dirigera hub on the local network (not the real hub or its API).

Pairing: POST /pair answers 403 until POST /press (the hub's action button) within the last
minute, then a new token. With "Authorization: Bearer <token>": GET /devices lists the devices,
PUT /devices/<id> {on, brightness, warm} switches one. GET /state shows the devices to a test.
  python3 stubs/dirigera_hub.py --port N --light lamp1=Bedroom --plug plug1=Speaker
"""
import argparse, json, secrets, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices, tokens, pressed = {}, set(), [0.0]


class Hub(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        return self.headers.get("Authorization", "").removeprefix("Bearer ") in tokens

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def do_POST(self):
        self.body()
        if self.path == "/press":
            pressed[0] = time.time()
            return self.reply(204)
        if self.path == "/pair":
            if time.time() - pressed[0] > 60:
                return self.reply(403, {"error": "press the action button"})
            pressed[0] = 0.0
            token = secrets.token_hex(16)
            tokens.add(token)
            return self.reply(200, {"token": token})
        self.reply(404)

    def do_GET(self):
        if self.path == "/state":
            return self.reply(200, list(devices.values()))
        if self.path != "/devices":
            return self.reply(404)
        if not self.authorized():
            return self.reply(401)
        self.reply(200, list(devices.values()))

    def do_PUT(self):
        change = self.body()
        device = devices.get(self.path.removeprefix("/devices/"))
        if not self.authorized():
            return self.reply(401)
        if device is None:
            return self.reply(404)
        device.update({k: change[k] for k in ("on", "brightness", "warm") if k in change})
        self.reply(200, device)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--light", action="append", default=[], help="id=name")
    ap.add_argument("--plug", action="append", default=[], help="id=name")
    args = ap.parse_args()
    for kind, specs in (("light", args.light), ("outlet", args.plug)):
        for spec in specs:
            id, name = spec.split("=", 1)
            devices[id] = {"id": id, "name": name, "type": kind, "on": False, "brightness": 100, "warm": False}
    ThreadingHTTPServer(("127.0.0.1", args.port), Hub).serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the user's own webhook target (a home automation system): records every POST
with its X-Webhook-Secret header; GET /posts lists them.
  python3 stubs/webhook_receiver.py --port N
"""
import argparse, json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

posts = []


class Receiver(BaseHTTPRequestHandler):
    def reply(self, body):
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        posts.append({"path": self.path, "secret": self.headers.get("X-Webhook-Secret"), "body": json.loads(body or b"null")})
        self.reply({"ok": True})

    def do_GET(self):
        self.reply(posts)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, required=True)
    ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Receiver).serve_forever()

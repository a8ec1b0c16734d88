#!/usr/bin/env python3
"""Stand-in for the release server, not the real service: GET /wakever.json is the release feed of
the build given with --version-code, GET /app.apk serves the file given with --apk.

python3 stubs/update_server.py --port N --version-code 2 --apk path/to/app.apk
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument('--port', type=int, default=8095)
parser.add_argument('--version-code', type=int, required=True)
parser.add_argument('--apk', required=True)
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == '/wakever.json':
            body = json.dumps({'versionCode': args.version_code, 'versionName': str(args.version_code),
                               'url': 'app.apk', 'size': os.path.getsize(args.apk)}).encode()
        elif self.path == '/app.apk':
            with open(args.apk, 'rb') as f:
                body = f.read()
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
print(server.server_port, flush=True)  # the port, for --port 0
server.serve_forever()

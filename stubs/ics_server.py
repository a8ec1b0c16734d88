#!/usr/bin/env python3
"""Stand-in for an ICS calendar feed server (a calendar service's published .ics links).

A plain stand-in, not the real service: serves the files of a folder over HTTP on 127.0.0.1,
read afresh on each request.

    python3 stubs/ics_server.py --port 8095 --dir FOLDER
"""
import argparse
import functools
import http.server

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, required=True)
parser.add_argument("--dir", required=True)
args = parser.parse_args()
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.dir)
http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler).serve_forever()

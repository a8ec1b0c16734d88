#!/usr/bin/env python3
"""Stand-in for Spotify's accounts server (sign-in with PKCE, tokens) and Web API player, for one
account with a phone and a speaker; not the real service.  python3 stubs/spotify.py --port N
"""
import argparse
import base64
import hashlib
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

parser = argparse.ArgumentParser()
parser.add_argument('--port', type=int, default=8096)
args = parser.parse_args()

lock = threading.Lock()
codes = {}  # code -> (client_id, redirect_uri, challenge)
access = {}  # access token -> expiry (epoch s)
refresh = {}  # refresh token -> client_id
devices = {'phone-1': {'name': 'This phone', 'type': 'Smartphone', 'volume_percent': 60},
           'speaker-1': {'name': 'Kitchen speaker', 'type': 'Speaker', 'volume_percent': 60}}
playlists = {'37wakeUpMix': 'Wake-up mix'}
player = {'device': None, 'uri': None, 'playing': False, 'since': 0.0, 'progress': 0, 'shuffle': False}


def progress():
    return player['progress'] + (int((time.time() - player['since']) * 1000) if player['playing'] else 0)


def tokens(client_id, old=None):
    tok = secrets.token_urlsafe(24)
    access[tok] = time.time() + 3600
    out = {'access_token': tok, 'expires_in': 3600}
    if old is None:
        old = secrets.token_urlsafe(24)
        refresh[old] = client_id
        out['refresh_token'] = old
    return out


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj=None, headers=()):
        body = json.dumps(obj).encode() if obj is not None else b''
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        if obj is not None:
            self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def parts(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        n = int(self.headers.get('Content-Length') or 0)
        return u.path, q, self.rfile.read(n).decode() if n else ''

    def do_GET(self):
        path, q, _ = self.parts()
        with lock:
            if path == '/authorize':
                return self.authorize(q)
            if not self.authorized():
                return
            if path == '/v1/me/player/devices':
                return self.reply(200, {'devices': [dict(d, id=i) for i, d in devices.items()]})
            if path == '/v1/me/player':
                if player['device'] is None:
                    return self.reply(204)
                d = player['device']
                return self.reply(200, {
                    'device': dict(devices[d], id=d), 'is_playing': player['playing'],
                    'progress_ms': progress(), 'shuffle_state': player['shuffle'],
                    'context': {'uri': player['uri']}})
            i = path.removeprefix('/v1/playlists/')
            if i not in playlists:
                return self.reply(404, {'error': {'status': 404}})
            return self.reply(200, {'id': i, 'name': playlists[i]})

    def authorize(self, q):
        if q.get('response_type') != 'code' or q.get('code_challenge_method') != 'S256' \
                or not all(q.get(k) for k in ('client_id', 'redirect_uri', 'code_challenge')):
            return self.reply(400, {'error': 'invalid_request'})
        code = secrets.token_urlsafe(16)
        codes[code] = (q['client_id'], q['redirect_uri'], q['code_challenge'])
        target = q['redirect_uri'] + '?' + urlencode({'code': code, 'state': q.get('state', '')})
        self.reply(302, headers=[('Location', target)])

    def do_POST(self):
        path, _, body = self.parts()
        form = {k: v[0] for k, v in parse_qs(body).items()}
        with lock:
            if path != '/api/token':
                return self.reply(404)
            if form.get('grant_type') == 'authorization_code':
                client, redirect, challenge = codes.pop(form.get('code'), (None, None, None))
                verifier = form.get('code_verifier', '').encode()
                computed = base64.urlsafe_b64encode(hashlib.sha256(verifier).digest()).rstrip(b'=').decode()
                if client is None or client != form.get('client_id') or redirect != form.get('redirect_uri') \
                        or computed != challenge:
                    return self.reply(400, {'error': 'invalid_grant'})
                return self.reply(200, tokens(client))
            if form.get('grant_type') == 'refresh_token':
                old = form.get('refresh_token')
                if refresh.get(old) is None or refresh[old] != form.get('client_id'):
                    return self.reply(400, {'error': 'invalid_grant'})
                return self.reply(200, tokens(refresh[old], old))
            return self.reply(400, {'error': 'unsupported_grant_type'})

    def do_PUT(self):
        path, q, body = self.parts()
        with lock:
            if not self.authorized():
                return
            d = q.get('device_id') or player['device']
            if d not in devices:
                return self.reply(404, {'error': {'status': 404}})
            if path == '/v1/me/player/play':
                b = json.loads(body or '{}')
                player.update(device=d, uri=b.get('context_uri') or (b.get('uris') or [player['uri']])[0],
                              playing=True, since=time.time(), progress=0)
            elif path == '/v1/me/player/pause':
                player.update(progress=progress(), playing=False)
            elif path == '/v1/me/player/volume':
                devices[d]['volume_percent'] = max(0, min(100, int(q['volume_percent'])))
            elif path == '/v1/me/player/shuffle':
                player['shuffle'] = q.get('state') == 'true'
            else:
                return self.reply(404)
            self.reply(204)

    def authorized(self):
        tok = self.headers.get('Authorization', '').removeprefix('Bearer ')
        if access.get(tok, 0) > time.time():
            return True
        self.reply(401, {'error': {'status': 401}})
        return False


ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()

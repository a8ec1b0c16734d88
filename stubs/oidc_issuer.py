#!/usr/bin/env python3
"""Stand-in for the OIDC issuer cloud sign-in uses (CloudAuth, AppAuth). Not the real service.

Discovery, an authorization endpoint that approves every request at once as --user (no login
page: it redirects back with a code), a token endpoint (authorization code with PKCE, refresh)
issuing opaque access tokens and an unsigned id token (JWT) with sub and preferred_username,
userinfo (how the sync stand-in checks a token) and revocation. State is kept in memory.

    python3 stubs/oidc_issuer.py --port N [--user NAME] [--client-id ID]

Port 0 takes a free port; the first line printed is the port.
"""
import argparse, base64, hashlib, json, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

codes, access, refresh = {}, {}, {}  # code -> request; token -> (claims, expiry); token -> claims
lock = threading.Lock()


def b64(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


class Issuer(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def form(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def issue(self, claims, nonce=None, refresh_token=None):
        token, now = secrets.token_urlsafe(24), int(time.time())
        access[token] = (claims, now + 3600)
        refresh_token = refresh_token or secrets.token_urlsafe(24)
        refresh[refresh_token] = claims
        id_claims = dict(claims, iss=BASE, aud=args.client_id, iat=now, exp=now + 3600)
        if nonce:
            id_claims["nonce"] = nonce
        id_token = b64(b'{"alg":"none","typ":"JWT"}') + "." + b64(json.dumps(id_claims).encode()) + "."
        return {"access_token": token, "token_type": "Bearer", "expires_in": 3600,
                "refresh_token": refresh_token, "id_token": id_token}

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/.well-known/openid-configuration":
            return self.reply(200, {
                "issuer": BASE, "authorization_endpoint": BASE + "/authorize",
                "token_endpoint": BASE + "/token", "userinfo_endpoint": BASE + "/userinfo",
                "revocation_endpoint": BASE + "/revoke", "jwks_uri": BASE + "/jwks",
                "response_types_supported": ["code"], "subject_types_supported": ["public"],
                "id_token_signing_alg_values_supported": ["none"],
                "code_challenge_methods_supported": ["S256"]})
        if url.path == "/jwks":  # unsigned id tokens: no keys
            return self.reply(200, {"keys": []})
        if url.path == "/authorize":
            if q.get("client_id") != args.client_id or q.get("response_type") != "code":
                return self.reply(400, {"error": "unauthorized_client"})
            code = secrets.token_urlsafe(16)
            with lock:
                codes[code] = q
            back = {"code": code, **({"state": q["state"]} if "state" in q else {})}
            return self.reply(302, None, [("Location", q["redirect_uri"] + "?" + urlencode(back))])
        if url.path == "/userinfo":
            token = self.headers.get("Authorization", "").removeprefix("Bearer ")
            with lock:
                claims, expiry = access.get(token, (None, 0))
            if claims is None or expiry < time.time():
                return self.reply(401, {"error": "invalid_token"})
            return self.reply(200, claims)
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        form, path = self.form(), urlsplit(self.path).path
        with lock:
            if path == "/revoke":
                access.pop(form.get("token"), None)
                refresh.pop(form.get("token"), None)
                return self.reply(200, {})
            if path != "/token":
                return self.reply(404, {"error": "not found"})
            if form.get("client_id") != args.client_id:
                return self.reply(401, {"error": "invalid_client"})
            claims = {"sub": "u-" + args.user, "preferred_username": args.user}
            if form.get("grant_type") == "authorization_code":
                req = codes.pop(form.get("code"), None)
                verifier = form.get("code_verifier", "")
                if (req is None or req["redirect_uri"] != form.get("redirect_uri") or
                        req.get("code_challenge") != b64(hashlib.sha256(verifier.encode()).digest())):
                    return self.reply(400, {"error": "invalid_grant"})
                return self.reply(200, self.issue(claims, req.get("nonce")))
            if form.get("grant_type") == "refresh_token" and form.get("refresh_token") in refresh:
                token = form["refresh_token"]
                return self.reply(200, self.issue(refresh[token], refresh_token=token))
            return self.reply(400, {"error": "invalid_grant"})


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=0)
parser.add_argument("--user", default="alice")
parser.add_argument("--client-id", default="YOUR_OIDC_CLIENT_ID")
args = parser.parse_args()
server = ThreadingHTTPServer(("127.0.0.1", args.port), Issuer)
BASE = "http://127.0.0.1:%d" % server.server_address[1]
print(server.server_address[1], flush=True)
server.serve_forever()

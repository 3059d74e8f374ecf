#!/usr/bin/env python3
"""STAND-IN for the product maker's servers, as one small local HTTP server (python3 stdlib only).

The program reaches the maker's servers (the hidden premium/domain base URL, the device-registration
backend and the update feed) through ONE setting: JVM system property `incy.maker.url` (fallback env
`INCY_MAKER_URL`), e.g. http://127.0.0.1:18480. The paths after the host are the ones the code uses.
Written from the callers in this repository; it knows nothing of the real services:

  Premium config (data/subscription/SubscriptionRepository.fetchConfig)
    GET  /api/subscription/config?h=<sha256(host)>[&hwid=..]
         -> {"success":true,"isPremium":false,...}   ALWAYS "not premium": the premium check stays in force.
  Domain resolver (data/subscription/DomainResolver, via SubscriptionRepository.fetchOnIo)
    GET  /api/subscription/domain?d=<domain>&state=..  -> {"success":false,"error":"domain not known"}: it knows
         no provider's domains, so it confirms none (callers keep their domain / ignore a new-domain header).
  Device registration backend (service/AnonymousSessionCall, SessionVerify, PremiumManager)
    POST  /v1/account/sessions/anonymous              -> {"userId","secret"} + Set-Cookie a_session_appwrite-project-id
    GET   /v1/account                                  -> {"$id"} for a known session cookie, else 401
    POST  /v1/functions/register-device/executions     -> {"responseStatusCode":200,"responseBody":...}; stores a device document
    GET   /v1/databases/incy/collections/devices/documents?queries=[..]   -> {"total","documents"} (hwid_hash filter)
    GET   /v1/databases/incy/collections/devices/documents/<id>           -> the document, or 404
    PATCH /v1/databases/incy/collections/devices/documents/<id>           -> {"data":{..}} merged, null removes a field
  Update feed (service/AppUpdateChecker)
    GET  /desktop/RELEASE.json -> {"desktop":{"version","name","linux":{..},"windows":{..},"macos":{..}}}
         The version is --release-version V (default 0.0.0: nothing newer), or the first line of
         --release-file PATH, read on every request, so a newer version can be offered by hand.
    GET  /desktop/download/<name> -> a short text page (there is no build to download).

State (sessions, device documents) lives in memory only.
Usage: python3 stubs/maker_server.py [PORT] [--release-version V] [--release-file PATH]   (binds 127.0.0.1, default port 18480)
"""
import hashlib
import json
import secrets
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

COOKIE = "a_session_appwrite-project-id"
DOCS_PATH = "/v1/databases/incy/collections/devices/documents"

lock = threading.Lock()
sessions = {}   # secret -> user id
documents = {}  # document id -> document
release = {"version": "0.0.0", "file": None}


def sha256_hex(text):
    return hashlib.sha256(text.encode("utf-8")).hexdigest()


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds")


def release_version():
    if release["file"]:
        try:
            with open(release["file"], encoding="utf-8") as f:
                return f.readline().strip() or release["version"]
        except OSError:
            pass
    return release["version"]


class Handler(BaseHTTPRequestHandler):
    server_version = "incy-maker-standin/1"

    def reply(self, code, body, headers=()):
        data = body.encode("utf-8") if isinstance(body, str) else json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if isinstance(body, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def session_user(self):
        """User id of the session cookie, or None."""
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name in (COOKIE, COOKIE + "_legacy"):
                with lock:
                    return sessions.get(value)
        return None

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path
        if path == "/api/subscription/config":
            if not query.get("h"):
                return self.reply(400, {"success": False, "error": "missing h"})
            return self.reply(200, {"success": True, "domain": "", "isPremium": False,
                                    "deviceLimitExceeded": False, "settings": {}})
        if path == "/api/subscription/domain":
            # The stand-in knows no provider's moved domain, so it confirms none (the check stays
            # in force): lookups fall back to the domain they had, new-domain headers are not followed.
            if not query.get("d"):
                return self.reply(400, {"success": False, "error": "missing d"})
            return self.reply(200, {"success": False, "error": "domain not known"})
        if path == "/desktop/RELEASE.json":
            version = release_version()
            base = "http://%s/desktop/download/incy-%s" % (self.headers.get("Host", "127.0.0.1"), version)
            keys = [a + "_" + d for a in ("x64", "arm64") for d in ("deb", "rpm", "arch", "portable")]
            return self.reply(200, {"desktop": {
                "version": version,
                "name": "INCY Desktop %s" % version,
                "linux": {k: "%s-linux-%s" % (base, k) for k in keys},
                "windows": {k: "%s-windows-%s" % (base, k) for k in ("x64", "arm64")},
                "macos": {k: "%s-macos-%s" % (base, k) for k in ("arm64", "intel")},
            }})
        if path.startswith("/desktop/download/"):
            return self.reply(200, "Local stand-in update feed: there is no build to download.\n")
        if path == "/v1/account":
            user = self.session_user()
            if user is None:
                return self.reply(401, {"message": "User (role: guests) missing scope (account)", "code": 401})
            return self.reply(200, {"$id": user, "name": "", "status": True})
        if path == DOCS_PATH:
            if self.session_user() is None:
                return self.reply(401, {"message": "unauthorized", "code": 401})
            wanted = None
            try:
                for q in json.loads((query.get("queries") or ["[]"])[0]):
                    if q.get("method") == "equal" and q.get("attribute") == "hwid_hash":
                        wanted = set(q.get("values") or [])
            except ValueError:
                return self.reply(400, {"message": "invalid queries", "code": 400})
            with lock:
                docs = [d for d in documents.values() if wanted is None or d.get("hwid_hash") in wanted]
            docs.sort(key=lambda d: d["$updatedAt"], reverse=True)
            return self.reply(200, {"total": len(docs), "documents": docs[:1]})
        if path.startswith(DOCS_PATH + "/"):
            if self.session_user() is None:
                return self.reply(401, {"message": "unauthorized", "code": 401})
            with lock:
                doc = documents.get(path[len(DOCS_PATH) + 1:])
            if doc is None:
                return self.reply(404, {"message": "Document with the requested ID could not be found.", "code": 404})
            return self.reply(200, doc)
        return self.reply(404, {"message": "not found", "code": 404})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/v1/account/sessions/anonymous":
            self.body_json()
            user, secret = secrets.token_hex(10), secrets.token_hex(32)
            with lock:
                sessions[secret] = user
            return self.reply(201, {"$id": secrets.token_hex(10), "userId": user, "secret": secret},
                              [("Set-Cookie", "%s=%s; path=/; httponly" % (COOKIE, secret))])
        if path == "/v1/functions/register-device/executions":
            if self.session_user() is None:
                return self.reply(401, {"message": "unauthorized", "code": 401})
            wrapper = self.body_json()
            try:
                payload = json.loads(wrapper.get("body") or "{}")
                hwid, domain_hash = payload["hwid"], payload["subscriptionDomainHash"]
            except (AttributeError, ValueError, KeyError, TypeError):
                return self.reply(201, {"status": "completed", "responseStatusCode": 400,
                                        "responseBody": json.dumps({"success": False, "error": "hwid and subscriptionDomainHash required"})})
            hwid_hash = sha256_hex(hwid)
            # Same id formula as PremiumManager.deriveDocumentId.
            doc_id = sha256_hex(hwid_hash + ":" + domain_hash)[:32]
            with lock:
                doc = documents.setdefault(doc_id, {"$id": doc_id, "hwid_hash": hwid_hash,
                                                    "subscriptionDomainHash": domain_hash,
                                                    "subscriptionNeedsSync": False, "subscriptionFields": ""})
                for key in ("platform", "appVersion", "osVersion", "locale", "deviceModel"):
                    if key in payload:
                        doc[key] = payload[key]
                doc["$updatedAt"] = doc["lastActive"] = now_iso()
            return self.reply(201, {"$id": secrets.token_hex(10), "status": "completed", "responseStatusCode": 200,
                                    "responseBody": json.dumps({"success": True, "documentId": doc_id})})
        return self.reply(404, {"message": "not found", "code": 404})

    def do_PATCH(self):
        path = urlsplit(self.path).path
        if not path.startswith(DOCS_PATH + "/"):
            return self.reply(404, {"message": "not found", "code": 404})
        if self.session_user() is None:
            return self.reply(401, {"message": "unauthorized", "code": 401})
        update = self.body_json()
        with lock:
            doc = documents.get(path[len(DOCS_PATH) + 1:])
            if doc is None:
                return self.reply(404, {"message": "Document with the requested ID could not be found.", "code": 404})
            for key, value in ((update or {}).get("data") or {}).items():
                if value is None:
                    doc.pop(key, None)
                else:
                    doc[key] = value
            doc["$updatedAt"] = now_iso()
            result = dict(doc)
        return self.reply(200, result)


def main(argv):
    port, args = 18480, list(argv)
    while args:
        arg = args.pop(0)
        if arg == "--release-version" and args:
            release["version"] = args.pop(0)
        elif arg == "--release-file" and args:
            release["file"] = args.pop(0)
        elif arg.isdigit():
            port = int(arg)
        else:
            sys.exit(__doc__)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("maker stand-in listening on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])

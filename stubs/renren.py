#!/usr/bin/env python3
"""Stand-in for Renren's API (https://api.renren.com), the sign-in and sharing service that
RenrenAuth calls by its real name. Not Renren's code: a plain replacement for tests and demos.

It listens with TLS on 127.0.0.1:443 (root needed) with the self-signed certificate for
api.renren.com in stubs/renren.pem; the test JVM reaches it through stubs/hosts
(-Djdk.net.hosts.file) and trusts it through stubs/renren-truststore.p12 (password "changeit").
Accounts are the users of stubs/data.json that carry a `token` (id uid, name screenname, avatar the
picture stubs/server.py serves at $YIXUN_SERVER), kept in memory:
  GET  /v2/user/login/get?access_token=T   {"response": {"id", "name", "avatar": [...]}}
  GET  /v2/status/list?access_token=T      {"response": [{"id", "content", "createTime"}, ...]}, newest first
  POST /v2/feed/put (message, ...)         kept as a status
  POST /v2/share/url/put (comment, url)    kept as a status
An unknown token gets {"error": {"code", "message"}}.
Usage: python3 stubs/renren.py [port]
"""
import json
import os
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
ACCOUNTS = {}  # token -> {"id", "name", "avatar", "statuses": [newest first]}


def load():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        data = json.load(f)
    base = os.environ.get("YIXUN_SERVER", "http://localhost:8080")
    for u in data["users"]:
        if not u.get("token"):
            continue
        pic, status = u["profilepic"], u["status"]
        ACCOUNTS[u["token"]] = {
            "id": u["uid"],
            "name": u["screenname"],
            "avatar": pic if "://" in pic else "%s/pic/%s.png" % (base, pic),
            "statuses": [{"id": 1, "content": status, "createTime": "2014-01-01 00:00:00"}] if status else [],
        }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        self.answer(u.path, parse_qs(u.query))

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(n).decode("utf-8"))
        self.answer(urlsplit(self.path).path, form)

    def answer(self, path, q):
        token = q.get("access_token", [""])[0]
        with LOCK:
            acc = ACCOUNTS.get(token)
            if acc is None:
                return self.reply({"error": {"code": "invalid_authorization.INVALID-TOKEN",
                                             "message": "access_token is invalid"}})
            if path == "/v2/user/login/get":
                pic = acc["avatar"]
                return self.reply({"response": {"id": acc["id"], "name": acc["name"], "avatar": [
                    {"size": "TINY", "url": pic}, {"size": "HEAD", "url": pic},
                    {"size": "MAIN", "url": pic}, {"size": "LARGE", "url": pic}]}})
            if path == "/v2/status/list":
                return self.reply({"response": acc["statuses"]})
            if path in ("/v2/feed/put", "/v2/share/url/put"):
                text = q.get("message" if path == "/v2/feed/put" else "comment", [""])[0]
                sid = len(acc["statuses"]) + 1
                acc["statuses"].insert(0, {"id": sid, "content": text,
                                           "createTime": time.strftime("%Y-%m-%d %H:%M:%S")})
                return self.reply({"response": {"id": sid}})
        self.reply({"error": {"code": "invalid_request", "message": "unknown method " + path}})


def main():
    load()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "renren.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

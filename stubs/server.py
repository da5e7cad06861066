#!/usr/bin/env python3
"""Stand-in for the real API server, not the real one: answers /ichat/cgi/<action>.action so that
PeldevikClient's example can run on this machine. Only group_create is served; groups live in
memory. Usage: python3 stubs/server.py [port]   (listens on 127.0.0.1, port 8066 by default)"""
import itertools, json, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

groups = {}
ids = itertools.count(1)


def group_create(params):
    name = params.get("name", "")
    if not name:
        return {"success": False, "msg": "name is missing or empty"}
    gid = next(ids)
    groups[gid] = {"id": gid, "name": name, "summary": params.get("summary", ""), "founder": params.get("founder", "")}
    return {"success": True, "msg": "group created", "total": 1, "data": groups[gid]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, query):
        url = urlsplit(self.path)
        if not (url.path.startswith("/ichat/cgi/") and url.path.endswith(".action")):
            return self.send_error(404)
        action = url.path[len("/ichat/cgi/"):-len(".action")]
        params = {k: v[0] for k, v in parse_qs(query, encoding="utf-8").items()}
        if action == "group_create":
            result = group_create(params)
        else:
            result = {"success": False, "msg": "unknown action: " + action}
        body = (json.dumps(result, ensure_ascii=False) + "\n").encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        if "JSESSIONID=" not in self.headers.get("Cookie", ""):
            self.send_header("Set-Cookie", "JSESSIONID=%s; Path=/ichat" % uuid.uuid4().hex)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(urlsplit(self.path).query)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("ascii", "replace"))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8066
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

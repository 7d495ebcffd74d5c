#!/usr/bin/env python3
"""同步服务器的替身（stand-in）：python3 stubs/server.py PORT TOKEN FOLDER"""
import functools, json, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_plus

port, token, folder = sys.argv[1:]
latest = {}


class Handler(SimpleHTTPRequestHandler):
    def reply(self, code, body=b""):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        h = self.headers
        if h["X-Token"] != token:
            return self.reply(403)
        latest[self.path] = self.rfile.read(int(h["Content-Length"]))
        if self.path == "/file":
            meta = {"name": unquote_plus(h["X-File-Name"]), "mime": h["X-File-Mime"],
                    "device": h["X-Device"].encode("latin-1").decode(), "ts": int(h["X-Ts"])}
            latest["/file/meta"] = json.dumps(meta).encode()
        self.reply(200)

    def do_GET(self):
        if self.path not in ("/clip", "/code", "/file", "/file/meta"):
            return super().do_GET()
        if self.headers["X-Token"] != token:
            return self.reply(403)
        self.reply(200, latest[self.path]) if self.path in latest else self.reply(404)


server = ThreadingHTTPServer(("127.0.0.1", int(port)), functools.partial(Handler, directory=folder))
print(server.server_port, flush=True)
server.serve_forever()

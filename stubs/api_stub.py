#!/usr/bin/env python3
"""Stand-in for the outside HTTP API that rules with post(host:port/path) call.

Listens on 127.0.0.1, on the port given as the first argument (default 8090). A POST to /api
reads the posted JSON {"curInfoPoint": {name: [values]}, "historyInfoPoint": {...}} and answers
200 with a JSON object holding, for each current info point, its name and its first value in
upper case. Any other path answers 404.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api":
            self.send_error(404)
            return
        posted = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        reply = {name: values[0].upper() for name, values in posted.get("curInfoPoint", {}).items() if values}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler).serve_forever()

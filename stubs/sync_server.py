#!/usr/bin/env python3
"""Stand-in for evsavan's sync server (the real one is the maker's and can't be had).

One key, given at start. POST {"since": n, "recs": {rid: record}} with
"Authorization: Bearer <key>": a record replaces a stored one only with a greater u,
each stored change takes the next seq, and the answer is {"seq": current seq,
"recs": every record stored after since}. Wrong key -> 401, too large a body -> 413.
On start it prints its address and the pairing code for it.

    python3 stubs/sync_server.py [--port 8765] [--key KEY] [--max-bytes N]
"""
import argparse
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--key", default=secrets.token_urlsafe(18))
    ap.add_argument("--max-bytes", type=int, default=4 * 1024 * 1024)
    args = ap.parse_args()
    store = {}  # rid -> (seq, record)
    state = {"seq": 0}
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body=None):
            data = json.dumps(body if body is not None else {"error": code}).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length)
            if self.headers.get("Authorization") != "Bearer " + args.key:
                return self.answer(401)
            if length > args.max_bytes:
                return self.answer(413)
            try:
                req = json.loads(raw)
                since = int(req.get("since", 0))
                recs = req.get("recs", {})
                if not isinstance(recs, dict) or not all(isinstance(r, dict) for r in recs.values()):
                    raise ValueError
            except (ValueError, TypeError, AttributeError):
                return self.answer(400)
            with lock:
                for rid, rec in recs.items():
                    old = store.get(rid)
                    if old is None or rec.get("u", 0) > old[1].get("u", 0):
                        state["seq"] += 1
                        store[rid] = (state["seq"], rec)
                out = {rid: rec for rid, (seq, rec) in store.items() if seq > since}
                self.answer(200, {"seq": state["seq"], "recs": out})

        def log_message(self, *a):
            pass

    server = ThreadingHTTPServer((args.host, args.port), Handler)
    url = "http://%s:%d/sync" % (args.host, server.server_address[1])
    print("Sync server: " + url)
    print("Pairing code: " + json.dumps({"app": "evsavan", "url": url, "key": args.key}), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

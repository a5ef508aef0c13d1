#!/usr/bin/env python3
"""Stand-in for the app's server, which cannot be had: serves the five paths of OpenAppService
on this machine. Users live in memory; the locks come from a data file whose records name their
owner by email; each posted update is recorded in the server's output.
usage: python3 stubs/server.py [--port 8765] [--locks stubs/locks.json] [--version 1.0] [--mandatory]"""
import argparse, json, re
from http.server import BaseHTTPRequestHandler, HTTPServer

users = {}  # email -> {"user_id", "name", "password"}


def reply(status, message, **rest):
    return dict(status=status, message=message, **rest)


def email_of(user_id):
    return next((e for e, u in users.items() if u["user_id"] == user_id), None)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r"/openapp/list/locks/([^/]+)", self.path)
        if self.path == "/openapp/app/version":
            self.send(reply("success", "", android={"version": args.version, "mandatory_update": args.mandatory}))
        elif m and email_of(m[1]):
            self.send(reply("success", "", data=[lock for lock in locks if lock["email"] == email_of(m[1])]))
        elif m:
            self.send(reply("failure", "Unknown user"))
        else:
            self.send_error(404)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        m = re.fullmatch(r"/openapp/lock/update/([^/]+)", self.path)
        if self.path == "/openapp/signup":
            if body.get("email") in users:
                self.send(reply("failure", "Email already registered"))
            else:
                user_id = str(len(users) + 1)
                users[body["email"]] = dict(user_id=user_id, name=body.get("name"), password=body.get("password"))
                self.send(reply("success", "Signed up"))
        elif self.path == "/openapp/login":
            user = users.get(body.get("email"))
            if user and user["password"] == body.get("password"):
                self.send(reply("success", "Logged in", user_id=user["user_id"]))
            else:
                self.send(reply("failure", "Wrong email or password"))
        elif m and email_of(m[1]):
            print("update from user", m[1], json.dumps(body), flush=True)
            self.send(reply("success", "Updated"))
        elif m:
            self.send(reply("failure", "Unknown user"))
        else:
            self.send_error(404)

    def send(self, answer):
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--locks", default="stubs/locks.json")
    parser.add_argument("--version", default="1.0")
    parser.add_argument("--mandatory", action="store_true")
    args = parser.parse_args()
    locks = json.load(open(args.locks))
    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the app's backend server (BuildConfig.URL), for runs and tests on this machine.

It keeps its data as JSON files in a folder (--data): users.json (user name -> password), tasks.json,
release/release.json with the release file beside it; it writes reports.json and allotments.json there.
Every answer is {"code": 0, "msg": "", "data": ...}; code 401 when the token is missing or unknown, 1 for any
other refusal. Logins' tokens live in memory.

    python3 stubs/server/backend.py --port 8080 --data stubs/server/data
"""
import argparse
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

NOT_LOGGED_IN = 401
REFUSED = 1


class Refused(Exception):
    def __init__(self, msg, code=REFUSED):
        super().__init__(msg)
        self.code = code


class Store:
    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        self.tokens = {}

    def load(self, name, default):
        path = os.path.join(self.folder, name)
        if not os.path.exists(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, name, value):
        with open(os.path.join(self.folder, name), "w", encoding="utf-8") as f:
            json.dump(value, f, ensure_ascii=False, indent=1)


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if method == "GET" and url.path.startswith("/app/download/"):
            return self.download(os.path.basename(url.path))
        action = ROUTES.get((method, url.path))
        if action is None:
            return self.answer(404, {"code": 404, "msg": "no such path", "data": None})
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
        try:
            with self.store.lock:
                data = action(self, body, query)
            self.answer(200, {"code": 0, "msg": "", "data": data})
        except Refused as e:
            self.answer(200, {"code": e.code, "msg": str(e), "data": None})

    def answer(self, status, value):
        raw = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def user(self):
        name = self.store.tokens.get(self.headers.get("token"))
        if name is None:
            raise Refused("请先登录", NOT_LOGGED_IN)
        return name

    def login(self, body, query):
        users = self.store.load("users.json", {})
        name = body.get("userName")
        if name not in users or users[name] != body.get("password"):
            raise Refused("用户名或密码错误")
        token = secrets.token_hex(16)
        self.store.tokens[token] = name
        return {"token": token, "userName": name}

    def change_password(self, body, query):
        name = self.user()
        users = self.store.load("users.json", {})
        if users.get(name) != body.get("oldPassword"):
            raise Refused("原密码错误")
        if not body.get("newPassword"):
            raise Refused("新密码不能为空")
        users[name] = body["newPassword"]
        self.store.save("users.json", users)
        return None

    def tasks(self, body, query):
        self.user()
        return [{k: t.get(k) for k in ("id", "titleName", "checkType", "dtuType", "needMajorMinor")}
                for t in self.store.load("tasks.json", [])]

    def report(self, body, query):
        user = self.user()
        passed = bool(body.get("mac")) and body.get("dtuCheckResult") is True
        reports = self.store.load("reports.json", [])
        reports.append(dict(body, user=user, passed=passed))
        self.store.save("reports.json", reports)
        return {"result": passed}

    def allot(self, body, query):
        self.user()
        task = next((t for t in self.store.load("tasks.json", []) if t["id"] == query.get("taskId")), None)
        if task is None:
            raise Refused("任务不存在")
        allotments = self.store.load("allotments.json", [])
        uid = "%032X" % (len(allotments) + 1)
        major = task.get("major", 1)
        minor = 1 + sum(1 for a in allotments if a["taskId"] == task["id"])
        allotments.append({"taskId": task["id"], "uid": uid, "major": major, "minor": minor, "mac": None})
        self.store.save("allotments.json", allotments)
        return {"uid": uid, "values": [{"propertyCode": "uid", "propertyValue": uid},
                                       {"propertyCode": "major", "propertyValue": str(major)},
                                       {"propertyCode": "minor", "propertyValue": str(minor)}]}

    def bind(self, body, query):
        self.user()
        allotments = self.store.load("allotments.json", [])
        allotment = next((a for a in allotments
                          if a["uid"] == (body.get("uid") or "").upper() and a["taskId"] == body.get("taskId")), None)
        if allotment is None:
            raise Refused("UID未分配")
        if allotment["mac"] not in (None, body.get("mac")):
            raise Refused("UID已绑定其他设备")
        allotment["mac"] = body.get("mac")
        self.store.save("allotments.json", allotments)
        return None

    def app_info(self, body, query):
        self.user()
        release = self.store.load("release/release.json", None)
        if release is None:
            raise Refused("没有版本信息")
        host = self.headers.get("Host")
        return {"versionCode": release["versionCode"], "versionName": release["versionName"],
                "downloadUrl": "http://%s/app/download/%s" % (host, release["file"])}

    def download(self, name):
        path = os.path.join(self.store.folder, "release", name)
        if not name or name == "release.json" or not os.path.isfile(path):
            return self.answer(404, {"code": 404, "msg": "no such file", "data": None})
        with open(path, "rb") as f:
            raw = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


ROUTES = {
    ("POST", "/login"): Handler.login,
    ("POST", "/user/password"): Handler.change_password,
    ("GET", "/task/list"): Handler.tasks,
    ("POST", "/dtu/report"): Handler.report,
    ("GET", "/dtu/majorMinor"): Handler.allot,
    ("POST", "/dtu/majorMinor/submit"): Handler.bind,
    ("GET", "/app/info"): Handler.app_info,
}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="0 takes a free port")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())

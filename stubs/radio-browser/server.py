#!/usr/bin/env python3
"""Stand-in for the public Radio-Browser API and the ad-block filter-list hosts (README: "Stand-ins").

CarLibrary asks https://{de1,nl1,at1}.api.radio-browser.info/json/... for mood folders and the
search fallback; AdBlock downloads its filter lists from easylist.to and ublockorigin.github.io.
None of them can be reached here. This serves all five names over HTTPS on this machine with its
own self-signed certificate (made on the first start into cert/, with a Java trust store beside it):
  GET /json/stations/bytag/{tag}      stations whose tags hold {tag}
  GET /json/stations/search?name=...  stations whose name holds the text
both filtered for real from stations.json (Radio-Browser's fields), with limit, order, reverse and
hidebroken; every other path is a file under files/ (the filter lists), else 404.
Start: python3 stubs/radio-browser/server.py [port]   (443 by default; run as root)
"""
import json, os, ssl, subprocess, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CERT = os.path.join(HERE, "cert")
HOSTS = ["de1.api.radio-browser.info", "nl1.api.radio-browser.info", "at1.api.radio-browser.info",
         "easylist.to", "ublockorigin.github.io"]


def make_certificate():
    if os.path.exists(os.path.join(CERT, "truststore.p12")):
        return
    os.makedirs(CERT, exist_ok=True)
    names = ",".join("DNS:" + h for h in HOSTS)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=radio-browser stand-in", "-addext", "subjectAltName=" + names,
                    "-keyout", os.path.join(CERT, "key.pem"), "-out", os.path.join(CERT, "cert.pem")],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-storetype", "PKCS12",
                    "-file", os.path.join(CERT, "cert.pem"), "-keystore", os.path.join(CERT, "truststore.p12"),
                    "-storepass", "changeit"], check=True, capture_output=True)


def stations(query):
    """Radio-Browser's list semantics over stations.json."""
    with open(os.path.join(HERE, "stations.json"), encoding="utf-8") as f:
        found = json.load(f)
    q = {k: v[0] for k, v in query.items()}
    if q.get("hidebroken") == "true":
        found = [s for s in found if s.get("lastcheckok", 1) == 1]
    order = q.get("order", "name")
    found.sort(key=lambda s: s.get(order, 0) if order in ("votes", "clickcount") else str(s.get(order, "")).lower(),
               reverse=q.get("reverse") == "true")
    return found[: int(q.get("limit", 100000))]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        path = urllib.parse.unquote(url.path)
        if path.startswith("/json/stations/bytag/"):
            tag = path[len("/json/stations/bytag/"):].lower()
            body = [s for s in stations(query) if tag in [t.strip().lower() for t in s.get("tags", "").split(",")]]
        elif path == "/json/stations/search":
            name = query.get("name", [""])[0].lower()
            body = [s for s in stations(query) if name in s.get("name", "").lower()]
        else:
            file = os.path.normpath(os.path.join(HERE, "files", path.lstrip("/")))
            if not file.startswith(os.path.join(HERE, "files")) or not os.path.isfile(file):
                return self.send_error(404)
            with open(file, "rb") as f:
                return self.answer(f.read(), "text/plain; charset=utf-8")
        self.answer(json.dumps(body).encode("utf-8"), "application/json")

    def answer(self, data, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    make_certificate()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(CERT, "cert.pem"), os.path.join(CERT, "key.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print(f"Radio-Browser stand-in on https://127.0.0.1:{port}; trust store {CERT}/truststore.p12", flush=True)
    server.serve_forever()

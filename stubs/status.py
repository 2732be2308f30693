"""Stand-in for a live stream's SHOUTcast-v1-style status page (/7.html), used by the app's
track-info lookup (TrackInfoFetchTask). The page is computed on each request from the stream
description in stream.json (listeners, peak, max, bitrate, title; optional unique, online), so
editing that file changes what the app shows. serve.py routes GET /7.html here."""
import html
import json
import os

STREAM_JSON = os.path.join(os.path.dirname(os.path.abspath(__file__)), "stream.json")


def status_page(path=STREAM_JSON):
    """The /7.html page: <body>current,status,peak,max,unique,bitrate,title</body>."""
    with open(path, encoding="utf-8") as f:
        s = json.load(f)
    listeners = int(s.get("listeners", 0))
    fields = [listeners, 1 if s.get("online", True) else 0,
              max(int(s.get("peak", 0)), listeners), int(s.get("max", 0)),
              int(s.get("unique", listeners)), int(s.get("bitrate", 0))]
    body = ",".join(str(n) for n in fields) + "," + html.escape(s.get("title", ""), quote=False)
    return ('<HTML><meta http-equiv="Pragma" content="no-cache"></head><body>%s</body></html>'
            % body).encode("utf-8")


def handle(handler):
    """Answers a BaseHTTPRequestHandler's GET /7.html."""
    page = status_page()
    handler.send_response(200)
    handler.send_header("Content-Type", "text/html; charset=utf-8")
    handler.send_header("Content-Length", str(len(page)))
    handler.end_headers()
    handler.wfile.write(page)

"""Stand-in for the podcast host and the live stream the app's playlists point at; it is not the
real server. Serves, on 127.0.0.1 and port $STUB_PORT (default 8765):
  /feed.xml and the other files in stubs/  - the podcast feed and its episodes
  /stream                                   - the live stream (the app's tone)
  /7.html                                   - the live stream's status page (status.py)
Run: python3 stubs/serve.py"""
import os
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

import status

HERE = os.path.dirname(os.path.abspath(__file__))
TONE = os.path.join(HERE, "..", "src", "main", "assets", "Audio276236", "playlist_757573_662530_276236", "tone.ogg")


def stream(handler):
    """Sends the tone as a live stream: audio without a length, as a stream server does."""
    with open(TONE, "rb") as f:
        data = f.read()
    handler.send_response(200)
    handler.send_header("Content-Type", "audio/ogg")
    handler.send_header("icy-name", "Stand-in live tone")
    handler.end_headers()
    handler.wfile.write(data)


# Paths answered by code rather than by a file in stubs/.
ROUTES = {
    "/stream": stream,
    "/7.html": status.handle,
}


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route:
            route(self)
        else:
            super().do_GET()


if __name__ == "__main__":
    port = int(os.environ.get("STUB_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), partial(Handler, directory=HERE))
    print("stand-in host on http://127.0.0.1:%d/" % port)
    server.serve_forever()

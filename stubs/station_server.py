#!/usr/bin/env python3
"""Stand-in for the radio stations and the station API, which can't be reached from here.

Serves, on loopback, what stations.json beside this file holds:
  /stream/NAME          an ICY stream: with "Icy-MetaData: 1" asked and titles in the data it sends
                        "icy-metaint" and StreamTitle blocks; "status" answers that code instead;
                        "delaySeconds" holds the answer back that long
  /playlist/NAME        a playlist (.m3u, .pls or .asx by its name) of the stand-in's own streams;
                        a NAME ending in .ini.asx takes the INI form with a [Reference] section
  /api/streams          the stations, paged by start and limit, filtered by search; a start or
                        limit that is no number answers 500 in plain text
  /api/report/requestNewStation   records a request for a station
  /status               the open streams and the recorded requests
Usage: python3 station_server.py [PORT]   (0, the default, takes a free port). The first line
printed is "listening on http://127.0.0.1:PORT/".
"""
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'stations.json')))
META_INT = 1024
STREAM_SECONDS = 300  # a stream ends by itself after this long
CHUNK_PAUSE = 0.05
requests = []
open_streams = [0]
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return 'http://%s:%d' % self.server.server_address[:2]

    def answer(self, body, content_type='application/json', status=200):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = url.path.strip('/').split('/', 1)
        if parts[0] == 'stream' and len(parts) == 2 and parts[1] in DATA['streams']:
            self.stream(DATA['streams'][parts[1]])
        elif parts[0] == 'playlist' and len(parts) == 2 and parts[1] in DATA['playlists']:
            self.playlist(parts[1])
        elif url.path == '/api/streams':
            self.stations(query)
        elif url.path == '/api/report/requestNewStation':
            with lock:
                requests.append(query)
            blank = not query.get('name', '').strip() or not query.get('country', '').strip()
            self.answer(json.dumps({'type': 'error' if blank else 'success'}))
        elif url.path == '/status':
            with lock:
                self.answer(json.dumps({'openStreams': open_streams[0], 'requests': requests}))
        else:
            self.answer(json.dumps({'type': 'error'}), status=404)

    def stations(self, query):
        search = query.get('search', '').lower()
        found = [s for s in DATA['stations'] if search in s['title'].lower()]
        try:
            start, limit = int(query.get('start', 0)), int(query.get('limit', 20))
        except ValueError:
            return self.answer('refused', 'text/plain', 500)
        page = [dict(s, urls=[self.base() + u for u in s['urls']]) for s in found[start:start + limit]]
        self.answer(json.dumps({'type': 'success', 'params': {'results': len(found), 'streams': page}}))

    def playlist(self, name):
        urls = ['%s/stream/%s' % (self.base(), s) for s in DATA['playlists'][name]]
        if name.endswith('.pls'):
            body = '[playlist]\n' + ''.join('File%d=%s\n' % (i + 1, u) for i, u in enumerate(urls))
            body += 'NumberOfEntries=%d\nVersion=2\n' % len(urls)
        elif name.endswith('.ini.asx'):
            body = '[Reference]\n' + ''.join('Ref%d=%s\n' % (i + 1, u) for i, u in enumerate(urls))
        elif name.endswith('.asx'):
            body = '<asx version="3.0">\n' + ''.join('<entry><ref href="%s"/></entry>\n' % u for u in urls) + '</asx>\n'
        else:
            body = '#EXTM3U\n' + ''.join('#EXTINF:-1,%s\n%s\n' % (u.rsplit('/', 1)[1], u) for u in urls)
        self.answer(body, 'audio/x-mpegurl')

    def stream(self, stream):
        time.sleep(stream.get('delaySeconds', 0))
        if 'status' in stream:
            self.answer('refused', 'text/plain', stream['status'])
            return
        titles = stream.get('titles', [])
        with_meta = bool(titles) and self.headers.get('Icy-MetaData') == '1'
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', 'stand-in')
        if with_meta:
            self.send_header('icy-metaint', str(META_INT))
        self.end_headers()
        with lock:
            open_streams[0] += 1
        try:
            audio = bytes(META_INT)
            end = time.time() + STREAM_SECONDS
            n = 0
            while time.time() < end:
                self.wfile.write(audio)
                if with_meta:
                    # A title block every fourth chunk, an empty one (length 0) in between.
                    block = b''
                    if n % 4 == 0:
                        block = ("StreamTitle='%s';" % titles[(n // 4) % len(titles)]).encode('utf-8')
                        block += bytes(-len(block) % 16)
                    self.wfile.write(bytes([len(block) // 16]) + block)
                self.wfile.flush()
                n += 1
                time.sleep(CHUNK_PAUSE)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                open_streams[0] -= 1


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    print('listening on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Stand-in for the sensor hub service (a server that commands devices), not the real one.

It answers the app's calls on loopback from one JSON data file, keeping tokens and switched
outputs in memory. Start it with the data file and a port (0 picks a free one; the port in use
is printed first):

    python3 stubs/hub_server.py stubs/hub_data.json 8765

Every API call is a form POST answered with JSON; data calls carry email and token. A device
reports a reading with POST /device/report (dev_id, sensor_id, value). Sensor icons are served
at <img_sensor>/android/<density>.png, all as the one placeholder stubs/icon.png.
"""
import hashlib
import hmac
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

API = '/private/v1.5/'
ICON = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'icon.png'), 'rb').read()


def sign(key, message):
    return hmac.new(key.encode(), message.encode(), hashlib.sha256).hexdigest()


class Hub:
    def __init__(self, path):
        with open(path) as f:
            data = json.load(f)
        self.users = data['users']
        self.lifetime = data['token_lifetime']
        self.devices = {device['id']: device for device in data['devices']}
        now = time.time()
        for device in self.devices.values():
            for sensor in device['sensors']:
                if 'age' in sensor:
                    sensor['last_call_sensor'] = int(now - sensor.pop('age'))
        self.tokens = {}  # token -> (email, expiry)
        self.codes = {}  # refresh code -> email
        self.lock = threading.Lock()

    def issue(self, email):
        token, code = secrets.token_hex(16), secrets.token_hex(16)
        self.tokens[token] = (email, time.time() + self.lifetime)
        self.codes[code] = email
        return {'token': token, 'code': code, 'expires': str(self.lifetime)}

    def find(self, form, email=None):
        device = self.devices.get(form.get('dev_id'))
        if device and email in (None, device['owner']):
            return next((s for s in device['sensors'] if s['id'] == form.get('sensor_id')), None)

    def show(self, sensor, host):
        until = sensor.get('until')
        if until and time.time() > until:  # a timed output has switched itself off
            sensor.update(last_value_sensor='0', last_call_sensor=int(until), until=None)
        shown = {key: value for key, value in sensor.items() if key != 'until'}
        if 'img_sensor' in sensor:
            shown['img_sensor'] = 'http://%s%s' % (host, sensor['img_sensor'])
        return shown

    def handle(self, path, form, host):
        if path == API + 'login':
            password = self.users.get(form.get('email'))
            if password is None or not hmac.compare_digest(sign(password, form['email']), form.get('signature', '')):
                return 403, {'error': 'wrong login'}
            return 200, self.issue(form['email'])
        if path == API + 'refresh_token':
            email = self.codes.pop(form.get('code'), None)
            return (200, self.issue(email)) if email else (403, {'error': 'unknown refresh code'})
        if path == '/device/report':
            sensor = self.find(form)
            if sensor is None:
                return 404, {'error': 'no such sensor'}
            sensor.update(last_value_sensor=form['value'], last_call_sensor=int(time.time()))
            return 200, {'ok': True}
        email, expiry = self.tokens.get(form.get('token'), (None, 0))
        if email is None or email != form.get('email') or expiry < time.time():
            return 401, {'error': 'unknown token'}
        if path == API + 'devices':
            return 200, {'devices': [{key: device[key] for key in ('id', 'name', 'model')}
                                     for device in self.devices.values() if device['owner'] == email]}
        if path == API + 'sensors':
            device = self.devices.get(form.get('dev_id'))
            if device is None or device['owner'] != email:
                return 404, {'error': 'no such device'}
            return 200, {'sensors': [self.show(sensor, host) for sensor in device['sensors']]}
        sensor = self.find(form, email)
        if sensor is None:
            return 404, {'error': 'no such sensor'}
        if path == API + 'sensor':
            return 200, {'sensor': self.show(sensor, host)}
        if path == API + 'set_out' and sensor['direction_sensor'] == 'output':
            message = ':'.join((form['dev_id'], form['sensor_id'], form.get('value', '')))
            if not hmac.compare_digest(sign(form['token'], message), form.get('signature', '')):
                return 403, {'error': 'wrong signature'}
            seconds = int(form['value'])  # -1 on for good, 0 off, N on for N seconds
            sensor.update(last_value_sensor='0' if seconds == 0 else '1', last_call_sensor=int(time.time()),
                          until=time.time() + seconds if seconds > 0 else None)
            return 200, {'ok': True}
        return 404, {'error': 'not found'}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body, keep_blank_values=True).items()}
        with hub.lock:
            status, answer = hub.handle(self.path, form, self.headers['Host'])
        self.reply(status, json.dumps(answer).encode(), 'application/json')

    def do_GET(self):
        if self.path.startswith('/img/') and '/android/' in self.path and self.path.endswith('.png'):
            self.reply(200, ICON, 'image/png')
        else:
            self.reply(404, b'', 'text/plain')

    def reply(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    hub = Hub(sys.argv[1])
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()

# Stand-in for the effects CDN (http://effects-cdn.example/effect/android/) that EffectDownloader
# fetches from. Serves effects/<name>_android.zip for each downloadable effect of
# src/main/assets/effects.json (not premium, or "Laser Cannon"), zipped on the fly from the
# placeholder files next to this script, laid out as EffectFiles.isEffectReady and FilePaths expect
# inside the effect folder. Usage: python3 stubs/cdn/server.py --port 8765
import argparse, io, json, os, re, zipfile
from http.server import HTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOGUE = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'effects.json')
PREMIUM = ('fireball', 'lasercannon')


def read(name):
    with open(os.path.join(HERE, name), 'rb') as f:
        return f.read()


def codes(effect):
    """Part codes and frame counts, linked as EffectJsonParser links them."""
    parts = {'A': effect['A']}
    if 'B' in effect:
        parts['B'] = effect['B']
    result = {code: part['Count'] for code, part in parts.items()}
    for code, part in parts.items():
        if part['UseFinalPart']:
            key = 'Final' if code == 'A' or 'Final - 2' not in effect else 'Final - 2'
            result['target_' + (code if key == 'Final - 2' else 'A')] = effect[key]['Count']
        if part.get('UseBuildupPart'):
            key = 'Buildup_' + code if 'Buildup_' + code in effect else 'Buildup_A'
            result[key] = effect[key]['Count']
    return result


def package(effect):
    frame, clip, sound = read('frame.png'), read('clip.mp4'), read('sound.mp3')
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        for code, count in codes(effect).items():
            target = code.startswith('target_')
            folder = ('targetFrames_' if target else 'effectFrames_') + code + '/'
            z.writestr(folder, b'')
            for i in range(int(count)):
                z.writestr(folder + ('frame_target_%d.png' if target else 'frame_%d.png') % i, frame)
            z.writestr(code + '.mp3', sound)
            if not target:
                z.writestr('overlay_' + code + '.png', frame)
            if code in ('A', 'B') and effect.get('PowerType') != 'oreo':
                z.writestr(code + '.mp4', clip)
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r'/effect/android/effects/(.+)_android\.zip', self.path)
        with open(CATALOGUE) as f:
            effects = json.load(f)['Effects']
        for effect in effects:
            name = effect['Name'].replace(' ', '').lower()
            if m and m.group(1) == name and (name not in PREMIUM or name == 'lasercannon'):
                body = package(effect)
                self.send_response(200)
                self.send_header('Content-Type', 'application/zip')
                self.send_header('Content-Length', str(len(body)))
                self.end_headers()
                self.wfile.write(body)
                return
        self.send_error(404)


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8765)
    HTTPServer(('127.0.0.1', parser.parse_args().port), Handler).serve_forever()

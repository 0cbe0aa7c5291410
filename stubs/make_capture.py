#!/usr/bin/env python3
"""受信機の stand-in が流すサンプルキャプチャ(capture.ovlk)を作る。

Debian の ffmpeg でテストパターンの H.264 を作り、アクセスユニットごとに OVLK フレームに包む。
フレームの間に RX ログ行（LinkStats が読む形）と OSD フレーム（MSP DisplayPort）を挟む。
使い方: python3 stubs/make_capture.py [出力先]
"""
import struct, subprocess, sys, tempfile, os

MAGIC, FLAG_KEY, FLAG_OSD = 0x4F564C4B, 0x01, 0x04
FPS, SECONDS = 30, 4

def frame(payload, flags):
    return struct.pack('<IIB3x', MAGIC, len(payload), flags) + payload

def osd(*cmd):
    return frame(bytes(cmd[:1]) + b''.join(c if isinstance(c, bytes) else bytes([c]) for c in cmd[1:]), FLAG_OSD)

def main(out):
    with tempfile.TemporaryDirectory() as d:
        h264 = os.path.join(d, 'v.h264')
        subprocess.run(['ffmpeg', '-hide_banner', '-loglevel', 'error', '-y', '-f', 'lavfi',
                        '-i', f'testsrc=size=320x192:rate={FPS}', '-t', str(SECONDS),
                        '-c:v', 'libx264', '-profile:v', 'baseline', '-pix_fmt', 'yuv420p', '-b:v', '150k',
                        '-x264-params', f'keyint={FPS}:min-keyint={FPS}:scenecut=0:repeat-headers=1:aud=1',
                        '-f', 'h264', h264], check=True)
        data = open(h264, 'rb').read()
    # AUD (00 00 00 01 09) ごとにアクセスユニットを切る
    aud = b'\x00\x00\x00\x01\x09'
    starts = [i for i in range(len(data)) if data.startswith(aud, i)]
    aus = [data[a:b] for a, b in zip(starts, starts[1:] + [len(data)])]
    o = bytearray()
    full = part = lost = fix = 0
    for i, au in enumerate(aus):
        if i % (FPS // 2) == 0:
            full += 14; part += 1; lost += i % 2; fix += 1
            o += (f'RX {FPS - 0.2:.1f} fps rssi=-55dBm(worst -63) frag_loss=0.12 txfps={FPS:.1f}'
                  f' | frames out={full + part} full={full} part={part} lost={lost}'
                  f' | frags bad=0 late=1 | rf ovf=0 wedge=0 resync=0 tmo=40'
                  f' | par={fix * 3} fix={fix} txlvl=2 | cdc drop=0 qdrop=0 pad=0 | novid=0 p4=1\n').encode()
        if i % FPS == 0:
            o += osd(2)                                   # CLEAR
            o += osd(3, 1, 2, 0, b'OVLINK TEST')          # WRITE_STRING row col attr text
            o += osd(3, 16, 2, 0, b'BAT 16.4V RSSI -55')
            o += osd(4)                                   # DRAW_SCREEN
        key = b'\x00\x00\x01\x65' in au or b'\x00\x00\x01\x25' in au
        o += frame(au, FLAG_KEY if key else 0)
    open(out, 'wb').write(o)
    print(f'{out}: {len(aus)} frames, {len(o)} bytes')

if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'capture.ovlk'))

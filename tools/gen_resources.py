#!/usr/bin/env python3
"""Writes the game's data files and flat-colour placeholder art into src/main/resources.

Run from the repo root: python3 tools/gen_resources.py
Makes: N.p images (0..9, 75..87), splogo.png, bar.png, cmd.png, 0..2.mid, res.dat, maps.dat,
wm.dat, p.dat, sk.dat, g.dat, gs.dat, t.dat, s.dat. Layouts are those
as read by SpriteSheet, TileMapView, GameCanvas2 and BinUtil. Python 3 standard library only.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- encoding helpers --------------------------------------------------------------------------
def vi(n):  # varint: 7 bits a byte, most significant group first, high bit = more follow
    out = [n & 127]
    n >>= 7
    while n:
        out.append(128 | (n & 127))
        n >>= 7
    return bytes(reversed(out))


def sb(*v):  # signed (or unsigned) bytes
    return bytes(x & 255 for x in v)


def s16(*v):  # big-endian shorts
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)


def i32(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def utf(s):  # Java modified UTF-8 (plain UTF-8 for BMP text without NUL)
    b = s.encode('utf-8')
    return s16(len(b)) + b


def table(entries):  # maps.dat / wm.dat: byte n, n offsets, 2 padding bytes, entries
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return sb(len(entries)) + s16(*offs) + b'\0\0' + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- images ------------------------------------------------------------------------------------
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


class Img:
    """Indexed image; palette index 0 is fully transparent."""

    def __init__(self, w, h):
        self.w, self.h, self.pal, self.px = w, h, [(0, 0, 0)], bytearray(w * h)

    def col(self, rgb):
        if rgb not in self.pal:
            self.pal.append(rgb)
        return self.pal.index(rgb)

    def rect(self, x, y, w, h, rgb):
        c = self.col(rgb)
        for yy in range(y, y + h):
            self.px[yy * self.w + x:yy * self.w + x + w] = bytes([c]) * w
        return self

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(bytes(c) for c in self.pal))
                + chunk(b'tRNS', b'\0')
                + chunk(b'IDAT', zlib.compress(raw, 9))
                + chunk(b'IEND', b''))

    def p(self):
        # SpriteSheet.loadImage rebuilds the 41 bytes before the PLTE data (signature, IHDR,
        # PLTE length/type) and the 12-byte IEND; the file carries everything in between.
        body = self.png()[41:-12]
        return i32(5 + len(body)) + s16(self.w, self.h) + sb(len(self.pal)) + body


def block(w, h, *rows):  # vertical bands: rows = (height, colour), ...
    im, y = Img(w, h), 0
    for hh, c in rows:
        im.rect(0, y, w, hh, c)
        y += hh
    return im


def tiles():
    im = Img(128, 32)
    cols = [(60, 150, 50), (140, 100, 50), (128, 128, 128), (40, 110, 35),
            (200, 190, 120), (60, 90, 170), (100, 70, 40), (170, 170, 190)]
    for t, c in enumerate(cols):
        ox, oy = (t % 4) * 32, (t // 4) * 16
        for y in range(16):
            d = y if y < 8 else 15 - y
            im.rect(ox + 14 - 2 * d, oy + y, 4 + 4 * d, 1, c)
    return im


FONT = {  # 3x5 glyphs, one string of 15 bits per glyph
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
    '3': '111001111001111', '4': '101101111001001', '5': '111100111001111',
    '6': '111100111101111', '7': '111001001010010', '8': '111101111101111',
    '9': '111101111001111', '/': '001001010100100'}


def digits():
    im = Img(66, 8)
    for g, ch in enumerate('0123456789/'):
        for k, bit in enumerate(FONT[ch]):
            if bit == '1':
                im.rect(g * 6 + 1 + k % 3, 1 + k // 3, 1, 1, (255, 255, 255))
    return im


def hud():
    im = Img(280, 46).rect(0, 0, 240, 46, (50, 50, 50)).rect(240, 0, 40, 46, (40, 80, 200))
    for x in (4, 28, 190, 214):
        im.rect(x, 12, 22, 22, (95, 95, 95))
    return im


def ui_sheet():
    im = Img(96, 80).rect(0, 0, 96, 80, (110, 70, 40))
    regions = [(0, 0, 88, 20), (71, 0, 17, 20), (81, 20, 14, 48), (0, 20, 81, 19), (0, 39, 53, 19),
               (53, 39, 28, 28), (0, 58, 7, 17), (7, 58, 46, 19), (53, 67, 11, 11), (64, 67, 11, 11),
               (76, 68, 9, 6)]
    for i, (x, y, w, h) in enumerate(regions):
        im.rect(x, y, w, h, (120 + 8 * i, 78 + 5 * i, 44 + 3 * i))
    return im


def icons():
    im = Img(198, 22)
    cols = [(220, 30, 30), (40, 60, 230), (240, 240, 240), (250, 230, 60), (250, 110, 20),
            (190, 190, 210), (120, 120, 140), (150, 90, 40), (200, 160, 40)]
    for i, c in enumerate(cols):
        im.rect(i * 22 + 1, 1, 20, 20, c)
    return im


def menu():
    im = Img(624, 13)
    for i in range(6):
        im.rect(i * 52, 0, 52, 13, (200, 170, 60))
        im.rect(336 + i * 48, 0, 48, 13, (120, 100, 60))
    return im.rect(312, 0, 24, 13, (250, 220, 0))


def flat(w, h, c):
    return Img(w, h).rect(0, 0, w, h, c)


IMAGES = {
    0: tiles(),
    1: flat(16, 32, (120, 105, 90)), 2: flat(32, 48, (20, 80, 30)), 3: flat(20, 36, (130, 60, 160)),
    4: block(24, 48, (24, (200, 40, 40)), (24, (120, 20, 20))),
    5: block(32, 64, (32, (250, 150, 30)), (32, (170, 90, 10))),
    6: block(20, 80, (40, (50, 90, 230)), (40, (20, 40, 130))),
    7: flat(32, 16, (250, 220, 40)).rect(16, 0, 16, 16, (40, 230, 230)),
    8: flat(24, 48, (255, 250, 160)), 9: flat(16, 16, (250, 80, 20)),
    75: hud(), 76: digits(), 77: ui_sheet(),
    78: flat(242, 11, (180, 150, 90)), 79: flat(115, 11, (170, 140, 90)), 80: flat(94, 11, (160, 130, 90)),
    81: block(48, 55, *[(11, (150 + 15 * i, 110, 60)) for i in range(5)]), 82: icons(),
    83: flat(120, 40, (30, 60, 120)), 84: menu(), 85: flat(200, 100, (90, 30, 30)),
    86: flat(40, 40, (170, 150, 120)), 87: flat(40, 40, (120, 150, 170)),
}


# ---- music -------------------------------------------------------------------------------------
def midi(program, notes):
    ev = sb(0, 0xFF, 0x51, 3) + struct.pack('>I', 500000)[1:] + sb(0, 0xC0, program)
    for n in notes:
        ev += sb(0, 0x90, n, 100) + vi(96) + sb(0x80, n, 0)
    ev += sb(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---- res.dat -----------------------------------------------------------------------------------
def sprite(image, anims=(), frames=(), cells=()):
    """anims: (layers [(endTime, frame)], header h0..h6); frames: (pieces [(cell, x, y)], box)."""
    b = vi(image) + vi(0) + vi(len(anims))
    for layers, h in anims:
        b += vi(len(layers)) + b''.join(vi(t) + vi(f) for t, f in layers)
        b += sb(h[0], h[1]) + vi(h[2]) + sb(*h[3:])
    b += vi(len(frames))
    for pieces, (dx, dy, w, hh) in frames:
        b += vi(len(pieces)) + b''.join(vi(c) + vi(0) + sb(x, y) for c, x, y in pieces)
        b += sb(dx, dy) + s16(w, hh)
    return b + vi(len(cells)) + b''.join(vi(x) + vi(y) + vi(w) + vi(h) for x, y, w, h in cells)


def frame(cell, x, y, w, h):
    return [(cell, x, y)], (x, y, w, h)


Z7 = (0,) * 7
GROUPS = [[(8, 0)], [(4, 0), (8, 1)], [(3, 0), (6, 1), (9, 1)], [(12, 2)]]  # idle walk attack die


def creature(image, w, h, x, y):
    return sprite(image, [(GROUPS[a // 8], Z7) for a in range(32)],
                  [frame(0, x, y, w, h), frame(0, x, y - 4, w, h), frame(1, x, y, w, h)],
                  [(0, 0, w, h), (0, h, w, h)])


SPRITES = [sprite(0)] * 19
SPRITES[0] = sprite(1, [], [frame(0, -16, -24, 16, 32), frame(0, 0, -24, 16, 32)], [(0, 0, 16, 32)])
SPRITES[1] = sprite(2, [([(10, 0)], (0, 0, 16, 16, 8, 16, 8))], [frame(0, -16, -40, 32, 48)],
                    [(0, 0, 32, 48)])
SPRITES[10] = sprite(3, [([(8, 0)], Z7)] * 8, [frame(0, -10, -34, 20, 36)], [(0, 0, 20, 36)])
SPRITES[11] = creature(4, 24, 24, -12, -22)
SPRITES[12] = creature(5, 32, 32, -16, -30)
SPRITES[14] = creature(6, 20, 40, -10, -38)
SPRITES[16] = sprite(7, [([(8, 0)], Z7), ([(8, 1)], Z7)],
                     [frame(0, -8, -14, 16, 16), frame(1, -8, -14, 16, 16)], [(0, 0, 16, 16), (16, 0, 16, 16)])
SPRITES[17] = sprite(8, [([(4, 0)], Z7)] * 8, [frame(0, -12, -44, 24, 48)], [(0, 0, 24, 48)])
SPRITES[18] = sprite(9, [([(4, 0)], Z7)] * 8, [frame(0, -8, -12, 16, 16)], [(0, 0, 16, 16)])


def res_dat():
    ends, pos = [], 0
    for s in SPRITES:
        pos += len(s)
        ends.append(pos)
    return (vi(1) + vi(0x42)                                 # one tile sheet: 4 columns, 2 rows
            + vi(1) + vi(0) + vi(2) + vi(0) + vi(1)           # wall ids 0, 1 = sprite 0 frames 0, 1
            + vi(1) + vi(1) + vi(1) + vi(0)                   # object id 0 = sprite 1 animation 0
            + vi(len(SPRITES)) + i32(0, *ends) + b''.join(SPRITES))


# ---- maps.dat ----------------------------------------------------------------------------------
def cell_px(h, cx, cy):  # pixel position of a cell centre on a map of height h
    return (h + cx - cy) * 16 + 16, (cx + cy) * 8 + 8


def game_map(w, h, tile_data, floor, walls, objects):
    """floor(x, y) -> 1-based tileData index; walls: [(x, y, side)]; objects: [(x, y)]."""
    aux = sorted(((((y * w + x) << 1) + side), side + 1) for x, y, side in walls)  # side 0 -> wall id 0
    meta = sorted((y * w + x, 1) for x, y in objects)
    return (vi(w) + vi(h) + vi(4) + vi(len(tile_data)) + s16(*tile_data)
            + vi(2) + vi(0) + vi(1) + vi(1) + vi(0) + vi(0)
            + bytes(floor(x, y) for y in range(h) for x in range(w))
            + vi(0) + s16(len(aux)) + b''.join(s16(k) + sb(v) for k, v in aux)
            + vi(0) + s16(len(meta)) + b''.join(s16(k) + sb(v) for k, v in meta))


TOWN_WALLS = [(10, y, 0) for y in range(6, 10)] + [(x, 4, 1) for x in range(3, 7)]
FIELD_WALLS = [(x, 12, 1) for x in range(4, 10)] + [(14, y, 0) for y in range(3, 9)]
TOWN_OBJECTS, FIELD_OBJECTS = [(5, 11)], [(7, 18), (18, 6)]


def field_floor(x, y):
    if 15 <= x <= 19 and 15 <= y <= 19 or 2 <= x <= 5 and 2 <= y <= 6:
        return 2                                     # dirt patches
    return 3 if (x * 7 + y * 3) % 11 == 0 else 1     # dark grass specks on grass


MAPS = [game_map(16, 16, [0, 1], lambda x, y: 2 if x == 8 or y == 8 else 1, TOWN_WALLS, TOWN_OBJECTS),
        game_map(24, 24, [0, 1, 3], field_floor, FIELD_WALLS, FIELD_OBJECTS)]


# ---- wm.dat ------------------------------------------------------------------------------------
WM = table([s16(160, 400) + sb(2) + sb(0) + s16(40, 80) + sb(16, 16) + sb(1) + s16(90, 240) + sb(24, 24)
            + sb(1) + s16(48, 112, 90, 240)
            + utf('Làng Đá') + utf('Cánh đồng sói') + utf('Bản đồ thế giới')])

# ---- p.dat, sk.dat -----------------------------------------------------------------------------
HEAD = [(0, 11, 20), (1, 2, 3), (2, 3, 2), (2, 4, 2), (3, 13, 5), (4, 9, 5)] + [(255, 0, 0)] * 6


def monster(spr, hp, atk, df, spd, exp, gold, aggro, reach, cool, size):
    return sb(spr) + s16(hp) + sb(atk, df, spd) + s16(exp) + sb(gold, aggro, reach, cool, size) + bytes(13)


P_DAT = (b''.join(sb(*t) for t in HEAD) + monster(11, 24, 8, 2, 2, 20, 5, 12, 20, 20, 20)
         + monster(12, 120, 14, 4, 2, 150, 60, 10, 24, 20, 28))
SK_DAT = sb(0, 40, 5, 30, 5, 48, 12, 0, 0, 0, 17, 0, 0) + sb(3, 60, 8, 20, 4, 20, 60, 6, 0, 0, 18, 0, 0)

# ---- g.dat, gs.dat -----------------------------------------------------------------------------
# id: (type, effects, requirements, weight, unidentified, price, icon, name, description)
ITEMS = {
    14: (5, [(2, 100)], [], 1, 0, 20, 0, 'Bình máu', 'Hồi phục 100 điểm sinh mệnh.'),
    15: (5, [(12, 50)], [], 1, 0, 30, 1, 'Bình phép', 'Hồi phục 50 điểm pháp lực.'),
    85: (8, [], [], 0, 0, 0, 2, 'Lông thiên nga', 'Lông chim trắng mềm, có người đang tìm nó.'),
    90: (6, [(0, 0)], [], 1, 0, 200, 3, 'Sách sét', 'Đọc xong liền học được kỹ năng sét đánh.'),
    91: (6, [(0, 1)], [], 1, 0, 300, 4, 'Sách cầu lửa', 'Đọc xong liền học được kỹ năng cầu lửa.'),
    105: (0, [(2, 80), (11, 100)], [], 4, 0, 5000, 5, 'Kiếm Thần Chiến', 'Kiếm của thần chiến tranh, uy lực vô song.'),
    106: (1, [(3, 70), (9, 50)], [], 6, 0, 5000, 6, 'Giáp Thần Chiến', 'Giáp của thần chiến tranh, đao thương bất nhập.'),
    107: (0, [(2, 15)], [(1, 15)], 5, 0, 150, 7, 'Rìu sắt', 'Rìu nặng, sức mạnh 15 mới cầm nổi.'),
    108: (2, [(3, 5)], [], 2, 1, 200, 8, 'Nhẫn cổ', 'Chiếc nhẫn cũ kỹ, chưa rõ công dụng.'),
}
G_DAT, GS_DAT = sb(109), sb(109)
for _i in range(109):
    _t, _e, _r, _w, _u, _p, _c, _n, _d = ITEMS.get(_i, (8, [], [], 0, 0, 0, 0, '', ''))
    G_DAT += sb(len(_e), len(_r), _t) + b''.join(sb(s) + s16(a) for s, a in _e + _r)
    GS_DAT += sb(_w, _u) + s16(_p) + sb(_c) + utf(_n) + utf(_d)

# ---- t.dat -------------------------------------------------------------------------------------
QUESTS = [('Sói ở cánh đồng', 'Già làng nhờ: dẹp đàn sói phía đông làng, hạ con đầu đàn.'),
          ('Cổng phong ấn', 'Cổng phong ấn phía bắc cánh đồng đang khóa, phải tìm cách mở nó ra.')]
T_DAT = b''.join(utf(a) + utf(b) for a, b in QUESTS + [('', '')] * (31 - len(QUESTS)))


# ---- s.dat -------------------------------------------------------------------------------------
def xy(h, cx, cy):
    return s16(*cell_px(h, cx, cy))


def script(main, pieces):
    """main(offsets) -> bytes; pieces: [(name, bytes)]. Pieces follow main; returns script, offsets."""
    start = len(main({n: 0 for n, _ in pieces}))
    offs = {}
    for n, b in pieces:
        offs[n] = start
        start += len(b)
    return main(offs) + b''.join(b for _, b in pieces), offs


TOWN_SCRIPT = script(lambda o: (
    sb(16, 4, 1, 0, 14, 1, 14, 2, 20, 3) + xy(16, 15, 8) + sb(2)
    + sb(12, 1) + s16(o['elder']) + sb(12, 2) + s16(o['shop']) + sb(12, 3) + s16(o['exit'])
    + sb(9) + xy(16, 8, 8) + sb(14, 2) + sb(9) + xy(16, 5, 8) + sb(10, 2) + sb(9) + xy(16, 8, 4) + sb(10, 2)
    + sb(7, 0, 35, 0, 8, 1)), [
    ('elder', sb(30, 0, 0, 21, 0, 1, 19, 1, 0)),
    ('shop', sb(30, 2, 1, 31, 4, 14, 15, 91, 107, 8, 42)),
    ('exit', sb(18, 1))])
TOWN_STRINGS = [
    'Người trẻ tuổi, ngươi rốt cục đã tới. Làng Đá chúng ta mấy ngày nay không được yên ổn, '
    'ban đêm luôn nghe tiếng sói tru rất gần. Dân làng không dám ra đồng làm việc, lương thực '
    'sắp không đủ rồi. Ta già rồi, chỉ có thể nhờ vào ngươi.',
    'Đàn sói ở cánh đồng phía đông làng, con đầu đàn rất hung dữ. Ngươi đi dẹp chúng giúp ta, '
    'cả làng sẽ cảm ơn ngươi!',
    'Hoan nghênh quang lâm! Cửa hàng nhỏ có thuốc và sách kỹ năng, ngươi cứ xem thử đi.']

FIELD_SCRIPT = script(lambda o: (
    sb(16, 12, 1, 0, 9) + xy(24, 3, 12) + sb(14, 4) + sb(29, 1) + sb(33, 2, 1) + s16(1) + xy(24, 18, 12)
    + sb(22, 0, -1) + sb(20, 3) + xy(24, 0, 12) + sb(2) + sb(12, 3) + s16(o['back'])
    + sb(20, 4) + xy(24, 12, 1) + sb(2) + sb(12, 4) + s16(0x8000 | o['gate'])
    + sb(20, 5) + xy(24, 23, 12) + sb(2) + sb(12, 5) + s16(o['end'])
    + sb(2, 6, 2, 7, 2, 8, 2, 9, 2, 10, 2, 11, 3, 4, 7, 0, 35, 0, 8, 1)), [
    ('back', sb(18, 0)),
    ('gate', sb(25, 0, 8, 1)),
    ('end', sb(21, 0, 2, 8, 57))])
FIELD_STRINGS = ['Cổng phong ấn đã mở']


def section(sprite_ids, icon_ids, rows, loot, rewards, start_map, music, peaceful, scr, strings):
    return (sb(len(sprite_ids), *sprite_ids) + sb(len(icon_ids), *icon_ids)
            + sb(len(rows)) + b''.join(sb(*r) for r in rows)
            + sb(len(loot), *loot) + sb(len(rewards)) + b''.join(sb(*r) for r in rewards)
            + sb(start_map, music, 0, peaceful, 0) + i32(len(scr)) + scr + i32(0)
            + i32(len(strings)) + b''.join(utf(s) for s in strings))


SECTIONS = [section([10], [0, 1], [], [], [], 0, 1, 1, TOWN_SCRIPT[0], TOWN_STRINGS),
            section([11, 12], [], [(0, 0, 1), (1, 1, 0)], [14, 108], [(60, 0, 25), (100, 1, 1)],
                    1, 2, 0, FIELD_SCRIPT[0], FIELD_STRINGS)]
S_DAT = sb(len(SECTIONS)) + s16(*[len(s) for s in SECTIONS]) + b''.join(SECTIONS)


# ---- write everything --------------------------------------------------------------------------
def main():
    os.makedirs(OUT, exist_ok=True)
    for n, im in IMAGES.items():
        write('%d.p' % n, im.p())
    write('splogo.png', flat(120, 60, (30, 60, 120)).png())
    write('bar.png', flat(152, 12, (40, 160, 40)).png())
    write('cmd.png', flat(28, 12, (90, 90, 90)).png())
    write('0.mid', midi(0, [60, 64, 67, 72, 67, 64, 60]))
    write('1.mid', midi(24, [67, 69, 71, 74, 71, 69, 67, 62]))
    write('2.mid', midi(48, [57, 60, 57, 55, 53, 55, 57]))
    write('res.dat', res_dat())
    write('maps.dat', table(MAPS))
    write('wm.dat', WM)
    write('p.dat', P_DAT)
    write('sk.dat', SK_DAT)
    write('g.dat', G_DAT)
    write('gs.dat', GS_DAT)
    write('t.dat', T_DAT)
    write('s.dat', S_DAT)


if __name__ == '__main__':
    main()

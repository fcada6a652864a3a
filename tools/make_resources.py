#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (run from the repo root).

Images are flat opaque colours, tiles are plain colours by tile id, levels follow loadLevel.
Only the Python standard library is used."""
import colorsys
import os
import struct
import zlib

OUT = "src/main/resources"


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG images
def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


# name: (sheet width, sheet height, colour); sheets are square grids of frames (see PLAN.md)
IMAGES = {
    "boxCorner1": (35, 26, (150, 170, 200)),     # dialog frame corner
    "boxCorner2": (17, 16, (110, 130, 170)),     # dialog frame base
    "explode1": (72, 68, (255, 200, 60)),        # 2x2 of 36x34, hit burst
    "enemy3": (32, 32, (220, 60, 60)),           # 2x2 of 16x16, hopper (kind 3)
    "enemy2": (87, 60, (230, 120, 200)),         # 3x3 of 29x20, flyer (kind 5)
    "enemy1": (111, 96, (200, 90, 30)),          # 3x3 of 37x32, walker (kind 7)
    "robo": (228, 222, (60, 160, 255)),          # 6x6 of 38x37, the player (kind 8)
    "board": (32, 8, (150, 90, 40)),             # platform, kind 9 (levels 1-12)
    "board2": (32, 8, (90, 150, 40)),            # platform, kind 18 (levels 13-20)
    "mines": (24, 18, (250, 250, 120)),          # 2x2 of 12x9: 0 mine, 1 bomb
    "roborosShot": (4, 4, (200, 255, 255)),      # player's bullet
    "enemy1shot": (17, 9, (255, 90, 0)),         # walker's shot
    "roborosExplosion": (156, 72, (255, 140, 0)),  # 2x2 of 78x36, death
    "disk": (24, 24, (0, 230, 160)),             # 2x2 of 12x12 (kind 20)
    "bonuses": (30, 22, (255, 230, 0)),          # 2x2 of 15x11 (kind 22, HUD icons)
    "keys": (16, 24, (255, 0, 255)),             # 2x2 of 8x12 (kind 23, frame = colour)
    "up": (9, 6, (200, 200, 200)),               # text paging arrows
    "down": (9, 6, (170, 170, 170)),
    "menu_bg": (16, 16, (20, 30, 70)),           # tiled behind the menu
    "menu": (86, 116, (40, 60, 110)),            # panel at (85, 4) behind the labels
    "menu_logo": (70, 60, (120, 40, 140)),       # at (5, 12)
    "energieBar": (74, 18, (70, 110, 70)),       # HUD at (2, 2), bar at x 30..71, y 7..16
    "f": (132, 36, (255, 255, 255)),             # bitmap font, 4 rows of 9 px
    "l": (176, 208, (90, 20, 20)),               # first splash
    "s": (176, 208, (20, 80, 40)),               # second splash
    "go": (176, 208, (60, 0, 60)),               # game over
}

# ---------------------------------------------------------------- palette and tiles
WALL, BG, MSG, EXIT, GATE, TELE, COL9, COL15, HAZ16, SECRET, COVER, LADDER, GLASS = (
    1, 9, 11, 16, 17, 18, 19, 24, 25, 26, 31, 32, 33)
SPECIAL = {WALL: 200, BG: 201, MSG: 204, EXIT: 205, GATE: 206, TELE: 207, COL9: 208,
           COL15: 209, HAZ16: 210, SECRET: 211, COVER: 211, LADDER: 212, GLASS: 213}
palette = [(0, 0, 0)]
for i in range(1, 200):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618) % 1.0, 0.75, 0.55 + 0.15 * (i % 3))
    palette.append((int(r * 255), int(g * 255), int(b * 255)))
palette += [(120, 120, 135), (16, 24, 44), (150, 100, 60), (44, 16, 30), (240, 220, 40),
            (40, 230, 70), (230, 30, 30), (190, 60, 230), (255, 150, 0), (0, 210, 230),
            (255, 50, 130), (95, 95, 105), (170, 120, 40), (180, 230, 255)]
palette += [(128, 128, 128)] * (255 - len(palette))


def tiles(late):
    out = bytearray([165])                       # ids 1..165, the highest the tables name
    for t in range(1, 166):
        p = SPECIAL.get(t) or (t + (60 if late else 0)) % 199 + 1
        if late and t in (WALL, BG):
            p += 2                               # other wall/background colours on levels 13-20
        out += bytes([16, 16]) + bytes([p]) * 256
    return bytes(out)


# ---------------------------------------------------------------- levels
class Level:
    def __init__(self, w, h=13, floor=11):
        self.w, self.h = w, h
        # per cell: [group, kind, flag, mask, back tile, middle tile, front tile]
        self.c = [[[0, 0, 0, 31, BG, 0, 0] for y in range(h)] for x in range(w)]
        self.objs = []
        for x in range(w):
            for y in (0,) + tuple(range(floor, h)):
                self.wall(x, y)
        for y in range(h):
            self.wall(0, y)
            self.wall(w - 1, y)

    def wall(self, x, y):
        self.c[x][y][:5] = [0, 0, 0, 0, WALL]

    def cell(self, x, y, kind, flag=0, group=0, mask=None, tile=None, front=0):
        c = self.c[x][y]
        c[0], c[1], c[2] = group, kind, flag
        if mask is not None:
            c[3] = mask
        if tile is not None:
            c[5] = tile
        c[6] = front

    def obj(self, kind, fw, fh, x, y, frame=0, extra=b""):
        self.objs.append((kind, struct.pack(">HHHiiH", kind, fw, fh, x, y, frame) + extra))

    def player(self, col, floor=11):             # standing on row `floor`, facing right
        self.obj(8, 38, 37, col * 16 + 8 - 19, floor * 16 - 37, 0, bytes([2]))

    def hopper(self, left, right, x, floor=11, health=2):
        self.obj(3, 16, 16, x, floor * 16 - 16, 0, struct.pack(">hhBBB", left, right, 1, 0, health))

    def flyer(self, left, right, x, y, health=1):
        self.obj(5, 29, 20, x, y, 0, struct.pack(">hhBBB", left, right, 1, 0, health))

    def walker(self, left, right, x, state=0, shoots=1, floor=11, health=2):
        self.obj(7, 37, 32, x, floor * 16 - 32, 0, struct.pack(">hhBBBB", left, right, 1, state, health, shoots))

    def platform(self, kind, group, on, lo, hi, motion, x, y):
        self.obj(kind, 32, 8, x, y, 0, struct.pack(">BBhhB", group, on, lo, hi, motion))

    def item(self, kind, col, frame=0, floor=11):  # 20 disk, 22 bonus, 23 key, resting on the floor
        w, h = {20: (12, 12), 22: (15, 11), 23: (8, 12)}[kind]
        self.obj(kind, w, h, col * 16 + (16 - w) // 2, floor * 16 - h - 2, frame)

    def data(self):
        counts = [0] * 24
        for kind, _ in self.objs:
            counts[kind] += 1
        out = struct.pack(">HBB", 4, self.w, self.h) + struct.pack(">24h", *counts)
        out += bytes(v for col in self.c for cell in col for v in cell[:4])
        for layer in (4, 5, 6):                  # back, middle (switchable), front
            out += struct.pack(">HHHH", 0, 0, 0, 0) + bytes(cell[layer] for col in self.c for cell in col)
        return out + struct.pack(">Hh", 1, len(self.objs)) + b"".join(o for _, o in self.objs)


def level1():
    L = Level(68)
    L.player(2)
    L.cell(4, 9, 1, flag=1, tile=MSG)            # message: messages[30]
    L.cell(6, 10, 15, tile=COL15)                # collectible taken by walking
    L.hopper(7, 10, 128)
    L.walker(14, 17, 230, state=2, shoots=0, health=1)  # friendly walker, message 48
    for y in (9, 10):
        L.cell(18, y, 0, mask=15, tile=GLASS)    # stops stray shots before the switches, not you
    for x in range(21, 29):                      # ledge on row 6 ending in the secret room
        L.wall(x, 6)
    for x in (19, 20):                           # ladder up to the ledge (its top cells hold you)
        for y in range(4, 11):
            L.cell(x, y, 0, mask=62 if y == 6 else 63, tile=LADDER)
    for x in range(25, 29):
        L.wall(x, 1)
        L.wall(x, 2)
    for y in range(3, 6):
        L.wall(28, y)
        L.cell(25, y, 14, flag=31, group=1, mask=0, tile=SECRET)  # opens with group 1
        for x in (26, 27):
            L.cell(x, y, 0, group=1, front=COVER)                # hidden chamber
    L.item(20, 26, floor=6)                      # disk in the secret room
    L.cell(22, 9, 13, flag=1, group=1, tile=69)  # switch: fire standing in it -> group 1
    L.platform(9, 1, 0, 464, 592, 0, 464, 112)   # group 1 platform, moves right/left
    L.cell(30, 10, 4, flag=2, group=2, tile=5)   # switch to shoot -> group 2
    L.cell(32, 9, 1, flag=9, tile=MSG)           # message: messages[38], data flows
    for x in (33, 34, 35):
        L.cell(x, 11, 6, flag=0, group=2, mask=0, tile=82)  # conveyor pushing left
    L.cell(36, 11, 2, flag=1, group=2, mask=0, tile=83)     # conveyor pushing left (on)
    L.cell(37, 11, 3, flag=0, group=2, mask=0, tile=84)     # conveyor pushing right (off)
    L.cell(39, 10, 5, flag=1, group=2, tile=13)  # hazards, switched off by group 2
    L.cell(40, 10, 11, flag=1, group=2, tile=88)
    L.cell(41, 10, 12, flag=1, group=2, tile=43)
    L.cell(42, 10, 16, tile=HAZ16)               # always on
    L.cell(43, 10, 9, group=3, tile=COL9)        # collectible taken by a shot
    L.item(22, 44, frame=0)                      # energy
    L.item(23, 45, frame=1)                      # red key
    L.cell(46, 9, 1, flag=6, tile=MSG)           # message: messages[35], gates
    for y in range(1, 11):
        L.cell(48, y, 8, flag=1, mask=0, tile=GATE)  # red gate
    L.item(22, 49, frame=1)                      # freezes enemies
    L.flyer(50, 55, 820, 146)
    L.cell(52, 11, 10, flag=4, group=4, mask=0, tile=TELE)  # teleport pair 4: 52 -> 62
    L.cell(62, 11, 10, flag=4, group=4, mask=0, tile=TELE)
    L.walker(56, 61, 940)
    L.item(20, 60)
    L.item(22, 63, frame=2)                      # bomb
    L.item(22, 64, frame=3)                      # mine
    L.cell(66, 9, 7, tile=EXIT)
    L.cell(66, 10, 7, tile=EXIT)
    return L


def room(index):
    L = Level(16)
    L.player(2)
    L.cell(5, 10, 15, tile=COL15)
    L.item(20, 7)
    if index % 3 == 1:
        L.hopper(9, 13, 180)
    elif index % 3 == 2:
        L.flyer(8, 13, 200, 146)
    else:
        L.walker(8, 14, 200)
    kind = 9 if index < 12 else 18               # the platform kind switches at level 13
    L.platform(kind, 5, 0, 96, 160, 0, 96, 64)
    L.cell(14, 9, 7, tile=EXIT)
    L.cell(14, 10, 7, tile=EXIT)
    return L


# ---------------------------------------------------------------- MIDI
def midi(notes, program):
    ev = bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 100, 0x30, 0x80, n, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in IMAGES.items():
        put(name + ".png", png(w, h, rgb))
    put("p.b", b"".join(bytes(c) for c in palette))
    put("tiles.b", tiles(False))
    put("tiles2.b", tiles(True))
    put("0.b", level1().data())
    for i in range(1, 20):
        put("%d.b" % i, room(i).data())
    put("m.mid", midi([60, 64, 67, 72, 67, 64], 0))
    put("ld.mid", midi([72, 76, 79, 84], 0))
    put("v.mid", midi([60, 62, 64], 0))

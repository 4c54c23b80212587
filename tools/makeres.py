#!/usr/bin/env python3
"""Generate the binary resources of the ball game .

Standard library only.  Writes everything into src/main/resources/:

  /data                 tables read by Sprites.loadLevelData
  /r0 .. /r40           route files (agent routes, also kind-20 waypoints via levelRoutes[n] = n)
  /level0 .. /level40   level item lists
  /s<id>                sprite sets (ids 0..29 = spriteSetIds index, 40..43 extras / loading)
  i0 .. i44             packed images (no slash, no extension)
  /br0 /splash_us /splash_eu /mt_us /mt_eu   plain PNGs
  /snd1.wav .. /snd10.wav   silent sounds

The language files (/lang, /txt_us, /txt_es) are NOT written here.

Run:  python3 tools/makeres.py
"""
import colorsys
import math
import os
import random
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

NUM_LEVELS = 41
SCREEN_W, SCREEN_H = 176, 220
ORBIT_CX, ORBIT_CY = 88, 110           # orbit centre on screen
ORBIT_SHIFT = 0                        # (220 - 220) / 2, added to item y in orbit modes

PADDLE, ORBIT, ARCADE = 0, 1, 2

# ---------------------------------------------------------------------------
# Sprite set ids
# ---------------------------------------------------------------------------
TUNING = list(range(30))               # spriteSetIds[i] = i: sprite-set id for table index i
BARRIER_SET = 40                       # extras[0]: barrier drawn on the paddle line
EXIT_SETS = [41, 42]                   # extras[1], extras[2]: exit sprite sets
LOADING_SET = 43                       # settings type 4: loading animation
EXTRAS = [BARRIER_SET] + EXIT_SETS

# ---------------------------------------------------------------------------
# Low level writers (big-endian, java.io.DataInputStream semantics)
# ---------------------------------------------------------------------------


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        assert -128 <= v <= 255, v
        self.b += struct.pack(">B", v & 0xFF)

    def short(self, v):
        assert -32768 <= v <= 65535, v
        self.b += struct.pack(">H", v & 0xFFFF)

    def int(self, v):
        self.b += struct.pack(">I", v & 0xFFFFFFFF)

    def raw(self, data):
        self.b += data

    def byte_list(self, values):
        """short count, then count bytes"""
        self.short(len(values))
        for v in values:
            self.byte(v)

    def int_list(self, values):
        self.short(len(values))
        for v in values:
            self.int(v)


def write_file(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(data))
    WRITTEN.append(name)


WRITTEN = []

# ---------------------------------------------------------------------------
# PNG (single colour, RGBA 8 bit)
# ---------------------------------------------------------------------------


def png(width, height, rgba):
    def chunk(tag, data):
        c = struct.pack(">I", len(data)) + tag + data
        return c + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)

    row = b"\x00" + bytes(rgba) * width          # filter byte 0 + pixels
    raw = row * height
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(index, alpha=255):
    """Distinct plain colour number `index` (golden-ratio hue walk)."""
    h = (index * 0.618033988749895) % 1.0
    s = 0.55 + 0.4 * ((index * 7) % 3) / 2.0
    v = 0.65 + 0.35 * ((index * 5) % 2)
    r, g, b = colorsys.hsv_to_rgb(h, s, v)
    return (int(r * 255), int(g * 255), int(b * 255), alpha)


# ---------------------------------------------------------------------------
# Java fixed point scaling (Util.toFixed / parseFixed / multiply / toInt, 16.16)
# ---------------------------------------------------------------------------
FX_074 = int(0.74 * 65536)
FX_076 = int(0.76 * 65536)


def java_scale(v, fx):
    return (v * fx) >> 16


def to_level_x(sx):
    """level x whose scaled (0.74) value is the screen x sx"""
    lx = int(round(sx / 0.74))
    while java_scale(lx, FX_074) < sx:
        lx += 1
    return lx


def to_level_y(sy, mode):
    if mode != PADDLE:
        sy -= ORBIT_SHIFT
    ly = int(round(sy / 0.76))
    while java_scale(ly, FX_076) < sy:
        ly += 1
    return ly


def screen_pos(lx, ly, mode):
    y = java_scale(ly, FX_076)
    if mode != PADDLE:
        y += ORBIT_SHIFT
    return java_scale(lx, FX_074), y


# ---------------------------------------------------------------------------
# Level table values (index = level number)
# ---------------------------------------------------------------------------
LEVEL_MODES = [
    0, 1, 2, 0, 1, 0, 2, 0, 1, 0,      # 0..9
    2, 0, 1, 0, 2, 0, 1, 2, 0, 1,      # 10..19
    2, 0, 0, 1, 2, 1, 0, 2, 0, 1,      # 20..29
    2, 0, 1, 0, 2, 1, 0, 2, 1, 0,      # 30..39
    2,                                 # 40
]
assert len(LEVEL_MODES) == NUM_LEVELS and LEVEL_MODES[:3] == [0, 1, 2]

MAX_HEALTH = 100
POINT_VALUES = [20, 0, BARRIER_SET]        # itemSlotY, difficulty, exitTile (= extras[0])
# health regained every 17 ticks while bricks remain
LEVEL_AMMO = [2 if n < 10 else (1 if n < 25 else 0) for n in range(NUM_LEVELS)]
# health lost per lost ball
LEVEL_DRAIN = [5 + min(10, n // 4) for n in range(NUM_LEVELS)]
# orbit gap geometry type 1..3 (wide gaps early)
LEVEL_GRAVITY = [1 if n < 12 else (2 if n < 28 else 3) for n in range(NUM_LEVELS)]
# start health
LEVEL_START_HEALTH = [100 - (n * 40) // (NUM_LEVELS - 1) for n in range(NUM_LEVELS)]
# extras[levelTileIds[n] + 1] is the exit sprite set of level n
LEVEL_TILE_IDS = [n % len(EXIT_SETS) for n in range(NUM_LEVELS)]
# ball base speed
BASE_SPEEDS = [8 + min(3, n // 10) for n in range(NUM_LEVELS)]
# route file used for kind-20 waypoints
EVENTS = list(range(NUM_LEVELS))
# background index 0..10 into Sprites.backgroundImages
LEVEL_TILES = [n % 11 for n in range(NUM_LEVELS)]
# intro texts: labels[3] indices; list 15 is the intro of level 32
ROUTES_WAVES = [[k] for k in range(15)] + [[15, 16]]

# Actor layouts: (shape, count, rgb, start radius, end radius, frames)
ACTOR_LAYOUTS = [
    (2, 6, 0xFFFF00, 2, 10, 6),   # [0] hit effect: 6 yellow lines
    (1, 0, 0x00FFFF, 4, 14, 8),   # [1] drop effect: cyan ring
    (0, 0, 0x808080, 2, 2, 0),    # [2] spare
    (0, 0, 0x808080, 2, 2, 0),    # [3] spare
    (0, 0, 0x808080, 2, 2, 0),    # [4] spare
    (0, 0, 0x808080, 2, 2, 0),    # [5] spare
    (0, 0, 0xFF0000, 4, 4, 0),    # [6] ball with POWER_CONTINUE: red r4
    (0, 0, 0xFFFFFF, 3, 3, 0),    # [7] normal ball: white r3
    (0, 0, 0xFF8000, 5, 5, 0),    # [8] ball with POWER_BOMB: orange r5
]


def signed16(v):
    v &= 0xFFFF
    return v - 0x10000 if v >= 0x8000 else v


def write_data():
    o = Out()
    o.short(len(TUNING))               # ignored
    o.byte(TUNING[0])
    o.byte(0)                          # two skipped bytes
    o.byte(0)
    for i in range(1, 30):
        o.byte(TUNING[i])
    o.byte_list(POINT_VALUES)
    o.byte_list(LEVEL_AMMO)
    o.int(MAX_HEALTH)
    o.byte_list(LEVEL_DRAIN)
    o.byte_list(LEVEL_GRAVITY)
    total = sum(1 + len(w) for w in ROUTES_WAVES)
    o.short(total)
    for w in ROUTES_WAVES:
        o.byte(len(w))
        for v in w:
            o.byte(v)
    o.int_list(LEVEL_START_HEALTH)
    o.byte_list(LEVEL_TILE_IDS)
    o.byte_list(BASE_SPEEDS)
    o.byte_list(EVENTS)
    o.byte_list(LEVEL_MODES)
    o.byte_list(LEVEL_TILES)
    # settings: one (type 4 = loadingSpriteId)
    o.short(1)
    o.byte(4)
    o.byte(LOADING_SET)
    # extras: byte sprite set, short ignored
    o.short(len(EXTRAS))
    for e in EXTRAS:
        o.byte(e)
        o.short(0)
    # actor layouts
    o.short(len(ACTOR_LAYOUTS))
    for shape, cnt, rgb, r0, r1, frames in ACTOR_LAYOUTS:
        d = [0] * 16
        d[0], d[1] = shape, cnt
        d[2], d[3] = (rgb >> 16) & 0xFF, signed16(rgb & 0xFFFF)
        d[4], d[5], d[6] = r0, r1, frames
        o.byte(d[0]); o.byte(d[1]); o.short(d[2]); o.short(d[3])
        for k in range(4, 8):
            o.byte(d[k])
        o.short(d[8]); o.short(d[9])
        for k in range(10, 16):
            o.byte(d[k])
        o.short(0)                     # path length: no per-frame offsets
        o.short(0)                     # ignored
    write_file("data", o.b)


# ---------------------------------------------------------------------------
# Routes (/r<n>): a closed loop; node i links to i+1 (first link = waypoint
# successor), some nodes get a second random link for the agents.
# Coordinates are chosen so the same node is inside the play area both
# unscaled (waypoints, screen px) and scaled by 0.74 (agents).
# ---------------------------------------------------------------------------


def route_nodes(n):
    mode = LEVEL_MODES[n]
    rnd = random.Random(1000 + n)
    count = 4 + (n % 5)                       # 4..8 nodes
    if mode == PADDLE:
        cx, cy, rx, ry = 88 + rnd.randint(-8, 8), 70, 60, 32 + rnd.randint(0, 8)
    else:
        cx, cy, rx, ry = 101, 127, 20, 20
    pts = []
    for i in range(count):
        a = 2 * math.pi * i / count - math.pi / 2
        pts.append((int(round(cx + rx * math.cos(a))), int(round(cy + ry * math.sin(a)))))
    links = []
    for i in range(count):
        lk = [(i + 1) % count]
        if count > 4 and rnd.random() < 0.5:
            other = rnd.choice([j for j in range(count) if j not in (i, (i + 1) % count)])
            lk.append(other)
        links.append(lk)
    return pts, links


def check_route_point(n, x, y):
    mode = LEVEL_MODES[n]
    sx, sy = java_scale(x, FX_074), java_scale(y, FX_074)
    if mode == PADDLE:
        assert 10 <= x <= SCREEN_W - 10 and 10 <= y <= 150, (n, x, y)      # waypoint (unscaled)
        assert 10 <= sx <= SCREEN_W - 10 and 10 <= sy <= 150, (n, sx, sy)  # agent (scaled)
    else:
        assert math.hypot(x - ORBIT_CX, y - ORBIT_CY) <= 55, (n, x, y)
        assert math.hypot(sx - ORBIT_CX, sy - ORBIT_CY) <= 60, (n, sx, sy)


def write_routes():
    for n in range(NUM_LEVELS):
        pts, links = route_nodes(n)
        o = Out()
        o.short(len(pts))
        for (x, y), lk in zip(pts, links):
            check_route_point(n, x, y)
            o.int((x << 12) | y)
            o.short(len(lk))
            for v in lk:
                o.byte(v)
        write_file("r%d" % n, o.b)


# ---------------------------------------------------------------------------
# Levels
# ---------------------------------------------------------------------------
# Level item kinds (tag 11 cellState)
BRICKS = range(10)
DEFLECTOR, BUMPER, CAPSULE, BOMB, BOMB2, LAUNCHER, STICKY, GROWER, PUSHER, EXPLOSIVE, WALKER = \
    10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
AGENTS = range(30, 37)

# parameter tags
T_SIZEBACK, T_TEMPLATE, T_PARAM1, T_X, T_Y, T_METHOD, T_LIGHT, T_KIND, T_CAPACITY, T_DIR, T_ROT = \
    1, 2, 3, 6, 7, 8, 9, 11, 12, 13, 14
TAG_FORMAT = {1: "short", 2: "short", 3: "byte", 6: "short", 7: "short", 8: "byte",
              9: "byte", 11: "byte", 12: "int", 13: "byte", 14: "byte"}

# slots (screen px) where items may be placed
PADDLE_SLOTS = [(x, y) for y in range(28, 141, 16) for x in range(16, 161, 18)]
ORBIT_SLOTS = [(x, y) for y in range(62, 159, 16) for x in range(48, 129, 20)
               if math.hypot(x - ORBIT_CX, y - ORBIT_CY) <= 50]


class LevelBuilder:
    def __init__(self, n):
        self.n = n
        self.mode = LEVEL_MODES[n]
        self.items = []                 # list of [(tag, value), ...]
        self.rnd = random.Random(n * 7919 + 17)
        slots = PADDLE_SLOTS if self.mode == PADDLE else ORBIT_SLOTS
        self.free = list(slots)
        self.kinds = set()
        self.agent_count = 0

    # -- positions --------------------------------------------------------
    def take(self, pos=None):
        """Reserve a slot: the given one (or nearest free), else a random one."""
        if pos is None:
            pos = self.rnd.choice(self.free)
        else:
            pos = min(self.free, key=lambda p: (p[0] - pos[0]) ** 2 + (p[1] - pos[1]) ** 2)
        self.free.remove(pos)
        return pos

    def add(self, kind, pos, **tags):
        sx, sy = pos
        params = [(T_KIND, kind), (T_X, to_level_x(sx)), (T_Y, to_level_y(sy, self.mode))]
        names = {"sizeBack": T_SIZEBACK, "template": T_TEMPLATE, "param1": T_PARAM1,
                 "method": T_METHOD, "light": T_LIGHT, "capacity": T_CAPACITY,
                 "direction": T_DIR, "rotation": T_ROT}
        for key, value in tags.items():
            if value is not None:
                params.append((names[key], value))
        self.items.append(params)
        self.kinds.add(kind)
        if kind in AGENTS:
            self.agent_count += 1
        if tags.get("sizeBack") and tags["sizeBack"] >= 30:
            self.kinds.add(("companion", tags["sizeBack"]))
            self.agent_count += 1

    # -- item helpers -----------------------------------------------------
    def brick(self, kind=0, pos=None, capacity=None, state=None, **tags):
        self.add(kind, self.take(pos), capacity=capacity, direction=state, **tags)

    def bricks(self, count, kinds=(0,), capacity=None, state=None, positions=None):
        for i in range(count):
            pos = positions[i] if positions else None
            k = kinds[i % len(kinds)]
            st = state() if callable(state) else state
            self.brick(k, pos, capacity=capacity, state=st)

    def item(self, kind, pos=None, **tags):
        self.add(kind, self.take(pos), **tags)

    def agent(self, kind, pos=None):
        self.add(kind, self.take(pos))

    def walker_with_riders(self, riders, rider_kinds=(0,), capacity=None):
        """Kind-20 walker as FIRST item plus `riders` bricks riding the waypoint loop."""
        assert not self.items, "the walker must be the first file item"
        pts, _ = route_nodes(EVENTS[self.n])
        # walker: invisible, tag 13 = start waypoint index
        sx, sy = self.way_to_screen(pts[0])
        self.add(WALKER, (sx, sy), direction=0)
        step = max(1, len(pts) // riders)
        for i in range(riders):
            w = (i * step) % len(pts)
            pos = self.way_to_screen(pts[w])
            self.add(rider_kinds[i % len(rider_kinds)], pos, capacity=capacity,
                     rotation=w, method=5)

    def way_to_screen(self, p):
        # waypoints are screen px, items get scaled (and shifted in orbit modes)
        return p

    # -- output -----------------------------------------------------------
    def check(self):
        bricks = 0
        for params in self.items:
            d = dict(params)
            kind = d[T_KIND]
            sx, sy = screen_pos(d[T_X], d[T_Y], self.mode)
            if self.mode == PADDLE:
                assert 16 <= sx <= SCREEN_W - 16 and 20 <= sy <= 140, (self.n, kind, sx, sy)
            else:
                assert math.hypot(sx - ORBIT_CX, sy - ORBIT_CY) <= 55, (self.n, kind, sx, sy)
            if kind < 10:
                bricks += 1
                st = d.get(T_DIR, 0)
                assert 0 <= st <= 7
            if kind in AGENTS:
                assert T_DIR not in d and T_ROT not in d
            if T_ROT in d:
                assert self.items[0][0] == (T_KIND, WALKER)
        assert bricks > 0, self.n                  # winnable: bricks exist and can be destroyed
        assert self.agent_count <= 20, self.n
        assert len(self.items) <= 60, self.n

    def bytes(self):
        self.check()
        o = Out()
        o.int(len(self.items))
        for params in self.items:
            o.byte(0)
            o.short(len(params))
            for tag, value in params:
                o.byte(tag)
                getattr(o, TAG_FORMAT[tag])(value)
        return o.b


def build_level(n):
    L = LevelBuilder(n)
    r = L.rnd
    mode = L.mode
    C = (ORBIT_CX, ORBIT_CY)

    def ring(count, radius, phase=0.0):
        return [(int(round(ORBIT_CX + radius * math.cos(phase + 2 * math.pi * i / count))),
                 int(round(ORBIT_CY + radius * math.sin(phase + 2 * math.pi * i / count))))
                for i in range(count)]

    def row(y, count, spacing=24):
        x0 = SCREEN_W // 2 - spacing * (count - 1) // 2
        return [(x0 + spacing * i, y) for i in range(count)]

    if n == 0:      # paddle: 8 plain bricks, 2 hits each
        L.bricks(8, capacity=2, positions=row(44, 4, 48) + row(76, 4, 48))
    elif n == 1:    # orbit: a few bricks
        L.bricks(6, capacity=2, positions=ring(6, 36))
    elif n == 2:    # arcade: 8 bricks
        L.bricks(8, kinds=(0, 1), capacity=2, positions=ring(6, 40) + [C, (88, 90)])
    elif n == 3:    # paddle + capsule
        L.bricks(10, kinds=(0, 1, 2), capacity=3, positions=row(44, 5) + row(76, 5))
        L.item(CAPSULE, (88, 108))
    elif n == 4:    # orbit + bumper
        L.bricks(8, kinds=(1, 2), capacity=3, positions=ring(8, 40))
        L.item(BUMPER, C)
    elif n == 5:    # paddle + deflectors
        L.bricks(10, kinds=(2, 3), capacity=3, positions=row(40, 5) + row(60, 5))
        for d, p in enumerate([(16, 108), (52, 124), (124, 124), (160, 108)]):
            L.item(DEFLECTOR, p, direction=[2, 1, 1, 0][d])
        L.item(DEFLECTOR, (88, 92), direction=3)
    elif n == 6:    # arcade + agent 30 (repairs bricks)
        L.bricks(8, kinds=(2, 3), capacity=3, positions=ring(8, 38))
        L.agent(30, C)
    elif n == 7:    # paddle + bomb (kind 13, range 30)
        L.bricks(12, kinds=(3,), capacity=4, positions=row(44, 6) + row(60, 6))
        L.item(BOMB, (88, 92), direction=30, capacity=8)
    elif n == 8:    # orbit + explosives
        L.bricks(8, kinds=(3, 4), capacity=4, positions=ring(8, 42))
        L.item(EXPLOSIVE, (72, 110), capacity=2, sizeBack=2, template=5, light=30)
        L.item(EXPLOSIVE, (104, 110), capacity=2, sizeBack=2, template=5, light=30)
    elif n == 9:    # paddle: waypoint walker + riding bricks
        L.walker_with_riders(4, rider_kinds=(4,), capacity=3)
        L.bricks(6, kinds=(4,), capacity=4, positions=row(124, 6, 26))
    elif n == 10:   # arcade + launcher
        L.bricks(10, kinds=(4, 5), capacity=4, positions=ring(10, 42))
        L.item(LAUNCHER, C)
    elif n == 11:   # paddle + sticky (16) + growers (17)
        L.bricks(12, kinds=(5,), capacity=4, state=2, positions=row(36, 6) + row(52, 6))
        L.item(STICKY, (52, 100))
        L.item(GROWER, (88, 100), direction=1)
        L.item(GROWER, (124, 100))
    elif n == 12:   # orbit + agents 31 and 33, two "priority" bricks
        L.bricks(8, kinds=(5, 6), capacity=4, positions=ring(8, 40))
        L.brick(6, (88, 98), capacity=4, template=2)
        L.brick(6, (88, 122), capacity=4, template=3)
        L.agent(31)
        L.agent(33)
    elif n == 13:   # paddle + pushers + bomb variant 14
        L.bricks(12, kinds=(6,), capacity=4, state=1, positions=row(36, 6) + row(52, 6))
        L.item(PUSHER, (34, 100))
        L.item(PUSHER, (142, 100))
        L.item(BOMB2, (88, 84), direction=26, capacity=6)
    elif n == 14:   # arcade + agents 34, 35
        L.bricks(10, kinds=(6, 7), capacity=5, positions=ring(10, 42))
        L.agent(34, (88, 94))
        L.agent(35, (88, 126))
    elif n == 15:   # paddle + agent 36 + bricks carrying companion agents 30
        L.bricks(10, kinds=(7,), capacity=4, positions=row(36, 5) + row(52, 5))
        L.brick(7, (34, 84), capacity=4, sizeBack=30)
        L.brick(7, (142, 84), capacity=4, sizeBack=30)
        L.agent(36, (88, 116))
    elif n == 16:   # orbit + carrier agent 32 (lockIndex via param1) + companion 31
        L.bricks(6, kinds=(7, 8), capacity=4, positions=ring(6, 44))
        L.brick(8, (88, 90), capacity=4, param1=1)
        L.brick(8, (68, 110), capacity=4, param1=2)
        L.brick(8, (108, 110), capacity=4, param1=3)
        L.brick(8, (88, 130), capacity=4, sizeBack=31)
        L.agent(32)
    elif n == 17:   # arcade + companions 32, 33 and a capsule carrying companion 34
        L.bricks(8, kinds=(8, 9), capacity=5, positions=ring(8, 42))
        L.brick(9, (72, 110), capacity=5, sizeBack=32, param1=2)
        L.brick(9, (104, 110), capacity=5, sizeBack=33)
        L.item(CAPSULE, C, sizeBack=34)
    elif n == 18:   # paddle + companions 35, 36 + explosive
        L.bricks(12, kinds=(9,), capacity=5, positions=row(36, 6) + row(52, 6))
        L.brick(9, (34, 76), capacity=5, sizeBack=35)
        L.brick(9, (142, 76), capacity=5, sizeBack=36)
        L.item(EXPLOSIVE, (88, 76), capacity=2, sizeBack=3, template=4, light=36)
    elif n == 19:   # orbit: walker + riders + mixed bricks
        L.walker_with_riders(3, rider_kinds=(1, 2, 3), capacity=4)
        L.bricks(8, kinds=tuple(range(10)), capacity=4, positions=ring(8, 46, 0.4))
    else:
        build_mixed(L)
    return L


# Feature schedule for levels 20..40 (each level uses the listed features on top of bricks)
MIXED_FEATURES = {
    20: ["bumper", "capsule", "agents"],
    21: ["walker", "deflect", "capsule"],
    22: ["bomb", "pusher", "companions"],
    23: ["explosive", "launcher", "agents"],
    24: ["sticky", "grower", "capsule"],
    25: ["walker", "bumper", "companions"],
    26: ["launcher", "deflect", "agents"],
    27: ["bomb14", "explosive", "capsule"],
    28: ["pusher", "grower", "agents", "companions"],
    29: ["deflect", "bomb", "capsule"],
    30: ["walker", "sticky", "agents"],
    31: ["explosive", "launcher", "companions"],
    32: ["bumper", "bomb14", "agents", "capsule"],
    33: ["walker", "pusher", "companions"],
    34: ["deflect", "grower", "agents"],
    35: ["explosive", "bomb", "capsule", "companions"],
    36: ["launcher", "sticky", "agents"],
    37: ["walker", "bumper", "explosive", "agents"],
    38: ["bomb14", "pusher", "companions", "capsule"],
    39: ["deflect", "launcher", "agents", "companions"],
    40: ["walker", "bomb", "explosive", "agents", "companions", "capsule"],
}


def build_mixed(L):
    n, r, mode = L.n, L.rnd, L.mode
    feats = MIXED_FEATURES[n]
    stage = (n - 20) / 20.0                    # 0 .. 1
    capacity = 5 + int(round(3 * stage))       # 5..8 (8 = one state per hit)
    if "walker" in feats:
        L.walker_with_riders(2 + n % 3, rider_kinds=(n % 10, (n + 3) % 10), capacity=capacity)
    nbricks = (12 if mode == PADDLE else 9) + int(round(6 * stage))
    if mode != PADDLE:
        nbricks = min(nbricks, 12)
    kinds = tuple(sorted({n % 10, (n * 3) % 10, (n * 7 + 1) % 10}))
    L.bricks(nbricks, kinds=kinds, capacity=capacity, state=lambda: r.choice([0, 0, 1, 2, 3, 4]))
    for f in feats:
        if f == "bumper":
            L.item(BUMPER)
        elif f == "capsule":
            L.item(CAPSULE)
        elif f == "deflect":
            for d in range(2 if mode != PADDLE else 4):
                L.item(DEFLECTOR, direction=(d + n) % 4 if mode != PADDLE else [0, 1, 2, 1][d])
        elif f == "bomb":
            L.item(BOMB, direction=24 + n % 10, capacity=8)
        elif f == "bomb14":
            L.item(BOMB2, direction=20 + n % 12, capacity=6)
        elif f == "launcher":
            L.item(LAUNCHER)
        elif f == "sticky":
            L.item(STICKY)
        elif f == "grower":
            L.item(GROWER, direction=n % 2)
        elif f == "pusher":
            L.item(PUSHER)
            if mode == PADDLE:
                L.item(PUSHER)
        elif f == "explosive":
            for _ in range(2):
                L.item(EXPLOSIVE, capacity=2, sizeBack=1 + n % 3, template=3 + n % 3, light=28 + n % 8)
        elif f == "agents":
            count = 1 + (n % 3) + int(stage * 2)
            for i in range(count):
                k = 30 + (n + i * 3) % 7
                L.agent(k)
            if any(30 + (n + i * 3) % 7 in (30, 31) for i in range(count)):
                L.brick(kinds[0], capacity=capacity, template=2 + n % 3)   # preferred target
            if any(30 + (n + i * 3) % 7 == 32 for i in range(count)):
                L.brick(kinds[0], capacity=capacity, param1=1)
                L.brick(kinds[-1], capacity=capacity, param1=2 + n % 2)
        elif f == "companions":
            for i in range(1 + n % 3):
                L.brick(kinds[i % len(kinds)], capacity=capacity, sizeBack=30 + (n + 2 * i) % 7)


def write_levels():
    usage = {}
    for n in range(NUM_LEVELS):
        L = build_level(n)
        write_file("level%d" % n, L.bytes())
        usage[n] = L
    return usage


# ---------------------------------------------------------------------------
# Sprite sets
# ---------------------------------------------------------------------------
# frame sizes (w, h) per sprite-set id
SET_SIZE = {}
for i in range(30):
    SET_SIZE[i] = (16, 12)                          # bricks / items
for i in (14, 15, 16, 17, 18, 19, 27):              # agents (cellImages 18..24)
    SET_SIZE[i] = (14, 14)
SET_SIZE[20] = (7, 7)                               # ball
SET_SIZE[21] = (45, 6)                              # paddle
SET_SIZE[24] = (14, 14)                             # HUD power icons
SET_SIZE[26] = (6, 6)                               # shot of agent 36
SET_SIZE[28] = (6, 6)                               # shot of agent 35 / launcher segment
SET_SIZE[BARRIER_SET] = (24, 8)
for i in EXIT_SETS:
    SET_SIZE[i] = (24, 24)
SET_SIZE[LOADING_SET] = (24, 24)

BALL_SET = 20
SEQUENCE_COUNT = 14


def sprite_set(set_id):
    fw, fh = SET_SIZE[set_id]
    frames = 8 if set_id == BALL_SET else 4
    o = Out()
    data = png(fw * frames, fh, colour(set_id + 3))
    assert len(data) < 32768
    o.short(len(data))
    o.raw(data)
    o.short(fw)
    o.short(SEQUENCE_COUNT)
    for s in range(SEQUENCE_COUNT):
        if set_id == BALL_SET and s == 9:
            seq = list(range(8))                    # Level reads getFrame() 0..7
        else:
            count = 2 + (s % 3)                     # 2..4 frames
            seq = [(s + k) % frames for k in range(count)]
        o.short(len(seq))
        for f in seq:
            o.byte(f)
            o.byte(2 + (s % 2))                     # delay 2..3
        o.byte(1)                                   # end flag
    values = [-8, -8, 8, 8]                         # hit box left, top, right, bottom
    o.short(len(values))
    for v in values:
        o.short(v)
    return o.b


def write_sprite_sets():
    for set_id in sorted(SET_SIZE):
        write_file("s%d" % set_id, sprite_set(set_id))


# ---------------------------------------------------------------------------
# Images
# ---------------------------------------------------------------------------
BG_IMAGES = [0, 5, 11, 12, 13, 14, 15, 16, 17]
PACKED = {
    1: (16, 16, 255),      # OK icon
    2: (9, 16, 255),       # two 9x8 arrow frames stacked
    3: (176, 220, 255),    # menu background (opaque)
    4: (176, 22, 255),     # title bar
    6: (60, 10, 255),      # in-game digit strip
    7: (20, 20, 255), 8: (20, 20, 255), 9: (20, 20, 255),     # mode icons
    10: (80, 12, 255),     # digit strip (10 x 8x12)
    18: (60, 10, 255),     # in-game digit strip
    19: (80, 12, 255),     # digit strip
    20: (12, 12, 255), 21: (12, 12, 255),                     # award icons
    22: (24, 6, 255),      # 4 selector dots 6x6
    42: (16, 16, 255), 43: (16, 16, 255), 44: (16, 16, 255),  # back, exit, pause
}
for i in BG_IMAGES:
    PACKED[i] = (176, 220, 0x60)     # semi transparent level backgrounds
for i in range(23, 42):
    PACKED[i] = (24, 24, 255)        # portraits

PLAIN = {"br0": (120, 60), "splash_us": (176, 200), "splash_eu": (176, 200),
         "mt_us": (160, 50), "mt_eu": (160, 50)}


def write_images():
    for idx in sorted(PACKED):
        w, h, a = PACKED[idx]
        data = png(w, h, colour(100 + idx, a))
        assert len(data) < 32768
        o = Out()
        o.byte(0)
        o.short(len(data))
        o.raw(data)
        write_file("i%d" % idx, o.b)
    for k, name in enumerate(sorted(PLAIN)):
        w, h = PLAIN[name]
        write_file(name, png(w, h, colour(200 + k)))


# ---------------------------------------------------------------------------
# Sounds: silent 8 kHz mono 8-bit WAV (1..3 music 1 s, 4..10 effects 0.2 s)
# ---------------------------------------------------------------------------


def write_sounds():
    for i in range(1, 11):
        name = "snd%d.wav" % i
        frames = 8000 if i <= 3 else 1600
        with wave.open(os.path.join(OUT, name), "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(1)
            w.setframerate(8000)
            w.writeframes(b"\x80" * frames)
        WRITTEN.append(name)


# ---------------------------------------------------------------------------


def kind_report(usage):
    lines = []
    for n in range(NUM_LEVELS):
        L = usage[n]
        plain = sorted(k for k in L.kinds if isinstance(k, int))
        comp = sorted(k[1] for k in L.kinds if not isinstance(k, int))
        lines.append("level %2d mode %d items %2d agents %2d kinds %s%s" % (
            n, L.mode, len(L.items), L.agent_count, plain,
            (" companions %s" % comp) if comp else ""))
    all_kinds = set()
    for L in usage.values():
        all_kinds |= L.kinds
    return lines, all_kinds


def main():
    os.makedirs(OUT, exist_ok=True)
    write_data()
    write_routes()
    usage = write_levels()
    write_sprite_sets()
    write_images()
    write_sounds()
    lines, all_kinds = kind_report(usage)
    print("\n".join(lines))
    needed = set(range(10)) | set(range(10, 21)) | set(range(30, 37)) | \
        {("companion", k) for k in range(30, 37)}
    missing = needed - all_kinds
    print("missing kinds:", sorted(map(str, missing)) or "none")
    print("%d files written" % len(WRITTEN))


if __name__ == "__main__":
    main()

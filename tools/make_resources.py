#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources, in its plainest working form.

Art is missing: images are one-colour PNGs of the size the code draws, sprites carry frames of
plausible sizes over one blank image (Sprite.java paints it in the colour /1 gives its variant).
Sound is near-silent MIDI. Texts are short plain English labels. Layouts follow the loaders in
GameCanvas.java (readFileIntoBuffer/read*, loadResource/seekEntry, loadTexts, loadBlocks)
and Creature.java (load, loadTypeData). Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LEVELS = 9
SLOTS = [0, 1, 2, 5, 6, 7, 8, 9, 12]   # GameCanvas.mapLevelIndex of each level
ITEMS, SPRITES, TYPES = 15, 79, 122    # ids < ITEMS in /Spritea, the rest in /Spriteb; object types


def put(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def le(fmt, *v):
    return struct.pack('<' + fmt, *v)


def png(w, h, rgb):
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data))
    row = b'\0' + bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def midi(notes, velocity):
    """Format 0, 96 ticks a quarter (0.5 s at the default tempo); notes are (key, ticks)."""
    def vlq(n):
        out = bytes([n & 127])
        while n > 127:
            n >>= 7
            out = bytes([n & 127 | 128]) + out
        return out
    track = b''.join(b'\0' + bytes((0x90, k, velocity)) + vlq(t) + bytes((0x80, k, 0)) for k, t in notes)
    track += b'\0\xff\x2f\0'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


def sprite(frames, anims):
    """Sprite.java blob: frames (w, h, ox, oy) all cut at (0, 0) of one blank image; anims are
    lists of aframes (frame, ticks, stepX, stepY)."""
    out = be('HHB', max(f[0] for f in frames), max(f[1] for f in frames), len(frames))
    out += b''.join(be('6h', 0, 0, *f) for f in frames) + bytes([len(anims)])
    return out + b''.join(bytes([len(a)]) + b''.join(be('BBbb', *s) for s in a) for a in anims)


def simple(frames, count, special=None):
    """count anims, anim a shows frame a (or frame 0 past the frames) for 2 ticks."""
    anims = [[(a if a < len(frames) else 0, 2, 0, 0)] for a in range(count)]
    for a, seq in (special or {}).items():
        anims[a] = seq
    return sprite(frames, anims)


def indexed(name, entries):
    """Reader A set: s16 count, s32 cumulative end offsets, u8 name per entry; entry i (if not
    empty) alone in file /<name>_<i>."""
    ends, total = b'', 0
    for e in entries:
        total += len(e or b'')
        ends += be('i', total)
    put(name, be('h', len(entries)) + ends + bytes(range(len(entries))))
    for i, e in enumerate(entries):
        if e:
            put('%s_%d' % (name, i), e)


def pack(name, payloads):
    """Reader B pack, little-endian, one chunk, every entry plain (flag byte 0)."""
    body = [b'\0' + p for p in payloads]
    offsets = [6 + 4 * (len(body) + 1)]
    for b in body:
        offsets.append(offsets[-1] + len(b))
    put(name, le('HHH', len(body), 1, 0) + b''.join(le('I', o) for o in offsets) + b''.join(body))


def bank(slot, texts):
    """Text bank as loadStringArrayAndData reads it: slot, count, cumulative ends, UTF-8."""
    data, ends, total = [t.encode('utf-8') for t in texts], b'', 0
    for d in data:
        total += len(d)
        ends += le('I', total)
    return bytes([slot]) + le('I', len(data)) + ends + b''.join(data)


# ---------------------------------------------------------------- texts
NAMES = ['Harbour', 'Warehouse', 'Archive', 'Vault', 'Rooftops', 'Tunnels', 'Garden', 'Tower', 'Summit']
TEXT = {
    0: 'A game by the developers', 1: 'Enable sound?', 2: 'presents',
    10: 'New game', 11: 'Continue', 12: 'Options', 13: 'Help', 14: 'Records', 15: 'About',
    16: 'More games', 17: 'Reset progress', 18: 'Exit',
    19: 'Gems: pick up all three in every level.',
    20: 'Help|Walk with the arrow keys or 4 and 6.\nJump with up or 2.\nPress 5 to act: push, talk,'
        ' use.\nPick up the three gems in every level.\nReach the exit door to finish a level.\n'
        'Some places have a time limit.\nKey prompts ask for one key: press it, or tap it fast.\n'
        'The left soft key pauses the game.\nCheckpoints keep your progress in a level.',
    21: 'About\nVersion x.x.x\nA small platform game.\nMade by the game developers.',
    23: 'Press 5', 24: 'Records', 25: 'The end. You reached the summit and the city is safe.',
    26: 'Erase all progress? Options are kept.',
    27: 'Credits\nVersion x.x.x\nDesign, code, art and sound:\nthe game developers\nThanks for playing!',
    28: 'Bonus unlocked: Hard mode is now open!', 29: 'Quit the game?',
    30: 'Resume', 31: 'Restart level', 32: 'Restart from checkpoint', 33: 'Options', 34: 'Help',
    35: 'Quit to main menu',
    36: 'Help|Arrows or 2, 4, 6, 8 move.\n5 acts.\nRight soft key skips a dialog.\nLeft soft key'
        ' pauses.',
    37: 'Quit to the main menu? This level starts over.', 38: 'Enable sound?',
    39: 'Nothing here yet.', 40: 'Tap 5 fast!',
    41: 'Start a new game? Your saved progress will be lost.',
    42: 'Tip: walk with the arrows, press 5 to act.',
    67: 'Checkpoint saved', 70: 'Time is up!', 71: 'Too slow! The square stays open.',
    72: 'Wrong cell!', 75: 'Checkpoint', 78: 'Picked up', 79: 'Picked up a decoy', 80: 'Gadget found',
    81: 'Power found', 82: 'Boots found', 83: 'Shield found', 84: 'Gem found', 85: 'Key found',
    86: 'Square piece found', 87: 'More power', 88: 'More boots', 89: 'More shield',
    91: 'Out of tries!', 94: 'GAME OVER', 95: 'Try again?', 96: 'You were caught.',
    97: 'Ready?', 98: 'Always.', 99: 'Stay close.', 100: 'Lead the way.',
    171: 'Magic square', 172: 'More health', 173: 'You need', 174: 'pieces.', 175: 'You hold:',
    176: 'Not enough pieces. Find more and come back.', 177: 'Lock',
    178: 'Move to the marked cell and press 5',
    182: '-', 183: 'Select', 184: 'Yes', 185: 'No', 186: 'Press 5 to start', 187: 'Skip',
    188: 'Back', 189: 'Menu', 190: 'Pause', 191: 'Resume', 192: 'Next', 193: 'On', 194: 'Off',
    195: 'No records yet.',
    201: 'Easy', 202: 'Normal', 203: 'Hard', 204: 'Expert', 205: 'Hard mode',
    211: 'Sound', 212: 'Music', 213: 'Tips ', 214: 'Key prompts ',
    255: 'Always open.', 256: 'Always open.', 257: 'Finish the game on Normal to unlock.',
    258: 'Finish the game on Hard to unlock.', 259: 'Collect 26 gems on Normal to unlock.',
    260: 'Press any key', 261: 'Level complete', 262: 'Results',
    263: 'Guards stopped', 264: 'Stealth', 265: 'Alarms', 266: 'Spotted', 267: 'Bonus mode',
    268: 'Bonus items', 269: 'Gadgets', 270: 'Damage', 271: 'Retries', 272: 'Time', 273: 'Gems',
    274: 'Total', 289: 'New difficulty unlocked:',
}
for L, name in enumerate(NAMES):
    s = SLOTS[L]
    # the loading screen's title is what stands before '~', a records row draws it as label~value,
    # the level list draws it whole: the font has no '~'
    TEXT[224 + L] = 'Level %d ~' % (L + 1)
    TEXT[237 + s] = name
    TEXT[158 + s] = 'Level %d. Find the gems, then the exit door.' % (L + 1)
    TEXT[276 + s] = ('Night falls over the %s. Somewhere ahead waits the way out. Watch your step'
                     ' and keep moving.' % name.lower())


def level_texts(L):
    t = ['Line %d' % i for i in range(48)]
    t[0:5] = ['Stranger: You made it to the %s. Will you help me?' % NAMES[L].lower(),
              '1. Yes, of course.', '2. Not now.', 'Stranger: Thank you! Take this.',
              'Stranger: Then good luck on your own.']
    t[42] = 'Tip: press 5 to go on.'
    return t


# ---------------------------------------------------------------- menus (/mf)
# item: text, soft keys (high nibble left, low right; 1 Select, 2 Yes, 3 No, 6 Back, 9 Resume,
# 11 none), visibility rule, action, alternative action, rule for the alternative
def item(text, keys, action, rule=5, alt=0, altrule=5):
    return bytes((text & 255, text >> 8, 0, keys, rule, action, alt, altrule))


# a confirm's left soft key takes the highlighted row (it opens on No), its right one is No
LIST, BACK, CONFIRM, OK = 0x16, 0xB6, 0x13, 0x1B
ITEM = [item(38, CONFIRM, 1),                                                       # 0 sound ask
        item(186, OK, 4),                                                           # 1 title
        item(10, LIST, 6), item(11, LIST, 18, 0), item(12, LIST, 10), item(13, LIST, 12),
        item(14, LIST, 13), item(15, LIST, 14), item(16, LIST, 9), item(17, LIST, 17, 6),
        item(18, LIST, 5)]                                                          # 2-10 main
ITEM += [item(201 + d, LIST, 7, 3 if d in (2, 3) else 4 if d == 4 else 5, 2, 0) for d in range(5)]
ITEM += [item(41, CONFIRM, 2), item(20, BACK, 31), item(21, BACK, 31)]              # 16-18
ITEM += [item(211 + i, LIST, 30) for i in range(4)]                                 # 19-22 options
ITEM += [item(237 + SLOTS[L], LIST, 2, 2) for L in range(LEVELS)]                   # 23-31 levels
ITEM += [item(24, BACK, 31), item(25, OK, 31), item(289, OK, 31), item(26, CONFIRM, 31),
         item(27, BACK, 31), item(28, OK, 4), item(29, CONFIRM, 3)]                 # 32-38
ITEM += [item(30 + i, 0x19, (26, 28, 27, 20, 21, 22)[i]) for i in range(6)]         # 39-44 pause
ITEM += [item(36, BACK, 31), item(37, CONFIRM, 29), item(39, OK, 31), item(39, OK, 31)]  # 45-48
ITEM += [item(211 + i, LIST, 30) for i in range(4)]                                 # 49-52
# mode: drawState, first item, item count (6 = run the entry at once)
SCREEN = {0: (7, 0, 1), 1: (1, 1, 1), 2: (6, 0, 0), 3: (6, 0, 0), 4: (0, 2, 9), 5: (7, 38, 1),
          6: (0, 11, 5), 7: (7, 16, 1), 8: (9, 47, 1), 9: (6, 0, 0), 10: (0, 19, 4),
          11: (9, 48, 1), 12: (4, 17, 1), 13: (5, 32, 1), 14: (3, 18, 1), 15: (9, 33, 1),
          16: (8, 34, 1), 17: (7, 35, 1), 18: (0, 23, 9), 19: (0, 39, 6), 20: (0, 49, 4),
          21: (4, 45, 1), 22: (7, 46, 1), 23: (9, 48, 1), 24: (3, 36, 1), 25: (9, 37, 1),
          26: (6, 0, 0), 27: (6, 0, 0), 28: (6, 0, 0), 29: (6, 0, 0)}

# ---------------------------------------------------------------- sprites
box = lambda w, h: (w, h, -w // 2, -h // 2)          # centred on its origin
feet = lambda w, h: (w, h, -w // 2, -h)              # origin at the middle of the bottom edge
up = lambda v, pct: v * 100 // pct + (v * 100 % pct > 0)   # size before the build scale
SPRITEA = {
    # touch controls, built at scale 40: pad frames 150x150, pause button 44x44, buttons 80x80
    0: simple([(up(150, 40), up(150, 40), 0, 0)] * 5 + [(up(44, 40), up(44, 40), 0, 0)] * 2
              + [(up(150, 40), up(150, 40), 0, 0)] * 4 + [(up(80, 40), up(80, 40), 0, 0)] * 8, 1),
    2: sprite([(12 * (i + 1), 12, -60, -6) for i in range(10)] + [box(24, 24)],
              [[(i, 1, 0, 0) for i in range(10)], [(10, 4, 0, 0)]]),            # loading bar
    3: simple([box(8, 8)], 1),
    4: sprite([box(400, 120)], [[(0, 30, 0, 0)]]),                               # splash, 2 s
    5: simple([box(20, 20), box(24, 24)], 2),                                    # lock mark
    8: simple([box(16, 16)], 10),
    9: simple([feet(40, 64)], 200),                                              # the hero
    10: simple([feet(36, 56)], 16),                                              # companion
    12: simple([box(24, 24)], 12, {11: [(0, 1, 0, 0)] * 5}),
}
# menu widgets: rows (anims 13-16, text right-aligned at x + 80), level rows (17, 18), arrows,
# medals (anims 26-31: 26-28 stand in the margin left of the level list's rows, which are drawn
# in the same colour, and left of the tally's middle; the records' 29-31 inside their stripes),
# soft-key plates 102-105 over the touch corners (0,302) and (531,302)
f6 = [box(16, 16)] * 112
f6[0], f6[4] = box(10, 10), box(200, 8)
f6[13] = f6[14] = (300, 48, -200, -24)
f6[15] = f6[16] = (330, 58, -215, -29)
f6[17], f6[18] = box(500, 48), box(540, 58)
f6[20] = f6[21] = f6[34] = f6[35] = f6[99] = f6[101] = box(30, 14)
f6[36] = f6[37] = f6[110] = f6[111] = box(14, 30)
f6[26:29] = [(8 + 4 * r, 24, -198, -12) for r in range(3)]          # clear of the labels at x 20
f6[29:32] = [(w, 21, -w // 2, 2) for w in (10, 16, 22)]
f6[102] = f6[103] = (108, 56, -2, -56)
f6[104] = f6[105] = (108, 56, -107, -56)
SPRITEA[6] = simple(f6, 38)
# HUD: continue mark (anim 76), meter frame 147 (a base line) and its 12 segments 135-146
f13 = [box(16, 16)] * 148
f13[76] = (24, 24, -24, -12)
f13[135:147] = [(6, 14, 4 + 7 * s, 2) for s in range(12)]
f13[147] = (92, 2, 0, 17)
SPRITEA[13] = simple(f13, 77)
# icons, built at scale 60: power icons 9, 10, 13, 14 at (522, 8), piece 19, the puzzle's pad 27
# at (0, 360), digits 31-40 at (557, 29), the failure mark 110 at (3, 4)
f14 = [(up(12, 60), up(12, 60), 0, 0)] * 111
f14[9] = f14[10] = f14[13] = f14[14] = (up(30, 60), up(30, 60), 0, 0)
f14[19] = (up(14, 60), up(14, 60), 0, -up(7, 60))
f14[27] = (up(150, 60), up(150, 60), 0, -up(150, 60))
f14[31:41] = [(up(12, 60), up(18, 60), 0, 0)] * 10
f14[110] = (up(40, 60), up(40, 60), 0, 0)
SPRITEA[14] = simple(f14, 1)
SPRITEB = {
    20: simple([(100, 90, -100, -90)] * 7, 7),                                   # portraits
    21: simple([box(16, 16)], 2),
    30: simple([feet(24, 24), feet(30, 30)], 11),                                # pickups
    31: simple([feet(64, 64)], 23),                                              # pushable block
    32: simple([feet(40, 60)], 12, {9: [(0, 1, 2, 0)], 10: [(0, 1, 3, 0)]}),     # guard
    33: simple([feet(40, 40), feet(48, 48)], 58, {14: [(1, 2, 0, 0)]}),          # key prompt
    34: simple([feet(36, 60), feet(64, 96)], 11, {6: [(1, 2, 0, 0)]}),           # people, things
    # magic square: row/column marks 1 (sum 15) and 2, placed value v as a bar 6v wide (anims
    # 3-11), cursor 12, given value v as a taller bar (anims 14-22)
    77: simple([box(8, 8), (16, 16, 22, 0), (16, 4, 22, 6)] + [(6 * v, 14, 2, 30) for v in range(1, 10)]
               + [(60, 4, 0, 46), box(8, 8)] + [(6 * v, 26, 2, 4) for v in range(1, 10)], 23),
    # lock: closed/open body, three column heads with 3 aframes, symbols k as bars 3k+3 wide
    78: sprite([(60, 80, 0, 0), (60, 40, 0, 0), (29, 10, 0, -12), (29, 6, 0, -10)]
               + [(3 * k + 3, 13, 0, 1) for k in range(9)],
               [[(0, 2, 0, 0)], [(1, 2, 0, 0)]] + [[(2, 2, 0, 0), (3, 2, 0, 0), (2, 2, 0, 0)]] * 3
               + [[(4 + k, 2, 0, 0)] for k in range(9)]),
}
COLOR = {0: 0x303038, 2: 0x30c030, 3: 0x101010, 4: 0x2060c0, 5: 0xc0a020, 6: 0x1e4a64, 8: 0xe0e040,
         9: 0xe07020, 10: 0x20a0e0, 12: 0x80c0ff, 13: 0x40c040, 14: 0xc04040, 20: 0x605070,
         21: 0xffffff, 30: 0xffd000, 31: 0x8a6a3a, 32: 0xd02020, 33: 0x40e0e0, 34: 0xa080c0,
         77: 0x3060a0, 78: 0x808080}

# ---------------------------------------------------------------- maps, tiles
W, H, FLOOR_Y = 56, 12, 319           # 1792 x 384 px: four 448-wide camera cells, one high


def layout(platforms):
    solid = [[r >= 10 or c in (0, W - 1) for c in range(W)] for r in range(H)]
    for r, c0, c1 in platforms:
        for c in range(c0, c1 + 1):
            solid[r][c] = True
    return solid


def map_entry(keys, solid):
    cells = lambda f: b''.join(be('H', f(r, c)) for r in range(H) for c in range(W))
    out = bytes([3, 0])
    out += bytes([keys[0]]) + be('hh', W, H) + cells(lambda r, c: 0)
    out += bytes([keys[1]]) + be('hh', W, H) + cells(lambda r, c: 0 if solid[r][c] else 0x3FFF)
    return out + bytes([9]) + be('hh', W, H) + cells(lambda r, c: 1 if solid[r][c] else 0xFFFF)


# ---------------------------------------------------------------- level objects (/Scene)
VISIBLE, OFF = 0x08, 0x02            # Creature.variant flags: drawn; never activated


def obj(kind, x, y=FLOOR_Y, spr=-1, anim=0, flags=0, area=(0, 0, 0, 0), data=()):
    """Creature.load record: type, data count, params (variant flags, sprite slot, animation, x,
    y, bounds left, top, right, bottom), data."""
    return be('hB9h', kind, len(data), flags, spr, anim, x, y, *area) + b''.join(be('h', d) for d in data)


def level_objects(L):
    start = 140
    objs = [obj(5, start, spr=9, flags=VISIBLE, area=(-20, -64, 20, 0), data=(0,) * 8),   # player
            obj(4, 224, 192, data=(0, 4, 1)),                                            # camera zone
            obj(3, 1720, anim=4, area=(-64, -128, 40, 0))]      # exit, reached beside a walled block
    objs += [obj(44, x, 290, 30, flags=VISIBLE) for x in (300 + 40 * L, 980, 1560)]       # gems
    add = objs.append
    stage = None
    if L in (0, 3, 7, 8):                                 # checkpoint zone, then its marker
        add(obj(3, 800, anim=1, area=(-32, -128, 32, 0)))
        add(obj(72, 800, 300, 30, 5, VISIBLE, data=(len(objs) - 1, -1)))
    if L in (0, 4):                                       # tutorial banner: 2 waits for 5, 6 tips
        add(obj(120, 200, 200, flags=VISIBLE, area=(-16, -16, 16, 16),
                data=(2 if L == 0 else 6, 42, 0, 0, -1, 0, -1)))
    if L in (0, 5, 8):                                    # key prompt: key 5, once or mashed
        add(obj(46, 420, 280, 33, 7, VISIBLE, data=(2 if L == 5 else 1, 40 if L == 5 else 23, -1)))
    if L in (0, 6):                                       # dialog: a node with two choices
        n = len(objs)
        add(obj(119, 1150, spr=34, flags=VISIBLE, area=(-120, -128, 120, 0),
                data=(0, 1, 0, 0, 1, n + 1, 2, n + 2, -1, -1, 1)))
        add(obj(119, 1150, flags=OFF, data=(0, 1, 3, 2, -1, -1, -1, -1, -1, -1, 1)))    # yes: meter
        add(obj(119, 1150, flags=OFF, data=(0, 1, 4, 1, -1, -1, -1, -1, -1, -1, 1)))    # no: close
    if L in (0, 2):
        add(obj(72, 450, 300, 30, 0, VISIBLE, data=(-1, -1)))                       # power-up
        add(obj(72, 1300, 300, 30, 1, VISIBLE, data=(-1, -1)))                      # more health
    if L in (1, 6):
        add(obj(67, 640, spr=31, flags=VISIBLE, data=(1, -1, 0)))                   # pushable block
    if L == 5:
        add(obj(10, 1250, spr=32, anim=2, flags=VISIBLE))                           # guard: hurts
        add(obj(55, 1000, spr=30, anim=7, flags=VISIBLE))                           # a thing to throw
    if L in (1, 7):                                       # time limit: 150 s from this zone on
        add(obj(3, start, anim=10, area=(-100, -200, 100, 0), data=(150,)))
    if L == 7:                                            # and from the checkpoint, which keeps it
        add(obj(3, 800, anim=10, area=(-32, -128, 32, 0), data=(150,)))
    if L == 1:                                            # scripted sequence: a walker crosses
        stage = len(objs)
        add(obj(2, 400, area=(-16, -64, 16, 0), data=(-1, 1)))
        add(obj(111, 560, spr=34, flags=VISIBLE))
    if L == 2:                                            # a square piece, then the magic square
        add(obj(72, 700, 300, 30, 8, VISIBLE, data=(-1, -1)))
        add(obj(84, 900, spr=34, anim=1, flags=VISIBLE, data=(1, 1)))
    if L == 3:
        add(obj(84, 900, spr=34, anim=2, flags=VISIBLE, data=(2, 0)))               # the lock
    if L == 4:
        add(obj(88, 48, spr=34, anim=6, flags=VISIBLE))                             # hazard wall
    add(obj(118, start, data=(30, -1)))                                              # level music
    out = be('ihhh', 0, 0, 0, 0) + be('hh', len(objs), 0) + b''.join(objs) + be('h', 0)
    out += b'\0'                                                                    # no paths
    if stage is None:
        return out + b'\0'
    rec = lambda t, anim, x, y, flags: bytes((t, anim, 255)) + be('hh', x, y) + bytes([flags])
    return out + b'\1' + be('h', 60) + b'\2' + be('h', stage) + b'\1' + rec(0, 0, 0, 0, 0x1A) \
        + be('h', stage + 1) + b'\2' + rec(0, 0, 560, FLOOR_Y, 0x01) + rec(50, 0, 300, FLOOR_Y, 0x09)


def main():
    os.makedirs(OUT, exist_ok=True)
    # /Config: counts, map of each level, sprite variants per level, object type tables
    table = b''
    for L in range(LEVELS):
        for s in range(SPRITES):
            loaded = s in SPRITEB or (s in SPRITEA and (s not in (3, 4) or L == 0))
            table += be('i', s + 1 if loaded else 0)
    flags = bytes(1 if t == 7 else 0 for t in range(TYPES))
    layers = bytes(30 if t in (3, 4, 119) else 70 if t == 67 else 50 for t in range(TYPES))
    put('/Config', bytes([SPRITES, ITEMS, LEVELS]) + bytes(L % 2 for L in range(LEVELS)) + table
        + bytes([TYPES]) + flags + layers + bytes(TYPES))
    put('/Math', b''.join(be('i', round(256 * math.sin(math.radians(d)))) for d in range(91))
        + b''.join(be('i', round(65536 * math.tan(math.radians(d)))) for d in range(90)))
    indexed('/Spritea', [SPRITEA.get(s) for s in range(ITEMS)])
    indexed('/Spriteb', [SPRITEB.get(s) for s in range(ITEMS, SPRITES)])
    colors = [0x808080] + [COLOR.get(s, 0x808080) for s in range(SPRITES)]
    pack('/1', [bytes([0x22, len(colors)]) + b''.join(le('i', c) for c in colors)])
    texts = [TEXT.get(i, 'Text %d' % i) for i in range(320)]
    pack('/CN', [bank(0, texts)] + [bank(SLOTS[L] + 1, level_texts(L)) for L in range(LEVELS)])
    put('/mf', be('h', 0) + bytes([len(SCREEN), len(ITEM)])
        + b''.join(bytes((0,) + SCREEN[m]) for m in range(len(SCREEN))) + b''.join(ITEM))
    # sounds 0-11 music (4 s), 12-29 effects (a quarter second); near-silent
    clips = [midi([(48 + m + (0, 4, 7, 12)[i % 4], 96) for i in range(8)], 6) for m in range(12)]
    clips += [midi([(60 + e, 48)], 6) for e in range(18)]
    put('/0', bytes([len(clips)]) + b''.join(bytes([len(c)]) + c for c in clips))
    put('/sound.mid', midi([(60, 96), (64, 96), (67, 96), (72, 96)], 4))
    put('/spn', png(640, 360, 0x102030))
    put('/ubi', png(200, 100, 0x204060))
    put('/mg', png(160, 40, 0x406020))
    put('/newexit.png', png(640, 360, 0x301010))
    put('/newasksound.png', png(640, 360, 0x103010))
    indexed('/Tile', [b'\0' + png(32, 32, c) for c in (0x1a2a3a, 0x7a5a30, 0x2a1a3a, 0x3a6a40)])
    indexed('/Map', [map_entry((0, 1), layout([(6, 20, 25), (5, 40, 44)])),
                     map_entry((2, 3), layout([(6, 12, 16), (5, 30, 36)]))])
    indexed('/Scene', [level_objects(L) for L in range(LEVELS)])
    pack('/L', [bytes([L]) for L in range(LEVELS)])   # only its header is read (type 72/84 objects)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
# Writes the game's data files into tools/resources: the plainest data its own parsers accept.
# Blank placeholders only: every picture and glyph is a rectangle of its size (no pixels).
# Layouts: ScriptEngine.openResource/seekTo (container), Renderer.load (sprite entries),
# Renderer.expand (text bytes), GameLogic.readChunkTable (text banks), ScriptEngine.loadImage
# (tile layers), GameController.parseLevelData (blocks), GameLogic.loadCollision (level script).
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def container(entries):
    # u16 count, u16 chunk count 1, u16 chunk start 0, u32 absolute offsets (count + 1), then each
    # entry as a dropped tag byte 0 plus its payload. None is a zero-length entry (never read).
    pos = 6 + 4 * (len(entries) + 1)
    offs, data = [], b''
    for e in entries:
        offs.append(pos)
        if e is not None:
            data += b'\0' + e
            pos += 1 + len(e)
    offs.append(pos)
    assert len(entries) <= 63  # one chunk (GameState.chunkOffsets holds 64)
    return struct.pack('<HHH', len(entries), 1, 0) + struct.pack('<%dI' % len(offs), *offs) + data


def sprite(frames, anims=(), colors=(0xFF808080,), glyph_h=0):
    # Renderer entry (Renderer.load): version 1, flags (bit0 font), glyph height, frames
    # {x, y, w, h}, animations {n, n x {frame, duration, dx, dy}}, palettes {0 transparent, colour}.
    b = struct.pack('<BBBH', 1, 1 if glyph_h else 0, glyph_h, len(frames))
    b += b''.join(struct.pack('<hhHH', *f) for f in frames)
    b += struct.pack('<H', len(anims))
    for a in anims:
        b += struct.pack('<H', len(a)) + b''.join(struct.pack('<HBbb', *(s + (0, 0))[:4]) for s in a)
    b += struct.pack('<B', len(colors))
    b += b''.join(struct.pack('<BII', 2, 0, c) for c in colors)
    return b


def boxes(n, w=16, h=16, x=None, y=None):
    # n frames of w x h; the origin is the centre unless x, y are given.
    return [(-w // 2 if x is None else x, -h // 2 if y is None else y, w, h)] * n


def steps(*frames):
    # One animation step per tick: Actor passes its tick count as the step index.
    return [(f, 1) for f in frames]


def loop(n, frames, dur=6):
    # n animations: animation a shows frame a mod frames for dur ticks.
    return [steps(*[a % frames] * dur) for a in range(n)]


def bank(rows):
    # u32 row count, u32 cumulative end offsets, then the rows (GameLogic.readChunkTable).
    rows = [r.encode('latin-1') for r in rows]
    ends, n = [], 0
    for r in rows:
        n += len(r)
        ends.append(n)
    return struct.pack('<%dI' % (1 + len(rows)), len(rows), *ends) + b''.join(rows)


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(container(entries))


# ---- texts (file /25 = GameState.languageFiles[0]) -------------------------------------------
# Control bytes (Renderer.expand): \n line break, \1..\6 number argument 0..5, \x11 \x12 text
# argument 0..1.
B0 = {0: 'Press any key', 2: 'Resume', 3: 'Restart', 5: 'Enable sound?', 7: 'Overwrite this slot?',
      8: 'Vibration', 9: 'Sound', 10: 'Settings', 11: 'On', 12: 'Off', 13: 'Yes', 15: 'Skip',
      16: 'No', 17: 'OK', 18: 'Back', 19: 'Next', 22: '\1', 24: '\1\2', 26: '\x11: \x12',
      27: ' ', 28: '\x11', 29: 'X', 30: '\1/\2', 31: 'x\1', 32: '\1', 33: '\4:\5\6 / \1:\2\3',
      34: 'Bonus', 35: '\1 x \2', 36: '\1', 37: 'Total', 38: 'Best', 39: 'Level complete',
      40: 'Well done!', 41: 'The end. Thanks for playing!', 42: 'Story',
      43: 'The journey goes on.', 44: 'A new land lies ahead.', 60: 'Press a key to go on'}
# Level titles 65565..65575: levelMenuItems and LevelTable.titleOffsets pick eight of them.
TITLES = ['Meadow', 'Forest', 'River', 'Hills', 'Caves', 'Lake', 'Mountain', 'Castle', 'Bay',
          'Tower', 'Summit']
B1 = {0: 'Main menu', 1: 'New game', 2: 'Continue', 3: 'Select level', 4: 'Options',
      5: 'High scores', 6: 'Help', 7: 'About', 8: 'Exit', 9: 'Select level', 14: 'Choose a slot',
      15: 'Slot 1', 16: 'Slot 2', 17: 'Slot 3',
      63: 'Controls', 64: 'Goal', 65: 'Items', 66: 'Bonus', 67: 'Hints',
      68: 'Move with the arrow keys. A softkey pauses the game.',
      69: 'Reach the end of each level.',
      70: 'Small items are worth 100 points.', 71: 'Large items are worth 500 points.',
      72: 'Medium items are worth 300 points.', 73: 'Finish quickly for a time bonus.',
      74: 'Look out for enemies.', 75: '\1/\2',
      76: 'A Java ME game.\nPictures and sounds are blank placeholders.',
      77: 'Collect the items.', 78: 'Mind the enemies.', 79: 'Find the way out.',
      80: 'Look everywhere.', 81: 'Be quick.', 82: 'Jump over the enemies.', 83: 'Almost there.',
      84: 'Last level.', 85: 'Take care.', 86: 'Good luck.', 87: 'Go!',
      88: 'Notice: this build has no art or sound.', 89: 'Loading', 90: 'Try again?',
      94: 'A Java ME game'}
B1.update({18 + i: 'Level %d' % (i + 1) for i in range(8)})  # 65554 + level
B1.update({29 + i: t for i, t in enumerate(TITLES)})


def rows(d, n):
    return [d.get(i, '') for i in range(n)]


b0 = rows(B0, 62)
b1 = rows(B1, 95)
L0 = ['The way out lies to the east. Go right!']  # level 0's dialogue bank (text 131072)
# Bank 0 row 61 lists the characters font 0 has glyphs for, in glyph order; space first, so a
# character left out maps to the blank glyph 0.
chars = sorted(set(c for r in b0 + b1 + L0 for c in r if c >= ' ') | set('-0123456789') - {' '})
b0[61] = ' ' + ''.join(chars)
# Entries 2..9: the per-level banks loadTable(level) reads; only level 0 has a dialogue.
write('25', [bank(b0), bank(b1), bank(L0)] + [bank([])] * 7)

# ---- /0 fonts ---------------------------------------------------------------------------------
def glyph(c):
    if c == ' ':
        return (0, 0, 3, 0)                       # advance only
    if c.islower():
        return (0, 5, 5, 6)
    if c.isalnum():
        return (0, 2, 5, 9)
    return (0, 8, 2, 3) if c in '.,:' else (0, 2, 3, 9)


FONT_COLORS = (0xFFFFFFFF, 0xFFC0C0C0, 0xFFFFFFFF, 0xFFFFE040, 0xFFFFFFFF, 0xFF80FF80,
               0xFF000000, 0xFFFF4040, 0xFFFFFFFF)  # palettes 0..8
font0 = sprite([glyph(c) for c in b0[61]], colors=FONT_COLORS, glyph_h=11)
font1 = sprite([(0, 0, 7, 11)] * 10 + [(0, 2, 7, 7)], colors=(0xFFFFFFFF,), glyph_h=11)  # 0-9, X
write('0', [font0, font1])

# ---- /1 splash, loading, notice, title and menu pictures --------------------------------------
FULL = (-88, -110, 176, 220)
pics = [None] * 15
pics[0] = sprite([FULL], colors=(0xFF102040,))                          # screen 1 picture
pics[1] = sprite([FULL], [steps(*[0] * 24)], (0xFF203050,))                     # screen 2: anim 0 ends
pics[2] = sprite([(-40, -10, 80, 20)], [steps(0)], (0xFF406080,))        # screen 5 logo
pics[3] = sprite([(-8, -24, 16, 24), (-8, -22, 16, 22), (0, 0, 100, 4), (0, 0, 100, 18)],
                 [steps(0, 0, 0, 1, 1, 1), steps(2), steps(3)], (0xFFE0E0E0,))  # loading actor, label box
pics[4] = sprite([FULL], colors=(0xFF183060,))                          # title background
pics[6] = sprite([(-60, -20, 120, 40)], colors=(0xFFC08020,))           # title logo
pics[14] = sprite([(-30, -8, 60, 16)], colors=(0xFF806020,))            # title overlay
pics[12] = sprite([FULL], colors=(0xFF203060,))                         # menu / results background
write('1', pics)

# ---- sprite groups /2../6 (entry counts from resourceGroupStarts {0,15,16,46,52}) -------------
ITEM = (-8, -16, 16, 16)  # actors stand on their origin (x centre, y feet)
g2 = [None] * 15
g2[0] = sprite(boxes(8, x=0, y=0) + [(-6, 0, 5, 9), (1, 0, 5, 9), (-4, -5, 9, 5), (-4, 0, 9, 5)],
               [steps(*[8 + a] * 6) for a in range(4)], (0xFFFFFFFF,))          # menu frame, arrows 0-3
# HUD sheet: bar frames 0-1, icons 2-23 (11 and 18: results icons); anim 0 shows icon 11 (the
# results panel measures anim 0), anims 7 and 12 sit on the bottom edge they are drawn at.
hud = boxes(22, 8, 7, 0, 0)
hud[11 - 2] = hud[18 - 2] = ITEM
g2[1] = sprite([(0, 0, 176, 31), (0, 30, 176, 1)] + hud,
               [steps(11)] + loop(13, 24)[1:7] + [[(7, 1, 0, -8)]] + loop(13, 24)[8:12]
               + [[(12, 1, 0, -8)]], (0xFF404040,))
g2[2] = sprite([ITEM], loop(2, 1), (0xFFFFD000,))                         # small item icon
g2[10] = sprite(boxes(3, 8, 8), [steps(0, 0, 1, 1, 2, 2)] * 36, (0xFFFFFF80,))  # effects
g2[11] = sprite([ITEM], loop(3, 1), (0xFF40C0FF,))                        # medium item icon
g2[12] = sprite(boxes(2), loop(1, 2), (0xFFFF8040,))                        # help icon
g2[13] = sprite(boxes(2), loop(36, 2), (0xFF80FF80,))  # intro figures
g2[14] = sprite(boxes(1), loop(1, 1), (0xFFC0C0C0,))
g3 = [sprite([(-8, -32, 16, 32), (-8, -30, 16, 30)], [steps(0, 0, 0, 0, 1, 1, 1, 1)] * 53,
              (0xFF40A040,))]                                            # hero: anims 0..52
g5 = [None] * 6
g5[2] = sprite(boxes(2, 8, 8), [steps(0, 0, 0, 0)] * 5 + [steps(1, 1, 0, 0, 1, 1)], (0xFFFFFF00,))  # cursor
g6 = [sprite(boxes(12), loop(4, 12), (0xFF8080FF,)), sprite(boxes(3), loop(2, 3), (0xFFFF80FF,)),
      None, None]                                                        # level end, narration
g4 = [None] * 30
g4[0] = sprite([ITEM], loop(1, 1), (0xFFFF8000,))                      # large item
g4[1] = sprite([(-8, -16, 16, 16), (-8, -14, 16, 14)], [steps(0, 0, 0, 0, 1, 1, 1, 1)],
               (0xFFE02020,))                                            # enemy
g4[2] = sprite([(-8, -32, 16, 32)], [steps(0)], (0xFF20E020,))           # level end
for n, g in enumerate([g2, g3, g4, g5, g6]):
    write(str(2 + n), g)

# ---- /26 tilesets: entries 0..6 (levelSpriteTable), one 16x16 tile each -------------------------
TILE_COLORS = (0xFF806040, 0xFF4060A0, 0xFF608040, 0xFF705030, 0xFF304870, 0xFF506070, 0xFF604060)
write('26', [sprite([(0, 0, 16, 16)], colors=(c,)) for c in TILE_COLORS])

# ---- /27 sounds: the clip ids of the sound table; 4, 6 and 19 are never read --------------------
write('27', [None if i in (4, 6, 19) else b'' for i in range(24)])

# ---- levels /7../14: one shared layout ----------------------------------------------------------
W, H = 40, 14
solid = [[y >= 12 or (y == 11 and 14 <= x <= 16) for x in range(W)] for y in range(H)]


def layer(cells, palette):
    # Three entries (ScriptEngine.loadImage): palette index per cell; u16 W, u16 H, u8 n, n x u16
    # palette values (0xFFFF empty); flip flags per cell (none).
    idx = bytes(c for row in cells for c in row)
    return [idx, struct.pack('<HHB%dH' % len(palette), W, H, len(palette), *palette), bytes(W * H)]


def words(*w):
    return struct.pack('<B%dh' % len(w), len(w), *w)


# Actor template table (Actor.loadTemplates): u16 T, u16 V, T x V s16 values.
V = 13
TEMPLATES = {   # margins, entry, group, role, shape, w, h, flags, attr, role arg, walk, jump
    0: (100, 60, 0, 3, 1, 0, 16, 32, 160, 0, 0, 512, 1536),   # player
    2: (100, 60, 2, 2, 2, 0, 16, 16, 160, 0, 0, 0, 0),        # small item
    6: (100, 60, 0, 4, 2, 0, 16, 16, 160, 0, 1, 0, 0),        # large item
    19: (100, 60, 11, 2, 2, 0, 16, 16, 160, 0, 5, 0, 0),      # medium item
    30: (100, 60, 1, 4, 3, 0, 16, 16, 160, 0, 1, 256, 0),     # enemy
    40: (100, 60, 2, 4, 4, 0, 16, 32, 160, 0, 0, 0, 0)}       # level end
T = 41
table = struct.pack('<HH', T, V)
for t in range(T):
    table += struct.pack('<%dh' % V, *TEMPLATES.get(t, (0, 0, -1) + (0,) * (V - 3)))

# Object records: type, id, x (centre), y (feet), slot mask, animation, flags [, extras].
objects = (words(2, 2, 120, 192, -1, 0, 160) + words(19, 3, 240, 176, -1, 0, 160)
           + words(6, 4, 400, 192, -1, 0, 160) + words(30, 5, 320, 192, -1, 0, 160)
           + words(40, 6, 600, 192, -1, 0, 160))
# Level 0's script (GameLogic.loadCollision): event 1, the player's start script (w7), one camera
# track (type 1) of two blocks: tick 0 shows text sequence 0 (text 131072) for 2000 ms (operand
# 102), then the view eases to x 200 (tag 21, y -1 kept) by tick 20, and the script ends.
SCRIPT = (struct.pack('<BHBHBBH', 1, 1, 1, 0, 1, 0, 2) + struct.pack('<HBBHH', 0, 1, 102, 0, 2000)
          + struct.pack('<HBBhh', 20, 1, 21, 200, -1))
level = ([table, None, None]
         + layer([[(x // 2 + y // 2) % 2 for x in range(W)] for y in range(H)], (0xFFFF, 0))
         + layer(solid, (0xFFFF, 0))              # ground tiles: tile 0 of tileset slot 1
         + layer(solid, (0xFFFF, 8))              # collision: 8 = solid block
         + [None, None, b'\0'])                  # objects, script, blocks (none)
for n in range(8):  # player: start script (level 0), no camera, no end script; other levels: none
    level[12:14] = [words(0, 1, 40, 192, -1, 0, 160, -1 if n else 1, -1, -1, -1) + objects,
                    SCRIPT if n == 0 else b'\0']
    write(str(7 + n), level)

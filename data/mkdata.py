#!/usr/bin/env python3
"""Writes the game's data files (i, p, g0..g7, s, l, b0..b3) into src/main/resources/.

Everything here is a placeholder: flat single-colour images, silent sounds and strings that
only say what they are for. The layouts are the ones GameScreen reads (see the comments).
Run from anywhere: python3 data/mkdata.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- palette "p"
# One palette: u8 count, then per palette u8 n and n-1 RGB565 shorts (entry 0 is transparent).
COLOURS = [0x808080, 0x202020, 0xC0C0C0, 0x8B5A2B, 0xC04040, 0x4060C0, 0x40A040, 0xD0C040,
           0xE8E0D0, 0xC8D8F0, 0xD0E8C8, 0xE0D0F0, 0xF0DCC0, 0x303040, 0xF8F8F8]
(GREY, DARK, LIGHT, BROWN, RED, BLUE, GREEN, YELLOW,
 BG0, BG1, BG2, BG3, BG4, NIGHT, WHITE) = range(1, 16)
CLEAR = 0  # palette index 0 is fully transparent


def rgb565(c):
    return ((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31)


# ---------------------------------------------------------------- images g0..g7
# (ids, width, height, palette index, transforms drawn other than 0) per group.
# g0 init (loading screen, glyphs), g1 sound question + splash, g2 menus and everything the
# main menu may draw (blocks, player, coins, items, also after a game), g3 every stage,
# g4/g5/g6/g7 stage types 1/3/2/4 (borders, effects, alias targets).
GLYPH = {3: 40, 4: 41, 5: 42, 6: 43}           # font -> glyph image id
FONT_H = {3: 12, 4: 16, 5: 12, 6: 12}          # bytes 3099..3102
ADV = {f: round(h * 0.6) for f, h in FONT_H.items()}
R = lambda a, b: list(range(a, b + 1))
M = [4]                                        # mirrored variant
GROUPS = [
    [([GLYPH[f]], ADV[f] - 1, FONT_H[f] - 2, DARK, []) for f in (3, 4, 5, 6)] + [
        ([24], 28, 15, BROWN, []), ([26], 25, 15, BROWN, []), ([25], 4, 15, BROWN, []),
        ([29, 32], 24, 46, RED, M), ([30, 31], 24, 40, RED, M),
        ([11, 12], 16, 10, DARK, [1]),
        ([509, 511, 514, 516], 23, 21, GREY, []), ([510, 515], 9, 21, GREY, []),
        ([512, 513], 23, 9, GREY, []), ([517], 9, 9, LIGHT, [])],
    [([22], 240, 40, GREY, []), ([502, 505], 40, 40, BLUE, []), ([503, 506], 40, 40, GREEN, []),
     ([504], 40, 40, YELLOW, []), ([497], 138, 158, BLUE, []), ([498], 136, 158, GREEN, []),
     ([499], 160, 158, YELLOW, []), ([500, 501], 100, 21, GREY, [])],
    [([0], 32, 32, GREY, []), ([7, 9], 30, 8, GREY, []), ([8], 4, 8, LIGHT, []),
     ([10], 12, 16, DARK, []), ([14], 319, 64, LIGHT, [])] +
    [([15 + k], 319, 64, c, []) for k, c in enumerate((BG0, BG1, BG2, BG3, BG4))] + [
        ([20], 8, 2, DARK, []), ([21], 48, 24, YELLOW, []), ([23], 64, 64, YELLOW, []),
        ([27], 20, 20, YELLOW, []), ([28], 30, 20, BLUE, M), ([33], 20, 20, BLUE, []),
        ([34], 30, 30, GREEN, []), ([518, 519], 24, 46, RED, []), ([520], 24, 20, RED, []),
        ([521, 522], 20, 20, YELLOW, M), ([524], 11, 10, BROWN, []), ([525, 527], 4, 10, BROWN, []),
        ([526], 12, 10, BROWN, []), ([528], 15, 10, BROWN, []), (R(529, 534), 22, 10, BROWN, [])] +
    [([535 + 3 * k, 537 + 3 * k], 8, 10, c, []) for k, c in enumerate([BLUE, GREEN, YELLOW, BG4] + [GREY] * 7)] +
    [([536 + 3 * k], 4, 10, c, []) for k, c in enumerate([BLUE, GREEN, YELLOW, BG4] + [GREY] * 7)] + [
        ([568, 569, 587], 16, 16, YELLOW, []), (R(570, 572), 24, 24, GREEN, []),
        ([573], 30, 40, GREEN, []), (R(574, 582), 16, 16, RED, M), ([583], 40, 24, LIGHT, []),
        (R(584, 586), 16, 16, YELLOW, M), (R(588, 590), 30, 30, YELLOW, []),
        (R(591, 594), 16, 24, BG4, M), (R(596, 599), 16, 24, BG4, []),
        (R(601, 604), 20, 20, YELLOW, []), ([606, 607] + R(618, 621), 24, 24, BLUE, []),
        (R(609, 614), 24, 24, GREEN, []), ([616, 617], 24, 24, BG3, []), ([623], 24, 24, YELLOW, []),
        ([624, 625], 24, 24, RED, []), ([956], 30, 40, GREEN, []), ([957], 16, 24, BG4, []),
        ([987], 7, 10, BG3, []), ([988, 990], 4, 10, BG3, []), ([989], 12, 10, BG3, []),
        ([991], 15, 10, BG3, []), ([1233], 40, 40, NIGHT, M), ([1234], 24, 58, NIGHT, M),
        (R(1235, 1243), 24, 46, RED, M)],
    [([507], 16, 16, GREY, []), ([508], 3, 16, DARK, []), ([626], 6, 6, DARK, []),
     ([627], 64, 64, BG0, []), ([628], 32, 32, GREY, [])],
    [([955], 16, 16, BG1, []), (R(940, 942), 4, 4, WHITE, []), ([700], 64, 64, BG1, [])],
    [([1052], 16, 16, BG3, []), ([1047], 6, 6, YELLOW, []), ([720], 64, 64, BG3, [])],
    [([1132], 16, 16, BG2, []), ([1129], 167, 167, CLEAR, [5, 4, 2]), ([1130], 90, 90, NIGHT, []),
     ([710], 64, 64, BG2, [])],
    [([1251], 16, 16, BG4, []), ([1231, 1232], 8, 8, YELLOW, []), (R(1244, 1249), 30, 30, YELLOW, []),
     ([730], 64, 64, BG4, [])],
]
# Stage block caps 24/25/26 get a per-stage look through the alias pairs: group, base of ids.
ALIAS = {1: (4, 700), 2: (6, 710), 3: (5, 720), 4: (7, 730)}
for t, (g, base) in ALIAS.items():
    GROUPS[g] += [([base + 1], 28, 15, DARK, []), ([base + 2], 4, 15, DARK, []), ([base + 3], 25, 15, DARK, [])]

slot_of = {}          # image id -> frame slot
group_start = []
slot = 0
for g, recs in enumerate(GROUPS):
    group_start.append(slot)
    data = bytearray()
    for ids, w, h, col, var in recs:
        for i in ids:
            assert i not in slot_of and 0 <= i <= 1251, i
            slot_of[i] = slot
            # u16 w, u16 h, u8 palette, w*h pixel bytes, s8 flags (low 4 bits = variants), transforms
            data += struct.pack('>HHB', w, h, 0) + bytes([col]) * (w * h)
            data += bytes([len(var)] + var)
            slot += 1 + len(var)
    with open(os.path.join(OUT, 'g%d' % g), 'wb') as f:
        f.write(data)
group_start.append(slot)
assert slot <= 1348

# ---------------------------------------------------------------- strings "l"
T = ['Unused string %d' % n for n in range(119)]
T[2], T[3], T[4] = 'Yes', 'No', 'Confirm: %1?'
T[10], T[11], T[19], T[28], T[33], T[41] = 'On', 'Off', 'Loading', 'Name: ', 'Please wait', ','
T[26] = 'Placeholder data: blank art, silent sounds, placeholder texts.'
T[30], T[31], T[32] = 'Aim: straight up', 'Aim: toward the touch', 'Aim: automatic'
T[38], T[39] = 'Option 8: off', 'Option 8: on'
STATS = ['Games played', 'Last score', 'Total play time', 'Last game time', 'Longest game',
         'Average score', 'Stat 6 (hits)', 'Stat 7 (stomps)', 'Stat 8 (big hits)',
         'Stat 9 (big stomps)', 'Stat 10 (bounces)', 'Most bounces in a game', 'Bounces this game',
         'Average bounces', 'Stat 14 (trees)', 'Stat 15 (clouds)', 'Falls', 'Stat 17 (side hits)',
         'Stat 18 (big side hits)', 'Stat 19 (grabs)']
T[51:71] = STATS
T[72], T[73], T[74] = '%1: %2', '%1', '%1'
T[75], T[76], T[77], T[78] = '%1 h', '%1 min', '%1 s', ' '
T[84], T[85], T[86], T[89], T[100] = 'Menu', 'Play again', 'Enter your name', 'Next player', 'Results'
T[87], T[88], T[91], T[92] = 'Players: %1', 'Player %1', '%1. %2 %3\n', 'Winner: %1'
T[102], T[103], T[104] = 'OK', 'Score', 'Best'
T[112], T[113], T[114], T[115] = 'Hint 1 (first part)', 'Hint 2', 'Hint 1 (second part)', 'Hint 3'
T[116], T[117], T[118] = 'Next hint', 'Round over', 'OK'
# screen titles 0..15, text bodies, action labels (ids from the free slots)
TITLES = dict(zip(range(16), [0, 1, 5, 6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 20, 21]))
for s, name in enumerate(['Main menu', 'Options', 'Paused', 'Help', 'More games', 'High scores',
                          'Screen 6 (unused)', 'Scores', 'Hot-seat scores', 'About', 'Statistics',
                          'Screen 11', 'Screen 12', 'Play', 'Hot-seat', 'Hot-seat result']):
    T[TITLES[s]] = name
HELP, MORE, ABOUT, BODY11, BODY12 = 22, 23, 24, 25, 27
T[HELP] = '\n'.join(['Help text placeholder, line %d of 25.' % n for n in range(1, 26)])
T[MORE] = 'More games text placeholder. Press select to open the link.'
T[ABOUT] = 'About text placeholder.'
T[BODY11] = 'Screen 11 text placeholder.'
T[BODY12] = 'Screen 12 text placeholder.'
LABEL = {0: (29, 'Play'), 1: (34, 'High scores'), 2: (35, 'Statistics'), 3: (36, 'Exit'),
         4: (37, 'Help'), 5: (40, 'Reset scores'), 6: (42, 'Volume'), 7: (43, 'Turn sound on'),
         8: (44, 'Vibration'), 10: (45, 'Reset all data'), 11: (46, 'Start'),
         12: (47, 'Quit to main menu'), 13: (48, 'Back'), 14: (49, 'Yes'), 15: (50, 'No'),
         16: (71, 'More games'), 17: (79, 'Aim mode'), 19: (80, 'About'), 20: (81, 'Tilt control'),
         21: (82, 'Scores'), 22: (83, 'Hot-seat scores'), 25: (90, 'Sound'), 26: (96, 'Options'), 29: (93, 'Resume'),
         30: (94, 'Hot-seat')}
HIDDEN_LABEL = 95
T[HIDDEN_LABEL] = 'Hidden action'
for sid, text in LABEL.values():
    T[sid] = text
assert len(T) == 119
strings = b''.join(struct.pack('>H', len(t.encode())) + t.encode('ascii') for t in T)
with open(os.path.join(OUT, 'l'), 'wb') as f:
    f.write(strings)

# ---------------------------------------------------------------- sounds "s"
SOUNDS = [5, 7, 17]   # ids passed to playSound
rate, n = 8000, 800   # 0.1 s of 8-bit mono silence
wav = (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
       + b'data' + struct.pack('<I', n) + b'\x80' * n)
with open(os.path.join(OUT, 's'), 'wb') as f:
    f.write(wav * len(SOUNDS))

# ---------------------------------------------------------------- chunks b0..b3
# b0: spin frames (image 601 + value). b1: 72 patterns of [type, x, rowOffset] shorts.
# b2: 20 pools of pattern numbers. b3: alias pairs (id, replacement) per stage type.
chunks = {0: bytearray(), 1: bytearray(), 2: bytearray(), 3: bytearray()}
triples = []


def chunk(n, payload):
    triples.append((n, len(chunks[n]), len(payload)))
    chunks[n] += payload


chunk(0, bytes([0, 1, 2, 3]))
# Placeable types only (others make updateObstacles re-roll); type 10 coins are left out
# (drawCoins reads levelBytes, which is null in the menu after a stage).
BLOCKS = [0, 1, 3, 6, 12, 13, 14, 15, 16, 17, 23, 2]
COINS = [4, 5, 7, 8, 9, 11, 22, 25, 26]
for k in range(72):
    rows, y = [], 0
    for e in range(2 + k % 3):
        y += 110 + (k * 7 + e * 5) % 40
        typ = COINS[(k + e) % len(COINS)] if e == 1 and k % 2 else BLOCKS[(k + 3 * e) % len(BLOCKS)]
        rows.append((typ, 40 + (k * 37 + e * 71) % 240, y))
    rows.append((0, 40 + (k * 53) % 240, y + 120))   # ends on a plain block
    chunk(1, b''.join(struct.pack('>hhh', *r) for r in rows))
for g in range(20):
    chunk(2, b''.join(struct.pack('>h', (g * 11 + 5 * i) % 72) for i in range(8)))
for t in (1, 3, 2, 4):   # triples 93..96 are stage types 1, 3, 2, 4
    g, base = ALIAS[t]
    pairs = [627, base, 24, base + 1, 25, base + 2, 26, base + 3]
    if t == 3:
        pairs += [0] * 8   # the 8 effect parameters that stage type 3 reads after its pairs
    chunk(3, struct.pack('>%di' % len(pairs), *pairs))
assert len(triples) == 97
for n, data in chunks.items():
    with open(os.path.join(OUT, 'b%d' % n), 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- index "i"
B = bytearray(3134)
S = [0] * 3691
I = [0] * 388

# keys: stored code = MIDP key code + 10 (0 = raw -10, which no key sends)
UP, DOWN, LEFT, RIGHT, FIRE, SOFT1, SOFT2, CLEAR_KEY = 9, 8, 7, 6, 5, 4, 3, 2
num = lambda c: ord(c) + 10
KEYS = [UP, num('2'), 0, 0, DOWN, num('8'), 0, 0, LEFT, num('4'), 0, 0, RIGHT, num('6'), 0, 0,
        FIRE, num('5'), SOFT1, 0, 0, 0, 0,        # 16..22 select
        FIRE, num('5'), 0, 0, 0,                  # 23..27 in-game fire
        SOFT2, CLEAR_KEY,                         # 28..29 pause / No (the back keys)
        UP, num('2'), 0, 0, DOWN, num('8'), 0, 0,  # 30..37 text scroll
        FIRE, num('5'), SOFT1, 0, 0, 0, 0,        # 38..44 confirm on screen 4 (38 = synthetic select)
        SOFT2, CLEAR_KEY,                         # 45..46 back
        FIRE, SOFT1, SOFT2, num('5'), UP, DOWN, LEFT, RIGHT]  # 47..54 any key
assert len(KEYS) == 55
S[0:55] = KEYS

# sprite fonts 3..6: printable ASCII each, one blank glyph image per font, space draws nothing
CHARS = list(range(32, 127))
for k, f in enumerate((3, 4, 5, 6)):
    base = k * len(CHARS)
    S[65 + k] = S[70 + k] = S[75 + k] = S[80 + k] = S[2653 + k] = base
    B[3099 + k] = FONT_H[f]
    for g, c in enumerate(CHARS):
        S[85 + base + g] = c
        B[base + g] = ADV[f]
        S[2658 + base + g] = 0 if c == 32 else GLYPH[f] + 1
S[84] = S[69] = S[74] = S[79] = S[2657] = 4 * len(CHARS)

S[1123:1132] = group_start                     # group g = slots s[1123+g] .. s[1124+g]
for i, sl in slot_of.items():
    S[1132 + i] = sl                           # ids never drawn stay on slot 0

# sounds: bank 0 = ids 5..17, type 3 (wav, prefetched) for the ones played, one player slot each
S[2384], S[2385] = SOUNDS[-1] - SOUNDS[0] + 1, SOUNDS[0]
for n, j in enumerate(SOUNDS):
    B[3103 + j] = 3
    S[2386 + j] = n
    I[4 + j], I[66 + j], I[35 + j] = n * len(wav), len(wav), 100

# menus: rows [type, title, n, children...] at 2417+, screen -> row at 2509+, actions at 2525+
SCREENS = [(0, [0, 30, 26, 1, 2, 4, 19, 3, -1]), (0, [25, 6, 8, 20, 17, 5, 10]), (0, [29, 26, 12]),
           (1, 1, HELP), (0x8001, 1, MORE), (0, [21, 22]), (0, [13]), (1, 2, 0), (1, 2, 1),
           (1, 1, ABOUT), (1, 3, 0), (1, 1, BODY11), (1, 1, BODY12), (0, [11]), (0, [11]), (0, [13])]
rows = []
for s, sc in enumerate(SCREENS):
    S[2509 + s] = len(rows)
    if sc[0] & 0x7fff == 0:
        assert sum(1 for c in sc[1] if c != -1) <= 9
        rows += [sc[0], TITLES[s], len(sc[1])] + sc[1]
    else:
        rows += [sc[0] - 0x10000 if sc[0] > 0x7fff else sc[0], TITLES[s], sc[1], sc[2]]
assert len(rows) <= 92
S[2417:2417 + len(rows)] = rows
ACTIONS = {0: (1, 13), 1: (1, 5), 2: (1, 10), 3: (2, 1), 4: (1, 3), 5: (2, 1), 6: (6, 4), 7: (2, 1),
           8: (4, 1), 10: (2, 1), 11: (2, 0), 12: (3, 0), 13: (2, 0), 14: (2, 0), 15: (2, 0),
           16: (2, 0), 17: (4, 5), 19: (1, 9), 20: (4, 2), 21: (1, 7), 22: (1, 8), 25: (5, 0), 26: (1, 1),
           29: (3, 0), 30: (1, 14)}
for a in range(32):
    kind, value = ACTIONS.get(a, (0, 0))
    S[2525 + 4 * a:2529 + 4 * a] = [kind, value, 0 if a in ACTIONS else 2, LABEL.get(a, (HIDDEN_LABEL,))[0]]

for t, (n, off, ln) in enumerate(triples):
    I[97 + 3 * t:100 + 3 * t] = [n, off, ln]

index = bytes(B) + struct.pack('>3691h', *S) + struct.pack('>388i', *I)
assert len(index) == 12068
with open(os.path.join(OUT, 'i'), 'wb') as f:
    f.write(index)
with open(os.path.join(OUT, 'p'), 'wb') as f:
    f.write(bytes([1, len(COLOURS) + 1]) + b''.join(struct.pack('>H', rgb565(c)) for c in COLOURS))
print('wrote i p g0-g7 s l b0-b3: %d image ids, %d frame slots' % (len(slot_of), slot))

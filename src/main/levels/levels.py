#!/usr/bin/env python3
"""Writes the level files src/main/resources/unnamed/level<id> for ids 0..87 in the layout that
com.hardwire.blob.Main.readLevel reads, and prints Main.levelItemCounts (tile 43 per level 1..35).
Plain test levels: walls, a floor, a goal (tile 13) at the right end, pickups and objects by id.
Run: python3 src/main/levels/levels.py"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'unnamed')
LAST = 87  # the last versus id: 78 + 5 + len(Main.multiUnlockScoresB) - 1 (= TextUtil.levelNames.length - 1)
T = 32     # tile size in pixels
NO_SHAPE = (8, 9, 13, 43, 70)  # pickups and the goal: no collision shape, the blob overlaps them


def ledge(L, w):
    """A shelf over the path (row 6, columns 14 to the right wall) closed by a wall on its left."""
    for c in range(14, w - 1):
        L[c][6] = 0
    for r in (3, 4, 5):
        L[14][r] = 0


def level(i):
    w, h = 30, 16 if i == 32 else 12
    floor = h - 2
    t = [[[-1] * h for _ in range(w)] for _ in range(3)]
    L = t[1]
    for c in range(w):
        L[c][0] = L[c][floor] = L[c][floor + 1] = 0
    for r in range(h):
        L[0][r] = L[w - 1][r] = 0
    g = floor - 1                    # the row the blob rolls in
    for c in (w - 4, w - 3):          # the goal, wide enough for two blobs
        L[c][g] = L[c][g - 1] = 13
    units = [(0, 0, 4 * T + 16, (g - 1) * T)]
    if i >= 1:                        # two-phone play: unit 1 starts ahead of unit 0
        units.append((0, 0, 6 * T + 16, (g - 1) * T))
    mons, movers, gates, figs, joints, trig = [], [], [], [(0, 1, g)], [], []
    if i < 68:                        # versus arenas (68+) hold no score: counters are their round points
        L[7][g] = L[9][g] = 9
    if i % 2 == 0:
        L[11][g] = 8
    if 1 <= i <= 35:
        for k in range(1 + i % 3):
            L[13 + 2 * k][g] = 43
        L[w - 6][g] = 70
    if i % 4 == 1:
        L[19][floor] = 14             # breakable floor
    if i % 4 == 2:
        L[21][floor] = 7              # hurting floor
    if i % 4 == 3:
        for c in (16, 17, 18):        # a water pool one tile deep
            L[c][floor] = -1
            t[2][c][floor] = 6
    if i % 5 == 0:                    # a floor plate drives a platform
        movers.append((0, 20 * T, 5 * T, 24 * T, 5 * T, 2))
        gates.append((2, 0, 8, floor))
    if i % 3 == 0:
        figs.append((5, 2, g))        # a ball
    if i % 6 == 2:                    # a plank hung from the ceiling by one corner
        figs.append((7, 10, 3))
        joints.append((len(figs) - 1, 0, 10 * T, T, 1024, -1))
    kind = i % 5
    if kind == 1:
        mons.append((0, 22 * T + 16, g * T + 16))
    elif kind == 2:
        ledge(L, w)
        mons.append((1, 24 * T + 16, 5 * T + 16))
    elif kind == 3:
        mons += [(2, 23 * T + 16, g * T + 16), (-1, 0, 0), (-1, 0, 0)]
    elif kind == 4:
        mons.append((4, 22 * T + 16, 4 * T + 16))
    if i == 0:
        # Tutorial: the walker (type 1) walks left on a ledge above the path; two crates ahead.
        ledge(L, w)
        mons = [(1, 24 * T + 16, 5 * T + 16)]
        figs = [(0, 10, g), (0, 11, g)]
        movers, gates, joints = [], [], []
        units = [(0, 0, 2 * T + 16, (g - 1) * T)]
    if i == 5:
        mons = [(0, 20 * T + 16, g * T + 16), (0, 24 * T + 16, g * T + 16)]
    if i == 20:
        t[0][20][4] = 30
        mons = [(4, 22 * T + 16, 4 * T + 16)]
    if i == 23:
        L[12][floor] = 44
        figs.append((0, 14, g))
    if i in (28, 32):
        # The boss (type 5) on a ledge, with free slots for its minions; at 32 it is the last slot.
        row = 5 if i == 28 else 3
        for c in range(21, w - 1):
            L[c][row + 1] = 0
        mons = [(-1, 0, 0)] * 4 + [(5, (24 if i == 28 else 22) * T + 16, row * T + 16)]
    if i == 14:
        # A companion (kind 1, variant 3): it runs movers 0 and 1 once the blob passes column 6.
        units.append((1, 3, 2 * T + 16, (g - 1) * T))
        movers = [(0, 16 * T, 5 * T, 20 * T, 5 * T, 2), (0, 22 * T, 4 * T, 22 * T, 2 * T, 1)]
    if i == 34:
        # A companion (kind 1, variant 2) that follows the blob: the level's stage starts with it.
        units.append((1, 2, 2 * T + 16, (g - 1) * T))
    if i == 35:
        trig += [(10, g, 3), (14, g, 131)]
    if i == 67:
        mons = [(2, 23 * T + 16, g * T + 16), (-1, 0, 0), (-1, 0, 0)]
    if i >= 68:                       # nor monsters, whose kills score 30
        mons = []
    shape = [[14 if L[c][r] != -1 and L[c][r] not in NO_SHAPE else -1 for r in range(h)] for c in range(w)]

    b = struct.pack('>bhh', (i // 12) % 3, w, h)
    for layer in t + [shape]:
        for col in layer:
            b += struct.pack('>%db' % h, *col)
    b += struct.pack('>b', len(units)) + b''.join(struct.pack('>bbhh', *u) for u in units)
    b += struct.pack('>b', len(mons)) + b''.join(struct.pack('>bhh', *m) for m in mons)
    b += struct.pack('>b', len(movers)) + b''.join(struct.pack('>bhhhhh', *m) for m in movers)
    b += struct.pack('>b', len(gates)) + b''.join(struct.pack('>bbhh', *x) for x in gates)
    b += struct.pack('>b', len(figs)) + b''.join(struct.pack('>bhh', *f) for f in figs)
    b += struct.pack('>b', len(joints)) + b''.join(struct.pack('>bbhhhi', *j) for j in joints)
    b += struct.pack('>h', len(trig)) + b''.join(struct.pack('>hhh', *x) for x in trig)
    items = sum(col.count(43) for col in L)
    return b, items


counts = []
for i in range(LAST + 1):
    data, items = level(i)
    with open(os.path.join(OUT, 'level%d' % i), 'wb') as f:
        f.write(data)
    if 1 <= i <= 35:
        counts.append(items)
print('Main.levelItemCounts (levels 1..35):', ', '.join(map(str, counts)))

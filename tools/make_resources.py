#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/:
/gameconfig, /img0.pak (tiles), /img1.pak (actor frames), /config.pak (levels,
tile set, actor definitions), /list.pak and /playing.pak (UI images and texts).

Run: python3 tools/make_resources.py   (Python 3, standard library only)

Formats: pak = GameUtil.openPak, /gameconfig = TileMap(), level blocks and the
tile set = TileMap.loadLevel, actor definitions = Actor2.create (tools/actors.py).
Images are blank placeholders: one plain filled rectangle each.
"""
import os
import struct
import sys
import zlib

sys.dont_write_bytecode = True
import actors  # noqa: E402  (tools/actors.py: actor frame images and definitions)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, argb):
    """A w x h PNG (8-bit RGBA) filled with one colour 0xAARRGGBB."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pixel = struct.pack('>I', (argb << 8 | argb >> 24) & 0xFFFFFFFF)
    rows = (b'\0' + pixel * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pak(entries):
    """GameUtil.openPak layout: int count, count x int length, the entries."""
    return (struct.pack('>I', len(entries)) + b''.join(struct.pack('>I', len(e)) for e in entries)
            + b''.join(entries))


def text(s):
    return s.strip('\n').encode('utf-8')


# ------------------------------------------------------------------ tiles and collision shapes
# shape = (mask, x, y, w, h): 1 solid, 2 one-way platform, 4 hazard (spikes)
SHAPES = [(0, 0, 0, 0, 0), (1, 0, 0, 16, 16), (2, 0, 0, 16, 4), (4, 0, 8, 16, 8)]
# tile = (colour, shape); tile 0 is the background drawn in every empty cell
SKY, TOP, FILL, LEDGE, SPIKES, WALL = range(6)
TILES = [(0xFF1C2440, 0), (0xFF6B8E3A, 1), (0xFF5A3E24, 1), (0xFFB08850, 2), (0xFFD02828, 3), (0xFF505868, 1)]

# ------------------------------------------------------------------ levels
V, CELL, SURF = 15, 16, 13        # map height in cells, cell size, ground surface row
ENEMIES = (2, 7, 9, 10, 11, 12, 15, 16, 18, 19, 23, 28)
ALWAYS = {0, 1, 3, 5, 13, 14, 17, 20, 31}                  # player, orb, effects, debris, items, gate
NEEDS = {2: {4, 6}, 7: {8}, 10: {6, 25, 29}, 11: {24}, 15: {4}, 16: {27}, 18: {4, 6}, 23: {11}, 28: {12}}

# Per stage: width, terrain, one-way ledges (col, row, length), objects, gate variant.
# Terrain, one char per column from column 0 (the rest is '.'): '.' ground (surface row 13),
# '1'-'5' ground raised by that many cells, '_' pit, '^' ground with spikes on it.
# Object = (type, col, variant, row, dir); row None = standing on the terrain of that column,
# dir None = 3 (facing left) for enemies, else 0. For type 22 dir is the direction of travel
# (0 down, 1 right, 2 up, 3 left) and the variant its range in cells (> 5: waits for the rider).
# Item (type 17) variants: 0-7 chips, 8 key, 9-11 HP, 12-14 energy, 15 life, 20-25 fragments.
# The first and last 10 columns stay free of pits and spikes: the walk-in (state 3) crosses them.
# Every stage gets a closed gate (type 20, the start-row marker) at column width-4 under a
# low ceiling, so the key and the stage's chip/fragment (GameScreen.bounds) open the way on.
STAGES = [
    (48, '......2222........___......^^', [(31, 9, 4)],                       # 0: tutorial
     [(33, 11, 1), (33, 12, 2), (17, 7, 0), (2, 15), (17, 22, 9), (17, 24, 12), (17, 32, 20, 8),
      (2, 37), (17, 40, 8)]),
    (52, '........3333.......______.........^^^', [(28, 9, 3)],              # 1: moving platform
     [(33, 3, 3), (17, 10, 1), (2, 14), (17, 16, 10), (22, 19, 4, 13, 1), (7, 31), (17, 29, 21, 8),
      (17, 38, 15), (9, 41), (17, 44, 8)]),
    (52, '............^^.2222.....____.........', [(35, 10, 4)],              # 2: flyers, turret, hazards
     [(33, 8, 4), (10, 13, 0, 7), (17, 16, 2), (21, 20, 0), (15, 22), (21, 30, 1), (17, 31, 13),
      (17, 36, 22, 9), (10, 40, 0, 6), (17, 44, 8)]),
    (56, '..............55555.......^^^.....2222', [(10, 10, 2)],             # 3: lift up a wall
     [(11, 8, 0, 7), (22, 13, 4, 12, 2), (17, 16, 3), (16, 24), (17, 30, 11), (17, 36, 23), (9, 40),
      (11, 44, 0, 8), (17, 47, 8)]),
    (32, '', [(6, 9, 4), (22, 9, 4), (13, 6, 6)],                            # 4: survival arena
     [(9, 4, 0, 3), (9, 16, 0, 2), (9, 24, 0, 3), (17, 16, 8), (17, 8, 14, 8), (17, 23, 9, 8)]),
    (52, '.........3333......^^..........2222', [(24, 9, 3)],                 # 5: chapter two
     [(2, 14), (17, 10, 4), (33, 17, 6), (21, 22, 2), (18, 26, 0, 7), (17, 25, 24, 8), (19, 33),
      (21, 38, 3), (17, 40, 9), (2, 42), (17, 45, 8)]),
    (52, '..............._________..........^^', [(32, 9, 3)],               # 6: waiting platform
     [(33, 8, 7), (12, 10), (17, 12, 5), (22, 15, 7, 13, 1), (28, 27), (17, 33, 12, 8), (12, 38),
      (17, 44, 8)]),
    (56, '.......4444.........^^^............3333', [(13, 9, 3)],             # 7: spawners
     [(33, 12, 8), (17, 14, 6, 8), (23, 18), (21, 26, 4), (16, 30), (17, 32, 11), (21, 36, 5),
      (15, 37, 0, 9), (17, 44, 15), (17, 48, 8)]),
    (52, '............___......3333......^^', [(36, 9, 4)],                   # 8: key after the fragments
     [(17, 5, 14), (2, 17), (17, 22, 7), (7, 27), (10, 28, 0, 7), (15, 34), (17, 38, 15, 8),
      (33, 42, 5), (17, 45, 8)]),
    (48, '.......................^^', [(28, 9, 3)],                           # 9: the event, escape
     [(17, 10, 25), (2, 26), (11, 30, 0, 7), (17, 29, 10, 8), (19, 36), (17, 39, 8)]),
    (30, '', [], [], 2),                                                       # 10: first-run backdrop
]


def level(stage, width, terrain, ledges, objects, gate=0):
    terrain = terrain.ljust(width, '.')
    top = [V if ch == '_' else SURF - (int(ch) if ch.isdigit() else 0) for ch in terrain]
    cells = [[SKY] * width for _ in range(V)]
    for col in range(width):
        for row in range(top[col], V):
            cells[row][col] = TOP if row == top[col] else FILL
        if terrain[col] == '^':
            cells[SURF - 1][col] = SPIKES
    for col in range(width - 5, width - 2):                     # ceiling over the gate
        for row in range(SURF - 3):
            cells[row][col] = WALL
    for col, row, n in ledges:
        for c in range(col, col + n):
            cells[row][c] = LEDGE
    objects = list(objects) + [(20, width - 4, gate)]
    groups, types = {}, set(ALWAYS)
    for o in objects:
        t, col, var, row, d = tuple(o) + (0, None, None)[len(o) - 2:]
        row = top[col] - 1 if row is None else row
        d = (3 if t in ENEMIES else 0) if d is None else d
        groups.setdefault((t, d), []).append(struct.pack('>BBb', col, row, var))
        types.add(t)
    types |= {9} if stage == 4 else set()
    types |= {25, 29} if stage >= 9 else set()
    types |= {18, 19} if 2 in types and 5 <= stage <= 9 else set()
    for _ in range(3):                                           # add what these types spawn
        types |= set().union(*(NEEDS.get(t, set()) for t in types))
    spawns = struct.pack('>h', len(objects)) + b''.join(
        struct.pack('>BB', t | d << 6, len(g)) + b''.join(g) for (t, d), g in groups.items())
    flags = 20 + width * V
    sprites = flags + 4
    sprite_list = flags + 4 + len(spawns)
    head = struct.pack('>5HBbBBbbBBbb', flags, flags + 2, sprites, sprite_list, sprite_list,
                       0, -1, 0, 0, 0, 0, width, V, CELL, CELL)
    body = bytes(cells[r][c] for r in range(V - 1, -1, -1) for c in range(width - 1, -1, -1))
    return head + body + b'\0\0\0\0' + spawns + bytes([len(types)] + sorted(types))


def tileset():
    shapes = [s for _, s in TILES] + [0]
    return (bytes([len(TILES), 0, 0, len(TILES)])
            + bytes(shapes[i] << 4 | shapes[i + 1] for i in range(0, len(TILES), 2)))


# ------------------------------------------------------------------ texts
STORY = '''
^04
PL这是哪里？先往右边走走看。
AL方向键移动，上键跳跃，5键攻击。
^14
PL第二章开始了，敌人变得更强了。
^2G
PL前面有一股强大的能量……
PL过去看看！
^34
PL拿到钥匙了！去打开右边的大门吧。
^44
PL门锁住了，需要找到钥匙。
^5c
PL这是技能芯片！看看它有什么用。
^64
AL超人飞过夜空……
^74
PL那是什么光？
^84
BR休想通过！
^94
PL躲开这些闪电！
^:E
BR想要钥匙？先在这里坚持下去吧！
^;F
BR时间到了……算你厉害。
AL钥匙出现了！
^<H
PL这就是最后一块碎片吗？
^=I
PL不好，这里要塌了！
PL必须在倒计时结束前逃出去！
^>J
PL终于结束了……
^?4
AL按左右键移动，按上键跳跃。
^@4
AL按5键出拳，连按可以打出连击。
^A4
AL按前再按5键，可以发出能量球。
^B4
PL还缺少这一关的芯片或碎片。
^C4
PL又回到这里了。
^D4
AL按下再按前，可以使出上勾拳。
^E4
PL找到一块超人碎片！
^F4
PL超人碎片还没集齐，钥匙不会出现。
^G4
PL五块超人碎片全部集齐了！
^H4
AL按0键可以使出超必杀。
^I4
AL连按两下前可以冲刺。
^J4
AL在平台上连按两下下键可以跳下去。
^K4
PL能量用完了，再用技能会消耗生命！
'''
OPENING = '''
一颗陨石坠落城市，超人的力量被击碎，化作五块超人碎片散落各地。找回技能芯片和超人碎片，阻止这场危机吧！按5键继续。
'''
CHIPS = '''
尚未获得，
连击芯片：第三击变为突进光拳。
能量球芯片：前、5键发出能量球。
上勾拳芯片：下、前使出光束上勾拳。
能量球二级：能量球可以抓住敌人。
超必杀芯片：按0键攻击所有敌人。
冲刺芯片：连按两下前冲刺。
能量球三级：能量球自动追踪敌人。
能量芯片：能量恢复更快。
超人碎片一：攻击力提高。
超人碎片二：移动速度提高。
超人碎片三：攻击力再次提高。
超人碎片四：移动速度再次提高。
超人碎片五：受到的伤害减少。
'''
MESSAGES = '''
游戏结束
继续
按0键跳过
'''

# ------------------------------------------------------------------ UI images (w, h, colour)
GLYPH = [(8, 10, 0xFFFFFFFF - i * 0x0A0A00) for i in range(13)]          # digits 0-9, ':', ';', '<'
LIST_IMAGES = ([(48, 48, 0xFF9050A0), (48, 48, 0xFF3070D0)]            # 0, 1 portraits 'B', 'P'
               + [(16, 16, 0xFF283C78 + i * 0x101010) for i in range(5)]  # 2-6 window tiles
               + [(14, 16, 0xFFE0C040), (14, 16, 0xFFFFFF80)]          # 7, 8 arrow, pressed
               + [(16, 16, 0xFF405090), (16, 16, 0xFF4858A0), (16, 1, 0xFF5060B0)]  # 9-11 menu frame
               + [(30, 30, 0xFF707890)]                                 # 12 slot frame
               + [(24, 24, 0xFF20A0E0 + i * 0x100C00) for i in range(8)]   # 13-20 chip icons
               + [(6, 6, 0xFFFFE000), (24, 24, 0xFF404040), (16, 16, 0xFF000000)]  # 21 bracket, 22 lock, 23
               + [(16, 16, 0xFF182848)]                                 # 24 menu background
               + [(16, 16, 0xFF3050A0 + i * 0x080808) for i in range(3)]  # 25-27 bar, bar end, box
               + [(24, 24, 0xFFE04040), (24, 24, 0xFFE08040), (24, 24, 0xFFE0E040)])  # 28-30 fragments
PLAYING_IMAGES = (GLYPH + [(8, 10, 0xFF808080)]                          # 0-13 HP font
                  + [(8, 10, 0xFF60E0FF - i * 0x040A00) for i in range(12)]  # 14-25 energy font
                  + [(120, 40, 0xFFC02020), (120, 40, 0xFF2020C0)]      # 26, 27 game-over banner
                  + [(8, 32, 0xFF303860), (1, 3, 0xFF8090C0), (1, 3, 0xFFA0B0E0), (8, 32, 0xFF303860)]
                  + [(24, 24, 0xFF3070D0)]                              # 32 hero icon
                  + [(16, 8, 0xFF802020), (1, 8, 0xFF200808), (4, 8, 0xFF802020)]  # 33-35 HP bar
                  + [(13, 8, 0xFF206080), (3, 8, 0xFF081820), (4, 8, 0xFF206080)]  # 36-38 energy bar
                  + [(24, 24, 0xFF404040), (1, 4, 0xFFFF3030), (2, 4, 0xFF30C0FF)]  # 39 no key, 40, 41 units
                  + [(16, 16, 0xFF202848), (12, 12, 0xFFFFD020)])       # 42 bar tile, 43 key icon


def main():
    defs = actors.definitions()
    assert len(defs) == 34 and len(TILES) < 256 and len(actors.IMAGES) < 256
    for key in '0123456789:;<=>?@ABCDEFGHIJK':
        assert '\n^' + key in STORY, key
    gameconfig = (bytes([len(SHAPES)]) + b''.join(struct.pack('>iBBBB', *s) for s in SHAPES)
                  + bytes([4, 0, 11, 12, 12])                    # sections: levels, tile sets, (none), actors
                  + bytes([2, len(TILES), len(actors.IMAGES)]))  # image banks 0 (tiles) and 1 (actors)
    files = {
        'gameconfig': gameconfig,
        'img0.pak': pak([png(CELL, CELL, c) for c, _ in TILES]),
        'img1.pak': pak([png(*im) for im in actors.IMAGES]),
        'config.pak': pak([level(i, *s) for i, s in enumerate(STAGES)] + [tileset()] + defs),
        'list.pak': pak([png(*im) for im in LIST_IMAGES] + [text(STORY), text(OPENING), text(CHIPS)]),
        'playing.pak': pak([png(*im) for im in PLAYING_IMAGES] + [text(MESSAGES)]),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()

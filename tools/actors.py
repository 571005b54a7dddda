"""Actor definitions of /config.pak (types 0-33) in the byte layout Actor2.create reads.

IMAGES         placeholder frame images (width, height, argb), stored as image bank 1 in this order.
definitions()  34 bytes objects, index = actor type.

Everything is given facing right. Standing actors have their origin at the feet, centred:
box 0 ends at y = 0, so TileMap/spawnEntity put it on the ground. Projectiles, effects and
the orb have it in their centre, the moving platform (22) at its top-left corner.
Boxes are (x, y, w, h, mask); the masks are those GameScreen and TileMap test:
  0 body: 1 = solid (map cells of mask 1, layer-0 actors whose box 0 shares a bit), 2 = one-way
  1 feet: 2 (one-way cells and platform tops, while falling)
  2 hurt / touch: 4 vulnerable, 9 guarded from the front
  3 attack: 4 = active attack (player) or attack sensor (enemy checkHit); 5 = reference point
  4 ride: 1 (the player: carried by moving platforms)
"""
import struct

IMAGES = []
BANK = 1
NO = (0, 0, 0, 0, 0)  # empty box slot (Actor2.create pads missing boxes the same way)

BLUE, RED, GREEN, YELLOW, ORANGE, GREY, WHITE, PURPLE, CYAN, BROWN = (
    0xFF3060E0, 0xFFD03030, 0xFF30A040, 0xFFE0D030, 0xFFF08020,
    0xFF808080, 0xFFF0F0F0, 0xFFA040C0, 0xFF40D0E0, 0xFF8B5A2B)


def light(argb):
    """The colour halfway to white (attack frames)."""
    return 0xFF808080 | ((argb & 0xFEFEFE) >> 1)


def image(w, h, argb):
    """Index in IMAGES of a w x h placeholder of colour argb (each one stored once)."""
    if (w, h, argb) not in IMAGES:
        IMAGES.append((w, h, argb))
    return IMAGES.index((w, h, argb))


def feet(w, h, argb, *boxes):
    """Frame whose image stands on the origin."""
    return (image(w, h, argb), -(w // 2), -h, boxes)


def centred(w, h, argb, *boxes):
    return (image(w, h, argb), -(w // 2), -(h // 2), boxes)


def anims(spec):
    """'A4 B2' -> [[0, 0, 0, 0], [1, 1]]: per animation a frame letter (A = frame 0) and a length."""
    return [[ord(a[0]) - 65] * int(a[1:]) for a in spec.split()]


def pack(type_, layer, depth, frames, anim_list, tolerance=0, vel=(0, 0), vars_=()):
    out = struct.pack('>BBbBBhhB', type_, layer, depth, tolerance, 1, vel[0], vel[1], len(vars_))
    out += struct.pack('>%di' % len(vars_), *vars_) + bytes([len(frames)])
    for img, dx, dy, boxes in frames:
        bank = (0xFF, 0) if img is None else (BANK, img)
        out += struct.pack('>BBbbB', bank[0], bank[1], dx, dy, len(boxes))
        out += b''.join(struct.pack('>bbBBB', *b) for b in boxes)
    return out + bytes([len(anim_list)]) + b''.join(bytes([len(a)] + a) for a in anim_list)


def player():
    """Type 0. Animation = action (GameScreen.setAction), 0-33."""
    body = [(-6, -28, 12, 28, 1), (-5, -2, 10, 2, 2), (-8, -28, 16, 29, 4)]  # box 2 wider: touches solid gates; 1 px below the feet: spikes
    ride = (-6, -2, 12, 4, 1)

    def pose(argb, box3, w=16):
        return (image(w, 32, argb), -8, -32, tuple(body) + (box3, ride))
    frames = [pose(BLUE, (2, -18, 4, 4, 5)),                        # A stand: box 3 = hand (orb, held enemy)
              (image(16, 18, BLUE), -8, -18, ((-6, -16, 12, 16, 1), body[1], (-8, -16, 16, 17, 4),
                                              (-6, -28, 12, 12, 5), ride)),  # B crouch: box 3 = head room
              pose(light(BLUE), (4, -22, 16, 14, 4), 24),             # C punch: reaches 16-px enemies (actions 6, 7 frame 2)
              pose(light(BLUE), (4, -20, 64, 6, 4), 24),              # D beam (19, frames >= 6)
              pose(light(BLUE), (2, -24, 20, 14, 4), 24),             # E lunge (23: hit at 6, grab at >= 8)
              pose(light(BLUE), (0, -26, 18, 24, 4), 24)]             # F dash attack (27)
    lengths = [2, 4, 3, 1, 3, 4, 6, 6, 4, 5, 1, 2, 1, 1, 1, 3, 3, 3, 3, 10,
               2, 2, 2, 11, 4, 1, 3, 2, 2, 4, 1, 3, 3, 15]
    a = [[0] * n for n in lengths]
    a[6] = a[7] = [0, 0, 2, 2, 0, 0]
    a[19] = [0] * 6 + [3] * 4
    a[23] = [0] * 6 + [4] * 5
    a[25] = [1]
    a[27] = [5, 5]
    return pack(0, 3, 40, frames, a)


def enemy(type_, w, h, argb, spec, tolerance=0, sensor=None, guard=4, flyer=False, b3body=False,
          muzzle_y=None, vel=(0, 0)):
    """Frames A patrol (box 3 = attack sensor for checkHit, box 2 mask `guard`), B hold point
    (box 3 centre, mask 5: getBoxCenterX/Y when held, pulled, spawning), C attack (box 3 = muzzle,
    the top-left where shots are launched)."""
    bw, bh = w - 4, h - 2
    b0 = (-(bw // 2), -bh, bw, bh, 1)
    b1 = NO if flyer else (1 - bw // 2, -2, bw - 2, 2, 2)
    point = b0[:4] + (5,) if b3body else (-2, -bh // 2 - 2, 4, 4, 5)
    muzzle = (bw // 2, -(2 * bh) // 3 if muzzle_y is None else muzzle_y, 2, 2, 5)
    hurt = b0[:3] + (bh + 1,)  # 1 px below the feet: spikes
    frames = [feet(w, h, argb, b0, b1, hurt + (guard,), sensor or point),
              feet(w, h, argb, b0, b1, hurt + (4,), point),
              feet(w, h, light(argb), b0, b1, hurt + (4,), muzzle)]
    return pack(type_, 5, 30, frames, anims(spec), tolerance, vel)


GROUND = (0, -40, 96, 48, 4)  # player within 6 cells ahead
AIR = (0, -48, 96, 96, 4)     # ahead, 3 cells above and below


def enemies():
    """Animations per GameScreen.initTables actionTable (state -> animation)."""
    return {
        2: enemy(2, 16, 28, RED, 'A4 B2 C4 A4 C4 B2 B2 B2 B2 B2 B2', 4, GROUND),
        7: enemy(7, 24, 32, PURPLE, 'A4 B2 C4 B3 B2 C2', 3, GROUND, guard=9),  # 2: throws at frame 3
        9: enemy(9, 16, 16, GREEN, 'B2 B2 B4 B2 B2', 3, vel=(512, -1536)),     # hop speed from here
        10: enemy(10, 24, 16, ORANGE, 'A4 C2 B3 B2 B2 C4', 5, AIR, flyer=True),  # 5 >= len(2)
        11: enemy(11, 16, 16, CYAN, 'A4 B2 C4 B2 B2 B2 B2 B4', 4, AIR, flyer=True),  # 2: shot at 3
        12: enemy(12, 16, 16, YELLOW, 'A4 B2 B2 A4 B4', 5, (0, -32, 64, 40, 4)),
        15: enemy(15, 16, 16, GREY, 'A2 C4', guard=9),                        # 1: shot at len(0) - 1
        16: enemy(16, 16, 28, BROWN, 'B4 B3 B2 C4', b3body=True),             # box 3 = contact box
        18: enemy(18, 16, 16, PURPLE, 'A4 C3 B2 B2', 5, AIR, flyer=True),      # 1: shot at 2
        19: enemy(19, 16, 16, ORANGE, 'B4 B2', b3body=True),
        23: enemy(23, 32, 32, BROWN, 'B4 B3 B2 B3'),                          # drones from box 3 centre
        28: enemy(28, 32, 32, GREY, 'B2 C2 B3', muzzle_y=-4),                 # runners from box 3
    }


def shot(type_, w, h, argb, n=1, box3=None):
    """Projectile on layer 6: box 0 hits the map and the orb, box 3 hits the player."""
    b0 = (-(w // 2), -(h // 2), w, h, 1)
    frames = [centred(w, h, argb if i % 2 == 0 else light(argb), b0, NO, NO, box3 or b0[:4] + (4,))
              for i in range(n)]
    return pack(type_, 6, 45, frames, [list(range(n))])


def effect(type_, argb, sizes):
    """Layer-9 effect: animation 0, one frame per size, no boxes."""
    return pack(type_, 9, 60, [centred(s, s, argb) for s in sizes], [list(range(len(sizes)))])


def prop(type_, layer, depth, sizes, colours, box2=False):
    """One animation per (size, colour) (types 21, 30: animation = variant), 2 frames each;
    box 0 (mask 0) only places it, box 2 is the hazard / touch box."""
    frames = []
    for (w, h), c in zip(sizes, colours):
        b0 = (-(w // 2), -h, w, h, 0)
        boxes = (b0, NO, b0[:4] + (4,)) if box2 else (b0,)
        frames += [feet(w, h, c, *boxes), feet(w, h, light(c), *boxes)]
    return pack(type_, layer, depth, frames, [[i, i + 1] for i in range(0, len(frames), 2)])


def gate():
    """Type 20: 0 closed (solid), 1 moving (frame 0 open .. last closed; box 2 crushes enemies,
    box 3 keeps it moving while the player is inside), 2 open (box 0 only touched by player box 2)."""
    door = (-8, -32, 16, 32)
    frames = [feet(16, 32, GREY, door + (1,))]
    frames += [(image(16, h, GREY), -8, -32, (door + (0,), NO, (-8, -32, 16, h, 4), door + (5,)))
               for h in (8, 16, 24)]
    frames += [(image(16, 4, GREY), -8, -32, (door + (0,),))]
    return pack(20, 0, 12, frames, [[0], [1, 2, 3], [4]])


def definitions():
    """The 34 definitions (IMAGES is filled on import, by the same build)."""
    return list(_DEFS)


def _build():
    defs = [None] * 34
    defs[0] = player()
    for t, d in enemies().items():
        defs[t] = d
    orb = [centred(s, s, CYAN, (-4, -4, 8, 8, 0), NO, NO, (-5, -5, 10, 10, 4)) for s in (10, 8)]
    defs[1] = pack(1, 4, 50, orb, [[0, 1], [1, 0]])                   # 0 flying, 1 in the hand
    defs[4] = shot(4, 6, 4, YELLOW)
    defs[8] = shot(8, 12, 12, PURPLE, 4)
    defs[24] = shot(24, 10, 4, CYAN)
    defs[25] = shot(25, 12, 8, ORANGE, 2, (-8, 0, 2, 2, 5))         # box 0 hits; box 3 = trail point
    defs[27] = shot(27, 8, 8, GREEN, 3)                               # 0 flying, 1 / 2 bounced
    for t, c, sizes in ((3, YELLOW, (8, 12, 8)), (5, WHITE, (6, 10)), (6, YELLOW, (8, 6)),
                        (13, ORANGE, (12, 20, 28, 24)), (29, ORANGE, (8, 6, 4)), (31, CYAN, (10, 14, 10))):
        defs[t] = effect(t, c, sizes)
    debris = [centred(3 + i, 3 + i, c, (-1, -1, 3, 3, 1)) for i, c in enumerate((GREY, BROWN, RED, YELLOW))]
    defs[14] = pack(14, 9, 55, debris, [[i // 4 for i in range(16)]])  # 4 frames per piece
    item_box = (-6, -12, 12, 12)
    items = [feet(12, 12, c, item_box + (1,), (-5, -2, 10, 2, 2), item_box + (4,))
             for c in (CYAN, YELLOW, RED, RED, RED, BLUE, BLUE, BLUE, GREEN, PURPLE)]
    defs[17] = pack(17, 2, 20, items, [[i] for i in range(10)])     # see GameScreen.itemAnimation
    defs[20] = gate()
    defs[21] = prop(21, 0, 14, [(16, 8), (16, 16), (16, 16), (16, 32), (32, 8), (32, 16)],
                    [RED, ORANGE, GREY, CYAN, ORANGE, RED], box2=True)
    # platform, origin top-left: one-way (box 0/1 mask 2); box 3 above it notices a rider's box 4
    platform = (image(32, 8, BROWN), 0, 0, ((0, 0, 32, 8, 2), (0, 0, 32, 4, 2), NO, (0, -4, 32, 4, 5)))
    defs[22] = pack(22, 0, 10, [platform], [[0]])
    defs[26] = pack(26, 9, 60, [(None, 0, 0, ())], [[0]])            # no code uses type 26
    defs[30] = prop(30, 9, 2, [(16, 16)] * 4, [GREEN, CYAN, YELLOW, WHITE])
    defs[32] = prop(32, 0, 5, [(16, 16)], [BROWN])
    defs[33] = prop(33, 2, 20, [(12, 12)] * 3, [WHITE, YELLOW, PURPLE], box2=True)
    return defs


_DEFS = _build()


def parse(d):
    """Reads a definition the way Actor2.create does: (head, vars, frames, animations)."""
    head = struct.unpack_from('>BBbBBhhB', d)
    p = 10 + 4 * head[7]
    vars_ = struct.unpack_from('>%di' % head[7], d, 10)
    frames, p = [], p + 1
    for _ in range(d[p - 1]):
        bank, index, dx, dy, n = struct.unpack_from('>BBbbB', d, p)
        boxes = [struct.unpack_from('>bbBBB', d, p + 5 + 5 * b) for b in range(n)]
        frames.append((None if bank == 0xFF else index, dx, dy, boxes + [NO] * (5 - n)))
        assert n <= 5 and (bank == 0xFF or (bank == BANK and index < len(IMAGES)))
        p += 5 + 5 * n
    anim_list, p = [], p + 1
    for _ in range(d[p - 1]):
        anim_list.append(list(d[p + 1:p + 1 + d[p]]))
        p += 1 + d[p]
    assert p == len(d) and anim_list and anim_list[0], 'bad layout'
    return head, vars_, frames, anim_list


# Animations (index: at least that many frames) the code requests per type
def ALL(n):
    return {a: 1 for a in range(n)}


NEEDS = {0: {**ALL(34), 2: 3, 5: 3, 6: 4, 7: 4, 8: 2, 9: 4, 15: 2, 16: 2, 19: 7, 23: 9, 26: 2, 29: 2, 31: 2,
             32: 2, 33: 15},
         1: ALL(2), 2: ALL(11), 7: {**ALL(6), 2: 4}, 9: {**ALL(5), 0: 2, 2: 4}, 10: ALL(6), 11: {**ALL(8), 2: 4},
         12: ALL(5), 14: {0: 8}, 15: ALL(2), 16: ALL(4), 17: ALL(10), 18: {**ALL(4), 1: 3}, 19: ALL(2),
         20: ALL(3), 21: ALL(6), 23: ALL(4), 27: {0: 3}, 28: ALL(3), 30: ALL(4), 33: ALL(3)}
# (type, animation, frames, box, mask): boxes the code tests with a mask
BOXES = ([(0, a, None, b, m) for a in range(34) for b, m in ((0, 1), (1, 2), (2, 4), (4, 1))]
         + [(0, 6, [2], 3, 4), (0, 7, [2], 3, 4), (0, 19, [6, 7, 8, 9], 3, 4), (0, 23, [6, 8, 9, 10], 3, 4),
            (0, 27, None, 3, 4)] + [(0, a, [f], 3, 5) for a, f in ((0, 0), (8, 1), (9, 2), (15, 1), (16, 1),
                                                                 (26, 1), (31, 1), (32, 1), (22, 0))]
         + [(t, a, None, 3, 4) for t, a in ((2, 0), (2, 3), (7, 0), (10, 0), (11, 0), (12, 0), (12, 3), (18, 0))]
         + [(t, a, None, 3, 5) for t, a in ((2, 5), (2, 6), (2, 7), (2, 9), (7, 1), (9, 3), (9, 4), (10, 3), (11, 4),
                                           (11, 5), (12, 1), (15, 0), (16, 2), (18, 3), (19, 0), (23, 0), (23, 2),
                                           (28, 0))]
         + [(t, 0, None, 0, 1) for t in (4, 8, 14, 17, 24, 25, 27)] + [(17, 0, None, 2, 4), (33, 0, None, 2, 4),
                                                                      (21, 0, None, 2, 4), (20, 0, None, 0, 1),
                                                                      (22, 0, None, 0, 2), (22, 0, None, 1, 2)])

if __name__ == '__main__':
    defs = definitions()
    assert len(defs) == 34 and len(IMAGES) < 256
    parsed = [parse(d) for d in defs]
    for t, (head, vars_, frames, anim_list) in enumerate(parsed):
        assert head[0] == t and all(f < len(frames) for a in anim_list for f in a), t
        for a, n in NEEDS.get(t, {0: 1}).items():
            assert a < len(anim_list) and len(anim_list[a]) >= n, (t, a, n)
        for _, _, _, boxes in frames:  # mirrored / flipped boxes must still fit the bytes
            assert all(-128 <= x and x + w <= 128 and -128 <= y and y + h <= 128 for x, y, w, h, _ in boxes), t
        print('%2d layer %d depth %3d tol %d vel %s: %2d frames, %2d anims %s' % (
            t, head[1], head[2], head[3], head[5:7], len(frames), len(anim_list), [len(a) for a in anim_list]))
    for t, a, fs, b, m in BOXES:
        anim = parsed[t][3][a]
        for f in (range(len(anim)) if fs is None else fs):
            assert parsed[t][2][anim[f]][3][b][4] == m, (t, a, f, b, m)
    assert len(parsed[14][3][0]) % 4 == 0 and len(parsed[15][3][1]) >= len(parsed[15][3][0])
    assert len(parsed[10][3][5]) >= len(parsed[10][3][2])
    print('%d images, %d bytes: OK' % (len(IMAGES), sum(map(len, defs))))

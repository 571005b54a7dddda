public final class GameScreen implements Actor {

    private Level mapState;
    private Actor2 player;
    public int frameCount2 = 0;
    public TileMap world;
    public String[] messages = new String[0];
    private int[][] attackTable;
    private int flags = 0;
    public byte baseSize = 10;
    public byte facing2 = (byte) 1;
    public byte speed = 5;
    private int[][] effects;
    public static int[][][] boards = new int[10][0][2];
    public static int[][] bounds;
    private int stage = 0;
    private int menuSelection = 0;
    public ImageList menuPanel;
    public TileCamera viewport;
    private String message = "";
    public boolean active = false;
    public boolean hidden = false;
    public boolean countingDown = false;
    public boolean dialogOpen = false;
    public boolean dirty = false;
    public boolean frozen = false;
    public boolean finished = false;
    public byte direction;
    private int bestStage = 0;
    private int combo = 0;
    private int cooldown = 6;
    private byte[][] actionFlags;
    private static final int FLAG_LEFT = -FixedMath.fromParts(3, 600);
    private boolean chasing = false;
    public byte baseSpeed = 4;
    public byte currentPose = baseSpeed;
    private int achievements = 0;
    private int maxCount = 10;
    private boolean introShown = false;
    public int ability = 0;
    public boolean alerted = false;
    public int blinkTick = 0;
    private int lastAction = 0;
    public int bounceCount = 0;
    public int accX = 0;
    public int accY = 0;
    public int facing = 0;
    private int cursorPos = 0;
    private int cooldown2 = 0;
    private int stage2 = 0;
    private int fadeOut = 0;
    public static byte[] frameCodes;
    public static byte[][][] levelData;

    private void processCommands(final byte[] commands) {
        for (int i = commands.length - 1; i >= 0; i--) {
            Actor2 cmd = world.spriteLayers[2][commands[i]];
            switch (cmd.kind) {
            case 17:
                if (applyItem(cmd)) {
                    return;
                }
                break;
            case 33:
                if (showEvent(cmd)) {
                    return;
                }
                break;
            }
        }
    }

    private boolean showEvent(final Actor2 cmd) {
        switch (cmd.code) {
        case 1:
            setMessage('?');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 2:
            setMessage('@');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 3:
            setMessage('A');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 4:
            setMessage('D');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 5:
            if (!isAllUnlocked()) {
                setMessage('F');
            }
            world.removeSprite(2, cmd);
            break;
        case 6:
            setMessage('H');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 7:
            setMessage('I');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        case 8:
            setMessage('J');
            achievements |= 1 << cmd.code;
            world.removeSprite(2, cmd);
            break;
        default:
            new StringBuffer().append("遇上不明事件！").append(cmd.code).toString();
            return false;
        }
        return true;
    }

    private boolean applyItem(final Actor2 item) {
        if (!item.enabled || item.mode == 2) {
            return false;
        }
        byte type = item.code;
        int t = -1;
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i][0] == type) {
                t = effects[i][1];
                break;
            }
        }
        if (t == -1) {
            return false;
        }
        int ic = t & 0xffff0000;
        int v = t & 0x0000ffff;
        switch (ic) {
        case 0x10000:
            cursorPos = player.attrs[0];
            int bullet = player.attrs[0] + v;
            player.attrs[0] = bullet > 20 ? 20 : bullet;
            facing |= 4;
            if (v != 0) {
                addEffect(new int[] { 4, 15, v, player.x, player.y, 0, 1 });
            }
            // remember where the picked-up item stood
            if (item.attrs[6] == 1) {
                boards[stage] = GameUtil.expand(boards[stage], 0, 1);
                boards[stage][0] = new int[] { item.originX, item.originY };
            }
            break;
        case 0x20000:
            bullet = player.attrs[18] + v;
            player.attrs[18] = bullet > baseSize ? baseSize : bullet;
            facing |= 8;
            if (v != 0) {
                addEffect(new int[] { 4, 15, v, player.x, player.y, 1, 1 });
            }
            if (item.attrs[6] == 1) {
                boards[stage] = GameUtil.expand(boards[stage], 0, 1);
                boards[stage][0] = new int[] { item.originX, item.originY };
            }
            break;
        case 0x40000:
            player.attrs[19] += v;
            new StringBuffer().append("捡了一条命! ").append(player.attrs[19]).toString();
            facing |= 2;
            if (item.attrs[6] == 1) {
                boards[stage] = GameUtil.expand(boards[stage], 0, 1);
                boards[stage][0] = new int[] { item.originX, item.originY };
            }
            break;
        case 0x80000:
            if (v == 0x8000) {
                flags |= v;
                if (stage == 0) {
                    setMessage('3');
                }
                facing |= 0x10;
                break;
            } else if ((v & 0x94) != 0) {
                if ((flags & 0x0004) == 0) {
                    flags |= 0x0004;
                    item.code = 1;
                } else if ((flags & 0x0010) == 0) {
                    flags |= 0x0010;
                    item.code = 3;
                } else if ((flags & 0x0080) == 0) {
                    flags |= 0x0080;
                    item.code = 6;
                }
            } else {
                flags |= v;
            }
            lastAction = item.code;
            break;
        case 0x100000:
            flags |= v;
            setMessage(isAllUnlocked() ? 'G' : 'E');
            lastAction = item.code - 12;
            break;
        }
        item.driveState = 3;
        item.mode = 2;
        return true;
    }

    private void setMessage(final char c) {
        stage2 = 0;
        message = processTextCharacter(c);
        active = true;
    }

    private boolean updateChase(final Actor2 o, final int dir) {
        final byte s = o.state;
        int action = -1;
        if ((cooldown & 4) != 0) {

            if (world.spriteLayers[4].length <= 0) {
                if ((flags & 0x0040) != 0 && (GameUtil.anySet(actionFlags[1]) || GameUtil.anySet(actionFlags[2]))) {

                    action = 1;
                } else if (GameUtil.anySet(actionFlags[7])) {

                    action = 7;
                }
            }
            if (action >= 0) {
                if (!spendBudget(1)) {
                    return false;
                }
                switch (action) {
                case 1:
                    if ((flags & 0x0040) != 0) {
                        if (player.attrs[18] >= attackTable[player.attrs[24]][5]) {
                            setAction(o, 5, 0);
                            chargeCost(6);
                        }
                    }
                    break;
                case 7:
                    alerted = true;
                    break;
                }
                return true;
            }
            if (InputState.isKeyDown(1024)) {
                if (alerted && setAction(o, 2, 0)) {
                    chasing = InputState.isKeyRepeated(10);
                }

            }
            if (InputState.isKeyDown(262176)) {
                if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {

                    int index = findSpawnedSlot();
                    if (index != -1) {
                        Actor2 a = world.spriteLayers[5][index];
                        setAction(o, 6, 0);

                        applyStateTable(a, 28);

                    } else {
                        if ((flags & 0x0004) != 0) {
                            setAction(o, 26, 0);
                            player.attrs[17] = 0;
                        }

                    }
                }
            }
            if (InputState.isKeyDown(8448)) {
                if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {
                    int index = findSpawnedSlot();
                    if (index != -1) {
                        player.attrs[10] = action;
                        setAction(o, 11, 0);

                    } else {
                        if ((flags & 0x0004) != 0) {
                            setAction(o, 16, 0);

                            player.attrs[17] = 3;

                        }
                    }
                }
            } else if (InputState.isKeyDown(4110)) {
                if ((flags & 0x0004) != 0) {

                    if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {
                        setAction(o, 15, 0);
                        int index = findSpawnedSlot();
                        if (index != -1) {

                            Actor2 a = world.spriteLayers[5][index];
                            a.attrs[11] = 4;
                            a.setPhase(2);
                            applyStateTable(a, 9);

                        } else {

                            player.attrs[17] = 4;

                        }
                    }
                }
            }
        }
        if ((cooldown & 2) != 0) {
            if (turnAround(o, dir)) {
                chasing = false;
            }
        }
        if (!chasing) {
            o.velX = speedFor(dir);
        }

        if (Math.abs(o.velX) > Math.abs(1024 + FixedMath.fromParts(0, 500))) {
            spawnEffect(o, 3);
        }
        o.velY += 448;
        boolean air = o.velY >> 8 > 15;
        if (GameUtil.hasBits(world.moveSpriteKeepX(o, null, false, chasing), 57)) {

            if (dir == 0) {

                setAction(o, air && findSpawnedSlot() == -1 ? 25 : 4, 0);
            } else {

                setAction(o, 1, 0);
            }

            int t = 0;
            if (o.state == 25) {
                t = 32;
            }
            viewport.indices[3] = t;

            chasing = false;
            pushOverlaps(o);
        } else {
            checkStandingOn(o, dir == 0 ? 4 : 1);
            if (isBelowBottom(o)) {

                setLaneOffset(o, 10, -1);
                player.setPosition(player.attrs[22], player.attrs[23]);

                facing |= 0xffffffff;
                if (o.attrs[0] > 0) {
                    setAction(player, 29, 0);

                }
                o.attrs[4] = 30;
            }
        }
        if (o.attrs[4] <= 0) {
            if (world.hitsCell(o, 2, 4, false)) {
                startAttack(1);
                setLaneOffset(o, 9, -1);
                o.attrs[2] = 5;
            }
            if (-1 != findActorByMask(o, 3, 5, 2097152, 2)) {
                startAttack(0);

                setLaneOffset(o, 8, -1);
                o.attrs[2] = 5;
            }
        }
        return s != o.state;
    }

    private boolean moveUnit(final Actor2 a, final int disirect, final int time, final int next) {
        final byte s = a.state;
        if (a.stateTime >= time) {
            turnAround(a, disirect);
            a.velX = scaledStep(disirect);
            setAction(a, next, 0);
        }
        return s != a.state;
    }

    private int scaledStep(final int dir) {
        return dir * (1024 + ((flags & 0x0400) != 0 ? 512 : 0) + ((flags & 0x1000) != 0 ? 512 : 0));
    }

    private int speedFor(final int dir) {
        return dir * (1024 + ((flags & 0x0400) != 0 ? 512 : 0) + ((flags & 0x1000) != 0 ? 512 : 0));
    }

    private boolean updateIdle(final Actor2 a, final int dir) {
        final byte s = a.state;
        int action = -1;
        long mask = 1L << s;
        if ((cooldown & 4) != 0) {
            if (world.hitsCell(a, 3, 1, false)) {
                action = -1;
            } else {
                if (world.spriteLayers[4].length > 0) {

                } else if (GameUtil.anySet(actionFlags[3])) {
                    action = 3;
                } else if (GameUtil.anySet(actionFlags[0])) {
                    action = 0;
                } else if (GameUtil.anySet(actionFlags[1])) {
                    action = (flags & 0x0040) != 0 ? 1 : -1;
                } else if (GameUtil.anySet(actionFlags[2])) {
                    action = (flags & 0x0040) != 0 ? 1 : -1;
                } else if (GameUtil.anySet(actionFlags[4])) {
                    action = 4;
                } else if (GameUtil.anySet(actionFlags[7])) {
                    action = 7;
                }

            }
            if (action >= 0) {

                player.attrs[17] = action;
                switch (action) {
                case 0:
                    if ((flags & 0x0094) != 0) {
                        if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {
                            setAction(a, 9, 0);
                            int i = findSpawnedSlot();
                            if (i != -1) {
                                Actor2 ice = world.spriteLayers[5][i];
                                ice.attrs[11] = action;

                                applyStateTable(ice, 9);
                                chargeCost(1);
                            }
                        }
                    }
                    break;
                case 1:
                    if ((flags & 0x0040) != 0) {

                        if (player.attrs[18] >= attackTable[player.attrs[24]][5]) {
                            setAction(a, 5, 0);
                            chargeCost(5);
                        }
                    }
                    break;
                case 3:
                    if ((flags & 0x0008) != 0) {
                        if (player.attrs[18] >= attackTable[player.attrs[24]][2]) {
                            int idx = findSpawnedSlot();

                            if (idx == -1) {
                                setAction(a, 19, 0);
                            }
                        }
                    }
                    break;
                case 4:
                    boolean eat = false;
                    if (world.hitsCell(a, 4, 2, false)) {
                        eat = true;
                    }
                    Actor2[] creatures = world.findCollisions(a, 4, world.spriteLayers[0], 0,
                            false, false);
                    if (creatures.length > 0) {
                        eat = true;
                    }

                    if (eat && !world.hitsCell(a, 3, 1, false)) {
                        player.applyForce(0, 0x0A00);
                    }
                    break;
                case 5:
                    int idx = -1;
                    if ((flags & 0x0094) != 0) {
                        if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {
                            idx = findSpawnedSlot();

                            if (idx != -1) {
                                setAction(a, 31, 0);

                                final Actor2 cir = world.spriteLayers[5][idx];
                                cir.attrs[11] = 5;

                                applyStateTable(cir, 9);
                                chargeCost(1);
                            } else {
                                chasing = true;
                                a.velX = speedFor(a.facing == 2 ? 1 : -1);

                                setAction(a, 2, 0);
                            }
                        }
                        break;
                    } else {
                        chasing = true;
                        a.velX = speedFor(a.facing == 2 ? 1 : -1);

                        setAction(a, 2, 0);
                    }

                    break;
                case 6:
                    idx = -1;
                    if ((flags & 0x0094) != 0) {
                        if (player.attrs[18] >= attackTable[player.attrs[24]][1]) {
                            idx = findSpawnedSlot();

                            if (idx != -1) {
                                setAction(a, 32, 0);

                                final Actor2 cir = world.spriteLayers[5][idx];
                                cir.attrs[11] = 6;

                                applyStateTable(cir, 9);
                                chargeCost(1);
                            }
                        }
                        break;
                    }
                    break;
                case 7:
                    alerted = true;
                    maxCount = 10;
                    break;
                }
                return true;
            }

            if (findSpawnedSlot() == -1) {
                if (InputState.isKeyDown(8448)) {
                    viewport.indices[3] = 32;
                    setAction(a, 25, 0);
                }
            }
            if (InputState.isKeyDown(4110)) {
                if (a.state != 25) {
                    chasing = InputState.isKeyDown(10);
                    setAction(a, 2, 0);

                    a.velX = speedFor(dir);
                } else {

                    if (!world.hitsCell(a, 3, 1, false)) {

                        viewport.indices[3] = 0;
                        setAction(a, 0, 0);
                    }
                }
                if (turnAround(a, dir)) {
                    a.velX = (dir) * Math.abs(a.velX);
                }
                return true;
            }
        }
        if ((cooldown & 2) != 0) {
            if (turnAround(a, dir)) {
                a.velX = (dir) * Math.abs(a.velX);
            }
        }
        if ((mask & 0x800002eL) == 0) {
            a.velX = this.moveToward(a.velX, FLAG_LEFT);
        }
        a.velY += 448;
        boolean moved = true;
        final int oTileX = a.fixedX;
        final int oTileY = a.fixedY;

        if (a.attrs[4] <= 0 && -1 != findActorByMask(a, 4, 0, 0x400000, 0)) {
            moved = false;
        }

        if (!GameUtil.hasBits(world.moveSpriteKeepX(a, null, false, true), 57)) {
            if ((mask & 0x8000024L) == 0) {
                setAction(a, 3, 0);

                currentPose -= 3;
            }
            moved = false;
        }
        if (a.attrs[4] <= 0) {
            if (world.hitsCell(a, 2, 4, false)) {
                startAttack(1);

                setLaneOffset(a, 9, -1);
                moved = false;
                a.attrs[2] = 5;

            }
            if (-1 != findActorByMask(a, 0, 0, 2097152, 2)) {
                startAttack(0);

                setLaneOffset(a, 8, -1);
                moved = false;
                a.attrs[2] = 5;

            }
            if (-1 != findContact(a, 5)) {
                moved = false;
            }
            if ((mask & 0x8000024L) != 0) {
                moved = false;
            }
            if (world.hasCollision(a, 4, world.spriteLayers[0], 0, false)) {
                moved = false;
            }
        } else {
            moved = false;
        }
        // remember the last safe position
        if (moved) {
            a.attrs[22] = oTileX;
            a.attrs[23] = oTileY;
        }

        checkStandingOn(a, dir == 0 ? 4 : 1);
        return s != a.state;
    }

    private boolean handleScroll(final Actor2 actor) {
        menuSelection = stage;
        if (actor.x < 0) {
            if (stage > 0) {
                stage--;
                direction = 1;
                saveState();
                InputState.clearKeys(1);
                loadLevel(false);
            } else if (actor.velX < 0) {
                actor.setPosition(0, actor.fixedY);
            }
        } else if (actor.x > world.mapWidth - 0) {
            if (!introShown) {
                introShown = true;
            } else if (stage < maxCount - 1) {
                if (stage == bestStage) {
                    combo = 0;
                }
                stage++;
                direction = 0;
                bestStage = (stage > bestStage) ? stage : bestStage;
                saveState();
                InputState.clearKeys(1);
                loadLevel(false);
            } else if (stage == maxCount - 1) {

                countingDown = false;
                fadeOut = 0;
                cooldown2 = 0;
                finished = true;
                direction = 0;
                bestStage = bestStage + 1;

                if (bestStage == 5) {
                    player.attrs[18] = baseSize;
                    player.attrs[0] = 20;
                }
                saveState();
                InputState.clearKeys(1);
            }
        }
        return menuSelection != stage;
    }

    private void chargeCost(final int index) {
        if (index < 0 || index > 7) {
            return;
        }
        int cost = attackTable[player.attrs[24]][index];
        if (player.attrs[18] < cost) {
            cursorPos = player.attrs[0];
            int delta = (cost - player.attrs[18]) / 2;
            player.attrs[18] = 0;
            player.attrs[0] -= delta;
            if (player.attrs[0] < 0) {
                player.attrs[0] = 0;
            }
            facing |= 4;
        } else {
            player.attrs[18] -= cost;
        }

        if (!active && player.attrs[18] <= 0 && (achievements & 0x0200) == 0) {
            if (cost > 0) {
                setMessage('K');
                achievements |= 0x0200;
            }
        }
        facing |= 8;
    }

    /**
     * 让逻辑精灵进入一个状态
     */
    private boolean setAction(final Actor2 o, final int s, final int param) {

        int dir = o.facing == 2 ? 1 : -1;
        if ((1L << s & 0x2000001L) == 0) {
            frameCount2 = 0;
        }

        switch (s) {
        case 0:
            o.velY = 0;
            break;
        case 1:
            o.velX = scaledStep(dir);
            break;
        case 2:
            o.velY = -4096;
            break;
        case 4:
            chasing = false;
            break;
        case 5:
            cooldown = 0;
            chasing = true;
            o.driveState = 15;
            o.velX = dir * 2560;
            break;
        case 6:
            cooldown = 0;
            o.velX = dir * 1024;
            break;
        case 7:
            cooldown = 0;
            o.velX = dir * 1024;
            break;
        case 9:
            cooldown = 0;
            o.velX = dir * 1024;
            break;
        case 10:
            o.attrs[4] = 30;
            o.attrs[7] = 30;
            break;
        case 11:
            o.velY = -3072;
            break;
        case 15:
            cooldown = 0;
            break;
        case 16:
            cooldown = 0;
            break;
        case 17:
            o.velX = dir * -768;
            o.velY = -1536;
            break;
        case 18:
            cooldown = 0;
            break;
        case 19:
            o.velX = 0;
            cooldown = 0;
            break;
        case 20:
            o.attrs[4] = 0x7FFFFFFF;
            viewport.tracking = false;
            o.velX = 0;
            o.driveState = 16;
            cooldown = 0;
            break;
        case 21:
            viewport.tracking = false;
            o.velX = 0;
            o.driveState = 5;
            cooldown = 0;
            break;
        case 22:
            viewport.tracking = true;
            o.velX = 0;
            o.driveState = 0;
            cooldown = 0;
            break;
        case 23:
            cooldown = 0;
            break;
        case 25:
            o.velX = 0;
            o.velY = 0;
            break;
        case 26:
            cooldown = 0;
            break;
        case 27:
            cooldown = 0;
            break;
        case 28:
            o.driveState = 0;
            viewport.tracking = false;
            break;
        case 29:
            o.velX = 0;
            o.velY = 0;
            break;
        case 31:
            cooldown = 0;
            break;
        case 32:
            cooldown = 0;
            break;
        }
        long mask = 1L << s;
        if ((mask & 0x1413L) != 0) {
            currentPose = baseSpeed;
        }
        o.setState(s, param);

        // spark effect at the sprite's reference box
        if ((mask & 0x880080L) != 0) {
            int x = (o.x + o.frames.boxX(3) + (o.frames.boxWidth(3) >> 1)
                    + (o.facing == 2 ? 1 : -1) * o.frames.boxHeight(3));
            int y = (o.y + o.frames.boxY(3) + (o.frames.boxHeight(3) >> 1));

            addEffect(new int[] { 3, 3, x, y });
        }
        return true;
    }

    private void spawnUnits(final Actor2 owner, final int objId, final byte moveMode, final boolean ghostMode,
            final int driveState) {
        if (world.spriteLayers[4].length > 0) {
            return;
        }
        int left = 0;
        int right = 0;
        int x = (owner.x + owner.frames.boxX(3));
        int y = (owner.y + owner.frames.boxY(3));
        Object circle = null;
        final int[][] candidate;
        if (player.state == 20) {
            candidate = new int[][] { { (x + 88) << 8, (y) << 8 }, { (x - 88) << 8, (y) << 8 }, { (x) << 8, (y - 88) << 8 }

            };
        } else if (player.state == 22) {
            candidate = new int[][] { { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 } };

            chargeCost(4);
        } else if (player.state == 28) {
            candidate = new int[][] { { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 } };

        } else {
            candidate = new int[][] { { (x) << 8, (y) << 8 } };
            chargeCost(1);
        }
        for (int i = candidate.length - 1; i >= 0; i--) {
            Actor2 n = world.sprites[1].obtain();
            n.setPosition(candidate[i][0], candidate[i][1]);
            n.attrs[0] = objId;
            n.attrs[1] = 0;
            n.enabled = ghostMode;
            n.driveState = (short) driveState;
            n.attrs[3] = x;
            n.attrs[4] = y;
            n.mode = moveMode;

            n.setState(0, 0);
            n.facing = owner.facing;
            world.addSprite(4, n);
        }
    }

}

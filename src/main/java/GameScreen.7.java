public final class GameScreen implements Actor {
    private Level mapState;
    private Actor2 player;
    public int frameCount2 = 0;
    public TileMap world;
    public String[] messages = new String[0];
    private int[][] attackTable;
    private int flags = 0;
    public byte baseSize = 10;
    public byte facing2 = 1;
    public byte speed = 5;
    public static int[][][] boards = new int[10][0][2];
    public static int[][] bounds;
    private int stage = 0;
    public ImageList menuPanel;
    private int[] startPos;
    public boolean goalReached = false;
    public TileCamera viewport;
    private int blockedFlag = 0;
    public boolean hidden = false;
    public boolean countingDown = false;
    public boolean dirty = false;
    public byte direction;
    private int cooldown = 6;
    private byte[][] doorMasks;
    private boolean chasing = false;
    public byte currentPose = DEFAULT_POSE;
    public int bulletCount = 0;
    public int ability = 0;
    public boolean alerted = false;
    public int bounceCount = 0;
    public int accX = 0;
    public int accY = 0;
    public int facing;
    private int cursorPos;
    private int cooldown2 = 0;
    private int backColor = -16777216;
    private int stage2 = 0;
    public static byte[] frameCodes;
    public static byte[][][] levels;
    private static int[] effectColors;

    private void updatePlayer(Actor2 actor) {
        GameUtil.store(mapAnimCode(InputState.lastKeys, actor.dir), 3);
        if (actor.vars[18] < baseSize) {
            if ((flags & 256) != 0) {
                if (GameUtil.tick % 2 != 0) {

                } else {
                    actor.vars[18] += 20;
                    player.vars[18] = actor.vars[18] > baseSize ? baseSize : actor.vars[18];
                    facing |= 8;
                }

            } else if (frameCount2 > 45 && GameUtil.tick % 4 == 0) {
                actor.vars[18] += 8;
                player.vars[18] = actor.vars[18] > (int) baseSize ? baseSize : actor.vars[18];
                facing |= 8;
            }
        }
        if (actor.vars[4] > 0) {
            actor.vars[4]--;
        }
        if (actor.vars[7] > 0) {
            actor.vars[7]--;
            actor.visible = actor.vars[7] % 2 == 0 ? true : false;
        }
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int horizontal = (InputState.isHeld(16402) ? -1 : 0) + (InputState.isHeld(32840) ? 1 : 0);
        int moveDir = (cooldown & 2) != 0 ? horizontal : 0;
        actor.vars[21] = actor.y;
        boolean animDone = false;
        switch (actor.state) {
            case 4:
            case 6:
            case 7:
            case 8:
            case 18:
            case 19:
            case 23:
            case 24:
            case 29:
                animDone = finishAnim(actor, 0, 0);
                break;
            case 16:
            case 17:
                animDone = finishAnim(actor, 3, 0);
                break;
            default:
                break;
        }
        if (((1 << actor.state) & 33554435) != 0 ) {
            cooldown = world.spriteLayers[4].length > 0 ? 0 : 6;
            int slot;
            if ((slot = findSpawnedSlot()) != -1) {
                cooldown = world.spriteLayers[5][slot].kind == 9 ? 0 : 6;
            }
        }
        switch (actor.state) {
            case 0:
                frameCount2++;
                if (!animDone) {
                    actor.playLoop();
                }
                if ((cooldown & 6) != 0 && (moveDir != 0 || blockedFlag != 0)) {
                    setAction(actor, 1, 0);
                }
                updateIdle(actor, blockedFlag != 0 ? blockedFlag : moveDir);
                break;
            case 1:
                actor.playLoop();
                if (moveDir == 0 && blockedFlag == 0) {
                    setAction(actor, 0, 0);
                }
                updateIdle(actor, blockedFlag != 0 ? blockedFlag : moveDir);
                break;
            case 2:
                if (actor.frame > 1) {
                    actor.playRange(2, 2);
                } else {
                    actor.playOnce();
                }
                if (actor.vy >= 0) {
                    setAction(actor, 3, 0);
                }
                updateChase(actor, moveDir);
                break;
            case 3:
                updateChase(actor, moveDir);
                break;
            case 4:
                if (!animDone) {
                    actor.playLoop();
                }
                updateIdle(actor, moveDir);
                break;
            case 5:
                if (actor.frame > 1) {
                    actor.playRange(2, 0x7FFFFFFF);
                } else {
                    actor.playOnce();
                }
                if ((InputState.isPressed(16400) && actor.dir == 2) || (InputState.isPressed(32832) && actor.dir == 6)) {
                    actor.timer = 0;
                } else if (InputState.isPressed(4110) && spendBudget(3)) {
                    chasing = true;
                    cooldown = 6;
                    setAction(actor, 2, 0);
                    break;
                }
                if (actor.timer-- <= 0) {
                    chasing = false;
                    setAction(actor, 0, 0);
                }
                updateIdle(actor, moveDir);
                break;
            case 6:
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 1) {
                    int effectX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * (actor.anim.height(3) - 5);
                    int effectY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                    addEffect(new int[]{3, 3, effectX, effectY});
                }
                break;
            case 7:
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 2) {
                    int effectX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * (actor.anim.height(3) - 5);
                    int effectY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                    addEffect(new int[]{3, 3, effectX, effectY});
                }
                break;
            case 8:
                if (!animDone) {
                    actor.playOnce();
                }
                if (findSpawnedSlot() == -1 && actor.frame == 1) {
                    spawnUnits(actor, 5, (byte) 0, true, 0);
                }
                updateIdle(actor, moveDir);
                break;
            case 9: {
                Actor2 self = actor;
                actor.playOnce();
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    if ((spawned = world.spriteLayers[5][slot]).kind == 9) {
                        if (spawned.vars[12] >= doorMasks[spawned.vars[11]].length) {
                            setAction(self, 0, 0);
                        }
                    } else {
                        cooldown = 6;
                    }
                } else if (self.frame == 2) {
                    int flag4 = (flags & 0x4) != 0 ? 1 : 0;
                    int flag16 = (flags & 0x10) != 0 ? 1 : 0;
                    int flag128 = (flags & 0x80) != 0 ? 1 : 0;
                    if (flag4 != 0 && flag16 == 0 && flag128 == 0) {
                        spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                    } else if (flag4 != 0 && flag16 != 0 && flag128 == 0) {
                        spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                    } else if (flag4 != 0 && flag16 != 0 && flag128 != 0) {
                        spawnUnits(actor, player.vars[17], (byte) 3, true, 0);
                    }
                } else if (self.frame > 2) {
                    if (world.spriteLayers[4].length > 0) {
                        if (world.spriteLayers[4][0].kind == 1) {
                            setAction(self, 0, 0);
                        }
                    } else {
                        setAction(self, 0, 0);
                    }
                }
                updateIdle(actor, moveDir);
                break;
            }
            case 10:
                actor.vy += 448;
                if (!GameUtil.hasBits(world.moveSprite(actor, null, false), 57)) {
                    checkStandingOn(actor, moveDir == 0 ? 4 : 1);
                } else {
                    if (moveDir == 0) {
                        actor.vx = 0;
                        setAction(actor, 4, 0);
                    } else {
                        setAction(actor, 1, 0);
                    }
                    pushOverlaps(actor);
                }
                if (isBelowBottom(actor)) {
                    setAction(actor, 28, 0);
                    actor.timer = 89;
                }
                break;
            case 11: {
                actor.vy += 448;
                int slot = findSpawnedSlot();
                if (actor.vy >= 0) {
                    setAction(actor, 17, 0);
                    if (slot != -1) {
                        Actor2 spawned;
                        (spawned = world.spriteLayers[5][slot]).vars[9] = -1;
                        applyStateTable(spawned, 11);
                    }
                } else if (slot != -1) {
                    applyStateTable(world.spriteLayers[5][slot], 6);
                }
                updateChase(actor, moveDir);
                break;
            }
            case 12: {
                Actor2 self = actor;
                Actor2 spawned;
                int offsetX = 0;
                int offsetY = 0;
                spawned = world.spriteLayers[5][findSpawnedSlot()];
                int radius = spawned.kind == 14 ? 12800 : 1280;
                if (Math.abs(self.vars[12] - radius) < (1 << 8) * 5) {
                    self.vars[12] = radius;
                } else {
                    self.vars[12] += (actor.vars[12] > radius ? -1 : 1) * (1 << 8) * 5;
                }
                int angleLimit = actor.vars[25];
                int angle;
                if (((angle = actor.vars[13]) >= -angleLimit - 512 && actor.dir == 2) || (angle <= -angleLimit + 512 && actor.dir == 6) || InputState.isHeld(262176)) {
                    cooldown = 6;
                    if (!applyStateTable(spawned, 15)) {
                        applyStateTable(spawned, 10);
                    }
                    spawned.vars[9] = -1;
                    actor.vx = actor.vx != 0 ? speedFor(actor.vx > 0 ? 1 : -1) : speedFor(actor.dir == 2 ? 1 : -1);
                    chasing = true;
                    setAction(actor, 2, 0);
                    return;
                } else {
                    actor.vars[11] += FixedMath.mul(448, FixedMath.cos(actor.vars[13]));
                    actor.vars[13] -= FixedMath.div(actor.vars[11], actor.vars[12]) << 6;
                    int nextX = actor.vars[14] + FixedMath.mul(actor.vars[12], FixedMath.cos(actor.vars[13])) - (actor.anim.left(3) << 8);
                    int nextY = actor.vars[15] + FixedMath.mul(actor.vars[12], FixedMath.sin(actor.vars[13])) - (actor.anim.top(3) << 8);
                    actor.vx = nextX - actor.fixedX;
                    actor.vy = nextY - actor.fixedY;
                    int hit;
                    if (((hit = world.moveSprite(actor, null, false)) & 71) != 0) {
                        if ((hit & 1) != 0) {
                            int dx = actor.vars[14] - (actor.x + actor.anim.left(3) << 8);
                            int dy = actor.vars[15] - (actor.y + actor.anim.top(3) << 8);
                            actor.vars[12] = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy));
                        } else {
                            actor.vars[11] = 0;
                            player.vars[13] = FixedMath.atan2((player.x + player.anim.left(3) << 8) - player.vars[14], (player.y + player.anim.top(3) << 8) - player.vars[15]);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (actor.vars[12] >= 10240) {
                    actor.vars[12] -= 5120;
                    actor.vx = -FixedMath.mul(5120, FixedMath.cos(actor.vars[13]));
                    actor.vy = -FixedMath.mul(5120, FixedMath.sin(actor.vars[13]));
                } else {
                    cooldown = 6;
                    Actor2 spawned;
                    applyStateTable(spawned = world.spriteLayers[5][findSpawnedSlot()], 10);
                    spawned.vars[9] = -1;
                    actor.vx = speedFor(actor.vx > 0 ? 1 : -1);
                    setAction(actor, 2, 0);
                }
                actor.move();
                break;
            }
            case 14: {
                Actor2 target;
                target = world.spriteLayers[5][findSpawnedSlot()];
                int[] result = moveToward(actor, target, target.anim.left(3), target.anim.top(3), 0, 0);
                if (result[0] != 0) {
                    System.out.println("撞到目标敌人了!");
                }
                if ((result[1] & 0x46) != 0 || result[0] != 0) {
                    startAttack(3);
                    applyDamage(actor, (byte) 0, 0);
                    applyStateTable(target, 2);
                    cooldown = 6;
                    target.vars[9] = -1;
                    System.out.println("撞到墙了!");
                }
                break;
            }
            case 15: {
                Actor2 self = actor;
                actor.playOnce();
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    if ((spawned = world.spriteLayers[5][slot]).kind == 9) {
                        if (spawned.vars[12] >= doorMasks[spawned.vars[11]].length) {
                            setAction(self, 3, 0);
                        }
                    } else {
                        cooldown = 6;
                    }
                } else if (self.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                }
                updateChase(actor, moveDir);
                break;
            }
            case 16: {
                Actor2 self = actor;
                if (!animDone) {
                    actor.playOnce();
                }
                if (findSpawnedSlot() == -1 && self.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                }
                updateChase(actor, moveDir);
                break;
            }
            case 17:
                if (!animDone) {
                    actor.playOnce();
                }
                updateChase(actor, moveDir);
                break;
            case 18:
                if (!animDone) {
                    actor.playOnce();
                }
                updateIdle(actor, moveDir);
                break;
            case 19: {
                if (!animDone) {
                    actor.playOnce();
                }
                int animX = actor.anim.left(3);
                int animY = actor.anim.top(3);
                int animW = actor.anim.width(3);
                int animH = actor.anim.height(3);
                int efX = actor.x + animX + (actor.dir == 2 ? animH - 3 : animW - animH + 3);
                int efY = actor.y + animY + (animH >> 1);
                if (player.vars[17] == 3 && actor.frame == 6) {
                    addEffect(new int[]{0, 2, efX, efY, efX + (actor.dir == 2 ? animW : -animW), efY});
                    addEffect(new int[]{1, 4, efX, efY, efX + (actor.dir == 2 ? animW : -animW), efY});
                    chargeCost(2);
                }
                updateIdle(actor, moveDir);
                break;
            }
            case 20:
                actor.timer--;
                if (actor.timer == 15) {
                    spawnUnits(actor, player.vars[17], (byte) 1, false, 0);
                } else if (actor.timer == 14) {
                    addEffect(new int[]{3, 4, actor.x + actor.anim.left(3), actor.y + actor.anim.top(3)});
                } else if (actor.timer <= 0) {
                    setAction(actor, 21, 0);
                }
                break;
            case 21:
                if (actor.timer-- <= 0) {
                    setAction(actor, 22, 0);
                }
                if (actor.timer % 2 != 0) {
                    backColor = -1;
                } else {
                    backColor = -16777216;
                }
                break;
            case 22: {
                actor.timer++;
                int counter = 0;
                if (world.spriteLayers[4].length <= 0 && actor.timer > 2) {
                    cooldown = 6;
                    setAction(actor, 0, 0);
                    actor.vars[4] = 0;
                }
                if (actor.timer == 1) {
                    addEffect(new int[]{3, 3, actor.x + actor.anim.left(3), actor.y + actor.anim.top(3)});
                }
                if (actor.timer == 2) {
                    spawnUnits(actor, player.vars[17], (byte) 6, false, 16);
                }
                break;
            }
            case 23: {
                int startX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * actor.anim.height(3);
                int startY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 5) {
                    actor.vx = (actor.dir == 2 ? 1 : -1) * 2048;
                }
                int endX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * (actor.anim.height(3) >> 1);
                int endY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                addEffect(new int[]{1, effectColors.length, startX, startY, endX, endY});
                addEffect(new int[]{1, effectColors.length, startX + GameUtil.random(-2, 2), startY + GameUtil.random(-2, 2), endX + GameUtil.random(-2, 2), endY + GameUtil.random(-2, 2)});
                break;
            }
            case 24:
                if (!animDone) {
                    actor.playOnce();
                }
                updateIdle(actor, moveDir);
                break;
            case 25:
                frameCount2++;
                if ((cooldown & 6) != 0 && ((InputState.isHeld(49232) || blockedFlag != 0) && !world.hitsCell(actor, 3, 1, false))) {
                    viewport.indices[3] = 0;
                    setAction(actor, 1, 0);
                }
                updateIdle(actor, moveDir);
                break;
            case 26: {
                Actor2 self = actor;
                actor.playOnce();
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    if ((spawned = world.spriteLayers[5][slot]).kind == 9) {
                        if (spawned.vars[12] >= doorMasks[spawned.vars[11]].length) {
                            setAction(self, 3, 0);
                        }
                    } else {
                        cooldown = 6;
                    }
                } else if (self.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                } else if (self.frame > 1 && world.spriteLayers[4].length > 0 && world.spriteLayers[4][0].kind == 1) {
                    setAction(self, 3, 0);
                }
                updateChase(actor, moveDir);
                break;
            }
            case 27:
                actor.playLoop();
                if ((InputState.isPressed(16400) && actor.dir == 2) || (InputState.isPressed(32832) && actor.dir == 6)) {
                    actor.timer = 0;
                }
                if (actor.timer-- <= 0) {
                    actor.vars[4] = 10;
                    setAction(actor, 0, 0);
                    actor.vx = speedFor(actor.vx > 0 ? 1 : -1);
                } else {
                    chargeCost(6);
                }
                updateIdle(actor, moveDir);
                break;
            case 28:
                actor.timer++;
                if (actor.timer < 5) {
                    if (actor.timer % 2 != 0) {
                        backColor = -1;
                    } else {
                        backColor = -16777216;
                    }
                } else if (actor.timer < 15) {
                } else if (actor.timer == 15) {
                    spawnUnits(actor, player.vars[17], (byte) 8, false, 38);
                } else if (actor.timer < 55) {
                } else if (actor.timer < 75) {
                    if (actor.timer % 2 == 0) {
                        int halfW = actor.anim.width(0) >> 1;
                        int halfH = actor.anim.height(0) >> 1;
                        spawnEffect(actor.x + GameUtil.random(-halfW, halfW), actor.y + GameUtil.random(-halfH, halfH), actor.dir, 13, 4);
                        if (actor.timer % 4 == 0) {
                            spawnBurst(actor, 0, GameUtil.random(180, 300) << 8, 0, 15 << 8);
                        }
                    }
                } else if (actor.timer < 90) {
                } else if (actor.timer == 90) {
                    int halfW = actor.anim.width(0) >> 1;
                    int halfH = actor.anim.height(0) >> 1;
                    for (int i = 0; i < 6; i++) {
                        spawnEffect(actor.x + GameUtil.random(-halfW, halfW), actor.y + GameUtil.random(-halfH, halfH), actor.dir, 13, 4);
                    }
                    spawnBurst(actor, 0, 180 << 8, 0, 15 << 8);
                    spawnBurst(actor, 0, 180 << 8, 0, 30 << 8);
                    actor.visible = false;
                    viewport.drawFrame = true;
                } else if (actor.timer < 110) {
                } else {
                    actor.vars[19]--;
                    actor.vars[20]++;
                    facing |= 2;
                    setAction(player, 29, 0);
                    if (actor.vars[19] < 1) {
                        stage2 = 0;
                        hidden = true;
                        countingDown = false;
                        cooldown2 = 0;
                        setAction(player, 30, 0);
                    } else {
                        actor.vars[0] = player.vars[1];
                        actor.vars[18] = 10;
                        actor.visible = true;
                        if (stage == 4 || stage == 9) {
                            turnAround(actor, 1);
                            actor.setPosition(startPos[0] + (((direction == 0 ? 1 : -1) * 5 * world.gridWidth) << 8), startPos[1]);
                            actor.vx = 0;
                            actor.vy = 1 << 8;
                            // drop until the actor lands on the ground
                            while (true) {
                                if ((world.moveSprite(actor, null, false) & 1) != 0) {
                                    break;
                                }
                            }
                        } else {
                            player.setPosition(player.vars[22], player.vars[23]);
                        }
                        cursorPos = player.vars[0];
                        facing |= -1;
                        actor.vars[4] = 30;
                    }
                }
                break;
            case 29:
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 1) {
                    addEffect(new int[]{6, 7, player.x, viewport.scrollY, player.x, player.y + 15});
                }
                break;
            case 31: {
                Actor2 self = actor;
                actor.playOnce();
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    if ((spawned = world.spriteLayers[5][slot]).kind == 9) {
                        if (spawned.vars[12] >= doorMasks[spawned.vars[11]].length) {
                            setAction(self, 3, 0);
                        }
                    } else {
                        cooldown = 6;
                    }
                } else if (self.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                } else if (self.frame > 1 && world.spriteLayers[4].length > 0 && world.spriteLayers[4][0].kind == 1) {
                    setAction(self, 0, 0);
                }
                updateIdle(actor, moveDir);
                break;
            }
            case 32: {
                Actor2 self = actor;
                actor.playOnce();
                System.out.println("pro.fram=" + actor.frame);
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    if ((spawned = world.spriteLayers[5][slot]).kind == 9) {
                        if (spawned.vars[12] >= doorMasks[spawned.vars[11]].length) {
                            setAction(self, 3, 0);
                        }
                    } else {
                        cooldown = 6;
                    }
                } else if (self.frame == 1) {
                    System.out.println("先出个球");
                    Actor2 ball;
                    (ball = world.spriteLayers[4][0]).vars[0] = 6;
                    ball.vars[1] = 0;
                    ball.visible = true;
                    ball.vars[3] = player.x + player.anim.left(3);
                    ball.vars[4] = player.y + player.anim.top(3);
                    ball.kind = 0;
                    ball.setAnimation(0, 0);
                    ball.dir = actor.dir;
                } else if (self.frame > 1) {
                    System.out.println("等球回来");
                    if (world.spriteLayers[4].length > 0) {
                        if (world.spriteLayers[4][0].kind == 1) {
                            setAction(self, 0, 0);
                        }
                    }
                }
                updateIdle(actor, moveDir);
                break;
            }
            default:
                break;
        }
        switch (actor.state) {
            case 6:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.vx = 0;
                }
                if (actor.frame == 2 && -1 != findTarget(actor, 5, 5, 0, -1, 5)) {
                    ;
                }
                break;
            case 7:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.vx = 0;
                }
                if (actor.frame == 2 && -1 != findTarget(actor, 5, 5, 1, -1, 5)) {
                    ;
                }
                break;
            case 19:
                if (actor.frame >= 6 && -1 != findTarget(actor, 5, 1, 4, -2, 3)) {
                    actor.vx = -actor.vx;
                    actor.move();
                }
                break;
            case 27:
                if (-1 != findTarget(actor, 5, 3, 10, -1, 5)) {
                    ;
                }
                break;
            case 23:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.vx = 0;
                }
                if (actor.frame == 6) {
                    findTarget(actor, 5, 5, 2, -1, 5);
                    chargeCost(1);
                }
                break;
            default:
                break;
        }
        if (InputState.isPressed(1) || InputState.isTouched(0, 0, InputState.touchState, 32)) {
            for (int i = world.spriteLayers[4].length - 1; i >= 0; i--) {
                world.removeSpriteAt(4, i);
            }
            if ((flags & 32) != 0 && ((1 << actor.state) & 812646400) == 0 && (player.vars[0] > 0 || player.vars[18] >= attackTable[player.vars[24]][4])) {
                int slot;
                if ((slot = findSpawnedSlot()) != -1) {
                    Actor2 spawned;
                    (spawned = world.spriteLayers[5][slot]).vars[9] = -1;
                    applyStateTable(spawned, 10);
                }
                setAction(actor, 20, 0);
                viewport.drawFrame = false;
            }
        } else if (InputState.isPressed(262176) && world.spriteLayers[4].length <= 0) {
            switch (actor.state) {
                case 0:
                case 1:
                case 25:
                    if (player.state != 25 || !world.hitsCell(player, 3, 1, false)) {
                        viewport.indices[3] = 0;
                        int slot;
                        if ((slot = findSpawnedSlot()) == -1) {
                            int useMelee = 0;
                            for (int i = world.spriteLayers[5].length - 1; i >= 0; i--) {
                                Actor2 target = world.spriteLayers[5][i];
                                if (!viewport.isVisible(target)) {
                                    if (distance(player.fixedX, player.fixedY, target.fixedX, target.fixedY) <= 8960 && ((player.dir == 2 && target.x >= player.x) || (player.dir == 6 && target.x < player.x)) && target.y < player.y + player.anim.top(1)) {
                                        useMelee = 1;
                                        break;
                                    }
                                }
                            }
                            if (useMelee == 0) {
                                useMelee = (flags & 148) == 0 ? 1 : (player.vars[18] >= attackTable[player.vars[24]][1]) ? 0 : 1;
                            }
                            if (useMelee != 0) {
                                setAction(actor, 6, 0);
                            } else {
                                setAction(actor, 0, 0);
                                spawnUnits(actor, player.vars[17], (byte) 9, true, 16);
                            }
                        } else {
                            if (world.spriteLayers[4].length <= 0) {
                                Actor2 spawned = world.spriteLayers[5][slot];
                                setAction(actor, 24, 0);
                                spawned.vars[9] = -1;
                                applyStateTable(spawned, 28);
                            }
                        }
                    }
                    break;
                case 5:
                    actor.vars[4] = 30;
                    setAction(actor, 27, 0);
                    break;
                case 6:
                    moveUnit(actor, moveDir, 3, 7);
                    if (actor.state == 7) {
                        cooldown = 2;
                    }
                    break;
                case 7:
                    if ((flags & 2) == 0 || player.vars[18] < attackTable[player.vars[24]][0]) {
                    } else {
                        moveUnit(actor, moveDir, 3, 23);
                    }
                    if (actor.state == 23) {
                        cooldown = 2;
                    }
                    break;
                case 23:
                    if (findSpawnedSlot() == -1 && player.vars[18] >= attackTable[player.vars[24]][1]) {
                        if ((flags & 4) != 0) {
                            moveUnit(actor, moveDir, 8, 9);
                            player.vars[17] = 0;
                        } else {
                            int animX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * actor.anim.height(3);
                            int animY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                            if (actor.frame >= 8) {
                                byte[] hits;
                                for (int i = (hits = world.findCollisions(actor, 3, world.spriteLayers[5], 2, false, false)).length - 1; i >= 0; i--) {
                                    Actor2 enemy;
                                    if ((enemy = world.spriteLayers[5][hits[i]]).vars[5] < 20 && enemy.vars[0] > 0) {
                                        enemy.vars[9] = 1;
                                        enemy.vars[12] = 0;
                                        applyStateTable(enemy, 6);
                                        actor.vars[2] = 8;
                                        spawnEffect(animX, animY, actor.dir, 3, 2);
                                        break;
                                    }
                                }
                            }
                            moveUnit(actor, moveDir, 8, 0);
                            int endX = actor.x + actor.anim.left(3) + (actor.anim.width(3) >> 1) + (actor.dir == 2 ? 1 : -1) * (actor.anim.height(3) >> 1);
                            int endY = actor.y + actor.anim.top(3) + (actor.anim.height(3) >> 1);
                            addEffect(new int[]{1, effectColors.length, animX, animY, endX, endY});
                            addEffect(new int[]{1, effectColors.length, animX + GameUtil.random(-2, 2), animY + GameUtil.random(-2, 2), endX + GameUtil.random(-2, 2), endY + GameUtil.random(-2, 2)});
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (((1 << actor.state) & 8388800) != 0) {
            updateIdle(actor, moveDir);
        }
        byte[] touched;
        if ((touched = world.findCollisions(actor, 0, world.spriteLayers[2], 2, false, false)).length > 0) {
            processCommands(touched);
            actor.vars[4] = 4;
        }
    }
}

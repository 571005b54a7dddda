public final class GameScreen implements Actor {

    private Actor2 player;

    public int screenState = 0;

    public TileMap world;

    public String[] messages = new String[0];

    private int flags = 0;

    public byte facing2 = 1;

    public byte speed = 5;

    public byte maxSpeed = 10;

    public static int[][] bounds;

    private int stage = 0;

    public ImageList menuPanel;

    private int[] savedValues;

    public TileCamera viewport;

    public boolean active = false;

    public boolean hidden = false;

    public boolean countingDown = false;

    public boolean dialogOpen = false;

    public boolean dirty = false;

    public boolean frozen = false;

    public boolean finished = false;

    public byte direction;

    private int bestStage = 0;

    private int level = 0;

    private int bonus = 0;

    private int combo = 0;

    private int cooldown = 6;

    public byte currentPose = basePose;

    private int achievements = 0;

    private int maxCount = 10;

    public int bulletCount = 0;

    public int ability = 0;

    public int blinkTick = 0;

    public int columns = 0;

    public int bounceCount = 0;

    public int unlocked = 0;

    public int progress = 0;

    public int facing;

    private boolean bossStarted;

    private void updateActors2() {
        // enemies pause while the player is in one of these actions
        if ((1L << player.action & 0x10300000L) != 0L) {
            return;
        }
        if (active) {
            return;
        }
        if (InputState.status == 3) {
            return;
        }
        for (int index = world.spriteLayers[5].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[5][index];
            stepActor(index);
            if (viewport.isVisible(actor)) {
                actor.vars[18]--;
            }
            relocateObject(actor, 5,
                    ((actor.vars[18] < 0) || isBelowBottom(actor)) && actor.vars[9] == -1 && this.stage != 4);
        }
    }

    private boolean isBelowBottom(Actor2 actor) {
        if (actor.y + actor.height > world.height) {
            return true;
        }
        return false;
    }

    private void updateItems() {
        // items pause while the player is in one of these actions
        if ((1L << player.action & 0x10300000L) != 0L) {
            return;
        }
        if ((this.active && !this.finished) || InputState.status == 3) {
            return;
        }
        for (int index = world.spriteLayers[6].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[6][index];
            switch (actor.type) {
                case 4:
                    fireAtTarget(actor, true);
                    break;
                case 8:
                    updateBoss(actor);
                    break;
                case 24:
                    updateHover(actor);
                    break;
                case 25:
                    updateAttack(actor);
                    break;
                case 27:
                    updateDive(actor);
                    break;
                default:
                    break;
            }
            if (viewport.isVisible(actor)) {
                int remaining = actor.vars[5];
                actor.vars[5] = remaining - 1;
                if (remaining < 0) {
                    world.removeSprite(6, actor);
                }
            }
        }
    }

    private void updateCursor() {
        int shakeX = 0;
        int shakeY = 0;
        if (viewport.indices[0]-- > 0) {
            shakeY = GameUtil.random(-4, 6);
        }
        if (viewport.indices[1]-- > 0) {
            shakeX = GameUtil.random(-6, 6);
        }
        viewport.setScroll(viewport.scrollX + shakeX, viewport.scrollY + shakeY);
        if (this.dialogOpen || this.dirty || this.frozen || this.finished) {
            return;
        }
        viewport.scrollTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5) + viewport.indices[2], this.player.y + viewport.indices[3], 25, 25);
    }

    private void updateActors50() {
        for (int index = world.spriteLayers[9].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[9][index];
            if (actor.type == 14) {
                applyFlags(actor);
            } else if (actor.type == 30) {
                updateUnlessBlocked(actor);
            } else {
                updateCountdown(actor);
            }
        }
    }

    private void checkHit(Actor2 actor, Actor2[] attackers, int hitState) {
        if (actor.hitbox.kinds[3] != 4) {
            return;
        }
        if (world.overlapsAny(actor, 3, attackers, 0, false)) {
            actor.vars[6] = hitState;
            if (!applyStateTable(actor, 18)) {
                turnAround(actor, player.fixedX <= actor.fixedX ? -1 : 1);
            }
            applyStateTable(actor, hitState);
        }
    }

    private static int getEdgeX(Actor2 actor) {
        if (actor.hitbox.kinds[3] != 5) {
            return -1;
        }
        return actor.hitbox.left(3) + Math.abs(actor.hitbox.width(3) >> 1);
    }

    private static int getEdgeY(Actor2 actor) {
        if (actor.hitbox.kinds[3] != 5) {
            return -1;
        }
        return actor.hitbox.top(3) + Math.abs(actor.hitbox.height(3) >> 1);
    }

    private static boolean turnAround(Actor2 actor, int dir) {
        if (dir != 0 && (actor.facing == 2 && dir < 0 || actor.facing == 6 && dir > 0)) {
            actor.turn(2);
            return true;
        }
        return false;
    }

    private boolean setActionOnLastFrame(Actor2 actor, int action, int start) {
        if (actor.frame == actor.animations[actor.action].length - 1) {
            setAction(actor, action, start);
            return true;
        }
        return false;
    }

    // adds amount to the magnitude of value; returns 0 if the sign would change
    private static int addMagnitude(int value, int amount) {
        int result = value + (value > 0 ? 1 : -1) * amount;
        if (value > 0 && result >= 0 || value < 0 && result <= 0) {
            return result;
        }
        return 0;
    }

    private void updateBehavior(Actor2 actor) {
        switch (actor.state) {
            case 0:
                if (Actor2.intersects(actor, 0, this.player, 2, false)) {
                    if ((flags & 32768) != 0) {
                        boolean z = false;
                        if (bounds[stage] != null) {
                            for (int i = 0; i < bounds[stage].length; i++) {
                                if ((flags & bounds[stage][i]) == 0) {
                                    z = false;
                                    break;
                                }
                                z = true;
                            }
                        } else {
                            z = true;
                        }
                        if (z) {
                            actor.setAnimation(2, 0);
                            actor.state = 3;
                            actor.flags = (byte) (actor.flags | 1);
                            this.bonus = 1;
                            flags = GameUtil.setBits(flags, 0, 32768, 15);
                            facing |= 0x10;
                        } else if ((actor.flags & 4) == 0) {
                            setMessage('B');
                            actor.flags = (byte) (actor.flags | 4);
                        }
                    } else if ((actor.flags & 4) == 0) {
                        if (this.stage == 4) {
                            if ((actor.flags & 8) == 0) {
                                actor.flags = (byte) (actor.flags | 8);
                                setMessage(':');
                            }
                        } else if (stage != 9) {
                            setMessage('4');
                        }
                        actor.flags = (byte) (actor.flags | 4);
                    }
                } else {
                    actor.flags = (byte) GameUtil.setFlag((int) actor.flags, false, 4);
                }
                actor.update();
                return;
            case 1:
                if (actor.frameDone() && actor.timer-- < 0) {
                    actor.setAnimation(1, actor.animations[1].length - 1);
                    actor.state = 2;
                    return;
                }
                return;
            case 2:
                if (Actor2.intersects(actor, 3, this.player, 0, false)) {
                    actor.timer = 5;
                    actor.state = 1;
                    return;
                }
                this.findTarget(actor, 5, 6, 6, 5, 2);
                if (actor.animationDone()) {
                    actor.setAnimation(2, 0);
                    actor.state = 3;
                    return;
                }
                return;
            case 3:
                if (Actor2.intersects(actor, 0, this.player, 2, false) && !this.countingDown) {
                    if (actor.x > 100) {
                        this.bossStarted = true;
                    }
                    if (this.bossStarted || actor.x <= 100) {
                        actor.setAnimation(1, 0);
                        actor.timer = 5;
                        actor.state = 1;
                    }
                }
                actor.update();
                return;
            default:
                return;
        }
    }

    private void saveProgress() {
        InputState.putValue(0, flags);
        InputState.putValue(17, player.vars[0]);
        InputState.putValue(18, player.vars[1]);
        InputState.putValue(16, player.vars[4]);
        InputState.putValue(19, player.vars[2]);
        InputState.putValue(23, player.vars[6]);
        InputState.putValue(20, player.vars[3]);
        InputState.putValue(22, player.vars[5]);
        InputState.putValue(21, player.vars[7]);
        InputState.putValue(1, player.vars[10]);
        InputState.putValue(2, player.vars[21]);
        InputState.putValue(3, player.vars[22]);
        InputState.putValue(4, player.vars[23]);
        InputState.putValue(7, player.vars[17]);
        InputState.putValue(10, player.vars[13]);
        InputState.putValue(8, player.vars[16]);
        InputState.putValue(9, player.vars[12]);
        InputState.putValue(11, player.vars[14]);
        InputState.putValue(12, player.vars[15]);
        InputState.putValue(13, player.vars[11]);
        InputState.putValue(15, player.vars[20]);
        InputState.putValue(14, player.vars[18]);
        InputState.putValue(5, player.vars[24]);
        InputState.putValue(6, player.vars[19]);
        InputState.putValue(24, stage);
        InputState.putValue(25, stage > bestStage ? stage : bestStage);
        InputState.putValue(26, direction);
        InputState.putValue(27, (bestStage + 1 - 1) * 100 / maxCount);
        InputState.putValue(28, level + GameUtil.ticks);
        InputState.putValue(29, bonus);
        InputState.putValue(30, achievements);
        InputState.putValue(31, combo);
        GameUtil.ticks = 0;
    }

    private void loadProgress() {
        flags = InputState.getValue(0);
        achievements = InputState.getValue(30);
        stage = InputState.getValue(24);
        direction = (byte) InputState.getValue(26);
        bestStage = InputState.getValue(25);
        level = InputState.getValue(28);
        bonus = InputState.getValue(29);
        combo = InputState.getValue(31);
        savedValues = null;
        savedValues = new int[10];
        for (int i = 0; i < savedValues.length; i++) {
            savedValues[i] = InputState.getRecord(0 + i);
        }
    }

    private static void loadActor(Actor2 actor) {
        actor.vars[0] = InputState.getValue(17);
        actor.vars[1] = InputState.getValue(18);
        actor.vars[4] = InputState.getValue(16);
        actor.vars[2] = InputState.getValue(19);
        actor.vars[6] = InputState.getValue(23);
        actor.vars[3] = InputState.getValue(20);
        actor.vars[5] = InputState.getValue(22);
        actor.vars[7] = InputState.getValue(21);
        actor.vars[10] = InputState.getValue(1);
        actor.vars[21] = InputState.getValue(2);
        actor.vars[22] = InputState.getValue(3);
        actor.vars[23] = InputState.getValue(4);
        actor.vars[17] = InputState.getValue(7);
        actor.vars[13] = InputState.getValue(10);
        actor.vars[16] = InputState.getValue(8);
        actor.vars[12] = InputState.getValue(9);
        actor.vars[14] = InputState.getValue(11);
        actor.vars[15] = InputState.getValue(12);
        actor.vars[11] = InputState.getValue(13);
        actor.vars[20] = InputState.getValue(15);
        actor.vars[18] = InputState.getValue(14);
        actor.vars[24] = InputState.getValue(5);
        actor.vars[19] = InputState.getValue(6);
    }

    private void updateEnemy(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 0:
                tickWait(actor, 23);
                return;
            case 2:
                Actor2 spawned = world.sprites[12].copy();
                spawned.setPosition((actor.x + actor.hitbox.left(3)) << 8, (actor.y + actor.hitbox.top(3)) << 8);
                setLaneOffset(spawned, 1, stage);
                spawned.vars[5] = 5;
                spawned.vars[9] = -1;
                spawned.vars[18] = 100;
                spawned.linked = new Actor2[5];
                turnAround(spawned, GameUtil.ticks % 2 == 0 ? 1 : -1);
                applyStateTable(spawned, 26);
                world.addSprite(5, spawned);
                applyStateTable(actor, 0);
                actor.setAnimation(1, 0);
                return;
            case 3:
                tickOnTrigger(actor, 0);
                return;
            case 14:
                notifyPlayer(actor);
                return;
            case 27:
                resetState(actor, 1);
                // falls through
            case 17:
                countDown(actor, 0);
                break;
            case 23:
                tickWait(actor, 2);
                return;
            default:
                break;
        }
    }

    private static int getRightX(Actor2 actor, int box) {
        return actor.x + actor.hitbox.left(box) + actor.hitbox.width(box);
    }

    private static int getBottomY(Actor2 actor, int box) {
        return actor.y + actor.hitbox.top(box) + actor.hitbox.height(box);
    }

    private static int getLeftX(Actor2 actor, int box) {
        return actor.x + actor.hitbox.left(box);
    }

    private void spawnEffect(int x, int y, int dir, int template, int lifetime) {
        Actor2 spawned = world.sprites[template].copy();
        spawned.setPosition(x << 8, y << 8);
        if (dir == 6) {
            spawned.turn(2);
        }
        spawned.setAnimation(0, 0);
        spawned.timer = (short) lifetime;
        world.addSprite(9, spawned);
    }

    private void startAttack(int kind) {
        int dir = this.player.facing == 2 ? 1 : -1;
        int findSpawnedSlot = findSpawnedSlot();
        if (findSpawnedSlot != -1) {
            Actor2 actor = world.spriteLayers[5][findSpawnedSlot];
            this.cooldown = 0;
            if (actor.state == 14) {
                if (actor.vars[5] < 20) {
                    if (!applyStateTable(actor, 15) && !applyStateTable(actor, 17)) {
                        applyStateTable(actor, 2);
                    }
                } else if (!applyStateTable(actor, 17)) {
                    applyStateTable(actor, 2);
                }
            } else {
                applyStateTable(actor, 10);
                actor.vars[13] = actor.fixedX;
                actor.vars[14] = actor.fixedY;
            }
            actor.vars[9] = -1;
        }
        boolean z = this.player.action == 25 && world.hitsCell(this.player, 3, 1, false);
        if (z) {
            this.player.vars[4] = 30;
            this.player.vars[7] = 30;
        } else {
            setAction(this.player, 10, 0);
            this.viewport.indices[3] = 0;
        }
        if (z) {
            this.player.velX = 0;
            this.player.velY = 0;
            return;
        }
        switch (kind) {
            case 0:
                this.player.velX = (-dir) * 5 * Math.abs(-256);
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 1:
                this.player.velX = (-dir) * 5 * Math.abs(-256);
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 2:
                this.player.velX = (-dir) * 5 * Math.abs(-256);
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 3:
                this.player.velX = (-dir) * Math.abs(-256);
                this.player.velY = -1024;
                break;
            default:
                break;
        }
    }

    private int findTarget(Actor2 actor, int layer, int hitDelay, int damage, int effect, int effectArg) {
        byte result = -1;
        int box = 3;
        int typeBit = 1 << actor.type;
        if ((typeBit & 0x2049e84) != 0) {
            box = 0;
        } else if ((typeBit & 0x100000) != 0) {
            box = 2;
        }
        byte[] findCollisions = world.findCollisions(actor, box, world.spriteLayers[layer], 0, false, false);
        if (findCollisions.length > 0) {
            for (int index = findCollisions.length - 1; index >= 0; index--) {
                Actor2 target = world.spriteLayers[layer][findCollisions[index]];
                if (target.vars[0] >= 0 && target.vars[2] <= 0 && target.vars[4] <= 0) {
                    result = findCollisions[index];
                    short[] center = getOverlapCenter(actor, 3, target, 0);
                    target.vars[2] = (byte) hitDelay;
                    if (actor.type != 4 && actor.type != 27 && actor.type != 24) {
                        actor.vars[2] = (byte) hitDelay;
                    }
                    target.linked[0] = actor;
                    switch (layer) {
                        case 3:
                            if (Actor2.intersects(actor, box, target, 2, false)) {
                                if (target.hitbox.kinds[2] != 4) {
                                    target.vars[2] = 0;
                                    spawnEffect((int) center[0], (int) center[1], actor.facing, 31, 3);
                                } else {
                                    startAttack(3);
                                    applyDamage(target, (byte) damage, effect);
                                    if (effect == -1) {
                                        spawnEffect((int) center[0], (int) center[1], actor.facing, 3, 2);
                                    } else if (effect == -2) {
                                        addEffect(new int[]{3, effectArg, (int) center[0], (int) center[1]});
                                    } else {
                                        spawnEffect((int) center[0], (int) center[1], actor.facing, effect, effectArg);
                                    }
                                }
                            }
                            updatePlayer(this.player);
                            break;
                        case 5:
                            if (Actor2.intersects(actor, box, target, 2, false)) {
                                if (target.hitbox.kinds[2] == 4 || (this.player.x < target.x && target.facing == 2 && target.hitbox.kinds[2] == 9)
                                        || (this.player.x > target.x && target.facing == 6 && target.hitbox.kinds[2] == 9)) {
                                    if (effect == -1) {
                                        spawnEffect((int) center[0], (int) center[1], actor.facing, 3, 2);
                                    } else if (effect == -2) {
                                        addEffect(new int[]{3, effectArg, (int) center[0], (int) center[1]});
                                    } else {
                                        spawnEffect((int) center[0], (int) center[1], actor.facing, effect, effectArg);
                                    }
                                    if (applyDamage(target, (byte) damage, effect)) {
                                        stepActor(index);
                                        return result;
                                    }
                                    applyStateTable(target, 3);
                                    switch (target.vars[5]) {
                                        case 5:
                                            target.velX = (target.x < actor.x ? -1 : 1) * Math.abs(-256);
                                            target.velY = 0;
                                            break;
                                        case 10:
                                            target.velX = (target.x < actor.x ? -1 : 1) * Math.abs(-256);
                                            target.velY = -1024;
                                            break;
                                        case 20:
                                        case 30:
                                            target.velX = 0;
                                            target.velY = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (actor.type == 0) {
                                        switch (actor.action) {
                                            case 27:
                                                if (target.vars[5] < 20) {
                                                    applyStateTable(target, 28);
                                                    target.velX = (actor.x > target.x ? -1 : 1) * 768;
                                                    target.velY = -5120;
                                                    if (!applyStateTable(target, 18)) {
                                                        turnAround(target, actor.x > target.x ? 1 : -1);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    spawnEffect((int) center[0], (int) center[1], actor.facing, 31, 3);
                                    if (actor.type == 0) {
                                        switch (actor.action) {
                                            case 27:
                                                if (target.vars[5] >= 20) {
                                                    actor.velX = 0;
                                                }
                                                if (actor.timer < 4) {
                                                    actor.vars[4] = 5;
                                                    setAction(actor, 2, 0);
                                                    actor.velX = speedFor(actor.x < target.x ? -1 : 1);
                                                    break;
                                                }
                                                applyStateTable(target, 17);
                                                if (Actor2.intersects(actor, 0, target, 0, false)) {
                                                    actor.velX = (actor.facing == 2 ? -1 : 1) * 1 << 8;
                                                }
                                                world.collide(actor, null, false);
                                                break;
                                            default:
                                                applyStateTable(target, 17);
                                                break;
                                        }
                                    } else {
                                        applyStateTable(target, 17);
                                    }
                                }
                            }
                            stepActor(index);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    private static short[] getOverlapCenter(Actor2 actor, int box, Actor2 other, int otherBox) {
        short[] sArr = new short[2];
        int left1 = actor.x + actor.hitbox.left(box);
        int right1 = left1 + actor.hitbox.width(box);
        int left2 = other.x + other.hitbox.left(otherBox);
        int right2 = left2 + other.hitbox.width(otherBox);
        int top1 = actor.y + actor.hitbox.top(box);
        int bottom1 = top1 + actor.hitbox.height(box);
        int top2 = other.y + other.hitbox.top(otherBox);
        int bottom2 = top2 + other.hitbox.height(otherBox);
        sArr[0] = (short) ((Math.max(left1, left2) + Math.min(right1, right2)) >> 1);
        sArr[1] = (short) ((Math.max(top1, top2) + Math.min(bottom1, bottom2)) >> 1);
        return sArr;
    }

    private void stepActor(int index) {
        Actor2 actor = world.spriteLayers[5][index];
        if (actor.state != 6 && actor.state != 7 && actor.state != 8 && actor.state != 3 && actor.state != 12 && actor.state != 27 && actor.state != 26
                && actor.state != 9 && actor.state != 29 && actor.state != 28 && actor.state != 11 && actor.state != 32 && actor.state != 13 && actor.state != 15
                && actor.state != 10 && actor.state != 14 && actor.state != 25 && actor.type != 23 && actor.type != 28
                || actor.state == 14 && actor.vars[5] > 10) {
            findTarget(actor, 3, 5, 5, 5, 2);
        }
        if (world.hitsCell(actor, 2, 4, false)) {
            applyDamage(actor, (byte) 6, 1);
        }
        switch (actor.type) {
            case 2:
                updateAttackState(actor, index);
                return;
            case 7:
                updatePatrolState(actor, index);
                return;
            case 9:
                updateChaseState(actor, index);
                return;
            case 10:
                try {
                    updateAlertState(actor, index);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 11:
                updateGroundState(actor, index);
                return;
            case 12:
                updateIdle2(actor, index);
                return;
            case 15:
                updateWalk(actor, index);
                return;
            case 16:
                updateSpecial(actor, index);
                return;
            case 18:
                updateAction(actor, index);
                return;
            case 19:
                updateChase2(actor, index);
                return;
            case 23:
                updateFlyer(actor, index);
                return;
            case 28:
                updateEnemy(actor, index);
                break;
            default:
                break;
        }
    }

    private void updateFlyer(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 0:
                tickWait(actor, 23);
                if (actor.state == 23 && world.spriteLayers[5].length > 5) {
                    applyStateTable(actor, 0);
                    return;
                }
                break;
            case 2:
                Actor2 spawned = world.sprites[11].copy();
                spawned.setPosition((actor.x + getEdgeX(actor)) << 8, (actor.y + getEdgeY(actor)) << 8);
                setLaneOffset(spawned, 2, stage);
                spawned.vars[5] = 5;
                spawned.vars[9] = -1;
                spawned.vars[18] = 100;
                spawned.linked = new Actor2[5];
                spawned.flags = (byte) 4;
                applyStateTable(spawned, 30);
                world.addSprite(5, spawned);
                actor.state = 24;
                actor.setAnimation(3, 0);
                return;
            case 3:
                tickOnTrigger(actor, 32);
                return;
            case 14:
                notifyPlayer(actor);
                return;
            case 27:
                resetState(actor, 1);
                // falls through
            case 17:
                countDown(actor, 0);
                break;
            case 23:
                tickOnTrigger(actor, 2);
                return;
            case 24:
                tickOnTrigger(actor, 0);
                return;
            case 32:
                tickWait(actor, 0);
                return;
            default:
                break;
        }
    }
}

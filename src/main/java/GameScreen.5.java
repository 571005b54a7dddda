public final class GameScreen implements Actor {
    private Actor2 player;
    public int phase = 0;
    public TileMap world;
    public String[] messages = new String[0];
    private int[] hitDamages;
    private int[] hitCosts;
    private int flags = 0;
    public byte difficulty = 1;
    public byte lives = 5;
    public static int[][] bounds;
    private int stage = 0;
    public TileCamera viewport;
    public boolean countingDown = false;
    public boolean dialogOpen = false;
    public boolean paused = false;
    public boolean soundEnabled = false;
    public boolean vibrationEnabled = false;
    public boolean levelCleared = false;
    public byte selectedItem;
    private int cooldown = 6;
    private byte[][] levelData;
    private static final int VIEW_OFFSET = -FixedMath.ratio(3, 600);
    public byte baseSpeed = 4;
    public byte currentSpeed = baseSpeed;
    public int bonus = 0;
    public int ammo = 0;
    public int boxX = 0;
    public int boxY = 0;
    public int bulletCount = 0;
    public int activeAbility = 0;
    public boolean alerted = false;
    public int blinkTick = 0;
    public int columns = 0;
    public int bounceCount = 0;
    public int accX = 0;
    public int accY = 0;
    public int eventFlags;
    private int cursorPos;
    public static byte[] stageBytes;
    public static byte[][][] stageTables;
    
    private void updateGroundState(Actor2 actor, int dt) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int state = actor.state;
        switch (actor.state) {
            case 2: {
                this.attackWindow(actor, dt, 24, -1, 0, 4, 3);
                break;
            }
            case 22: {
                this.tickPursue(actor, 1);
                this.setLaneOffset(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 23: {
                this.tickIdle(actor, 2);
                break;
            }
            case 1: {
                this.tickPursue(actor, 22);
                if (actor.state == 22) {
                    actor.setState(2);
                }
                this.setLaneOffset(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 6: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 11: {
                this.turnAround2(actor, 12);
                break;
            }
            case 10: {
                this.turnAround2(actor, 12);
                break;
            }
            case 12: {
                this.updateTimedTurn(actor, 4);
                break;
            }
            case 3: {
                this.holdState(actor, 32);
                if (actor.state == 32) {
                    actor.vars[19] = actor.spawnX;
                    break;
                }
                break;
            }
            case 4: {
                this.tickPursue(actor, 22);
                break;
            }
            case 32: {
                this.tickWait(actor, 4);
                break;
            }
            case 30: {
                this.tickWait(actor, 31);
                break;
            }
            case 31: {
                this.tickWander(actor);
                if (-1 != this.findFirstActor(actor, 3)) {
                    this.applyStateTable(actor, 10);
                    break;
                }
                break;
            }
            case 15: {
                this.updateCooldown(actor, 10);
                break;
            }
            case 25: {
                this.tickSummon(actor);
                break;
            }
            case 27: {
                this.resetState(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.turnAround2(actor, 12);
                break;
            }
        }
        if (state != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.pixelX;
            actor.vars[14] = actor.pixelY;
            actor.vars[15] = 20;
            actor.vars[16] = 10;
            actor.velX = (actor.dir == 2 ? 1 : -1) * Math.abs(actor.velX);
        }
    }
    
    private void updateAlertState(Actor2 actor, int dt) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int state = actor.state;
        switch (actor.state) {
            case 2: {
                actor.vars[5] = 5;
                this.attackWindow(actor, dt, 25, 6, 2, 24, actor.frames[2].length - 1);
                break;
            }
            case 22: {
                actor.vars[5] = 20;
                this.tickPursue(actor, 1);
                this.setLaneOffset(actor, this.world.spriteLayers[3], 23);
                break;
            }
            case 23: {
                actor.vars[5] = 5;
                this.tickOnTrigger(actor, 2);
                break;
            }
            case 24: {
                actor.vars[5] = 5;
                this.tickIdle(actor, 4);
                break;
            }
            case 1: {
                this.tickPursue(actor, 22);
                if (actor.state == 22) {
                    actor.setState(2);
                }
                this.setLaneOffset(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 6: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 11: {
                this.turnAround2(actor, 12);
                break;
            }
            case 10: {
                actor.vars[5] = 5;
                this.turnAround2(actor, 12);
                break;
            }
            case 12: {
                actor.vars[5] = 5;
                this.updateTimedTurn(actor, 4);
                break;
            }
            case 3: {
                actor.vars[5] = 5;
                this.holdState(actor, 32);
                break;
            }
            case 4: {
                actor.vars[5] = 20;
                this.tickPursue(actor, 22);
                break;
            }
            case 32: {
                actor.vars[5] = 5;
                this.tickWait(actor, 4);
                break;
            }
            case 15: {
                actor.vars[5] = 5;
                this.updateCooldown(actor, 10);
                break;
            }
            case 17: {
                actor.vars[5] = 20;
                this.countDown(actor, 4);
                break;
            }
            case 14: {
                actor.vars[5] = 20;
                this.notifyPlayer(actor);
                break;
            }
            case 27: {
                this.resetState(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.turnAround2(actor, 12);
                break;
            }
        }
        if (state != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.pixelX;
            actor.vars[14] = actor.pixelY;
            actor.vars[15] = 25;
            actor.vars[16] = 12;
            actor.velX = (actor.dir == 2 ? 1 : -1) * Math.abs(actor.velX);
        }
    }
    
    private void updateChaseState(Actor2 actor, int dt) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int collisionFlags = 0;
        if (actor.state == 19 || actor.state == 20 || actor.state == 21) {
            collisionFlags = this.world.moveSprite(actor, null, false);
            final int centerX2 = (actor.x + (actor.pose.jitterX(3) >> 1) * ((actor.velX >= 0) ? 1 : -1)) / this.world.tileSize;
            if (Math.abs(centerX2 - actor.vars[19]) >= actor.tolerance || (collisionFlags & 0x6) != 0x0) {
                actor.vars[19] = centerX2 + ((actor.velX > 0) ? -1 : 1);
                this.applyStateTable(actor, 1);
            }
        }
        switch (actor.state) {
            case 19: {
                this.tickFalling(actor);
                if (actor.state == 20) {
                    actor.velX = (actor.dir == 2 ? 1 : -1) * Math.abs(actor.velX);
                    break;
                }
                break;
            }
            case 21: {
                this.tickTriggered(actor);
                if (actor.state == 19) {
                    actor.velX = (actor.dir == 2 ? 1 : -1) * Math.abs(actor.velX);
                    break;
                }
                break;
            }
            case 20: {
                this.tickLanding(actor, collisionFlags);
                break;
            }
            case 6: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 1: {
                actor.velY += 448;
                if (((collisionFlags = this.world.moveSprite(actor, null, false)) & 0x39) == 0x0) {
                    actor.setVelocity(0, 0);
                }
                else {
                    actor.setVelocity(3, 3);
                }
                final Actor2 actor2 = actor;
                --actor2.counter;
                if (actor.counter > 10) {
                    return;
                }
                if (actor.counter == 10) {
                    actor.setState(2);
                    return;
                }
                if (actor.counter < 0) {
                    this.applyStateTable(actor, 19);
                    actor.velX = (actor.dir == 2 ? 1 : -1) * Math.abs(actor.velX);
                    return;
                }
                return;
            }
            case 11: {
                this.turnAround2(actor, 12);
                break;
            }
            case 10: {
                this.turnAround2(actor, 12);
                break;
            }
            case 12: {
                this.updateTimedTurn(actor, 19);
                break;
            }
            case 3: {
                this.holdState(actor, 32);
                break;
            }
            case 32: {
                this.tickWait(actor, 20);
                break;
            }
            case 27: {
                this.resetState(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.turnAround2(actor, 12);
                break;
            }
        }
    }
    
    private void updatePatrolState(Actor2 actor, int dt) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 2: {
                this.attackWindow(actor, dt, 8, -1, 0, 16, 3);
                if (actor.counter <= 0) {
                    actor.vars[6] = 2;
                    this.applyStateTable(actor, 16);
                    break;
                }
                break;
            }
            case 3: {
                this.holdState(actor, 32);
                break;
            }
            case 4: {
                this.timerWait(actor, 0);
                break;
            }
            case 16: {
                if (actor.counter-- < 0) {
                    this.applyStateTable(actor, 17);
                    break;
                }
                break;
            }
            case 17: {
                this.countDown(actor, 4);
                break;
            }
            case 18: {
                this.waitForAnim(actor);
                break;
            }
            case 14: {
                this.notifyPlayer(actor);
                break;
            }
            case 0: {
                this.tickChase(actor, 23, 1);
                break;
            }
            case 1: {
                this.tickPatrol(actor, 0);
                this.setLaneOffset(actor, this.world.spriteLayers[3], 23);
                break;
            }
            case 23: {
                this.tickTimed(actor, 2, false);
                break;
            }
            case 27: {
                this.resetState(actor, 1);
                break;
            }
            case 32: {
                this.tickWait(actor, 4);
                break;
            }
        }
    }
    
    private void updateAttackState(Actor2 actor, int dt) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 0: {
                this.tickChase(actor, 23, 1);
                break;
            }
            case 1: {
                this.tickPatrol(actor, 0);
                this.setLaneOffset(actor, this.world.spriteLayers[3], 23);
                break;
            }
            case 2: {
                this.attackWindow(actor, dt, 4, 6, 2, 4, 0);
                actor.velY += 448;
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 3: {
                this.holdState(actor, 32);
                break;
            }
            case 4: {
                this.tickTimed(actor, 0, false);
                actor.velY += 448;
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 5: {
                this.tickLunge(actor, dt, 6, 2, 4);
                break;
            }
            case 7:
            case 8: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 6: {
                this.chasePlayer(actor, 6, 7);
                break;
            }
            case 11: {
                this.turnAround2(actor, 12);
                break;
            }
            case 10: {
                this.turnAround2(actor, 12);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 14: {
                this.notifyPlayer(actor);
                break;
            }
            case 23: {
                this.tickTimed(actor, 2, false);
                actor.velY += 448;
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 13: {
                this.countdownThen(actor, 1);
                break;
            }
            case 12: {
                this.updateTimedTurn(actor, 13);
                break;
            }
            case 15: {
                this.updateCooldown(actor, 10);
                break;
            }
            case 29: {
                this.stopMoving(actor, 32);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.turnAround2(actor, 12);
                break;
            }
            case 32: {
                this.tickWait(actor, 1);
                if (actor.state == 1 && actor.dir == this.player.dir) {
                    actor.setState(2);
                    break;
                }
                break;
            }
            case 27: {
                actor.vars[10] = 0;
                if (actor.vars[8] == 1) {
                    // splits into two pieces flying apart in opposite directions
                    final Actor2 next = this.world.sprites[18].obtain();
                    next.setPosition(actor.pixelX, actor.pixelY);
                    this.setupSpawn(next, 9, this.stage);
                    next.vars[5] = 5;
                    next.vars[9] = -1;
                    next.spawnX = actor.spawnX;
                    next.spawnY = actor.spawnY;
                    next.vars[18] = 100;
                    next.vars[19] = next.spawnX;
                    next.tolerance = actor.tolerance;
                    next.children = new Actor2[5];
                    this.applyStateTable(next, 10);
                    next.velX = -2560;
                    if (!this.world.hitsCell(actor, 3, 1, false)) {
                        this.world.addSprite(5, next);
                    }
                    final Actor2 next2 = this.world.sprites[19].obtain();
                    next2.setPosition(actor.pixelX, actor.pixelY);
                    this.setupSpawn(next2, 10, this.stage);
                    next2.vars[5] = 5;
                    next2.vars[9] = -1;
                    next2.vars[18] = 100;
                    next2.children = new Actor2[5];
                    this.turnAround(next2, (next2.x < this.player.x) ? 1 : -1);
                    this.applyStateTable(next2, 10);
                    next2.velX = 2560;
                    this.world.addSprite(5, next2);
                }
                this.resetState(actor, 1);
                break;
            }
        }
    }
    
    private void launchEntity(Actor2 source, int slot) {
        final Actor2 e = this.world.sprites[slot].obtain();
        e.setPosition(source.x + source.pose.jitterX(3) << 8, source.y + source.pose.jitterY(3) << 8);
        e.dir = source.dir;
        switch (e.kind) {
            case 27: {
                e.velX = (e.dir == 2 ? 1 : -1) * 1024;
                e.velY = -3072;
                break;
            }
            default: {
                e.velX = (source.dir == 2 ? 1 : -1) * 1280;
                e.velY = 0;
                break;
            }
        }
        if (e.dir == 6) {
            e.setState(2);
        }
        e.owner = source;
        e.vars[3] = source.x;
        e.vars[4] = source.y;
        e.vars[5] = 20;
        this.world.addSprite(6, e);
    }
    
    private void countdownThen(Actor2 actor, int gotoState) {
        actor.velY += 448;
        this.world.moveSprite(actor, null, false);
        if (actor.counter-- < 0) {
            this.applyStateTable(actor, gotoState);
        }
    }
    
    private void updateTimedTurn(Actor2 actor, int targetState) {
        actor.velY += 448;
        actor.velX = this.moveToward(actor.velX, VIEW_OFFSET);
        this.world.moveSprite(actor, null, false);
        final Actor2 actor2 = actor;
        --actor2.counter;
        if (actor.counter < 0) {
            actor.vars[13] = actor.pixelX;
            this.applyStateTable(actor, targetState);
        }
    }
    
    private void stopMoving(Actor2 actor, int targetState) {
        actor.velX = this.moveToward(actor.velX, VIEW_OFFSET);
        final int r = this.world.moveSprite(actor, null, false);
        if (-1 != this.findTarget(actor, 5, 5, 7, 13, 5)) {
            final Actor2 actor2 = actor;
            actor2.vars[12] += 100;
            this.applyDamage(actor, (byte)7, -1);
            this.applyStateTable(actor, targetState);
        }
        if (GameUtil.hasFlag(r, 6)) {
            this.applyStateTable(actor, targetState);
        }
        if (actor.velX == 0) {
            this.applyStateTable(actor, targetState);
        }
    }
    
    private void turnAround2(Actor2 actor, int onTargetState) {
        actor.velY += 448;
        actor.velX = (actor.dir == 2 ? -1 : 1) * Math.abs(actor.velX);
        final int r;
        if (GameUtil.hasFlag(r = this.world.moveSprite(actor, null, false), 7)) {
            this.viewport.indices[0] = ((actor.state == 28) ? 0 : 4);
            this.applyDamage(actor, (byte)8, 1);
            if (actor.vars[0] > 0) {
                this.applyStateTable(actor, onTargetState);
                actor.vars[14] = actor.pixelY - 2560;
            }
        }
        if (-1 != this.findTarget(actor, 5, 5, 11, 13, 5)) {
            final Actor2 actor2 = actor;
            actor2.vars[12] += 100;
            this.applyDamage(actor, (actor.state == 11) ? (byte)9 : (byte)11, 1);
        }
        actor.advance();
    }
    
    private boolean applyDamage(Actor2 actor, byte kind, int dir) {
        if (actor.kind == 0) {
            if (kind >= this.hitCosts.length || kind < 0) {
                return false;
            }
            this.cursorPos = actor.vars[0];
            final int amount = Math.max(this.hitCosts[kind] + (((this.flags & 0x2000) != 0x0) ? -1 : 0), 0);
            if (amount != 0) {
                this.addEffect(new int[] { 4, 15, amount, this.player.x, this.player.y, 0, -1 });
            }
            final Actor2 actor2 = actor;
            actor2.vars[0] -= amount;
            this.eventFlags |= 4;
            if (actor.vars[0] < 0) {
                this.setAction(actor, 28, 0);
                final int slotIndex = this.findSpawnedSlot();
                if (slotIndex != -1) {
                    final Actor2 satelliteSprite = this.world.spriteLayers[5][slotIndex];
                    satelliteSprite.vars[9] = -1;
                    this.applyStateTable(satelliteSprite, 10);
                }
                return true;
            }
        }
        else {
            if (kind >= this.hitDamages.length || kind < 0) {
                return false;
            }
            final int amount = Math.max(this.hitDamages[kind] + (((this.flags & 0x200) != 0x0) ? 1 : 0) + (((this.flags & 0x800) != 0x0) ? 1 : 0), 0);
            final Actor2 actor3 = actor;
            actor3.vars[0] -= amount;
            if (amount != 0) {
                this.addEffect(new int[] { 4, 15, amount, actor.x, actor.y, 0, -1 });
            }
            if ((actor.state == 15 || actor.state == 10) && actor.kind != 18 && actor.kind != 19) {
                actor.vars[0] = -1;
                if (actor.state == 15) {
                    actor.vars[8] = 0;
                }
            }
            if (actor.vars[0] <= 0) {
                if (this.applyStateTable(actor, 27)) {
                    return true;
                }
            }
            else if (dir != -1 && dir != -2) {
                this.spawnBurst(actor, 0, 46080, 0, 3840);
            }
        }
        return false;
    }
    
    private void followPath(Actor2 actor, int linkState, int preState) {
        if (actor.vars[12] < this.levelData[actor.vars[11]].length) {
            int distX = this.player.pose.jitterX(3);
            final int distY = this.player.pose.jitterY(3);
            distX = (this.player.dir == 2 ? 1 : -1) * this.levelData[actor.vars[11]][actor.vars[12]] + distX + this.player.x - getEdgeX(actor) << 8;
            final int distY2 = this.levelData[actor.vars[11]][actor.vars[12] + 1] + this.player.y + distY - this.getEdgeY(actor) << 8;
            actor.velX = distX - actor.pixelX;
            actor.velY = distY2 - actor.pixelY;
            actor.vars[12] += 2;
            final int r = this.world.moveSprite(actor, null, true);
            if (-1 != this.findTarget(actor, 5, 5, 7, 13, 5)) {
                final Actor2 actor2 = actor;
                actor2.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if (actor.kind == 11 && this.distance(this.player.pixelX, this.player.pixelY, actor.pixelX, actor.pixelY) >= 12800) {
                if (this.applyStateTable(actor, 25)) {
                    actor.vars[13] = actor.pixelX;
                    actor.vars[14] = actor.pixelY;
                    this.setAction(this.player, 12, 0);
                    final int relTargetX = actor.x + getEdgeX(actor) - (this.player.x + this.player.pose.jitterX(3));
                    final int relTargetY = actor.y + this.getEdgeY(actor) - (this.player.y + this.player.pose.jitterY(3));
                    final int absRX = Math.abs(relTargetX << 8);
                    final int absRY = Math.abs(relTargetY << 8);
                    this.player.vars[12] = FixedMath.sqrt(FixedMath.mulFix(absRX, absRX) + FixedMath.mulFix(absRY, absRY));
                    this.player.vars[14] = actor.x + getEdgeX(actor) << 8;
                    this.player.vars[15] = actor.y + this.getEdgeY(actor) << 8;
                    this.player.vars[16] = 0;
                    this.player.vars[13] = FixedMath.atan2((this.player.x + this.player.pose.jitterX(3) << 8) - this.player.vars[14], (this.player.y + this.player.pose.jitterY(3) << 8) - this.player.vars[15]);
                    this.player.vars[11] = 0;
                }
                return;
            }
            if ((r & 0x6) != 0x0) {
                this.viewport.indices[1] = 4;
                final Actor2 actor3 = actor;
                actor3.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if ((r & 0x1) != 0x0) {
                this.viewport.indices[0] = 4;
                final Actor2 actor4 = actor;
                actor4.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if ((r & 0x40) != 0x0) {
                final Actor2 actor5 = actor;
                actor5.vars[12] += 100;
                if (this.distance(this.player.pixelX, this.player.pixelY, actor.pixelX, actor.pixelY) < 12800) {
                    this.viewport.indices[0] = 4;
                    this.applyDamage(actor, (byte)7, 1);
                    return;
                }
                if (this.applyStateTable(actor, linkState)) {
                    this.setAction(this.player, 12, 0);
                    actor.velX = 0;
                    actor.velY = -256;
                    while ((this.world.moveSprite(actor, null, false) & 0x40) == 0x0) {}
                    final int relTargetX = actor.x + getEdgeX(actor) - (this.player.x + this.player.pose.jitterX(3));
                    final int relTargetY = actor.y + this.getEdgeY(actor) - (this.player.y + this.player.pose.jitterY(3));
                    final int absRX = Math.abs(relTargetX << 8);
                    final int absRY = Math.abs(relTargetY << 8);
                    this.player.vars[12] = FixedMath.sqrt(FixedMath.mulFix(absRX, absRX) + FixedMath.mulFix(absRY, absRY));
                    this.player.vars[14] = actor.x + getEdgeX(actor) << 8;
                    this.player.vars[15] = actor.y + this.getEdgeY(actor) << 8;
                    this.player.vars[16] = 0;
                    this.player.vars[13] = FixedMath.atan2((this.player.x + this.player.pose.jitterX(3) << 8) - this.player.vars[14], (this.player.y + this.player.pose.jitterY(3) << 8) - this.player.vars[15]);
                    this.player.vars[25] = this.player.vars[13];
                    this.player.vars[11] = 0;
                    return;
                }
            }
        }
        else {
            final int[] steering = this.steerToward(actor, this.player, this.player.pose.jitterX(3), this.player.pose.jitterY(3), getEdgeX(actor), this.getEdgeY(actor));
            if (steering[0] == 1) {
                actor.vars[9] = 1;
                actor.vars[12] = 0;
                this.applyStateTable(actor, preState);
            }
            this.addEffect(new int[] { 2, 1, actor.x + getEdgeX(actor), actor.y + this.getEdgeY(actor), this.player.x + this.player.pose.jitterX(3), this.player.y + this.player.pose.jitterY(3) });
        }
        actor.advance();
    }
    
    private void updateCooldown(Actor2 actor, int targetState) {
        if (actor.counter-- < 0) {
            this.applyStateTable(actor, targetState);
        }
        actor.advance();
    }
    
    private void notifyPlayer(Actor2 actor) {
        this.addEffect(new int[] { 2, 1, actor.x + getEdgeX(actor), actor.y + this.getEdgeY(actor), this.player.x + this.player.pose.jitterX(3), this.player.y + this.player.pose.jitterY(3) });
    }
    
    private void chasePlayer(Actor2 actor, int chaseState, int attackState) {
        int distDiffX = 0;
        int distDiffY = 0;
        if (this.player.ability == 0) {
            this.applyStateTable(actor, chaseState);
        }
        else if (this.player.ability == 1 || this.player.ability == 2 || this.player.ability == 27 || this.player.ability == 25 || this.player.ability == 3) {
            this.applyStateTable(actor, attackState);
        }
        if (this.player.dir == actor.dir) {
            actor.vars[6] = actor.state;
            if (!this.applyStateTable(actor, 18)) {
                actor.setState(2);
            }
        }
        if (this.player.ability == 27) {
            final int targetX = distDiffX + (this.player.x + 0 - getEdgeX(actor));
            final int targetY = distDiffY + (this.player.y + 0 - this.getEdgeY(actor));
            actor.setPosition(targetX << 8, targetY << 8);
        }
        else {
            final int targetX = distDiffX + (this.player.x + this.player.pose.jitterX(3) - getEdgeX(actor));
            final int targetY = distDiffY + (this.player.y + this.player.pose.jitterY(3) - this.getEdgeY(actor));
            actor.setPosition(targetX << 8, targetY << 8);
        }
        actor.advance();
    }
    
    private void holdState(Actor2 actor, int targetState) {
        switch (actor.vars[5]) {
            case 20:
            case 30: {
                if (actor.counter-- < 0) {
                    this.applyStateTable(actor, targetState);
                    if (actor.children[0] != null) {
                        if (actor.dir == actor.children[0].dir) {
                            this.applyStateTable(actor, 18);
                        }
                        actor.children[0] = null;
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                actor.velX = this.moveToward(actor.velX, VIEW_OFFSET);
                if (actor.velX == 0) {
                    this.applyStateTable(actor, targetState);
                }
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 10: {
                actor.velY += 448;
                if (GameUtil.hasFlag(this.world.moveSprite(actor, null, false), 57)) {
                    this.applyStateTable(actor, targetState);
                    break;
                }
                break;
            }
        }
    }
    
    private void waitForAnim(Actor2 actor) {
        if (actor.isDone()) {
            this.applyStateTable(actor, actor.vars[6]);
            actor.setState(2);
        }
    }
    
    private void timerWait(Actor2 actor, int targetState) {
        if (actor.vars[3] > 0) {
            final Actor2 actor2 = actor;
            --actor2.vars[3];
            return;
        }
        this.applyStateTable(actor, targetState);
    }
    
    private void dash(Actor2 actor) {
        actor.velY += 448;
        actor.velX = 1280 * ((actor.dir == 2) ? 1 : -1);
        int r;
        if (((r = this.world.moveSprite(actor, null, false)) & 0x6) != 0x0) {
            actor.dir = 0;
            this.applyDamage(actor, (byte)6, 1);
        }
        if (-1 != this.findTarget(actor, 3, 5, 7, 5, 2)) {
            this.applyDamage(actor, (byte)6, 1);
        }
        if (this.viewport.isVisible(actor)) {
            this.world.removeSprite(5, actor);
        }
        actor.advance();
    }
    
    private void resetState(Actor2 actor, int onDamaged) {
        actor.vars[10] = 0;
        if (actor.vars[9] != -1) {
            this.cooldown = 6;
            this.setAction(this.player, 0, 0);
        }
        if (onDamaged != -1) {
            this.spawnBurst(actor, 0, 69120, 0, 3840);
            this.spawnEffect(actor.x, actor.y, actor.dir, 13, 5);
        }
        if (this.stage != 4 && actor.kind != 19 && actor.kind != 12) {
            this.spawnBullets(actor);
        }
        this.world.removeSprite(5, actor);
    }
    
    private void spawnBurst(Actor2 parent, int animation, int baseAngle, int angleOffset, int speedBase) {
        final int frames = this.world.sprites[14].frames[animation].length >> 2;
        if (frames == 0) {
            return;
        }
        final int angleStep = FixedMath.divide(baseAngle, frames - 1);
        for (int i = 0; i < frames; ++i) {
            final Actor2 piece = this.world.sprites[14].obtain();
            piece.setPosition(parent.pixelX, parent.pixelY - 5120);
            if (parent.dir == 6) {
                piece.setState(2);
            }
            piece.setAnim(animation, i << 2);
            piece.vars[2] = i << 2;
            final int angle = FixedMath.mulFix(angleStep, i) + angleOffset + 0;
            piece.velX = FixedMath.mulFix(FixedMath.sin(angle), GameUtil.randomRange(speedBase - 1024, speedBase + 1024));
            piece.velY = -FixedMath.mulFix(FixedMath.cos(angle), GameUtil.randomRange(speedBase - 1024, speedBase + 1024));
            piece.vars[0] = piece.velX;
            piece.vars[1] = piece.velY;
            piece.counter = 2;
            this.world.addSprite(9, piece);
        }
    }
}

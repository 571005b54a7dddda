public final class GameScreen implements Actor
{
    private Actor2 player;

    public int enemyCount = 0;

    public TileMap world;

    public String[] messages = new String[0];

    private int[][][] actionTable;

    private int[][] attackTable;

    private int flags     = 0;
    public byte facing2 = 1;
    public byte speed        = 5;

    public static int[][] bounds;

    public TileCamera viewport;
    public boolean dirty      = false;
    public boolean frozen     = false;
    public boolean finished   = false;
    private byte[][] doorMasks;
    public byte energy = maxEnergy;
    public int bonus      = 0;
    public int bonus2     = 0;
    public int ammo       = 0;
    public int boxX       = 0;
    public int boxY       = 0;
    public boolean alerted    = false;
    public int ability    = 0;
    public int blinkTick   = 0;
    public int columns = 0;
    public int rows = 0;
    public int counter = 0;
    public int selection;

    public static byte[] frameCodes;

    private static int[] effectColors;

    private boolean spendBudget(int cost)
    {
        if (cost > energy)
            return false;
        energy -= cost;
        return true;
    }

    private void tickIdle(final Actor2 a, final int attackState)
    {
        if (a.isAnimationDone())
        {
            applyStateTable(a, attackState);
            if (5 == a.params[5])
            {
                int faceDir = ( a.x > player.x ) ? -1 : 1;
                turnAround(a, faceDir);
            }
        }
    }

    private void attackWindow(final Actor2 a, final int releaseState,
                              final int recoveryState, final int projType,
                              final int projData, final int fallbackState, final int hitFrame)
    {
        if (a.timer > 0)
        {
            if (a.frame == hitFrame)
            {
                a.timer--;
                if (projType != -1)
                    spawnEffect(a.x + a.hitbox.offsetX(3), a.y + a.hitbox.offsetY(3), a.facing, projType, (short) projData);
                launchEntity(a, recoveryState);
            }
            a.animate();
            return;
        }
        a.params[6] = 2;
        applyStateTable(a, fallbackState);
    }

    private void fireShot(final Actor2 a, final int sourceState,
                          final int projType, final int projData, final int nextState)
    {
        if (a.isAnimationDone())
        {
            int px = a.x + ( ( a.facing == 2 ) ? 1 : -1 ) * 35;
            int py = a.y - 10;
            spawnEffect(px, py, a.facing, projType, (short) projData);
            launchEntity(a, 4);
            if (a.timer-- < 0)
                applyStateTable(a, nextState);
            else
                a.animate();
        }
        a.velX = ( ( player.x <= a.x ) ? 1 : -1 ) * Math.abs(a.velX);
        a.velY = a.velY + 448;
        world.moveActor(a, null, false, true);
    }

    private void tickPatrol(final Actor2 a, final int patrolState)
    {
        a.velY = a.velY + 448;
        if (a.params[3] > 0)
            a.params[3]--;
        else
        {
            a.params[6] = patrolState;
            if ( !applyStateTable(a, 18) )
            {
                a.flip(2);
                applyStateTable(a, patrolState);
            }
            if (a.state == patrolState)
                a.velX = Math.abs(a.velX) * ( ( a.facing == 2 ) ? 1 : -1 );
        }

        world.moveActor(a, null, false);
        a.animate();
    }

    private void countDown(final Actor2 a, final int nextState)
    {
        if (a.timer-- <= 0)
        {
            applyStateTable(a, nextState);
        }
    }

    private void tickWander(final Actor2 a)
    {
        a.animate();
        if (a.timer-- < 0)
        {
            a.params[3]--;
            if (a.params[3] >= 0)
            {
                // pick one of the four diagonal directions
                switch ( ( GameUtil.random(0, 4) ) )
                {
                    case 0:
                        a.params[17] = 1;
                        break;
                    case 1:
                        a.params[17] = 3;
                        break;
                    case 2:
                        a.params[17] = 5;
                        break;
                    case 3:
                        a.params[17] = 7;
                        break;
                }
            }
            if (a.params[3] > 0)
                a.timer = (short) (2 + GameUtil.random(0, 4));
            switch (a.params[17])
            {
                case 1:
                    a.velX = Math.abs(a.velX);
                    a.velY = -Math.abs(a.velX);
                    break;
                case 3:
                    a.velX = Math.abs(a.velX);
                    a.velY = Math.abs(a.velX);
                    break;
                case 5:
                    a.velX = -Math.abs(a.velX);
                    a.velY = Math.abs(a.velX);
                    break;
                case 7:
                    a.velX = -Math.abs(a.velX);
                    a.velY = -Math.abs(a.velX);
                    break;
                default:
                    a.velX = -Math.abs(a.velX);
                    a.velY = -Math.abs(a.velX);
                    break;
            }
        }
        turnAround(a, ( ( a.velX > 0 ) ? 1 : -1 ));
        a.applyVelocity();
    }

    private void tickChase(final Actor2 a, final int attackState,
                           final int retargetState)
    {
        a.velY = a.velY + 448;
        int collision = world.moveActor(a, null, false);
        if ( !GameUtil.hasFlags(collision, 57) )
        {
            applyStateTable(a, 10);
            return;
        }
        if ( (Math.abs( (a.x - 8) / world.tileSize
                                   - a.params[19] ) >= a.range)
            || ( ( collision & 6 ) != 0 ) )
        {
            a.params[19] = ( (a.x - 8) / world.tileSize ) + ( ( a.velX > 0 ) ? -1 : 1 );
            applyStateTable(a, retargetState);
        }
        if ( GameUtil.hasFlags(collision, 57) )
            tryAttack(a, world.actors[3], attackState);
        a.animate();
    }

    private void tickWait(final Actor2 a, final int nextState)
    {
        if (a.timer-- < 0)
            applyStateTable(a, nextState);
        a.animate();
    }

    private void tickTimed(final Actor2 a, final int nextState,
                           final boolean callC)
    {
        if (a.timer-- < 0)
            applyStateTable(a, nextState);
        if (callC)
            a.animate();
    }

    private void tickOnTrigger(final Actor2 a, final int launchState)
    {
        if (a.isAnimationDone())
            applyStateTable(a, launchState);
    }

    private void tickFalling(final Actor2 a)
    {
        a.setMode(1, 1);
        a.velY = a.velY + 448;
        if (a.velY >= 0)
            applyStateTable(a, 20);
    }

    private void tickLanding(final Actor2 a, final int collision)
    {
        a.setMode(0, 0);
        a.velY = a.velY + 448;
        if ( ( collision & 1 ) != 0 )
            applyStateTable(a, 21);
    }

    private void tickTriggered(final Actor2 a)
    {
        if (a.isAnimationDone())
        {
            applyStateTable(a, 19);
        }
    }

    private void tickPursue(final Actor2 a, final int nextState)
    {
        a.timer++;
        a.params[13] = a.params[13] + a.velX;
        int oldX = a.fixedX;
        int oldY = a.fixedY;
        int newX = a.params[13];
        int newY = a.params[14] + FixedMath.sin(
            ( (a.timer << 8) * a.params[15] )
            ) * a.params[16];
        a.velX = newX - oldX;
        a.velY = newY - oldY;
        int collision = world.moveActor(a, null, true);

        if ( ( collision & 1 ) != 0 )
            a.params[14] = a.params[14] - ( 2 << 8 );
        else if ( ( collision & 0x40 ) != 0 )
            a.params[14] = a.params[14] + ( 2 << 8 );

        if (a.velX == 0)
        {
            if ( (a.timer % a.params[3] == 0) || ( ( collision & 6 ) != 0 ) )
            {
                a.flip(2);
                applyStateTable(a, nextState);
            }
        }
        else if ( (Math.abs( (a.x - 8) / world.tileSize
                                   - a.params[19] ) >= a.range)
                  || ( ( collision & 6 ) != 0 ) )
        {
            a.params[19] = ( (a.x - 8) / world.tileSize ) + ( ( a.velX > 0 ) ? -1 : 1 );
            a.flip(2);
            applyStateTable(a, nextState);
        }
        a.animate();
    }

    private void tickSummon(final Actor2 a)
    {
        a.timer++;
        a.params[13] = a.params[13] + ( ( a.facing == 2 ) ? 1 : -1 ) * 512;
        int oldX = a.fixedX;
        int oldY = a.fixedY;
        int newX = a.params[13];
        int newY = a.params[14] + FixedMath.sin(
            ( (a.timer << 8) * a.params[15] )
            ) * a.params[16];
        a.velX = newX - oldX;
        a.velY = newY - oldY;
        world.moveActor(a, null, true);
        player.params[14] = ( a.x + getEdgeX(a) ) << 8;
        player.params[15] = ( a.y + getEdgeY(a) ) << 8;
        addEffect(new int[]{ 2, 1, a.x + getEdgeX(a),
                             a.y + getEdgeY(a),
                             player.x + player.hitbox.offsetX(3),
                             player.y + player.hitbox.offsetY(3)
                           });
        a.animate();
    }

    private boolean applyStateTable(Actor2 actor, int newState)
    {
        byte attackTableIndex = actor.type;

        for (int i = 0; i < actionTable[attackTableIndex].length; i++)
        {
            if (actionTable[attackTableIndex][i][0] == newState)
            {
                actor.state = (byte) newState;

                actor.setAnimation( (byte) actionTable[attackTableIndex][i][1], 0);

                if (actionTable[attackTableIndex][i][2] != -1)
                    actor.velX = ( (actor.facing == 2) ? 1 : -1 ) * actionTable[attackTableIndex][i][2];

                if (actionTable[attackTableIndex][i][3] != -1)
                    actor.velY = actionTable[attackTableIndex][i][3];

                if (actionTable[attackTableIndex][i][4] != -1)
                    actor.timer = (short) actionTable[attackTableIndex][i][4];

                if (actionTable[attackTableIndex][i][5] != -1)
                    actor.params[3] = actionTable[attackTableIndex][i][5];

                if (newState == 2)
                    actor.timer = 1;

                return true;
            }
        }

        return false;
    }

    private int findSpawnedSlot()
    {
        int rc = -1;

        FOR:for (int i = world.actors[5].length - 1; i >= 0; i--)
        {
            Actor2 m = world.actors[5][i];

            if (m.params[9] != -1)
            {
                rc = i;
                break FOR;
            }
        }

        return rc;
    }

    private int findEngagedSlot()
    {
        int rc = -1;

        FOR:for (int i = world.actors[5].length - 1; i >= 0; i--)
        {
            Actor2 m = world.actors[5][i];

            if (m.params[10] != 0)
            {
                rc = i;
                break FOR;
            }
        }

        return rc;
    }

    private void tickBehavior(Actor2 actor)
    {
        if (actor.params[2] > 0)
        {
            actor.params[2]--;

            return;
        }

        int a  = actor.x;
        int b2 = actor.y;

        // "break finish" skips the animation step, "break advance" skips the player-following step
        finish:
        {
            advance:
            {
                switch (actor.state)
                {
                    case 0:
                        actor.animate();

                        int target;

                        if (
                            ((target = findTarget(actor, 5, 6, 3, 3, 3))
                             != -1)
                            && (actor.params[0] == 0)
                            && ((flags & 16) != 0))
                        {
                            if (world.actors[5][target]
                                .params[0] >= 0)
                            {
                                actor.timer  = 3;
                                actor.state = 7;
                                world.actors[5][target].params[10] =
                                    1;

                                break finish;
                            }
                        }

                        if (actor.params[1] < doorMasks[actor.params[0]].length)
                        {
                            actor.setFixedPosition(
                                (actor.params[3]
                                    + (player.facing == 2 ? 1 : -1) * doorMasks[actor.params[0]][actor.params[1]]) << 8,
                                (actor.params[4]
                                    + doorMasks[actor.params[0]][actor.params[1] + 1]) << 8
                            );
                            actor.params[1] += 2;

                            break finish;
                        }
                        actor.state = 1;

                        break finish;
                    case 1:
                    {
                        int[] m =
                            moveToward(actor, player, player.hitbox.offsetX(3), player.hitbox.offsetY(3), 0, 0);

                        if (m[0] == 1)
                        {
                            actor.state = 2;
                            actor.setAnimation(1, 0);
                            actor.timer = (short) ( ( player.hitTimer == 0 ) ? 3 : 1 );
                            actor.setFixedPosition(
                                (player.x + player.hitbox.offsetX(3) + (player.hitbox.width(3) >> 1)) << 8,
                                (player.y + player.hitbox.offsetY(3) + (player.hitbox.height(3) >> 1)) << 8
                            );
                        }

                    }

                    break advance;
                    case 2:
                        break;
                    case 3:
                    {
                        boolean team = false;

                        for (int i = world.actors[5].length - 1; i >= 0; i--)
                        {
                            Actor2 e = world.actors[5][i];

                            // only enemies on screen, close enough and in front of the player
                            if ( viewport.isOffScreen(e)
                                 || (distance(player.fixedX,
                                                player.fixedY, e.fixedX, e.fixedY)
                                     > 30720)
                                 || ( ( (player.facing != 2) || (e.x < player.x) )
                                      && ( (player.facing != 6) || (e.x >= player.x) ) ) )
                                continue;

                            if (e.y < player.y + player.hitbox.offsetY(1))
                            {
                                team                = true;
                                e.params[10] = 1;
                            }

                            break;
                        }

                        if ( !team )
                        {
                            actor.state = 0;

                            break finish;
                        }

                        if (actor.params[0] == 0)
                        {
                            actor.state = 4;
                        }
                    }

                    break finish;
                    case 4:
                    {
                        int first = findFirstActor(actor, 5);
                        int e = -1;

                        FOR:for (int i = world.actors[5].length - 1;
                                 i >= 0; i--)
                        {
                            Actor2 m = world.actors[5][i];

                            if (m.params[10] != 0)
                            {
                                e = i;
                                break FOR;
                            }
                        }

                        if (first != -1)
                        {
                            if (-1 != e)
                                world.actors[5][e].params[10] = 0;

                            world.actors[5][first].params[10] = 1;

                            if (actor.params[0] == 0)
                            {
                                actor.timer = 3;
                                actor.state = 7;
                            }
                        }
                        else if (-1 != e)
                        {
                            int[] m =
                                moveToward(actor,
                                                          world.actors[5][e], 0, 0, 0, 0);

                            if (m[0] == 1)
                            {
                                if (actor.params[0] == 0)
                                {
                                    actor.timer = 3;
                                    actor.state = 7;
                                }

                                break finish;
                            }
                        }
                        else
                        {
                            actor.state = 1;
                        }
                    }

                    break advance;
                    case 5:
                    {
                        int e = findEngagedSlot();

                        if (-1 != e)
                        {
                            Actor2 m = world.actors[5][e];
                            m.params[12] = 100;
                            m.params[9]  = 1;

                            if (5 != m.params[5]
                                && 10 != m.params[5])
                            {
                                if (20 == m.params[5])
                                {
                                    if (
                                        ( (m.x > player.x) && (m.facing == 2) )
                                        || ( (m.x <= player.x)
                                             && (m.facing == 6) ) )
                                        m.flip(2);

                                    applyStateTable(m, 14);
                                    setAction(player, 14, 0);
                                }
                                else if (30 == m.params[5])
                                {
                                    applyStateTable(m, 14);
                                    setAction(player, 14, 0);
                                }
                            }
                            else
                            {
                                if (
                                    ( (m.x > player.x) && (m.facing == 6) )
                                    || ( (m.x <= player.x) && (m.facing == 2) ) )
                                    m.flip(2);

                                applyStateTable(m, 9);
                                m.setFixedPosition(
                                    ( m.x - getEdgeX(m) ) << 8,
                                    ( m.y - getEdgeY(m) ) << 8
                                );
                            }

                            m.params[10] = 0;
                            actor.active     = false;
                            actor.state         = 1;
                        }

                        break finish;
                    }
                    case 6:
                    {
                        findTarget(
                            actor, 5, 2, 5, -2,
                            3);

                        if (actor.timer-- > 0)
                        {
                            Actor2[] t =
                                new Actor2[0];

                            for (int i = world.actors[5].length - 1; i >= 0; i--)
                            {
                                Actor2 m = world.actors[5][i];

                                if ( !viewport.isOffScreen(m) )
                                {
                                    t = Actor2.grow(
                                        t, t.length, 1);

                                    t[t.length - 1] = m;
                                }
                            }

                            int len = t.length;

                            if (len > 0)
                            {
                                Actor2 m = t[
                                    GameUtil.random(0, t.length - 1)];
                                int x = ( m.hitbox.width(0) >> 1 );
                                int y = ( m.hitbox.height(0) >> 1 );
                                int targetX =
                                    GameUtil.random(-x, x) << 8;
                                int targetY = GameUtil.random(-y, y) << 8;
                                actor.setFixedPosition(m.fixedX + targetX, m.fixedY + targetY);
                            }
                            else if (len == 0)
                                actor.setFixedPosition(
                                    ( viewport.left + GameUtil.random(0, viewport.width) ) << 8,
                                    ( viewport.top + GameUtil.random(0, viewport.height) ) << 8
                                );
                        }
                        else
                            actor.state = 1;
                    }

                    break finish;
                    case 7:
                    {
                        if (player.params[0] < 0)
                        {
                            world.moveToGroup(6,
                                                                actor);

                            return;
                        }

                        int e = findEngagedSlot();

                        if (e != -1)
                        {
                            Actor2 m = world.actors[5][e];

                            if (actor.timer-- >= 0)
                            {
                                int x = ( m.hitbox.width(0) >> 1 );
                                int y = ( m.hitbox.height(0) >> 1 );
                                int targetX =
                                    GameUtil.random(-x, x) << 8;
                                int targetY = GameUtil.random(-y, y) << 8;
                                actor.setFixedPosition(m.fixedX + targetX, m.fixedY + targetY);
                            }
                            else
                            {
                                setAction(player, 0, 0);
                                m.params[10] = 0;
                                actor.state         = 1;

                                break finish;
                            }

                            boolean s =
                                ( (player.facing == 2)
                                  && InputState.isHeld(16400) )
                                || ( (player.facing == 6)
                                     && InputState.isHeld(32832) );

                            boolean f =
                                ( (1 << m.type)
                                  & 0x10800000
                                ) != 0;

                            if (s && !f
                                && ( (player.params[18] >= attackTable[player.params[24]][3]) ))
                            {
                                setAction(player, 0, 0);
                                actor.state = 5;
                                chargeCost(3);
                            }

                            findTarget(
                                actor, 5, 2, 3,
                                -1, 3);

                            if (m.params[0] <= 0)
                                actor.state = 1;

                            break finish;
                        }
                        else
                        {
                            actor.state = 1;

                            break finish;
                        }
                    }
                    case 8:
                    {
                        if (actor.timer-- > 0)
                        {
                            int x = ( player.hitbox.width(0) >> 1 );
                            int y = ( player.hitbox.height(0) >> 1 );
                            int targetX = GameUtil.random(-x, x) << 8;
                            int targetY = GameUtil.random(-y, y) << 8;
                            actor.setFixedPosition(player.fixedX + targetX, player.fixedY + targetY);

                            break finish;
                        }
                        world.moveToGroup(4,
                                                            actor);

                        break finish;
                    }
                    case 9:
                    {
                        if ( ( !InputState.isPressed(262176)
                                && !( (player.facing == 2)
                                      && InputState.isPressed(32832) )
                                && !( (player.facing == 6)
                                      && InputState.isPressed(16400) ) ) )
                        {
                            if ( ( !InputState.isPressed(4100) )
                                    && !( (player.facing == 2)
                                          && InputState.isPressed(8) )
                                    && !( (player.facing == 6) && InputState.isPressed(2) )
                                    )
                            {
                                if (InputState.isPressed(8448))
                                {
                                    actor.active = false;
                                    setAction(player, 32, 0);
                                    player.params[17] = 6;

                                    break finish;
                                }
                                if ( ( (player.facing == 2)
                                       && InputState.isPressed(16400) )
                                        || ( (player.facing == 6)
                                             && InputState.isPressed(32832) ) )
                                    world.moveToGroup(4,
                                                                        actor);
                                if (actor.timer <= 5)
                                {
                                    setAction(player, 9, 0);
                                    player.params[17] = 0;
                                }

                                break;
                            }
                            else
                            {
                                world.moveToGroup(4,
                                                                    actor);
                                setAction(player, 31, 0);
                                player.params[17] = 5;

                                break finish;
                            }
                        }
                        else
                        {
                            world.moveToGroup(4,
                                                                actor);
                            setAction(player, 9, 0);
                            player.params[17] = 0;

                            break finish;
                        }
                    }
                    default:
                        break finish;
                }

                if (player.hitTimer != 0)
                    actor.timer = 0;
                actor.setFixedPosition(
                    (( player.x + player.hitbox.offsetX(3) ) << 8),
                    ((player.y + player.hitbox.offsetY(3)) << 8)
                );
                actor.timer--;
                if (actor.timer <= 0)
                    world.moveToGroup(4,
                                                        actor);
            }

            actor.animate();
        }

        addEffect(new int[]{ 1, effectColors.length, a, b2,
                             actor.x, actor.y
                           });
    }

    private int findFirstActor(final Actor2 actor, final int group)
    {
        byte rc = -1;
        byte[] f = world.findActors(actor, 0, world.actors[group],
                                                2, false, false);

        if (f.length > 0)
        {
            rc = f[0];
        }

        return rc;
    }

    private int findActorByMask(final Actor2 actor, final int side,
                                final int group, final int mask, final int offset)
    {
        int rc = -1;
        byte[] f = world.findActors(actor, side, world.actors[group],
                                                offset, false, false);

        for (int i = f.length - 1; i >= 0; i--)
            if ( ( (1 << world.actors[group][f[i]].type) & mask ) != 0 )
            {
                rc = f[i];
                break;
            }

        return rc;
    }

    private int[] moveToward(final Actor2 actor,
                             final Actor2 target, int offX, int offY, final int x,
                             final int y)
    {
        int targetX = ( target.x
                        + offX - (x) ) << 8;
        int targetY = ( target.y
                        + offY - (y) ) << 8;
        int targetDist =
            distance(actor.fixedX, actor.fixedY, targetX,
                            targetY);
        // step length is a third of the distance, kept within fixed bounds
        int action      = GameUtil.clamp(targetDist / 3, 2048, 3840);

        if (action >= targetDist)
            return new int[]{ 1, -1};

        int dx;
        int dy;
        dx = targetX - actor.fixedX;
        dy = targetY - actor.fixedY;

        int collision = 0;

        if (actor.type == 0)
            collision =
                world.moveActor(actor, null, false,
                                                    action * dx / targetDist,
                                                    action * dy / targetDist);
        else
            actor.moveBy( action * dx / targetDist,
                                          action * dy / targetDist);

        return new int[]{ 0, collision};
    }

    private static int distance(int x1, int y1, int x2, int y2)
    {
        return FixedMath.sqrt(
            FixedMath.mul(x1 - x2, x1 - x2)
            + FixedMath.mul(y1 - y2, y1 - y2)
            );
    }

    private static byte mapAnimCode(final int code, final int attackTableIndex)
    {
        boolean d     = (attackTableIndex == 2);
        int newCode = 0;

        switch (code)
        {
            case 2:
                newCode = ( (d) ? 8 : 6 );
                break;
            case 4:
            case 4096:
                newCode = 1;
                break;
            case 8:
                newCode = ( (d) ? 6 : 8 );
                break;
            case 16:
            case 16384:
                newCode = ( (d) ? 4 : 3 );
                break;
            case 32:
            case 262144:
                newCode = 5;
                break;
            case 64:
            case 32768:
                newCode = ( (d) ? 3 : 4 );
                break;
            case 128:
                newCode = ( (d) ? 9 : 7 );
                break;
            case 256:
            case 8192:
                newCode = 2;
                break;
            case 512:
                newCode = ( (d) ? 7 : 9 );
                break;
        }

        return (byte) newCode;
    }
}

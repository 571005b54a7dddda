public final class GameScreen implements Actor {

    private static final int TASK_LEVEL = 1;
    public static final byte DIR_RIGHT = 0;
    private static final int OPT_AREA = 1 << 15;

    private Level pendingTask;
    private byte pendingTaskType = -1;
    private int pendingTaskArg;

    private Actor2 player;
    public int frameCount = 0;
    public int frameCount2 = 0;


    public TileMap world;
    public String messages[] = new String[0];
    private int flags = 0x00;
    public byte state = 1;
    public byte speed = 5;
    public byte maxSpeed = 10;
    private int[][] effects;
    public static int[][][] boards = new int[10][0][2];

    public static int[][] bounds;

    private byte minX, minY, maxX, maxY;


    private int stage = 0;
    private int menuSelection = 0;
    public ImageList menuPanel;
    private int[][] matrix = new int[0][3];
    private int countdown = 0;

    private int[] startPos;

    public boolean goalReached = false;


    private int lastTileX = 0;
    private int lastTileY = 0;

    public TileCamera viewport;
    private int tileX;
    private int tileY;

    private ClipRegion clipArea;
    private String object[] = new String[0];
    private int blockedFlag = 0;

    private int scrollMax = 0;
    private char chapterCode;
    private String message = "";
    private char keyLeft;
    private char keyRight;
    private String caption;

    public boolean active = false;
    public boolean hidden = false;
    public boolean countingDown = false;
    public boolean dialogOpen = false;
    public boolean dirty = false;
    public boolean frozen = false;
    public boolean finished = false;

    private boolean alreadyHandled = false;


    private String segments[];

    public byte direction;
    private int bestStage = 0;

    private int combo = 0;
    private int choiceIndex = 0;
    private int cooldown = 6;
    public byte baseSpeed = 4;
    public byte currentPose = baseSpeed;
    private int achievements = 0;

    private int maxCount = 10;
    private boolean allowMove = false;
    private ImageList hudPanel;
    private ImageList itemPanel;
    private ImageList bossPanel;
    private ImageList frameImages;

    public int textCenterX = 0;
    public int textBottomY = 0;
    public int boxX = 0;
    public int boxY = 0;

    public int bulletCount = 0;
    public int ability = 0;

    public boolean alerted = false;

    public int blinkTick = 0;
    public int bounceCount = 0;
    public int facing;
    private int cursorPos;
    private int cooldown2 = 0;
    private int stage2 = 0;
    private int fadeOut = 0;
    private boolean canResume = true;

    private ClipRegion dialogBox;


    private void spawnEntity(short[] data) {
        Actor2 actor = world.sprites[data[0]];
        Actor2[] list = world.spriteLayers[actor.layer];
        int k = list.length - 1;
        for (; k >= 0; k--) {
            Actor2 cursor = list[k];
            if ((cursor.col == data[1]) && cursor.row == data[2]) {
                return;
            }
        }

        Actor2 cursor = actor.copy();

        cursor.col = data[1];
        cursor.row = data[2];
        cursor.setPosition(cursor.col * world.gridWidth + (world.gridWidth >> 1) << 8, (cursor.row + 1) * world.gridHeight - (cursor.frames.offsetY(0) + cursor.frames.height(0)) << 8);
        cursor.variant = (byte) data[4];

        if (cursor.type == 17) {
            if (cursor.variant < 8 || cursor.variant >= 20) {
                int flag = -1;
                cursor.params[6] = 1;
                for (int j = effects.length - 1; j >= 0; --j) {
                    if (effects[j][0] == cursor.variant) {
                        flag = effects[j][1];
                        break;
                    }
                }
                if (flag == -1) {
                    return;
                }
                if (GameUtil.hasBits(flags, flag & 0xffff)) {
                    if (cursor.variant == 25) {
                        if (goalReached) {
                            return;
                        }
                        goalReached = true;
                    } else {
                        return;
                    }
                } else if (cursor.variant == 25) {
                    if (goalReached) {
                        return;
                    }
                    goalReached = true;
                }
            } else if (cursor.variant == 8) {
                if (GameUtil.hasBits(flags, OPT_AREA)) {
                    return;
                }
                if (stage != bestStage || combo == 1) {
                    return;
                }
                cursor.visible = stage != 4;
                if (stage == 4) {
                    cursor.visible = false;
                    cursor.mode = 3;
                } else if (stage == 8) {
                    if (isAllUnlocked()) {
                        cursor.visible = true;
                    } else {
                        cursor.visible = false;
                    }
                    cursor.mode = 0;
                } else {
                    cursor.visible = true;
                    cursor.mode = 0;
                }
            } else if (cursor.variant > 8) {

                for (int j = 0; j < boards[stage].length; j++) {

                    if (cursor.col == boards[stage][j][0] && cursor.row == boards[stage][j][1]) {
                        return;
                    }

                }

                cursor.params[6] = 1;
            }
        } else if (cursor.type == 33) {
            if (GameUtil.hasBits(achievements, 1 << cursor.variant)) {
                return;
            }
        }
        applyState(cursor, data[3]);
        world.addSprite(cursor.layer, cursor);

    }

    private boolean isAllUnlocked() {
        if ((flags & 0x00003e00 ^ 0x00003e00) == 0) {
            return true;
        }
        return false;
    }

    private void spawnEntities(short objects[][]) {
        int k = objects.length - 1;
        for (; k >= 0; k--) {
            spawnEntity(objects[k]);
        }
    }


    private int[] findStartPoint(short objects[][]) {
        int[] startPoint = new int[3];
        if (direction == DIR_RIGHT) {
            startPoint[0] = 1000;
            startPoint[1] = 0;
            startPoint[2] = 1;
        } else {
            startPoint[0] = 0;
            startPoint[1] = 0;
            startPoint[2] = -1;
        }
        int i = objects.length - 1;
        for (; i >= 0; i--) {
            if (20 == objects[i][0]) {
                if (((direction == DIR_RIGHT ? objects[i][1] <= startPoint[0] : objects[i][1] >= startPoint[0]))) {
                    startPoint[0] = objects[i][1];
                    startPoint[1] = objects[i][2];
                }
            }
        }
        startPoint[0] = (direction == DIR_RIGHT ? 0 : world.mapWidth) << 8;
        startPoint[1] = (startPoint[1] - 1) * world.gridHeight << 8;
        return startPoint;
    }

    private int[][] buildRoutePoints(short objects[][]) {
        int[][] list = new int[0][3];
        int[] point;
        int i = objects.length - 1;
        for (; i >= 0; i--) {
            if (9 == objects[i][0]) {
                list = GameUtil.insertRows(list, 0, 1);
                point = new int[3];
                point[0] = objects[i][1];
                point[1] = objects[i][2] - 1;
                point[2] = objects[i][3];
                point[0] = point[0] * world.gridWidth << 8;
                point[1] = point[1] * world.gridHeight << 8;
                list[0] = point;
                new StringBuffer().append("px=").append(list[0][0] >> 8).append("py=").append(list[0][1] >> 8).append("pd=").append(list[0][2]).toString();
            }
        }
        return list;
    }

    private void loadLevel(boolean isDemo) {
        goalReached = false;

        initTables();
        segments = null;
        viewport = null;
        player = null;
        hudPanel = null;
        itemPanel = null;
        GameUtil.openPak("/list.pak");
        hudPanel = new ImageList();
        itemPanel = new ImageList();
        for (int i = 2; i <= 6; i++) {
            hudPanel.add(GameUtil.loadImage(i));
        }
        hudPanel.add(GameUtil.loadImage(7 + 18));
        hudPanel.add(GameUtil.loadImage(7 + 19));
        hudPanel.add(GameUtil.loadImage(7 + 20));
        itemPanel.add(GameUtil.loadImage(0));
        itemPanel.add(GameUtil.loadImage(1));
        segments = new String[0];
        segments = GameUtil.split(GameUtil.readText(GameUtil.pakEntries.length - 3), '\n');
        GameUtil.closePak();

        InputState.resetKeys(1);
        loadState();
        flags = alerted ? 510 : flags;
        maxCount = 10;

        // 首次进入演示时使用第 10 关
        stage = !alerted && bestStage <= 0 && isDemo ? 10 : stage;

        short[][] objects = world.loadLevel(stage, 0, 100);

        allowMove = false;

        startPos = findStartPoint(objects);

        if (stage == 4) {
            matrix = buildRoutePoints(objects);
        }

        resetLevelState();

        viewport = world.createRenderer();

        viewport.setOrigin(0, 32);
        viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - 32);

        viewport.scrollTo(startPos[0] >> 8, startPos[1] >> 8, 99, 99);


        viewport.indices = new int[4];

        updateViewCenter();
        // 从可视范围到半屏外的地格数
        minX = (byte) ((viewport.visibleWidth >> 1) / world.gridWidth + 4);
        minY = (byte) ((viewport.visibleHeight >> 1) / world.gridHeight + 4);
        maxX = (byte) (minX + 2);
        maxY = (byte) (minY + 2);


        world.initCells(objects, (minX << 1) + 1, (minY << 1) + 1);
        int x;
        int y;
        if (stage == 4) {
            x = world.mapWidth / world.gridWidth;
            y = world.mapHeight / world.gridHeight;
        } else {
            x = minX;
            y = minY;
        }
        spawnEntities(world.collectRegionAround(viewport.centerX(), viewport.centerY(), x, y));

        if (stage == 4) {
            int k = world.spriteLayers[5].length - 1;
            for (; k >= 0; k--) {
                world.removeSpriteAt(5, k);
            }

        } else if (stage == 9) {

            int i = world.spriteLayers[2].length - 1;
            for (; i >= 0; i--) {

                if (world.spriteLayers[2][i].type == 17 && world.spriteLayers[2][i].variant == 25) {
                    world.spriteLayers[2][i].visible = true;
                    break;
                }

            }

        }

        player = world.sprites[0].copy();
        resetPlayer(player);
        player.setPosition(startPos[0] * world.gridWidth << 8, startPos[1]);
        turnAround(player, startPos[2]);
        if (!isDemo) {
            player.vx = 0;
            player.vy = 256;
            player.contacts = new Actor2[5];
            // 让玩家落到地面
            while ((world.moveSprite(player, null, false) & 1) == 0) ;
        }
        viewport.scrollTo(player.x, player.y, 99, 99);
        world.addSprite(3, player);

        stage2 = 0;
        cooldown2 = 0;
        fadeOut = 0;


        InputState.setState(alerted ? 4 : 3);
        GameUtil.freeMemory();

    }

    private static String formatCaret(char code) {
        return new StringBuffer().append("").append('^').append(code).toString();
    }

    private void updateViewCenter() {
        tileX = (viewport.scrollX + (viewport.visibleWidth >> 1)) / world.gridWidth;
        tileY = (viewport.scrollY + (viewport.visibleHeight >> 1)) / world.gridHeight;
    }

    public final void update() {
        if (pendingTaskType != -1) {
            pendingTask = new Level(pendingTaskType, pendingTaskArg);
            pendingTaskType = -1;
        }
        if (pendingTask != null) {
            int errorCode = pendingTask.poll();
            if (errorCode != 0) {
                switch (pendingTask.type) {
                    case TASK_LEVEL:
                        if (errorCode == 1) {
                            flags |= 0x1fe;
                            InputState.saveRecord(0, flags);
                            InputState.commitRecords(1);
                        } else if (errorCode != 2) {
                            break;
                        }
                        facing = GameUtil.setFlag(facing, true, 32);
                        InputState.setState(51);
                        break;
                    default:
                        break;
                }

                pendingTask = null;
                InputState.paused = false;
            }
            return;
        }
        frameCount++;

        if (InputState.dialog != null) {
            InputState.setPaused(false);
            facing = (InputState.dialogKind != 2) && (InputState.dialogKind != 1) ? -1 : 0;
            switch (InputState.pollDialog()) {
                case -2:
                    InputState.closeDialog();
                    InputState.setPaused(false);
                    return;
                case 1:
                    InputState.switchScreen(2);
                    break;
                default:
                    break;
            }
            return;
        }
        if (InputState.paused) {
            facing = -1;
            if (!finished
                    && !hidden
                    && !dialogOpen
                    && !dirty
                    && !frozen
                    && InputState.state != 1
                    ) {
                if (InputState.state == 51) {
                    if (!InputState.isPressed(65536) && !InputState.isTouched(InputState.leftSoftArea)) {
                        if (InputState.isPressed(131072) || InputState.isTouched(InputState.rightSoftArea)) {
                            stage2 = stage2 > 12 ? 12 : stage2;
                            canResume = false;
                        }
                    } else {
                        boolean reopenMenu = false;
                        if (InputState.queryOption(4) >= 0) {
                            pendingTaskType = 1;
                        } else {
                            reopenMenu = true;
                        }
                        if (reopenMenu) {
                            InputState.setState(51);
                        }
                    }
                    updateSkillScreen(8);
                    return;
                }

                InputState.setPaused(false);
                facing = GameUtil.setFlag(facing, true, 32);
                return;
            }
            InputState.setPaused(false);
            alreadyHandled = true;
            return;
        }
        if (InputState.pointerState != 0) {
            cursorPos = player.params[0];
            facing = -1;
        }
        if (countingDown) {
            if (countdown < 0) {
                countingDown = false;
                if (stage == 4) {
                    setMessage(';');
                } else if (stage == 9) {

                    setAction(player, 28, 0);
                    player.timer = 110;
                    player.params[19] = 1;

                }
            } else if (stage == 9) {
                int alpha = 0;
                int range = countdown < 4 ? 4 : countdown < 400 ? 3 : countdown < 800 ? 2 : 1;
                if (hidden) {
                    range = 4;
                }
                drawSparkles(range);

            }
            if (((1 << player.state) & 0x10700000) == 0) {
                countdown--;
            }
        }

        if (dialogOpen) {
            cooldown = 0;
            stage2++;
            InputState.clearKeys();
        }
        if (hidden) {
            switch (cooldown2) {
                case 0:
                    GameUtil.openPak("/playing.pak");
                    bossPanel = new ImageList();
                    bossPanel.add(GameUtil.loadImage(26));
                    bossPanel.add(GameUtil.loadImage(27));
                    segments = new String[0];
                    segments = GameUtil.split(GameUtil.readText(GameUtil.pakEntries.length - 1), '\n');
                    GameUtil.closePak();
                    caption = segments[0];
                    segments = null;
                    fadeOut = 0;
                    if (stage == 9) {
                        cooldown2 = 1;
                    } else {
                        cooldown2 = 2;
                    }
                    break;
                case 3:
                    if (fadeOut > 360 || InputState.isPressed(-1)) {
                        segments = null;
                        viewport = null;
                        player = null;
                        hudPanel = null;
                        itemPanel = null;
                        world.cleanGame();
                        InputState.switchScreen(2);
                        bossPanel = null;
                        hidden = false;
                        return;
                    }
                    break;
                default:
                    break;
            }
            InputState.clearKeys();
        }
        if (active) {
            updateTitleText();
        }
        if (dirty) {
            InputState.clearKeys();
        }
        if (frozen) {
            InputState.clearKeys();
        }
        if (finished && !alreadyHandled) {
            stage2++;
            updateStage2();
            InputState.clearKeys();

        }


        switch (InputState.state) {
            case 1:
                updateStartState();
                return;
            case 2:
            case 4:
                break;
            case 3:
                stage2++;
                if (stage2 != 0) {
                    if (stage2 < 9) {
                        blockedFlag = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 < 10) {
                        blockedFlag = 0;
                    } else if (stage2 == 10) {
                        blockedFlag = 0;
                    } else if (stage2 < 15) {
                        blockedFlag = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 == 15) {
                        blockedFlag = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 == 28) {
                        blockedFlag = 0;
                        if (stage == 0) {
                            if (direction == DIR_RIGHT) {
                                setMessage(choiceIndex == 0 ? '0' : 'C');
                            }
                        } else if (stage == 5) {
                            if (direction == DIR_RIGHT) {
                                setMessage('1');
                            }
                        } else if (stage == 9) {
                            setMessage('2');
                        }
                        InputState.setState(4);
                    }
                }
                InputState.clearKeys();
                break;
            case 5:
                if (InputState.isPressed(-1)) {
                    InputState.startTransition(0, 0, 100);
                    frameImages = null;
                    return;
                }
                if (stage2 == 0) {
                    GameUtil.openPak("/list.pak");
                    frameImages = new ImageList();
                    frameImages.add(GameUtil.loadImage(24));
                    GameUtil.closePak();
                }
                stage2++;
                return;
            case 6:
                return;
            case 7:
                if (InputState.isPressed(16400)) {
                    if (--menuSelection < 0) {
                        menuSelection = 0;
                        return;
                    }
                    return;
                }
                if (InputState.isPressed(32832)) {
                    if (++menuSelection >= maxCount) {
                        menuSelection = maxCount - 1;
                        return;
                    }
                    return;
                }
                if (InputState.isPressed(262176)) {
                    if (menuSelection == stage) {
                        InputState.setState(4);
                        return;
                    }
                    combo = (menuSelection > bestStage) ? 0 : combo;
                    direction = (menuSelection > stage) ? (byte) 0 : (byte) 1;
                    stage = menuSelection;
                    saveState();
                    InputState.commitRecords(1);
                    loadLevel(false);
                    return;
                }
                return;
            case 8: {
                int w = getBaseOffset();
                if (w == 1) {
                    int sent = readTable(3);
                    sent++;
                    writeTable(3, sent);
                    new StringBuffer().append("总共需发送").append(2).append("次，目前已发送").append(sent).append("次").toString();
                    if (sent < 2) {
                        dialogBox.setText(new StringBuffer().append("您已发送").append(sent).append("条短信，还需发送").append(2 - sent).append("条短信，继续发送？").toString());
                    } else {
                        facing = GameUtil.setFlag(facing, true, 32);
                        InputState.setState(4);
                    }
                } else if (w == 2) {
                    InputState.setState(4);
                    player.setPosition(player.x - world.gridWidth << 8, player.y << 8);
                    setAction(player, 0, 0);
                    facing = 32;
                }
                InputState.setPaused(false);
                return;
            }
            case 10: {
                int w = getBaseOffset();
                InputState.clearKeys();
                switch (w) {
                    case 1:
                        flags |= 0x1fe;
                        writeTable(4, 1);
                        InputState.saveRecord(0, flags);
                        InputState.commitRecords(1);
                        // 继续执行 case 2
                    case 2:
                        facing = GameUtil.setFlag(facing, true, 32);
                        InputState.setState(51);
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                return;
        }
        if (handleScroll(player)) {
            return;
        }

        if (!finished
                && !hidden
                && !dialogOpen
                && !dirty
                && !frozen
                ) {
            if (InputState.isPressed(131072) || InputState.isTouched(InputState.rightSoftArea)) {
                stage2 = 0;
                InputState.setState(51);
                return;
            }
            if (InputState.isPressed(65536) || InputState.isTouched(InputState.leftSoftArea)) {

                cursorPos = player.params[0];
                facing = -1;

                InputState.startTransition(2, 0, 100);
                InputState.pollDialog();
                return;
            }
        }
        moveCursor();
        updateEffects();
        updateBlinkers();
        updateTriggers();
        updateHazards();
        updateSpecialObjects();
        updateItems();
        updateActors2();
        updateActors();


        if (stage != 4) {

            if (!frozen && !hidden) {

                updateViewCenter();

                int len = (viewport.scrollX + (viewport.visibleWidth >> 1)) / world.gridWidth;
                int len2 = (viewport.scrollY + (viewport.visibleHeight >> 1)) / world.gridHeight;
                if (len != lastTileX || (len2 != lastTileY)) {
                    lastTileX = len;
                    lastTileY = len2;
                    spawnEntities(world.collectRegion(viewport.centerX(), viewport.centerY()));
                }
            }
        } else if (GameUtil.tick % 50 == 0 && world.spriteLayers[5].length < 6) {
            if (countdown > 0) {
                int k = 0;
                Actor2 node;
                for (; k < matrix.length; k++) {
                    node = world.sprites[9].copy();
                    node.setPosition(matrix[k][0], matrix[k][1]);
                    setLaneOffset(node, 11, stage);
                    node.params[5] = 5;
                    node.params[9] = -1;
                    node.params[18] = 100;
                    node.params[19] = node.col;
                    node.variant = 15;
                    node.contacts = new Actor2[5];
                    node.visible = true;
                    applyStateTable(node, 20);
                    world.addSprite(5, node);
                }
            }
        }
        setScroll(world.camera.screenX - world.camera.scrollX,
                world.camera.screenY - world.camera.scrollY);
    }

    private void updateTitleText() {
        stage2++;
        if (stage2 == 1) {
            object = new String[0];
            boolean match = false;
            int i = 0;
            for (;
                    i < segments.length;
                    i++) {
                if (segments[i].length() < 3) {
                    continue;
                }
                if (!match) {
                    if (segments[i].length() < 2) {
                        continue;
                    }
                    if (message.equals(segments[i].substring(0, 2))) {
                        chapterCode = segments[i].charAt(2);
                        match = true;
                    }
                } else {
                    if (('^') == segments[i].substring(0, 1).charAt(0)) {
                        break;
                    }
                    object = GameUtil.insertStrings(object, object.length, 1);
                    object[object.length - 1] = segments[i];
                }
            }

            textCenterX = 0 + (InputState.screenWidth >> 1);
            textBottomY = 0 + InputState.screenHeight;

            GameUtil.setFont(8);
            int w = viewport.visibleWidth - 8;
            int h = GameUtil.fontHeight + 2;
            clipArea = new ClipRegion(1, w, h, -1, -16777216, 0, 0);

            keyLeft = object[scrollMax].charAt(0);
            keyRight = object[scrollMax].charAt(1);
            clipArea.setText(object[scrollMax].substring(2, object[scrollMax].length()));

            boxX = textCenterX - (clipArea.width >> 1);
            boxY = textBottomY - 32 + (32 - clipArea.height >> 1);
            clipArea.triggerKeys = new int[]{262176, 262176, 262176, 262176};
        } else if (stage2 > 1 && stage2 < 100) {
            if (stage2 > 80) {
                stage2 = 60;
            }
            if (clipArea.isComplete()) {
                if (InputState.isPressed(262176)) {
                    scrollMax++;
                    if (scrollMax > object.length - 1) {
                        stage2 = 100;
                    } else {
                        keyLeft = object[scrollMax].charAt(0);
                        keyRight = object[scrollMax].charAt(1);
                        clipArea.setText(object[scrollMax].substring(2, object[scrollMax].length()));
                    }
                }
            }

        } else if (stage2 >= 104) {
            object = null;
            scrollMax = 0;
            active = false;

            StringBuffer sb = new StringBuffer();
            sb.append("chapter = [").append(message).append("]");
            handleChoice(chapterCode, true);

            return;
        }
        InputState.clearKeys();
    }

    private void handleChoice(char b, boolean init) {
        byte in = (byte) (b - '0');
        if (init) {
            stage2 = 0;
            if (in < 20) {
                InputState.setState(in);

            } else if (in == 21) {

                countingDown = true;
                cooldown2 = 0;
                countdown = 1200;
            } else if (in == 22) {
                cooldown2 = 0;
                fadeOut = 0;
                dialogOpen = true;
                cooldown = 0;
            } else if (in == 23) {
                cooldown2 = 0;
                fadeOut = 0;
                dirty = true;
                cooldown = 0;
            } else if (in == 24) {
                cooldown2 = 7;
            } else if (in == 25) {
                cooldown2 = 15;
            } else if (in == 26) {
                cooldown2 = 8;
                fadeOut = 0;
                player.vx = -256;
                player.vy = -768;
                player.playAnimation(33, 2);
            } else if (in == 51) {
                InputState.setState(51);
            }
        } else {
            stage2 = 0;
        }
    }


    private void updateSpecialObjects() {
        int k = world.spriteLayers[3].length - 1;
        for (; k >= 0; k--) {
            updatePlatform(world.spriteLayers[3][k]);
        }
    }

    private void updateHazards() {

        int k = world.spriteLayers[4].length - 1;
        for (; k >= 0; k--) {
            tickBehavior(world.spriteLayers[4][k]);
        }
    }


    private void updateActors() {
        int k = world.spriteLayers[0].length - 1;
        for (; k >= 0; k--) {
            Actor2 node = world.spriteLayers[0][k];
            switch (node.type) {
                case 20:
                    updateBehavior(node);
                    break;
                case 21:
                    endUpdate(node);
                    break;
                case 22:
                    stepApproach(node);
                    break;
                case 32:
                    endFrame(node);
                    break;
                default:
                    break;
            }

            if (stage != 4) {
                relocateObject(node, 0, !GameUtil.inRect(node.col, node.row, tileX - maxX, tileY - maxY, tileX + maxX, tileY + maxY));
            }
        }
    }

    private void relocateObject(Actor2 node, int type, boolean out) {
        int x1 = tileX - maxX;
        int y1 = tileY - maxY;
        int x2 = tileX + maxX;
        int y2 = tileY + maxY;
        if (!GameUtil.inRect(node.x / world.gridWidth, node.y / world.gridHeight, x1, y1, x2, y2)) {
            if (out) {
                world.removeSprite(type, node);
            }
        }
    }

    private void updateTriggers() {
        int k = world.spriteLayers[2].length - 1;
        for (; k >= 0; k--) {
            Actor2 node = world.spriteLayers[2][k];
            switch (node.type) {
                case 17:
                    updateFalling(node);
                    break;
                default:
                    break;
            }
            relocateObject(node, 2, true);
        }
    }

    private void spawnEffect(Actor2 object, int dw) {
        Actor2 node = object.copy();
        node.timer = (short) (dw << 1);
        node.visible = false;
        node.depth--;
        world.addSprite(8, node);
    }

    private void blinkObject(Actor2 node) {
        if (node.timer > 0) {
            node.visible = !(node.visible);
            node.timer--;
        } else {
            world.removeSprite(8, node);
        }
    }

    private void updateBlinkers() {
        int k = world.spriteLayers[8].length - 1;
        for (; k >= 0; k--) {
            blinkObject(world.spriteLayers[8][k]);
        }
    }

}

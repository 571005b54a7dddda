import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Actor {
    private Actor2 hero;
    public int totalMenuLength = 0;
    public TileMap mapView;
    public String[] MESSAGES = new String[0];
    private int flags = 0;
    public byte maxHealth = 10;
    public byte jumpPower = 1;
    public byte energyUsed = 5;
    public byte maxEnergy = 10;
    public static int[][][] ALLGEN_LEVELS = new int[10][0][2];
    public static int[][] GENERATED_LEVEL;
    private int stage = 0;
    public ImageList bossBar;
    private int countdown = 0;
    public TileCamera mapCamera;
    private ImageList menuImage;
    private ImageList dialogImage;
    private ClipRegion clipArea;
    private int autoWalk = 0;
    private String bossAttackName;
    public boolean MapGen_at_end = false;
    public boolean dialogueOpen = false;
    public boolean bossFightOpen = false;
    public boolean BreakPoint_at_end_paint = false;
    public byte isFlying;
    private int nextPos = 6;
    public byte xSpeed = 4;
    public byte baseXSpeed = xSpeed;
    private ImageList gemImage;
    public int clipX = 0;
    public int clipY = 0;
    public int stopAt = 0;
    public int currPos;
    private int shootAnim;
    private int introState = 0;
    private int backColor = -16777216;
    private int introTimer = 0;
    private int borderSize = 8;
    private static final int borderSzBuf;
    private int screenTron = 0;
    public static byte[] MAPGEN_LEVEL;
    public static byte[][][] LIGHTS_OUT_LEVEL;
    private static int evilLastFrame;
    private static int evilLastFrame2;
    private static int[][] MapGen;
    private static int[] palette;

    private void drawEvent(Graphics graphics) {
        Actor2 pl = new Actor2();
        int i = this.mapView.sprites[2].length - 1;
        while (true) {
            if (i < 0) {
                break;
            } else if (this.mapView.sprites[2][i].type == 17 && this.mapView.sprites[2][i].subType == 25) {
                pl = this.mapView.sprites[2][i];
                pl.isActive = true;
                break;
            } else {
                i--;
            }
        }
        switch (this.introState) {
            case 0:
                int fadeHeight = this.introTimer + 1;
                this.introTimer = fadeHeight;
                if (fadeHeight <= 4) {
                    this.borderSize = (this.borderSize * 2 > this.borderSzBuf ? this.borderSzBuf : this.borderSize * 2);
                } else {
                    this.introTimer = 10;
                    this.introState = 1;
                }
                this.mapCamera.setPosition(0, 0 + this.borderSize);
                this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H - (this.borderSize << 1));
                this.mapCamera.scrollTo(this.hero.x, this.hero.y, 50, 50);
                break;
            case 1:
                this.mapCamera.scrollTo(this.hero.x, this.hero.y, 25, 25);
                int fadeHeight2 = this.introTimer;
                this.introTimer = fadeHeight2 - 1;
                if (fadeHeight2 < 0) {
                    this.introTimer = 10;
                    this.introState = 2;
                }
                break;
            case 2:
                this.mapCamera.scrollTo((pl.tileX * this.mapView.sizeX) + (this.mapView.sizeX >> 1), (pl.tileY * this.mapView.sizeY) + (this.mapView.sizeY >> 1), 15, 15);
                int fadeHeight3 = this.introTimer;
                this.introTimer = fadeHeight3 - 1;
                if (fadeHeight3 < 0) {
                    this.introTimer = 15;
                    this.introState = 3;
                }
                break;
            case 3:
                this.mapCamera.scrollTo((pl.tileX * this.mapView.sizeX) + (this.mapView.sizeX >> 1), (pl.tileY * this.mapView.sizeY) + (this.mapView.sizeY >> 1), 15, 15);
                int fadeHeight4 = this.introTimer;
                this.introTimer = fadeHeight4 - 1;
                if (fadeHeight4 < 0) {
                    this.introTimer = 10;
                    this.introState = 4;
                }
                break;
            case 4:
                this.mapCamera.scrollTo((pl.tileX * this.mapView.sizeX) + (this.mapView.sizeX >> 1), (pl.tileY * this.mapView.sizeY) + (this.mapView.sizeY >> 1), 15, 15);
                // the hero keeps walking until he is two tiles short of the target
                if (this.hero.x / this.mapView.sizeX < pl.tileX - 2) {
                    this.autoWalk = 1;
                    break;
                }
                this.introTimer = 5;
                this.autoWalk = 0;
                this.introState = 5;
                break;
            case 5:
                this.mapCamera.scrollTo((pl.tileX * this.mapView.sizeX) + (this.mapView.sizeX >> 1), (pl.tileY * this.mapView.sizeY) + (this.mapView.sizeY >> 1), 15, 15);
                int fadeHeight6 = this.introTimer;
                this.introTimer = fadeHeight6 - 1;
                if (fadeHeight6 < 0) {
                    this.introState = 6;
                    setMessage('<');
                }
                break;
            case 7:
                if (this.hero.x / this.mapView.sizeX < pl.tileX - 2) {
                    this.autoWalk = 1;
                    break;
                } else {
                    this.introTimer = 5;
                    this.autoWalk = 0;
                    this.introState = 8;
                    this.hero.setAnim(33, 13);
                    break;
                }
            case 8:
                int fadeHeight7 = this.introTimer;
                this.introTimer = fadeHeight7 - 1;
                if (fadeHeight7 < 0) {
                    this.introTimer = 5;
                    this.introState = 9;
                    break;
                }
                break;
            case 9:
                int fadeHeight8 = this.introTimer;
                this.introTimer = fadeHeight8 - 1;
                if (fadeHeight8 < 0) {
                    this.introTimer = 6;
                    this.introState = 10;
                    break;
                } else {
                    this.hero.advanceAnimation(13, 14);
                    break;
                }
            case 10:
                this.hero.setAnim(33, 13);
                this.mapCamera.autoScroll = false;
                if (this.introTimer % 2 == 0) {
                    this.backColor = -16777216;
                } else {
                    this.backColor = -1;
                }
                int fadeHeight9 = this.introTimer;
                this.introTimer = fadeHeight9 - 1;
                if (fadeHeight9 < 0) {
                    this.introTimer = 0;
                    this.introState = 11;
                    setAction(this.hero, 10, 0);
                    this.hero.velX = -10240;
                    break;
                }
                break;
            case 11:
                this.backColor = -65536;
                GameUtil.fillEllipse(graphics, evilLastFrame + pl.x, evilLastFrame2 + pl.y, this.introTimer * 30, this.introTimer * 30, 0, 360, -1431655766);
                GameUtil.fillEllipse(graphics, evilLastFrame + pl.x, evilLastFrame2 + pl.y, (this.introTimer - 1 < 0 ? 0 : this.introTimer - 1) * 50, (this.introTimer - 1 < 0 ? 0 : this.introTimer - 1) * 50, 0, 360, -1);
                int fadeHeight10 = this.introTimer;
                this.introTimer = fadeHeight10 + 1;
                if (fadeHeight10 > 5) {
                    this.mapCamera.autoScroll = true;
                    this.introState = 12;
                    break;
                }
                break;
            case 12:
                pl.isActive = false;
                spawnBurst(pl, 0, 69120, 0, 3840);
                this.flags |= 0x4000;
                this.mapView.removeTileSprites(2, pl);
                this.introState = 13;
                this.introTimer = 10;
                break;
            case 13:
                pl.isActive = false;
                this.mapCamera.offsets[0] = 1200;
                this.mapCamera.offsets[1] = 1200;
                int fadeHeight11 = this.introTimer;
                this.introTimer = fadeHeight11 - 1;
                if (fadeHeight11 < 0) {
                    this.introTimer = 10;
                    this.introState = 14;
                    setMessage('=');
                }
                this.mapCamera.scrollTo(this.hero.x + ((this.hero.dir == 2 ? 1 : -1) * (this.mapCamera.width / 5)) + this.mapCamera.offsets[2], this.hero.y + this.mapCamera.offsets[3], 25, 25);
                drawSparkles(1);
                break;
            case 14:
                pl.isActive = false;
                this.mapCamera.scrollTo(this.hero.x + ((this.hero.dir == 2 ? 1 : -1) * (this.mapCamera.width / 5)) + this.mapCamera.offsets[2], this.hero.y + this.mapCamera.offsets[3], 25, 25);
                drawSparkles(1);
                break;
            case 15:
                pl.isActive = false;
                int fadeHeight12 = this.introTimer;
                this.introTimer = fadeHeight12 - 1;
                if (fadeHeight12 < 0) {
                    this.introTimer = 4;
                    this.introState = 16;
                    pl.isActive = false;
                    this.mapCamera.setPosition(0, 32);
                    this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H - 32);
                    this.mapCamera.scrollTo(this.hero.x + ((this.hero.dir == 2 ? 1 : -1) * (this.mapCamera.width / 5)) + this.mapCamera.offsets[2], this.hero.y + this.mapCamera.offsets[3], 99, 99);
                    this.shootAnim = this.hero.params[0];
                    this.currPos = -1;
                }
                drawSparkles(1);
                break;
            case 16:
                this.bossFightOpen = false;
                this.MapGen_at_end = true;
                this.introState = 0;
                this.nextPos = 6;
                this.countdown = 1200;
                this.mapCamera.offsets[1] = 1200;
                this.mapCamera.offsets[0] = 1200;
                break;
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.SCREEN_W, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, 0 + InputState.SCREEN_H - this.borderSize, InputState.SCREEN_W, this.borderSize, -16777216);
    }

    private void drawSparkles(int count) {
        if (count < 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            spawnEffect(GameUtil.randomRange(this.mapCamera.centerX() - (this.mapCamera.width >> 1), this.mapCamera.centerX() + (this.mapCamera.width >> 1)), GameUtil.randomRange(this.mapCamera.centerY() - (this.mapCamera.height >> 1), this.mapCamera.centerY() + (this.mapCamera.height >> 1)), this.hero.dir, 13, 5);
        }
    }

    private void drawGoalReality(Graphics graphics) {
        Actor2 pl = new Actor2();
        int i = this.mapView.sprites[2].length - 1;
        while (true) {
            if (i < 0) {
                break;
            } else if (this.mapView.sprites[2][i].type == 17 && this.mapView.sprites[2][i].subType == 8) {
                pl = this.mapView.sprites[2][i];
                break;
            } else {
                i--;
            }
        }
        switch (this.introState) {
            case 0:
                int fadeHeight = this.introTimer + 1;
                this.introTimer = fadeHeight;
                if (fadeHeight <= 4) {
                    this.borderSize = (this.borderSize * 2 > this.borderSzBuf ? this.borderSzBuf : this.borderSize * 2);
                } else {
                    this.introTimer = 10;
                    this.introState = 1;
                    this.mapCamera.setPosition(0, 0 + this.borderSzBuf);
                    this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H - (this.borderSzBuf << 1));
                    for (int i2 = this.mapView.sprites[5].length - 1; i2 >= 0; i2--) {
                        Actor2 ai = this.mapView.sprites[5][i2];
                        addEffect(new int[]{6, 7, ai.x, this.mapCamera.worldY, ai.x, ai.y + 20});
                        applyDamage(ai, (byte) 6, -1);
                    }
                }
                this.mapCamera.scrollTo(this.hero.x, this.hero.y, 25, 25);
                break;
            case 1:
                this.mapCamera.scrollTo(this.hero.x, this.hero.y, 25, 25);
                int fadeHeight2 = this.introTimer;
                this.introTimer = fadeHeight2 - 1;
                if (fadeHeight2 < 0) {
                    this.introTimer = 20;
                    this.introState = 2;
                    break;
                }
                break;
            case 2:
                this.mapCamera.scrollTo(pl.x, pl.y, 10, 10);
                int fadeHeight3 = this.introTimer;
                this.introTimer = fadeHeight3 - 1;
                if (fadeHeight3 < 0) {
                    this.introTimer = 1;
                    this.introState = 3;
                    addEffect(new int[]{6, 7, pl.x, this.mapCamera.worldY, pl.x, pl.y + 8 + (this.mapView.cellSize * 3)});
                    break;
                }
                break;
            case 3:
                this.mapCamera.scrollTo(pl.x, pl.y, 10, 10);
                int fadeHeight4 = this.introTimer;
                this.introTimer = fadeHeight4 - 1;
                if (fadeHeight4 < 0) {
                    this.introTimer = 10;
                    this.introState = 4;
                    break;
                }
                break;
            case 4:
                int fadeHeight5 = this.introTimer;
                this.introTimer = fadeHeight5 - 1;
                if (fadeHeight5 < 0) {
                    this.introTimer = 0;
                    this.introState = 5;
                }
                this.screenTron = 2;
                break;
            case 5:
                int fadeHeight6 = this.introTimer;
                this.introTimer = fadeHeight6 + 1;
                if (fadeHeight6 > 10) {
                    this.introTimer = 10;
                    this.introState = 6;
                }
                this.screenTron = this.introTimer * 2;
                break;
            case 6:
                int fadeHeight7 = this.introTimer;
                this.introTimer = fadeHeight7 - 1;
                if (fadeHeight7 < 0) {
                    this.introTimer = 10;
                    this.introState = 7;
                    break;
                }
                break;
            case 7:
                int fadeHeight8 = this.introTimer;
                this.introTimer = fadeHeight8 - 1;
                if (fadeHeight8 < 0) {
                    this.introTimer = 10;
                    this.introState = 8;
                    pl.params[1] = pl.animY;
                    pl.params[2] = 50;
                    pl.params[3] = 1;
                    pl.frame = 0;
                } else {
                    this.screenTron = this.screenTron > 0 ? this.screenTron >> 2 : 0;
                }
                pl.isActive = true;
                break;
            case 8:
                int fadeHeight9 = this.introTimer;
                this.introTimer = fadeHeight9 - 1;
                if (fadeHeight9 < 0) {
                    this.introTimer = 10;
                    this.introState = 9;
                }
                this.mapCamera.scrollTo(pl.x, pl.y, 25, 25);
                break;
            case 9:
                int fadeHeight10 = this.introTimer;
                this.introTimer = fadeHeight10 - 1;
                if (fadeHeight10 < 0) {
                    this.introState = 10;
                    this.mapCamera.setPosition(0, 32);
                    this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H - 32);
                    this.mapCamera.scrollTo(this.hero.x + ((this.hero.dir == 2 ? 1 : -1) * (this.mapCamera.width / 5)) + this.mapCamera.offsets[2], this.hero.y + this.mapCamera.offsets[3], 99, 99);
                    break;
                } else {
                    this.mapCamera.scrollTo(this.hero.x + ((this.hero.dir == 2 ? 1 : -1) * (this.mapCamera.width / 5)) + this.mapCamera.offsets[2], this.hero.y + this.mapCamera.offsets[3], 25, 25);
                    break;
                }
            case 10:
                this.borderSize = this.borderSize >> 1 < 0 ? 0 : this.borderSize >> 1;
                this.shootAnim = this.hero.params[0];
                this.hero.params[0] = 20;
                this.hero.params[18] = this.maxHealth;
                this.currPos = -1;
                int fadeHeight11 = this.introTimer;
                this.introTimer = fadeHeight11 - 1;
                if (fadeHeight11 < 0) {
                    this.dialogueOpen = false;
                    this.nextPos = 6;
                    break;
                }
                break;
        }
        if (this.screenTron > 0) {
            GameUtil.fillRect(graphics, evilLastFrame + pl.x - (this.screenTron >> 1), evilLastFrame2 + pl.y + (this.mapView.cellSize * 3) - 150, this.screenTron, 150, -1);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.SCREEN_W, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, 0 + InputState.SCREEN_H - this.borderSize, InputState.SCREEN_W, this.borderSize, -16777216);
    }

    private void drawBossNamePlate(Graphics graphics) {
        switch (this.introState) {
            case 0:
                this.introTimer = 4;
                this.introState = 1;
                return;
            default:
                drawAnchoredPanel(graphics, 1, 5, this.mapCamera.x + (this.mapCamera.width >> 1), this.mapCamera.y + 5, 17, false);
                GameUtil.drawFontTextBox(graphics, this.dialogImage, '0', 1, GameUtil.formatNumber(Math.max(0, this.countdown * 100 / 15)), this.mapCamera.x, this.mapCamera.y + 5, this.mapCamera.width, 16, 3);
                return;
        }
    }

    private void drawLevelIntro(Graphics graphics) {
        boolean showEffects = true;
        int portraitX = 0;
        int boxHeight = 0;
        int mysteryY = 5;
        boolean showText = false;
        boolean paintClip = false;
        switch (this.introState) {
            case 0:
                this.mapCamera.offsets[1] = 0;
                this.mapCamera.offsets[0] = 0;
                this.mapCamera.autoScroll = false;
                this.introState = 1;
                this.backColor = -15658735;
                setAction(this.hero, 33, 0);
                this.hero.animY = 0;
                this.hero.animX = 0;
                turnAround(this.hero, 1);
                this.hero.setPosition((this.mapCamera.worldX - 60) << 8, (this.mapCamera.worldY + (this.mapCamera.height >> 1)) << 8);
                this.borderSize = this.borderSzBuf;
                this.mapCamera.setPosition(0, 0 + this.borderSize);
                this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H - (this.borderSize << 1));
                for (int i = this.mapView.sprites[5].length - 1; i >= 0; i--) {
                    this.mapView.removeTileSpriteDef(5, i);
                }
                for (int i2 = this.mapView.sprites[9].length - 1; i2 >= 0; i2--) {
                    this.mapView.removeTileSpriteDef(9, i2);
                }
                for (int i3 = this.mapView.sprites[6].length - 1; i3 >= 0; i3--) {
                    this.mapView.removeTileSpriteDef(6, i3);
                }
                for (int i4 = this.mapView.sprites[2].length - 1; i4 >= 0; i4--) {
                    this.mapView.removeTileSpriteDef(2, i4);
                }
                for (int i5 = this.mapView.sprites[0].length - 1; i5 >= 0; i5--) {
                    this.mapView.removeTileSpriteDef(0, i5);
                }
                break;
            case 1:
                this.mapCamera.scrollTo(this.mapCamera.centerX(), this.hero.y, 75, 75);
                portraitX = -30;
                boxHeight = -20;
                mysteryY = 5;
                int introTimer2 = this.introTimer;
                this.introTimer = introTimer2 + 1;
                if (introTimer2 > 10) {
                    this.introState = 2;
                    setAction(this.hero, 33, 10);
                    this.hero.isActive = true;
                    this.hero.velX = 1280;
                    this.hero.velY = 0;
                    break;
                }
                break;
            case 2:
                portraitX = -30;
                boxHeight = -20;
                mysteryY = 5;
                this.hero.advanceAnimation(10, 12);
                if (this.hero.x > this.mapCamera.worldX + (this.mapCamera.width >> 1)) {
                    this.introState = 3;
                    this.hero.velX = 2;
                    setAction(this.hero, 33, 10);
                    this.introTimer = 0;
                    break;
                }
                break;
            case 3:
                portraitX = -30;
                boxHeight = -20;
                mysteryY = 5;
                this.hero.advanceAnimation(10, 12);
                if (this.introTimer < 50) {
                    for (int i6 = 0; i6 < 1; i6++) {
                        spawnEffect(GameUtil.randomRange(this.mapCamera.worldX + 20, this.mapCamera.worldX + this.introTimer + 20), GameUtil.randomRange(this.mapCamera.centerY() - 30, this.mapCamera.centerY() + 30), this.hero.dir, 13, 5);
                    }
                } else {
                    showText = true;
                }
                for (int i7 = this.mapView.sprites[9].length - 1; i7 >= 0; i7--) {
                    Actor2 pl = this.mapView.sprites[9][i7];
                    pl.velX = -1024;
                    pl.advance();
                }
                int introTimer3 = this.introTimer;
                this.introTimer = introTimer3 + 1;
                if (introTimer3 > 60) {
                    this.introState = 4;
                    this.hero.setAnim(33, 0);
                    this.introTimer = 0;
                    break;
                }
                break;
            case 4:
                showText = true;
                mysteryY = 10;
                portraitX = -10;
                boxHeight = 0;
                this.hero.advanceAnimation(0, 1);
                int fadeHeight = this.introTimer;
                this.introTimer = fadeHeight + 1;
                if (fadeHeight > 20) {
                    this.introTimer = 0;
                    this.introState = 5;
                    this.hero.setAnim(33, 2);
                    break;
                }
                break;
            case 5:
                showText = true;
                mysteryY = 15;
                portraitX = 0;
                boxHeight = 5;
                this.hero.advanceAnimation(2, 9);
                int introTimer4 = this.introTimer;
                this.introTimer = introTimer4 + 1;
                if (introTimer4 > 10) {
                    turnAround(this.hero, -1);
                    this.introTimer = 0;
                    this.introState = 6;
                    break;
                }
                break;
            case 6:
                showText = true;
                mysteryY = 15;
                portraitX = 0;
                boxHeight = 5;
                this.hero.advanceAnimation(2, 9);
                int introTimer5 = this.introTimer;
                this.introTimer = introTimer5 + 1;
                if (introTimer5 > 10) {
                    setMessage('>');
                    this.introState = 7;
                    break;
                }
                break;
            case 7:
                mysteryY = 15;
                portraitX = 0;
                boxHeight = 5;
                this.hero.advanceAnimation(2, 9);
                break;
            case 8:
                mysteryY = 30;
                portraitX = 5;
                boxHeight = 8;
                this.hero.advanceAnimation(0, 1);
                int fadeHeight2 = this.introTimer;
                this.introTimer = fadeHeight2 + 1;
                if (fadeHeight2 > 30) {
                    this.introTimer = 4;
                    this.introState = 9;
                    this.hero.velX = 0;
                    this.hero.velY = 0;
                    break;
                }
                break;
            case 9:
                this.borderSize += 24;
                int fadeHeight3 = this.introTimer;
                this.introTimer = fadeHeight3 - 1;
                if (fadeHeight3 < 0) {
                    this.introTimer = 0;
                    this.introState = 10;
                    this.borderSize = (InputState.SCREEN_H >> 1) + 1;
                    break;
                }
                break;
            case 10:
                this.borderSize = (InputState.SCREEN_H >> 1) + 1;
                showEffects = false;
                this.clipArea = new ClipRegion(2, InputState.SCREEN_W - 32, InputState.SCREEN_H - 32, -1, -16777216, 0, 0);
                this.clipArea.setSource(InputState.gameImages2);
                this.clipArea.tween = 3;
                this.clipX = 16;
                this.clipY = 16;
                this.introState = 11;
                break;
            case 11:
                paintClip = true;
                if (this.clipArea.isFinished()) {
                    this.clipArea.current = this.clipArea.target;
                    paintClip = false;
                    InputState.switchScreen(2);
                }
                break;
        }
        this.hero.advance();
        if (showText) {
            if (this.introTimer % 10 == 0) {
                this.backColor = -1;
            } else {
                this.backColor = -15658735;
                if (this.introTimer % 10 <= 6) {
                    GameUtil.fillEllipse(graphics, evilLastFrame + this.mapCamera.worldX - 56, evilLastFrame2 + this.mapCamera.worldY + (this.mapCamera.height >> 1) + GameUtil.randomRange(-20, 20), (this.introTimer % 10) * 74, (this.introTimer % 10) * 74, 0, 360, -1);
                    GameUtil.fillEllipse(graphics, evilLastFrame + this.mapCamera.worldX - 70, evilLastFrame2 + this.mapCamera.worldY + (this.mapCamera.height >> 1) + GameUtil.randomRange(-20, 20), (this.introTimer % 5) * 100, (this.introTimer % 5) * 100, 0, 360, -5592406);
                }
            }
        }
        if (showEffects) {
            if (GameUtil.FRAME_COUNT % mysteryY == 0) {
                for (int i8 = 0; i8 < 30; i8++) {
                    addEffect(new int[]{5, 100, this.mapCamera.worldX + GameUtil.randomRange(this.mapCamera.width, this.mapCamera.width << 1), this.mapCamera.worldY + GameUtil.randomRange(0, this.mapCamera.height), GameUtil.randomRange(-10 + portraitX, -10 + boxHeight), 0});
                }
            }
            drawEffects2(graphics);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.SCREEN_W, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, 0 + InputState.SCREEN_H - this.borderSize, InputState.SCREEN_W, this.borderSize, -16777216);
        if (paintClip) {
            this.clipArea.paintAt(graphics, this.clipX, this.clipY);
        }
    }

    private void applyFlags(Actor2 pl) {
        updateFlight(pl, true, true);
    }

    private void drawBossIntro(Graphics graphics) {
        int boxWidth = -1;
        boolean drawBoxes = false;
        int circleSize = -1;
        int quotaY = 0;
        switch (this.introState) {
            case 1:
                if (this.introTimer < 5) {
                    circleSize = 30;
                } else if (this.introTimer == 5) {
                    circleSize = 25;
                } else if (this.introTimer == 6) {
                    circleSize = 18;
                } else if (this.introTimer < 15) {
                    circleSize = 8;
                } else if (this.introTimer == 15) {
                    circleSize = 20;
                } else if (this.introTimer == 16) {
                    circleSize = 80;
                } else if (this.introTimer == 17) {
                    circleSize = 320;
                } else if (this.introTimer == 18) {
                    this.introTimer = 0;
                    this.introState = 4;
                    this.mapCamera.autoScroll = false;
                    this.backColor = -15658735;
                    circleSize = -1;
                    this.mapCamera.setPosition(0, InputState.SCREEN_H >> 2);
                    this.mapCamera.setSize(InputState.SCREEN_W, InputState.SCREEN_H >> 1);
                    for (int i = this.mapView.sprites[5].length - 1; i >= 0; i--) {
                        this.mapView.removeTileSpriteDef(5, i);
                    }
                    for (int i2 = this.mapView.sprites[9].length - 1; i2 >= 0; i2--) {
                        this.mapView.removeTileSpriteDef(9, i2);
                    }
                    for (int i3 = this.mapView.sprites[6].length - 1; i3 >= 0; i3--) {
                        this.mapView.removeTileSpriteDef(6, i3);
                    }
                    for (int i4 = this.mapView.sprites[2].length - 1; i4 >= 0; i4--) {
                        this.mapView.removeTileSpriteDef(2, i4);
                    }
                    for (int i5 = this.mapView.sprites[0].length - 1; i5 >= 0; i5--) {
                        this.mapView.removeTileSpriteDef(0, i5);
                    }
                }
                int introTimer2 = this.introTimer;
                this.introTimer = introTimer2 + 1;
                break;
            case 2:
                quotaY = this.stage == 9 ? 1 : 0;
                if (this.introTimer == 0) {
                    boxWidth = 0;
                } else if (this.introTimer == 1) {
                    boxWidth = 16;
                } else if (this.introTimer == 2) {
                    boxWidth = 40;
                } else if (this.introTimer == 3) {
                    boxWidth = this.mapCamera.width >> 1;
                } else if (this.introTimer <= 60) {
                    boxWidth = this.mapCamera.width >> 1;
                } else if (this.introTimer > 60) {
                    this.introTimer = 0;
                    this.introState = 3;
                    break;
                }
                int introTimer3 = this.introTimer;
                this.introTimer = introTimer3 + 1;
                break;
            case 3:
                quotaY = this.stage == 9 ? 1 : 0;
                boxWidth = this.mapCamera.width >> 1;
                drawBoxes = true;
                int introTimer4 = this.introTimer;
                this.introTimer = introTimer4 + 1;
                break;
            case 4:
                quotaY = 1;
                if (this.introTimer >= 10 && this.introTimer >= 12 && this.introTimer != 13 && this.introTimer != 14 && this.introTimer != 15 && this.introTimer >= 50) {
                    this.introTimer = 0;
                    this.introState = 2;
                }
                int introTimer5 = this.introTimer;
                this.introTimer = introTimer5 + 1;
                break;
        }
        if (quotaY > 0) {
            if (GameUtil.FRAME_COUNT % 20 == 0) {
                for (int i6 = 0; i6 < 30; i6++) {
                    addEffect(new int[]{5, 100, GameUtil.randomRange(this.mapCamera.width, this.mapCamera.width << 1), GameUtil.randomRange(0, this.mapCamera.height), GameUtil.randomRange(-10, -10), 0});
                }
            }
            drawEffects2(graphics);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.SCREEN_W, InputState.SCREEN_H, -16777216);
        if (circleSize >= 0) {
            GameUtil.drawEllipse(graphics, evilLastFrame + this.mapCamera.centerX(), evilLastFrame2 + this.mapCamera.centerY(), circleSize, circleSize, 0, 360, -1);
        }
        if (boxWidth >= 0) {
            GameUtil.drawImage(graphics, this.gemImage.images[0], (this.mapCamera.x + boxWidth) - this.gemImage.images[0].getWidth(), this.mapCamera.y + ((this.mapCamera.height - this.gemImage.images[0].getHeight()) >> 1), 0);
            GameUtil.drawImage(graphics, this.gemImage.images[1], (this.mapCamera.x + this.mapCamera.width) - boxWidth, this.mapCamera.y + ((this.mapCamera.height - this.gemImage.images[0].getHeight()) >> 1), 0);
        }
        if (drawBoxes && this.introTimer % 4 > 1 && this.bossAttackName != null) {
            GameUtil.drawText(graphics, this.bossAttackName, -1, -16776961, this.mapCamera.x, this.mapCamera.y, this.mapCamera.width, this.mapCamera.height, 256, 33);
        }
    }

    private static void setOrigin(int x, int y) {
        evilLastFrame = x;
        evilLastFrame2 = y;
    }

    private static void clearEffects() {
        MapGen = new int[0][];
    }

    private static void addEffect(int[] effect) {
        int i = MapGen.length;
        MapGen = GameUtil.resizeArray(MapGen, i, 1);
        MapGen[i] = effect;
    }

    private void drawEffects2(Graphics graphics) {
        for (int i = MapGen.length - 1; i >= 0; i--) {
            int[] effect = MapGen[i];
            if (!InputState.keepEffects && effect[1] <= 0) {
                MapGen = GameUtil.resizeArray(MapGen, i, -1);
            } else {
                switch (effect[0]) {
                    case 0:
                        GameUtil.drawLine(graphics, evilLastFrame + effect[2], evilLastFrame2 + effect[3], evilLastFrame + effect[4], evilLastFrame2 + effect[5], palette[effect[1] - 1]);
                        break;
                    case 1:
                        for (int i2 = 1; i2 >= 0; i2--) {
                            GameUtil.drawBeam(graphics, evilLastFrame + effect[2], evilLastFrame2 + effect[3], evilLastFrame + effect[4], evilLastFrame2 + effect[5], 7, 12, 5, palette[palette.length - effect[1]]);
                        }
                        break;
                    case 2:
                        for (int i3 = 1; i3 >= 0; i3--) {
                            GameUtil.drawBeam(graphics, evilLastFrame + effect[2], evilLastFrame2 + effect[3], evilLastFrame + effect[4], evilLastFrame2 + effect[5], 7, 12, 3, palette[0]);
                        }
                        break;
                    case 3:
                        int originX = evilLastFrame + effect[2];
                        int originY = evilLastFrame2 + effect[3];
                        int level = 4 - effect[1];
                        byte[][] SPIKE_LEVEL = LIGHTS_OUT_LEVEL[level];
                        for (int j = 0; j < MAPGEN_LEVEL.length; j++) {
                            GameUtil.drawBeam(graphics, originX + SPIKE_LEVEL[MAPGEN_LEVEL[j]][0], originY + SPIKE_LEVEL[MAPGEN_LEVEL[j]][1], originX + SPIKE_LEVEL[MAPGEN_LEVEL[(j + 1) % 10] % 5][0], originY + SPIKE_LEVEL[MAPGEN_LEVEL[(j + 1) % 10] % 5][1], 3, 5, 3, 268435455);
                        }
                        break;
                    case 4:
                        String itemName = effect[6] > 0 ? ";" : effect[6] < 0 ? ":" : "";
                        int drawX = this.mapCamera.getTileX(effect[3]);
                        // the number rises by three pixels every frame
                        int drawY = this.mapCamera.getTileY(effect[4] -= 3);
                        GameUtil.drawFontText(graphics, effect[5] == 0 ? this.dialogImage : this.menuImage, '0', 1, new StringBuffer().append(itemName).append(effect[2]).toString(), drawX, drawY);
                        break;
                    case 5:
                        GameUtil.drawLine(graphics, evilLastFrame + (effect[2] += effect[4]), evilLastFrame2 + (effect[3] += effect[5]), evilLastFrame + effect[2] + (effect[4] < -15 ? effect[4] : 0), evilLastFrame2 + effect[3], effect[4] > -5 ? -10066330 : -1);
                        if ((effect[4] < 0 && effect[2] < this.mapCamera.worldX) || ((effect[4] > 0 && effect[2] > this.mapCamera.x + this.mapCamera.width) || ((effect[5] < 0 && effect[3] < this.mapCamera.y) || (effect[5] > 0 && effect[3] > this.mapCamera.y + this.mapCamera.height)))) {
                            MapGen = GameUtil.resizeArray(MapGen, i, -1);
                            break;
                        }
                        break;
                    case 6:
                        for (int i4 = 2; i4 >= 0; i4--) {
                            GameUtil.drawBeam(graphics, evilLastFrame + effect[2] + (i4 * 3), evilLastFrame2 + effect[3], evilLastFrame + effect[4] + (i4 * 3), evilLastFrame2 + effect[5], 7, 12, 10, 268435455);
                        }
                        break;
                }
                int i5 = 1;
                effect[i5] = effect[i5] - 1;
            }
        }
    }

    private static int getBaseOffset() {
        return 0;
    }

    private static byte readTable(int level) {
        InputState.clearKey(0);
        return InputState.readKey(level);
    }

    private static void initTables(int which, int enable) {
        InputState.setKeys(which, enable);
        InputState.flushKeys(0);
    }
}

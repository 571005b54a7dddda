import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Actor {

	private Level level;
    private byte pendingTaskType = (byte)-1;
    private Actor2 player;
	public int frameCount2 = 0;
	public TileMap world;
	public String[] messages = new String[0];										//text messages
	private int flags = 0;
	public byte baseSize = 10;
	public byte facing2 = (byte) 1;
	public byte speed = (byte) 5;
	public byte maxSpeed = (byte) 10;
	public static int[][] tables;
	private int stage = 0;
	private int menuSelection = 0;					//Selected level (menu selection) /on the level selection page
	public ImageList menuPanel; //images for the top bar.
	public TileCamera viewport;
	private ImageList effectImages;
	private ImageList fontImages;		//digit font.
    private ClipRegion clipArea;
	public boolean active = false;
	public boolean hidden = false;
    public boolean countingDown = false;
	public boolean dialogOpen = false;
	public boolean dirty = false;
	public boolean frozen = false;
	public boolean finished = false;
	private boolean flashDrawn = false;
	public byte direction;
    public byte baseSpeed = (byte) 4;
    public byte currentPose = baseSpeed;
	public int ammo = 0;
	public int boxX = 0;
	public int boxY = 0;
	public int ability = 0;
    private int[] bitMasks;
    private int lastAction;
	private int firstVisibleSlot;
	public int columns = 0;
	public int bounceCount = 0;
	public int accY = 0;
	private ImageList iconImages;
    public int facing;
    private int cursorPos;
    private int cooldown2 = 0;
    private byte spawnIndex = (byte)0;
    private int[][] hitRects = new int[][] {
			{48, 53, 240, 53},
			{144, 106, 336, 106},
			{96, 159, 288,159},
    		}; 
    private int backColor = 0xFF000000;
    private int stage2 = 0;
    private int fadeOut = 0;
    private boolean allowMove = true;
    private static final int BORDER_SIZE;//Height of the black bars at the top and bottom.

	private static int clampScroll(int viewportSize, int position, int objectSize) {
		int center;
		if (position < objectSize - 1) {
			center = 0;
		} else {
			if (position > viewportSize - objectSize) {
				position = viewportSize;
				center = objectSize;
			} else {
				center = objectSize >> 1;
			}
			center = position - center;
		}
		return center;
	}

	private void drawWindowFrame(Graphics graphics, int index) {
	    int windowY = ammo - 33;
		if (stage2 == index + 1) {
		    int windowX = viewport.viewX + 0 + (viewport.visibleWidth - bounceCount >> 1);
            Tools.drawImage(graphics, iconImages.images[0], windowX, windowY, 2);
		} else {
			if (stage2 >= index + 2) {
				int startIdx = firstVisibleSlot- 1;
				if (startIdx < 0) {
					startIdx = 0;
				}
				int endIdx = firstVisibleSlot + columns + 1;
				if (endIdx > bitMasks.length) {
					endIdx = bitMasks.length;
				}
				graphics.setClip(boxX, boxY - 50, clipArea.width, 60);
				for (int i = startIdx; i < endIdx; i++) {
                    Tools.drawImage(graphics, iconImages.images[0], (bounceCount + accY) * i + ability, windowY, 2);
                    int imgIdx = 0;
                    int flip = 0;
					if ((bitMasks[i] & flags) != 0) {
						// Slot is unlocked: pick the icon for its bit.
						switch (bitMasks[i]) {
						case 2:
							imgIdx = 1;
							break;
						case 4:
							imgIdx = 2;
							break;
						case 8:
							imgIdx = 3;
							break;
						case 16:
							imgIdx = 4;
							break;
						case 32:
							imgIdx = 5;
							break;
						case 64:
							imgIdx = 6;
							break;
						case 128:
							imgIdx = 7;
							break;
                        case 256:
                            imgIdx = 8;
                            break;
						case 512:
							imgIdx = 11;
							break;
						case 1024:
							imgIdx = 12;
							break;
						case 2048:
                            imgIdx = 11;
                            flip = 2;
							break;
						case 4096:
                            imgIdx = 12;
                            flip = 2;
							break;
                        case 8192:
                            imgIdx = 13;
                            break;
                        default:break;
						}
					} else {
						imgIdx = 10;
					}
                    Tools.drawImage(graphics, iconImages.images[imgIdx],
                            (bounceCount + accY) * i + ability + 3, windowY + 3, flip);
                    if (i == lastAction) {
						// Corner brackets around the selected slot, pulsing every 3 frames
                        int gapStart = Tools.tick % 3 + 4;
                        int borderWidth = iconImages.images[9].getWidth();
                        // Top-left corner
                        Tools.drawImage(graphics, iconImages.images[9],
                                (bounceCount + accY) * i + ability + -gapStart,
                                windowY + -gapStart, 0);
						// Bottom-left corner
                        Tools.drawImage(graphics, iconImages.images[9],
                                (bounceCount + accY) * i + ability + -gapStart,
                                windowY + bounceCount + (gapStart - borderWidth), 1);
						// Top-right corner
                        Tools.drawImage(graphics, iconImages.images[9],
                                (bounceCount + accY) * i + ability + bounceCount + (gapStart - borderWidth),
                                windowY + -gapStart, 2);
						// Bottom-right corner
                        Tools.drawImage(graphics, iconImages.images[9],
                                (bounceCount + accY) * i + ability + bounceCount + (gapStart - borderWidth),
                                windowY + bounceCount + (gapStart - borderWidth), 3);
                    }
				}
				graphics.setClip(viewport.viewX, viewport.viewY, viewport.visibleWidth, viewport.visibleHeight);
			}
		}
	}

	private void drawTopBar(Graphics graphics, ImageList topBarLayer) {

        int screenWidth = InputState.screenWidth;
        // Tile image 42 across the bar in two rows
        int tileW = topBarLayer.images[42].getWidth();
        int tileH = tileW;
        int barHeight = 32;
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < screenWidth / tileW; x++) {
                Tools.drawImage(graphics, topBarLayer.images[42], 0 + tileW * x,
                        0 + tileH * y, 0);
            }
        }
        // Draw the middle area
        int left = 0 + topBarLayer.images[28].getWidth();
        int right = 0 + screenWidth - topBarLayer.images[31].getWidth();
        for (int j = left; j < right; j++) {
            Tools.drawImage(graphics, topBarLayer.images[30], j, 0,
                    0);
            Tools.drawImage(graphics, topBarLayer.images[29], j, 0 + barHeight - topBarLayer.images[29].getHeight(),
                    0);
        }
        // Draw the end pieces
        Tools.drawImage(graphics, topBarLayer.images[28], 0, 0, 0);
        Tools.drawImage(graphics, topBarLayer.images[31], right, 0, 0);
        // Portrait
        Tools.drawImage(graphics, topBarLayer.images[32], 0 + 10,
                0 + 3, 0);
        int hpLeftWidth = topBarLayer.images[33].getWidth();
        int l = 0 + 69 + hpLeftWidth;
        int hpPercent = 20 * player.stats[0] / 20;
        Tools.drawImage(graphics, topBarLayer.images[33], 0 + 69,
                0 + 4, 0);
        for (int j = 0; j < 40; j++) {
            Tools.drawImage(graphics, topBarLayer.images[34], l + j, 0 + 4, 0);
        }
        for (int j = 0; j < hpPercent; j++) {
            Tools.drawImage(graphics, topBarLayer.images[40], l + j*2,
                    0 + 6, 0);
        }
        Tools.drawImage(graphics, topBarLayer.images[35], l + 40, 0 + 4,
                0);
        int goldStringWidth = topBarLayer.images[39].getWidth();
        l = 0 + screenWidth - goldStringWidth - 8;
        Tools.drawImage(graphics, topBarLayer.images[39], l, 0 + 4,
                0);
        int startX = topBarLayer.images[36].getWidth();
        l = 0 + 68 + startX;
        int manaPercent = 10 * player.stats[18] / baseSize;
        Tools.drawImage(graphics, topBarLayer.images[36], 0 + 68,
                0 + 17, 0);
        startX = topBarLayer.images[37].getWidth();
        for (int j = 0; j < 10; j++) {
            Tools.drawImage(graphics, topBarLayer.images[37], l + startX * j,
                    0 + 18, 0);
        }
        for (int j = 0; j < manaPercent; j++) {
            Tools.drawImage(graphics, topBarLayer.images[41], l + j * 3 + 1,
                    0 + 20, 0);
        }
        Tools.drawImage(graphics, topBarLayer.images[38], l + startX * 10,
                0 + 18, 0);
    }

	private void drawEffects(Graphics graphics) {
        int percent;
		int start;
		int percentage;
		int iStart;
		int iEnd;
		// Each bit of facing marks a part of the top bar to redraw once.
		if (Tools.hasFlag(this.facing, 32)) {
            this.facing = Tools.setFlag(this.facing, false, 32);
			drawTopBar(graphics, this.menuPanel);
		}
		if (Tools.hasFlag(this.facing, 4)) {
            this.facing = Tools.setFlag(this.facing, false, 4);
			percent = player.stats[0];
			start = 20 * this.cursorPos / 20;
            percentage = 20 * percent / 20;
			if (start < 0) {
				start = 0;
			}
			if (percentage < 0) {
				percentage = 0;
			} else if (percentage == 0) {
				percentage = 1;
			}
			iStart = start < percentage ? start : percentage;
			iEnd = start < percentage ? percentage : start;
			for (int j = iStart; j < iEnd; j++) {
                Tools.drawImage(graphics, start < percentage ? effectImages.images[0] : effectImages.images[3],
                        0 + 85 + j*2, 0 + (start < percentage ? 6 : 4),
                        0);
			}
		}
		if (Tools.hasFlag(this.facing, 8)) {
            this.facing = Tools.setFlag(this.facing, false, 8);
			start = 10 * player.stats[18] / baseSize;
			percentage = 0;
			for (int j = 0; j < 10; j++) {
                Tools.drawImage(graphics, effectImages.images[4],
                        0 + 81 + j*3, 0 + 18,
                        0);
			}
			iStart = percentage < start ? percentage : start;
			iEnd = percentage < start ? start : percentage;
			for (int j = iStart; j < iEnd; j++) {
                Tools.drawImage(graphics, percentage < start ? effectImages.images[1] : effectImages.images[4],
                        0 + 81 + j*3 + (percentage < start ? 1 : 0),
                        0 + 18 + (percentage < start ? 2 : 0),
                        0);
			}
			for (int j = start + 1; j < 10; j++) {
                Tools.drawImage(graphics, effectImages.images[4],
                        0 + 81 + j*3, 0 + 18,
                        0);
			}
		}
		if (Tools.hasFlag(this.facing, 16)) {
            this.facing = Tools.setFlag(this.facing, false, 16);
			boolean sound = Tools.hasFlag(this.flags, 32768);
            Tools.drawImage(graphics, sound ? effectImages.images[2] : effectImages.images[5],
                    0 + viewport.visibleWidth - 24 - 8 + (sound ? 9 : 0),
                    0 + 3 + (sound ? 6 : 0),
                    0);
		}
		if (Tools.hasFlag(this.facing, 2)) {
            this.facing = Tools.setFlag(this.facing, false, 2);
			Tools.drawImage(graphics, effectImages.images[6],
                    0 + 10, 0 + 3,
                    0);
			Tools.drawNumber(graphics, fontImages, '0', 1,
					String.valueOf(player.stats[19]),
                    53, 8);
		}
	}

	/**
	 * Advances the scripted intro sequence by one frame; a key press or a tap on the
	 * right half of the top strip jumps to the last step.
	 */
	private void updateStage2() {
        int f = 20;
        int lower = -5;
        int height = 5;
        if (InputState.isKeyPressed(1) || InputState.isPointerPressedIn(0 + (InputState.screenWidth >> 1),
                0, InputState.screenWidth >> 1,
                20)) {
            this.cooldown2 = 13;
		}
        switch (this.cooldown2) {
            case 0:
                setAction(this.player, 33, 0);
                this.player.setPosition(0,
                        viewport.scrollY + (viewport.visibleHeight >> 1) << 8);
                this.player.velX = 2048;
                this.cooldown2 = 1;
                InputState.releaseKey(4);
                // Spawn lanes relative to the current view.
                int w = viewport.visibleWidth / 5;
                int h = viewport.visibleHeight / 4;
                hitRects = new int[][]{
                        {viewport.scrollX + w * 1, viewport.scrollY + h * 1, viewport.scrollX + w * 1 + w * 4, viewport.scrollY + h * 1},
                        {viewport.scrollX + w * 3, viewport.scrollY + h * 2, viewport.scrollX + w * 3 + w * 4, viewport.scrollY + h * 2},
                        {viewport.scrollX + w * 2, viewport.scrollY + h * 3, viewport.scrollX + w * 2 + w * 4, viewport.scrollY + h * 3},};
                break;
            case 1:
                if (this.player.posX >= viewport.scrollX + viewport.visibleWidth / 4 * 3) {
                    this.cooldown2 = 2;
                }
                break;
            case 2:
                this.player.velX -= 256;
                if (this.player.posX <= viewport.scrollX + (viewport.visibleWidth >> 1)) {
                    this.player.velX = 0;
                    this.cooldown2 = 3;
                    setMessage('6');
                }
                break;
            case 3:
                if (!this.active) {
                    this.player.velX = 2048;
                    this.cooldown2 = 4;
                }
                break;
            case 4:
                if (this.player.posX > viewport.scrollX + viewport.visibleWidth + 40) {
                    this.player.velX = -2560;
                    this.cooldown2 = 5;
                }
                break;
            case 5:
                if (this.player.posX < viewport.scrollX + viewport.visibleWidth / 4 * 1) {
                    this.player.velX = 0;
                    this.fadeOut = 50;
                    this.cooldown2 = 6;
                }
                lower = -10;
                height = 0;
                break;
            case 6:
                if (this.fadeOut-- < 0) {
                    this.cooldown2 = 7;
                    setMessage('7');
                }
                lower = -30;
                height = -20;
                f = 5;
                break;
            case 7:
                if (!this.active) {
                    this.fadeOut = 30;
                    this.cooldown2 = 8;
                }
                lower = -30;
                height = -20;
                f = 5;
                break;
            case 8:
                if (this.fadeOut-- < 0) {
                    this.cooldown2 = 9;
                    setMessage('8');
                }
                f = 10;
                lower = -10;
                height = 0;
                break;
            case 9:
                if (!this.active) {
                    this.cooldown2 = 10;
                    this.fadeOut = 80;
                }
                break;
            case 10:
                if (this.fadeOut-- < 0) {
                    setMessage('9');
                    this.cooldown2 = 11;
                } else {
                    Actor2 bolt;
                    if (world.groups[6].length == 0) {
                        // Spawn 1 to 3 at the right end of the current lane.
                        for (int i = 0; i < Tools.random(1, 3); i++) {
                            bolt = world.templates[25].copy();
                            bolt.setPosition(hitRects[this.spawnIndex][2] << 8, Tools.random(
                                    hitRects[this.spawnIndex][3] - 20,
                                    hitRects[this.spawnIndex][3] + 20) << 8);
                            bolt.visible = true;
                            bolt.velX = -2048;
                            turnAround(bolt, -1);
                            bolt.lane = this.spawnIndex;
                            bolt.life = (short) ((viewport.visibleWidth / 5 * 4) / 8);
                            this.player.life = bolt.life;
                            bolt.mode = 2;
                            bolt.stats[5] = 20;
                            world.add(6, bolt);
                        }
                        this.spawnIndex++;
                        if (this.spawnIndex >= hitRects.length) {
                            this.spawnIndex = (byte)0;
                        }
                    } else {
                        bolt = world.groups[6][0];
                        if (bolt.life >= this.player.life / 3) {
                            // Move the player toward the start of the lane.
                            int x = hitRects[this.spawnIndex][0] << 8;
                            int y = hitRects[this.spawnIndex][1] << 8;
                            int distance = distance(this.player.fixedX, this.player.fixedY, x, y);
                            int r = Tools.clamp(distance / 3, 1024, 2048);
                            if (r < distance) {
                                int stepX = x - this.player.fixedX;
                                int stepY = y - this.player.fixedY;
                                this.player.moveBy(
                                        stepX * r / distance,
                                        stepY * r / distance);
                            }
                        }
                    }
                }
                break;
            case 11:
                if (!this.active) {
                    this.player.velX = 1536;
                    this.player.velY = 512;
                    this.cooldown2 = 12;
                } else {
                    Actor2 bolt;
                    if (world.groups[6].length == 0) {
                        for (int i = 0; i < Tools.random(1, 3); i++) {
                            bolt = world.templates[25].copy();
                            bolt.setPosition(hitRects[this.spawnIndex][2] << 8, Tools.random(
                                    hitRects[this.spawnIndex][3] - 20,
                                    hitRects[this.spawnIndex][3] + 20) << 8);
                            bolt.visible = true;
                            bolt.velX = -2048;
                            turnAround(bolt, -1);
                            bolt.lane = this.spawnIndex;
                            bolt.life = (short) ((viewport.visibleWidth / 5 * 4) / 8);
                            this.player.life = bolt.life;
                            bolt.mode = 2;
                            bolt.stats[5] = 20;
                            world.add(6, bolt);
                        }
                        this.spawnIndex++;
                        if (this.spawnIndex >= hitRects.length) {
                            this.spawnIndex = (byte)0;
                        }
                    } else {
                        bolt = world.groups[6][0];
                        if (bolt.life >= this.player.life / 3) {
                            int x = hitRects[this.spawnIndex][0] << 8;
                            int y = hitRects[this.spawnIndex][1] << 8;
                            int distance = distance(this.player.fixedX, this.player.fixedY, x, y);
                            int r = Tools.clamp(distance / 3, 1024, 2048);
                            if (r < distance) {
                                int stepX = x - this.player.fixedX;
                                int stepY = y - this.player.fixedY;
                                this.player.moveBy(
                                        stepX * r / distance,
                                        stepY * r / distance);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (this.player.posY > 130) {
                    this.cooldown2 = 13;
                }
                break;
            case 13:
                {
                    boolean loadFailed = false;
                    InputState.clearKeys(0);
                    if (InputState.findRecord(0, 3) >= 0) {
                        this.pendingTaskType = (byte)0;
                    } else {
                        loadFailed = true;
                    }
                    if (loadFailed) {
                        int group = 6;
                        for (int n = world.groups[group].length - 1; n >= 0; n--) {
                            world.remove(group, n);
                        }
                        clearEffects();
                        this.finished = false;
                        this.stage2 = 0;
                        this.cursorPos = this.player.stats[0];
                        this.facing = -1;
                        viewport.setSize(InputState.screenWidth, InputState.screenHeight - 32);
                        viewport.drawFrame = true;
                        this.stage = 0;
                        this.direction = (byte)0;
                        loadLevel(false);
                    }
                    return;
                }
            default:
                break;
        }
        int flag = 1 << this.cooldown2;
        // Keep the player's animation inside the frame range for the current step.
        if ((flag & 3592) != 0) {
            if (this.player.frame < 2
                    || this.player.frame > 9) {
                this.player.setAnimation(this.player.animation, 2);
            }
            this.player.setFrameRange(2, 9);
		} else if ((flag & 4288) != 0) {
			if (this.player.frame < 10
                    || this.player.frame > 12) {
                this.player.setAnimation(this.player.animation, 10);
            }
            this.player.setFrameRange(10, 12);
		} else if ((flag & 310) != 0) {
			if (this.player.frame < 0
                    || this.player.frame > 1) {
                this.player.setAnimation(this.player.animation, 0);
            }
            this.player.setFrameRange(0, 1);
		}
		if ((flag & 1) == 0) {
            this.player.update();
            viewport.follow(0, 0, 99, 99);
            if (Tools.tick % f == 0) {
				for (int j = 0; j < 30; j++) {
                    addEffect(new int[]{5, 100,
									Tools.random(viewport.visibleWidth,
                                            viewport.visibleWidth << 1),
                                    Tools.random(viewport.scrollY,
                                            viewport.scrollY + viewport.visibleHeight),
                                    Tools.random(-10 + lower, -10 + height),
                            0});
				}
			}
		}
	}

	public final void paint(Graphics g) {
        if (this.level != null) {
            InputState.clearScreen(g, 0xff000000);
            this.level.paint(g);
            return;
        }
		if (InputState.menuOpen) {
			if (this.stage2 > 0) {
				if (!allowMove) {
                    this.world.paint(g);
				}
                drawLayer(g, 0);
				drawArrows(g, 4);
                drawWindowFrame(g, 6);
                drawTextStage(g, 8, 17);
			}
			if (this.stage2 > 12) {
                InputState.drawSoftKeys(g, true, true, 6);
				if (readTable(4) == 0) {
				    Tools.drawText(g,
						    new StringBuffer().append("\u5de6").append(
										"\u952e\u8d2d\u4e70\u5168\u90e8\u82af\u7247").toString(),
						    -1, 0xff222222, 0, InputState.screenHeight - 30, InputState.screenWidth, 30,
						    0, 3);
				}
			}
            drawEffects(g);
        } else {
    		if (this.viewport == null) {
    			return;
    		}
    		this.flashDrawn = false;
            switch (InputState.state) {
    		case 1:
                Tools.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.visibleWidth,
                        this.viewport.visibleHeight, 0xff111111);
                if (this.stage2 > 1) {
                    drawTextStage(g, 2, 3);
    			}
                Tools.fillRect(g, 0, 0, InputState.screenWidth, 32, 0xff000000);
                Tools.fillRect(g, 0, 0 + InputState.screenHeight - 32, InputState.screenWidth, 32, 0xff000000);
    			Tools.drawText(g,
                        this.messages[2], 0xffff0000,
                        0xff00ffff,
                        0,
                        0, InputState.screenWidth, InputState.screenHeight, 170, 24);
    			break;
    		case 2:
            case 3:
            case 4:
                if (!this.viewport.drawFrame) {
                    Tools.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.viewWidth,
                            this.viewport.viewHeight, this.backColor);
    			}
                this.world.paint(g);
    			if (!this.hidden) {
                    g.setClip(this.viewport.screenX, this.viewport.screenY,
                            this.viewport.visibleWidth,
                            this.viewport.visibleHeight);
    				drawSprites(g);
                    InputState.paintEffects(g);
    			}
                if (InputState.state == 3) {
    				int sbt = 0;
    				int i = 0;
    				if (this.stage2 == 2) {
    					i = 1;
    					sbt = 1;
                    } else if (this.stage2 == 3) {
    					i = 1;
    					sbt = 2;
                    } else if (this.stage2 == 4) {
    					i = 1;
    					sbt = 3;
                    } else if (this.stage2 < 5) {
                    } else {
    					sbt = 4;
    					i = 2;
    				}
                    if (this.stage2 < 2) {
                    } else {
                        drawAnchoredPanel(g, i, sbt, this.viewport.viewX
                                + (this.viewport.visibleWidth >> 1), this.viewport.viewY
                                + this.viewport.visibleHeight / 3, 3, false);
                    }
    				if (this.stage2 >= 4) {
    					// Draw the stage number.
                        Tools.drawNumberInBox(g, this.fontImages, '0', 1,
                                String.valueOf(new StringBuffer().append(
                                    this.stage <= 4 ? 1 : 2).append(":").append(
                                        (this.stage <= 4 ? this.stage : this.stage - 5) + 1)
                                        .toString()),
                                this.viewport.viewX, this.viewport.viewY
                                + this.viewport.visibleHeight / 3 - 8, this.viewport.visibleWidth,
                                16, 3);
    				}
    			}
                if (InputState.state != 3) {
                    InputState.drawSoftKeys(g, true, true, 6);
                }
    			break;

    		case 5:
                if (this.stage2 > 0) {
                    drawLayer(g, 0);
    			}
    			break;
    		case 7:
    			// Stage selection screen
                Tools.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.visibleWidth,
                        this.viewport.visibleHeight, 0xff000000);
                Tools.drawText(g,
                        String.valueOf("\u5f20\u4e09\u4e13\u7528\u9009\u5173\u9875\u9762:"), 0xffffffff,
                        0xff222222, 0, 0,
                        InputState.screenWidth, InputState.screenHeight - 40, 495, 3);
    			// Selected level.
                Tools.drawText(g,
                        String.valueOf(new StringBuffer().append("< ").append(
                                this.menuSelection).append(" >").toString()),
                        0xffffffff, 0xff222222,
                        0, 0, InputState.screenWidth,
                        InputState.screenHeight, 495, 3);
    			break;
    		case 10:
    		case 8:
                Tools.fillRect(g, 0, 0, InputState.screenWidth, InputState.screenHeight, 0xff38607a);
                Tools.drawBorder(g, 1, 1, InputState.screenWidth - 2, InputState.screenHeight - 2, 1, 0xffffffff);
                InputState.drawSoftKeys(g, true, true,
                        6);
    			break;
    		default:
    			break;
    		}
    		if (this.hidden) {
                drawEffects2(g);
    		}
            if (this.countingDown) {
                paintTimerMeter(g);
    		}
            if (this.dialogOpen) {
                paintChase(g);
    		}
            if (this.dirty) {
                paintIntro(g);
    		}
            if (this.frozen) {
                paintScene(g);
    		}
            if (this.finished
                    && !this.flashDrawn) {
    			// Black bars with the story text.
                Tools.fillRect(g, 0, 0, InputState.screenWidth, BORDER_SIZE,
                        0xff000000);
                Tools.fillRect(g, 0, 0 + InputState.screenHeight - BORDER_SIZE,
                        InputState.screenWidth, BORDER_SIZE, 0xff000000);
    			Tools.drawText(g,
                        this.active ? "" : this.messages[2], 0xffff0000,
                        0xff00ffff,
                        0,
                        0, InputState.screenWidth, InputState.screenHeight, 170, 24);
    		}
    		if (this.active) {
    			drawArrowStage(g, 1, 100);
    		}

            if (((1 << InputState.state) & 6) == 0
                    && !this.finished
                    && !this.frozen
                    && !this.dirty
                    && !this.dialogOpen) {
                drawEffects(g);
    		}
        }
        if (InputState.overlay != null) {
            InputState.paintOverlay(g);
		}
	}
}

public final class GameScreen implements Actor
{
	private Level mapState;

	private byte pendingTaskType = -1;
	private int pendingTaskArg;
	private Actor2 player;
	public int frameCount = 0;
	public int frameCount2 = 0;
	public TileMap world;

	public String[] messages = new String[0];
	private int[][][] actionTable;
	private int[] stepCosts;
	private int[] hitCosts;
	private int[][] attackTable;
	private int[][] offsets;
	private int flags = 0;
	public byte baseSize = 10;
	public byte facing2 = 1;
	public byte speed = 5;
	public byte maxSpeed = 10;
	private int[][] effects;
	private byte[][][] clipRegions;
	public static int[][][] pathPoints = new int[10][0][2];
	public static int[][] boards;
	private byte minX;
	private byte minY;
	private byte maxX;
	private byte maxY;
	private int stage = 0;
	private int menuSelection = 0;
	public ImageList menuPanel;
	private int[][] matrix = new int[0][3];
	private int counter = 0;
	private int[] startPos;
	private int[]savedValues;
	public boolean goalReached = false;
	private int lastTileX = 0;
	private int lastTileY = 0;
	public TileCamera viewport;
	private int tileX;
	private int tileY;
	private ImageList effectImages;
	private ImageList rightPanel;
	private ImageList fontImages;
	private ClipRegion clipArea;

	private String[] labels = new String[0];
	private String[] hints = new String[0];

	private int blockedFlag = 0;

	private int scrollMax = 0;
	private char pendingChar;
	private String message = "";
	private char lastChar;
	private char currentChar;
	private String caption;

	public boolean active = false;
	public boolean hidden = false;
	public boolean countingDown = false;

	public boolean dialogOpen = false;

	public boolean dirty = false;
	public boolean frozen = false;
	public boolean finished = false;
	private boolean flashDrawn = false;

	private String[] entries;
	public byte direction;
	private int bestStage = 0;
	private int bonus = 0;
	private int combo = 0;

	private int choiceIndex = 0;
	private int cooldown = 6;
	private byte[][] actionFlags;
	private byte[][] doorMasks;
	private static final int VIEW_OFFSET = -MathUtil.scale(3, 600);
	private boolean chasing = false;
	public byte baseSpeed = 4;
	public byte currentPose = baseSpeed;
	private int achievements = 0;
	private int stageCount = 10;

	private boolean introShown = false;
	private ImageList hudPanel;
	private ImageList itemPanel;
	private ImageList bossPanel;
	private ImageList frameImages;
	public int bonus2 = 0;
	public int ammo = 0;
	public int boxX = 0;
	public int boxY = 0;
	private ImageList arrowImages;
	public int bulletCount = 0;
	public int ability = 0;
	public boolean alerted = false;
	public int blinkTick = 0;
	private int[] bitMasks;
	private int spawnX;
	private int lastAction;
	private int firstVisibleSlot;
	public int columns = 0;
	public int bounceCount = 0;
	public int accX = 0;
	public int accY = 0;
	private ImageList iconImages;
	public int facing;
	private int cursorPos;
	private int cooldown2 = 0;
	private byte spawnIndex = 0;
	private int[][] hitRects = new int[][]
		{
			{ 48, 53, 240, 53 },
			{ 144, 106, 336, 106 },
			{ 96, 159, 288, 159 }
		};
	private int backColor = -16777216;

	private int stage2 = 0;
	private int fadeOut = 0;
	private boolean allowMove = true;
	private int borderHeight = 8;
	private static final int BORDER_SIZE = 48;
	private int shakeOffset = 0;
	public static byte[] directionOrder;
	public static byte[][][] pentagonShapes;
	private static int animFrame;
	private static int animTick;
	private static int[][] particles;
	private static int[] flashColors;
	private ClipRegion popupClip;
	private boolean ready;

	static
	{
		directionOrder = new byte[] { 0, 1, 2, 3, 4, 0, 2, 4, 1, 3 };
		pentagonShapes = new byte[][][]
			{
				{ { -10, 0 }, { -3, 9 }, { 8, 6 }, { 8, -6 }, { -3, -9 } },
				{ { -8, 0 }, { -2, 8 }, { 6, 5 }, { 6, -5 }, { -2, -7 } },
				{ { -5, 0 }, { -1, 5 }, { 4, 3 }, { 4, -3 }, { -1, -5 } },
				{ { -2, 0 }, { -1, 2 }, { 2, 1 }, { 2, -1 }, { -1, -2 } }
			};
		particles = new int[0][];
		flashColors = new int[] { -1, -473040, -491520, -60928 };
		(new short[1][][])[0] = new short[][] { { 5, 0, 5, 10, 15, 20 }, new short[0] };
	}

	public GameScreen()
	{
		int[] dir = new int[] { -3, -4, 3, -4, 3, 0, 0, 4, -4, 0 };

		ready = false;
		InputState.setEnabled(false);
		world = new TileMap();

		loadLevel(true);

		GameUtil.openPak("/playing.pak");
		menuPanel = new ImageList();
		for (int i = 0; i < GameUtil.files.length - 1; i++)
		{
			menuPanel.addImage(GameUtil.loadImage(i));
		}
		messages = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 1), '\n');
		GameUtil.closePak();

		effectImages = new ImageList();
		effectImages.addImage(menuPanel.images[40]);
		effectImages.addImage(menuPanel.images[41]);
		effectImages.addImage(menuPanel.images[43]);
		effectImages.addImage(menuPanel.images[34]);
		effectImages.addImage(menuPanel.images[37]);
		effectImages.addImage(menuPanel.images[39]);
		effectImages.addImage(menuPanel.images[32]);

		fontImages = new ImageList();
		rightPanel = new ImageList();
		for (int i = 0; i <= 13; i++)
		{
			fontImages.addImage(menuPanel.images[i + 0]);
			rightPanel.addImage(menuPanel.images[i + 13]);
		}

		stage2 = 0;
		int actorCount = alerted ? 4 : bestStage == 0 ? 1 : 3;
		if (actorCount == 1 || actorCount == 2)
		{
			viewport.setPosition(0, 0 + BORDER_SIZE);
			viewport.setSize(InputState.width, InputState.height
				- (BORDER_SIZE << 1));
			viewport.fullScreen = false;
		}
		InputState.setMode(actorCount);
	}

	public final void checkState()
	{
		if (InputState.state == 3 * 17)
		{
			InputState.setEnabled(true);
		}
	}

	private void initTables()
	{
		bitMasks = new int[13];
		for (int i = 0; i < bitMasks.length; i++)
		{
			bitMasks[i] = (1 << (i + 1));
		}
		clipRegions = new byte[][][]
			{
				{
					{ 0, 40, 1 },
					{ 94, 99, 15 },
					{ 0, 29, 9 },
					{ 30, 59, 12 },
					{ 60, 69, 13 },
					{ 70, 79, 10 },
					{ 80, 86, 14 },
					{ 87, 93, 11 }
				},
			};
		facing2 = (byte)(baseSize / 10);
		speed = (byte)(baseSize >> 1);
		maxSpeed = baseSize;
		effects = new int[][]
			{
				{ 0, 0x80000 | 2 },
				{ 1, 0x80000 | 4 },
				{ 2, 0x80000 | 8 },
				{ 3, 0x80000 | 16 },
				{ 4, 0x80000 | 32 },
				{ 5, 0x80000 | 64 },
				{ 6, 0x80000 | 128 },
				{ 7, 0x80000 | 256 },
				{ 8, 0x80000 | 0x8000 },
				{ 9, 0x10000 | 2 },
				{ 10, 0x10000 | 10 },
				{ 11, 0x10000 | 20 },
				{ 12, 0x20000 | facing2 },
				{ 13, 0x20000 | speed },
				{ 14, 0x20000 | maxSpeed },
				{ 15, 0x40000 | 1 },
				{ 20, 0x100000 | 0x200 },
				{ 21, 0x100000 | 0x400 },
				{ 22, 0x100000 | 0x800 },
				{ 23, 0x100000 | 0x1000 },
				{ 24, 0x100000 | 0x2000 },
				{ 25, 0x100000 | 0x4000 }
			};
		boards = new int[][]
			{
				{ 2, 512 },
				{ 4, 1024 },
				{ 8, 2048 },
				{ 16, 4096 },
				null,
				{ 32, 8192 },
				{ 64 },
				{ 128 },
				{ 256 },
				null
			};
		stepCosts = new int[] { 1, 2, 3, 2, 2, 3, 10, 5, 2, 5, 5, 10 };
		hitCosts = new int[] { 1, 3, 2, 3, 5, 1, 10, 10, 10, 3, 5 };
		attackTable = new int[][]
			{
				{ 0, 0, 2, 0, (10), 2, 1, 2 },
				{ 0, 0, 1, 1, (20), 1, 1, 2 }
			};
		offsets = new int[][]
			{
				{ 1 + 8, 1 + 0, 1 + 7, 1 + 2, 1 + 4, 1 + 4, 1 + 7, 1 + 9,
					1 + 14, 1 + 2, 1 + 2, 1 + 7 },
				{ 2 * 9, 2 * 0 + 1, 2 * 4 + 1, 2 * 2 + 1, 2 * 15, 2 * 10, 2 * 15, 2 * 12 + 1, 2 * 12 + 1, 2 * 7 + 1,
					2 * 7 + 1, 2 * 5 }
			};
		actionFlags = new byte[][]
			{
				{ 3, 5 },
				{ 7 },
				{ 3, 3 },
				{ 2, 3 },
				{ 2, 2 },
				{ 3, 1 },
				{ 3, 2 },
				{ 7, 7, 7, 7 }
			};
		doorMasks = new byte[][]
			{
				{ 0, 0, 10, 0, 25, 0, 45, 0, 47, 0 },
				{ 0, 0 },
				{ 0, 0 },
				{ 0, 0, 20, 20, 35, 35, 40, 40 },
				{ 0, 0, 20, -20, 35, -35, 50, -50 },
				{ 0, 0, 20, -20, 35, -35, 50, -50 },
				{ 0, 0, 20, 20, 35, 35, 40, 40 }
			};
		// indexed by actor type
		actionTable = new int[][][]
			{
				null,
				null,

				/* 2 */{
					{ 0, 3, 512, -1, -1, 31 },
					{ 1, 0, 0, -1, -1, 31 },
					{ 23, 0, 0, 0, 10, -1 },
					{ 2, 2, 0, 0, 2, -1 },
					{ 3, 1, -1, -1, -1, -1 },
					{ 4, 2, -1, -1, 31, -1 },
					{ 5, 4, 512, -1, 2, -1 },
					{ 6, 5, -1, -1, -1, -1 },
					{ 7, 7, -1, -1, -1, -1 },
					{ 8, 6, -1, -1, -1, -1 },
					{ 9, 7, -1, -1, -1, -1 },
					{ 10, 6, 0, 0, -1, -1 },
					{ 11, 6, 4352, 7680, -1, -1 },
					{ 12, 7, -2048, -2048, 20, -1 },
					{ 13, 8, -1, -1, 30, -1 },
					{ 14, 9, 0, -256, 30, -1 },
					{ 15, 10, -1, -1, 30, -1 },
					{ 27, 7, 0, 0, 0, -1 },
					{ 28, 7, 5120, -1024, -1, -1 },
					{ 29, 1, 3072, 0, -1, -1 },
					{ 32, 1, -1, -1, 10, -1 } },

				null,
				null,
				null,
				null,

				/* 7 */{
					{ 0, 0, 0, -1, -1, 10 },
					{ 1, 0, 0, -1, -1, 31 },
					{ 23, 0, -1, -1, 10, -1 },
					{ 2, 2, -1, -1, 0, -1 },
					{ 16, 5, -1, -1, 40, -1 },
					{ 4, 4, -1, -1, -1, 10 },
					{ 14, 1, 0, 0, 30, -1 },
					{ 17, 1, 0, 0, 30, -1 },
					{ 18, 3, -1, -1, 5, -1 },
					{ 27, 4, 0, 0, 0, -1 },
					{ 3, 4, -1, -1, 3, -1 },
					{ 32, 4, -1, -1, 10, -1 } },

				null,

				/* 9 */{
					{ 19, 0, 512, -1536, -1, -1 },
					{ 20, 1, 512, 0, -1, -1 },
					{ 21, 2, 0, 0, -1, -1 },
					{ 1, 2, 0, -1, 20, -1 },
					{ 9, 3, -1, -1, -1, -1 },
					{ 6, 3, -1, -1, -1, -1 },
					{ 7, 3, -1, -1, -1, -1 },
					{ 8, 4, -1, -1, -1, -1 },
					{ 11, 4, 4352, 7680, -1, -1 },
					{ 12, 3, -2048, -2048, 20, -1 },
					{ 27, 3, 0, 0, 0, -1 },
					{ 28, 3, 5120, 0, -1, -1 },
					{ 3, 2, -1, -1, 3, -1 },
					{ 32, 1, -1, -1, 10, -1 },
					{ 10, 4, 0, 0, -1, -1 } },

				/* 10 */{
					{ 22, 0, 512, -1, 0, 31 },
					{ 1, 0, 0, -1, 0, 31 },
					{ 4, 0, 0, -1, 0, 31 },
					{ 23, 1, 0, 0, 0, 0 },
					{ 2, 5, 0, 0, 0, 0 },
					{ 24, 2, 0, 0, 0, 0 },
					{ 14, 3, 0, 0, 30, -1 },
					{ 17, 0, 0, 0, 30, -1 },
					{ 9, 3, -1, -1, -1, -1 },
					{ 6, 3, -1, -1, -1, -1 },
					{ 7, 3, -1, -1, -1, -1 },
					{ 8, 3, -1, -1, -1, -1 },
					{ 11, 3, 4352, 7680, -1, -1 },
					{ 12, 3, -2048, -2048, 20, -1 },
					{ 15, 3, -1, -1, 30, -1 },
					{ 10, 3, 0, 0, -1, -1 },
					{ 28, 3, 5120, 0, -1, -1 },
					{ 27, 5, 0, 0, 0, -1 },
					{ 3, 5, -1, -1, 3, -1 },
					{ 32, 5, -1, -1, 10, -1 } },

				/* 11 */{
					{ 22, 0, 512, -1, 0, 31 },
					{ 1, 0, 0, -1, 0, 31 },
					{ 4, 0, 0, -1, 0, 31 },
					{ 23, 1, 0, 0, 0, 0 },
					{ 2, 2, 0, 0, 0, 0 },
					{ 9, 4, -1, -1, -1, -1 },
					{ 6, 4, -1, -1, -1, -1 },
					{ 7, 4, -1, -1, -1, -1 },
					{ 8, 4, -1, -1, -1, -1 },
					{ 11, 4, 4352, 7680, -1, -1 },
					{ 12, 4, -2048, -2048, 20, -1 },
					{ 10, 4, 0, 0, -1, -1 },
					{ 25, 5, 512, -1, -1, -1 },
					{ 27, 4, 0, 0, 0, -1 },
					{ 28, 4, 5120, 0, -1, -1 },
					{ 30, 6, 0, 0, 10, -1 },
					{ 31, 7, 512, 512, 0, 18 },
					{ 3, 6, -1, -1, 3, -1 },
					{ 32, 6, -1, -1, 10, -1 } },

				/* 12 */{
					{ 0, 0, 1280, -1, -1, 31 },
					{ 1, 3, 0, -1, -1, 31 },
					{ 26, 4, 1280, -1, -1, 31 },
					{ 23, 1, 0, 0, 0, 0 },
					{ 27, 3, 0, 0, 0, -1 },
					{ 9, 1, -1, -1, -1, -1 },
					{ 6, 1, -1, -1, -1, -1 },
					{ 7, 1, -1, -1, -1, -1 },
					{ 8, 1, -1, -1, -1, -1 },
					{ 11, 1, 4352, 7680, -1, -1 },
					{ 12, 1, -2048, -2048, 20, -1 },
					{ 10, 1, 0, 0, -1, -1 },
					{ 28, 1, 5120, 0, -1, -1 } },

				null,

				null,

				/* 15 */{
					{ 2, 1, 0, 0, 0, -1 },
					{ 14, 0, 0, 0, 30, -1 },
					{ 17, 0, 0, 0, 10, -1 },
					{ 23, 0, 0, 0, 20, -1 },
					{ 27, 0, 0, 0, 0, -1 },
					{ 3, 0, -1, -1, 3, -1 } },

				/* 16 */{
					{ 0, 0, 0, -1, -1, 31 },
					{ 1, 0, 0, -1, -1, 7 },
					{ 2, 3, -1, -1, -1, -1 },
					{ 4, 0, -1, -1, -1, 31 },
					{ 14, 2, 0, 0, 0, -1 },
					{ 18, 1, -1, -1, 5, -1 },
					{ 27, 2, 0, 0, 0, -1 },
					{ 3, 0, -1, -1, 3, -1 } },

				null,

				/* 18 */{
					{ 22, 0, 512, -1, 0, 30 },
					{ 3, 2, -1, -1, -1, -1 },
					{ 4, 0, 512, -1, 0, 60 },
					{ 23, 1, -1, -1, 10, -1 },
					{ 2, 1, 0, 0, 2, 0 },
					{ 9, 3, -1, -1, -1, -1 },
					{ 27, 2, 0, 0, 0, -1 },
					{ 6, 3, -1, -1, -1, -1 },
					{ 7, 3, -1, -1, -1, -1 },
					{ 8, 3, -1, -1, -1, -1 },
					{ 11, 3, 4352, 7680, -1, -1 },
					{ 12, 3, -2048, -2048, 20, -1 },
					{ 28, 3, 5120, 0, -1, -1 },
					{ 32, 2, -1, -1, 10, -1 },
					{ 10, 3, 0, 0, -1, -1 } },

				/* 19 */{
					{ 23, 0, 0, 0, 0, 0 },
					{ 26, 0, 1280, -1, -1, 31 },
					{ 27, 0, 0, 0, 0, -1 },
					{ 9, 0, -1, -1, -1, -1 },
					{ 6, 0, -1, -1, -1, -1 },
					{ 7, 0, -1, -1, -1, -1 },
					{ 8, 0, -1, -1, -1, -1 },
					{ 11, 0, 4352, 7680, -1, -1 },
					{ 28, 0, 5120, 0, -1, -1 },
					{ 3, 0, -1, -1, 3, -1 },
					{ 10, 1, 0, 0, -1, -1 } },

				null,

				null,

				null,

				/* 23 */{
					{ 0, 0, 0, -1, 100, -1 },
					{ 23, 1, 0, 0, 0, 0 },
					{ 2, 2, 0, 0, 0, 0 },
					{ 24, 3, 0, 0, 0, 0 },
					{ 14, 0, 0, 0, 30, -1 },
					{ 3, 0, -1, -1, -1, -1 },
					{ 27, 1, 0, 0, 0, -1 },
					{ 17, 0, 0, 0, 10, -1 },
					{ 32, 0, -1, -1, 10, -1 } },

				null,

				null,

				null,

				null,

				/* 28 */{
					{ 0, 1, 0, -1, 30, -1 },
					{ 23, 2, 0, 0, 10, 0 },
					{ 2, 1, 0, 0, 0, 0 },
					{ 14, 0, 0, 0, 30, -1 },
					{ 3, 0, -1, -1, -1, -1 },
					{ 27, 0, 0, 0, 0, -1 },
					{ 17, 0, 0, 0, 10, -1 } },

				null };
	}

	private void initPlayer(Actor2 actor)
	{
		actor.alive = true;
		setAction(actor, 0, 0);

		loadActor(actor);

		new StringBuffer().append("\u751f\u547d=").append(actor.params[0]).toString();
		actor.setAnchor(actor.params[22], actor.params[23]);
		cursorPos = actor.params[0];
		facing = -1;
		actor.children = new Actor2[5];

	}

	private void setLaneOffset(Actor2 actor, int action, int arg)
	{
		actor.params[8] = arg >= (stageCount >> 1) ? 1 : 0;
		actor.params[1] = actor.params[0] = offsets[actor.params[8]][action];
	}

	private void initActor(Actor2 actor, int dir)
	{
		// types 20 to 23 keep their own facing
		if (((1L << actor.type) & 0x0F00000) == 0)
		{
			actor.facing = 2;
			if (dir == 3)
			{
				actor.setFlip(2);
			}
		}
		switch (actor.type)
		{
			case 0:
			{
				
				initPlayer(actor);

			}
				return;

			case 1:
				actor.children = new Actor2[5];
				actor.params[0] = 0;
				actor.params[1] = 0;
				actor.params[2] = 0;
				return;

			case 2:
				actor.children = new Actor2[5];

				setLaneOffset(actor, 0, stage);

				actor.params[5] = 10;
				actor.params[9] = -1;
				actor.params[18] = 100;

				actor.params[19] = actor.x;
				applyStateTable(actor, 0);
				actor.speedX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.speedX);
				return;

			case 9:
				actor.children = new Actor2[5];
				actor.state = 19;
				if (actor.state == 19)
				{
					actor.speedX = (actor.facing == 2 ? (int) 1 : (int) -1) * Math.abs(actor.speedX);
				}

				setLaneOffset(actor, 11, stage);

				actor.params[5] = 10;
				actor.params[9] = -1;
				actor.params[18] = 100;

				actor.params[19] = actor.x;
				return;

			case 7:

				actor.children = new Actor2[5];

				setLaneOffset(actor, 6, stage);
				actor.params[9] = -1;
				actor.params[5] = 20;
				actor.params[18] = 100;
				return;

			case 10:
			{
				actor.children = new Actor2[5];

				setLaneOffset(actor, 5, stage);
				actor.params[5] = 20;
				actor.params[13] = actor.fixedX;
				actor.params[14] = actor.fixedY;
				actor.params[15] = 20;
				actor.params[16] = 10;
				actor.params[9] = -1;

				applyStateTable(actor, 22);
				actor.params[18] = 100;

				actor.params[19] = actor.x;
			}
				return;

			case 11:
			{
				actor.children = new Actor2[5];

				setLaneOffset(actor, 2, stage);

				actor.params[5] = 5;
				actor.params[13] = actor.fixedX;
				actor.params[14] = actor.fixedY;
				actor.params[15] = 20;
				actor.params[16] = 10;
				actor.params[9] = -1;

				applyStateTable(actor, 22);
				actor.params[18] = 100;

				actor.params[19] = actor.x;
			}
				return;

			case 15:
				actor.children = new Actor2[5];

				setLaneOffset(actor, 3, stage);
				actor.params[5] = 30;
				actor.params[9] = -1;
				applyStateTable(actor, 2);
				actor.params[18] = 100;
				return;

			case 18:
				actor.children = new Actor2[5];

				setLaneOffset(actor, 9, stage);
				actor.params[5] = 5;
				actor.params[9] = -1;
				applyStateTable(actor, 10);
				actor.params[18] = 100;
				actor.params[19] = actor.x;
				return;

			case 19:
				actor.children = new Actor2[5];
				setLaneOffset(actor, 10, stage);
				actor.params[5] = 10;
				actor.params[9] = -1;
				applyStateTable(actor, 26);
				actor.params[18] = 100;
				return;

			case 12:
				actor.children = new Actor2[5];

				setLaneOffset(actor, 1, stage);
				actor.params[5] = 10;
				actor.params[9] = -1;
				actor.params[18] = 100;

				actor.params[19] = actor.x;
				applyStateTable(actor, 0);
				return;

			case 17:
			{
				actor.setDirection(toDirection(actor.subtype));
				actor.params[1] = actor.fixedY - 1280;
				actor.params[2] = 50;
				actor.params[3] = 1;
			}
				return;

			case 22:
				actor.children = new Actor2[0];
				actor.params[2] = actor.x;
				actor.params[3] = actor.y;
				actor.params[4] = 0x64;
				switch (dir)
				{
					case 0:
						actor.speedX = (int) 0;
						actor.speedY = (int) 512;
						break;

					case 1:
						actor.speedX = (int) 512;
						actor.speedY = (int) 0;
						break;

					case 2:
						actor.speedX = (int) 0;
						actor.speedY = (int) -512;
						break;

					case 3:
						actor.speedX = (int) -512;
						actor.speedY = (int) 0;
						break;
				}
				return;

			case 21:

				switch (actor.subtype)
				{
					case 0:
						actor.setAnimation(0, 0);
						break;

					case 1:
						actor.setAnimation(1, 0);
						break;

					case 2:
						actor.setAnimation(2, 0);
						break;

					case 3:
						actor.setAnimation(3, 0);
						break;

					case 4:
						actor.setAnimation(4, 0);
						break;

					case 5:
						actor.setAnimation(5, 0);
						break;
				}
				return;

			case 20:

				if (stage < bestStage || stage == bestStage && ((actor.subtype & 2) != 0 || combo == 1))
				{
					actor.subtype |= 1;
				}
				if ((actor.subtype & 1) != 0)
				{
					actor.setAnimation(2, 0);
					actor.state = 3;
				}
				else
				{
					actor.setAnimation(0, 0);

					actor.state = 0;
				}
				return;

			case 16:
				actor.children = new Actor2[5];
				setLaneOffset(actor, 4, stage);
				actor.params[5] = 20;
				actor.params[9] = -1;
				applyStateTable(actor, 2);
				actor.params[18] = 100;
				return;

			case 23:
				actor.children = new Actor2[5];
				actor.params[0] = actor.params[1] = 10;
				actor.params[5] = 20;
				actor.params[9] = -1;
				applyStateTable(actor, 0);
				actor.params[18] = 100;
				return;

			case 30:
				actor.setAnimation(actor.subtype, frameCount % actor.animations[actor.subtype].length);
				return;
			
			case 28:
				actor.children = new Actor2[5];
				actor.params[0] = actor.params[1] = 10;
				actor.params[5] = 20;
				actor.params[9] = -1;
				applyStateTable(actor, 0);
				actor.params[18] = 100;
				return;

			case 33:
				switch (actor.subtype)
				{
					case 4:
						actor.setAnimation(1, 0);
						break;

					case 6:
						actor.setAnimation(2, 0);
						break;

					case 7:
						actor.setAnimation(2, 0);
						break;

					case 8:
						actor.setAnimation(2, 0);
						break;
				}
				return;

			case 32:
			default:
				return;
		}
	}
}

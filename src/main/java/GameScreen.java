import javax.microedition.lcdui.Graphics;

/**
 * The playing screen: owns the level, its sprites, the HUD and every cutscene. update() advances
 * one frame of logic and paint() draws it. Positions and velocities are in fixed units of pixels
 * << 8, so 256 is one pixel and gravity adds 448 a frame.
 */
public final class GameScreen implements Actor
{
	/**
	 * Task type whose poll result can unlock all chips; see update.
	 */
	private static final int TASK_LEVEL = 1;
	public static final byte DIR_RIGHT = 0;
	/**
	 * Flag bit 15 (0x8000) means the stage key is held. The HUD key icon and the gates read it.
	 */
	private static final int FLAG_KEY = 1 << 15;

	private Level pendingTask;

	/**
	 * -1 means no task is queued. update turns a queued type into pendingTask at the start of the
	 * next frame.
	 */
	private byte pendingTaskType = -1;
	private int pendingTaskArg;
	private Actor2 player;
	public int frameCount = 0;
	/**
	 * Frames spent in actions 0 and 25 since any other action began. setAction resets it, and slow
	 * energy regeneration starts at 46.
	 */
	public int stillFrames = 0;
	public TileMap world;

	public String[] messages = new String[0];
	private int[][][] actionTable;
	private int[] enemyHitDamages;
	private int[] playerHitDamages;
	private int[][] energyCosts;
	private int[][] enemyHealth;
	/**
	 * Progress bits saved in record slot 0. Bits 2 to 256 are the eight chips, 0x200 to 0x2000 the
	 * fragments, 0x4000 the final item and FLAG_KEY the key.
	 */
	private int flags = 0;
	public byte maxEnergy = 10;
	public byte energySmall = 1;
	public byte energyMedium = 5;
	public byte energyLarge = 10;
	private int[][] itemEffects;
	private byte[][][] dropTable;
	public static int[][][] pickedItemCells = new int[10][0][2];
	public static int[][] gateRequirements;
	private byte spawnRangeX;
	private byte spawnRangeY;
	private byte keepRangeX;
	private byte keepRangeY;
	private int stage = 0;
	private int menuSelection = 0;
	public ImageList playingImages;
	private int[][] routePoints = new int[0][3];
	private int countdown = 0;
	private int[] startPos;
	private int[]savedValues;
	public boolean goalReached = false;
	private int lastTileX = 0;
	private int lastTileY = 0;
	public TileCamera viewport;
	private int tileX;
	private int tileY;
	private ImageList hudIcons;
	private ImageList altFontImages;
	private ImageList fontImages;
	private ClipRegion clipRegion;

	private String[] labels = new String[0];
	private String[] hints = new String[0];
	private String dialogLines[] = new String[0];

	private int autoWalkDir = 0;

	private int dialogLineIndex = 0;
	private char chapterCode;
	private String messageKey = "";
	private char portraitKind;
	private char portraitSide;
	private String gameOverText;

	public boolean messageShowing = false;
	public boolean gameOver = false;
	public boolean countingDown = false;

	public boolean keyRevealPlaying = false;

	public boolean finalEventPlaying = false;
	public boolean endingPlaying = false;
	public boolean finished = false;
	private boolean flashDrawn = false;

	private String[] segments;
	public byte direction;
	private int bestStage = 0;
	private int playTime = 0;
	private int gateOpened = 0;

	private int choiceIndex = 0;
	private int controlBits = 6;
	private byte[][] commandSequences;
	private byte[][] pathOffsets;
	private static final int FRICTION = -FixedMath.fromParts(3, 600);
	private boolean chasing = false;
	public byte fullAirBudget = 4;
	public byte airBudget = fullAirBudget;
	private int achievements = 0;
	private int stageCount = 10;

	private boolean introShown = false;
	private ImageList panels;
	private ImageList portraitImages;
	private ImageList gameOverImages;
	private ImageList frameImages;
	public int curX = 0;
	public int curY = 0;
	public int textX = 0;
	public int textY = 0;
	private ImageList arrowImages;
	public int iconRowTargetX = 0;
	public int iconRowX = 0;
	public boolean alerted = false;
	public int debugIndex = 0;
	private int[] bitMasks;
	private int visibleCount;
	private int selectedChip;
	private int firstVisible;
	public int columns = 0;
	public int iconWidth = 0;
	public int rowWidth = 0;
	public int iconGap = 0;
	private ImageList iconImages;
	public int hudRedrawBits;
	private int prevHealth;
	private int introState = 0;
	private byte laneIndex = 0;
	private int[][] boltLanes = new int[][]
		{
			{ 48, 53, 240, 53 },
			{ 144, 106, 336, 106 },
			{ 96, 159, 288, 159 }
		};
	private int backColor = -16777216;

	private int stage2 = 0;
	private int introTimer = 0;
	private boolean windowOpening = true;
	private int borderSize = 8;
	private static final int BORDER_SIZE = 48;
	private int lightBeamWidth = 0;
	public static byte[] pentagramOrder;
	public static byte[][][] pentagonShapes;
	private static int effectOriginX;
	private static int effectOriginY;
	private static int[][] activeEffects;
	private static int[] effectColors;
	private ClipRegion dialogBox;
	private boolean bossStarted;

	static
	{
		// Ten vertex indices. The first five trace the pentagon outline and the last five the
		// star; each segment joins entry j to entry j + 1, wrapping. Segment 4 closes the outline
		// (4 to 0) and segment 9 closes the star (3 to 0).
		pentagramOrder = new byte[] { 0, 1, 2, 3, 4, 0, 2, 4, 1, 3 };
		pentagonShapes = new byte[][][]
			{
				{ { -10, 0 }, { -3, 9 }, { 8, 6 }, { 8, -6 }, { -3, -9 } },
				{ { -8, 0 }, { -2, 8 }, { 6, 5 }, { 6, -5 }, { -2, -7 } },
				{ { -5, 0 }, { -1, 5 }, { 4, 3 }, { 4, -3 }, { -1, -5 } },
				{ { -2, 0 }, { -1, 2 }, { 2, 1 }, { 2, -1 }, { -1, -2 } }
			};
		activeEffects = new int[0][];
		effectColors = new int[] { -1, -473040, -491520, -60928 };
	}

	public GameScreen()
	{
		bossStarted = false;
		InputState.setPaused(false);
		world = new TileMap();

		loadLevel(true);

		GameUtil.openPak("/playing.pak");
		playingImages = new ImageList();
		for (int i = 0; i < GameUtil.files.length - 1; i++)
		{
			playingImages.addImage(GameUtil.loadImage(i));
		}
		messages = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 1), '\n');
		GameUtil.closePak();

		hudIcons = new ImageList();
		hudIcons.addImage(playingImages.images[40]);
		hudIcons.addImage(playingImages.images[41]);
		hudIcons.addImage(playingImages.images[43]);
		hudIcons.addImage(playingImages.images[34]);
		hudIcons.addImage(playingImages.images[37]);
		hudIcons.addImage(playingImages.images[39]);
		hudIcons.addImage(playingImages.images[32]);

		fontImages = new ImageList();
		altFontImages = new ImageList();
		for (int i = 0; i <= 13; i++)
		{
			fontImages.addImage(playingImages.images[i]);
			altFontImages.addImage(playingImages.images[i + 13]);
		}

		stage2 = 0;
		int startState = alerted ? 4 : bestStage == 0 ? 1 : 3;
		if (startState == 1 || startState == 2)
		{
			viewport.setOrigin(0, BORDER_SIZE);
			viewport.setViewSize(InputState.screenWidth, InputState.screenHeight
				- (BORDER_SIZE << 1));
			viewport.drawFrame = false;
		}
		InputState.setState(startState);
	}

	public final void checkState()
	{
		if (InputState.state == 51)
		{
			InputState.setPaused(true);
		}
	}

	private void initTables()
	{
		// bitMasks[i] is 2 << i, so indices 0 to 12 map to flag bits 2 through 8192. Indices 0 to
		// 7 are the chips and 8 to 12 the fragments; chip variant v owns bit 2 << v.
		bitMasks = new int[13];
		for (int i = 0; i < bitMasks.length; i++)
		{
			bitMasks[i] = (1 << (i + 1));
		}
		// Row 0 is {chance low, chance high, item count}: a drop happens when a roll of 0 to 100
		// falls in [low, high). Later rows are {low, high, item variant}, tried in order, and the
		// first match wins. dropItems rewrites row 0's high end and row 1's low end before it uses
		// them.
		dropTable = new byte[][][]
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
		energySmall = (byte)(maxEnergy / 10);
		energyMedium = (byte)(maxEnergy >> 1);
		energyLarge = maxEnergy;
		// Each row is {item variant, category | value}. Category 0x10000 heals by value and
		// 0x20000 restores value energy. 0x40000 adds value to vars[19] (lives), 0x80000 sets
		// value as a flag bit, and 0x100000 sets a fragment flag bit and speaks. The value must
		// fit in the low 16 bits, because applyItem and spawnEntity mask with 0xffff.
		itemEffects = new int[][]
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
				{ 12, 0x20000 | energySmall },
				{ 13, 0x20000 | energyMedium },
				{ 14, 0x20000 | energyLarge },
				{ 15, 0x40000 | 1 },
				{ 20, 0x100000 | 0x200 },
				{ 21, 0x100000 | 0x400 },
				{ 22, 0x100000 | 0x800 },
				{ 23, 0x100000 | 0x1000 },
				{ 24, 0x100000 | 0x2000 },
				{ 25, 0x100000 | 0x4000 }
			};
		gateRequirements = new int[][]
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
		enemyHitDamages = new int[] { 1, 2, 3, 2, 2, 3, 10, 5, 2, 5, 5, 10 };
		playerHitDamages = new int[] { 1, 3, 2, 3, 5, 1, 10, 10, 10, 3, 5 };
		energyCosts = new int[][]
			{
				{ 0, 0, 2, 0, (10), 2, 1, 2 },
				{ 0, 0, 1, 1, (20), 1, 1, 2 }
			};
		enemyHealth = new int[][]
			{
				{ 1 + 8, 1 + 0, 1 + 7, 1 + 2, 1 + 4, 1 + 4, 1 + 7, 1 + 9,
					1 + 14, 1 + 2, 1 + 2, 1 + 7 },
				{ 2 * 9, 2 * 0 + 1, 2 * 4 + 1, 2 * 2 + 1, 2 * 15, 2 * 10, 2 * 15, 2 * 12 + 1, 2 * 12 + 1, 2 * 7 + 1,
					2 * 7 + 1, 2 * 5 }
			};
		// Command sequences checked by GameUtil.matchCommand against input recorded through
		// toCommandCode. Because codes are relative to facing, one sequence works in both
		// directions.
		commandSequences = new byte[][]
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
		pathOffsets = new byte[][]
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
		actor.visible = true;
		setAction(actor, 0, 0);

		loadActor(actor);

		actor.setFixedPosition(actor.vars[22], actor.vars[23]);
		prevHealth = actor.vars[0];
		hudRedrawBits = -1;
		actor.children = new Actor2[5];

	}

	/**
	 * Health comes from enemyHealth. Row 1 applies from stage stageCount / 2 onward, which also
	 * sets vars[8] = 1 so a type-2 enemy splits on death. With stageCount 10, column 0 gives 9 at
	 * stage 3 and 18 at stage 7.
	 */
	private void initEnemyHealth(Actor2 actor, int column, int stageIndex)
	{
		actor.vars[8] = stageIndex >= (stageCount >> 1) ? 1 : 0;
		actor.vars[1] = actor.vars[0] = enemyHealth[actor.vars[8]][column];
	}

	private void initActor(Actor2 actor, int dir)
	{
		// types 20 to 23 keep their own facing
		if (((1L << actor.type) & 0x0F00000) == 0)
		{
			actor.facing = 2;
			if (dir == 3)
			{
				actor.flip(2);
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
				actor.vars[0] = 0;
				actor.vars[1] = 0;
				actor.vars[2] = 0;
				return;

			case 2:
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 0, stage);

				actor.vars[5] = 10;
				actor.vars[9] = -1;
				actor.vars[18] = 100;

				actor.vars[19] = actor.col;
				applyStateTable(actor, 0);
				actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
				return;

			case 9:
				actor.children = new Actor2[5];
				actor.state = 19;
				if (actor.state == 19)
				{
					actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
				}

				initEnemyHealth(actor, 11, stage);

				actor.vars[5] = 10;
				actor.vars[9] = -1;
				actor.vars[18] = 100;

				actor.vars[19] = actor.col;
				return;

			case 7:

				actor.children = new Actor2[5];

				initEnemyHealth(actor, 6, stage);
				actor.vars[9] = -1;
				actor.vars[5] = 20;
				actor.vars[18] = 100;
				return;

			case 10:
			{
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 5, stage);
				actor.vars[5] = 20;
				actor.vars[13] = actor.fixedX;
				actor.vars[14] = actor.fixedY;
				actor.vars[15] = 20;
				actor.vars[16] = 10;
				actor.vars[9] = -1;

				applyStateTable(actor, 22);
				actor.vars[18] = 100;

				actor.vars[19] = actor.col;
			}
				return;

			case 11:
			{
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 2, stage);

				actor.vars[5] = 5;
				actor.vars[13] = actor.fixedX;
				actor.vars[14] = actor.fixedY;
				actor.vars[15] = 20;
				actor.vars[16] = 10;
				actor.vars[9] = -1;

				applyStateTable(actor, 22);
				actor.vars[18] = 100;

				actor.vars[19] = actor.col;
			}
				return;

			case 15:
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 3, stage);
				actor.vars[5] = 30;
				actor.vars[9] = -1;
				applyStateTable(actor, 2);
				actor.vars[18] = 100;
				return;

			case 18:
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 9, stage);
				actor.vars[5] = 5;
				actor.vars[9] = -1;
				applyStateTable(actor, 10);
				actor.vars[18] = 100;
				actor.vars[19] = actor.col;
				return;

			case 19:
				actor.children = new Actor2[5];
				initEnemyHealth(actor, 10, stage);
				actor.vars[5] = 10;
				actor.vars[9] = -1;
				applyStateTable(actor, 26);
				actor.vars[18] = 100;
				return;

			case 12:
				actor.children = new Actor2[5];

				initEnemyHealth(actor, 1, stage);
				actor.vars[5] = 10;
				actor.vars[9] = -1;
				actor.vars[18] = 100;

				actor.vars[19] = actor.col;
				applyStateTable(actor, 0);
				return;

			case 17:
			{
				actor.setAnimation(itemAnimation(actor.variant), 0);
				actor.vars[1] = actor.fixedY - 1280;
				actor.vars[2] = 50;
				actor.vars[3] = 1;
			}
				return;

			case 22:
				actor.children = new Actor2[0];
				actor.vars[2] = actor.col;
				actor.vars[3] = actor.row;
				actor.vars[4] = 0x64;
				switch (dir)
				{
					case 0:
						actor.velX = 0;
						actor.velY = 512;
						break;

					case 1:
						actor.velX = 512;
						actor.velY = 0;
						break;

					case 2:
						actor.velX = 0;
						actor.velY = -512;
						break;

					case 3:
						actor.velX = -512;
						actor.velY = 0;
						break;
				}
				return;

			case 21:

				switch (actor.variant)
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

				if (stage < bestStage || stage == bestStage && ((actor.variant & 2) != 0 || gateOpened == 1))
				{
					actor.variant |= 1;
				}
				if ((actor.variant & 1) != 0)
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
				initEnemyHealth(actor, 4, stage);
				actor.vars[5] = 20;
				actor.vars[9] = -1;
				applyStateTable(actor, 2);
				actor.vars[18] = 100;
				return;

			case 23:
				actor.children = new Actor2[5];
				actor.vars[0] = actor.vars[1] = 10;
				actor.vars[5] = 20;
				actor.vars[9] = -1;
				applyStateTable(actor, 0);
				actor.vars[18] = 100;
				return;

			case 30:
				actor.setAnimation(actor.variant, frameCount % actor.animations[actor.variant].length);
				return;
			
			case 28:
				actor.children = new Actor2[5];
				actor.vars[0] = actor.vars[1] = 10;
				actor.vars[5] = 20;
				actor.vars[9] = -1;
				applyStateTable(actor, 0);
				actor.vars[18] = 100;
				return;

			case 33:
				switch (actor.variant)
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


    private void spawnEntity(short[] data) {
        Actor2 template = world.sprites[data[0]];
        Actor2[] list = world.spriteLayers[template.layer];
        int k = list.length - 1;
        for (; k >= 0; k--) {
            Actor2 existing = list[k];
            if ((existing.col == data[1]) && existing.row == data[2]) {
                return;
            }
        }

        Actor2 spawned = template.copy();

        spawned.col = data[1];
        spawned.row = data[2];
        // x is the cell centre, and y puts the bottom of box 0 on the bottom of the cell; both are
        // shifted into fixed units (pixels << 8). Column 3 with 16-pixel cells gives (48 + 8) << 8
        // = 14336.
        spawned.setFixedPosition(spawned.col * world.gridWidth + (world.gridWidth >> 1) << 8, (spawned.row + 1) * world.gridHeight - (spawned.boxes.getOffsetY(0) + spawned.boxes.getHeight(0)) << 8);
        spawned.variant = (byte) data[4];

        if (spawned.type == 17) {
            if (spawned.variant < 8 || spawned.variant >= 20) {
                int effectCode = -1;
                spawned.vars[6] = 1;
                for (int j = itemEffects.length - 1; j >= 0; --j) {
                    if (itemEffects[j][0] == spawned.variant) {
                        effectCode = itemEffects[j][1];
                        break;
                    }
                }
                if (effectCode == -1) {
                    return;
                }
                if (GameUtil.hasBits(flags, effectCode & 0xffff)) {
                    if (spawned.variant == 25) {
                        if (goalReached) {
                            return;
                        }
                        goalReached = true;
                    } else {
                        return;
                    }
                } else if (spawned.variant == 25) {
                    if (goalReached) {
                        return;
                    }
                    goalReached = true;
                }
            } else if (spawned.variant == 8) {
                if (GameUtil.hasBits(flags, FLAG_KEY)) {
                    return;
                }
                if (stage != bestStage || gateOpened == 1) {
                    return;
                }
                spawned.visible = stage != 4;
                if (stage == 4) {
                    spawned.visible = false;
                    spawned.state = 3;
                } else if (stage == 8) {
                    if (hasAllFragments()) {
                        spawned.visible = true;
                    } else {
                        spawned.visible = false;
                    }
                    spawned.state = 0;
                } else {
                    spawned.visible = true;
                    spawned.state = 0;
                }
            } else if (spawned.variant > 8) {

                for (int j = 0; j < pickedItemCells[stage].length; j++) {

                    if (spawned.col == pickedItemCells[stage][j][0] && spawned.row == pickedItemCells[stage][j][1]) {
                        return;
                    }

                }

                spawned.vars[6] = 1;
            }
        } else if (spawned.type == 33) {
            if (GameUtil.hasBits(achievements, 1 << spawned.variant)) {
                return;
            }
        }
        initActor(spawned, data[3]);
        world.addSprite(spawned.layer, spawned);

    }

    /**
     * True only when all five fragment bits 0x200 to 0x2000 are set. & binds tighter than ^, so
     * any missing bit leaves a nonzero result: flags 0x3e00 gives 0 and true, flags 0x3c00 gives
     * 0x200 and false.
     */
    private boolean hasAllFragments() {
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
                list = GameUtil.resizeArray(list, 0, 1);
                point = new int[3];
                point[0] = objects[i][1];
                point[1] = objects[i][2] - 1;
                point[2] = objects[i][3];
                point[0] = point[0] * world.gridWidth << 8;
                point[1] = point[1] * world.gridHeight << 8;
                list[0] = point;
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
        panels = null;
        portraitImages = null;
        GameUtil.openPak("/list.pak");
        panels = new ImageList();
        portraitImages = new ImageList();
        for (int i = 2; i <= 6; i++) {
            panels.addImage(GameUtil.loadImage(i));
        }
        panels.addImage(GameUtil.loadImage(25));
        panels.addImage(GameUtil.loadImage(26));
        panels.addImage(GameUtil.loadImage(27));
        portraitImages.addImage(GameUtil.loadImage(0));
        portraitImages.addImage(GameUtil.loadImage(1));
        segments = new String[0];
        segments = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 3), '\n');
        GameUtil.closePak();

        InputState.resetKeys(1);
        loadProgress();
        flags = alerted ? 510 : flags;
        stageCount = 10;

        // 首次进入演示时使用第 10 关
        stage = !alerted && bestStage <= 0 && isDemo ? 10 : stage;

        short[][] objects = world.loadLevel(stage, 0, 100);

        introShown = false;

        startPos = findStartPoint(objects);

        if (stage == 4) {
            routePoints = buildRoutePoints(objects);
        }

        resetLevelState();

        viewport = world.createRenderer();

        viewport.setOrigin(0, 32);
        viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - 32);

        viewport.scrollTo(startPos[0] >> 8, startPos[1] >> 8, 99, 99);


        viewport.indices = new int[4];

        updateViewCenter();
        // 从可视范围到半屏外的地格数
        spawnRangeX = (byte) ((viewport.visibleWidth >> 1) / world.gridWidth + 4);
        spawnRangeY = (byte) ((viewport.visibleHeight >> 1) / world.gridHeight + 4);
        keepRangeX = (byte) (spawnRangeX + 2);
        keepRangeY = (byte) (spawnRangeY + 2);


        world.initCells(objects, (spawnRangeX << 1) + 1, (spawnRangeY << 1) + 1);
        int x;
        int y;
        if (stage == 4) {
            x = world.mapWidth / world.gridWidth;
            y = world.mapHeight / world.gridHeight;
        } else {
            x = spawnRangeX;
            y = spawnRangeY;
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
        initPlayer(player);
        player.setFixedPosition(startPos[0], startPos[1]);
        turnAround(player, startPos[2]);
        if (!isDemo) {
            player.velX = 0;
            player.velY = 256;
            player.children = new Actor2[5];
            // 让玩家落到地面
            while ((world.moveSprite(player, null, false) & 1) == 0) ;
        }
        viewport.scrollTo(player.x, player.y, 99, 99);
        world.addSprite(3, player);

        stage2 = 0;
        introState = 0;
        introTimer = 0;


        InputState.setState(alerted ? 4 : 3);
        GameUtil.freeMemory();

    }

    private void resetLevelState() {
        messageShowing = false;
        dialogLineIndex = 0;
        countingDown = false;
        countdown = 0;
        keyRevealPlaying = false;
        finalEventPlaying = false;
        endingPlaying = false;
        gameOver = false;
        autoWalkDir = 0;
        borderSize = 8;
    }

    private static String formatCaret(char code) {
        return new StringBuffer().append('^').append(code).toString();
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
                            InputState.putValue(0, flags);
                            InputState.commitRecords(1);
                        } else if (errorCode != 2) {
                            break;
                        }
                        hudRedrawBits = GameUtil.setFlag(hudRedrawBits, true, 32);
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
            hudRedrawBits = (InputState.dialogKind != 2) && (InputState.dialogKind != 1) ? -1 : 0;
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
            hudRedrawBits = -1;
            if (!finished
                    && !gameOver
                    && !keyRevealPlaying
                    && !finalEventPlaying
                    && !endingPlaying
                    && InputState.state != 1
                    ) {
                if (InputState.state == 51) {
                    if (!InputState.isPressed(65536) && !InputState.isTouched(InputState.leftSoftArea)) {
                        if (InputState.isPressed(131072) || InputState.isTouched(InputState.rightSoftArea)) {
                            stage2 = stage2 > 12 ? 12 : stage2;
                            windowOpening = false;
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
                hudRedrawBits = GameUtil.setFlag(hudRedrawBits, true, 32);
                return;
            }
            InputState.setPaused(false);
            flashDrawn = true;
            return;
        }
        if (InputState.pointerState != 0) {
            prevHealth = player.vars[0];
            hudRedrawBits = -1;
        }
        if (countingDown) {
            if (countdown < 0) {
                countingDown = false;
                if (stage == 4) {
                    setMessage(';');
                } else if (stage == 9) {

                    // Time ran out on stage 9. Lives are forced to 1 and the death timer is preset
                    // to 110, so the next frame of action 28 reaches its last branch, takes the
                    // only life and ends the game.
                    setAction(player, 28, 0);
                    player.timer = 110;
                    player.vars[19] = 1;

                }
            } else if (stage == 9) {
                int range = countdown < 4 ? 4 : countdown < 400 ? 3 : countdown < 800 ? 2 : 1;
                if (gameOver) {
                    range = 4;
                }
                drawSparkles(range);

            }
            if (((1 << player.action) & 0x10700000) == 0) {
                countdown--;
            }
        }

        if (keyRevealPlaying) {
            controlBits = 0;
            stage2++;
            InputState.clearKeys();
        }
        if (gameOver) {
            switch (introState) {
                case 0:
                    GameUtil.openPak("/playing.pak");
                    gameOverImages = new ImageList();
                    gameOverImages.addImage(GameUtil.loadImage(26));
                    gameOverImages.addImage(GameUtil.loadImage(27));
                    segments = new String[0];
                    segments = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 1), '\n');
                    GameUtil.closePak();
                    gameOverText = segments[0];
                    segments = null;
                    introTimer = 0;
                    if (stage == 9) {
                        introState = 1;
                    } else {
                        introState = 2;
                    }
                    break;
                case 3:
                    if (introTimer > 360 || InputState.isPressed(-1)) {
                        segments = null;
                        viewport = null;
                        player = null;
                        panels = null;
                        portraitImages = null;
                        world.cleanGame();
                        InputState.switchScreen(2);
                        gameOverImages = null;
                        gameOver = false;
                        return;
                    }
                    break;
                default:
                    break;
            }
            InputState.clearKeys();
        }
        if (messageShowing) {
            updateMessage();
        }
        if (finalEventPlaying) {
            InputState.clearKeys();
        }
        if (endingPlaying) {
            InputState.clearKeys();
        }
        if (finished && !flashDrawn) {
            stage2++;
            updateStage2();
            InputState.clearKeys();

        }


        // Only states 2, 3 and 4 reach the world update after this switch; every other state
        // returns from inside it.
        switch (InputState.state) {
            case 1:
                updateStage();
                return;
            case 2:
            case 4:
                break;
            case 3:
                stage2++;
                if (stage2 != 0) {
                    if (stage2 < 9) {
                        autoWalkDir = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 < 10) {
                        autoWalkDir = 0;
                    } else if (stage2 == 10) {
                        autoWalkDir = 0;
                    } else if (stage2 < 15) {
                        autoWalkDir = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 == 15) {
                        autoWalkDir = direction == DIR_RIGHT ? 1 : -1;
                    } else if (stage2 == 28) {
                        autoWalkDir = 0;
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
                    InputState.openDialog(0, 0, 100);
                    frameImages = null;
                    return;
                }
                if (stage2 == 0) {
                    GameUtil.openPak("/list.pak");
                    frameImages = new ImageList();
                    frameImages.addImage(GameUtil.loadImage(24));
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
                    if (++menuSelection >= stageCount) {
                        menuSelection = stageCount - 1;
                        return;
                    }
                    return;
                }
                if (InputState.isPressed(262176)) {
                    if (menuSelection == stage) {
                        InputState.setState(4);
                        return;
                    }
                    gateOpened = (menuSelection > bestStage) ? 0 : gateOpened;
                    direction = (menuSelection > stage) ? DIR_RIGHT : (byte) 1;
                    stage = menuSelection;
                    saveProgress();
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
                    initTables(3, sent);
                    new StringBuffer().append("总共需发送").append(2).append("次，目前已发送").append(sent).append("次").toString();
                    if (sent < 2) {
                        dialogBox.setText(new StringBuffer().append("您已发送").append(sent).append("条短信，还需发送").append(2 - sent).append("条短信，继续发送？").toString());
                    } else {
                        hudRedrawBits = GameUtil.setFlag(hudRedrawBits, true, 32);
                        InputState.setState(4);
                    }
                } else if (w == 2) {
                    InputState.setState(4);
                    player.setFixedPosition(player.x - world.gridWidth << 8, player.y << 8);
                    setAction(player, 0, 0);
                    hudRedrawBits = 32;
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
                        initTables(4, 1);
                        InputState.putValue(0, flags);
                        InputState.commitRecords(1);
                        // 继续执行 case 2
                    case 2:
                        hudRedrawBits = GameUtil.setFlag(hudRedrawBits, true, 32);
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
        if (checkStageExit(player)) {
            return;
        }

        if (!finished
                && !gameOver
                && !keyRevealPlaying
                && !finalEventPlaying
                && !endingPlaying
                ) {
            if (InputState.isPressed(131072) || InputState.isTouched(InputState.rightSoftArea)) {
                stage2 = 0;
                InputState.setState(51);
                return;
            }
            if (InputState.isPressed(65536) || InputState.isTouched(InputState.leftSoftArea)) {

                prevHealth = player.vars[0];
                hudRedrawBits = -1;

                InputState.openDialog(2, 0, 100);
                InputState.pollDialog();
                return;
            }
        }
        updateCamera();
        updateEffects();
        updateBlinkers();
        updateTriggers();
        updateOrbs();
        updatePlayerLayer();
        updateProjectiles();
        updateEnemies();
        updateActors();


        if (stage != 4) {

            if (!endingPlaying && !gameOver) {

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
                for (; k < routePoints.length; k++) {
                    node = world.sprites[9].copy();
                    node.setFixedPosition(routePoints[k][0], routePoints[k][1]);
                    initEnemyHealth(node, 11, stage);
                    node.vars[5] = 5;
                    node.vars[9] = -1;
                    node.vars[18] = 100;
                    node.vars[19] = node.col;
                    node.variant = 15;
                    node.children = new Actor2[5];
                    node.visible = true;
                    applyStateTable(node, 20);
                    world.addSprite(5, node);
                }
            }
        }
        setEffectOrigin(world.renderer.screenX - world.renderer.scrollX,
                world.renderer.screenY - world.renderer.scrollY);
    }

    private void updateMessage() {
        stage2++;
        if (stage2 == 1) {
            dialogLines = new String[0];
            boolean match = false;
            int i = 0;
            for (;
                    i < segments.length;
                    i++) {
                if (segments[i].length() < 3) {
                    continue;
                }
                if (!match) {
                    if (messageKey.equals(segments[i].substring(0, 2))) {
                        chapterCode = segments[i].charAt(2);
                        match = true;
                    }
                } else {
                    if (segments[i].charAt(0) == '^') {
                        break;
                    }
                    dialogLines = GameUtil.resizeArray(dialogLines, dialogLines.length, 1);
                    dialogLines[dialogLines.length - 1] = segments[i];
                }
            }

            curX = InputState.screenWidth >> 1;
            curY = InputState.screenHeight;

            GameUtil.setFont(8);
            int w = viewport.visibleWidth - 8;
            int h = GameUtil.fontHeight + 2;
            clipRegion = new ClipRegion(1, w, h, -1, -16777216, 0, 0);

            portraitKind = dialogLines[dialogLineIndex].charAt(0);
            portraitSide = dialogLines[dialogLineIndex].charAt(1);
            clipRegion.setText(dialogLines[dialogLineIndex].substring(2));

            textX = curX - (clipRegion.width >> 1);
            textY = curY - 32 + (32 - clipRegion.height >> 1);
            clipRegion.triggerKeys = new int[]{262176, 262176, 262176, 262176};
        } else if (stage2 > 1 && stage2 < 100) {
            if (stage2 > 80) {
                stage2 = 60;
            }
            if (clipRegion.isComplete()) {
                if (InputState.isPressed(262176)) {
                    dialogLineIndex++;
                    if (dialogLineIndex > dialogLines.length - 1) {
                        stage2 = 100;
                    } else {
                        portraitKind = dialogLines[dialogLineIndex].charAt(0);
                        portraitSide = dialogLines[dialogLineIndex].charAt(1);
                        clipRegion.setText(dialogLines[dialogLineIndex].substring(2));
                    }
                }
            }

        } else if (stage2 >= 104) {
            dialogLines = null;
            dialogLineIndex = 0;
            messageShowing = false;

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
                introState = 0;
                countdown = 1200;
            } else if (in == 22) {
                introState = 0;
                introTimer = 0;
                keyRevealPlaying = true;
                controlBits = 0;
            } else if (in == 23) {
                introState = 0;
                introTimer = 0;
                finalEventPlaying = true;
                controlBits = 0;
            } else if (in == 24) {
                introState = 7;
            } else if (in == 25) {
                introState = 15;
            } else if (in == 26) {
                introState = 8;
                introTimer = 0;
                player.velX = -256;
                player.velY = -768;
                player.setAnimation(33, 2);
            } else if (in == 51) {
                InputState.setState(51);
            }
        } else {
            stage2 = 0;
        }
    }


    private void updatePlayerLayer() {
        int k = world.spriteLayers[3].length - 1;
        for (; k >= 0; k--) {
            updatePlayer(world.spriteLayers[3][k]);
        }
    }

    private void updateOrbs() {

        int k = world.spriteLayers[4].length - 1;
        for (; k >= 0; k--) {
            tickOrb(world.spriteLayers[4][k]);
        }
    }


    private void updateActors() {
        int k = world.spriteLayers[0].length - 1;
        for (; k >= 0; k--) {
            Actor2 node = world.spriteLayers[0][k];
            switch (node.type) {
                case 20:
                    updateGate(node);
                    break;
                case 21:
                    endUpdate(node);
                    break;
                case 22:
                    updatePlatform(node);
                    break;
                case 32:
                    endFrame(node);
                    break;
                default:
                    break;
            }

            // Layer-0 actors are removed only when both their spawn cell and their current
            // position lie outside the keep range. In stage 4 nothing on this layer is removed.
            if (stage != 4) {
                removeIfOutOfRange(node, 0, !GameUtil.inRect(node.col, node.row, tileX - keepRangeX, tileY - keepRangeY, tileX + keepRangeX, tileY + keepRangeY));
            }
        }
    }

    private void removeIfOutOfRange(Actor2 node, int type, boolean out) {
        int x1 = tileX - keepRangeX;
        int y1 = tileY - keepRangeY;
        int x2 = tileX + keepRangeX;
        int y2 = tileY + keepRangeY;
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
                    updatePickup(node);
                    break;
                default:
                    break;
            }
            removeIfOutOfRange(node, 2, true);
        }
    }

    private void spawnAfterimage(Actor2 object, int dw) {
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



    private void updateEnemies() {
        // enemies pause while the player is in one of these actions
        if ((1L << player.action & 0x10300000L) != 0L) {
            return;
        }
        if (messageShowing) {
            return;
        }
        if (InputState.state == 3) {
            return;
        }
        for (int index = world.spriteLayers[5].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[5][index];
            stepActor(index);
            if (viewport.isOffScreen(actor)) {
                actor.vars[18]--;
            }
            removeIfOutOfRange(actor, 5,
                    ((actor.vars[18] < 0) || isBelowBottom(actor)) && actor.vars[9] == -1 && this.stage != 4);
        }
    }

    private boolean isBelowBottom(Actor2 actor) {
        if (actor.y + actor.boundsY > world.mapHeight) {
            return true;
        }
        return false;
    }

    private void updateProjectiles() {
        // projectiles pause while the player is in one of these actions
        if ((1L << player.action & 0x10300000L) != 0L) {
            return;
        }
        if ((this.messageShowing && !this.finished) || InputState.state == 3) {
            return;
        }
        for (int index = world.spriteLayers[6].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[6][index];
            switch (actor.type) {
                case 4:
                    updateBullet(actor, true);
                    break;
                case 8:
                    updateBoomerang(actor);
                    break;
                case 24:
                    updateDroneShot(actor);
                    break;
                case 25:
                    updateBolt(actor);
                    break;
                case 27:
                    updateGrenade(actor);
                    break;
                default:
                    break;
            }
            // vars[5] is the off-screen budget, set to 20 by launchEntity. It is not restored
            // while on screen, so a projectile is removed after 22 off-screen frames in total.
            if (viewport.isOffScreen(actor)) {
                int remaining = actor.vars[5];
                actor.vars[5] = remaining - 1;
                if (remaining < 0) {
                    world.removeSprite(6, actor);
                }
            }
        }
    }

    private void updateCamera() {
        int shakeX = 0;
        int shakeY = 0;
        if (viewport.indices[0]-- > 0) {
            shakeY = GameUtil.random(-4, 6);
        }
        if (viewport.indices[1]-- > 0) {
            shakeX = GameUtil.random(-6, 6);
        }
        viewport.setScroll(viewport.scrollX + shakeX, viewport.scrollY + shakeY);
        if (this.keyRevealPlaying || this.finalEventPlaying || this.endingPlaying || this.finished) {
            return;
        }
        viewport.scrollTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5) + viewport.indices[2], this.player.y + viewport.indices[3], 25, 25);
    }

    private void updateEffects() {
        for (int index = world.spriteLayers[9].length - 1; index >= 0; index--) {
            Actor2 actor = world.spriteLayers[9][index];
            if (actor.type == 14) {
                updateDebris(actor);
            } else if (actor.type == 30) {
                updateUnlessBlocked(actor);
            } else {
                updateCountdown(actor);
            }
        }
    }

    private void checkHit(Actor2 actor, Actor2[] attackers, int hitState) {
        if (actor.boxes.masks[3] != 4) {
            return;
        }
        if (world.hasCollision(actor, 3, attackers, 0, false)) {
            actor.vars[6] = hitState;
            if (!applyStateTable(actor, 18)) {
                turnAround(actor, player.fixedX <= actor.fixedX ? -1 : 1);
            }
            applyStateTable(actor, hitState);
        }
    }

    private static int getBoxCenterX(Actor2 actor) {
        if (actor.boxes.masks[3] != 5) {
            return -1;
        }
        return actor.boxes.getOffsetX(3) + Math.abs(actor.boxes.getWidth(3) >> 1);
    }

    private static int getBoxCenterY(Actor2 actor) {
        if (actor.boxes.masks[3] != 5) {
            return -1;
        }
        return actor.boxes.getOffsetY(3) + Math.abs(actor.boxes.getHeight(3) >> 1);
    }

    private static boolean turnAround(Actor2 actor, int dir) {
        if (dir != 0 && (actor.facing == 2 && dir < 0 || actor.facing == 6 && dir > 0)) {
            actor.flip(2);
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
        // With a negative amount this acts as friction toward zero. 1024 with -896 gives 128,
        // while 100 with -896 would cross zero and gives 0. A value of 0 always returns 0.
        int result = value + (value > 0 ? 1 : -1) * amount;
        if (value > 0 && result >= 0 || value < 0 && result <= 0) {
            return result;
        }
        return 0;
    }

    private void updateGate(Actor2 actor) {
        switch (actor.state) {
            case 0:
                if (Actor2.overlaps(actor, 0, this.player, 2, false)) {
                    if ((flags & FLAG_KEY) != 0) {
                        boolean requirementsMet = false;
                        if (gateRequirements[stage] != null) {
                            for (int i = 0; i < gateRequirements[stage].length; i++) {
                                if ((flags & gateRequirements[stage][i]) == 0) {
                                    requirementsMet = false;
                                    break;
                                }
                                requirementsMet = true;
                            }
                        } else {
                            requirementsMet = true;
                        }
                        if (requirementsMet) {
                            actor.setAnimation(2, 0);
                            actor.state = 3;
                            actor.variant = (byte) (actor.variant | 1);
                            this.gateOpened = 1;
                            flags = GameUtil.setBits(flags, 0, FLAG_KEY, 15);
                            hudRedrawBits |= 0x10;
                        } else if ((actor.variant & 4) == 0) {
                            setMessage('B');
                            actor.variant = (byte) (actor.variant | 4);
                        }
                    } else if ((actor.variant & 4) == 0) {
                        if (this.stage == 4) {
                            if ((actor.variant & 8) == 0) {
                                actor.variant = (byte) (actor.variant | 8);
                                setMessage(':');
                            }
                        } else if (stage != 9) {
                            setMessage('4');
                        }
                        actor.variant = (byte) (actor.variant | 4);
                    }
                } else {
                    actor.variant = (byte) GameUtil.setFlag(actor.variant, false, 4);
                }
                actor.animate();
                return;
            case 1:
                if (actor.playOnce() && actor.timer-- < 0) {
                    actor.setAnimation(1, actor.animations[1].length - 1);
                    actor.state = 2;
                    return;
                }
                return;
            case 2:
                if (Actor2.overlaps(actor, 3, this.player, 0, false)) {
                    actor.timer = 5;
                    actor.state = 1;
                    return;
                }
                this.findTarget(actor, 5, 6, 6, 5, 2);
                if (actor.stepBack()) {
                    actor.setAnimation(2, 0);
                    actor.state = 3;
                    return;
                }
                return;
            case 3:
                if (Actor2.overlaps(actor, 0, this.player, 2, false) && !this.countingDown) {
                    if (actor.x > 100) {
                        this.bossStarted = true;
                    }
                    if (this.bossStarted || actor.x <= 100) {
                        actor.setAnimation(1, 0);
                        actor.timer = 5;
                        actor.state = 1;
                    }
                }
                actor.animate();
                return;
            default:
                return;
        }
    }

    /**
     * Writes flags, player state and progress to record slots; loadProgress and loadActor must
     * read the very same slots. Play time adds GameUtil.tick, and tick is reset to 0 here, so tick
     * only counts time since the last save.
     */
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
        InputState.putValue(27, bestStage * 100 / stageCount);
        InputState.putValue(28, playTime + GameUtil.tick);
        InputState.putValue(29, gateOpened);
        InputState.putValue(30, achievements);
        InputState.putValue(31, choiceIndex);
        GameUtil.tick = 0;
    }

    private void loadProgress() {
        flags = InputState.getValue(0);
        achievements = InputState.getValue(30);
        stage = InputState.getValue(24);
        direction = (byte) InputState.getValue(26);
        bestStage = InputState.getValue(25);
        playTime = InputState.getValue(28);
        gateOpened = InputState.getValue(29);
        choiceIndex = InputState.getValue(31);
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

    private void updateRunnerSpawner(Actor2 actor, int index) {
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
                spawned.setFixedPosition((actor.x + actor.boxes.getOffsetX(3)) << 8, (actor.y + actor.boxes.getOffsetY(3)) << 8);
                initEnemyHealth(spawned, 1, stage);
                spawned.vars[5] = 5;
                spawned.vars[9] = -1;
                spawned.vars[18] = 100;
                spawned.children = new Actor2[5];
                turnAround(spawned, GameUtil.tick % 2 == 0 ? 1 : -1);
                applyStateTable(spawned, 26);
                world.addSprite(5, spawned);
                applyStateTable(actor, 0);
                actor.setAnimation(1, 0);
                return;
            case 3:
                tickOnTrigger(actor, 0);
                return;
            case 14:
                addBeamToPlayer(actor);
                return;
            case 27:
                killEnemy(actor, 1);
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
        return actor.x + actor.boxes.getOffsetX(box) + actor.boxes.getWidth(box);
    }

    private static int getBottomY(Actor2 actor, int box) {
        return actor.y + actor.boxes.getOffsetY(box) + actor.boxes.getHeight(box);
    }

    private static int getLeftX(Actor2 actor, int box) {
        return actor.x + actor.boxes.getOffsetX(box);
    }

    private void spawnEffect(int x, int y, int dir, int template, int lifetime) {
        Actor2 spawned = world.sprites[template].copy();
        spawned.setFixedPosition(x << 8, y << 8);
        if (dir == 6) {
            spawned.flip(2);
        }
        spawned.setAnimation(0, 0);
        spawned.timer = (short) lifetime;
        world.addSprite(9, spawned);
    }

    private void knockBack(int kind) {
        int dir = this.player.facing == 2 ? 1 : -1;
        int slot = findGrabbedEnemy();
        if (slot != -1) {
            Actor2 actor = world.spriteLayers[5][slot];
            this.controlBits = 0;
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
                this.player.velX = (-dir) * 5 * 256;
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 1:
                this.player.velX = (-dir) * 5 * 256;
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 2:
                this.player.velX = (-dir) * 5 * 256;
                this.player.velY = -2048;
                this.player.vars[2] = 0;
                return;
            case 3:
                this.player.velX = (-dir) * 256;
                this.player.velY = -1024;
                break;
            default:
                break;
        }
    }

    /**
     * Strikes sprites on layer with actor's attack box and returns the index of the last target
     * hit, or -1. A target must be alive (vars[0] >= 0), not frozen (vars[2] <= 0) and not
     * invulnerable (vars[4] <= 0). Both sides freeze for hitDelay frames through vars[2]. Bullets,
     * drone shots and grenades (types 4, 24 and 27) are the exception and keep flying.
     */
    private int findTarget(Actor2 actor, int layer, int hitDelay, int damage, int effect, int effectArg) {
        byte result = -1;
        int box = 3;
        int typeBit = 1 << actor.type;
        // Types 2, 7, 9, 10, 11, 12, 15, 18 and 25 (mask 0x2049e84) strike with box 0. Type 20
        // (bit 0x100000) strikes with box 2, and every other type with box 3.
        if ((typeBit & 0x2049e84) != 0) {
            box = 0;
        } else if ((typeBit & 0x100000) != 0) {
            box = 2;
        }
        byte[] hits = world.findCollisions(actor, box, world.spriteLayers[layer], 0, false, false);
        if (hits.length > 0) {
            for (int index = hits.length - 1; index >= 0; index--) {
                Actor2 target = world.spriteLayers[layer][hits[index]];
                if (target.vars[0] >= 0 && target.vars[2] <= 0 && target.vars[4] <= 0) {
                    result = hits[index];
                    short[] center = getOverlapCenter(actor, 3, target, 0);
                    target.vars[2] = (byte) hitDelay;
                    if (actor.type != 4 && actor.type != 27 && actor.type != 24) {
                        actor.vars[2] = (byte) hitDelay;
                    }
                    target.children[0] = actor;
                    switch (layer) {
                        case 3:
                            if (Actor2.overlaps(actor, box, target, 2, false)) {
                                if (target.boxes.masks[2] != 4) {
                                    target.vars[2] = 0;
                                    spawnEffect(center[0], center[1], actor.facing, 31, 3);
                                } else {
                                    knockBack(3);
                                    applyDamage(target, (byte) damage, effect);
                                    if (effect == -1) {
                                        spawnEffect(center[0], center[1], actor.facing, 3, 2);
                                    } else if (effect == -2) {
                                        addEffect(new int[]{3, effectArg, center[0], center[1]});
                                    } else {
                                        spawnEffect(center[0], center[1], actor.facing, effect, effectArg);
                                    }
                                }
                            }
                            updatePlayer(this.player);
                            break;
                        case 5:
                            if (Actor2.overlaps(actor, box, target, 2, false)) {
                                // An enemy whose box 2 has mask 4 takes hits from any side. Mask 9
                                // takes them only when the player stands on the side the enemy
                                // faces away from, for example left of an enemy facing right.
                                if (target.boxes.masks[2] == 4 || (this.player.x < target.x && target.facing == 2 && target.boxes.masks[2] == 9)
                                        || (this.player.x > target.x && target.facing == 6 && target.boxes.masks[2] == 9)) {
                                    if (effect == -1) {
                                        spawnEffect(center[0], center[1], actor.facing, 3, 2);
                                    } else if (effect == -2) {
                                        addEffect(new int[]{3, effectArg, center[0], center[1]});
                                    } else {
                                        spawnEffect(center[0], center[1], actor.facing, effect, effectArg);
                                    }
                                    if (applyDamage(target, (byte) damage, effect)) {
                                        stepActor(hits[index]);
                                        return result;
                                    }
                                    applyStateTable(target, 3);
                                    // Knockback follows vars[5]. A value of 5 slides 1 pixel a
                                    // frame away, 10 also jumps 4 pixels a frame, and 20 or 30
                                    // stand still.
                                    switch (target.vars[5]) {
                                        case 5:
                                            target.velX = (target.x < actor.x ? -1 : 1) * 256;
                                            target.velY = 0;
                                            break;
                                        case 10:
                                            target.velX = (target.x < actor.x ? -1 : 1) * 256;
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
                                    spawnEffect(center[0], center[1], actor.facing, 31, 3);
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
                                                if (Actor2.overlaps(actor, 0, target, 0, false)) {
                                                    actor.velX = (actor.facing == 2 ? -1 : 1) << 8;
                                                }
                                                world.moveSprite(actor, null, false);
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
                            stepActor(hits[index]);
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
        short[] center = new short[2];
        int left1 = actor.x + actor.boxes.getOffsetX(box);
        int right1 = left1 + actor.boxes.getWidth(box);
        int left2 = other.x + other.boxes.getOffsetX(otherBox);
        int right2 = left2 + other.boxes.getWidth(otherBox);
        int top1 = actor.y + actor.boxes.getOffsetY(box);
        int bottom1 = top1 + actor.boxes.getHeight(box);
        int top2 = other.y + other.boxes.getOffsetY(otherBox);
        int bottom2 = top2 + other.boxes.getHeight(otherBox);
        center[0] = (short) ((Math.max(left1, left2) + Math.min(right1, right2)) >> 1);
        center[1] = (short) ((Math.max(top1, top2) + Math.min(bottom1, bottom2)) >> 1);
        return center;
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
                updateGunner(actor, index);
                return;
            case 7:
                updateBoomerangThrower(actor, index);
                return;
            case 9:
                updateHopper(actor, index);
                return;
            case 10:
                try {
                    updateFlameFlyer(actor, index);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 11:
                updateDrone(actor, index);
                return;
            case 12:
                updateRunner(actor, index);
                return;
            case 15:
                updateTurret(actor, index);
                return;
            case 16:
                updateGrenadeThrower(actor, index);
                return;
            case 18:
                updateBulletFlyer(actor, index);
                return;
            case 19:
                updateDasher(actor, index);
                return;
            case 23:
                updateDroneHive(actor, index);
                return;
            case 28:
                updateRunnerSpawner(actor, index);
                break;
            default:
                break;
        }
    }

    private void updateDroneHive(Actor2 actor, int index) {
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
                spawned.setFixedPosition((actor.x + getBoxCenterX(actor)) << 8, (actor.y + getBoxCenterY(actor)) << 8);
                initEnemyHealth(spawned, 2, stage);
                spawned.vars[5] = 5;
                spawned.vars[9] = -1;
                spawned.vars[18] = 100;
                spawned.children = new Actor2[5];
                spawned.variant = 4;
                applyStateTable(spawned, 30);
                world.addSprite(5, spawned);
                actor.state = 24;
                actor.setAnimation(3, 0);
                return;
            case 3:
                tickOnTrigger(actor, 32);
                return;
            case 14:
                addBeamToPlayer(actor);
                return;
            case 27:
                killEnemy(actor, 1);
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


    private void updatePlatform(Actor2 obj)
	{
		
		switch (obj.state)
		{
		case 0:
			obj.setFixedPosition(obj.x - obj.boxes.getOffsetX(0) - (world.gridWidth >> 1) << 8, obj.y - obj.boxes.getOffsetY(0) - (world.gridHeight >> 1) << 8);
			
			obj.vars[2] = obj.x / world.gridWidth;
			obj.vars[3] = obj.y / world.gridHeight;
			
			
				obj.state = (obj.variant > 5 ? (byte) 1 : (byte) 2);
				break;
			
		case 1:
			boolean playerOn = false, playerAhead = false;
			if (Actor2.overlaps(obj, 3, player, 4, false))
				playerOn = true;
			else
			{
				
				if ((obj.velY > 0 && getBottomY(obj, 0) < getBottomY(player, 0)) ||
					 obj.velY < 0 && getBottomY(obj, 0) > getBottomY(player, 0))
					playerAhead = true;
				
				
				if ((obj.velX > 0 && getRightX(obj, 0) < getLeftX(player, 0)) ||
					 obj.velX < 0 && getLeftX(obj, 0) > getRightX(player, 0))
					playerAhead = true;
			}
			
			if (playerOn)
			{
				
				obj.state = 3;
				obj.timer = 10;
			}
			else if (playerAhead)
			{
				
				obj.state = 4;
				obj.timer = 10;
			}
			
			break;
			
		case 2:
			obj.vars[1] = obj.y;
			
			int halfCellAhead;
			if (obj.velX != 0)
			{
				halfCellAhead = (obj.velX > 0 ? 1 : -1) * (world.gridWidth >> 1);
				if (Math.abs(((obj.x + halfCellAhead) / world.gridWidth) - obj.vars[2]) > obj.variant)
				{
					obj.vars[2] = obj.x / world.gridWidth;
					obj.velX = -obj.velX;
					
					if (obj.variant > 5)
						obj.state = 5;
				}
			}
			
			if (obj.velY != 0)
			{
				halfCellAhead = (obj.velY > 0 ? 1 : -1) * (world.gridHeight >> 1);
				if (Math.abs(((obj.y + halfCellAhead) / world.gridHeight) - obj.vars[3]) > obj.variant)
				{
					obj.vars[3] = obj.y / world.gridHeight;
					obj.velY = -obj.velY;
					
					if (obj.variant > 5)
						obj.state = 5;
				}
			}
			
			
			moveWithOffset(obj, null, false, obj.velX, obj.velY);
			
			break;
			
		case 3:
			if (obj.timer-- < 0)
			{
				
				if (Actor2.overlaps(obj, 3, player, 4, false))
					obj.state = 2;
				else
					obj.state = 1;
			}
			
			break;
		case 4:
			if (obj.timer-- < 0)
			{
				
				if (obj.velY != 0)
				{
					if ((obj.velY > 0 && getBottomY(obj, 0) < getBottomY(player, 0)) ||
						 obj.velY < 0 && getBottomY(obj, 0) > getBottomY(player, 0))
						obj.state = 2;
					else
						obj.state = 1;
				}
				
				if (obj.velX != 0)
				{
					if ((obj.velX > 0 && getRightX(obj, 0) < getLeftX(player, 0)) ||
						 obj.velX < 0 && getLeftX(obj, 0) > getRightX(player, 0))
						obj.state = 2;
					else
						obj.state = 1;
				}
			}
			break;
		case 5:
			
			if (!Actor2.overlaps(obj, 3, player, 4, false))
				obj.state = 1;
			
			break;
		}
	}

    
    private void pushOverlaps(Actor2 obj)
	{
		if (obj.boxes.masks[4] != 1) return;
		
		byte[] hits;
		
		for (int i = (hits = this.world.findCollisions(obj, 4, this.world.spriteLayers[0], 1, false, false)).length-1; i >= 0; i--)
		{
			
			if (this.world.spriteLayers[0][hits[i]].type != 32)
				addLinked(obj, this.world.spriteLayers[0][hits[i]]);
		}

	}

	
	
	
	private static void addLinked(Actor2 obj, Actor2 linked)
	{
		int i;
		for (i = linked.children.length-1; i >= 0; i--)
			if (linked.children[i] == obj) break;
			
		if (i < 0)
		{
			linked.children = Actor2.resizeArray(linked.children, 0, 1);
			linked.children[0] = obj;
		}
	}
	
	
	
	private static void removeLinked(int index, Actor2 obj)
	{
		obj.children = Actor2.resizeArray(obj.children, index, -1);
	}
	
	
	
	// Moves the sprite; riders standing on it are carried along by the same offset
	private int moveWithLinked(Actor2 obj, int[] hits, boolean flag)
	{
		int ans = 0;
		
		
		
		boolean linkedExists;
		// Only type 22 (bit 0x400000) carries riders. Before moving, a rider is dropped if its box
		// 4 no longer has mask 1 or no longer touches the carrier's box 0. The loop runs backwards
		// so removals do not skip entries.
		if (linkedExists = (((1 << obj.type) & 0x400000) != 0 && obj.children != null && obj.children.length > 0))
		{
			
			for (int i = obj.children.length-1; i >= 0; i--)
			{
				Actor2 linkedObj;
				
				if ((linkedObj = obj.children[i]).boxes.masks[4] != 1 || !TileMap.collides(linkedObj, 4, obj, 0, false))
					removeLinked(i, obj);	

			}
		}
		
		int oldX, oldY, dx, dy;
		
		
		oldX = obj.fixedX; oldY = obj.fixedY;
		
		
		dx = obj.velX; dy = obj.velY;
		
		
		// Order depends on direction. When falling or level, the carrier moves first and riders
		// follow by the distance it actually covered. When rising, riders move first by the
		// requested velocity and then the carrier moves. Either way the sprite in front along the
		// motion moves first.
		if (obj.velY >= 0)
		{
			ans = this.world.moveSprite(obj, hits, flag);
			
			dx = obj.fixedX - oldX; dy = obj.fixedY - oldY;
		}
		
		
		if (linkedExists)
		{
			for (int i = obj.children.length-1; i >= 0; i--)
			{
				moveWithOffset(obj.children[i], hits, flag, dx, dy);
			}
		}
		
		
		if(obj.velY < 0)
			ans = this.world.moveSprite(obj, hits, flag);
		
		return ans;
	}
	
	
	private int moveWithOffset(Actor2 obj, int[] hits, boolean flag, int dx, int dy)
	{
		int tempX, tempY, ans;
		
		
		tempX = obj.velX; tempY = obj.velY;
		
		
		obj.velX = dx; obj.velY = dy;
		
		ans = moveWithLinked(obj, hits, flag);
		
		
		obj.velX = tempX; obj.velY = tempY;
		
		return ans;
	}
	
	
	/**
	 * Lands obj on type-22 platforms. Riding means the box-0 masks share a bit. Otherwise a
	 * landing is found when obj's bottom was at or above the platform's old top (vars[21] against
	 * col.vars[1]) and is now at or below its current top, and obj is moved onto it. Resting
	 * exactly on top applies landState (unless negative) and registers obj as a rider.
	 */
	private void checkStandingOn(Actor2 obj, int landState)
	{
		byte[] hits; int bottom;
		boolean riding;
		
		
		
		for (int i = (hits = this.world.findCollisions(obj, 0, this.world.spriteLayers[0], 0, false, false)).length-1; i >= 0; i--)
		{
			Actor2 col = this.world.spriteLayers[0][hits[i]];
			
			
			
			if (col.type == 22)
			{
				
				riding = (obj.boxes.masks[0] & col.boxes.masks[0]) != 0;
				
				
				bottom = obj.boxes.getOffsetY(0) + obj.boxes.getHeight(0);
				
				int colTop = col.boxes.getOffsetY(0);
				
				
				if (riding)
				{
					
					// Snaps onto the top only while the platform is still or rising. A falling
					// platform carries its riders through moveWithLinked instead.
					if (col.velY <= 0)
						obj.setFixedPosition(obj.fixedX, col.fixedY + (colTop - bottom << 8));
				}
				
				else if (obj.vars[21] + bottom <= col.vars[1] + colTop && obj.y + bottom >= col.y + colTop)
				{
					
					
					
					if ((obj.boxes.masks[0] & col.boxes.masks[0]) == 0)
						this.world.moveSpriteBy(obj, null, false, 0, col.y + colTop - (obj.y + bottom) << 8);
					
					riding = true;
				}
			
				
				if (riding && obj.y + bottom == col.y + colTop)
				{
					
					if (landState >= 0)
					{
						
						switch (obj.type)
						{
						case 0:
							
							setAction(obj, landState, 0);
							break;
							
						case 17:
							
							obj.state = (byte) landState;
							break;
						}
					}
					
					addLinked(obj, col);
				}
			}
		}
	}
	
    
	private static void endUpdate(Actor2 obj)
	{
		obj.animate();
	}
	
	private static void endFrame(Actor2 obj)
	{
		obj.animate();
	}

	private void updatePickup(Actor2 obj)
	{
		
		int posY;
		
		switch(obj.state)
		{
		case 0:
			obj.timer++;
			
			posY = obj.vars[1] + FixedMath.sin((obj.timer << 8) * obj.vars[2]) * obj.vars[3];
			
			obj.setFixedPosition(obj.fixedX, posY);
			obj.vars[1] = posY;
			
			
			if (obj.variant >= 9)
			{
				if (obj.vars[6] == 0)
				{
					
					
					if (obj.timer >= 50)
					{
						if (obj.timer >= 100)
						{
							world.removeSprite(2, obj);
						
						}
						else
						{
							if (GameUtil.tick % 2 == 0)
								obj.visible = false;
							else
								obj.visible = true;
						}
					}
				}
			}
			
			break;
			
		case 1:
			updateFlight(obj, false, false);
			
			
			if (obj.timer <= 0)
			{
				obj.vars[1] = obj.fixedY - 1280;
				obj.vars[2] = 50;
				obj.vars[3] = 1;
				
				obj.state = 0;
			}
			break;
			
		case 2:
			obj.timer--;
			
			if (obj.timer > 0)
			{
				obj.setFixedPosition(this.player.x + this.player.boxes.getOffsetX(3) << 8, this.player.y + this.player.boxes.getOffsetY(3) << 8);
			}
					
			else
			{
				if (obj.variant < 8)
				{
					if (stage == 0 && obj.variant == 0)
					{
						
						
						setMessage('5');
					}
					else
					{
						this.stage2 = 0;
						InputState.setState(51);
					}
				}
				
				
				
				world.removeSprite(2, obj);
			}
			break;
		}
		
		
		
		
		
		endUpdate(obj);
	}
	
	private static boolean inRange(int value, int min, int max)
	{ 
		return (value >= min && value < max);
	}
	
	/**
	 * Rolls for item drops at obj. Normally a roll below 40 gives a drop. When player.vars[19]
	 * (lives) is 1, the chance widens to 80 and row 1's low end drops to 0, so every roll below 99
	 * yields variant 15, which adds a life.
	 */
	private void dropItems(Actor2 obj)
	{
		
		dropTable[0][0][1] = (player.vars[19] == 1 ? (byte) 80 : (byte) 40);
		dropTable[0][0][1] = (player.vars[19] == 1 ? (byte) 80 : (byte) 40);
		
		Actor2 spawn;
		
		
		
		int num = GameUtil.random(0, 100);
		
		if (inRange(num, dropTable[0][0][0], dropTable[0][0][1]))
		{
			
			// The low end of row 1 is set again on every successful roll, so it returns to 94 once
			// lives are no longer 1.
			dropTable[0][1][0] = (player.vars[19] == 1 ? (byte) 0 : (byte) 94);
			
			
			byte amount; 
			int angle, angleVar;
			
			if ((amount = dropTable[0][0][2]) == 0) return;
			
			angle = FixedMath.divide((90 << 8) * 3, (amount == 1 ? 1 : amount - 1));
			
			for (int i = 0; i < amount; i++)
			{
				num = GameUtil.random(0, 100);
				
				
				for (int j = 1; j < dropTable[0].length; j++)
				{
					if (inRange(num, dropTable[0][j][0], dropTable[0][j][1]))
					{
						
						spawn = this.world.sprites[17].copy();
						spawn.variant = dropTable[0][j][2];
						spawn.state = 1;
						
						
						
						spawn.setFixedPosition(obj.fixedX, obj.fixedY - (10 << 8));
						spawn.setAnimation(itemAnimation(spawn.variant), 0);
						
						
						
						
						angleVar = FixedMath.mul(angle, j);
						
						
						spawn.velX = FixedMath.mul(FixedMath.cos(angleVar), GameUtil.random(6 << 8, 10 << 8));
						spawn.velY = -FixedMath.mul(FixedMath.sin(angleVar), GameUtil.random(6 << 8, 10 << 8));
						
						spawn.vars[4] = spawn.velX;
						spawn.vars[5] = spawn.velY;
						
						
						spawn.timer = 2;
						
						if (!this.world.hitsCell(spawn, 0, 1, false))
						{
							this.world.addSprite(2, spawn);
						}
						
						break;
					}
				}
			}
		}
	}
	
	private static byte itemAnimation(int spriteFrameNum)
	{
		byte ans;
		
		switch(spriteFrameNum)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			ans = 0;
			break;
		case 8:
			ans = 1;
			break;
		case 9:
			ans = 2;
			break;
		case 10:
			ans = 3;
			break;
		case 11:
			ans = 4;
			break;
		case 12:
			ans = 5;
			break;
		case 13:
			ans = 6;
			break;
		case 14:
			ans = 7;
			break;
		case 15:
			ans = 8;
			break;
		case 25:
			ans = 9;
			break;
		default:
			ans = 9;
		}
		
		
		
		
		
		return ans;
		
	}

	private void updateCountdown(Actor2 obj)
	{
		obj.timer--;
		
		obj.visible = true;
		
		
		if (obj.timer <= 0)
		{
			this.world.removeSprite(9, obj);
		}
		
		
		
		
		
		endUpdate(obj);
	}
	
	

	private void updateUnlessBlocked(Actor2 obj)
	{
		
		long actionBit = (1L << player.action);
		
		
		if ((actionBit & 0x10300000L) != 0)
			return;
		
		
		
		
		endUpdate(obj);
	}
	
	
	/**
	 * Applies gravity plus floor bounces. While timer > 0, each floor hit uses one bounce, applies
	 * friction and relaunches upward at three quarters of vars[1], which then holds the new speed:
	 * -4096 gives -3072, then -2304. After the last bounce, zeroPad sprites move with no collision
	 * at all. With moving set, the sprite spins through frames vars[2] to vars[2] + 3, backwards
	 * when moving left.
	 */
	private void updateFlight(Actor2 obj, boolean zeroPad, boolean moving)
	{
		
		
		obj.velY += 448;
		
		
		if (obj.timer > 0)
		{
			if ((this.world.moveSprite(obj, null, false) & 1) != 0)
			{
				obj.timer--;
				obj.velX = addMagnitude(obj.velX, FRICTION);
				obj.velY = -Math.abs(obj.vars[1] * 3 >> 2);
				obj.vars[1] = obj.velY;
			}				
		}
		else
			if (zeroPad)
				obj.applyVelocity();
		
		
		if (moving)
		{
			int firstFrame = obj.vars[2];
			
			if (obj.velX >= 0)
				obj.advanceAnimation(firstFrame, firstFrame + 3);
			else
				rewindAnimation(obj, firstFrame, firstFrame + 3);
		}
		
		
		if (this.viewport.isOffScreen(obj))
		{
			
			world.removeSprite(9, obj);
		}	
	}
	
	private static void rewindAnimation(Actor2 obj, int start, int min)
	{
		if (start >= min) return;

		if (obj.frame >= 0 && obj.frame > start)
			obj.stepBack();
		else
			obj.setAnimation(obj.action, min);
	}
	

	private void updateBullet(Actor2 obj, boolean move)
	{
		int flag;
		boolean somethingHappened = false;
		
		if (move)
		{
			
			flag = this.world.moveSprite(obj, null, false);

			if (GameUtil.hasBits(flag, 71))
			{
				somethingHappened = true;
				
				
				flag = obj.x + obj.boxes.getOffsetX(0) + (obj.facing == 2 ? obj.boxes.getWidth(0) - 1 : 0);
				
				
				
				spawnEffect(flag, obj.y, obj.facing, 5, 2);
				

			}
		}
		
		
		
		int hitIndex = findTarget(obj, 3, 5, 0, 5, 2);
		
		if (hitIndex != -1)
		{
			
			somethingHappened = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			
			
			spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			somethingHappened = true;
		}
		
		
		if (somethingHappened)
		{
			this.world.removeSprite(6, obj);
		}
	}
	
	
	private void updateGrenade(Actor2 obj)
	{
		int flag;
		
		switch(obj.state)
		{
		case 0:
		
			obj.state = 1;
			obj.timer = 5;
			break;
	
		case 1:
			obj.velY += 448;
			
			if (((flag = this.world.moveSpriteKeepVel(obj, null, false, true, true)) & 1) != 0)
			{
				obj.velY = -obj.velY;
				obj.setAnimation(0, 1);
				obj.timer--;
			}
			else if ((flag & 6) != 0)
			{
				obj.velX = -obj.velX >> 1;
				obj.setAnimation(0, 2);
				obj.timer--;
			}
			else if ((flag & 0x40) != 0)
			{
				obj.setAnimation(0, 1);
				obj.velY = -obj.velY;
				obj.timer--;
			}
			else obj.setAnimation(0, 0);
			
			break;
		}
		
		
		boolean removeSprite = false;
		
		if (obj.timer < 0)
		{
			
			spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
			removeSprite = true;
		}
		
		
		int hitIndex = findTarget(obj, 3, 5, 4, 13, 5);
		
		if (hitIndex != -1)
		{	
			
			removeSprite = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
			removeSprite = true;
		}
		
		
		
		if (removeSprite)
			world.removeSprite(6, obj);
	}
	
	private void updateBolt(Actor2 obj)
	{
		
		switch(obj.state)
		{
		case 0:
			obj.state++; 
			break;
			
		case 1:
			if (GameUtil.tick % 4 != 0) break;
			
			spawnEffect(obj.x + obj.boxes.getOffsetX(3), obj.y, obj.facing, 29, 7);
			break;
			
		case 2:
			if (obj.timer-- < 0)			
			{			
				
				for (int i = 0; i < 4; i++)				
				{					
					spawnEffect(obj.x + GameUtil.random(-30, 30), obj.y + GameUtil.random(-30, 30), obj.facing, 13, 5);
				}				
				
				
				this.world.removeSprite(6, obj);
			}
			else 
				obj.applyVelocity();				
			break;
		}
		
		
		if (obj.state != 2)
		{
			boolean somethingHappened = false;
			
			int hitIndex = findTarget(obj, 3, 5, 1, 13, 5);
			
			if (hitIndex != -1)
			{
				
				somethingHappened = true;
			}
			
			int flag = this.world.moveSprite(obj, null, false);
			
			if (GameUtil.hasBits(flag, 71))
			{
				
				somethingHappened = true;
				
				
				flag = obj.x + obj.boxes.getOffsetX(0) + (obj.facing == 2 ? obj.boxes.getWidth(0) - 1 : 0);
				
				
				
				spawnEffect(flag, obj.y, obj.facing, 13, 5);
			}
			
			
			if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
			{
				
				
				spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
				somethingHappened = true;
			}
			
			
			if (somethingHappened)
			{
				this.world.removeSprite(6, obj);
			}
		}
	}
	
	
	private void updateDroneShot(Actor2 obj)
	{
		
		
		switch(obj.state)
		{
		case 0:
			obj.state++; 
			break;
		}
		
		
		boolean somethingHappened = false;
		
		
		int flag = this.world.moveSprite(obj, null, false);
		
		if (GameUtil.hasBits(flag, 71))
		{
			somethingHappened = true;
			
			
			flag = obj.x + obj.boxes.getOffsetX(0) + (obj.facing == 2 ? obj.boxes.getWidth(0) - 1 : 0);
			
			
			
			spawnEffect(flag, obj.y, obj.facing, 5, 2);
		}

		
		int hitIndex = findTarget(obj, 3, 5, 2, 5, 2);
		
		if (hitIndex != -1)
		{
			
			somethingHappened = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			
			
			spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			somethingHappened = true;
		}
		
		
		
		if (somethingHappened)
		{

			this.world.removeSprite(6, obj);
		}
	}
	
	private void updateBoomerang(Actor2 obj)
	{
		
		if (obj.vars[2]-- > 0) return;
		
		
		int dir;
		
		switch(obj.state)
		{
		case 0:
			
			dir = (obj.owner.facing == 2 ? 1 : -1);
			obj.velX = ((dir * 16) << 8);
			obj.state = 1;
			break;
		case 1:
			if (obj.owner.state != 16)
			{
				obj.state = 2;
				return;
			}
			
			if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
			{
				
				
				spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			}
			
			int prev = obj.velX;
			obj.velX += (((obj.velX > 0 ? -1 : 1) * 2) << 8);
			
			obj.applyVelocity();
			

			
			if ((prev > 0 && obj.velX <= 0) ||
					(prev < 0 && obj.velX >= 0))
			{
				obj.timer = 10;
				obj.velX = 0;
				obj.state = 4;
			}
			
			break;
		case 2:
			obj.applyVelocity(); 
			
			
			if (this.viewport.isOffScreen(obj))
			{
				
				world.removeSprite(6, obj);
			}
			
			break;
			
		case 3:
			
			if (moveToward(obj, obj.owner, obj.owner.boxes.getOffsetX(3), obj.owner.boxes.getOffsetY(3), 0, 0)[0] == 1)
			{
				world.removeSprite(6, obj);
				applyStateTable(obj.owner, 17);
			}
			
			
			break;
			
		case 4:
			if (obj.timer-- < 0) obj.state = 3;
			break;
		}
		
		findTarget(obj, 3, 5, 3, -1, 2);
		
	
		endUpdate(obj);
	}
	
	private void updateDasher(Actor2 obj, int index)
	{	
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		switch (obj.state)
		{	
			case 3:
				tickHurt(obj, 23);
				break;
			case 6: 
			case 7: 
			case 8: 
				tickHeld(obj, 6, 7);
				return;	
			
			case 9: 
				followPath(obj, 14, 6);
				return;
				
			case 10: 
				tickKnockedFlying(obj, 26);
				return;
				
			case 11: 
				tickKnockedFlying(obj, 12);
				return;
		
			case 23: 
				tickIdle(obj, 26); 
				return;
		
			case 26: 
				dash(obj);
				
				if (obj.state == 27) 
				{ 
					obj.vars[2] = 0; 
					return; 
				}
				
				break;
			
			case 27: 
				killEnemy(obj, 1); 
				return;
		
				
			case 28: 
				obj.vars[9] = -1; 
				tickKnockedFlying(obj, 12); 
				
				return; 	
		}
		
		
		
	}
	
	private void updateBulletFlyer(Actor2 obj, int index)
	{
		
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		byte lastState = obj.state;
		
		switch(obj.state)
		{
		
	
			case 2: 
			
				attackWindow(obj, index, 4, 6, 2, 4, 2);
				break;
		
			case 3: 
				tickHurt(obj, 32);
				break;
			
			case 4: 
				tickPursue(obj, 22); 
				break;
			
			case 6:
			case 7: 
			case 8: 
				tickHeld(obj, 6, 7);
				break;	
			
			case 9:
				followPath(obj, 14, 6);
				break;	
			
			case 10: 
				tickKnockedFlying(obj, 4);
				break;
				
			case 11:
				tickKnockedFlying(obj, 12);
				break;
					
			case 12: 
				tickRecover(obj, 4); 
				break;
		
			
			case 15: 
				updateCooldown(obj, 10); 
				break;
		
			case 22: 
				tickPursue(obj, 22);
				checkHit(obj, world.spriteLayers[3], 23);
				break;
		
			case 23: 
				tickTimed(obj, 2, true); 
				break;
		
			case 27: 
				killEnemy(obj, 1); 
				break;
				
			case 28: 
				obj.vars[9] = -1; 
				tickKnockedFlying(obj, 12);
				break;
		
			case 32: 
				tickWait(obj, 4); 
				break;
				
			
		}
		
	
		if (lastState != obj.state && (obj.state == 4 || obj.state == 22 || obj.state == 31))
		{

			obj.vars[13] = obj.fixedX;
			obj.vars[14] = obj.fixedY;
			obj.vars[15] = 20;
			obj.vars[16] = 10;
		}
	}
	
	private void updateGrenadeThrower(Actor2 obj, int index)
	{
		
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
	
		switch(obj.state)
		{
			case 2: 
				attackWindow(obj, index, 27, -1, 0, 18, obj.animations[3].length - 1);
				obj.vars[6] = 2;
				return;
			case 3: 
				tickHurt(obj, 2);
				break;
			case 14: 
				addBeamToPlayer(obj);
				return;
			case 18: 
				waitForAnim(obj);
				return;
			case 27: 
				killEnemy(obj, 1);
				return;
		}
		
		
	}
	
	private void updateTurret(Actor2 obj, int index)	
	{				
		if (obj.vars[2] > 0)
		{	
			obj.vars[2]--;				
			return;			
		}				
		
	
		
		switch(obj.state)
		{
			case 2: 
				attackWindow(obj, index, 4, -1, 0, 23, obj.animations[0].length - 1);
				return;
			case 3: 
				tickHurt(obj, 23);
				break;
			case 14:
				addBeamToPlayer(obj);
				return;
			case 17: 
				countDown(obj, 2);
				return; 
			case 23: 
				tickWait(obj, 2); 
				return;
			case 27: 
				killEnemy(obj, 1);
				return;
		}
	}
	
	private void updateRunner(Actor2 obj, int index)
	{
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		switch(obj.state)
		{
		
		case 0: 
			tickChase(obj, 23, 1);
			return;
	
		case 1: 
			tickPatrol(obj, 0);
			checkHit(obj, world.spriteLayers[3], 23);
			return;
	
		case 6:
		case 7: 
		case 8: 
			tickHeld(obj, 6, 7);
			return;
			
		case 9: 
			followPath(obj, 14, 6);
			return;
				
		case 28: 
			obj.vars[9] = -1;
		case 10: 
		case 11: 
		
			tickKnockedFlying(obj, 12);
			return;
	
		case 12: 
			tickRecover(obj, 22);
			return;
		
		
		case 23: 
			obj.velY += 448;
			tickIdle(obj, 26);
			return;
		
		case 26:
			dash(obj);
			
			if (obj.state == 27) 
			{ 
				obj.vars[2] = 0; 
				
				
				
			}
			
			break;
			
		case 27: 
			killEnemy(obj, 0);
			return;
		}
	}
	

    
    private void updateDrone(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int state = actor.state;
        switch (actor.state) {
            case 2: {
                this.attackWindow(actor, index, 24, -1, 0, 4, 3);
                break;
            }
            case 22: {
                this.tickPursue(actor, 1);
                this.checkHit(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 23: {
                this.tickIdle(actor, 2);
                break;
            }
            case 1: {
                this.tickPursue(actor, 22);
                if (actor.state == 22) {
                    actor.flip(2);
                }
                this.checkHit(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 6: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 11: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 10: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 12: {
                this.tickRecover(actor, 4);
                break;
            }
            case 3: {
                this.tickHurt(actor, 32);
                if (actor.state == 32) {
                    actor.vars[19] = actor.col;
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
                this.killEnemy(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.tickKnockedFlying(actor, 12);
                break;
            }
        }
        if (state != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.fixedX;
            actor.vars[14] = actor.fixedY;
            actor.vars[15] = 20;
            actor.vars[16] = 10;
            actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
        }
    }
    
    private void updateFlameFlyer(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int state = actor.state;
        switch (actor.state) {
            case 2: {
                actor.vars[5] = 5;
                this.attackWindow(actor, index, 25, 6, 2, 24, actor.animations[2].length - 1);
                break;
            }
            case 22: {
                actor.vars[5] = 20;
                this.tickPursue(actor, 1);
                this.checkHit(actor, this.world.spriteLayers[3], 23);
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
                    actor.flip(2);
                }
                this.checkHit(actor, this.world.spriteLayers[3], 2);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 6: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 11: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 10: {
                actor.vars[5] = 5;
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 12: {
                actor.vars[5] = 5;
                this.tickRecover(actor, 4);
                break;
            }
            case 3: {
                actor.vars[5] = 5;
                this.tickHurt(actor, 32);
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
                this.addBeamToPlayer(actor);
                break;
            }
            case 27: {
                this.killEnemy(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.tickKnockedFlying(actor, 12);
                break;
            }
        }
        if (state != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.fixedX;
            actor.vars[14] = actor.fixedY;
            actor.vars[15] = 25;
            actor.vars[16] = 12;
            actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
        }
    }
    
    private void updateHopper(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int collisionFlags = 0;
        if (actor.state == 19 || actor.state == 20 || actor.state == 21) {
            collisionFlags = this.world.moveSprite(actor, null, false);
            final int centerX2 = (actor.x + (actor.boxes.getOffsetX(3) >> 1) * ((actor.velX >= 0) ? 1 : -1)) / this.world.gridWidth;
            if (Math.abs(centerX2 - actor.vars[19]) >= actor.patrolRange || (collisionFlags & 0x6) != 0x0) {
                actor.vars[19] = centerX2 + ((actor.velX > 0) ? -1 : 1);
                this.applyStateTable(actor, 1);
            }
        }
        switch (actor.state) {
            case 19: {
                this.tickRising(actor);
                if (actor.state == 20) {
                    actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
                    break;
                }
                break;
            }
            case 21: {
                this.tickTriggered(actor);
                if (actor.state == 19) {
                    actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
                    break;
                }
                break;
            }
            case 20: {
                this.tickLanding(actor, collisionFlags);
                break;
            }
            case 6: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 7:
            case 8: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 1: {
                actor.velY += 448;
                if (((collisionFlags = this.world.moveSprite(actor, null, false)) & 0x39) == 0x0) {
                    actor.advanceAnimation(0, 0);
                }
                else {
                    actor.advanceAnimation(3, 3);
                }
                --actor.timer;
                if (actor.timer > 10) {
                    return;
                }
                if (actor.timer == 10) {
                    actor.flip(2);
                    return;
                }
                if (actor.timer < 0) {
                    this.applyStateTable(actor, 19);
                    actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
                    return;
                }
                return;
            }
            case 11: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 10: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 12: {
                this.tickRecover(actor, 19);
                break;
            }
            case 3: {
                this.tickHurt(actor, 32);
                break;
            }
            case 32: {
                this.tickWait(actor, 20);
                break;
            }
            case 27: {
                this.killEnemy(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                this.tickKnockedFlying(actor, 12);
                break;
            }
        }
    }
    
    private void updateBoomerangThrower(Actor2 actor, int index) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 2: {
                this.attackWindow(actor, index, 8, -1, 0, 16, 3);
                if (actor.timer <= 0) {
                    actor.vars[6] = 2;
                    this.applyStateTable(actor, 16);
                    break;
                }
                break;
            }
            case 3: {
                this.tickHurt(actor, 32);
                break;
            }
            case 4: {
                this.timerWait(actor, 0);
                break;
            }
            case 16: {
                if (actor.timer-- < 0) {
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
                this.addBeamToPlayer(actor);
                break;
            }
            case 0: {
                this.tickChase(actor, 23, 1);
                break;
            }
            case 1: {
                this.tickPatrol(actor, 0);
                this.checkHit(actor, this.world.spriteLayers[3], 23);
                break;
            }
            case 23: {
                this.tickTimed(actor, 2, false);
                break;
            }
            case 27: {
                this.killEnemy(actor, 1);
                break;
            }
            case 32: {
                this.tickWait(actor, 4);
                break;
            }
        }
    }
    
    private void updateGunner(Actor2 actor, int index) {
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
                this.checkHit(actor, this.world.spriteLayers[3], 23);
                break;
            }
            case 2: {
                this.attackWindow(actor, index, 4, 6, 2, 4, 0);
                actor.velY += 448;
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 3: {
                this.tickHurt(actor, 32);
                break;
            }
            case 4: {
                this.tickTimed(actor, 0, false);
                actor.velY += 448;
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 5: {
                this.fireShot(actor, index, 6, 2, 4);
                break;
            }
            case 7:
            case 8: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 6: {
                this.tickHeld(actor, 6, 7);
                break;
            }
            case 11: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 10: {
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 9: {
                this.followPath(actor, 14, 6);
                break;
            }
            case 14: {
                this.addBeamToPlayer(actor);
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
                this.tickRecover(actor, 13);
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
                this.tickKnockedFlying(actor, 12);
                break;
            }
            case 32: {
                this.tickWait(actor, 1);
                if (actor.state == 1 && actor.facing == this.player.facing) {
                    actor.flip(2);
                    break;
                }
                break;
            }
            case 27: {
                actor.vars[10] = 0;
                if (actor.vars[8] == 1) {
                    // splits into two pieces flying apart in opposite directions
                    final Actor2 next = this.world.sprites[18].copy();
                    next.setFixedPosition(actor.fixedX, actor.fixedY);
                    this.initEnemyHealth(next, 9, this.stage);
                    next.vars[5] = 5;
                    next.vars[9] = -1;
                    next.col = actor.col;
                    next.row = actor.row;
                    next.vars[18] = 100;
                    next.vars[19] = next.col;
                    next.patrolRange = actor.patrolRange;
                    next.children = new Actor2[5];
                    this.applyStateTable(next, 10);
                    next.velX = -2560;
                    if (!this.world.hitsCell(actor, 3, 1, false)) {
                        this.world.addSprite(5, next);
                    }
                    final Actor2 next2 = this.world.sprites[19].copy();
                    next2.setFixedPosition(actor.fixedX, actor.fixedY);
                    this.initEnemyHealth(next2, 10, this.stage);
                    next2.vars[5] = 5;
                    next2.vars[9] = -1;
                    next2.vars[18] = 100;
                    next2.children = new Actor2[5];
                    this.turnAround(next2, (next2.x < this.player.x) ? 1 : -1);
                    this.applyStateTable(next2, 10);
                    next2.velX = 2560;
                    this.world.addSprite(5, next2);
                }
                this.killEnemy(actor, 1);
                break;
            }
        }
    }
    
    private void launchEntity(Actor2 source, int slot) {
        final Actor2 e = this.world.sprites[slot].copy();
        e.setFixedPosition(source.x + source.boxes.getOffsetX(3) << 8, source.y + source.boxes.getOffsetY(3) << 8);
        e.facing = source.facing;
        switch (e.type) {
            case 27: {
                e.velX = (e.facing == 2 ? 1 : -1) * 1024;
                e.velY = -3072;
                break;
            }
            default: {
                e.velX = (source.facing == 2 ? 1 : -1) * 1280;
                e.velY = 0;
                break;
            }
        }
        if (e.facing == 6) {
            e.flip(2);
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
        if (actor.timer-- < 0) {
            this.applyStateTable(actor, gotoState);
        }
    }
    
    private void tickRecover(Actor2 actor, int targetState) {
        actor.velY += 448;
        actor.velX = this.addMagnitude(actor.velX, FRICTION);
        this.world.moveSprite(actor, null, false);
        --actor.timer;
        if (actor.timer < 0) {
            actor.vars[13] = actor.fixedX;
            this.applyStateTable(actor, targetState);
        }
    }
    
    private void stopMoving(Actor2 actor, int targetState) {
        actor.velX = this.addMagnitude(actor.velX, FRICTION);
        final int r = this.world.moveSprite(actor, null, false);
        if (-1 != this.findTarget(actor, 5, 5, 7, 13, 5)) {
            actor.vars[12] += 100;
            this.applyDamage(actor, (byte)7, -1);
            this.applyStateTable(actor, targetState);
        }
        if (GameUtil.hasBits(r, 6)) {
            this.applyStateTable(actor, targetState);
        }
        if (actor.velX == 0) {
            this.applyStateTable(actor, targetState);
        }
    }
    
    private void tickKnockedFlying(Actor2 actor, int onTargetState) {
        actor.velY += 448;
        actor.velX = (actor.facing == 2 ? -1 : 1) * Math.abs(actor.velX);
        if (GameUtil.hasBits(this.world.moveSprite(actor, null, false), 7)) {
            this.viewport.indices[0] = ((actor.state == 28) ? 0 : 4);
            this.applyDamage(actor, (byte)8, 1);
            if (actor.vars[0] > 0) {
                this.applyStateTable(actor, onTargetState);
                actor.vars[14] = actor.fixedY - 2560;
            }
        }
        if (-1 != this.findTarget(actor, 5, 5, 11, 13, 5)) {
            actor.vars[12] += 100;
            this.applyDamage(actor, (actor.state == 11) ? (byte)9 : (byte)11, 1);
        }
        actor.animate();
    }
    
    /**
     * Applies damage of the given kind and returns true only when this blow killed the actor.
     * Player damage is one less with flag 0x2000, never below 0. The player dies only below 0
     * health, so 0 still counts as alive. Enemy damage is one more for each of flags 0x200 and
     * 0x800, so kind 6 (base 10) becomes 12 with both.
     */
    private boolean applyDamage(Actor2 actor, byte kind, int effect) {
        if (actor.type == 0) {
            if (kind >= this.playerHitDamages.length || kind < 0) {
                return false;
            }
            this.prevHealth = actor.vars[0];
            final int amount = Math.max(this.playerHitDamages[kind] + (((this.flags & 0x2000) != 0x0) ? -1 : 0), 0);
            if (amount != 0) {
                this.addEffect(new int[] { 4, 15, amount, this.player.x, this.player.y, 0, -1 });
            }
            actor.vars[0] -= amount;
            this.hudRedrawBits |= 4;
            if (actor.vars[0] < 0) {
                this.setAction(actor, 28, 0);
                final int slotIndex = this.findGrabbedEnemy();
                if (slotIndex != -1) {
                    final Actor2 grabbed = this.world.spriteLayers[5][slotIndex];
                    grabbed.vars[9] = -1;
                    this.applyStateTable(grabbed, 10);
                }
                return true;
            }
        }
        else {
            if (kind >= this.enemyHitDamages.length || kind < 0) {
                return false;
            }
            final int amount = Math.max(this.enemyHitDamages[kind] + (((this.flags & 0x200) != 0x0) ? 1 : 0) + (((this.flags & 0x800) != 0x0) ? 1 : 0), 0);
            actor.vars[0] -= amount;
            if (amount != 0) {
                this.addEffect(new int[] { 4, 15, amount, actor.x, actor.y, 0, -1 });
            }
            // Enemies hit while thrown (states 10 and 15) die outright, except types 18 and 19.
            // State 15 also clears vars[8] so a type-2 enemy does not split when it dies.
            if ((actor.state == 15 || actor.state == 10) && actor.type != 18 && actor.type != 19) {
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
            else if (effect != -1 && effect != -2) {
                this.spawnBurst(actor, 0, 46080, 0, 3840);
            }
        }
        return false;
    }
    
    private void followPath(Actor2 actor, int linkState, int preState) {
        if (actor.vars[12] < this.pathOffsets[actor.vars[11]].length) {
            int distX = this.player.boxes.getOffsetX(3);
            final int distY = this.player.boxes.getOffsetY(3);
            distX = (this.player.facing == 2 ? 1 : -1) * this.pathOffsets[actor.vars[11]][actor.vars[12]] + distX + this.player.x - getBoxCenterX(actor) << 8;
            final int distY2 = this.pathOffsets[actor.vars[11]][actor.vars[12] + 1] + this.player.y + distY - this.getBoxCenterY(actor) << 8;
            actor.velX = distX - actor.fixedX;
            actor.velY = distY2 - actor.fixedY;
            actor.vars[12] += 2;
            final int r = this.world.moveSprite(actor, null, true);
            if (-1 != this.findTarget(actor, 5, 5, 7, 13, 5)) {
                actor.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if (actor.type == 11 && this.distance(this.player.fixedX, this.player.fixedY, actor.fixedX, actor.fixedY) >= 12800) {
                if (this.applyStateTable(actor, 25)) {
                    actor.vars[13] = actor.fixedX;
                    actor.vars[14] = actor.fixedY;
                    this.setAction(this.player, 12, 0);
                    final int relTargetX = actor.x + getBoxCenterX(actor) - (this.player.x + this.player.boxes.getOffsetX(3));
                    final int relTargetY = actor.y + this.getBoxCenterY(actor) - (this.player.y + this.player.boxes.getOffsetY(3));
                    final int absRX = Math.abs(relTargetX << 8);
                    final int absRY = Math.abs(relTargetY << 8);
                    this.player.vars[12] = FixedMath.sqrt(FixedMath.mul(absRX, absRX) + FixedMath.mul(absRY, absRY));
                    this.player.vars[14] = actor.x + getBoxCenterX(actor) << 8;
                    this.player.vars[15] = actor.y + this.getBoxCenterY(actor) << 8;
                    this.player.vars[16] = 0;
                    this.player.vars[13] = FixedMath.atan2((this.player.x + this.player.boxes.getOffsetX(3) << 8) - this.player.vars[14], (this.player.y + this.player.boxes.getOffsetY(3) << 8) - this.player.vars[15]);
                    this.player.vars[11] = 0;
                }
                return;
            }
            if ((r & 0x6) != 0x0) {
                this.viewport.indices[1] = 4;
                actor.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if ((r & 0x1) != 0x0) {
                this.viewport.indices[0] = 4;
                actor.vars[12] += 100;
                this.applyDamage(actor, (byte)7, 1);
            }
            else if ((r & 0x40) != 0x0) {
                actor.vars[12] += 100;
                if (this.distance(this.player.fixedX, this.player.fixedY, actor.fixedX, actor.fixedY) < 12800) {
                    this.viewport.indices[0] = 4;
                    this.applyDamage(actor, (byte)7, 1);
                    return;
                }
                if (this.applyStateTable(actor, linkState)) {
                    this.setAction(this.player, 12, 0);
                    actor.velX = 0;
                    actor.velY = -256;
                    while ((this.world.moveSprite(actor, null, false) & 0x40) == 0x0) {}
                    final int relTargetX = actor.x + getBoxCenterX(actor) - (this.player.x + this.player.boxes.getOffsetX(3));
                    final int relTargetY = actor.y + this.getBoxCenterY(actor) - (this.player.y + this.player.boxes.getOffsetY(3));
                    final int absRX = Math.abs(relTargetX << 8);
                    final int absRY = Math.abs(relTargetY << 8);
                    this.player.vars[12] = FixedMath.sqrt(FixedMath.mul(absRX, absRX) + FixedMath.mul(absRY, absRY));
                    this.player.vars[14] = actor.x + getBoxCenterX(actor) << 8;
                    this.player.vars[15] = actor.y + this.getBoxCenterY(actor) << 8;
                    this.player.vars[16] = 0;
                    this.player.vars[13] = FixedMath.atan2((this.player.x + this.player.boxes.getOffsetX(3) << 8) - this.player.vars[14], (this.player.y + this.player.boxes.getOffsetY(3) << 8) - this.player.vars[15]);
                    this.player.vars[25] = this.player.vars[13];
                    this.player.vars[11] = 0;
                    return;
                }
            }
        }
        else {
            final int[] steering = this.moveToward(actor, this.player, this.player.boxes.getOffsetX(3), this.player.boxes.getOffsetY(3), getBoxCenterX(actor), this.getBoxCenterY(actor));
            if (steering[0] == 1) {
                actor.vars[9] = 1;
                actor.vars[12] = 0;
                this.applyStateTable(actor, preState);
            }
            this.addEffect(new int[] { 2, 1, actor.x + getBoxCenterX(actor), actor.y + this.getBoxCenterY(actor), this.player.x + this.player.boxes.getOffsetX(3), this.player.y + this.player.boxes.getOffsetY(3) });
        }
        actor.animate();
    }
    
    private void updateCooldown(Actor2 actor, int targetState) {
        if (actor.timer-- < 0) {
            this.applyStateTable(actor, targetState);
        }
        actor.animate();
    }
    
    private void addBeamToPlayer(Actor2 actor) {
        this.addEffect(new int[] { 2, 1, actor.x + getBoxCenterX(actor), actor.y + this.getBoxCenterY(actor), this.player.x + this.player.boxes.getOffsetX(3), this.player.y + this.player.boxes.getOffsetY(3) });
    }
    
    private void tickHeld(Actor2 actor, int chaseState, int attackState) {
        if (this.player.action == 0) {
            this.applyStateTable(actor, chaseState);
        }
        else if (this.player.action == 1 || this.player.action == 2 || this.player.action == 27 || this.player.action == 25 || this.player.action == 3) {
            this.applyStateTable(actor, attackState);
        }
        if (this.player.facing == actor.facing) {
            actor.vars[6] = actor.state;
            if (!this.applyStateTable(actor, 18)) {
                actor.flip(2);
            }
        }
        if (this.player.action == 27) {
            final int targetX = this.player.x - getBoxCenterX(actor);
            final int targetY = this.player.y - this.getBoxCenterY(actor);
            actor.setFixedPosition(targetX << 8, targetY << 8);
        }
        else {
            final int targetX = this.player.x + this.player.boxes.getOffsetX(3) - getBoxCenterX(actor);
            final int targetY = this.player.y + this.player.boxes.getOffsetY(3) - this.getBoxCenterY(actor);
            actor.setFixedPosition(targetX << 8, targetY << 8);
        }
        actor.animate();
    }
    
    private void tickHurt(Actor2 actor, int targetState) {
        switch (actor.vars[5]) {
            case 20:
            case 30: {
                if (actor.timer-- < 0) {
                    this.applyStateTable(actor, targetState);
                    if (actor.children[0] != null) {
                        if (actor.facing == actor.children[0].facing) {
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
                actor.velX = this.addMagnitude(actor.velX, FRICTION);
                if (actor.velX == 0) {
                    this.applyStateTable(actor, targetState);
                }
                this.world.moveSprite(actor, null, false);
                break;
            }
            case 10: {
                actor.velY += 448;
                if (GameUtil.hasBits(this.world.moveSprite(actor, null, false), 57)) {
                    this.applyStateTable(actor, targetState);
                    break;
                }
                break;
            }
        }
    }
    
    private void waitForAnim(Actor2 actor) {
        if (actor.playOnce()) {
            this.applyStateTable(actor, actor.vars[6]);
            actor.flip(2);
        }
    }
    
    private void timerWait(Actor2 actor, int targetState) {
        if (actor.vars[3] > 0) {
            --actor.vars[3];
            return;
        }
        this.applyStateTable(actor, targetState);
    }
    
    private void dash(Actor2 actor) {
        actor.velY += 448;
        actor.velX = 1280 * ((actor.facing == 2) ? 1 : -1);
        if ((this.world.moveSprite(actor, null, false) & 0x6) != 0x0) {
            actor.facing = 0;
            this.applyDamage(actor, (byte)6, 1);
        }
        if (-1 != this.findTarget(actor, 3, 5, 7, 5, 2)) {
            this.applyDamage(actor, (byte)6, 1);
        }
        if (this.viewport.isOffScreen(actor)) {
            this.world.removeSprite(5, actor);
        }
        actor.animate();
    }
    
    private void killEnemy(Actor2 actor, int onDamaged) {
        actor.vars[10] = 0;
        if (actor.vars[9] != -1) {
            this.controlBits = 6;
            this.setAction(this.player, 0, 0);
        }
        if (onDamaged != -1) {
            this.spawnBurst(actor, 0, 69120, 0, 3840);
            this.spawnEffect(actor.x, actor.y, actor.facing, 13, 5);
        }
        if (this.stage != 4 && actor.type != 19 && actor.type != 12) {
            this.dropItems(actor);
        }
        this.world.removeSprite(5, actor);
    }
    
    /**
     * Splits an animation into pieces of four frames each, one piece per four frames, fanned
     * evenly over spread from angleOffset. Angle 0 points straight up, since x uses sin and y uses
     * -cos. A 16-frame animation with spread 46080 (180 << 8) gives four pieces 15360 (60 << 8)
     * apart. Each piece starts 20 pixels up at speedBase plus or minus 4 pixels a frame and
     * bounces twice.
     */
    private void spawnBurst(Actor2 parent, int animation, int spread, int angleOffset, int speedBase) {
        final int frames = this.world.sprites[14].animations[animation].length >> 2;
        if (frames == 0) {
            return;
        }
        final int angleStep = FixedMath.divide(spread, frames - 1);
        for (int i = 0; i < frames; ++i) {
            final Actor2 piece = this.world.sprites[14].copy();
            piece.setFixedPosition(parent.fixedX, parent.fixedY - 5120);
            if (parent.facing == 6) {
                piece.flip(2);
            }
            piece.setAnimation(animation, i << 2);
            piece.vars[2] = i << 2;
            final int angle = FixedMath.mul(angleStep, i) + angleOffset;
            piece.velX = FixedMath.mul(FixedMath.sin(angle), GameUtil.random(speedBase - 1024, speedBase + 1024));
            piece.velY = -FixedMath.mul(FixedMath.cos(angle), GameUtil.random(speedBase - 1024, speedBase + 1024));
            piece.vars[0] = piece.velX;
            piece.vars[1] = piece.velY;
            piece.timer = 2;
            this.world.addSprite(9, piece);
        }
    }


    private boolean spendBudget(int cost)
    {
        if (cost > airBudget)
            return false;
        airBudget -= cost;
        return true;
    }

    private void tickIdle(final Actor2 a, final int attackState)
    {
        if (a.playOnce())
        {
            applyStateTable(a, attackState);
            if (5 == a.vars[5])
            {
                int faceDir = ( a.x > player.x ) ? -1 : 1;
                turnAround(a, faceDir);
            }
        }
    }

    private void attackWindow(final Actor2 a, final int releaseState,
                              final int shotType, final int flashEffect,
                              final int flashLifetime, final int fallbackState, final int hitFrame)
    {
        if (a.timer > 0)
        {
            if (a.frame == hitFrame)
            {
                a.timer--;
                if (flashEffect != -1)
                    spawnEffect(a.x + a.boxes.getOffsetX(3), a.y + a.boxes.getOffsetY(3), a.facing, flashEffect, (short) flashLifetime);
                launchEntity(a, shotType);
            }
            a.animate();
            return;
        }
        a.vars[6] = 2;
        applyStateTable(a, fallbackState);
    }

    private void fireShot(final Actor2 a, final int sourceState,
                          final int flashEffect, final int flashLifetime, final int nextState)
    {
        if (a.playOnce())
        {
            int px = a.x + ( ( a.facing == 2 ) ? 1 : -1 ) * 35;
            int py = a.y - 10;
            spawnEffect(px, py, a.facing, flashEffect, (short) flashLifetime);
            launchEntity(a, 4);
            if (a.timer-- < 0)
                applyStateTable(a, nextState);
            else
                a.animate();
        }
        a.velX = ( ( player.x <= a.x ) ? 1 : -1 ) * Math.abs(a.velX);
        a.velY = a.velY + 448;
        world.moveSpriteKeepVelX(a, null, false, true);
    }

    private void tickPatrol(final Actor2 a, final int patrolState)
    {
        a.velY = a.velY + 448;
        if (a.vars[3] > 0)
            a.vars[3]--;
        else
        {
            a.vars[6] = patrolState;
            if ( !applyStateTable(a, 18) )
            {
                a.flip(2);
                applyStateTable(a, patrolState);
            }
            if (a.state == patrolState)
                a.velX = Math.abs(a.velX) * ( ( a.facing == 2 ) ? 1 : -1 );
        }

        world.moveSprite(a, null, false);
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
            a.vars[3]--;
            if (a.vars[3] >= 0)
            {
                // pick one of the four diagonal directions
                switch ( ( GameUtil.random(0, 4) ) )
                {
                    case 0:
                        a.vars[17] = 1;
                        break;
                    case 1:
                        a.vars[17] = 3;
                        break;
                    case 2:
                        a.vars[17] = 5;
                        break;
                    case 3:
                        a.vars[17] = 7;
                        break;
                }
            }
            if (a.vars[3] > 0)
                a.timer = (short) (2 + GameUtil.random(0, 4));
            switch (a.vars[17])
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
        int collision = world.moveSprite(a, null, false);
        if ( !GameUtil.hasBits(collision, 57) )
        {
            applyStateTable(a, 10);
            return;
        }
        if ( (Math.abs( (a.x - 8) / world.gridWidth
                                   - a.vars[19] ) >= a.patrolRange)
            || ( ( collision & 6 ) != 0 ) )
        {
            a.vars[19] = ( (a.x - 8) / world.gridWidth ) + ( ( a.velX > 0 ) ? -1 : 1 );
            applyStateTable(a, retargetState);
        }
        if ( GameUtil.hasBits(collision, 57) )
            checkHit(a, world.spriteLayers[3], attackState);
        a.animate();
    }

    private void tickWait(final Actor2 a, final int nextState)
    {
        if (a.timer-- < 0)
            applyStateTable(a, nextState);
        a.animate();
    }

    private void tickTimed(final Actor2 a, final int nextState,
                           final boolean animate)
    {
        if (a.timer-- < 0)
            applyStateTable(a, nextState);
        if (animate)
            a.animate();
    }

    private void tickOnTrigger(final Actor2 a, final int launchState)
    {
        if (a.playOnce())
            applyStateTable(a, launchState);
    }

    private void tickRising(final Actor2 a)
    {
        a.advanceAnimation(1, 1);
        a.velY = a.velY + 448;
        if (a.velY >= 0)
            applyStateTable(a, 20);
    }

    private void tickLanding(final Actor2 a, final int collision)
    {
        a.advanceAnimation(0, 0);
        a.velY = a.velY + 448;
        if ( ( collision & 1 ) != 0 )
            applyStateTable(a, 21);
    }

    private void tickTriggered(final Actor2 a)
    {
        if (a.playOnce())
        {
            applyStateTable(a, 19);
        }
    }

    /**
     * Flies along a sine path. vars[13] advances by velX, and y is vars[14] + sin(timer * 256 *
     * vars[15]) * vars[16]. Velocity is set to the step toward that point so moveSprite applies
     * collisions. Touching the floor raises the baseline 2 pixels and touching the ceiling lowers
     * it.
     */
    private void tickPursue(final Actor2 a, final int nextState)
    {
        a.timer++;
        a.vars[13] = a.vars[13] + a.velX;
        int oldX = a.fixedX;
        int oldY = a.fixedY;
        int newX = a.vars[13];
        int newY = a.vars[14] + FixedMath.sin(
            ( (a.timer << 8) * a.vars[15] )
            ) * a.vars[16];
        a.velX = newX - oldX;
        a.velY = newY - oldY;
        int collision = world.moveSprite(a, null, true);

        if ( ( collision & 1 ) != 0 )
            a.vars[14] = a.vars[14] - ( 2 << 8 );
        else if ( ( collision & 0x40 ) != 0 )
            a.vars[14] = a.vars[14] + ( 2 << 8 );

        // With no horizontal speed the sprite turns every vars[3] frames or at a wall, so vars[3]
        // must be nonzero here. Otherwise, crossing patrolRange tiles from home vars[19] moves
        // home one tile back and turns.
        if (a.velX == 0)
        {
            if ( (a.timer % a.vars[3] == 0) || ( ( collision & 6 ) != 0 ) )
            {
                a.flip(2);
                applyStateTable(a, nextState);
            }
        }
        else if ( (Math.abs( (a.x - 8) / world.gridWidth
                                   - a.vars[19] ) >= a.patrolRange)
                  || ( ( collision & 6 ) != 0 ) )
        {
            a.vars[19] = ( (a.x - 8) / world.gridWidth ) + ( ( a.velX > 0 ) ? -1 : 1 );
            a.flip(2);
            applyStateTable(a, nextState);
        }
        a.animate();
    }

    private void tickSummon(final Actor2 a)
    {
        a.timer++;
        a.vars[13] = a.vars[13] + ( ( a.facing == 2 ) ? 1 : -1 ) * 512;
        int oldX = a.fixedX;
        int oldY = a.fixedY;
        int newX = a.vars[13];
        int newY = a.vars[14] + FixedMath.sin(
            ( (a.timer << 8) * a.vars[15] )
            ) * a.vars[16];
        a.velX = newX - oldX;
        a.velY = newY - oldY;
        world.moveSprite(a, null, true);
        player.vars[14] = ( a.x + getBoxCenterX(a) ) << 8;
        player.vars[15] = ( a.y + getBoxCenterY(a) ) << 8;
        addEffect(new int[]{ 2, 1, a.x + getBoxCenterX(a),
                             a.y + getBoxCenterY(a),
                             player.x + player.boxes.getOffsetX(3),
                             player.y + player.boxes.getOffsetY(3)
                           });
        a.animate();
    }

    /**
     * Looks up the row for newState in this type's actionTable entry and applies it. Column 1 is
     * the animation. Column 2 is velX, signed by facing. Column 3 is velY, column 4 the timer and
     * column 5 vars[3]. A -1 in any column leaves that field as it was. When the type has no row
     * for the state, nothing changes and false is returned, so callers can try a fallback state.
     */
    private boolean applyStateTable(Actor2 actor, int newState)
    {
        byte type = actor.type;

        // actionTable[type] must not be null at this point, because reading its length would
        // throw. Only types that have a table may be given states through this method.
        for (int i = 0; i < actionTable[type].length; i++)
        {
            if (actionTable[type][i][0] == newState)
            {
                actor.state = (byte) newState;

                actor.setAnimation( (byte) actionTable[type][i][1], 0);

                if (actionTable[type][i][2] != -1)
                    actor.velX = ( (actor.facing == 2) ? 1 : -1 ) * actionTable[type][i][2];

                if (actionTable[type][i][3] != -1)
                    actor.velY = actionTable[type][i][3];

                if (actionTable[type][i][4] != -1)
                    actor.timer = (short) actionTable[type][i][4];

                if (actionTable[type][i][5] != -1)
                    actor.vars[3] = actionTable[type][i][5];

                // Entering state 2 always sets the timer to 1, overriding column 4. attackWindow
                // fires once per timer count, so state 2 launches exactly one shot each time it is
                // entered.
                if (newState == 2)
                    actor.timer = 1;

                return true;
            }
        }

        return false;
    }

    private int findGrabbedEnemy()
    {
        int rc = -1;

        for (int i = world.spriteLayers[5].length - 1; i >= 0; i--)
        {
            Actor2 m = world.spriteLayers[5][i];

            if (m.vars[9] != -1)
            {
                rc = i;
                break;
            }
        }

        return rc;
    }

    private int findOrbTarget()
    {
        int rc = -1;

        for (int i = world.spriteLayers[5].length - 1; i >= 0; i--)
        {
            Actor2 m = world.spriteLayers[5][i];

            if (m.vars[10] != 0)
            {
                rc = i;
                break;
            }
        }

        return rc;
    }

    private void tickOrb(Actor2 actor)
    {
        if (actor.vars[2] > 0)
        {
            actor.vars[2]--;

            return;
        }

        int oldX  = actor.x;
        int oldY = actor.y;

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
                            && (actor.vars[0] == 0)
                            && ((flags & 16) != 0))
                        {
                            if (world.spriteLayers[5][target]
                                .vars[0] >= 0)
                            {
                                actor.timer  = 3;
                                actor.state = 7;
                                world.spriteLayers[5][target].vars[10] =
                                    1;

                                break finish;
                            }
                        }

                        if (actor.vars[1] < pathOffsets[actor.vars[0]].length)
                        {
                            actor.setFixedPosition(
                                (actor.vars[3]
                                    + (player.facing == 2 ? 1 : -1) * pathOffsets[actor.vars[0]][actor.vars[1]]) << 8,
                                (actor.vars[4]
                                    + pathOffsets[actor.vars[0]][actor.vars[1] + 1]) << 8
                            );
                            actor.vars[1] += 2;

                            break finish;
                        }
                        actor.state = 1;

                        break finish;
                    case 1:
                    {
                        int[] m =
                            moveToward(actor, player, player.boxes.getOffsetX(3), player.boxes.getOffsetY(3), 0, 0);

                        if (m[0] == 1)
                        {
                            actor.state = 2;
                            actor.setAnimation(1, 0);
                            actor.timer = (short) ( ( player.action == 0 ) ? 3 : 1 );
                            actor.setFixedPosition(
                                (player.x + player.boxes.getOffsetX(3) + (player.boxes.getWidth(3) >> 1)) << 8,
                                (player.y + player.boxes.getOffsetY(3) + (player.boxes.getHeight(3) >> 1)) << 8
                            );
                        }

                    }

                    break advance;
                    case 2:
                        break;
                    case 3:
                    {
                        boolean found = false;

                        for (int i = world.spriteLayers[5].length - 1; i >= 0; i--)
                        {
                            Actor2 e = world.spriteLayers[5][i];

                            // only enemies on screen, close enough and in front of the player
                            if ( viewport.isOffScreen(e)
                                 || (distance(player.fixedX,
                                                player.fixedY, e.fixedX, e.fixedY)
                                     > 30720)
                                 || ( ( (player.facing != 2) || (e.x < player.x) )
                                      && ( (player.facing != 6) || (e.x >= player.x) ) ) )
                                continue;

                            if (e.y < player.y + player.boxes.getOffsetY(1))
                            {
                                found                = true;
                                e.vars[10] = 1;
                            }

                            break;
                        }

                        if ( !found )
                        {
                            actor.state = 0;

                            break finish;
                        }

                        if (actor.vars[0] == 0)
                        {
                            actor.state = 4;
                        }
                    }

                    break finish;
                    case 4:
                    {
                        int first = findFirstActor(actor, 5);
                        int e = -1;

                        for (int i = world.spriteLayers[5].length - 1;
                                 i >= 0; i--)
                        {
                            Actor2 m = world.spriteLayers[5][i];

                            if (m.vars[10] != 0)
                            {
                                e = i;
                                break;
                            }
                        }

                        if (first != -1)
                        {
                            if (-1 != e)
                                world.spriteLayers[5][e].vars[10] = 0;

                            world.spriteLayers[5][first].vars[10] = 1;

                            if (actor.vars[0] == 0)
                            {
                                actor.timer = 3;
                                actor.state = 7;
                            }
                        }
                        else if (-1 != e)
                        {
                            int[] m =
                                moveToward(actor,
                                                          world.spriteLayers[5][e], 0, 0, 0, 0);

                            if (m[0] == 1)
                            {
                                if (actor.vars[0] == 0)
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
                        int e = findOrbTarget();

                        if (-1 != e)
                        {
                            Actor2 m = world.spriteLayers[5][e];
                            m.vars[12] = 100;
                            m.vars[9]  = 1;

                            if (5 != m.vars[5]
                                && 10 != m.vars[5])
                            {
                                if (20 == m.vars[5])
                                {
                                    if (
                                        ( (m.x > player.x) && (m.facing == 2) )
                                        || ( (m.x <= player.x)
                                             && (m.facing == 6) ) )
                                        m.flip(2);

                                    applyStateTable(m, 14);
                                    setAction(player, 14, 0);
                                }
                                else if (30 == m.vars[5])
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
                                    ( m.x - getBoxCenterX(m) ) << 8,
                                    ( m.y - getBoxCenterY(m) ) << 8
                                );
                            }

                            m.vars[10] = 0;
                            actor.visible     = false;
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

                            for (int i = world.spriteLayers[5].length - 1; i >= 0; i--)
                            {
                                Actor2 m = world.spriteLayers[5][i];

                                if ( !viewport.isOffScreen(m) )
                                {
                                    t = Actor2.resizeArray(
                                        t, t.length, 1);

                                    t[t.length - 1] = m;
                                }
                            }

                            int len = t.length;

                            if (len > 0)
                            {
                                Actor2 m = t[
                                    GameUtil.random(0, t.length - 1)];
                                int x = ( m.boxes.getWidth(0) >> 1 );
                                int y = ( m.boxes.getHeight(0) >> 1 );
                                int targetX =
                                    GameUtil.random(-x, x) << 8;
                                int targetY = GameUtil.random(-y, y) << 8;
                                actor.setFixedPosition(m.fixedX + targetX, m.fixedY + targetY);
                            }
                            else
                                actor.setFixedPosition(
                                    ( viewport.scrollX + GameUtil.random(0, viewport.visibleWidth) ) << 8,
                                    ( viewport.scrollY + GameUtil.random(0, viewport.visibleHeight) ) << 8
                                );
                        }
                        else
                            actor.state = 1;
                    }

                    break finish;
                    case 7:
                    {
                        if (player.vars[0] < 0)
                        {
                            world.removeSprite(6,
                                                                actor);

                            return;
                        }

                        int e = findOrbTarget();

                        if (e != -1)
                        {
                            Actor2 m = world.spriteLayers[5][e];

                            if (actor.timer-- >= 0)
                            {
                                int x = ( m.boxes.getWidth(0) >> 1 );
                                int y = ( m.boxes.getHeight(0) >> 1 );
                                int targetX =
                                    GameUtil.random(-x, x) << 8;
                                int targetY = GameUtil.random(-y, y) << 8;
                                actor.setFixedPosition(m.fixedX + targetX, m.fixedY + targetY);
                            }
                            else
                            {
                                setAction(player, 0, 0);
                                m.vars[10] = 0;
                                actor.state         = 1;

                                break finish;
                            }

                            boolean backHeld =
                                ( (player.facing == 2)
                                  && InputState.isHeld(16400) )
                                || ( (player.facing == 6)
                                     && InputState.isHeld(32832) );

                            boolean isSpawner =
                                ( (1 << m.type)
                                  & 0x10800000
                                ) != 0;

                            if (backHeld && !isSpawner
                                && ( (player.vars[18] >= energyCosts[player.vars[24]][3]) ))
                            {
                                setAction(player, 0, 0);
                                actor.state = 5;
                                chargeCost(3);
                            }

                            findTarget(
                                actor, 5, 2, 3,
                                -1, 3);

                            if (m.vars[0] <= 0)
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
                            int x = ( player.boxes.getWidth(0) >> 1 );
                            int y = ( player.boxes.getHeight(0) >> 1 );
                            int targetX = GameUtil.random(-x, x) << 8;
                            int targetY = GameUtil.random(-y, y) << 8;
                            actor.setFixedPosition(player.fixedX + targetX, player.fixedY + targetY);

                            break finish;
                        }
                        world.removeSprite(4,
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
                                    actor.visible = false;
                                    setAction(player, 32, 0);
                                    player.vars[17] = 6;

                                    break finish;
                                }
                                if ( ( (player.facing == 2)
                                       && InputState.isPressed(16400) )
                                        || ( (player.facing == 6)
                                             && InputState.isPressed(32832) ) )
                                    world.removeSprite(4,
                                                                        actor);
                                if (actor.timer <= 5)
                                {
                                    setAction(player, 9, 0);
                                    player.vars[17] = 0;
                                }

                                break;
                            }
                            else
                            {
                                world.removeSprite(4,
                                                                    actor);
                                setAction(player, 31, 0);
                                player.vars[17] = 5;

                                break finish;
                            }
                        }
                        else
                        {
                            world.removeSprite(4,
                                                                actor);
                            setAction(player, 9, 0);
                            player.vars[17] = 0;

                            break finish;
                        }
                    }
                    default:
                        break finish;
                }

                if (player.action != 0)
                    actor.timer = 0;
                actor.setFixedPosition(
                    (( player.x + player.boxes.getOffsetX(3) ) << 8),
                    ((player.y + player.boxes.getOffsetY(3)) << 8)
                );
                actor.timer--;
                if (actor.timer <= 0)
                    world.removeSprite(4,
                                                        actor);
            }

            actor.animate();
        }

        addEffect(new int[]{ 1, effectColors.length, oldX, oldY,
                             actor.x, actor.y
                           });
    }

    private int findFirstActor(final Actor2 actor, final int group)
    {
        byte rc = -1;
        byte[] f = world.findCollisions(actor, 0, world.spriteLayers[group],
                                                2, false, false);

        if (f.length > 0)
        {
            rc = f[0];
        }

        return rc;
    }

    private int findActorByMask(final Actor2 actor, final int box,
                                final int group, final int mask, final int otherBox)
    {
        int rc = -1;
        byte[] f = world.findCollisions(actor, box, world.spriteLayers[group],
                                                otherBox, false, false);

        for (int i = f.length - 1; i >= 0; i--)
            if ( ( (1 << world.spriteLayers[group][f[i]].type) & mask ) != 0 )
            {
                rc = f[i];
                break;
            }

        return rc;
    }

    /**
     * Steps actor toward target's point (target origin plus offX/offY, minus the actor's own
     * offset x/y). Returns {1, -1} without moving once within one step, otherwise {0, collision
     * flags}. Only the player moves with collisions; other sprites pass through walls.
     */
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
        int step      = GameUtil.clamp(targetDist / 3, 2048, 3840);

        // The step is at least 2048 (8 pixels), so past this check targetDist is never 0 in the
        // divisions below. At 30 pixels away (7680) the step is 2560, 10 pixels.
        if (step >= targetDist)
            return new int[]{ 1, -1};

        int dx;
        int dy;
        dx = targetX - actor.fixedX;
        dy = targetY - actor.fixedY;

        int collision = 0;

        if (actor.type == 0)
            collision =
                world.moveSpriteBy(actor, null, false,
                                                    step * dx / targetDist,
                                                    step * dy / targetDist);
        else
            actor.moveBy( step * dx / targetDist,
                                          step * dy / targetDist);

        return new int[]{ 0, collision};
    }

    private static int distance(int x1, int y1, int x2, int y2)
    {
        return FixedMath.sqrt(
            FixedMath.mul(x1 - x2, x1 - x2)
            + FixedMath.mul(y1 - y2, y1 - y2)
            );
    }

    /**
     * Maps a key bit to a command code relative to facing. Code 3 is the key pointing the way the
     * actor faces and 4 the opposite one; the pairs 6/8 and 7/9 swap the same way. Keys sharing a
     * code (4 and 4096, 16 and 16384, and so on) are alternatives. Unlisted keys give 0.
     */
    private static byte toCommandCode(final int code, final int facing)
    {
        boolean facingRight     = (facing == 2);
        int newCode = 0;

        switch (code)
        {
            case 2:
                newCode = ( (facingRight) ? 8 : 6 );
                break;
            case 4:
            case 4096:
                newCode = 1;
                break;
            case 8:
                newCode = ( (facingRight) ? 6 : 8 );
                break;
            case 16:
            case 16384:
                newCode = ( (facingRight) ? 4 : 3 );
                break;
            case 32:
            case 262144:
                newCode = 5;
                break;
            case 64:
            case 32768:
                newCode = ( (facingRight) ? 3 : 4 );
                break;
            case 128:
                newCode = ( (facingRight) ? 9 : 7 );
                break;
            case 256:
            case 8192:
                newCode = 2;
                break;
            case 512:
                newCode = ( (facingRight) ? 7 : 9 );
                break;
        }

        return (byte) newCode;
    }


    private void updatePlayer(Actor2 actor) {
        GameUtil.recordCommand(toCommandCode(InputState.lastKeys, actor.facing), 3);
        if (actor.vars[18] < maxEnergy) {
            if ((flags & 256) != 0) {
                if (GameUtil.tick % 2 != 0) {

                } else {
                    actor.vars[18] += 20;
                    player.vars[18] = actor.vars[18] > maxEnergy ? maxEnergy : actor.vars[18];
                    hudRedrawBits |= 8;
                }

            } else if (stillFrames > 45 && GameUtil.tick % 4 == 0) {
                actor.vars[18] += 8;
                player.vars[18] = actor.vars[18] > maxEnergy ? maxEnergy : actor.vars[18];
                hudRedrawBits |= 8;
            }
        }
        if (actor.vars[4] > 0) {
            actor.vars[4]--;
        }
        if (actor.vars[7] > 0) {
            actor.vars[7]--;
            actor.visible = actor.vars[7] % 2 == 0;
        }
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        int horizontal = (InputState.isHeld(16402) ? -1 : 0) + (InputState.isHeld(32840) ? 1 : 0);
        int moveDir = (controlBits & 2) != 0 ? horizontal : 0;
        actor.vars[21] = actor.y;
        boolean animDone = false;
        switch (actor.action) {
            case 4:
            case 6:
            case 7:
            case 8:
            case 18:
            case 19:
            case 23:
            case 24:
            case 29:
                animDone = setActionOnLastFrame(actor, 0, 0);
                break;
            case 16:
            case 17:
                animDone = setActionOnLastFrame(actor, 3, 0);
                break;
            default:
                break;
        }
        // In idle, walk or action 25 (mask 0x2000003, bits 0, 1 and 25) control comes back. It
        // stays locked while an orb is out or a type-9 enemy is held.
        if (((1 << actor.action) & 33554435) != 0 ) {
            controlBits = world.spriteLayers[4].length > 0 ? 0 : 6;
            int slot;
            if ((slot = findGrabbedEnemy()) != -1) {
                controlBits = world.spriteLayers[5][slot].type == 9 ? 0 : 6;
            }
        }
        switch (actor.action) {
            case 0:
                stillFrames++;
                if (!animDone) {
                    actor.animate();
                }
                if ((controlBits & 6) != 0 && (moveDir != 0 || autoWalkDir != 0)) {
                    setAction(actor, 1, 0);
                }
                updateGrounded(actor, autoWalkDir != 0 ? autoWalkDir : moveDir);
                break;
            case 1:
                actor.animate();
                if (moveDir == 0 && autoWalkDir == 0) {
                    setAction(actor, 0, 0);
                }
                updateGrounded(actor, autoWalkDir != 0 ? autoWalkDir : moveDir);
                break;
            case 2:
                if (actor.frame > 1) {
                    actor.advanceAnimation(2, 2);
                } else {
                    actor.playOnce();
                }
                if (actor.velY >= 0) {
                    setAction(actor, 3, 0);
                }
                updateAirborne(actor, moveDir);
                break;
            case 3:
                updateAirborne(actor, moveDir);
                break;
            case 4:
                if (!animDone) {
                    actor.animate();
                }
                updateGrounded(actor, moveDir);
                break;
            case 5:
                if (actor.frame > 1) {
                    actor.advanceAnimation(2, 0x7FFFFFFF);
                } else {
                    actor.playOnce();
                }
                if ((InputState.isPressed(16400) && actor.facing == 2) || (InputState.isPressed(32832) && actor.facing == 6)) {
                    actor.timer = 0;
                } else if (InputState.isPressed(4110) && spendBudget(3)) {
                    chasing = true;
                    controlBits = 6;
                    setAction(actor, 2, 0);
                    break;
                }
                if (actor.timer-- <= 0) {
                    chasing = false;
                    setAction(actor, 0, 0);
                }
                updateGrounded(actor, moveDir);
                break;
            case 6:
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 1) {
                    int effectX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * (actor.boxes.getHeight(3) - 5);
                    int effectY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                    addEffect(new int[]{3, 3, effectX, effectY});
                }
                break;
            case 7:
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 2) {
                    int effectX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * (actor.boxes.getHeight(3) - 5);
                    int effectY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                    addEffect(new int[]{3, 3, effectX, effectY});
                }
                break;
            case 8:
                if (!animDone) {
                    actor.playOnce();
                }
                if (findGrabbedEnemy() == -1 && actor.frame == 1) {
                    spawnUnits(actor, 5, (byte) 0, true, 0);
                }
                updateGrounded(actor, moveDir);
                break;
            case 9: {
                actor.playOnce();
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    if ((grabbed = world.spriteLayers[5][slot]).type == 9) {
                        if (grabbed.vars[12] >= pathOffsets[grabbed.vars[11]].length) {
                            setAction(actor, 0, 0);
                        }
                    } else {
                        controlBits = 6;
                    }
                } else if (actor.frame == 2) {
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
                } else if (actor.frame > 2) {
                    if (world.spriteLayers[4].length > 0) {
                        if (world.spriteLayers[4][0].type == 1) {
                            setAction(actor, 0, 0);
                        }
                    } else {
                        setAction(actor, 0, 0);
                    }
                }
                updateGrounded(actor, moveDir);
                break;
            }
            case 10:
                actor.velY += 448;
                if (!GameUtil.hasBits(world.moveSprite(actor, null, false), 57)) {
                    checkStandingOn(actor, moveDir == 0 ? 4 : 1);
                } else {
                    if (moveDir == 0) {
                        actor.velX = 0;
                        setAction(actor, 4, 0);
                    } else {
                        setAction(actor, 1, 0);
                    }
                    pushOverlaps(actor);
                }
                if (isBelowBottom(actor)) {
                    setAction(actor, 28, 0);
                    // Skips the first 89 frames of action 28. The next frame is the final burst at
                    // 90, and the life is taken 20 frames later.
                    actor.timer = 89;
                }
                break;
            case 11: {
                actor.velY += 448;
                int slot = findGrabbedEnemy();
                if (actor.velY >= 0) {
                    setAction(actor, 17, 0);
                    if (slot != -1) {
                        Actor2 grabbed;
                        (grabbed = world.spriteLayers[5][slot]).vars[9] = -1;
                        applyStateTable(grabbed, 11);
                    }
                } else if (slot != -1) {
                    applyStateTable(world.spriteLayers[5][slot], 6);
                }
                updateAirborne(actor, moveDir);
                break;
            }
            case 12: {
                Actor2 grabbed;
                grabbed = world.spriteLayers[5][findGrabbedEnemy()];
                int radius = grabbed.type == 14 ? 12800 : 1280;
                if (Math.abs(actor.vars[12] - radius) < (1 << 8) * 5) {
                    actor.vars[12] = radius;
                } else {
                    actor.vars[12] += (actor.vars[12] > radius ? -1 : 1) * (1 << 8) * 5;
                }
                int angleLimit = actor.vars[25];
                int angle;
                if (((angle = actor.vars[13]) >= -angleLimit - 512 && actor.facing == 2) || (angle <= -angleLimit + 512 && actor.facing == 6) || InputState.isHeld(262176)) {
                    controlBits = 6;
                    if (!applyStateTable(grabbed, 15)) {
                        applyStateTable(grabbed, 10);
                    }
                    grabbed.vars[9] = -1;
                    actor.velX = actor.velX != 0 ? speedFor(actor.velX > 0 ? 1 : -1) : speedFor(actor.facing == 2 ? 1 : -1);
                    chasing = true;
                    setAction(actor, 2, 0);
                    return;
                } else {
                    actor.vars[11] += FixedMath.mul(448, FixedMath.cos(actor.vars[13]));
                    actor.vars[13] -= FixedMath.divide(actor.vars[11], actor.vars[12]) << 6;
                    int nextX = actor.vars[14] + FixedMath.mul(actor.vars[12], FixedMath.cos(actor.vars[13])) - (actor.boxes.getOffsetX(3) << 8);
                    int nextY = actor.vars[15] + FixedMath.mul(actor.vars[12], FixedMath.sin(actor.vars[13])) - (actor.boxes.getOffsetY(3) << 8);
                    actor.velX = nextX - actor.fixedX;
                    actor.velY = nextY - actor.fixedY;
                    int hit;
                    if (((hit = world.moveSprite(actor, null, false)) & 71) != 0) {
                        if ((hit & 1) != 0) {
                            int dx = actor.vars[14] - (actor.x + actor.boxes.getOffsetX(3) << 8);
                            int dy = actor.vars[15] - (actor.y + actor.boxes.getOffsetY(3) << 8);
                            actor.vars[12] = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy));
                        } else {
                            actor.vars[11] = 0;
                            player.vars[13] = FixedMath.atan2((player.x + player.boxes.getOffsetX(3) << 8) - player.vars[14], (player.y + player.boxes.getOffsetY(3) << 8) - player.vars[15]);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (actor.vars[12] >= 10240) {
                    actor.vars[12] -= 5120;
                    actor.velX = -FixedMath.mul(5120, FixedMath.cos(actor.vars[13]));
                    actor.velY = -FixedMath.mul(5120, FixedMath.sin(actor.vars[13]));
                } else {
                    controlBits = 6;
                    Actor2 grabbed;
                    applyStateTable(grabbed = world.spriteLayers[5][findGrabbedEnemy()], 10);
                    grabbed.vars[9] = -1;
                    actor.velX = speedFor(actor.velX > 0 ? 1 : -1);
                    setAction(actor, 2, 0);
                }
                actor.applyVelocity();
                break;
            }
            case 14: {
                Actor2 target;
                target = world.spriteLayers[5][findGrabbedEnemy()];
                int[] result = moveToward(actor, target, target.boxes.getOffsetX(3), target.boxes.getOffsetY(3), 0, 0);
                if (result[0] != 0) {
                    System.out.println("撞到目标敌人了!");
                }
                if ((result[1] & 0x46) != 0 || result[0] != 0) {
                    knockBack(3);
                    applyDamage(actor, (byte) 0, 0);
                    applyStateTable(target, 2);
                    controlBits = 6;
                    target.vars[9] = -1;
                    System.out.println("撞到墙了!");
                }
                break;
            }
            case 15: {
                actor.playOnce();
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    if ((grabbed = world.spriteLayers[5][slot]).type == 9) {
                        if (grabbed.vars[12] >= pathOffsets[grabbed.vars[11]].length) {
                            setAction(actor, 3, 0);
                        }
                    } else {
                        controlBits = 6;
                    }
                } else if (actor.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                }
                updateAirborne(actor, moveDir);
                break;
            }
            case 16: {
                if (!animDone) {
                    actor.playOnce();
                }
                if (findGrabbedEnemy() == -1 && actor.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                }
                updateAirborne(actor, moveDir);
                break;
            }
            case 17:
                if (!animDone) {
                    actor.playOnce();
                }
                updateAirborne(actor, moveDir);
                break;
            case 18:
                if (!animDone) {
                    actor.playOnce();
                }
                updateGrounded(actor, moveDir);
                break;
            case 19: {
                if (!animDone) {
                    actor.playOnce();
                }
                int animX = actor.boxes.getOffsetX(3);
                int animY = actor.boxes.getOffsetY(3);
                int animW = actor.boxes.getWidth(3);
                int animH = actor.boxes.getHeight(3);
                int efX = actor.x + animX + (actor.facing == 2 ? animH - 3 : animW - animH + 3);
                int efY = actor.y + animY + (animH >> 1);
                if (player.vars[17] == 3 && actor.frame == 6) {
                    addEffect(new int[]{0, 2, efX, efY, efX + (actor.facing == 2 ? animW : -animW), efY});
                    addEffect(new int[]{1, 4, efX, efY, efX + (actor.facing == 2 ? animW : -animW), efY});
                    chargeCost(2);
                }
                updateGrounded(actor, moveDir);
                break;
            }
            case 20:
                actor.timer--;
                if (actor.timer == 15) {
                    spawnUnits(actor, player.vars[17], (byte) 1, false, 0);
                } else if (actor.timer == 14) {
                    addEffect(new int[]{3, 4, actor.x + actor.boxes.getOffsetX(3), actor.y + actor.boxes.getOffsetY(3)});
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
                if (world.spriteLayers[4].length <= 0 && actor.timer > 2) {
                    controlBits = 6;
                    setAction(actor, 0, 0);
                    actor.vars[4] = 0;
                }
                if (actor.timer == 1) {
                    addEffect(new int[]{3, 3, actor.x + actor.boxes.getOffsetX(3), actor.y + actor.boxes.getOffsetY(3)});
                }
                if (actor.timer == 2) {
                    spawnUnits(actor, player.vars[17], (byte) 6, false, 16);
                }
                break;
            }
            case 23: {
                int startX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * actor.boxes.getHeight(3);
                int startY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                if (!animDone) {
                    actor.playOnce();
                }
                if (actor.frame == 5) {
                    actor.velX = (actor.facing == 2 ? 1 : -1) * 2048;
                }
                int endX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * (actor.boxes.getHeight(3) >> 1);
                int endY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                addEffect(new int[]{1, effectColors.length, startX, startY, endX, endY});
                addEffect(new int[]{1, effectColors.length, startX + GameUtil.random(-2, 2), startY + GameUtil.random(-2, 2), endX + GameUtil.random(-2, 2), endY + GameUtil.random(-2, 2)});
                break;
            }
            case 24:
                if (!animDone) {
                    actor.playOnce();
                }
                updateGrounded(actor, moveDir);
                break;
            case 25:
                stillFrames++;
                if ((controlBits & 6) != 0 && ((InputState.isHeld(49232) || autoWalkDir != 0) && !world.hitsCell(actor, 3, 1, false))) {
                    viewport.indices[3] = 0;
                    setAction(actor, 1, 0);
                }
                updateGrounded(actor, moveDir);
                break;
            case 26: {
                actor.playOnce();
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    if ((grabbed = world.spriteLayers[5][slot]).type == 9) {
                        if (grabbed.vars[12] >= pathOffsets[grabbed.vars[11]].length) {
                            setAction(actor, 3, 0);
                        }
                    } else {
                        controlBits = 6;
                    }
                } else if (actor.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                } else if (actor.frame > 1 && world.spriteLayers[4].length > 0 && world.spriteLayers[4][0].type == 1) {
                    setAction(actor, 3, 0);
                }
                updateAirborne(actor, moveDir);
                break;
            }
            case 27:
                actor.animate();
                if ((InputState.isPressed(16400) && actor.facing == 2) || (InputState.isPressed(32832) && actor.facing == 6)) {
                    actor.timer = 0;
                }
                if (actor.timer-- <= 0) {
                    actor.vars[4] = 10;
                    setAction(actor, 0, 0);
                    actor.velX = speedFor(actor.velX > 0 ? 1 : -1);
                } else {
                    chargeCost(6);
                }
                updateGrounded(actor, moveDir);
                break;
            // Death sequence driven by the timer. Frames 1 to 4 flash and frame 15 spawns two
            // jittering orbs. Frames 55 to 74 explode, frame 90 bursts and hides the player, and
            // from 110 a life (vars[19]) is taken. With no life left the game is over. Otherwise
            // the player respawns with vars[1] health, 10 energy and 30 invulnerable frames.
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
                        int halfW = actor.boxes.getWidth(0) >> 1;
                        int halfH = actor.boxes.getHeight(0) >> 1;
                        spawnEffect(actor.x + GameUtil.random(-halfW, halfW), actor.y + GameUtil.random(-halfH, halfH), actor.facing, 13, 4);
                        if (actor.timer % 4 == 0) {
                            spawnBurst(actor, 0, GameUtil.random(180, 300) << 8, 0, 15 << 8);
                        }
                    }
                } else if (actor.timer < 90) {
                } else if (actor.timer == 90) {
                    int halfW = actor.boxes.getWidth(0) >> 1;
                    int halfH = actor.boxes.getHeight(0) >> 1;
                    for (int i = 0; i < 6; i++) {
                        spawnEffect(actor.x + GameUtil.random(-halfW, halfW), actor.y + GameUtil.random(-halfH, halfH), actor.facing, 13, 4);
                    }
                    spawnBurst(actor, 0, 180 << 8, 0, 15 << 8);
                    spawnBurst(actor, 0, 180 << 8, 0, 30 << 8);
                    actor.visible = false;
                    viewport.drawFrame = true;
                } else if (actor.timer < 110) {
                } else {
                    actor.vars[19]--;
                    actor.vars[20]++;
                    hudRedrawBits |= 2;
                    setAction(player, 29, 0);
                    if (actor.vars[19] < 1) {
                        stage2 = 0;
                        gameOver = true;
                        countingDown = false;
                        introState = 0;
                        setAction(player, 30, 0);
                    } else {
                        actor.vars[0] = player.vars[1];
                        actor.vars[18] = 10;
                        actor.visible = true;
                        if (stage == 4 || stage == 9) {
                            turnAround(actor, 1);
                            actor.setFixedPosition(startPos[0] + (((direction == DIR_RIGHT ? 1 : -1) * 5 * world.gridWidth) << 8), startPos[1]);
                            actor.velX = 0;
                            actor.velY = 1 << 8;
                            // drop until the actor lands on the ground
                            while (true) {
                                if ((world.moveSprite(actor, null, false) & 1) != 0) {
                                    break;
                                }
                            }
                        } else {
                            player.setFixedPosition(player.vars[22], player.vars[23]);
                        }
                        prevHealth = player.vars[0];
                        hudRedrawBits = -1;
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
                actor.playOnce();
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    if ((grabbed = world.spriteLayers[5][slot]).type == 9) {
                        if (grabbed.vars[12] >= pathOffsets[grabbed.vars[11]].length) {
                            setAction(actor, 3, 0);
                        }
                    } else {
                        controlBits = 6;
                    }
                } else if (actor.frame == 1) {
                    spawnUnits(actor, player.vars[17], (byte) 0, true, 0);
                } else if (actor.frame > 1 && world.spriteLayers[4].length > 0 && world.spriteLayers[4][0].type == 1) {
                    setAction(actor, 0, 0);
                }
                updateGrounded(actor, moveDir);
                break;
            }
            case 32: {
                actor.playOnce();
                System.out.println("pro.fram=" + actor.frame);
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    if ((grabbed = world.spriteLayers[5][slot]).type == 9) {
                        if (grabbed.vars[12] >= pathOffsets[grabbed.vars[11]].length) {
                            setAction(actor, 3, 0);
                        }
                    } else {
                        controlBits = 6;
                    }
                } else if (actor.frame == 1) {
                    System.out.println("先出个球");
                    Actor2 ball;
                    (ball = world.spriteLayers[4][0]).vars[0] = 6;
                    ball.vars[1] = 0;
                    ball.visible = true;
                    ball.vars[3] = player.x + player.boxes.getOffsetX(3);
                    ball.vars[4] = player.y + player.boxes.getOffsetY(3);
                    ball.type = 0;
                    ball.setAnimation(0, 0);
                    ball.facing = actor.facing;
                } else if (actor.frame > 1) {
                    System.out.println("等球回来");
                    if (world.spriteLayers[4].length > 0) {
                        if (world.spriteLayers[4][0].type == 1) {
                            setAction(actor, 0, 0);
                        }
                    }
                }
                updateGrounded(actor, moveDir);
                break;
            }
            default:
                break;
        }
        switch (actor.action) {
            case 6:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.velX = 0;
                }
                if (actor.frame == 2) {
                    findTarget(actor, 5, 5, 0, -1, 5);
                }
                break;
            case 7:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.velX = 0;
                }
                if (actor.frame == 2) {
                    findTarget(actor, 5, 5, 1, -1, 5);
                }
                break;
            case 19:
                if (actor.frame >= 6 && -1 != findTarget(actor, 5, 1, 4, -2, 3)) {
                    actor.velX = -actor.velX;
                    actor.applyVelocity();
                }
                break;
            case 27:
                findTarget(actor, 5, 3, 10, -1, 5);
                break;
            case 23:
                if (world.findCollisions(actor, 3, world.spriteLayers[5], 0, false, false).length > 0) {
                    actor.velX = 0;
                }
                if (actor.frame == 6) {
                    findTarget(actor, 5, 5, 2, -1, 5);
                    chargeCost(1);
                }
                break;
            default:
                break;
        }
        // Key 1 or a tap on the top strip recalls all orbs. It then starts the special (action 20)
        // when flag 32 is held, the player is not in action 20, 21, 22, 28 or 29 (mask 812646400),
        // and health is above 0 or energy covers index 4.
        if (InputState.isPressed(1) || InputState.isTouched(0, 0, InputState.touchZoneWidth, 32)) {
            for (int i = world.spriteLayers[4].length - 1; i >= 0; i--) {
                world.removeSpriteAt(4, i);
            }
            if ((flags & 32) != 0 && ((1 << actor.action) & 812646400) == 0 && (player.vars[0] > 0 || player.vars[18] >= energyCosts[player.vars[24]][4])) {
                int slot;
                if ((slot = findGrabbedEnemy()) != -1) {
                    Actor2 grabbed;
                    (grabbed = world.spriteLayers[5][slot]).vars[9] = -1;
                    applyStateTable(grabbed, 10);
                }
                setAction(actor, 20, 0);
                viewport.drawFrame = false;
            }
        } else if (InputState.isPressed(262176) && world.spriteLayers[4].length <= 0) {
            switch (actor.action) {
                case 0:
                case 1:
                case 25:
                    if (player.action != 25 || !world.hitsCell(player, 3, 1, false)) {
                        viewport.indices[3] = 0;
                        int slot;
                        if ((slot = findGrabbedEnemy()) == -1) {
                            int useMelee = 0;
                            for (int i = world.spriteLayers[5].length - 1; i >= 0; i--) {
                                Actor2 target = world.spriteLayers[5][i];
                                if (!viewport.isOffScreen(target)) {
                                    if (distance(player.fixedX, player.fixedY, target.fixedX, target.fixedY) <= 8960 && ((player.facing == 2 && target.x >= player.x) || (player.facing == 6 && target.x < player.x)) && target.y < player.y + player.boxes.getOffsetY(1)) {
                                        useMelee = 1;
                                        break;
                                    }
                                }
                            }
                            if (useMelee == 0) {
                                useMelee = (flags & 148) == 0 ? 1 : (player.vars[18] >= energyCosts[player.vars[24]][1]) ? 0 : 1;
                            }
                            if (useMelee != 0) {
                                setAction(actor, 6, 0);
                            } else {
                                setAction(actor, 0, 0);
                                spawnUnits(actor, player.vars[17], (byte) 9, true, 16);
                            }
                        } else {
                            if (world.spriteLayers[4].length <= 0) {
                                Actor2 grabbed = world.spriteLayers[5][slot];
                                setAction(actor, 24, 0);
                                grabbed.vars[9] = -1;
                                applyStateTable(grabbed, 28);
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
                    if (actor.action == 7) {
                        controlBits = 2;
                    }
                    break;
                case 7:
                    if ((flags & 2) == 0 || player.vars[18] < energyCosts[player.vars[24]][0]) {
                    } else {
                        moveUnit(actor, moveDir, 3, 23);
                    }
                    if (actor.action == 23) {
                        controlBits = 2;
                    }
                    break;
                case 23:
                    if (findGrabbedEnemy() == -1 && player.vars[18] >= energyCosts[player.vars[24]][1]) {
                        if ((flags & 4) != 0) {
                            moveUnit(actor, moveDir, 8, 9);
                            player.vars[17] = 0;
                        } else {
                            int animX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * actor.boxes.getHeight(3);
                            int animY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                            if (actor.frame >= 8) {
                                byte[] hits;
                                for (int i = (hits = world.findCollisions(actor, 3, world.spriteLayers[5], 2, false, false)).length - 1; i >= 0; i--) {
                                    Actor2 enemy;
                                    if ((enemy = world.spriteLayers[5][hits[i]]).vars[5] < 20 && enemy.vars[0] > 0) {
                                        enemy.vars[9] = 1;
                                        enemy.vars[12] = 0;
                                        applyStateTable(enemy, 6);
                                        actor.vars[2] = 8;
                                        spawnEffect(animX, animY, actor.facing, 3, 2);
                                        break;
                                    }
                                }
                            }
                            moveUnit(actor, moveDir, 8, 0);
                            int endX = actor.x + actor.boxes.getOffsetX(3) + (actor.boxes.getWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * (actor.boxes.getHeight(3) >> 1);
                            int endY = actor.y + actor.boxes.getOffsetY(3) + (actor.boxes.getHeight(3) >> 1);
                            addEffect(new int[]{1, effectColors.length, animX, animY, endX, endY});
                            addEffect(new int[]{1, effectColors.length, animX + GameUtil.random(-2, 2), animY + GameUtil.random(-2, 2), endX + GameUtil.random(-2, 2), endY + GameUtil.random(-2, 2)});
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Actions 6, 7 and 23 (mask 0x8000c0) get their ground movement here, because the action
        // switch above does not move them.
        if (((1 << actor.action) & 8388800) != 0) {
            updateGrounded(actor, moveDir);
        }
        byte[] touched;
        if ((touched = world.findCollisions(actor, 0, world.spriteLayers[2], 2, false, false)).length > 0) {
            processCommands(touched);
            actor.vars[4] = 4;
        }
    }



    private void processCommands(final byte[] commands) {
        for (int i = commands.length - 1; i >= 0; i--) {
            Actor2 cmd = world.spriteLayers[2][commands[i]];
            switch (cmd.type) {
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
        switch (cmd.variant) {
        case 1:
            setMessage('?');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 2:
            setMessage('@');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 3:
            setMessage('A');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 4:
            setMessage('D');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 5:
            if (!hasAllFragments()) {
                setMessage('F');
            }
            world.removeSprite(2, cmd);
            break;
        case 6:
            setMessage('H');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 7:
            setMessage('I');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        case 8:
            setMessage('J');
            achievements |= 1 << cmd.variant;
            world.removeSprite(2, cmd);
            break;
        default:
            return false;
        }
        return true;
    }

    private boolean applyItem(final Actor2 item) {
        if (!item.visible || item.state == 2) {
            return false;
        }
        byte type = item.variant;
        int t = -1;
        for (int i = itemEffects.length - 1; i >= 0; i--) {
            if (itemEffects[i][0] == type) {
                t = itemEffects[i][1];
                break;
            }
        }
        if (t == -1) {
            return false;
        }
        // The high half selects the category and the low half is the amount or the flag bits. For
        // variant 13 with maxEnergy 10, 0x20005 splits into 0x20000 and 5.
        int ic = t & 0xffff0000;
        int v = t & 0x0000ffff;
        switch (ic) {
        case 0x10000:
            prevHealth = player.vars[0];
            int total = player.vars[0] + v;
            player.vars[0] = total > 20 ? 20 : total;
            hudRedrawBits |= 4;
            if (v != 0) {
                addEffect(new int[] { 4, 15, v, player.x, player.y, 0, 1 });
            }
            // remember where the picked-up item stood
            if (item.vars[6] == 1) {
                pickedItemCells[stage] = GameUtil.resizeArray(pickedItemCells[stage], 0, 1);
                pickedItemCells[stage][0] = new int[] { item.col, item.row };
            }
            break;
        case 0x20000:
            total = player.vars[18] + v;
            player.vars[18] = total > maxEnergy ? maxEnergy : total;
            hudRedrawBits |= 8;
            if (v != 0) {
                addEffect(new int[] { 4, 15, v, player.x, player.y, 1, 1 });
            }
            if (item.vars[6] == 1) {
                pickedItemCells[stage] = GameUtil.resizeArray(pickedItemCells[stage], 0, 1);
                pickedItemCells[stage][0] = new int[] { item.col, item.row };
            }
            break;
        case 0x40000:
            player.vars[19] += v;
            hudRedrawBits |= 2;
            if (item.vars[6] == 1) {
                pickedItemCells[stage] = GameUtil.resizeArray(pickedItemCells[stage], 0, 1);
                pickedItemCells[stage][0] = new int[] { item.col, item.row };
            }
            break;
        case 0x80000:
            if (v == FLAG_KEY) {
                flags |= v;
                if (stage == 0) {
                    setMessage('3');
                }
                hudRedrawBits |= 0x10;
                break;
            } else if ((v & 0x94) != 0) {
                if ((flags & 0x0004) == 0) {
                    flags |= 0x0004;
                    item.variant = 1;
                } else if ((flags & 0x0010) == 0) {
                    flags |= 0x0010;
                    item.variant = 3;
                } else if ((flags & 0x0080) == 0) {
                    flags |= 0x0080;
                    item.variant = 6;
                }
            } else {
                flags |= v;
            }
            selectedChip = item.variant;
            break;
        case 0x100000:
            flags |= v;
            setMessage(hasAllFragments() ? 'G' : 'E');
            // Fragment variants 20 to 24 map to bitMasks indices 8 to 12, so variant 20 lands on
            // 512. Variant 25 would give 13 and is clamped to the last index, 12.
            selectedChip = Math.min(item.variant - 12, bitMasks.length - 1);
            break;
        }
        item.timer = 3;
        item.state = 2;
        return true;
    }

    private void setMessage(final char c) {
        stage2 = 0;
        messageKey = formatCaret(c);
        messageShowing = true;
    }

    private boolean updateAirborne(final Actor2 o, final int dir) {
        final byte s = o.action;
        int action = -1;
        if ((controlBits & 4) != 0) {

            if (world.spriteLayers[4].length <= 0) {
                if ((flags & 0x0040) != 0 && (GameUtil.matchCommand(commandSequences[1]) || GameUtil.matchCommand(commandSequences[2]))) {

                    action = 1;
                } else if (GameUtil.matchCommand(commandSequences[7])) {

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
                        if (player.vars[18] >= energyCosts[player.vars[24]][5]) {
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
            if (InputState.isPressed(1024)) {
                if (alerted && setAction(o, 2, 0)) {
                    chasing = InputState.isHeld(10);
                }

            }
            if (InputState.isPressed(262176)) {
                if (player.vars[18] >= energyCosts[player.vars[24]][1]) {

                    int index = findGrabbedEnemy();
                    if (index != -1) {
                        Actor2 a = world.spriteLayers[5][index];
                        setAction(o, 6, 0);

                        applyStateTable(a, 28);

                    } else {
                        if ((flags & 0x0004) != 0) {
                            setAction(o, 26, 0);
                            player.vars[17] = 0;
                        }

                    }
                }
            }
            if (InputState.isPressed(8448)) {
                if (player.vars[18] >= energyCosts[player.vars[24]][1]) {
                    int index = findGrabbedEnemy();
                    if (index != -1) {
                        player.vars[10] = action;
                        setAction(o, 11, 0);

                    } else {
                        if ((flags & 0x0004) != 0) {
                            setAction(o, 16, 0);

                            player.vars[17] = 3;

                        }
                    }
                }
            } else if (InputState.isPressed(4110)) {
                if ((flags & 0x0004) != 0) {

                    if (player.vars[18] >= energyCosts[player.vars[24]][1]) {
                        setAction(o, 15, 0);
                        int index = findGrabbedEnemy();
                        if (index != -1) {

                            Actor2 a = world.spriteLayers[5][index];
                            a.vars[11] = 4;
                            a.flip(2);
                            applyStateTable(a, 9);

                        } else {

                            player.vars[17] = 4;

                        }
                    }
                }
            }
        }
        if ((controlBits & 2) != 0) {
            if (turnAround(o, dir)) {
                chasing = false;
            }
        }
        if (!chasing) {
            o.velX = speedFor(dir);
        }

        if (Math.abs(o.velX) > 1024 + FixedMath.fromParts(0, 500)) {
            spawnAfterimage(o, 3);
        }
        o.velY += 448;
        boolean air = o.velY >> 8 > 15;
        if (GameUtil.hasBits(world.moveSpriteKeepVelX(o, null, false, chasing), 57)) {

            if (dir == 0) {

                setAction(o, air && findGrabbedEnemy() == -1 ? 25 : 4, 0);
            } else {

                setAction(o, 1, 0);
            }

            int t = 0;
            if (o.action == 25) {
                t = 32;
            }
            viewport.indices[3] = t;

            chasing = false;
            pushOverlaps(o);
        } else {
            checkStandingOn(o, dir == 0 ? 4 : 1);
            if (isBelowBottom(o)) {

                applyDamage(o, (byte) 10, -1);
                player.setFixedPosition(player.vars[22], player.vars[23]);

                hudRedrawBits = -1;
                if (o.vars[0] > 0) {
                    setAction(player, 29, 0);

                }
                o.vars[4] = 30;
            }
        }
        if (o.vars[4] <= 0) {
            if (world.hitsCell(o, 2, 4, false)) {
                knockBack(1);
                applyDamage(o, (byte) 9, -1);
                o.vars[2] = 5;
            }
            if (-1 != findActorByMask(o, 3, 5, 2097152, 2)) {
                knockBack(0);

                applyDamage(o, (byte) 8, -1);
                o.vars[2] = 5;
            }
        }
        return s != o.action;
    }

    private boolean moveUnit(final Actor2 a, final int dir, final int time, final int next) {
        final byte s = a.action;
        if (a.frame >= time) {
            turnAround(a, dir);
            a.velX = scaledStep(dir);
            setAction(a, next, 0);
        }
        return s != a.action;
    }

    private int scaledStep(final int dir) {
        return dir * (1024 + ((flags & 0x0400) != 0 ? 512 : 0) + ((flags & 0x1000) != 0 ? 512 : 0));
    }

    private int speedFor(final int dir) {
        return dir * (1024 + ((flags & 0x0400) != 0 ? 512 : 0) + ((flags & 0x1000) != 0 ? 512 : 0));
    }

    private boolean updateGrounded(final Actor2 a, final int dir) {
        final byte s = a.action;
        int action = -1;
        long mask = 1L << s;
        if ((controlBits & 4) != 0) {
            if (world.hitsCell(a, 3, 1, false)) {
                action = -1;
            } else {
                if (world.spriteLayers[4].length > 0) {

                } else if (GameUtil.matchCommand(commandSequences[3])) {
                    action = 3;
                } else if (GameUtil.matchCommand(commandSequences[0])) {
                    action = 0;
                } else if (GameUtil.matchCommand(commandSequences[1])) {
                    action = (flags & 0x0040) != 0 ? 1 : -1;
                } else if (GameUtil.matchCommand(commandSequences[2])) {
                    action = (flags & 0x0040) != 0 ? 1 : -1;
                } else if (GameUtil.matchCommand(commandSequences[4])) {
                    action = 4;
                } else if (GameUtil.matchCommand(commandSequences[7])) {
                    action = 7;
                }

            }
            if (action >= 0) {

                player.vars[17] = action;
                switch (action) {
                case 0:
                    if ((flags & 0x0094) != 0) {
                        if (player.vars[18] >= energyCosts[player.vars[24]][1]) {
                            setAction(a, 9, 0);
                            int i = findGrabbedEnemy();
                            if (i != -1) {
                                Actor2 ice = world.spriteLayers[5][i];
                                ice.vars[11] = action;

                                applyStateTable(ice, 9);
                                chargeCost(1);
                            }
                        }
                    }
                    break;
                case 1:
                    if ((flags & 0x0040) != 0) {

                        if (player.vars[18] >= energyCosts[player.vars[24]][5]) {
                            setAction(a, 5, 0);
                            chargeCost(5);
                        }
                    }
                    break;
                case 3:
                    if ((flags & 0x0008) != 0) {
                        if (player.vars[18] >= energyCosts[player.vars[24]][2]) {
                            int idx = findGrabbedEnemy();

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
                    byte[] creatures = world.findCollisions(a, 4, world.spriteLayers[0], 0,
                            false, false);
                    if (creatures.length > 0) {
                        eat = true;
                    }

                    if (eat && !world.hitsCell(a, 3, 1, false)) {
                        player.moveBy(0, 0x0A00);
                    }
                    break;
                case 5:
                    int idx = -1;
                    if ((flags & 0x0094) != 0) {
                        if (player.vars[18] >= energyCosts[player.vars[24]][1]) {
                            idx = findGrabbedEnemy();

                            if (idx != -1) {
                                setAction(a, 31, 0);

                                final Actor2 cir = world.spriteLayers[5][idx];
                                cir.vars[11] = 5;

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
                        if (player.vars[18] >= energyCosts[player.vars[24]][1]) {
                            idx = findGrabbedEnemy();

                            if (idx != -1) {
                                setAction(a, 32, 0);

                                final Actor2 cir = world.spriteLayers[5][idx];
                                cir.vars[11] = 6;

                                applyStateTable(cir, 9);
                                chargeCost(1);
                            }
                        }
                        break;
                    }
                    break;
                case 7:
                    alerted = true;
                    stageCount = 10;
                    break;
                }
                return true;
            }

            if (findGrabbedEnemy() == -1) {
                if (InputState.isPressed(8448)) {
                    viewport.indices[3] = 32;
                    setAction(a, 25, 0);
                }
            }
            if (InputState.isPressed(4110)) {
                if (a.action != 25) {
                    chasing = InputState.isPressed(10);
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
        if ((controlBits & 2) != 0) {
            if (turnAround(a, dir)) {
                a.velX = (dir) * Math.abs(a.velX);
            }
        }
        // Friction applies except while in actions 1, 2, 3, 5 and 27 (mask 0x800002e), which keep
        // their speed.
        if ((mask & 0x800002eL) == 0) {
            a.velX = this.addMagnitude(a.velX, FRICTION);
        }
        a.velY += 448;
        // safeSpot ends true only if the player stood firm, with no invulnerability, hazard, enemy
        // or layer-0 contact, no platform under box 4, and no jump, dash or charge. In that case
        // the position from before this frame's move becomes the respawn point.
        boolean safeSpot = true;
        final int oldFixedX = a.fixedX;
        final int oldFixedY = a.fixedY;

        if (a.vars[4] <= 0 && -1 != findActorByMask(a, 4, 0, 0x400000, 0)) {
            safeSpot = false;
        }

        // Leaving the ground falls into action 3 and costs 3 from the air budget, except in
        // actions 2, 5 and 27. Those already manage their own airborne state.
        if (!GameUtil.hasBits(world.moveSpriteKeepVelX(a, null, false, true), 57)) {
            if ((mask & 0x8000024L) == 0) {
                setAction(a, 3, 0);

                airBudget -= 3;
            }
            safeSpot = false;
        }
        if (a.vars[4] <= 0) {
            if (world.hitsCell(a, 2, 4, false)) {
                knockBack(1);

                applyDamage(a, (byte) 9, -1);
                safeSpot = false;
                a.vars[2] = 5;

            }
            if (-1 != findActorByMask(a, 0, 0, 2097152, 2)) {
                knockBack(0);

                applyDamage(a, (byte) 8, -1);
                safeSpot = false;
                a.vars[2] = 5;

            }
            if (-1 != findFirstActor(a, 5)) {
                safeSpot = false;
            }
            if ((mask & 0x8000024L) != 0) {
                safeSpot = false;
            }
            if (world.hasCollision(a, 4, world.spriteLayers[0], 0, false)) {
                safeSpot = false;
            }
        } else {
            safeSpot = false;
        }
        // remember the last safe position
        if (safeSpot) {
            a.vars[22] = oldFixedX;
            a.vars[23] = oldFixedY;
        }

        checkStandingOn(a, dir == 0 ? 4 : 1);
        return s != a.action;
    }

    private boolean checkStageExit(final Actor2 actor) {
        menuSelection = stage;
        if (actor.x < 0) {
            if (stage > 0) {
                stage--;
                direction = 1;
                saveProgress();
                InputState.commitRecords(1);
                loadLevel(false);
            } else if (actor.velX < 0) {
                actor.setFixedPosition(0, actor.fixedY);
            }
        } else if (actor.x > world.mapWidth) {
            if (!introShown) {
                introShown = true;
            } else if (stage < stageCount - 1) {
                if (stage == bestStage) {
                    gateOpened = 0;
                }
                stage++;
                direction = DIR_RIGHT;
                bestStage = (stage > bestStage) ? stage : bestStage;
                saveProgress();
                InputState.commitRecords(1);
                loadLevel(false);
            } else if (stage == stageCount - 1) {

                countingDown = false;
                introTimer = 0;
                introState = 0;
                endingPlaying = true;
                direction = DIR_RIGHT;
                bestStage = bestStage + 1;

                if (bestStage == 5) {
                    player.vars[18] = maxEnergy;
                    player.vars[0] = 20;
                }
                saveProgress();
                InputState.commitRecords(1);
            }
        }
        return menuSelection != stage;
    }

    /**
     * Spends energy cost index (0 to 7) from the player's row in energyCosts. When energy is
     * short, half the shortfall comes out of health: cost 10 with 4 energy leaves 0 energy and
     * costs 3 health, never going below 0. The first time energy hits 0, a one-time message shows,
     * tracked by achievements bit 0x200.
     */
    private void chargeCost(final int index) {
        if (index < 0 || index > 7) {
            return;
        }
        int cost = energyCosts[player.vars[24]][index];
        if (player.vars[18] < cost) {
            prevHealth = player.vars[0];
            int delta = (cost - player.vars[18]) / 2;
            player.vars[18] = 0;
            player.vars[0] -= delta;
            if (player.vars[0] < 0) {
                player.vars[0] = 0;
            }
            hudRedrawBits |= 4;
        } else {
            player.vars[18] -= cost;
        }

        if (!messageShowing && player.vars[18] <= 0 && (achievements & 0x0200) == 0) {
            if (cost > 0) {
                setMessage('K');
                achievements |= 0x0200;
            }
        }
        hudRedrawBits |= 8;
    }

    /**
     * 让逻辑精灵进入一个状态
     */
    private boolean setAction(final Actor2 o, final int s, final int param) {

        int dir = o.facing == 2 ? 1 : -1;
        if ((1L << s & 0x2000001L) == 0) {
            stillFrames = 0;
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
            controlBits = 0;
            chasing = true;
            o.timer = 15;
            o.velX = dir * 2560;
            break;
        case 6:
            controlBits = 0;
            o.velX = dir * 1024;
            break;
        case 7:
            controlBits = 0;
            o.velX = dir * 1024;
            break;
        case 9:
            controlBits = 0;
            o.velX = dir * 1024;
            break;
        case 10:
            o.vars[4] = 30;
            o.vars[7] = 30;
            break;
        case 11:
            o.velY = -3072;
            break;
        case 15:
            controlBits = 0;
            break;
        case 16:
            controlBits = 0;
            break;
        case 17:
            o.velX = dir * -768;
            o.velY = -1536;
            break;
        case 18:
            controlBits = 0;
            break;
        case 19:
            o.velX = 0;
            controlBits = 0;
            break;
        case 20:
            o.vars[4] = 0x7FFFFFFF;
            viewport.drawFrame = false;
            o.velX = 0;
            o.timer = 16;
            controlBits = 0;
            break;
        case 21:
            viewport.drawFrame = false;
            o.velX = 0;
            o.timer = 5;
            controlBits = 0;
            break;
        case 22:
            viewport.drawFrame = true;
            o.velX = 0;
            o.timer = 0;
            controlBits = 0;
            break;
        case 23:
            controlBits = 0;
            break;
        case 25:
            o.velX = 0;
            o.velY = 0;
            break;
        case 26:
            controlBits = 0;
            break;
        case 27:
            controlBits = 0;
            break;
        case 28:
            o.timer = 0;
            viewport.drawFrame = false;
            break;
        case 29:
            o.velX = 0;
            o.velY = 0;
            break;
        case 31:
            controlBits = 0;
            break;
        case 32:
            controlBits = 0;
            break;
        }
        long mask = 1L << s;
        // Actions 0, 1, 4, 10 and 12 (mask 0x1413) refill the mid-air command budget.
        if ((mask & 0x1413L) != 0) {
            airBudget = fullAirBudget;
        }
        o.setAnimation(s, param);

        // spark effect at the sprite's reference box
        if ((mask & 0x880080L) != 0) {
            int x = (o.x + o.boxes.getOffsetX(3) + (o.boxes.getWidth(3) >> 1)
                    + (o.facing == 2 ? 1 : -1) * o.boxes.getHeight(3));
            int y = (o.y + o.boxes.getOffsetY(3) + (o.boxes.getHeight(3) >> 1));

            addEffect(new int[] { 3, 3, x, y });
        }
        return true;
    }

    private void spawnUnits(final Actor2 owner, final int objId, final byte state, final boolean visible,
            final int timer) {
        if (world.spriteLayers[4].length > 0) {
            return;
        }
        int x = (owner.x + owner.boxes.getOffsetX(3));
        int y = (owner.y + owner.boxes.getOffsetY(3));
        final int[][] candidate;
        if (player.action == 20) {
            candidate = new int[][] { { (x + 88) << 8, (y) << 8 }, { (x - 88) << 8, (y) << 8 }, { (x) << 8, (y - 88) << 8 }

            };
        } else if (player.action == 22) {
            candidate = new int[][] { { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 } };

            chargeCost(4);
        } else if (player.action == 28) {
            candidate = new int[][] { { (x) << 8, (y) << 8 }, { (x) << 8, (y) << 8 } };

        } else {
            candidate = new int[][] { { (x) << 8, (y) << 8 } };
            chargeCost(1);
        }
        for (int i = candidate.length - 1; i >= 0; i--) {
            Actor2 n = world.sprites[1].copy();
            n.setFixedPosition(candidate[i][0], candidate[i][1]);
            n.vars[0] = objId;
            n.vars[1] = 0;
            n.visible = visible;
            n.timer = (short) timer;
            n.vars[3] = x;
            n.vars[4] = y;
            n.state = state;

            n.setAnimation(0, 0);
            n.facing = owner.facing;
            world.addSprite(4, n);
        }
    }



    private String[]   descriptions = new String[0];

    /** 按格数绘制面板，每格 16x16 */
    private static void drawTilesPanel(Graphics g, ImageList pImg, int rows, int cols, int x, int y) {
        if (rows < 1) rows = 1;
        if (cols < 1) cols = 1;
        int[][] tiles = new int[rows][cols]; // 高16位为图片索引，低16位为变换

        if (cols == 1 && rows > 1) { // 单列
            for (int i = 0; i < rows; i++)
                tiles[i][0] = 5 << 16 | 6;
            tiles[0][0] = 6 << 16 | 6;
            tiles[rows - 1][0] = 6 << 16 | 5;
        }
        else if (rows == 1 && cols > 1) { // 单行
            for (int i = 0; i < cols; i++)
                tiles[0][i] = 5 << 16;
            tiles[0][0] = 6 << 16;
            tiles[0][cols - 1] = 6 << 16 | 2;
        }
        else if (rows == 1 && cols == 1) {
            tiles[0][0] = 7 << 16;
        }
        else if (rows > 1 && cols > 1) {
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < cols; j++)
                    tiles[i][j] = 4 << 16; // 背景
            // 四个角
            tiles[0][0] = 0;
            tiles[0][cols - 1] = 2;
            tiles[rows - 1][0] = 1;
            tiles[rows - 1][cols - 1] = 3;

            if (rows > 2) { // 左右边框
                for (int i = 1; i < rows - 1; i++) {
                    tiles[i][0] = 1 << 16 | 6;
                    tiles[i][cols - 1] = 1 << 16 | 5;
                }
            }
            if (cols > 2) { // 上下边框
                for (int i = 1; i < cols - 1; i++) {
                    tiles[0][i] = 1 << 16;
                    tiles[rows - 1][i] = 1 << 16 | 1;
                }
            }
            if (rows >= 4) {
                tiles[1][0] = 2 << 16 | 6;
                tiles[1][cols - 1] = 2 << 16 | 7;
                tiles[rows - 2][0] = 2 << 16 | 4;
                tiles[rows - 2][cols - 1] = 2 << 16 | 5;
            }
            if (cols >= 6) { // 上下边框中间的装饰
                int mid = cols >> 1;
                if (cols % 2 == 0) {
                    tiles[0][mid - 1] = 2 << 16;
                    tiles[0][mid] = 2 << 16 | 2;
                    tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                    tiles[rows - 1][mid] = 2 << 16 | 3;
                }
                else {
                    tiles[0][mid - 1] = 2 << 16;
                    tiles[0][mid + 1] = 2 << 16 | 2;
                    tiles[0][mid] = 3 << 16;
                    tiles[rows - 1][mid] = 3 << 16 | 1;
                    tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                    tiles[rows - 1][mid + 1] = 2 << 16 | 3;
                }
            }
        }

        for (int i = rows - 1; i >= 0; i--)
            // 从右下角开始绘制
            for (int j = cols - 1; j >= 0; j--) {
                int id = tiles[i][j] >> 16;
                int type = tiles[i][j] & 0xFFFF;
                GameUtil.drawImage(g, pImg.images[id], x + j * 16, y + i * 16, type);
            }
    }

    private void drawPanel(Graphics g, int rows, int cols, int x, int y, boolean framed) {
        if (rows < 1) rows = 1;
        if (cols < 1) cols = 1;
        if (framed) {
            int[][] tiles = new int[rows][cols]; // 高16位为图片索引，低16位为变换

            if (cols == 1 && rows > 1) { // 单列
                for (int i = 0; i < rows; i++)
                    tiles[i][0] = 5 << 16 | 6;
                tiles[0][0] = 6 << 16 | 6;
                tiles[rows - 1][0] = 6 << 16 | 5;
            }
            else if (rows == 1 && cols > 1) { // 单行
                for (int i = 0; i < cols; i++)
                    tiles[0][i] = 5 << 16;
                tiles[0][0] = 6 << 16;
                tiles[0][cols - 1] = 6 << 16 | 2;
            }
            else if (rows == 1 && cols == 1) {
                tiles[0][0] = 7 << 16;
            }
            else if (rows > 1 && cols > 1) {
                for (int i = 0; i < rows; i++)
                    for (int j = 0; j < cols; j++)
                        tiles[i][j] = 4 << 16; // 背景
                // 四个角
                tiles[0][0] = 0;
                tiles[0][cols - 1] = 2;
                tiles[rows - 1][0] = 1;
                tiles[rows - 1][cols - 1] = 3;

                if (rows > 2) { // 左右边框
                    for (int i = 1; i < rows - 1; i++) {
                        tiles[i][0] = 1 << 16 | 6;
                        tiles[i][cols - 1] = 1 << 16 | 5;
                    }
                }
                if (cols > 2) { // 上下边框
                    for (int i = 1; i < cols - 1; i++) {
                        tiles[0][i] = 1 << 16;
                        tiles[rows - 1][i] = 1 << 16 | 1;
                    }
                }
                if (rows >= 4) {
                    tiles[1][0] = 2 << 16 | 6;
                    tiles[1][cols - 1] = 2 << 16 | 7;
                    tiles[rows - 2][0] = 2 << 16 | 4;
                    tiles[rows - 2][cols - 1] = 2 << 16 | 5;
                }
                if (cols >= 6) { // 上下边框中间的装饰
                    int mid = cols >> 1;
                    if (cols % 2 == 0) {
                        tiles[0][mid - 1] = 2 << 16;
                        tiles[0][mid] = 2 << 16 | 2;
                        tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                        tiles[rows - 1][mid] = 2 << 16 | 3;
                    }
                    else {
                        tiles[0][mid - 1] = 2 << 16;
                        tiles[0][mid + 1] = 2 << 16 | 2;
                        tiles[0][mid] = 3 << 16;
                        tiles[rows - 1][mid] = 3 << 16 | 1;
                        tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                        tiles[rows - 1][mid + 1] = 2 << 16 | 3;
                    }
                }
            }

            for (int i = rows - 1; i >= 0; i--)
                // 从右下角开始绘制
                for (int j = cols - 1; j >= 0; j--) {
                    int id = tiles[i][j] >> 16;
                    int type = tiles[i][j] & 0xFFFF;
                    try {
                        GameUtil.drawImage(g, panels.images[id], x + j * 16, y + i * 16, type);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            return;
        }
        // 无边框时画纯色块和描边
        GameUtil.fillRect(g, x, y, cols * 16, rows * 16, -15916489);
        GameUtil.drawRect(g, x, y, cols * 16, rows * 16, 1, -7602433);
    }

    private void drawWindowBox(Graphics g, int rows, int cols, int x, int y, int anchor, boolean framed) {
        int left = 0;
        int top = 0;
        if ((anchor & Graphics.LEFT) != 0) {
            left = x;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (cols * 16 >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - cols * 16;
        }
        if ((anchor & Graphics.TOP) != 0) {
            top = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (rows * 16 >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - rows * 16;
        }
        drawPanel(g, rows, cols, left, top, framed);
    }

    public static void drawWindowTiles(Graphics g, ImageList pImg, int rows, int cols, int x, int y, int anchor) {
        int left = 0;
        int top = 0;
        if ((anchor & Graphics.LEFT) != 0) {
            left = x;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (cols * 16 >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - cols * 16;
        }
        if ((anchor & Graphics.TOP) != 0) {
            top = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (rows * 16 >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - rows * 16;
        }
        drawTilesPanel(g, pImg, rows, cols, left, top);
    }

    private void drawMenuFrame(Graphics g, int stageA) {
        short left = viewport.viewX;
        short top = viewport.viewY;
        short maxWidth = viewport.visibleWidth;
        short maxHeight = viewport.visibleHeight;
        int tileWidth = frameImages.images[3].getWidth();
        int tileHeight = frameImages.images[3].getHeight();

        // 窗口顶部的高度
        int topHeight = frameImages.images[1].getHeight();
        // 中间部分的高度随阶段展开
        int middleHeight = 0;
        if (stage2 == stageA + 2)
            middleHeight = 20;
        else if (stage2 == stageA + 3)
            middleHeight = 70;
        else if (stage2 > stageA + 3)
            middleHeight = maxHeight - frameImages.images[0].getHeight() - topHeight;
        int rowCount = (frameImages.images[1].getHeight() + middleHeight + frameImages.images[0].getHeight()) / tileHeight + 1;
        int colCount = maxWidth / tileWidth + 1;
        // 背景
        if (stage2 >= stageA + 2)
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++)
                    GameUtil.drawImage(g, frameImages.images[3], left + j * tileWidth, top + i * tileHeight, 0);
            }
        // 顶部
        GameUtil.drawImage(g, frameImages.images[1], left, top + 0, 0);
        GameUtil.drawImage(g, frameImages.images[1], left + maxWidth - frameImages.images[1].getWidth(), top + 0, 2);
        if (stage2 >= stageA + 2) {
            // 中部
            for (int i = topHeight; i < topHeight + middleHeight; i++) {
                GameUtil.drawImage(g, frameImages.images[2], left, top + i, 0);
                GameUtil.drawImage(g, frameImages.images[2], left + maxWidth - frameImages.images[2].getWidth(), top + i, 2);
            }
            // 底部
            GameUtil.drawImage(g, frameImages.images[0], left, top + topHeight + middleHeight, 0);
            GameUtil.drawImage(g, frameImages.images[0], left + maxWidth - frameImages.images[0].getWidth(),
                top + topHeight + middleHeight, 2);
        }
    }

    /** 窗口随阶段逐步展开，展开后显示文字 */
    private void drawTextStage(Graphics g, int stageA, int anchor) {
        int rows = 0;
        int cols = 0;
        if (stage2 == stageA) {
            rows = 2;
            cols = 2;
        }
        else if (stage2 == (stageA + 1)) {
            rows = 2;
            cols = 3;
        }
        else if (stage2 == (stageA + 2)) {
            rows = 2;
            cols = clipRegion.width / 16 + 1;
        }
        else if (stage2 == (stageA + 3)) {
            rows = 3;
            cols = clipRegion.width / 16 + 1;
        }
        else if (stage2 > (stageA + 3)) {
            rows = clipRegion.height / 16 + 1;
            cols = clipRegion.width / 16 + 1;
        }
        if (stage2 >= stageA) this.drawWindowBox(g, rows, cols, curX, curY, anchor, true);
        if (stage2 > (stageA + 3)) clipRegion.paint(g, textX, textY);
    }

    private void drawMessageBox(Graphics g, int startStage, int endStage) {
        int rows = 0;
        int cols = 0;

        if (stage2 == startStage) {
            rows = 1;
            cols = 2;
            clipRegion.cursor = -1;
        }
        else if (stage2 == (startStage + 1)) {
            rows = 1;
            cols = 4;
        }
        else if (stage2 == (startStage + 2)) {
            rows = 1;
            cols = viewport.visibleWidth / 16;
        }
        else if ((stage2 == (startStage + 2))) {
            rows = 2;
            cols = viewport.visibleWidth / 16;
        }
        else if ((stage2 > (startStage + 2)) && (stage2 < endStage)) {
            rows = 2;
            cols = viewport.visibleWidth / 16;
        }
        else if (stage2 == (endStage)) {
            rows = 1;
            cols = 6;
        }
        else if (stage2 == (endStage) + 1) {
            rows = 1;
            cols = 3;
        }
        else if (stage2 == (endStage) + 2) {
            rows = 1;
            cols = 1;
        }

        if ((stage2 > (startStage + 3)) && (stage2 < endStage)) { // 窗口完全展开后才绘制头像
            int portrait = 0;
            if (portraitKind == 'P') {
                portrait = 1;
            }
            else if (portraitKind == 'B') {
                portrait = 0;
            }
            else if (portraitKind == 'A') {
                portrait = 2;
            }
            if (portrait != 2) {
                int x = 0;
                int transform = 0;
                if (portraitSide == 'L') {
                    x = 0;
                    transform = 0;
                }
                else if (portraitSide == 'R') {
                    x = InputState.screenWidth - portraitImages.images[portrait].getWidth();
                    transform = 2;
                }
                int y = InputState.screenHeight - portraitImages.images[portrait].getHeight() - 32 + 2;

                GameUtil.drawImage(g, portraitImages.images[portrait], x, y, transform);
            }
        }
        if ((stage2 >= startStage) && (stage2 < endStage + 2)) {
            drawWindowBox(g, rows, cols, curX, curY, Graphics.BOTTOM | Graphics.HCENTER, true);
        }
        if ((stage2 > (startStage + 3)) && (stage2 < endStage)) clipRegion.paint(g, textX, textY);
    }

    private void drawArrows(Graphics g, int stageL) {
        int centerOffset = 0;
        int arrowX = viewport.viewX + (viewport.visibleWidth >> 1);
        int arrowY = curY - 28;
        if (stage2 == (stageL + 1)) centerOffset = 28;
        else if (stage2 == (stageL + 2)) centerOffset = 56;
        else if (stage2 == (stageL + 3)) centerOffset = 112;
        else if (stage2 >= (stageL + 4)) centerOffset = (clipRegion.width >> 1) + 8;
        if (stage2 >= (stageL + 1)) {
            int i = (InputState.isHeld(16402) ? -1 : 0) + (InputState.isHeld(32840) ? 1 : 0);
            int keyDown;
            if (i < 0)
                keyDown = 1;
            else keyDown = 0;
            GameUtil.drawImage(g, arrowImages.images[keyDown], arrowX - centerOffset, arrowY, 2);

            if (i > 0)
                keyDown = 1;
            else keyDown = 0;
            GameUtil.drawImage(g, arrowImages.images[keyDown], arrowX + centerOffset - 14, arrowY, 0);
        }
    }

    private void updateStage() {
        if (windowOpening) {
            stage2++;
        }
        else {
            stage2--;
            if (stage2 < 2) { // 退出
                clipRegion = null;
                stage2 = 0;
                InputState.setState(4);
                finished = true;
                introState = 0;
                backColor = 0xFF111111;
                return;
            }
        }

        if (stage2 == 1) { // 初始化
            GameUtil.openPak("/list.pak");
            panels = new ImageList();
            for (int i = 2; i <= 6; i++) {
                panels.addImage(GameUtil.loadImage(i));
            }
            panels.addImage(GameUtil.loadImage(25));
            panels.addImage(GameUtil.loadImage(26));
            panels.addImage(GameUtil.loadImage(27));
            descriptions = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 2), '\n');
            GameUtil.closePak();

            int width = (viewport.visibleWidth - 16) / 16 * 16;
            int height = (viewport.visibleHeight - 16) / 16 * 16;
            curX = viewport.viewX + (viewport.visibleWidth >> 1);
            curY = viewport.viewY + (viewport.visibleHeight >> 1);
            clipRegion = new ClipRegion(2, width, height, -1, 0xFF000000, 0, 0);
            clipRegion.setText(descriptions[0]);
            textX = curX - (clipRegion.width >> 1);
            textY = curY - (clipRegion.height >> 1);

            windowOpening = true;
        }
        else {
            boolean close = false;
            if (InputState.isTouched((InputState.screenWidth >> 1), 0, InputState.screenWidth >> 1, 20)) {
                close = true;
            }
            if (InputState.isPressed(1) || clipRegion.update()) {
                close = true;
            }
            if (!close) { // 等待用户点击
                return;
            }
            stage2 = stage2 > 5 ? 5 : stage2;
            windowOpening = false;
        }
    }

    private void updateSkillScreen(int stageA) {
        int lastCaseItem = this.selectedChip;
        firstVisible = clampScroll(bitMasks.length, this.selectedChip, visibleCount);
        if (stage2 == 0) { // 初始化
            GameUtil.openPak("/list.pak");
            frameImages = new ImageList();
            iconImages = new ImageList();
            arrowImages = new ImageList();
            panels = new ImageList();
            frameImages.addImage(GameUtil.loadImage(9));
            frameImages.addImage(GameUtil.loadImage(10));
            frameImages.addImage(GameUtil.loadImage(11));
            frameImages.addImage(GameUtil.loadImage(24));
            for (int i = 12; i <= 22; i++) {
                iconImages.addImage(GameUtil.loadImage(i));
            }
            iconImages.addImage(GameUtil.loadImage(28));
            iconImages.addImage(GameUtil.loadImage(29));
            iconImages.addImage(GameUtil.loadImage(30));
            arrowImages.addImage(GameUtil.loadImage(7));
            arrowImages.addImage(GameUtil.loadImage(8));
            for (int i = 2; i <= 6; i++) {
                panels.addImage(GameUtil.loadImage(i));
            }
            panels.addImage(GameUtil.loadImage(25));
            panels.addImage(GameUtil.loadImage(26));
            panels.addImage(GameUtil.loadImage(27));
            descriptions = GameUtil.split(GameUtil.loadText(GameUtil.files.length - 1), '\n');
            GameUtil.closePak();

            int width = (viewport.visibleWidth - 32) / 16 * 16;
            int halfHeight = (viewport.visibleHeight - 16 >> 1) / 16 * 16;
            int height = viewport.visibleHeight <= 128 ? 32 : halfHeight;
            curX = viewport.viewX + (viewport.visibleWidth >> 1);
            curY = viewport.viewY + 43;
            visibleCount = 3;
            clipRegion = new ClipRegion(2, width, height, -1, 0xFF000000, 0, 0);
            if ((bitMasks[selectedChip] & flags) != 0) {
                clipRegion.setText(descriptions[selectedChip + 1]);
                clipRegion.speed = 20;
            }
            else {
                clipRegion.setText(selectedChip <= 7
                        ? new StringBuffer().append("\u6280\u80fd\u82af\u7247\uff0c").append(descriptions[0])
                        .append("\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70.").toString()
                        : "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
                clipRegion.speed = 1;
            }
            textX = curX - (clipRegion.width >> 1);
            textY = curY + 8;
            columns = visibleCount;
            iconWidth = iconImages.images[0].getWidth();
            rowWidth = clipRegion.width / columns * columns - 12;
            iconGap = (rowWidth - columns * iconWidth) / (columns - 1);
            windowOpening = true;
        }
        else if (stage2 >= stageA + 1) {
            if (alerted && InputState.isPressed(1024)) { // 调试：逐个解锁
                debugIndex++;
                if (debugIndex > 8) {
                    debugIndex = 0;
                    flags = 0xFF000000;
                }
                else {
                    flags = flags | 1 << debugIndex;
                }
            }
            clipRegion.update();
            int dir = (InputState.isPressed(16402) ? -1 : 0) + (InputState.isPressed(32840) ? 1 : 0);
            if (InputState.isTouched(0, curY - 33 + 12 - 8, 30, 16)) {
                dir = -1;
            }
            else if (InputState.isTouched(InputState.screenWidth - 30, curY - 33 + 12 - 8, 30, 16)) {
                dir = 1;
            }
            if (dir < 0) {
                selectedChip--;
                if (selectedChip < 0) {
                    selectedChip = 0;
                }
            }
            else if (dir > 0) {
                selectedChip++;
                if (selectedChip >= bitMasks.length) {
                    selectedChip = bitMasks.length - 1;
                }
            }
            if (dir != 0 && lastCaseItem != selectedChip) {
                firstVisible = clampScroll(bitMasks.length, selectedChip, visibleCount);
                if ((bitMasks[selectedChip] & flags) != 0) {
                    clipRegion.setText(descriptions[selectedChip + 1]);
                    clipRegion.speed = 20;
                }
                else {
                    clipRegion.setText(selectedChip <= 7
                            ? new StringBuffer().append("\u6280\u80fd\u82af\u7247\uff0c").append(descriptions[0])
                            .append("\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70.").toString()
                            : "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
                    clipRegion.speed = 1;
                }
            }
            // 图标条平滑滚动到目标位置
            iconRowTargetX = viewport.viewX + (viewport.visibleWidth - rowWidth >> 1) - firstVisible * (iconWidth + iconGap);
            if (iconRowX != iconRowTargetX) {
                int sign = iconRowTargetX - iconRowX > 0 ? 1 : -1;
                int distance = Math.abs(iconRowTargetX - iconRowX);
                int step = GameUtil.clamp(distance / 3, 5, 30);
                if (step >= distance) {
                    iconRowX = iconRowTargetX;
                }
                else {
                    iconRowX = iconRowX + step * sign;
                }
            }
        }
        if (windowOpening) {
            stage2++;
            return;
        }
        stage2--;
        if (stage2 < 1) { // 退出
            clipRegion = null;
            frameImages = null;
            iconImages = null;
            InputState.setPaused(false);
            InputState.setState(4);
        }
    }


	private static int clampScroll(int total, int selected, int windowSize) {
		int first;
		if (selected < windowSize - 1) {
			first = 0;
		} else {
			if (selected > total - windowSize) {
				selected = total;
				first = windowSize;
			} else {
				first = windowSize >> 1;
			}
			first = selected - first;
		}
		return first;
	}

	private void drawChipIcons(Graphics graphics, int stageA) {
	    int windowY = curY - 33;
		if (stage2 == stageA + 1) {
		    int windowX = viewport.viewX + (viewport.visibleWidth - iconWidth >> 1);
            GameUtil.drawImage(graphics, iconImages.images[0], windowX, windowY, 2);
		} else {
			if (stage2 >= stageA + 2) {
				int startIdx = firstVisible- 1;
				if (startIdx < 0) {
					startIdx = 0;
				}
				int endIdx = firstVisible + columns + 1;
				if (endIdx > bitMasks.length) {
					endIdx = bitMasks.length;
				}
				graphics.setClip(textX, textY - 50, clipRegion.width, 60);
				for (int i = startIdx; i < endIdx; i++) {
                    GameUtil.drawImage(graphics, iconImages.images[0], (iconWidth + iconGap) * i + iconRowX, windowY, 2);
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
                    GameUtil.drawImage(graphics, iconImages.images[imgIdx],
                            (iconWidth + iconGap) * i + iconRowX + 3, windowY + 3, flip);
                    if (i == selectedChip) {
						// Corner brackets around the selected slot, pulsing every 3 frames
                        int gapStart = GameUtil.tick % 3 + 4;
                        int borderWidth = iconImages.images[9].getWidth();
                        // Top-left corner
                        GameUtil.drawImage(graphics, iconImages.images[9],
                                (iconWidth + iconGap) * i + iconRowX - gapStart,
                                windowY - gapStart, 0);
						// Bottom-left corner
                        GameUtil.drawImage(graphics, iconImages.images[9],
                                (iconWidth + iconGap) * i + iconRowX - gapStart,
                                windowY + iconWidth + (gapStart - borderWidth), 1);
						// Top-right corner
                        GameUtil.drawImage(graphics, iconImages.images[9],
                                (iconWidth + iconGap) * i + iconRowX + iconWidth + (gapStart - borderWidth),
                                windowY - gapStart, 2);
						// Bottom-right corner
                        GameUtil.drawImage(graphics, iconImages.images[9],
                                (iconWidth + iconGap) * i + iconRowX + iconWidth + (gapStart - borderWidth),
                                windowY + iconWidth + (gapStart - borderWidth), 3);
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
                GameUtil.drawImage(graphics, topBarLayer.images[42], tileW * x,
                        tileH * y, 0);
            }
        }
        // Draw the middle area
        int left = topBarLayer.images[28].getWidth();
        int right = screenWidth - topBarLayer.images[31].getWidth();
        for (int j = left; j < right; j++) {
            GameUtil.drawImage(graphics, topBarLayer.images[30], j, 0,
                    0);
            GameUtil.drawImage(graphics, topBarLayer.images[29], j, barHeight - topBarLayer.images[29].getHeight(),
                    0);
        }
        // Draw the end pieces
        GameUtil.drawImage(graphics, topBarLayer.images[28], 0, 0, 0);
        GameUtil.drawImage(graphics, topBarLayer.images[31], right, 0, 0);
        // Portrait
        GameUtil.drawImage(graphics, topBarLayer.images[32], 10,
                3, 0);
        int hpLeftWidth = topBarLayer.images[33].getWidth();
        int l = 69 + hpLeftWidth;
        int hpPercent = 20 * player.vars[0] / 20;
        GameUtil.drawImage(graphics, topBarLayer.images[33], 69,
                4, 0);
        for (int j = 0; j < 40; j++) {
            GameUtil.drawImage(graphics, topBarLayer.images[34], l + j, 4, 0);
        }
        for (int j = 0; j < hpPercent; j++) {
            GameUtil.drawImage(graphics, topBarLayer.images[40], l + j*2,
                    6, 0);
        }
        GameUtil.drawImage(graphics, topBarLayer.images[35], l + 40, 4,
                0);
        int keySlotWidth = topBarLayer.images[39].getWidth();
        l = screenWidth - keySlotWidth - 8;
        GameUtil.drawImage(graphics, topBarLayer.images[39], l, 4,
                0);
        int startX = topBarLayer.images[36].getWidth();
        l = 68 + startX;
        int manaPercent = 10 * player.vars[18] / maxEnergy;
        GameUtil.drawImage(graphics, topBarLayer.images[36], 68,
                17, 0);
        startX = topBarLayer.images[37].getWidth();
        for (int j = 0; j < 10; j++) {
            GameUtil.drawImage(graphics, topBarLayer.images[37], l + startX * j,
                    18, 0);
        }
        for (int j = 0; j < manaPercent; j++) {
            GameUtil.drawImage(graphics, topBarLayer.images[41], l + j * 3 + 1,
                    20, 0);
        }
        GameUtil.drawImage(graphics, topBarLayer.images[38], l + startX * 10,
                18, 0);
    }

	private void redrawHud(Graphics graphics) {
        int percent;
		int start;
		int percentage;
		int iStart;
		int iEnd;
		// Each bit of hudRedrawBits marks a part of the top bar to redraw once.
		if (GameUtil.hasBits(this.hudRedrawBits, 32)) {
            this.hudRedrawBits = GameUtil.setFlag(this.hudRedrawBits, false, 32);
			drawTopBar(graphics, this.playingImages);
		}
		if (GameUtil.hasBits(this.hudRedrawBits, 4)) {
            this.hudRedrawBits = GameUtil.setFlag(this.hudRedrawBits, false, 4);
			percent = player.vars[0];
			start = 20 * this.prevHealth / 20;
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
                GameUtil.drawImage(graphics, start < percentage ? hudIcons.images[0] : hudIcons.images[3],
                        85 + j*2, (start < percentage ? 6 : 4),
                        0);
			}
		}
		if (GameUtil.hasBits(this.hudRedrawBits, 8)) {
            this.hudRedrawBits = GameUtil.setFlag(this.hudRedrawBits, false, 8);
			start = 10 * player.vars[18] / maxEnergy;
			percentage = 0;
			for (int j = 0; j < 10; j++) {
                GameUtil.drawImage(graphics, hudIcons.images[4],
                        81 + j*3, 18,
                        0);
			}
			iStart = percentage < start ? percentage : start;
			iEnd = percentage < start ? start : percentage;
			for (int j = iStart; j < iEnd; j++) {
                GameUtil.drawImage(graphics, percentage < start ? hudIcons.images[1] : hudIcons.images[4],
                        81 + j*3 + (percentage < start ? 1 : 0),
                        18 + (percentage < start ? 2 : 0),
                        0);
			}
			for (int j = start + 1; j < 10; j++) {
                GameUtil.drawImage(graphics, hudIcons.images[4],
                        81 + j*3, 18,
                        0);
			}
		}
		if (GameUtil.hasBits(this.hudRedrawBits, 16)) {
            this.hudRedrawBits = GameUtil.setFlag(this.hudRedrawBits, false, 16);
			boolean hasKey = GameUtil.hasBits(this.flags, FLAG_KEY);
            GameUtil.drawImage(graphics, hasKey ? hudIcons.images[2] : hudIcons.images[5],
                    viewport.visibleWidth - 24 - 8 + (hasKey ? 9 : 0),
                    3 + (hasKey ? 6 : 0),
                    0);
		}
		if (GameUtil.hasBits(this.hudRedrawBits, 2)) {
            this.hudRedrawBits = GameUtil.setFlag(this.hudRedrawBits, false, 2);
			GameUtil.drawImage(graphics, hudIcons.images[6],
                    10, 3,
                    0);
			GameUtil.drawFontText(graphics, fontImages, '0', 1,
					String.valueOf(player.vars[19]),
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
        if (InputState.isPressed(1) || InputState.isTouched((InputState.screenWidth >> 1),
                0, InputState.screenWidth >> 1,
                20)) {
            this.introState = 13;
		}
        switch (this.introState) {
            case 0:
                setAction(this.player, 33, 0);
                this.player.setFixedPosition(0,
                        viewport.scrollY + (viewport.visibleHeight >> 1) << 8);
                this.player.velX = 2048;
                this.introState = 1;
                InputState.releaseKey(4);
                // Spawn lanes relative to the current view.
                int w = viewport.visibleWidth / 5;
                int h = viewport.visibleHeight / 4;
                boltLanes = new int[][]{
                        {viewport.scrollX + w * 1, viewport.scrollY + h * 1, viewport.scrollX + w * 1 + w * 4, viewport.scrollY + h * 1},
                        {viewport.scrollX + w * 3, viewport.scrollY + h * 2, viewport.scrollX + w * 3 + w * 4, viewport.scrollY + h * 2},
                        {viewport.scrollX + w * 2, viewport.scrollY + h * 3, viewport.scrollX + w * 2 + w * 4, viewport.scrollY + h * 3},};
                break;
            case 1:
                if (this.player.x >= viewport.scrollX + viewport.visibleWidth / 4 * 3) {
                    this.introState = 2;
                }
                break;
            case 2:
                this.player.velX -= 256;
                if (this.player.x <= viewport.scrollX + (viewport.visibleWidth >> 1)) {
                    this.player.velX = 0;
                    this.introState = 3;
                    setMessage('6');
                }
                break;
            case 3:
                if (!this.messageShowing) {
                    this.player.velX = 2048;
                    this.introState = 4;
                }
                break;
            case 4:
                if (this.player.x > viewport.scrollX + viewport.visibleWidth + 40) {
                    this.player.velX = -2560;
                    this.introState = 5;
                }
                break;
            case 5:
                if (this.player.x < viewport.scrollX + viewport.visibleWidth / 4 * 1) {
                    this.player.velX = 0;
                    this.introTimer = 50;
                    this.introState = 6;
                }
                lower = -10;
                height = 0;
                break;
            case 6:
                if (this.introTimer-- < 0) {
                    this.introState = 7;
                    setMessage('7');
                }
                lower = -30;
                height = -20;
                f = 5;
                break;
            case 7:
                if (!this.messageShowing) {
                    this.introTimer = 30;
                    this.introState = 8;
                }
                lower = -30;
                height = -20;
                f = 5;
                break;
            case 8:
                if (this.introTimer-- < 0) {
                    this.introState = 9;
                    setMessage('8');
                }
                f = 10;
                lower = -10;
                height = 0;
                break;
            case 9:
                if (!this.messageShowing) {
                    this.introState = 10;
                    this.introTimer = 80;
                }
                break;
            case 10:
                if (this.introTimer-- < 0) {
                    setMessage('9');
                    this.introState = 11;
                } else {
                    Actor2 bolt;
                    if (world.spriteLayers[6].length == 0) {
                        // Spawn 1 to 3 at the right end of the current lane.
                        for (int i = 0; i < GameUtil.random(1, 3); i++) {
                            bolt = world.sprites[25].copy();
                            bolt.setFixedPosition(boltLanes[this.laneIndex][2] << 8, GameUtil.random(
                                    boltLanes[this.laneIndex][3] - 20,
                                    boltLanes[this.laneIndex][3] + 20) << 8);
                            bolt.visible = true;
                            bolt.velX = -2048;
                            turnAround(bolt, -1);
                            bolt.lane = this.laneIndex;
                            bolt.timer = (short) ((viewport.visibleWidth / 5 * 4) / 8);
                            this.player.timer = bolt.timer;
                            bolt.state = 2;
                            bolt.vars[5] = 20;
                            world.addSprite(6, bolt);
                        }
                        this.laneIndex++;
                        if (this.laneIndex >= boltLanes.length) {
                            this.laneIndex = (byte)0;
                        }
                    } else {
                        bolt = world.spriteLayers[6][0];
                        if (bolt.timer >= this.player.timer / 3) {
                            // Move the player toward the start of the lane.
                            int x = boltLanes[this.laneIndex][0] << 8;
                            int y = boltLanes[this.laneIndex][1] << 8;
                            int distance = distance(this.player.fixedX, this.player.fixedY, x, y);
                            int r = GameUtil.clamp(distance / 3, 1024, 2048);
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
                if (!this.messageShowing) {
                    this.player.velX = 1536;
                    this.player.velY = 512;
                    this.introState = 12;
                } else {
                    Actor2 bolt;
                    if (world.spriteLayers[6].length == 0) {
                        for (int i = 0; i < GameUtil.random(1, 3); i++) {
                            bolt = world.sprites[25].copy();
                            bolt.setFixedPosition(boltLanes[this.laneIndex][2] << 8, GameUtil.random(
                                    boltLanes[this.laneIndex][3] - 20,
                                    boltLanes[this.laneIndex][3] + 20) << 8);
                            bolt.visible = true;
                            bolt.velX = -2048;
                            turnAround(bolt, -1);
                            bolt.lane = this.laneIndex;
                            bolt.timer = (short) ((viewport.visibleWidth / 5 * 4) / 8);
                            this.player.timer = bolt.timer;
                            bolt.state = 2;
                            bolt.vars[5] = 20;
                            world.addSprite(6, bolt);
                        }
                        this.laneIndex++;
                        if (this.laneIndex >= boltLanes.length) {
                            this.laneIndex = (byte)0;
                        }
                    } else {
                        bolt = world.spriteLayers[6][0];
                        if (bolt.timer >= this.player.timer / 3) {
                            int x = boltLanes[this.laneIndex][0] << 8;
                            int y = boltLanes[this.laneIndex][1] << 8;
                            int distance = distance(this.player.fixedX, this.player.fixedY, x, y);
                            int r = GameUtil.clamp(distance / 3, 1024, 2048);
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
                if (this.player.y > 130) {
                    this.introState = 13;
                }
                break;
            case 13:
                {
                    boolean loadFailed = false;
                    InputState.resetKeys(0);
                    if (InputState.findRecord(0, 3) >= 0) {
                        this.pendingTaskType = (byte)0;
                    } else {
                        loadFailed = true;
                    }
                    if (loadFailed) {
                        int group = 6;
                        for (int n = world.spriteLayers[group].length - 1; n >= 0; n--) {
                            world.removeSpriteAt(group, n);
                        }
                        clearEffects();
                        this.finished = false;
                        this.stage2 = 0;
                        this.prevHealth = this.player.vars[0];
                        this.hudRedrawBits = -1;
                        viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - 32);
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
        int flag = 1 << this.introState;
        // Keep the player's animation inside the frame range for the current step.
        if ((flag & 3592) != 0) {
            if (this.player.frame < 2
                    || this.player.frame > 9) {
                this.player.setAnimation(this.player.action, 2);
            }
            this.player.advanceAnimation(2, 9);
		} else if ((flag & 4288) != 0) {
			if (this.player.frame < 10
                    || this.player.frame > 12) {
                this.player.setAnimation(this.player.action, 10);
            }
            this.player.advanceAnimation(10, 12);
		} else if ((flag & 310) != 0) {
			if (this.player.frame < 0
                    || this.player.frame > 1) {
                this.player.setAnimation(this.player.action, 0);
            }
            this.player.advanceAnimation(0, 1);
		}
		if ((flag & 1) == 0) {
            this.player.applyVelocity();
            viewport.scrollTo(0, 0, 99, 99);
            if (GameUtil.tick % f == 0) {
				for (int j = 0; j < 30; j++) {
                    addEffect(new int[]{5, 100,
									GameUtil.random(viewport.visibleWidth,
                                            viewport.visibleWidth << 1),
                                    GameUtil.random(viewport.scrollY,
                                            viewport.scrollY + viewport.visibleHeight),
                                    GameUtil.random(-10 + lower, -10 + height),
                            0});
				}
			}
		}
	}

	public final void paint(Graphics g) {
        if (this.pendingTask != null) {
            InputState.clearScreen(g, 0xff000000);
            this.pendingTask.paint(g);
            return;
        }
		if (InputState.paused) {
			if (this.stage2 > 0) {
				if (!windowOpening) {
                    this.world.paint(g);
				}
                drawMenuFrame(g, 0);
				drawArrows(g, 4);
                drawChipIcons(g, 6);
                drawTextStage(g, 8, 17);
			}
			if (this.stage2 > 12) {
                InputState.drawSoftKeys(g, true, true, 6);
				if (readTable(4) == 0) {
				    GameUtil.drawText(g,
						    new StringBuffer().append("\u5de6").append(
										"\u952e\u8d2d\u4e70\u5168\u90e8\u82af\u7247").toString(),
						    -1, 0xff222222, 0, InputState.screenHeight - 30, InputState.screenWidth, 30,
						    0, 3);
				}
			}
            redrawHud(g);
        } else {
    		if (this.viewport == null) {
    			return;
    		}
    		this.flashDrawn = false;
            switch (InputState.state) {
    		case 1:
                GameUtil.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.visibleWidth,
                        this.viewport.visibleHeight, 0xff111111);
                if (this.stage2 > 1) {
                    drawTextStage(g, 2, 3);
    			}
                GameUtil.fillRect(g, 0, 0, InputState.screenWidth, 32, 0xff000000);
                GameUtil.fillRect(g, 0, InputState.screenHeight - 32, InputState.screenWidth, 32, 0xff000000);
    			GameUtil.drawText(g,
                        this.messages[2], 0xffff0000,
                        0xff00ffff,
                        0,
                        0, InputState.screenWidth, InputState.screenHeight, 170, 24);
    			break;
    		case 2:
            case 3:
            case 4:
                if (!this.viewport.drawFrame) {
                    GameUtil.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.viewWidth,
                            this.viewport.viewHeight, this.backColor);
    			}
                this.world.paint(g);
    			if (!this.gameOver) {
                    g.setClip(this.viewport.screenX, this.viewport.screenY,
                            this.viewport.visibleWidth,
                            this.viewport.visibleHeight);
    				drawEffectList(g);
                    InputState.paintEffects(g);
    			}
                if (InputState.state == 3) {
    				int cols = 0;
    				int rows = 0;
    				if (this.stage2 == 2) {
    					rows = 1;
    					cols = 1;
                    } else if (this.stage2 == 3) {
    					rows = 1;
    					cols = 2;
                    } else if (this.stage2 == 4) {
    					rows = 1;
    					cols = 3;
                    } else if (this.stage2 < 5) {
                    } else {
    					cols = 4;
    					rows = 2;
    				}
                    if (this.stage2 < 2) {
                    } else {
                        drawWindowBox(g, rows, cols, this.viewport.viewX
                                + (this.viewport.visibleWidth >> 1), this.viewport.viewY
                                + this.viewport.visibleHeight / 3, 3, false);
                    }
    				if (this.stage2 >= 4) {
    					// Draw the stage number.
                        GameUtil.drawFontTextBox(g, this.fontImages, '0', 1,
                                new StringBuffer().append(
                                    this.stage <= 4 ? 1 : 2).append(":").append(
                                        (this.stage <= 4 ? this.stage : this.stage - 5) + 1)
                                        .toString(),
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
                    drawMenuFrame(g, 0);
    			}
    			break;
    		case 7:
    			// Stage selection screen
                GameUtil.fillRect(g, this.viewport.viewX, this.viewport.viewY, this.viewport.visibleWidth,
                        this.viewport.visibleHeight, 0xff000000);
                GameUtil.drawText(g,
                        "\u5f20\u4e09\u4e13\u7528\u9009\u5173\u9875\u9762:", 0xffffffff,
                        0xff222222, 0, 0,
                        InputState.screenWidth, InputState.screenHeight - 40, 495, 3);
    			// Selected level.
                GameUtil.drawText(g,
                        new StringBuffer().append("< ").append(
                                this.menuSelection).append(" >").toString(),
                        0xffffffff, 0xff222222,
                        0, 0, InputState.screenWidth,
                        InputState.screenHeight, 495, 3);
    			break;
    		case 10:
    		case 8:
                GameUtil.fillRect(g, 0, 0, InputState.screenWidth, InputState.screenHeight, 0xff38607a);
                GameUtil.drawRect(g, 1, 1, InputState.screenWidth - 2, InputState.screenHeight - 2, 1, 0xffffffff);
                InputState.drawSoftKeys(g, true, true,
                        6);
    			break;
    		default:
    			break;
    		}
    		if (this.gameOver) {
                drawGameOver(g);
    		}
            if (this.countingDown) {
                drawCountdown(g);
    		}
            if (this.keyRevealPlaying) {
                drawKeyReveal(g);
    		}
            if (this.finalEventPlaying) {
                drawEvent(g);
    		}
            if (this.endingPlaying) {
                drawEnding(g);
    		}
            if (this.finished
                    && !this.flashDrawn) {
    			// Black bars with the story text.
                GameUtil.fillRect(g, 0, 0, InputState.screenWidth, BORDER_SIZE,
                        0xff000000);
                GameUtil.fillRect(g, 0, InputState.screenHeight - BORDER_SIZE,
                        InputState.screenWidth, BORDER_SIZE, 0xff000000);
    			GameUtil.drawText(g,
                        this.messageShowing ? "" : this.messages[2], 0xffff0000,
                        0xff00ffff,
                        0,
                        0, InputState.screenWidth, InputState.screenHeight, 170, 24);
    		}
    		if (this.messageShowing) {
    			drawMessageBox(g, 1, 100);
    		}

            if (((1 << InputState.state) & 6) == 0
                    && !this.finished
                    && !this.endingPlaying
                    && !this.finalEventPlaying
                    && !this.keyRevealPlaying) {
                redrawHud(g);
    		}
        }
        if (InputState.dialog != null) {
            InputState.paintOverlay(g);
		}
	}


    private void drawEvent(Graphics graphics) {
        Actor2 target = new Actor2();
        int i = this.world.spriteLayers[2].length - 1;
        while (true) {
            if (i < 0) {
                break;
            } else if (this.world.spriteLayers[2][i].type == 17 && this.world.spriteLayers[2][i].variant == 25) {
                target = this.world.spriteLayers[2][i];
                target.visible = true;
                break;
            } else {
                i--;
            }
        }
        switch (this.introState) {
            case 0:
                if (++this.introTimer <= 4) {
                    this.borderSize = (this.borderSize * 2 > BORDER_SIZE ? BORDER_SIZE : this.borderSize * 2);
                } else {
                    this.introTimer = 10;
                    this.introState = 1;
                }
                this.viewport.setOrigin(0, this.borderSize);
                this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - (this.borderSize << 1));
                this.viewport.scrollTo(this.player.x, this.player.y, 50, 50);
                break;
            case 1:
                this.viewport.scrollTo(this.player.x, this.player.y, 25, 25);
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 2;
                }
                break;
            case 2:
                this.viewport.scrollTo((target.col * this.world.gridWidth) + (this.world.gridWidth >> 1), (target.row * this.world.gridHeight) + (this.world.gridHeight >> 1), 15, 15);
                if (this.introTimer-- < 0) {
                    this.introTimer = 15;
                    this.introState = 3;
                }
                break;
            case 3:
                this.viewport.scrollTo((target.col * this.world.gridWidth) + (this.world.gridWidth >> 1), (target.row * this.world.gridHeight) + (this.world.gridHeight >> 1), 15, 15);
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 4;
                }
                break;
            case 4:
                this.viewport.scrollTo((target.col * this.world.gridWidth) + (this.world.gridWidth >> 1), (target.row * this.world.gridHeight) + (this.world.gridHeight >> 1), 15, 15);
                // the hero keeps walking until he is two tiles short of the target
                if (this.player.x / this.world.gridWidth < target.col - 2) {
                    this.autoWalkDir = 1;
                    break;
                }
                this.introTimer = 5;
                this.autoWalkDir = 0;
                this.introState = 5;
                break;
            case 5:
                this.viewport.scrollTo((target.col * this.world.gridWidth) + (this.world.gridWidth >> 1), (target.row * this.world.gridHeight) + (this.world.gridHeight >> 1), 15, 15);
                if (this.introTimer-- < 0) {
                    this.introState = 6;
                    setMessage('<');
                }
                break;
            case 7:
                if (this.player.x / this.world.gridWidth < target.col - 2) {
                    this.autoWalkDir = 1;
                    break;
                } else {
                    this.introTimer = 5;
                    this.autoWalkDir = 0;
                    this.introState = 8;
                    this.player.setAnimation(33, 13);
                    break;
                }
            case 8:
                if (this.introTimer-- < 0) {
                    this.introTimer = 5;
                    this.introState = 9;
                    break;
                }
                break;
            case 9:
                if (this.introTimer-- < 0) {
                    this.introTimer = 6;
                    this.introState = 10;
                    break;
                } else {
                    this.player.advanceAnimation(13, 14);
                    break;
                }
            case 10:
                this.player.setAnimation(33, 13);
                this.viewport.drawFrame = false;
                if (this.introTimer % 2 == 0) {
                    this.backColor = -16777216;
                } else {
                    this.backColor = -1;
                }
                if (this.introTimer-- < 0) {
                    this.introTimer = 0;
                    this.introState = 11;
                    setAction(this.player, 10, 0);
                    this.player.velX = -10240;
                    break;
                }
                break;
            case 11:
                this.backColor = -65536;
                GameUtil.fillEllipse(graphics, effectOriginX + target.x, effectOriginY + target.y, this.introTimer * 30, this.introTimer * 30, 0, 360, -1431655766);
                GameUtil.fillEllipse(graphics, effectOriginX + target.x, effectOriginY + target.y, (this.introTimer - 1 < 0 ? 0 : this.introTimer - 1) * 50, (this.introTimer - 1 < 0 ? 0 : this.introTimer - 1) * 50, 0, 360, -1);
                if (this.introTimer++ > 5) {
                    this.viewport.drawFrame = true;
                    this.introState = 12;
                    break;
                }
                break;
            case 12:
                target.visible = false;
                spawnBurst(target, 0, 69120, 0, 3840);
                this.flags |= 0x4000;
                this.world.removeSprite(2, target);
                this.introState = 13;
                this.introTimer = 10;
                break;
            case 13:
                target.visible = false;
                this.viewport.indices[0] = 1200;
                this.viewport.indices[1] = 1200;
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 14;
                    setMessage('=');
                }
                this.viewport.scrollTo(this.player.x + ((this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5)) + this.viewport.indices[2], this.player.y + this.viewport.indices[3], 25, 25);
                drawSparkles(1);
                break;
            case 14:
                target.visible = false;
                this.viewport.scrollTo(this.player.x + ((this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5)) + this.viewport.indices[2], this.player.y + this.viewport.indices[3], 25, 25);
                drawSparkles(1);
                break;
            case 15:
                target.visible = false;
                if (this.introTimer-- < 0) {
                    this.introTimer = 4;
                    this.introState = 16;
                    target.visible = false;
                    this.viewport.setOrigin(0, 32);
                    this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - 32);
                    this.viewport.scrollTo(this.player.x + ((this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5)) + this.viewport.indices[2], this.player.y + this.viewport.indices[3], 99, 99);
                    this.prevHealth = this.player.vars[0];
                    this.hudRedrawBits = -1;
                }
                drawSparkles(1);
                break;
            case 16:
                this.finalEventPlaying = false;
                this.countingDown = true;
                this.introState = 0;
                this.controlBits = 6;
                this.countdown = 1200;
                this.viewport.indices[1] = 1200;
                this.viewport.indices[0] = 1200;
                break;
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.screenWidth, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, InputState.screenHeight - this.borderSize, InputState.screenWidth, this.borderSize, -16777216);
    }

    private void drawSparkles(int count) {
        if (count < 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            spawnEffect(GameUtil.random(this.viewport.centerX() - (this.viewport.visibleWidth >> 1), this.viewport.centerX() + (this.viewport.visibleWidth >> 1)), GameUtil.random(this.viewport.centerY() - (this.viewport.visibleHeight >> 1), this.viewport.centerY() + (this.viewport.visibleHeight >> 1)), this.player.facing, 13, 5);
        }
    }

    private void drawKeyReveal(Graphics graphics) {
        Actor2 key = new Actor2();
        int i = this.world.spriteLayers[2].length - 1;
        while (true) {
            if (i < 0) {
                break;
            } else if (this.world.spriteLayers[2][i].type == 17 && this.world.spriteLayers[2][i].variant == 8) {
                key = this.world.spriteLayers[2][i];
                break;
            } else {
                i--;
            }
        }
        switch (this.introState) {
            case 0:
                if (++this.introTimer <= 4) {
                    this.borderSize = (this.borderSize * 2 > BORDER_SIZE ? BORDER_SIZE : this.borderSize * 2);
                } else {
                    this.introTimer = 10;
                    this.introState = 1;
                    this.viewport.setOrigin(0, BORDER_SIZE);
                    this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - (BORDER_SIZE << 1));
                    for (int i2 = this.world.spriteLayers[5].length - 1; i2 >= 0; i2--) {
                        Actor2 enemy = this.world.spriteLayers[5][i2];
                        addEffect(new int[]{6, 7, enemy.x, this.viewport.scrollY, enemy.x, enemy.y + 20});
                        applyDamage(enemy, (byte) 6, -1);
                    }
                }
                this.viewport.scrollTo(this.player.x, this.player.y, 25, 25);
                break;
            case 1:
                this.viewport.scrollTo(this.player.x, this.player.y, 25, 25);
                if (this.introTimer-- < 0) {
                    this.introTimer = 20;
                    this.introState = 2;
                    break;
                }
                break;
            case 2:
                this.viewport.scrollTo(key.x, key.y, 10, 10);
                if (this.introTimer-- < 0) {
                    this.introTimer = 1;
                    this.introState = 3;
                    addEffect(new int[]{6, 7, key.x, this.viewport.scrollY, key.x, key.y + 8 + (this.world.gridHeight * 3)});
                    break;
                }
                break;
            case 3:
                this.viewport.scrollTo(key.x, key.y, 10, 10);
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 4;
                    break;
                }
                break;
            case 4:
                if (this.introTimer-- < 0) {
                    this.introTimer = 0;
                    this.introState = 5;
                }
                this.lightBeamWidth = 2;
                break;
            case 5:
                if (this.introTimer++ > 10) {
                    this.introTimer = 10;
                    this.introState = 6;
                }
                this.lightBeamWidth = this.introTimer * 2;
                break;
            case 6:
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 7;
                    break;
                }
                break;
            case 7:
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 8;
                    key.vars[1] = key.fixedY;
                    key.vars[2] = 50;
                    key.vars[3] = 1;
                    key.state = 0;
                } else {
                    this.lightBeamWidth = this.lightBeamWidth > 0 ? this.lightBeamWidth >> 2 : 0;
                }
                key.visible = true;
                break;
            case 8:
                if (this.introTimer-- < 0) {
                    this.introTimer = 10;
                    this.introState = 9;
                }
                this.viewport.scrollTo(key.x, key.y, 25, 25);
                break;
            case 9:
                if (this.introTimer-- < 0) {
                    this.introState = 10;
                    this.viewport.setOrigin(0, 32);
                    this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - 32);
                    this.viewport.scrollTo(this.player.x + ((this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5)) + this.viewport.indices[2], this.player.y + this.viewport.indices[3], 99, 99);
                    break;
                } else {
                    this.viewport.scrollTo(this.player.x + ((this.player.facing == 2 ? 1 : -1) * (this.viewport.visibleWidth / 5)) + this.viewport.indices[2], this.player.y + this.viewport.indices[3], 25, 25);
                    break;
                }
            case 10:
                this.borderSize = this.borderSize >> 1 < 0 ? 0 : this.borderSize >> 1;
                this.prevHealth = this.player.vars[0];
                this.player.vars[0] = 20;
                this.player.vars[18] = this.maxEnergy;
                this.hudRedrawBits = -1;
                if (this.introTimer-- < 0) {
                    this.keyRevealPlaying = false;
                    this.controlBits = 6;
                    break;
                }
                break;
        }
        if (this.lightBeamWidth > 0) {
            GameUtil.fillRect(graphics, effectOriginX + key.x - (this.lightBeamWidth >> 1), effectOriginY + key.y + (this.world.gridHeight * 3) - 150, this.lightBeamWidth, 150, -1);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.screenWidth, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, InputState.screenHeight - this.borderSize, InputState.screenWidth, this.borderSize, -16777216);
    }

    private void drawCountdown(Graphics graphics) {
        switch (this.introState) {
            case 0:
                this.introTimer = 4;
                this.introState = 1;
                return;
            default:
                drawWindowBox(graphics, 1, 5, this.viewport.viewX + (this.viewport.visibleWidth >> 1), this.viewport.viewY + 5, 17, false);
                GameUtil.drawFontTextBox(graphics, this.fontImages, '0', 1, GameUtil.formatTime(Math.max(0, this.countdown * 100 / 15)), this.viewport.viewX, this.viewport.viewY + 5, this.viewport.visibleWidth, 16, 3);
                return;
        }
    }

    private void drawEnding(Graphics graphics) {
        boolean showEffects = true;
        int streakMinDx = 0;
        int streakMaxDx = 0;
        int streakPeriod = 5;
        boolean flashing = false;
        boolean paintClip = false;
        switch (this.introState) {
            case 0:
                this.viewport.indices[1] = 0;
                this.viewport.indices[0] = 0;
                this.viewport.drawFrame = false;
                this.introState = 1;
                this.backColor = -15658735;
                setAction(this.player, 33, 0);
                this.player.fixedY = 0;
                this.player.fixedX = 0;
                turnAround(this.player, 1);
                this.player.setFixedPosition((this.viewport.scrollX - 60) << 8, (this.viewport.scrollY + (this.viewport.visibleHeight >> 1)) << 8);
                this.borderSize = BORDER_SIZE;
                this.viewport.setOrigin(0, this.borderSize);
                this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight - (this.borderSize << 1));
                for (int i = this.world.spriteLayers[5].length - 1; i >= 0; i--) {
                    this.world.removeSpriteAt(5, i);
                }
                for (int i2 = this.world.spriteLayers[9].length - 1; i2 >= 0; i2--) {
                    this.world.removeSpriteAt(9, i2);
                }
                for (int i3 = this.world.spriteLayers[6].length - 1; i3 >= 0; i3--) {
                    this.world.removeSpriteAt(6, i3);
                }
                for (int i4 = this.world.spriteLayers[2].length - 1; i4 >= 0; i4--) {
                    this.world.removeSpriteAt(2, i4);
                }
                for (int i5 = this.world.spriteLayers[0].length - 1; i5 >= 0; i5--) {
                    this.world.removeSpriteAt(0, i5);
                }
                break;
            case 1:
                this.viewport.scrollTo(this.viewport.centerX(), this.player.y, 75, 75);
                streakMinDx = -30;
                streakMaxDx = -20;
                streakPeriod = 5;
                if (this.introTimer++ > 10) {
                    this.introState = 2;
                    setAction(this.player, 33, 10);
                    this.player.visible = true;
                    this.player.velX = 1280;
                    this.player.velY = 0;
                    break;
                }
                break;
            case 2:
                streakMinDx = -30;
                streakMaxDx = -20;
                streakPeriod = 5;
                this.player.advanceAnimation(10, 12);
                if (this.player.x > this.viewport.scrollX + (this.viewport.visibleWidth >> 1)) {
                    this.introState = 3;
                    this.player.velX = 2;
                    setAction(this.player, 33, 10);
                    this.introTimer = 0;
                    break;
                }
                break;
            case 3:
                streakMinDx = -30;
                streakMaxDx = -20;
                streakPeriod = 5;
                this.player.advanceAnimation(10, 12);
                if (this.introTimer < 50) {
                    spawnEffect(GameUtil.random(this.viewport.scrollX + 20, this.viewport.scrollX + this.introTimer + 20), GameUtil.random(this.viewport.centerY() - 30, this.viewport.centerY() + 30), this.player.facing, 13, 5);
                } else {
                    flashing = true;
                }
                for (int i7 = this.world.spriteLayers[9].length - 1; i7 >= 0; i7--) {
                    Actor2 pl = this.world.spriteLayers[9][i7];
                    pl.velX = -1024;
                    pl.applyVelocity();
                }
                if (this.introTimer++ > 60) {
                    this.introState = 4;
                    this.player.setAnimation(33, 0);
                    this.introTimer = 0;
                    break;
                }
                break;
            case 4:
                flashing = true;
                streakPeriod = 10;
                streakMinDx = -10;
                streakMaxDx = 0;
                this.player.advanceAnimation(0, 1);
                if (this.introTimer++ > 20) {
                    this.introTimer = 0;
                    this.introState = 5;
                    this.player.setAnimation(33, 2);
                    break;
                }
                break;
            case 5:
                flashing = true;
                streakPeriod = 15;
                streakMinDx = 0;
                streakMaxDx = 5;
                this.player.advanceAnimation(2, 9);
                if (this.introTimer++ > 10) {
                    turnAround(this.player, -1);
                    this.introTimer = 0;
                    this.introState = 6;
                    break;
                }
                break;
            case 6:
                flashing = true;
                streakPeriod = 15;
                streakMinDx = 0;
                streakMaxDx = 5;
                this.player.advanceAnimation(2, 9);
                if (this.introTimer++ > 10) {
                    setMessage('>');
                    this.introState = 7;
                    break;
                }
                break;
            case 7:
                streakPeriod = 15;
                streakMinDx = 0;
                streakMaxDx = 5;
                this.player.advanceAnimation(2, 9);
                break;
            case 8:
                streakPeriod = 30;
                streakMinDx = 5;
                streakMaxDx = 8;
                this.player.advanceAnimation(0, 1);
                if (this.introTimer++ > 30) {
                    this.introTimer = 4;
                    this.introState = 9;
                    this.player.velX = 0;
                    this.player.velY = 0;
                    break;
                }
                break;
            case 9:
                this.borderSize += 24;
                if (this.introTimer-- < 0) {
                    this.introTimer = 0;
                    this.introState = 10;
                    this.borderSize = (InputState.screenHeight >> 1) + 1;
                    break;
                }
                break;
            case 10:
                this.borderSize = (InputState.screenHeight >> 1) + 1;
                showEffects = false;
                this.clipRegion = new ClipRegion(2, InputState.screenWidth - 32, InputState.screenHeight - 32, -1, -16777216, 0, 0);
                this.clipRegion.setText(InputState.endingText);
                this.clipRegion.speed = 3;
                this.textX = 16;
                this.textY = 16;
                this.introState = 11;
                break;
            case 11:
                paintClip = true;
                if (this.clipRegion.isComplete()) {
                    this.clipRegion.current = this.clipRegion.target;
                    paintClip = false;
                    InputState.switchScreen(2);
                }
                break;
        }
        this.player.applyVelocity();
        if (flashing) {
            if (this.introTimer % 10 == 0) {
                this.backColor = -1;
            } else {
                this.backColor = -15658735;
                if (this.introTimer % 10 <= 6) {
                    GameUtil.fillEllipse(graphics, effectOriginX + this.viewport.scrollX - 56, effectOriginY + this.viewport.scrollY + (this.viewport.visibleHeight >> 1) + GameUtil.random(-20, 20), (this.introTimer % 10) * 74, (this.introTimer % 10) * 74, 0, 360, -1);
                    GameUtil.fillEllipse(graphics, effectOriginX + this.viewport.scrollX - 70, effectOriginY + this.viewport.scrollY + (this.viewport.visibleHeight >> 1) + GameUtil.random(-20, 20), (this.introTimer % 5) * 100, (this.introTimer % 5) * 100, 0, 360, -5592406);
                }
            }
        }
        if (showEffects) {
            if (GameUtil.tick % streakPeriod == 0) {
                for (int i8 = 0; i8 < 30; i8++) {
                    addEffect(new int[]{5, 100, this.viewport.scrollX + GameUtil.random(this.viewport.visibleWidth, this.viewport.visibleWidth << 1), this.viewport.scrollY + GameUtil.random(0, this.viewport.visibleHeight), GameUtil.random(-10 + streakMinDx, -10 + streakMaxDx), 0});
                }
            }
            drawEffectList(graphics);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.screenWidth, this.borderSize, -16777216);
        GameUtil.fillRect(graphics, 0, InputState.screenHeight - this.borderSize, InputState.screenWidth, this.borderSize, -16777216);
        if (paintClip) {
            this.clipRegion.paint(graphics, this.textX, this.textY);
        }
    }

    private void updateDebris(Actor2 pl) {
        updateFlight(pl, true, true);
    }

    private void drawGameOver(Graphics graphics) {
        int boxWidth = -1;
        boolean showCaption = false;
        int circleSize = -1;
        int streaks = 0;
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
                    this.viewport.drawFrame = false;
                    this.backColor = -15658735;
                    circleSize = -1;
                    this.viewport.setOrigin(0, InputState.screenHeight >> 2);
                    this.viewport.setViewSize(InputState.screenWidth, InputState.screenHeight >> 1);
                    for (int i = this.world.spriteLayers[5].length - 1; i >= 0; i--) {
                        this.world.removeSpriteAt(5, i);
                    }
                    for (int i2 = this.world.spriteLayers[9].length - 1; i2 >= 0; i2--) {
                        this.world.removeSpriteAt(9, i2);
                    }
                    for (int i3 = this.world.spriteLayers[6].length - 1; i3 >= 0; i3--) {
                        this.world.removeSpriteAt(6, i3);
                    }
                    for (int i4 = this.world.spriteLayers[2].length - 1; i4 >= 0; i4--) {
                        this.world.removeSpriteAt(2, i4);
                    }
                    for (int i5 = this.world.spriteLayers[0].length - 1; i5 >= 0; i5--) {
                        this.world.removeSpriteAt(0, i5);
                    }
                }
                this.introTimer++;
                break;
            case 2:
                streaks = this.stage == 9 ? 1 : 0;
                if (this.introTimer == 0) {
                    boxWidth = 0;
                } else if (this.introTimer == 1) {
                    boxWidth = 16;
                } else if (this.introTimer == 2) {
                    boxWidth = 40;
                } else if (this.introTimer == 3) {
                    boxWidth = this.viewport.visibleWidth >> 1;
                } else if (this.introTimer <= 60) {
                    boxWidth = this.viewport.visibleWidth >> 1;
                } else if (this.introTimer > 60) {
                    this.introTimer = 0;
                    this.introState = 3;
                    break;
                }
                this.introTimer++;
                break;
            case 3:
                streaks = this.stage == 9 ? 1 : 0;
                boxWidth = this.viewport.visibleWidth >> 1;
                showCaption = true;
                this.introTimer++;
                break;
            case 4:
                streaks = 1;
                if (this.introTimer >= 50) {
                    this.introTimer = 0;
                    this.introState = 2;
                }
                this.introTimer++;
                break;
        }
        if (streaks > 0) {
            if (GameUtil.tick % 20 == 0) {
                for (int i6 = 0; i6 < 30; i6++) {
                    addEffect(new int[]{5, 100, GameUtil.random(this.viewport.visibleWidth, this.viewport.visibleWidth << 1), GameUtil.random(0, this.viewport.visibleHeight), GameUtil.random(-10, -10), 0});
                }
            }
            drawEffectList(graphics);
        }
        GameUtil.fillRect(graphics, 0, 0, InputState.screenWidth, InputState.screenHeight, -16777216);
        if (circleSize >= 0) {
            GameUtil.drawEllipse(graphics, effectOriginX + this.viewport.centerX(), effectOriginY + this.viewport.centerY(), circleSize, circleSize, 0, 360, -1);
        }
        if (boxWidth >= 0) {
            GameUtil.drawImage(graphics, this.gameOverImages.images[0], (this.viewport.viewX + boxWidth) - this.gameOverImages.images[0].getWidth(), this.viewport.viewY + ((this.viewport.visibleHeight - this.gameOverImages.images[0].getHeight()) >> 1), 0);
            GameUtil.drawImage(graphics, this.gameOverImages.images[1], (this.viewport.viewX + this.viewport.visibleWidth) - boxWidth, this.viewport.viewY + ((this.viewport.visibleHeight - this.gameOverImages.images[0].getHeight()) >> 1), 0);
        }
        if (showCaption && this.introTimer % 4 > 1 && this.gameOverText != null) {
            GameUtil.drawText(graphics, this.gameOverText, -1, -16776961, this.viewport.viewX, this.viewport.viewY, this.viewport.visibleWidth, this.viewport.visibleHeight, 256, 33);
        }
    }

    private static void setEffectOrigin(int x, int y) {
        effectOriginX = x;
        effectOriginY = y;
    }

    private static void clearEffects() {
        activeEffects = new int[0][];
    }

    private static void addEffect(int[] effect) {
        int i = activeEffects.length;
        activeEffects = GameUtil.resizeArray(activeEffects, i, 1);
        activeEffects[i] = effect;
    }

    /**
     * Walks backwards because entries are removed in place. Kinds: 0 line, 1 fading beam, 2 beam,
     * 3 pentagram star, 4 floating number {amount, x, y, font, sign}, 5 moving streak {x, y, dx,
     * dy}, 6 triple vertical beam. Expired entries are kept while InputState.keepEffects is set.
     */
    private void drawEffectList(Graphics graphics) {
        for (int i = activeEffects.length - 1; i >= 0; i--) {
            int[] effect = activeEffects[i];
            if (!InputState.keepEffects && effect[1] <= 0) {
                activeEffects = GameUtil.resizeArray(activeEffects, i, -1);
            } else {
                switch (effect[0]) {
                    case 0:
                        GameUtil.drawLine(graphics, effectOriginX + effect[2], effectOriginY + effect[3], effectOriginX + effect[4], effectOriginY + effect[5], effectColors[effect[1] - 1]);
                        break;
                    case 1:
                        for (int i2 = 1; i2 >= 0; i2--) {
                            // Kind 1 starts with life equal to effectColors.length, so it walks
                            // the colours from index 0 to the last as life runs down.
                            GameUtil.drawBeam(graphics, effectOriginX + effect[2], effectOriginY + effect[3], effectOriginX + effect[4], effectOriginY + effect[5], 7, 12, 5, effectColors[effectColors.length - effect[1]]);
                        }
                        break;
                    case 2:
                        for (int i3 = 1; i3 >= 0; i3--) {
                            GameUtil.drawBeam(graphics, effectOriginX + effect[2], effectOriginY + effect[3], effectOriginX + effect[4], effectOriginY + effect[5], 7, 12, 3, effectColors[0]);
                        }
                        break;
                    case 3:
                        int originX = effectOriginX + effect[2];
                        int originY = effectOriginY + effect[3];
                        // Kind 3 life must be 1 to 4. Life 3 draws shape 1, then 2, then 3 as it
                        // counts down, so the star shrinks.
                        int size = 4 - effect[1];
                        byte[][] shape = pentagonShapes[size];
                        for (int j = 0; j < pentagramOrder.length; j++) {
                            GameUtil.drawBeam(graphics, originX + shape[pentagramOrder[j]][0], originY + shape[pentagramOrder[j]][1], originX + shape[pentagramOrder[(j + 1) % 10] % 5][0], originY + shape[pentagramOrder[(j + 1) % 10] % 5][1], 3, 5, 3, 268435455);
                        }
                        break;
                    case 4:
                        String sign = effect[6] > 0 ? ";" : effect[6] < 0 ? ":" : "";
                        int drawX = this.viewport.toScreenX(effect[3]);
                        // the number rises by three pixels every frame
                        int drawY = this.viewport.toScreenY(effect[4] -= 3);
                        GameUtil.drawFontText(graphics, effect[5] == 0 ? this.fontImages : this.altFontImages, '0', 1, new StringBuffer().append(sign).append(effect[2]).toString(), drawX, drawY);
                        break;
                    case 5:
                        GameUtil.drawLine(graphics, effectOriginX + (effect[2] += effect[4]), effectOriginY + (effect[3] += effect[5]), effectOriginX + effect[2] + (effect[4] < -15 ? effect[4] : 0), effectOriginY + effect[3], effect[4] > -5 ? -10066330 : -1);
                        if ((effect[4] < 0 && effect[2] < this.viewport.scrollX) || ((effect[4] > 0 && effect[2] > this.viewport.scrollX + this.viewport.visibleWidth) || ((effect[5] < 0 && effect[3] < this.viewport.scrollY) || (effect[5] > 0 && effect[3] > this.viewport.scrollY + this.viewport.visibleHeight)))) {
                            activeEffects = GameUtil.resizeArray(activeEffects, i, -1);
                            break;
                        }
                        break;
                    case 6:
                        for (int i4 = 2; i4 >= 0; i4--) {
                            GameUtil.drawBeam(graphics, effectOriginX + effect[2] + (i4 * 3), effectOriginY + effect[3], effectOriginX + effect[4] + (i4 * 3), effectOriginY + effect[5], 7, 12, 10, 268435455);
                        }
                        break;
                }
                effect[1]--;
            }
        }
    }

    private static int getBaseOffset() {
        return 0;
    }

    private static byte readTable(int level) {
        InputState.resetKeys(0);
        return InputState.getRecord(level);
    }

    private static void initTables(int which, int enable) {
        InputState.setKeys(which, enable);
        InputState.commitRecords(0);
    }
}

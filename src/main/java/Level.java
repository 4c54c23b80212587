import javax.microedition.lcdui.Graphics;

public final class Level extends InputHandler {
	/**
	 * Mode values kept in gameMode. Chase uses a paddle on a bottom line and orbit a pair of
	 * rotating gaps around the view centre. Arcade is only a request: initLevel turns it into
	 * orbit with simpleMode false.
	 */
	static final int MODE_CHASE    = 0;
	private static final int MODE_ORBIT    = 1;
	private static final int MODE_ARCADE   = 2;
	private static final int MOVE_NORMAL   = 0;
	/**
	 * Power ids double as bit positions in powerFlags and as indexes into powerTimers, which
	 * initLevel sizes to 19, so ids must stay in 0..18.
	 */
	private static final int POWER_WIDE         = 0;
	private static final int POWER_ENERGY       = 2;
	private static final int POWER_CONTINUE     = 3;
	private static final int POWER_LONG_CABLE   = 4;
	private static final int POWER_NO_GRAVITY   = 5;
	private static final int POWER_STRING       = 7;
	private static final int POWER_BRANCH       = 8;
	private static final int POWER_UFO          = 9;
	private static final int POWER_BOMB         = 10;
	private static final int POWER_MEDUSA       = 13;
	private static final int POWER_FREEZER      = 15;
	private static final int POWER_TELEPORT     = 16;
	private static final int POWER_CONFUSION    = 17;
	static final int POWER_PUZZLE       = 18;
	/**
	 * Outcome codes handed to setOutcome once gameOver is set; LEVEL_LOST is chosen when health
	 * has dropped to 0 or below.
	 */
	private static final int LEVEL_WON  = 1;
	private static final int LEVEL_LOST = 2;
	/**
	 * Paddle widths in chase mode; in orbit, POWER_WIDE changes the gap layout instead of a width.
	 */
	private static final int PLAYER_WIDTH_DEFAULT = 45;
	private static final int PLAYER_WIDTH_WIDE    = 85;
	/**
	 * Default player radius and distance kept from the walls and the paddle line; POWER_NO_GRAVITY
	 * raises it to 8 until its charges run out.
	 */
	private static final int PLAYER_HIT_MARGIN    = 3;
	/**
	 * Image slot numbers passed to Sprites.loadPackedImage, KeyPoller.setImage and
	 * KeyPoller.getImage.
	 */
	private static final int IMAGE_BACKGROUND  = 3;
	private static final int IMAGE_ENERGY      = 14;
	private static final int IMAGE_SCORE     = 15;
	private static final int IMAGE_PORTRAIT1      = 16;
	private static final int IMAGE_PORTRAIT2      = 17;
	/**
	 * Distance from the centre at which the player starts touching the boundary in orbit mode.
	 */
	private static final int ORBIT_RADIUS   = 72;
	/**
	 * Length of Sprite.sprites; the player, the placeholders, the level items and the kind 15
	 * followers all have to fit in it.
	 */
	private final static int SPRITE_MAX = 105;
	/**
	 * The y of the chase paddle line. It is drawn as a 6 px bar, and the waiting ball sits at
	 * DEFAULT_Y-playerMargin-2, which is 160 with the default margin.
	 */
	private final static int DEFAULT_Y = 165;
	/**
	 * Largest distance, set by applyLevelConfig, that a point may have from both corners of a gap
	 * and still count as on that gap.
	 */
	private static int hitRadius;
	/**
	 * Static, so power-up values carry over between levels until initLevel resets them near its
	 * end.
	 */
	private static int playerWidth  = PLAYER_WIDTH_DEFAULT;
	private static int playerMargin = PLAYER_HIT_MARGIN;
	/**
	 * Distance to a gap corner, set by applyLevelConfig, within which a deflection is steered by
	 * the corner vector rather than straight at the centre.
	 */
	private static int nearRadius;
	private static int frameTimer       = 0;
	private static int bonusCount       = 0;
	private static int missCount        = 0;
	private static int comboCount       = 0;
	public static Level instance;
	private Painter  graphics;
	private EventSink exitSprite;
	private EventSink netSprite;
	/**
	 * While set, process waits for key code 2 and does nothing else.
	 */
	private static boolean isPaused;
	/**
	 * Set by initLevel; onAdvance then draws the background image again over the playfield, at the
	 * centre or at the top-left.
	 */
	private static boolean showStartMark;
	private static boolean levelDone;
	private static boolean simpleMode = true;
	private static int centerX;
	private static int centerY;
	private static int radius;
	public static int spriteCount;
	public static int loadedLevel;
	/**
	 * Four points in fixed point: 0 and 1 are the corners of the main gap, 2 is the pivot at the
	 * view centre and 3 is the launch point. rotateGaps turns them around point 2 into screenX and
	 * screenY.
	 */
	private int[]  anchorX  = new int[4];
	private int[]  anchorY  = new int[4];
	private int[]  screenX  = new int[4];
	private int[]  screenY  = new int[4];
	/**
	 * Same layout for the second gap, filled and rotated only when simpleMode is true.
	 */
	private int[]  anchorXAlt = new int[4];
	private int[]  anchorYAlt = new int[4];
	private int[]  screenXAlt = new int[4];
	private int[]  screenYAlt = new int[4];
	/**
	 * Reflected step written by aimAt and then passed to moveBy.
	 */
	private int aimX;
	private int aimY;
	/**
	 * Unit direction in fixed point that aimAt reflects on.
	 */
	private int dirX;
	private int dirY;
	/**
	 * True while the ball rides the launch point or the paddle. Key code 2 launches it, and
	 * spawnPlayer sets the flag again.
	 */
	public static boolean actionPending;
	private boolean moveRequested;
	/**
	 * Last thing the ball touched: an item slot from 1 upwards, one of the codes 1000..5000 from
	 * touchesBoundary in chase, or -1 after a launch or respawn. It keeps a kind 10 item and the
	 * paddle from acting twice on one contact.
	 */
	private int lastContact;
	/**
	 * Copied from the first four animator values of sprite slot 1 once the level is built.
	 */
	public static int hitBoxLeft;
	public static int hitBoxTop;
	public static int hitBoxRight;
	public static int hitBoxBottom;
	/**
	 * Gap angle in fixed point, changed by rotationStep on each tick while left or right is held.
	 */
	private int rotation;
	private int rotationStep;
	/**
	 * Counted in onAdvance; process respawns on its own only once this reaches 10.
	 */
	private static int tickCount;
	public static int gameMode;
	/**
	 * Level agents followed by companion agents; spawnCount of the 20 slots are in use.
	 */
	public static AiAgent agents[];
	/**
	 * Five ints per agent read from the level file: x, y, kind, image index and a zero.
	 */
	private int[] spawnData;
	public static int spawnCount;
	private int playerX; 
	/**
	 * Remaining items, recounted late in each process call, so code earlier in the tick sees the
	 * previous tick's count.
	 */
	private int itemsLeft;
	private int lastItemIndex;
	public static int bonusCatches;
	/**
	 * Half of the screen height above 220, added to orbit y positions; a 260 px screen gives 20.
	 */
	private static int screenMargin;
	private static boolean isFinished = false;
	/**
	 * Static totals for the current level, reset by initLevel; health is clamped to maxHealth once
	 * per tick.
	 */
	public static int health;
	public static int energyEarned;
	public static int ballCount;
	public static int targetCount;
	public static int hitCount;
	public static int useCount;
	public static int shotCount;
	public static int chainCount;
	public static int pickupCount;
	public static int scoreTotal;
	/**
	 * -1 while health is at least 50, otherwise the countdown behind the blinking energy number.
	 */
	private int blinkTimer;
	/**
	 * One actor per Sprites.actorLayouts entry. Actors 0 and 1 are hidden, and 6, 7 and 8 follow
	 * the ball as its in-play marker.
	 */
	public Actor actors[];
	/**
	 * Bit set of active powers, tested with hasPower.
	 */
	private static int powerFlags;
	/**
	 * Charges left for the counted powers; each non-forced removePowerUp call takes one off.
	 */
	private int powerTimers[];
	public static int[][] introTexts;
	/**
	 * Per-level tables indexed by currentLevel.
	 */
	public static int []levelRegen;
	public static int []levelDrain;
	public static int []levelStartHealth;
	public static int[] levelGapType;
	public static int[] levelTileIds;
	public static int[] levelSpriteSets;
	public static int maxHealth;
	private int regenTimer;
	/**
	 * Route nodes from /r<level>. Each row holds index, x and y, scaled to the screen; routeLinks
	 * holds each node's link bytes and stays null where a node has none.
	 */
	public static int[][] routeNodes;
	public static int[][] routeLinks;
	/**
	 * Same layout read from the route file chosen in Sprites.levelRoutes, without scaling.
	 */
	public static int[][] routeSteps;
	public static int[][] routeBranches;
	/**
	 * -1 while items remain, otherwise the ticks left before gameOver is set.
	 */
	private int endTimer;
	public static int bonusPool;
	private static String hintText;
	/**
	 * Animation the player had before sequence 1 was started; applyFlags restores it.
	 */
	private int savedSequence;
	private EventSink hudBar;
	private EventSink paddleSprite;
	/**
	 * Ticks left during which hitTest does not deflect again; set to 3 after each launch or
	 * deflection.
	 */
	private int recoilTimer;
	/**
	 * Reset to -1 in every process call. When nearestIndex is set, the ball is moved to hitX, hitY
	 * and bounced off that sprite.
	 */
	public static int nearestIndex;
	public static int hitX;
	public static int hitY;
	public static int nearestGap;
	// Sprites 1 .. spriteCount are the level's own items, right after the player in slot 0.
	public static final int firstItem = 1;
	public static boolean energyLocked;
	
	private static int savedMode;
	/**
	 * First line of textLines shown in the six-line text box.
	 */
	private int scrollOffset= -1;
	
	/**
	 * True while the intro text box is up; process then handles only its keys.
	 */
	private static boolean textMode = false;
	private static boolean gameOver = false;
	
	private static boolean showPortraits = false; 		
	
	/**
	 * -1 when idle; 8 starts the slide-out of the text box, one step per tick.
	 */
	private static int closeTimer = -1;				
	/**
	 * Height of the top bar and left edge of the text box; both shrink or shift during the
	 * slide-out.
	 */
	private static int textBoxHeight;					
	private static int textBoxX;
	
	/**
	 * Two entries per level, read at currentLevel*2 and currentLevel*2+1. A value v loads image 22+v,
	 * and -1 clears the slot instead.
	 */
	private static int introPortraits[]={9,8,14,11,16,2,13,-1,18,-1,19,-1,5,-1,13,-1,10,4,1,-1,3,-1,6,-1,7,-1,15,-1,12,-1,-1,-1};
	
	/**
	 * Set by loadIntroText and cleared when the box closes; while it is not null, onAdvance draws
	 * only the text screen.
	 */
	private String textLines[];

	
	/**
	 * ballCount starts at -1 because the spawnPlayer call in initLevel adds one, so the first ball
	 * counts as 0.
	 */
	public Level() {
		screenMargin = (KeyPoller.screenHeight - 220) >> 1;
		ballCount = -1;
		startPeriod();
		initLevel();
		drainUntilEnd();
	}

	/**
	 * Rebuilds the whole level from its files, so power-ups, counters, sprites and the intro text
	 * all start over.
	 */
	public final void onUpdate() {
		gameMode = savedMode;
		initLevel();
	}

	/**
	 * Builds the level in this order: images and gap points, player sprite, exit and net
	 * animations, routes, level items and agents, actors, counters and intro text, then the gap
	 * layout. Slot 0 must be the player and slot 1 the first placeholder, because later code
	 * indexes both directly.
	 */
	private void initLevel() {
		viewWidth = KeyPoller.screenWidth; 
		viewHeight = KeyPoller.screenHeight; 
		viewCenterX = viewWidth >> 1; 
		viewCenterY = viewHeight >> 1; 
		// All powers start off; the 19 timers cover power ids 0..18.
		powerFlags  = 0;
		powerTimers = new int[19];
		simpleMode = true;	
		throttle();
		// savedMode keeps the requested mode before arcade is mapped to MODE_ORBIT with
		// simpleMode false. onUpdate restores it so that a reload maps it again.
		savedMode = gameMode;
		
		if(gameMode == MODE_ARCADE) {
			gameMode = MODE_ORBIT;
			simpleMode = false;
		}
		bonusCatches = 0;
		// The level's tile picks the background image loaded into IMAGE_BACKGROUND.
		byte tile = Sprites.levelTiles[currentLevel];
		Sprites.loadPackedImage(IMAGE_BACKGROUND, Sprites.backgroundImages[tile]);
		Sprites.loadPackedImage(IMAGE_ENERGY, 6);
		Sprites.loadPackedImage(IMAGE_SCORE, 18);
		throttle();
		showStartMark = true;
		levelDone = false;
		isPaused = false;
		// Start points before any layout is applied. With a 240 px view the corners sit at x 50
		// and 190, y 10, the pivot at the centre and the launch point at 35+screenMargin from the
		// top. In orbit, applyLevelConfig later moves the corner x values.
		anchorX[0] = screenX[0] = Util.toFixed(50);
		anchorX[1] = screenX[1] = Util.toFixed(viewWidth - 50);
		anchorX[2] = screenX[2] = Util.toFixed(viewCenterX);
		anchorX[3] = screenX[3] = Util.toFixed(viewCenterX);
		anchorY[0] = screenY[0] = Util.toFixed(10);
		anchorY[1] = screenY[1] = Util.toFixed(10);
		anchorY[2] = screenY[2] = Util.toFixed(viewCenterY);
		anchorY[3] = screenY[3] = Util.toFixed(35 + screenMargin);
		throttle();
		if(simpleMode) {
			anchorXAlt[0] = screenXAlt[0] = Util.toFixed(50);
			anchorXAlt[1] = screenXAlt[1] = Util.toFixed(viewWidth - 50);
			anchorXAlt[2] = screenXAlt[2] = Util.toFixed(viewCenterX);
			anchorXAlt[3] = screenXAlt[3] = Util.toFixed(viewCenterX);
			anchorYAlt[0] = screenYAlt[0] = Util.toFixed(10);
			anchorYAlt[1] = screenYAlt[1] = Util.toFixed(10);
			anchorYAlt[2] = screenYAlt[2] = Util.toFixed(viewCenterY);
			anchorYAlt[3] = screenYAlt[3] = Util.toFixed(50);
		}
		throttle();
		// Turn per tick, 20/100 in fixed point.
		rotationStep = Util.divide(Util.toFixed(20),Util.toFixed(100));
		rotation     = 0;
		if(gameMode == MODE_CHASE) {
			// Centres the paddle; with a 240 px view and width 45, playerX is 97.
			playerX           = (viewWidth - playerWidth)>>1;
			paddleSprite = new EventSink(Sprites.spriteSetIds[GameConfig.PADDLE_SPRITE]);
			EventSink.loadFrames(Sprites.spriteSetIds[GameConfig.PADDLE_SPRITE]);
			EventSink.resetAll();
			paddleSprite.setAnimation(3);
			paddleSprite.update();
		}
		throttle();
		hudBar = new EventSink(Sprites.spriteSetIds[GameConfig.HUD_BAR_SPRITE]);
		EventSink.loadFrames(Sprites.spriteSetIds[GameConfig.HUD_BAR_SPRITE]);
		EventSink.resetAll();
		// A fresh sprite table, so the first create call below puts the player in slot 0.
		Sprite.maxSprites   = SPRITE_MAX;
		Sprite.sprites = new Sprite[SPRITE_MAX];
		Sprite.count   = 0;
		centerX = viewCenterX;
		centerY = viewCenterY;
		radius  = ORBIT_RADIUS;
		// Player sprite, with radius playerMargin.
		Sprite.create(0,  0,0,playerMargin,Sprites.spriteSetIds[GameConfig.BALL_SPRITE], 0);
		hintText = "";
		throttle();
		spawnPlayer(true);
		throttle();
		// The exit animation sits one entry after the level's tile id in levelSpriteSets. When the
		// table is missing or too short it stays null, and onAdvance and process skip it.
		if(levelSpriteSets != null) {
			if(levelSpriteSets.length > levelTileIds[currentLevel] + 1) {
				exitSprite = new EventSink(levelSpriteSets[levelTileIds[currentLevel]+1]);
				exitSprite.pinned = true;
				exitSprite.setAnimation(0);
				EventSink.loadFrames(levelSpriteSets[levelTileIds[currentLevel]+1]);
			}
			else {
				exitSprite = null;
			}
		}
		else {
			exitSprite = null;
		}
		throttle();
		// Entry 0 is the net drawn along the paddle line under POWER_CONFUSION; without it,
		// drawBarrier draws that line.
		if(levelSpriteSets != null) {
			if(levelSpriteSets.length > 0) {
				netSprite = new EventSink(levelSpriteSets[0]);
				netSprite.pinned = true;
				netSprite.setAnimation(0);
				EventSink.loadFrames(levelSpriteSets[0]);
			}
			else {
				netSprite = null;
			}
		}
		else {
			netSprite = null;
		}
		throttle();
		EventSink.resetAll();
		// 20 agent slots, with 100 spawnData ints holding 5 per agent.
		agents = new AiAgent[20];
		spawnCount = 0;
		spawnData = new int[100];
		throttle();
		
		final int levelNumber = currentLevel; 
		DataReader dataReader;
		int v;
		short nodeCount;
		int packed,linkCount;
		// Route file layout: a short node count, then for each node an int with x in bits 12..23
		// and y in bits 0..11, a short link count and that many link bytes. A packed 0x064032
		// gives x 100 and y 50 before scaling, and scaleValue turns 100 into about 74.
		dataReader = Platform.openResourceStream("/r"+levelNumber);
		nodeCount = dataReader.readShort();
		routeNodes = new int[nodeCount][];
		routeLinks  = new int[nodeCount][];
		for(v = 0; v < nodeCount; v++) {
			routeNodes[v] = new int[3];
			packed = dataReader.readInt();
			routeNodes[v][0] = v;
			routeNodes[v][1] = (short)((packed>>12) & 0xfff);
			routeNodes[v][2] = (short)(packed & 0xfff);
			routeNodes[v][1] = scaleValue(routeNodes[v][1]);
			routeNodes[v][2] = scaleValue(routeNodes[v][2]);
			linkCount = dataReader.readShort();
			if (linkCount > 0) {
				routeLinks[v] = new int[linkCount];
				for (int i = 0; i < linkCount; i++) routeLinks[v][i] = dataReader.readByte();
			}
		}
		dataReader.close();
		
		loadRouteData(levelNumber);
		
		spriteCount = 0;
		// Level file layout: an int item count, then for each item one ignored byte, a short
		// parameter count and that many tagged parameters.
		dataReader = Platform.openResourceStream("/level"+levelNumber);
		final int items = dataReader.readInt();
		byte routeSpeed = 4;
		// Room for 40 (kind, sprite index) pairs.
		final int[] companions = new int[80]; 
		int companionCount = 0;
		// Three inactive placeholder sprites take slots 1..3, right after the player in slot 0.
		// hitBoxLeft..hitBoxBottom are read from slot 1 further down.
		for (v = 0; v < 3; v++) {
			spriteCount++;
			Sprite.create(12, 0, 0, 8, Sprites.spriteSetIds[GameConfig.identity(9)], 0);
			Sprite.sprites[(Sprite.count-1)].setCapacity(800);
			Sprite.sprites[(Sprite.count-1)].active = false;
		}
		for (v = 0; v < items; v++) {
			byte kind = 0;
			int posX = 0;
			int posY = 0;
			int capacity = 8; 
			byte direction = -1;
			byte rotationValue = -1;
			byte lockIndex = -1;
			short companionKind = 0;
			short priority = 0;
			byte range = 0;
			
			dataReader.readByte();
			final short count = dataReader.readShort();
			// Each tag byte is followed by its value. An unknown tag only prints a message and
			// reads no value, so the next byte is taken as a tag.
			for (int pa = 0; pa < count; pa++) {
				byte param  = dataReader.readByte();
				switch (param) {
				case 1:
					companionKind = dataReader.readShort(); break;
				case 2:
					priority = dataReader.readShort(); break;
				case 3:
					lockIndex = dataReader.readByte(); break;
				case 5:
					dataReader.skip(); break;
				case 6:
					posX = dataReader.readShort();
					// Level x is scaled by 0.74 and y by 0.76 to fit the screen, and orbit adds
					// screenMargin to y.
					posX = Util.toInt(Util.multiply(Util.toFixed(posX), Util.parseFixed("0.74")));
					break;
				case 7:
					posY = dataReader.readShort();
					posY = Util.toInt(Util.multiply(Util.toFixed(posY), Util.parseFixed("0.76")));
					if(gameMode == MODE_ORBIT) posY += screenMargin;
					break;
				case 8:
					routeSpeed = dataReader.readByte(); break;
				case 9:
					range = dataReader.readByte(); break;
				case 11:
					kind = dataReader.readByte(); break;
				case 12:
					// Stored later as capacity*100, so the default 8 becomes 800, the same as the
					// placeholders.
					capacity = dataReader.readInt();
					break;
				case 13:
					direction = dataReader.readByte(); break;
				case 14:
					rotationValue = dataReader.readByte(); break;
				default:
					System.out.println("Wrong parameter set for this item, parameter : " + param);
					break;
				}
			}
			
			int image;
			// Maps item kinds to cellImages entries. Kinds 7..9, 21..29 and anything above 36 get
			// image 0.
			switch (kind) {
			case 0: image = GameConfig.cellImages[0]; break;
			case 1: image = GameConfig.cellImages[1]; break;
			case 2: image = GameConfig.cellImages[2]; break;
			case 3: image = GameConfig.cellImages[3]; break;
			case 4: image = GameConfig.cellImages[4]; break;
			case 5: image = GameConfig.cellImages[5]; break;
			case 6: image = GameConfig.cellImages[6]; break;
			case 10: image = GameConfig.cellImages[7]; break;
			case 11: image = GameConfig.cellImages[8]; break;
			case 12: image = GameConfig.cellImages[9]; break;
			case 13: image = GameConfig.cellImages[10]; break;
			// Kind 14 uses its own image but is treated as kind 13 by every check below.
			case 14: image = GameConfig.cellImages[11]; kind = 13; break;
			case 15: image = GameConfig.cellImages[12]; break;
			case 16: image = GameConfig.cellImages[13]; break;
			case 17: image = GameConfig.cellImages[14]; break;
			case 18: image = GameConfig.cellImages[15]; break;
			case 19: image = GameConfig.cellImages[16]; break;
			case 20: image = GameConfig.cellImages[17]; break;
			case 30: image = GameConfig.cellImages[18]; break;
			case 31: image = GameConfig.cellImages[19]; break;
			case 32: image = GameConfig.cellImages[20]; break;
			case 33: image = GameConfig.cellImages[21]; break;
			case 34: image = GameConfig.cellImages[22]; break;
			case 35: image = GameConfig.cellImages[23]; break;
			case 36: image = GameConfig.cellImages[24]; break;
			default: image = 0; break;
			}
			// A negative image entry below kind 30 makes an item sprite with no image. A positive
			// entry from kind 30 up is an agent, deferred to spawnData in records of five ints;
			// spawnData and agents hold 20 agents.
			if (image < 0 && kind < 30) {
				spriteCount++;
				Sprite.create(kind, posX, posY, 8, -1, 0);
				Sprite.sprites[(Sprite.count-1)].setCapacity(capacity*100);
			}
			else if(image > 0 && kind >= 30) {
				// agents are created after the level file has been read
				spawnData[(spawnCount*5)] = posX;
				spawnData[(spawnCount*5)+1] = posY;
				spawnData[(spawnCount*5)+2] = kind;
				spawnData[(spawnCount*5)+3] = image;
				spawnData[(spawnCount*5)+4] = 0; 
				spawnCount++;
			}
			else {
				// Any other item becomes a sprite drawn from Sprites.spriteSetIds[image].
				spriteCount++;
				Sprite.create(kind, posX, posY, 8, Sprites.spriteSetIds[image],0);
				Sprite.sprites[(Sprite.count-1)].setCapacity(capacity*100);
			}
			// The test leaves out exactly the agent records: for them no sprite was made, and slot
			// Sprite.count-1 belongs to an earlier item.
			if (direction != -1 && (image <= 0 || kind < 30)) Sprite.sprites[(Sprite.count-1)].setState(direction);
			if (rotationValue != -1 && (image <= 0 || kind < 30)) {
				Sprite.sprites[(Sprite.count-1)].routeWaypoint = rotationValue;
				Sprite.sprites[(Sprite.count-1)].routeSpeed = routeSpeed;
			}
			// Kind 19 reuses the companion, priority and range parameters as its blast level,
			// multiplier and range.
			if (kind == 19) {
				Sprite.sprites[(Sprite.count-1)].blastLevel = companionKind;
				Sprite.sprites[(Sprite.count-1)].multiplier = priority;
				Sprite.sprites[(Sprite.count-1)].range = range;
			}
			// Items with companionKind above 29 get a companion agent. companions stores pairs of
			// (kind, sprite index taken from team), up to 40 pairs.
			if ((kind < 10 || kind == 12) && companionKind > 29) {
				Sprite.sprites[(Sprite.count-1)].companionKind = companionKind;
				companions[(companionCount<<1)]     = companionKind;
				companions[(companionCount<<1)+1]   = Sprite.sprites[(Sprite.count-1)].team;
				companionCount++;
			}
			if (kind < 10 && priority > 0) Sprite.sprites[(Sprite.count-1)].priority = priority;
			if(kind < 10 && lockIndex > 0) Sprite.sprites[(Sprite.count-1)].lockIndex = lockIndex;
			// Kind 17 grows its radius by 3 when its state is positive and shrinks it by 1
			// otherwise.
			if (kind == 17) {
				if (Sprite.sprites[(Sprite.count-1)].state > 0) Sprite.sprites[(Sprite.count-1)].radius += 3;
				else                        Sprite.sprites[(Sprite.count-1)].radius--;
			}
			// Kind 15 gets a kind 100 follower in the very next slot. followerIndex is read before
			// create, when Sprite.count still equals the new slot.
			if (kind == 15) {
				Sprite.sprites[(Sprite.count-1)].animator.setAnimation(10);
				Sprite.sprites[(Sprite.count-1)].followerIndex = Sprite.count;
				Sprite.create(100, posX, posY, 8, Sprites.spriteSetIds[GameConfig.ENEMY_SPRITE], 0);
				spriteCount++;
			}
		}
		dataReader.close();
		// File agents are built only now, each from its five-int record.
		for (v = 0; v < spawnCount; v++) agents[v] = new AiAgent(spawnData[(v*5)+2], spawnData[(v*5)], spawnData[(v*5)+1], 10, Sprites.spriteSetIds[spawnData[(v*5)+3]]);
		for (v = 0; v < companionCount; v++) {
			int image;
			// Companion kinds 30..36 map to fixed image indexes; any other kind uses image 0.
			switch (companions[(v<<1)]) {
			case 30: image = 14; break;
			case 31: image = 16; break;
			case 32: image = 15; break;
			case 33: image = 18; break;
			case 34: image = 17; break;
			case 35: image = 19; break;
			case 36: image = 27; break;
			default: image = 0; break;
			}
			// Companion agents follow the file agents in agents[], and companionIndex links the item
			// sprite back to its agent. spawnCount grows to include them, so both kinds together
			// must fit in the 20 slots.
			agents[spawnCount+v] = new AiAgent(companions[(v<<1)], 160, 160, 10, Sprites.spriteSetIds[image]);
			Sprite.sprites[companions[(v<<1)+1]].companionIndex = spawnCount+v;
			agents[spawnCount+v].agentState = 4;
		}
		spawnCount += companionCount;
		loadedLevel = 1;
		throttle();
		// Slot 1 is the first placeholder created above, so these values come from its animation
		// set.
		hitBoxLeft = Sprite.sprites[1].animator.valueAt(0);
		hitBoxTop = Sprite.sprites[1].animator.valueAt(1);
		hitBoxRight = Sprite.sprites[1].animator.valueAt(2);
		hitBoxBottom = Sprite.sprites[1].animator.valueAt(3);
		throttle();
		// Every actor starts at the centre with its layout and path from Sprites.
		actors = new Actor[Sprites.actorLayouts.length];
		for (v = 0; v < Sprites.actorLayouts.length; v++) {
			actors[v] = new Actor(0,centerX,centerY,0,-1);
			actors[v].setLayout(Sprites.actorLayouts[v], Sprites.actorPaths[v]);
			actors[v].setVisible(true);
		}
		actors[0].hidden = true;
		actors[1].hidden = true;
		throttle();
		
		health      = levelStartHealth[currentLevel];
		blinkTimer   = -1;
		energyEarned  = 0;
		shotCount   = 0;
		chainCount  = 0;
		hitCount    = 0;
		useCount    = 0;
		pickupCount = 0;
		scoreTotal  = 0;
		// -1 means no kind 36 agent exists; otherwise counting starts at 0, and process adds one
		// each time such an agent's follower is caught.
		targetCount = -1;
		for (v = 0; v < spawnCount; v++) if (agents[v].kind == 36) targetCount = 0;
		throttle();
		instance = this;
		// Set before the branches; loadIntroText clears it again when the text has no visible
		// label.
		textMode = true;
		gameOver = false;
		endTimer = -1;
		throttle();
		// Level 32 shows the last introTexts entry as its intro text and levels above 14 show none.
		// Other levels use their own entry and pick up to two portrait images from introPortraits.
		if(currentLevel == 32) {
			loadIntroText(introTexts[introTexts.length -1]);
		}
		else if(currentLevel > 14){
			textMode = false;
		}
		else {
			loadIntroText(introTexts[currentLevel]);
			// With 32 entries this holds for every level up to 16, which covers all levels that
			// reach here. Level 1, for example, reads entries 2 and 3, which are 14 and 11, and
			// loads images 36 and 33.
			if(introPortraits.length+1 > (currentLevel<<1)) {
				if(introPortraits[currentLevel<<1] >= 0) {
					Sprites.loadPackedImage(IMAGE_PORTRAIT1, 22+introPortraits[currentLevel<<1]);
					showPortraits =true;
				}
				else {
					KeyPoller.setImage(IMAGE_PORTRAIT1, null);
					showPortraits =false;
				}
				if(introPortraits[(currentLevel<<1)+1] >= 0) {
					Sprites.loadPackedImage(IMAGE_PORTRAIT2, 22+introPortraits[(currentLevel<<1)+1]);
				}
				else {
					KeyPoller.setImage(IMAGE_PORTRAIT2, null);
				}
			}
		}
		throttle();
		// Resets the recoil, the regen countdown, the player size and the bonus pool for the new
		// level.
		recoilTimer = 0;
		regenTimer = 16;
		playerWidth = PLAYER_WIDTH_DEFAULT;
		playerMargin = PLAYER_HIT_MARGIN;
		bonusPool = 3;
		
		if(gameMode == MODE_ORBIT) {
			// Orbit applies the level's gap layout and places the screen points for rotation 0.
			applyLevelConfig(levelGapType[currentLevel]);
			rotateGaps(rotation);
		}
	}
	
	
	/**
	 * Joins the label strings for the given ids with ||, skipping labels that are exactly a single
	 * dot, and turns textMode on only if at least one label is kept. A null or all-dot text leaves
	 * textMode false and textLines as it was. The wrap width is the view less 36 px, so 204 px on
	 * a 240 px view.
	 */
	private void loadIntroText(int []text) {
		textMode = false;
		String finalString = "";
		if(text == null) return;
		for(int u = 0; u < text.length; u++) {
			String next = Sprites.labels[3][text[u]];
			
			if(next.equals(".")) continue;
			if(!finalString.equals("")) finalString +="||";
			finalString += next;
			textMode = true;
		}
		if(!textMode) return;
		// Resets scrolling, the hint, the close timer and the box geometry for a fresh box.
		scrollOffset= 0;
		hintText = "";
		closeTimer      = -1;
		textBoxX = 0;
		textBoxHeight = 50; 
		textLines = Menu.wrapText(finalString, viewWidth-20-16, 0);
	}
	
	/**
	 * Releases the level images and drops instance, routeNodes and the sprite table; initLevel has
	 * to run again before process or onAdvance, since both index Sprite.sprites.
	 */
	public final void onPause() {
		KeyPoller.setImage(IMAGE_BACKGROUND,null);
		KeyPoller.setImage(IMAGE_ENERGY, null);
		KeyPoller.setImage(IMAGE_SCORE, null);
		EventSink.releaseImages(new int[]{Sprites.pointValues[2]});
		if (instance != null) instance = null;
		if (routeNodes != null) routeNodes = null;
		if (Sprite.sprites != null) Sprite.sprites = null;
	}
	/**
	 * Draws one frame. While textLines is set, only the background and the text box are drawn.
	 * Otherwise the gaps or paddle line, sprites, agents, numbers, power icons, hint and ball
	 * marker follow in that order.
	 */
	protected final void onAdvance() {
		tickCount++;
		graphics = Platform.getPainter();
		// The background turns blue while POWER_CONFUSION or POWER_TELEPORT is active.
		if (!hasPower(1 << POWER_CONFUSION) && !hasPower(1 << POWER_TELEPORT)) graphics.setColor(0);
		else                           graphics.setColor(0x3366ff);
		graphics.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
		if(textLines != null) {
			if(gameMode == MODE_ORBIT) {
				graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND),  viewCenterX,viewCenterY,Graphics.HCENTER | Graphics.VCENTER); 
			}
			else {
				graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND),  0,0,Graphics.TOP | Graphics.LEFT); 
			}
			if (!released) {
				final int LINE_HEIGHT       = (TextRenderer.fontHeight(0) + 6);
				final int INDENT_LEFT = textBoxX;
				final int BOX_WIDTH = viewWidth;
				// Six lines plus 20 px of padding; with a 12 px font the box is 6*18+20 = 128 px
				// high.
				final int BOX_HEIGHT = LINE_HEIGHT*6+20;
				int boxY = viewHeight-BOX_HEIGHT-Sprites.softKeyBarHeight+3;
				int end = scrollOffset+6;
				boxY -= 5;
				graphics.setColor(0x10101);
				graphics.fillRect(0, 0, viewWidth, textBoxHeight);
				graphics.fillRect(INDENT_LEFT, boxY, BOX_WIDTH, BOX_HEIGHT-16);
				// Each of the last 16 rows is one pixel shorter than the one above.
				int edgeWidth = BOX_WIDTH;
				// slanted lower edge of the text box
				for(int h = boxY+BOX_HEIGHT-16;h < boxY+BOX_HEIGHT;h++) {
					graphics.drawLine(INDENT_LEFT,h,INDENT_LEFT+(--edgeWidth),h);
				}
				if(showPortraits) {
					// The backing behind the portraits is 1.5 times the first portrait's width, so
					// a 32 px portrait gives 48 px, and each row of the backing grows by one
					// pixel.
					final int iconSize = KeyPoller.imageWidth(IMAGE_PORTRAIT1)*3/2;
					int iconEdgeWidth = iconSize<<1;
					graphics.setColor(0x10101);
					for(int h = boxY-iconSize;h < boxY;h++) {
						graphics.drawLine(INDENT_LEFT,h,(INDENT_LEFT)+(iconEdgeWidth++),h);
					}
					graphics.drawImage(KeyPoller.getImage(IMAGE_PORTRAIT1), INDENT_LEFT+(iconSize>>1), boxY-(iconSize>>1),Graphics.HCENTER | Graphics.VCENTER);
					if(KeyPoller.getImage(IMAGE_PORTRAIT2) != null) {
						graphics.drawImage(KeyPoller.getImage(IMAGE_PORTRAIT2), INDENT_LEFT+(iconSize>>1)+iconSize, boxY-(iconSize>>1),Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				int textX  = INDENT_LEFT+10;
				int textY = boxY+10;
				boolean moreText = true;
				// When the window reaches the end, it stops at the last real line, ignoring a
				// trailing null from wrapText, and the down arrow is hidden.
				if(end >= textLines.length-1) {
					if(textLines[textLines.length-1] == null) {
						end = textLines.length-1;
						moreText = false;
					}
					else if(end >= textLines.length) {
						end = textLines.length;
						moreText = false;
					}
				}
				// Draws up to six lines from scrollOffset.
				for(int i = scrollOffset;i < end;i++) {
					TextRenderer.drawString(0,textLines[i],textX,textY,Graphics.TOP | Graphics.LEFT);
					textY += LINE_HEIGHT;
				}
				final int arrowOffset = (16-KeyPoller.imageHeight(0))/2-1;
				final int arrowHalf = KeyPoller.imageWidth(0)>>1;
				// An up arrow shows while the text is scrolled down and a down arrow while more
				// lines follow; both use frames of image 0.
				if(scrollOffset > 0) {
					Blitter.drawFrame(KeyPoller.getImage(0), INDENT_LEFT+BOX_WIDTH-16+arrowOffset, boxY+5, 1, 2, 0, 0);
				}
				if(moreText) {
					Blitter.drawFrame(KeyPoller.getImage(0), INDENT_LEFT+BOX_WIDTH-16+arrowOffset, boxY+BOX_HEIGHT-16-arrowHalf, 1, 2, 0, 1);
				}
				// Image 7 is drawn only until the slide-out moves textBoxX below 0.
				if(textBoxX >= 0) graphics.drawImage(KeyPoller.getImage(7), 1, viewHeight-1,Graphics.BOTTOM | Graphics.LEFT); 
			}
			if (!released) 
				graphics.drawImage(KeyPoller.getImage(8), viewWidth - 2, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		if (released) {
			if(gameMode == MODE_ORBIT) {
				graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND), viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND), 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		// Each gap is a filled triangle through its two corners and the pivot, white normally and
		// black under POWER_TELEPORT.
		if(gameMode == MODE_ORBIT) {
			if (hasPower(1 << POWER_TELEPORT)) {
				graphics.setColor(0);
			}
			else {
				graphics.setColor(0xffffff);
			}
			graphics.fillTriangle(Util.toInt(Util.scale(screenX[0])), Util.toInt(Util.scale(screenY[0])), Util.toInt(Util.scale(screenX[1])), Util.toInt(Util.scale(screenY[1])), Util.toInt(Util.scale(screenX[2])), Util.toInt(Util.scale(screenY[2])));
			graphics.fillTriangle(Util.toInt(Util.scale(screenXAlt[0])),Util.toInt(Util.scale(screenYAlt[0])),Util.toInt(Util.scale(screenXAlt[1])), Util.toInt(Util.scale(screenYAlt[1])),Util.toInt(Util.scale(screenXAlt[2])),Util.toInt(Util.scale(screenYAlt[2])));
			if (showStartMark) graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND), viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
			if (exitSprite != null) exitSprite.drawAt(viewCenterX, viewCenterY);
			for(int i = 0; i < spriteCount; i++) {
				// Items whose parent sprite has kind 32 are skipped here; kind 32 agents draw the
				// sprite at their linkedIndex in the loop below.
				if(Sprite.sprites[i+1].parentIndex < 0 || (Sprite.sprites[Sprite.sprites[i+1].parentIndex].kind != 32)) {
					Sprite.sprites[i+1].draw();
				}
			}
			// The player is drawn after the items so it stays on top of them.
			Sprite.sprites[0].draw();
			for (int i = 0; i < spawnCount; i++) {
				if (agents[i].kind == 32 && agents[i].linkedIndex > 0) {
					Sprite.sprites[agents[i].linkedIndex].draw();
				}
				agents[i].draw();
				if (agents[i].followerIndex > 0) Sprite.sprites[agents[i].followerIndex].draw();
			}
			// blinkTimer counts 16 down to 1 while health is below 50, so the bar is hidden for
			// ticks 8..16 and blinks.
			if (blinkTimer == -1 || (blinkTimer != -1 && blinkTimer < 8)) {
				// Energy shows 0 rather than a negative value.
				int h = (health > 0) ? health : 0;
				Blitter.drawNumber(KeyPoller.getImage(IMAGE_ENERGY), h,3,50,4,0,true);
			}
			Blitter.drawNumber(KeyPoller.getImage(IMAGE_SCORE), scoreTotal,6,160,5,0,true);
		}
		else {
			if (showStartMark) graphics.drawImage(KeyPoller.getImage(IMAGE_BACKGROUND), 0, 0, Graphics.TOP | Graphics.LEFT);
			if (exitSprite != null) exitSprite.drawAt(viewCenterX, viewCenterY);
			if (hasPower(1 << POWER_TELEPORT)) {
				graphics.setColor(0xffffff);
			}
			else {
				graphics.setColor(0);
			}
			// The paddle line is a 6 px bar at DEFAULT_Y, with its colour inverted under
			// POWER_TELEPORT like the gaps.
			graphics.fillRect(0, DEFAULT_Y,viewWidth,6);
			// Under POWER_CONFUSION the line gets a net: four copies of the net animation 100 px
			// apart, or four jagged barrier segments, one per quarter of the view.
			if(hasPower(1<<POWER_CONFUSION)) {
				if(netSprite != null) {
					netSprite.drawAt(0,167);
					netSprite.drawAt(100,167);
					netSprite.drawAt(200,167);
					netSprite.drawAt(300,167);
				}
				else {
					drawBarrier(0, 167, viewWidth>>2, 167, 6);
					drawBarrier(viewWidth>>2, 167, viewWidth>>1, 167, 6);
					drawBarrier(viewWidth>>1, 167, viewWidth*3/4, 167, 6);
					drawBarrier(viewWidth*3/4, 167, viewWidth+20, 167, 6);
				}
			}
			if (hasPower(1 << POWER_TELEPORT)) {
				graphics.setColor(0);
			}
			else {
				graphics.setColor(0xffffff);
			}
			for (int i = 0; i < spriteCount; i++) {
				if(Sprite.sprites[i+1].parentIndex < 0 || (Sprite.sprites[Sprite.sprites[i+1].parentIndex].kind != 32)) {
					Sprite.sprites[i+1].draw();
				}
			}
			Sprite.sprites[0].draw();
			for (int i = 0; i < spawnCount; i++) {
				agents[i].draw();
				if (agents[i].followerIndex > 0) Sprite.sprites[agents[i].followerIndex].draw();
			}
			// The paddle animation is centred on the paddle, at playerX plus half its width.
			paddleSprite.drawAt(playerX+(playerWidth>>1),167);
			if (blinkTimer == -1 || (blinkTimer != -1 && blinkTimer < 8)) {
				int h = (health > 0) ? health : 0;
				Blitter.drawNumber(KeyPoller.getImage(IMAGE_ENERGY), h, 3,62,viewHeight-20,0,true);
			}
			Blitter.drawNumber(KeyPoller.getImage(IMAGE_SCORE),scoreTotal,6,157, viewHeight+5-20,0,true);
		}
		int startX;
        int drawY;
        // Power icons run along the bottom from x 70 in chase and along the top from x 54 in
        // orbit.
        if(gameMode == MODE_CHASE) {
        	startX = 70;
			drawY = 258;
        }
        else {
        	startX = 54;
			drawY = 0;
        }
        // icons of the active power-ups
        drawStatusIcon(1<<POWER_CONFUSION, 11, drawStatusIcon(1<<POWER_FREEZER, 7, drawStatusIcon(1<<POWER_MEDUSA, 13, drawStatusIcon(1<<POWER_BOMB, 2, drawStatusIcon(1<<POWER_STRING, 3,
               drawStatusIcon(1<<POWER_NO_GRAVITY, 4, drawStatusIcon(1<<POWER_LONG_CABLE, 10, drawStatusIcon(1<<POWER_CONTINUE, 12, drawStatusIcon(1<<POWER_WIDE, 0, startX, drawY), drawY), drawY), drawY), drawY), drawY), drawY), drawY), drawY);

        // A hint made of a single dot is not drawn. In orbit the hint sits 20 px above the bottom,
        // in chase 35 px.
        if(hintText != null) {
			if(!hintText.equals(".")) {
		        if(gameMode == MODE_ORBIT) TextRenderer.drawString(3,hintText, viewCenterX,viewHeight-20,Graphics.TOP | Graphics.HCENTER);
				else TextRenderer.drawString(3,hintText, viewCenterX,viewHeight-35,Graphics.TOP | Graphics.HCENTER);
			}
        }
        if (!released) graphics.drawImage(KeyPoller.getImage(8), viewWidth - 2, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // While the ball is in play, actor 6, 8 or 7 is drawn on it, depending on whether
        // POWER_CONTINUE, POWER_BOMB or neither is active.
        if (!actionPending) {
			if (hasPower(1 << POWER_CONTINUE)) actors[6].draw();
			else if (hasPower(1 << POWER_BOMB)) actors[8].draw();
			else                                      actors[7].draw();
		}
	}
	/**
	 * Runs one game tick: resume or text-box input first, then launch, movement, boundary and item
	 * contacts, catches, end and health bookkeeping, and finally Sprite.updateAll. It returns
	 * early while paused, while the text box is up and once gameOver has set the outcome.
	 */
	public final void process() {
		// Key code 2 resumes play, and the same tick goes on with the game update.
		if (isPaused) {
			if(keyCode != 2) return;
			isPaused = false; 
		}
		else {
			if(textMode) {
				// Slide-out: starting from closeTimer 8, the box shifts left by an eighth of the
				// view and the top bar shrinks by 6 px on seven ticks; on the eighth tick the text
				// is dropped and play starts.
				if(closeTimer > 0) {
					closeTimer--;
					if(closeTimer <= 0) {
						textLines = null;
						keyCode = 0;
						closeTimer = -1;
						textMode = false;
						showPortraits = false;
					}
					else {
						textBoxX -= viewWidth/8;
						textBoxHeight -= 6;
					}
				}
				else if (keyCode != 0) {
					// Key 64 scrolls down one line, clamped so the last six real lines stay in
					// view; with 10 lines and no trailing null the largest offset is 4.
					if(keyCode == 64) { 
						scrollOffset++;
						if(scrollOffset >= textLines.length-6) {
							scrollOffset = textLines.length-6;
							if(textLines[textLines.length-1] == null) scrollOffset = textLines.length-6-1;
						}
						if(scrollOffset < 0) scrollOffset = 0;
					}
					else if(keyCode == 32) { 
						// Key 32 scrolls up one line, but not below 0.
						scrollOffset--;
						if(scrollOffset < 0) scrollOffset = 0;
					}
					else if (keyCode == 2 || keyCode == 256) {
						// Keys 2 and 256 page down by six lines, or start the slide-out once the
						// last real line is already visible.
						if(scrollOffset + 6 >= textLines.length - (textLines[textLines.length-1] == null ? 1 : 0)) {
							closeTimer = 8;
						}
						else {
							scrollOffset += 6;
						}
					}
				}
				// The key is consumed, and no gameplay runs while text is shown.
				keyCode = 0;
				
				return;
			}
			else if(gameOver) {
				// The outcome is lost when health ran out, otherwise won because the end timer
				// expired.
				if(health <= 0) {
					setOutcome(LEVEL_LOST);
					return;
				}
				setOutcome(LEVEL_WON);
				return;
			}
			// Launch: in orbit the ball is sent toward the centre and recoilTimer blocks gap
			// deflection for 3 ticks; in chase it moves straight up. lastContact is cleared so the
			// first contact counts.
			if (keyCode == 2 && actionPending) {
				if(gameMode == MODE_ORBIT) {
					Sprite.sprites[0].moveBy(centerX-Sprite.sprites[0].getX(), centerY-Sprite.sprites[0].getY());
					recoilTimer = 3;
				}
				else Sprite.sprites[0].moveBy(0, -1);
				actionPending = false;
				lastContact = -1;
			}
		}
		// recoilTimer counts down once per tick and stays at 0.
		recoilTimer--;
		if(exitSprite != null) exitSprite.update();
		if(netSprite != null) netSprite.update();
		if(recoilTimer < 0) recoilTimer = 0;
		if(gameMode == MODE_ORBIT) rotateGaps(rotation);
		// Actors 6, 7 and 8 are kept on the ball, so whichever one is drawn follows it.
		actors[6].posX = Sprite.sprites[0].posX;
		actors[6].posY = Sprite.sprites[0].posY;
		actors[7].posX = Sprite.sprites[0].posX;
		actors[7].posY = Sprite.sprites[0].posY;
		actors[8].posX = Sprite.sprites[0].posX;
		actors[8].posY = Sprite.sprites[0].posY;
		// Key codes are one-shot; held movement comes from keyMask bits 0x8 for left and 0x10 for
		// right.
		keyCode = 0;
		final int KEYSTATE_MOVE_LEFT  = 0x8;
		final int KEYSTATE_MOVE_RIGHT = 0x10;
		if ((keyMask & KEYSTATE_MOVE_LEFT) > 0 || (keyMask & KEYSTATE_MOVE_RIGHT) > 0) {
			if(gameMode == MODE_ORBIT) {
				// Left subtracts rotationStep and right adds it; in simple orbit mode rotation is
				// held within ±MAX_ROTATION.
				rotation += (keyMask & KEYSTATE_MOVE_LEFT) > 0 ? (-rotationStep) : rotationStep;
				if(simpleMode) {
					if(rotation >= GameConfig.MAX_ROTATION) rotation = GameConfig.MAX_ROTATION;
					else if(rotation <= -GameConfig.MAX_ROTATION) rotation = -GameConfig.MAX_ROTATION;
				}
			}
			else {
				final int PADDLE_STEP = 20;
				// The paddle moves 20 px per tick and is kept 4 px from each side; on a 240 px
				// view with width 45, playerX stays in 4..191.
				playerX += (keyMask & KEYSTATE_MOVE_LEFT) > 0 ? -PADDLE_STEP : PADDLE_STEP;
				if(playerX-4 <= 0) playerX = 4;
				if(playerX+playerWidth+4 >= viewWidth) playerX = viewWidth-playerWidth-4;
			}
		}
		// A waiting ball is glued to the launch point or to the top of the paddle on every tick.
		if (actionPending) {
			if(gameMode == MODE_ORBIT) Sprite.sprites[0].setPosition(Util.toInt(screenX[3]), Util.toInt(screenY[3]));
			else                       Sprite.sprites[0].setPosition(playerX+(playerWidth>>1), DEFAULT_Y-playerMargin-2);
		}
		// Keeps rotation within ±51470 by taking off one full period. Only arcade play (simpleMode
		// false) can get here, because otherwise rotation is clamped to ±MAX_ROTATION.
		if (Util.abs(rotation) > 51470) {
			if(rotation >= 0) rotation -= 51470;
			else              rotation += 51470;
		}
		int boundaryContact = 0;
		EventSink animator;
		if (!actionPending) {
			animator = Sprite.sprites[0].animator;
			// Animation 1 marks a lost ball, so no boundary checks run until applyFlags respawns
			// it.
			if (animator.current != 1) {
				if (touchesBoundary(Sprite.sprites[0].getX(), Sprite.sprites[0].getY(), true)) {
					if(gameMode == MODE_ORBIT) {
						// In orbit, only a ball on a gap is deflected, by hitTest. Each contact
						// uses one charge of POWER_LONG_CABLE and POWER_FREEZER, and POWER_UFO
						// respawns the ball if it has touched something since the launch.
						if(hitTest(Sprite.sprites[0].getX(), Sprite.sprites[0].getY(), true)) {
							removePowerUp(POWER_LONG_CABLE, false);
							removePowerUp(POWER_FREEZER, false);
							if(lastContact != -1 && hasPower(1<<POWER_UFO)) {
								spawnPlayer(false);
							}
							Sprite.sprites[0].setSpeed(getMoveSpeed(),MOVE_NORMAL);
						}
					}
					else {
						// Chase: any wall or paddle contact this tick sets boundaryContact, which
						// blocks the item hits below.
						int zone = 0;
						int stepX   = 0;
						int stepY   = 0;
						removePowerUp(POWER_LONG_CABLE, false);
						removePowerUp(POWER_FREEZER, false);
						boundaryContact = 1;
						// Paddle contact: the ball is put back on the line, and its bounce depends
						// on which third of the paddle it hit.
						if (lastContact == 4000) {
							if(hitTest(Sprite.sprites[0].posX, Sprite.sprites[0].posY,true)) {
								// Zone is the hit offset divided by a third of the paddle. With
								// width 45 a third is 15, so a hit 20 px right of playerX gives
								// zone 1 and a plain reflection. Zone 0 adds (-100,-100) and zone
								// 2 adds (100,-100) to the reflected step; other zones add
								// nothing.
								zone = (Sprite.sprites[0].getX()-playerX)/(((playerWidth+2)/3));
								stepX   = 0;
								stepY   = 0;
								Sprite.sprites[0].posY = DEFAULT_Y;
								switch (zone) {
								case 0: stepX = -1; stepY = -1; break;
								case 1: stepX =  0; stepY =  0; break;
								case 2: stepX =  1; stepY = -1; break;
								}
								if(hasPower(1<<POWER_UFO)) {
									spawnPlayer(false);
								}
								else {
									// With one item left, the ball heads straight for it, using
									// the previous tick's count.
									if(itemsLeft == 1){
										Sprite.sprites[0].moveBy(Sprite.sprites[lastItemIndex].posX-Sprite.sprites[0].posX,  Sprite.sprites[lastItemIndex].posY-Sprite.sprites[0].posY);
									}
									else {
										// Reflects the step on the upward normal (0,-1).
										aimAt(-1, 0, -1);
										Sprite.sprites[0].moveBy(aimX+(stepX*100), aimY+(stepY*100));
									}
								}
								Sprite.sprites[0].setSpeed(getMoveSpeed(), MOVE_NORMAL);
							}
						}
						else if(lastContact == 5000) {
							// Below the paddle the ball is lost: its animation is saved and
							// sequence 1 started, and applyFlags restores the animation when it is
							// called for that sequence.
							savedSequence = Sprite.sprites[0].animator.current;
							Sprite.sprites[0].animator.setAnimation(1);
						}
					}
				}
			}
		}
		// Respawns once tickCount has reached 10 if no spawn has been requested yet.
		if(!moveRequested && tickCount >= 10) spawnPlayer(true);
		nearestIndex  = -1;
		nearestGap   = -1;
		// Item hits: items that can act are first checked against a 40 px box around the ball and
		// then with Sprite.ballHits. A kind 16 item already tied to a target is skipped.
		for (int i = 0; i < spriteCount; i++) {
			if (!Sprite.sprites[i+1].canAct()) continue;
			if (!Sprite.sprites[i+1].canPerform(1)) continue;
			if (Sprite.sprites[i+1].kind == 16 && Sprite.sprites[i+1].targetIndex != -1) continue;
			if (!Sprite.sprites[0].collides(i+1, -40, -40, 40, 40)) continue;
			if (Sprite.ballHits(0, i+1, true)) {
				// Hits count only in a tick without wall or paddle contact. Each hit also uses one
				// charge of LONG_CABLE and FREEZER and, when active, one of NO_GRAVITY.
				if (boundaryContact == 0) {
					removePowerUp(POWER_LONG_CABLE, false);
					removePowerUp(POWER_FREEZER, false);
					if(hasPower(1<<POWER_NO_GRAVITY)) {
						removePowerUp(POWER_NO_GRAVITY, false);
					}
					// Kind 10 redirects the ball: it jumps onto the item and leaves left, up,
					// right or down for states 0..3, once per contact.
					if (Sprite.sprites[i+1].kind == 10) {
						if (i+1 != lastContact) {
							int sx      = 0;
							int sy      = 0;
							switch (Sprite.sprites[i+1].getState()) {
							case 0: sx = -1; sy =  0; break;
							case 1: sx =  0; sy = -1; break;
							case 2: sx =  1; sy =  0; break;
							case 3: sx =  0; sy =  1; break;
							}
							Sprite.sprites[0].posX = Sprite.sprites[i+1].posX;
							Sprite.sprites[0].posY = Sprite.sprites[i+1].posY;
							Sprite.sprites[0].moveBy(sx, sy);
							lastContact = i+1;
						}
					}
					else if (Sprite.sprites[i+1].kind == 16) {
						// Kind 16 snaps to the ball, targets slot 0 and starts POWER_PUZZLE.
						Sprite.sprites[i+1].posX = Sprite.sprites[0].posX;
						Sprite.sprites[i+1].posY = Sprite.sprites[0].posY;
						Sprite.sprites[i+1].setTargetIndex(0);
						Sprite.sprites[i+1].setState(1);
						applyPowerUp(POWER_PUZZLE);
						lastContact = i+1;
					}
					else {
						// Kind 18 gets a state timer of 34; kind 11 speeds the ball up by 2 and
						// takes 100 energy.
						if (Sprite.sprites[i+1].kind == 18) Sprite.sprites[i+1].stateTimer = 34;
						if (Sprite.sprites[i+1].kind == 11) {
							Sprite.sprites[0].setSpeed(getMoveSpeed()+2, MOVE_NORMAL);
							Sprite.sprites[i+1].addEnergy(100, false);
						}
						else {
							// A still item is pushed along the ball's step at speed 3.
							if (!Sprite.sprites[i+1].isMoving()) {
								Sprite.sprites[i+1].moveBy(Sprite.sprites[0].getStepX(), Sprite.sprites[0].getStepY());
								Sprite.sprites[i+1].setSpeed(3, -1);
								Sprite.sprites[i+1].reversed = true;
							}
							// Normally the item takes 100 energy, but under POWER_PUZZLE the hit
							// only uses one puzzle charge, and POWER_BOMB passes true. Under
							// POWER_CONTINUE or POWER_BRANCH the item takes 20 plus 10 per frame,
							// and one CONTINUE charge is used.
							if (!hasPower(1<<POWER_CONTINUE) && !hasPower(1<<POWER_BRANCH)) {
								if (hasPower(1<<POWER_PUZZLE)) removePowerUp(POWER_PUZZLE, false);
								else if (hasPower(1<<POWER_BOMB))  Sprite.sprites[i+1].addEnergy(100, true);
								else                                 Sprite.sprites[i+1].addEnergy(100, false);
							}
							else {
								Sprite.sprites[i+1].addEnergy(20, false);
								Sprite.sprites[i+1].setDamagePerFrame(10);
								removePowerUp(POWER_CONTINUE, false);
							}
							// In chase, the ball's speed is set one above its base while it is
							// below 14; in orbit it drops to one below.
							if(gameMode == MODE_CHASE) {
								if(Sprite.sprites[0].speed < 14) Sprite.sprites[0].setSpeed(getMoveSpeed()+1, MOVE_NORMAL);
							}
							else { 
								Sprite.sprites[0].setSpeed(getMoveSpeed()-1, MOVE_NORMAL);
							}
						}
						// A hit during play earns 2 health, 2 energy and 10 points; an item that
						// can no longer act adds another 10 health and 25 points.
						lastContact = i+1;
						if (!actionPending) {
							health += 2;
							energyEarned += 2;
							scoreTotal += 10;
						}
						if (!Sprite.sprites[i+1].canAct()) {
							health += 5;
							health += 5;
							scoreTotal += 25;
						}
					}
				}
			}
			else {
				// Without a direct hit, POWER_STRING or POWER_MEDUSA widens the ball by 6 for a
				// second, wider test, then shrinks it back.
				if (hasPower(1<<POWER_STRING) || hasPower(1<<POWER_MEDUSA)) {
				Sprite.sprites[0].radius += 6;
					if (Sprite.ballHits(0, i+1, false)) {
						if (hasPower(1<<POWER_MEDUSA)) {
							// Under POWER_MEDUSA, the item is hit only if the player's animation
							// frame is one of the three listed for the item's quadrant.
							// POWER_STRING alone always takes 40 energy.
							int frame = Sprite.sprites[0].animator.getFrame();
							int sx = Sprite.sprites[0].posX;
							int sy = Sprite.sprites[0].posY;
							int tx = Sprite.sprites[i+1].posX;
							int ty = Sprite.sprites[i+1].posY;
							boolean hit = false;
							// only hit what lies in the facing direction
							if (tx > sx) {
								if (ty > sy) hit = (frame == 1 || frame == 2 || frame == 3);
								else         hit = (frame == 0 || frame == 1 || frame == 7);
							}
							else {
								if (ty > sy) hit = (frame == 3 || frame == 4 || frame == 5);
								else         hit = (frame == 5 || frame == 6 || frame == 7);
							}
							if (hit) {
								if (!Sprite.sprites[i+1].isMoving()) {
									Sprite.sprites[i+1].moveBy(tx-sx, ty-sy);
									Sprite.sprites[i+1].setSpeed(3, -1);
									Sprite.sprites[i+1].reversed = true;
								}
								Sprite.sprites[i+1].addEnergy(100, false);
							}
						}
						else Sprite.sprites[i+1].addEnergy(40, false);
					}
					Sprite.sprites[0].radius -= 6;
				}
			}
		}
		// Bounces off the nearest sprite when one was recorded this tick; under POWER_BOMB a bomb
		// charge is used instead of bouncing.
		if (!actionPending && nearestIndex > -1) {
			Sprite.sprites[0].posX = hitX;
			Sprite.sprites[0].posY = hitY;
			if (!hasPower(1<<POWER_BOMB)) Sprite.bounceBall(0, nearestIndex);
			else                              removePowerUp(POWER_BOMB, false);
		}
		// Counts live items of kind below 10 with state 0..7, for the end check and the one-item
		// aim.
		itemsLeft = 0;
		lastItemIndex = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (!Sprite.sprites[i+1].canAct()) continue;
			// lastItemIndex ends on the last such item, so it is used only when itemsLeft is 1.
			if (Sprite.sprites[i+1].kind < 10 && Sprite.sprites[i+1].state < 8 && Sprite.sprites[i+1].state >= 0) {
				itemsLeft++;
				lastItemIndex = i+1;
			}
			// Only items that can move and that reach the boundary go further: on the paddle or a
			// gap they are caught, otherwise they miss.
			if (!Sprite.sprites[i+1].canPerform(0)) continue;
			if (!Sprite.sprites[i+1].canAct()) continue;
			if (!touchesBoundary(Sprite.sprites[i+1].posX, Sprite.sprites[i+1].posY, false)) continue;
			if (hitTest(Sprite.sprites[i+1].posX, Sprite.sprites[i+1].posY, false)) {
				if (Sprite.sprites[i+1].kind == 12) {
					// Kind 12 grants a random power from GameConfig.powerUps and is emptied; in
					// chase, POWER_WIDE becomes POWER_ENERGY.
					int pick   = GameConfig.powerUps[MathUtil.random(0, GameConfig.powerUps.length-1)];
					Sprite.sprites[i+1].addEnergy(0, false);
					Sprite.sprites[i+1].stop();
					Sprite.sprites[i+1].state = -1;
					if (gameMode == MODE_CHASE && pick == POWER_WIDE) pick = POWER_ENERGY;
					applyPowerUp(pick);
					continue;
				}
				// A caught kind 100 costs 5 health.
				if (Sprite.sprites[i+1].kind == 100) {
					health -= 5;
					requestSound(5);
					Sprite.sprites[i+1].animator.setAnimation(1);
					Sprite.sprites[i+1].state = 2;
					Sprite.sprites[i+1].stop();
					continue;
				}
				// An item with a bonus power gives 20 health and counts as a bonus catch.
				if(Sprite.sprites[i+1].bonusPowerUp != -1) {
					bonusCatches++;
					health += 20;
					energyEarned += 20;
					Sprite.sprites[i+1].animator.setAnimation(10);
					Sprite.sprites[i+1].stop();
					Sprite.sprites[i+1].state = 10;
					requestSound(9);
					continue;
				}
			}
			// A missed item is set to state 2 if it is kind 100 and to state 10 otherwise, with a
			// 20 tick delay.
			if (Sprite.sprites[i+1].kind == 100) {
				Sprite.sprites[i+1].state = 2;
				Sprite.sprites[i+1].delayTimer = 20;
			}
			else {
				Sprite.sprites[i+1].state = 10;
				Sprite.sprites[i+1].delayTimer = 20;
			}
		}
		// Agent followers are caught or missed the same way. Catching a kind 36 follower costs 5
		// health and counts a target; catching any other gives 5 health.
		for (int i = 0; i < spawnCount; i++) {
			if (agents[i].followerIndex > 0) {
				if (Sprite.sprites[agents[i].followerIndex].canPerform(0)) {
					if (Sprite.sprites[agents[i].followerIndex].canAct()) {
						if (touchesBoundary(Sprite.sprites[agents[i].followerIndex].posX, Sprite.sprites[agents[i].followerIndex].posY, false)) {
							if (hitTest(Sprite.sprites[agents[i].followerIndex].posX, Sprite.sprites[agents[i].followerIndex].posY, false)) {
								if (agents[i].kind == 36) {
									health -= 5;
									targetCount++;
									requestSound(5); 
								}
								else {
									health += 5;
									energyEarned += 5;
									requestSound(9);
								}
								Sprite.sprites[agents[i].followerIndex].animator.setAnimation(1);
								Sprite.sprites[agents[i].followerIndex].state = 2;
								Sprite.sprites[agents[i].followerIndex].stop();
							}
							else {
								Sprite.sprites[agents[i].followerIndex].state = 2;
								Sprite.sprites[agents[i].followerIndex].delayTimer = 20;
							}
						}
					}
				}
			}
		}
		if(gameMode == MODE_CHASE) paddleSprite.update();
		// About 45 ticks after the last item goes, gameOver is set; an item coming back resets the
		// timer.
		if(itemsLeft == 0 && endTimer == -1) endTimer = 45;
		else if(itemsLeft > 0) endTimer = -1;
		if(endTimer != -1) {
			if(endTimer == 0) {
				gameOver = true;
			}
			else endTimer--; 
		}
		// Health at or below 0 ends the level at once.
		if(health <= 0) gameOver = true;
		int x; int y;
		if(gameMode == MODE_CHASE) {
			x = Sprite.sprites[0].posX+Sprite.sprites[0].getOffsetX();
			y = Sprite.sprites[0].posY+Sprite.sprites[0].getOffsetY();
			
			// bounce off the side and top walls
			if(x-playerMargin <= 3) {
				// Left wall: the ball is moved inside and its step is reflected on (1,0).
				Sprite.sprites[0].posX = 3+playerMargin;
				aimAt(-1,1, 0);
				// Any vertical step between -30 and 30 gets 40 added, so the ball does not shuttle
				// flat between the walls; -10 becomes 30.
				if(aimY == 0 || (aimY > 0 && aimY < 30)) aimY += 40;
				else if(aimY < 0 && aimY > -30) aimY += 40;
				
				Sprite.sprites[0].moveBy(aimX, aimY);
			}
			else if(x+playerMargin >= viewWidth-3) {
				// Right wall: the same, with normal (-1,0).
				Sprite.sprites[0].posX = viewWidth-3-playerMargin;
				aimAt(-1,-1, 0);
				if(aimY == 0 || (aimY > 0 && aimY < 30)) aimY += 40;
				else if(aimY < 0 && aimY > -30) aimY += 40;
				
				Sprite.sprites[0].moveBy(aimX, aimY);
			}
			// Top wall, normal (0,1): a horizontal step of 0..29 gains 40 and one of -29..-1 loses
			// 40, so 10 becomes 50.
			if(y-playerMargin <= 3) {
				Sprite.sprites[0].posY = playerMargin+4;
				aimAt(-1,0, 1);
				if(aimX == 0 || (aimX > 0 && aimX < 30)) aimX += 40;
				else if(aimX < 0 && aimX > -30) aimX -= 40;
				
				Sprite.sprites[0].moveBy(aimX, aimY);
			}
		}
		// While items remain, health gains levelRegen every 17 ticks, counting 16 down to 0.
		if(itemsLeft > 0) {
			if(regenTimer > 0) regenTimer--;
			else {
				health += levelRegen[currentLevel];
				regenTimer = 16;
			}
		}
		// Health is capped; then the blink countdown runs from 16 down to 1 and wraps while health
		// stays below 50.
		if(health> maxHealth) health = maxHealth;
		if (blinkTimer == -1 && health < 50) blinkTimer = 16;
		else if(health >= 50)
		        blinkTimer = -1;
		else {
			blinkTimer--;
			if(blinkTimer == 0) {
				blinkTimer = 16;
			}
		}
		// Sprites move last, after all collision decisions of the tick.
		if(!isPaused) Sprite.updateAll();
	}
	/**
	 * Rotates points 0, 1 and 3 of the main gap by angle around point 2 with the usual rotation
	 * formula, leaving the pivot fixed. The second gap uses -(angle+25735), where 25735 is half of
	 * 51470, so it turns the opposite way from an offset start.
	 */
	private void rotateGaps(int angle) {
		int sin = Util.sine(angle);
		int cos = Util.cosine(angle);
		for (int i = 0; i < 4; i++) {
			if(i ==2) continue;
			screenX[i] = Util.multiply(anchorX[i]-anchorX[2], cos)-Util.multiply(anchorY[i]-anchorY[2], sin)+anchorX[2];
			screenY[i] = Util.multiply(anchorX[i]-anchorX[2], sin)+Util.multiply(anchorY[i]-anchorY[2], cos)+anchorY[2];
		}
		if(simpleMode) {
			int dist = Util.multiply(angle+25735, Util.toFixed(-1));
			sin = Util.sine(dist);
			cos = Util.cosine(dist);
			for (int i = 0; i < 4; i++) {
				if(i ==2) continue;
				screenXAlt[i] = Util.multiply(anchorXAlt[i]-anchorXAlt[2], cos)-Util.multiply(anchorYAlt[i]-anchorYAlt[2], sin)+anchorXAlt[2];
				screenYAlt[i] = Util.multiply(anchorXAlt[i]-anchorXAlt[2], sin)+Util.multiply(anchorYAlt[i]-anchorYAlt[2], cos)+anchorYAlt[2];
			}
		}
	}
	/**
	 * In chase mode this reports contact with a boundary and, only for the player (offset true),
	 * records which one in lastContact: 1000 for the left wall, 2000 for the right, 3000 for
	 * the top, 4000 for the paddle line and 5000 for below it. In orbit mode the result depends on
	 * the distance from the centre. The player is in contact from radius to radius+14 and is lost
	 * beyond radius+36; with radius 72 that is 72..86, lost above 108. Items count only from
	 * radius+10 to radius+14.
	 */
	private boolean touchesBoundary(int x, int y, boolean offset) {
		if(gameMode == MODE_CHASE) {
			boolean contact = false;
			// For the player, its sprite offset is added first.
			if(offset) {
				x += Sprite.sprites[0].getOffsetX();
				y += Sprite.sprites[0].getOffsetY();
			}
			if(x-playerMargin <= 3) {
				if(offset) lastContact = 1000;
				contact = true;
			}
			else if(x+playerMargin >= viewWidth-3) {
				if(offset) lastContact = 2000;
				contact = true;
			}
			else if(y-playerMargin <= 3) {
				if(offset) lastContact = 3000;
				contact = true;
			}
			// The paddle line is tested with the player's bottom edge, but with an item's own y.
			final int bottom = (offset ? y+Sprite.sprites[0].radius-1 : y);
			// Player contact with the line counts once until lastContact changes. An item below
			// 171+2*playerMargin, 177 with the default margin, has already passed and is not in
			// contact.
			if(bottom >= DEFAULT_Y && (offset && lastContact != 4000 || !offset)) {
				if(offset) lastContact = 4000; 
				else if(y >= 171+(playerMargin<<1)) return false;
				contact = true;
			}
			// A player well below the line gets lastContact 5000, which process treats as a lost
			// ball.
			if(y+playerMargin >= 171+(playerMargin<<1) && offset) {
				lastContact = 5000; 
			}
			return contact;
		}
		int dist = Math.abs(MathUtil.distance(centerX,centerY,x,y));
		if(offset) {
			// More than 36 beyond the radius, the player is lost: its animation is saved and
			// sequence 1 started.
			if(dist-radius > 36) {
				savedSequence = Sprite.sprites[0].animator.current;
				Sprite.sprites[0].animator.setAnimation(1);
				return false;
			}
			if(dist >= radius && dist-radius < 15) return true;
		}
		else if(dist >= radius+10 && dist-radius < 15) return true;
		return false;
	}
	/**
	 * Decides whether a point is caught by a gap or the paddle. When action is true it also
	 * deflects the ball and plays sound 10.
	 */
	private boolean hitTest(int x, int y, boolean action) {
		if(gameMode == MODE_ORBIT) {
			boolean mainGap = true;
			boolean onGap = true;
			int d1 = MathUtil.distance(x,y,Util.toInt(Util.scale(screenX[0])), Util.toInt(Util.scale(screenY[0])));
			int d2 = MathUtil.distance(x,y,Util.toInt(Util.scale(screenX[1])), Util.toInt(Util.scale(screenY[1])));
			// A point is on a gap only when it lies within hitRadius of both corners. The second
			// gap is tried only in simple mode, and mainGap records which gap matched.
			if(d1 > hitRadius || d2 > hitRadius) {
				if(simpleMode) {
					d1 = MathUtil.distance(x,y,Util.toInt(Util.scale(screenXAlt[0])), Util.toInt(Util.scale(screenYAlt[0])));
					d2 = MathUtil.distance(x,y,Util.toInt(Util.scale(screenXAlt[1])), Util.toInt(Util.scale(screenYAlt[1])));
					if(d1 > hitRadius || d2 > hitRadius) {
						onGap = false;
					}
					mainGap = false;
				}
				else onGap = false;
			}
			boolean hit = true;
			// Off the gaps, POWER_CONFUSION saves the ball once: the power ends and the deflection
			// below runs at once. POWER_TELEPORT inverts the test, so the gaps become the wall.
			if(!onGap && action && hasPower(1<<POWER_CONFUSION)) {
				removePowerUp(POWER_CONFUSION, false);
				recoilTimer = 0;
			}
			else if((!onGap && !hasPower(1<<POWER_TELEPORT)) || (onGap && hasPower(1<<POWER_TELEPORT))) {
				hit = false;
			}
			// Deflection is skipped while recoilTimer is above 0, so one contact does not deflect
			// on several ticks in a row.
			if(hit && action && recoilTimer == 0) {
				final int BAD_VALUE = -1000;
				// The reflection normal is the direction from the ball toward the centre.
				aimAt(-1, BAD_VALUE, BAD_VALUE);
				if(itemsLeft == 1) {
					Sprite.sprites[0].moveBy(Sprite.sprites[lastItemIndex].posX-Sprite.sprites[0].posX,
							Sprite.sprites[lastItemIndex].posY-Sprite.sprites[0].posY);
				}
				else if(d1 <= nearRadius || d2 <= nearRadius) {
					// Within nearRadius of a corner, the move adds a corner-to-pivot vector: from
					// corner 1 when the ball is nearer corner 0, and from corner 0 otherwise, on
					// whichever gap matched.
					if(d1 < d2) {
						if(mainGap) Sprite.sprites[0].moveBy((Util.toInt(Util.scale(screenX[2])))-(Util.toInt(Util.scale(screenX[1])))+aimX, (Util.toInt(Util.scale(screenY[2])))-(Util.toInt(Util.scale(screenY[1])))+aimY);
						else Sprite.sprites[0].moveBy((Util.toInt(Util.scale(screenXAlt[2])))-(Util.toInt(Util.scale(screenXAlt[1])))+aimX, (Util.toInt(Util.scale(screenYAlt[2])))-(Util.toInt(Util.scale(screenYAlt[1])))+aimY);
					}
					else {
						if(mainGap) Sprite.sprites[0].moveBy((Util.toInt(Util.scale(screenX[2])))-(Util.toInt(Util.scale(screenX[0])))+aimX, (Util.toInt(Util.scale(screenY[2])))-(Util.toInt(Util.scale(screenY[0])))+aimY);
						else Sprite.sprites[0].moveBy((Util.toInt(Util.scale(screenXAlt[2])))-(Util.toInt(Util.scale(screenXAlt[0])))+aimX, (Util.toInt(Util.scale(screenYAlt[2])))-(Util.toInt(Util.scale(screenYAlt[0])))+aimY);
					}
				}
				else {
					// Otherwise the move adds the vector from the ball to the centre, the same for
					// both gaps.
					if(mainGap) Sprite.sprites[0].moveBy((centerX-Sprite.sprites[0].getX())+aimX, (centerY-Sprite.sprites[0].getY())+aimY);
					else Sprite.sprites[0].moveBy((centerX-Sprite.sprites[0].getX())+aimX, (centerY-Sprite.sprites[0].getY())+aimY);
				}
				recoilTimer = 3;
			}
			if(action && hit) requestSound(10);
			return hit;
		}
		// Chase: the point is caught when x lies within 12 px of the paddle; with playerX 97 and
		// width 45 that is 85..154. POWER_TELEPORT inverts this, and POWER_CONFUSION saves one
		// miss when action is true.
		boolean hit = x >= playerX-12 && x <= playerX+playerWidth+12;
		if(hasPower(1<<POWER_TELEPORT)) hit = !hit;
		if(!hit && action && hasPower(1<<POWER_CONFUSION)) {
			hit = true;
			removePowerUp(POWER_CONFUSION, false);
		}
		if(action && hit) requestSound(10);
		return hit;
	}
	/**
	 * Reflects the ball's current step on a unit normal, r = d - 2(d·n)n in fixed point. The
	 * normal is (x, y) as given, or, when x is -1000, the direction from sprite index+1 to the
	 * ball, or from the ball to the centre when index is -1. For step (3,4) and normal (0,-1), d·n
	 * is -4 and the result is (3,-4).
	 */
	private void aimAt(int index, int x, int y) {
		int dx = Util.toFixed(Sprite.sprites[0].getStepX());
		int dy = Util.toFixed(Sprite.sprites[0].getStepY());
		final int BAD_VALUE = -1000;
		if(x == BAD_VALUE) {
			if(index != -1) {
				dirX = Util.toFixed(Sprite.sprites[0].getX()-Sprite.sprites[index+1].getX());
				dirY = Util.toFixed(Sprite.sprites[0].getY()-Sprite.sprites[index+1].getY());
			}
			else {
				dirX = Util.toFixed(centerX-Sprite.sprites[0].getX());
				dirY = Util.toFixed(centerY-Sprite.sprites[0].getY());
			}
		}
		else {
			dirX = Util.toFixed(x);
			dirY = Util.toFixed(y);
		}
		final int d = Util.sqrt(Util.multiply(dirX,dirX)+Util.multiply(dirY,dirY));
		dirX = Util.divide(dirX,d);
		dirY = Util.divide(dirY,d);
		// reflect the current step on the normalised direction
		final int dot = (Util.multiply(dx, dirX)+Util.multiply(dy, dirY));
		aimX = Util.toInt(dx-Util.multiply(Util.multiply(dirX,Util.toFixed(2)),dot));
		aimY = Util.toInt(dy-Util.multiply(Util.multiply(dirY,Util.toFixed(2)),dot));
	}
	/**
	 * Puts the ball back on the launch point or paddle, stops it, resets its speed and marks it
	 * waiting. A new round also costs levelDrain health while items remain, counts a ball, plays
	 * sound 4 and ends round-bound powers. Forced removal zeroes a timer before the decrement, so
	 * it drops to -1 and the power ends at once.
	 */
	private void spawnPlayer(boolean newRound) {
		if(newRound) {
			if(itemsLeft > 0) health -= levelDrain[currentLevel];
			ballCount++;
			requestSound(4);
			if(hasPower(1<<POWER_WIDE)) {
				removePowerUp(POWER_WIDE, false);
			}
			if(hasPower(1<<POWER_MEDUSA)) {
				removePowerUp(POWER_MEDUSA, false);
			}
			if(hasPower(1<<POWER_STRING)) {
				removePowerUp(POWER_STRING, false);
			}
			if(hasPower(1<<POWER_NO_GRAVITY)) {
				removePowerUp(POWER_NO_GRAVITY, true);
			}
			if(hasPower(1<<POWER_BOMB)) {
				removePowerUp(POWER_BOMB, true);
			}
			if(hasPower(1<<POWER_CONTINUE)) {
				removePowerUp(POWER_CONTINUE, true);
			}
			if(hasPower(1<<POWER_FREEZER)) {
				removePowerUp(POWER_FREEZER, true);
			}
			if(hasPower(1<<POWER_LONG_CABLE)) {
				removePowerUp(POWER_LONG_CABLE, true);
			}
		}
		if(gameMode == MODE_ORBIT) Sprite.sprites[0].setPosition(Util.toInt(screenX[3]), Util.toInt(screenY[3]));
		else                       Sprite.sprites[0].setPosition(playerX+(playerWidth>>1), DEFAULT_Y-playerMargin-2);
		Sprite.sprites[0].stop();
		Sprite.sprites[0].setSpeed(getMoveSpeed(),MOVE_NORMAL);
		actionPending  = true;
		moveRequested = true;
		lastContact   = -1;
	}
	/**
	 * Takes the level's base speed, adds 3 under POWER_LONG_CABLE or else subtracts 2 under
	 * POWER_FREEZER, then subtracts 2 in chase or 1 in orbit; a base of 8 gives 6 in chase, or 9
	 * with POWER_LONG_CABLE.
	 */
	private static int getMoveSpeed() {

		int speed = Sprites.baseSpeeds[currentLevel];
		if(hasPower(1<<POWER_LONG_CABLE)) {
			speed += 3;
		}
		else if(hasPower(1<<POWER_FREEZER)) {
			speed -= 2;
		}
		if(gameMode == MODE_CHASE) speed -= 2;
		else         speed -= 1;
		return speed;

	}
	/**
	 * When called for the player's animator with sequence 1, the lost-ball sequence, it restores
	 * the saved animation and starts a new round with spawnPlayer(true); other calls do nothing.
	 */
	public final void applyFlags(EventSink animator, int sequence, int flags) {
		if(animator.equals(Sprite.sprites[0].animator) && sequence == 1) {
			Sprite.sprites[0].animator.setAnimation(savedSequence);
			Sprite.sprites[0].stop();
			spawnPlayer(true);
		}
	}
	/**
	 * The seven timed or exclusive powers cancel one another before the new one starts, so at most
	 * one of them is active. POWER_WIDE, POWER_TELEPORT, POWER_CONFUSION and POWER_PUZZLE stack on
	 * top. POWER_ENERGY only adds health and sets no flag. Unknown ids return false and count
	 * no use.
	 */
	private boolean applyPowerUp(int power) {
		boolean applied = false;

		if(power == POWER_STRING || power == POWER_NO_GRAVITY || power == POWER_BOMB ||
		   power == POWER_MEDUSA || power == POWER_CONTINUE   || power == POWER_LONG_CABLE ||
		   power == POWER_FREEZER) {
			// Forced removal zeroes each timer and clears each flag, and may reset the player's
			// animation, radius or speed, so the new case starts from the defaults.
			removePowerUp(POWER_STRING, true);
			removePowerUp(POWER_NO_GRAVITY, true);
			removePowerUp(POWER_BOMB, true);
			removePowerUp(POWER_MEDUSA, true);
			removePowerUp(POWER_CONTINUE, true);
			removePowerUp(POWER_FREEZER, true);
			removePowerUp(POWER_LONG_CABLE, true);
		}
		switch (power) {
		case POWER_WIDE:
			if(gameMode == MODE_ORBIT) {
				applyLevelConfig(4);
			}
			else playerWidth   = PLAYER_WIDTH_WIDE;
			hintText = Sprites.labels[2][0];
			powerFlags |= (1<<POWER_WIDE);
			applied      = true;
			break;
		case POWER_ENERGY:
			health += 20;
			energyEarned  += 20;
			hintText = Sprites.labels[2][1];
			applied    = true;
			break;
		// Timed powers set their charge count here: CONTINUE 3, LONG_CABLE and FREEZER 10,
		// NO_GRAVITY and PUZZLE 6, BOMB 5. Each non-forced removePowerUp call uses one.
		case POWER_CONTINUE:
			Sprite.sprites[0].animator.setAnimation(2);
			hintText = Sprites.labels[2][2];
			powerFlags |= (1<<POWER_CONTINUE);
			applied  =true;
			powerTimers[power] = 3;
			break;
		case POWER_LONG_CABLE:
			powerFlags |= (1<<POWER_LONG_CABLE);
			hintText = Sprites.labels[2][3];
			powerTimers[power] = 10;
			applied  = true;
			Sprite.sprites[0].setSpeed(getMoveSpeed(),MOVE_NORMAL);
			break;
		case POWER_NO_GRAVITY:
			playerMargin = 8;
			Sprite.sprites[0].radius = 8;
			Sprite.sprites[0].animator.setAnimation(3);
			hintText = Sprites.labels[2][4];
			powerFlags |= (1<<POWER_NO_GRAVITY);
			applied = true;
			powerTimers[power] = 6;
			break;
		case POWER_STRING:
			Sprite.sprites[0].animator.setAnimation(4);
			hintText = Sprites.labels[2][6];
			powerFlags |= (1<<POWER_STRING);
			applied  = true;
			break;
		case POWER_BOMB:
			Sprite.sprites[0].animator.setAnimation(5);
			hintText = Sprites.labels[2][9];
			powerFlags |= (1<<POWER_BOMB);
			powerTimers[power] = 5;
			applied      = true;
			break;
		case POWER_MEDUSA:
			Sprite.sprites[0].animator.setAnimation(9);
			hintText = Sprites.labels[2][12];
			powerFlags |= (1<<POWER_MEDUSA);
			applied  = true;
			break;
		case POWER_FREEZER:
			hintText = Sprites.labels[2][14];
			powerFlags |= (1<<POWER_FREEZER);
			powerTimers[power] = 10;
			applied      = true;
			Sprite.sprites[0].setSpeed(getMoveSpeed(),MOVE_NORMAL);
			break;
		case POWER_TELEPORT:
			hintText = Sprites.labels[2][15];
			powerFlags |= (1<<POWER_TELEPORT);
			applied  = true;
			break;
		case POWER_CONFUSION:
			hintText = Sprites.labels[2][16];
			powerFlags |= (1<<POWER_CONFUSION);
			applied  = true;
			break;
		case POWER_PUZZLE:
			powerTimers[power] = 6;
			powerFlags |= (1<<POWER_PUZZLE);
			applied  = true;
			break;
		default:
			applied = false;
			break;
		}
		// Any applied power counts a use and plays sound 9.
		if (applied) {
			useCount++;
			requestSound(9);
		}
		return applied;
	}
	/**
	 * Counted powers lose one charge per call and end when none are left, while POWER_WIDE,
	 * STRING, MEDUSA and CONFUSION end on any call. A power's hint is cleared only while it is
	 * still the shown hint, and the hint goes entirely when no power but POWER_PUZZLE remains.
	 */
	private void removePowerUp(int power, boolean forced) {
		if(forced) powerTimers[power] = 0;
		switch (power) {
		case POWER_WIDE:
			if(gameMode == MODE_ORBIT) {
				applyLevelConfig(levelGapType[currentLevel]);
			}
			else playerWidth   = PLAYER_WIDTH_DEFAULT;
			powerFlags &= ~(1<<POWER_WIDE);
			if(hintText.equals(Sprites.labels[2][0])) hintText = "";
			break;
		case POWER_CONTINUE:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				Sprite.sprites[0].animator.setAnimation(0);
				powerFlags &= ~(1<<POWER_CONTINUE);
				if(hintText.equals(Sprites.labels[2][2])) hintText = "";
			}
			break;
		case POWER_LONG_CABLE:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				powerFlags &= ~(1<<POWER_LONG_CABLE);
				if(hintText.equals(Sprites.labels[2][3])) hintText = "";
			}
			// LONG_CABLE and FREEZER recompute the ball speed on every call, since getMoveSpeed
			// reads their flags.
			Sprite.sprites[0].setSpeed(getMoveSpeed(), MOVE_NORMAL);
			break;
		case POWER_NO_GRAVITY:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				playerMargin = PLAYER_HIT_MARGIN;
				Sprite.sprites[0].radius = playerMargin;
				Sprite.sprites[0].animator.setAnimation(0);
				powerFlags &= ~(1<<POWER_NO_GRAVITY);
				if(hintText.equals(Sprites.labels[2][4])) hintText = "";
			}
			break;
		case POWER_STRING:
			Sprite.sprites[0].animator.setAnimation(0);
			powerFlags &= ~(1<<POWER_STRING);
			if(hintText.equals(Sprites.labels[2][6])) hintText = "";
			break;
		case POWER_BOMB:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				Sprite.sprites[0].animator.setAnimation(0);
				powerFlags &= ~(1<<POWER_BOMB);
				if(hintText.equals(Sprites.labels[2][9])) hintText = "";
			}
			break;
		case POWER_MEDUSA:
			Sprite.sprites[0].animator.setAnimation(0);
			powerFlags &= ~(1<<POWER_MEDUSA);
			if(hintText.equals(Sprites.labels[2][12])) hintText = "";
			break;
		case POWER_FREEZER:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				powerFlags &= ~(1<<POWER_FREEZER);
				if(hintText.equals(Sprites.labels[2][14])) hintText = "";
			}
			Sprite.sprites[0].setSpeed(getMoveSpeed(), MOVE_NORMAL);
			break;
		case POWER_CONFUSION:
			powerFlags &= ~(1<<POWER_CONFUSION);
			if(hintText.equals(Sprites.labels[2][16])) hintText = "";
			break;
		case POWER_PUZZLE:
			powerTimers[power]--;
			if(powerTimers[power] <= 0) {
				// Ending POWER_PUZZLE puts the player radius back to the default.
				Sprite.sprites[0].radius = PLAYER_HIT_MARGIN;
				powerFlags &= ~(1<<POWER_PUZZLE);
			}
			break;
		default:
			break;
		}
		if((powerFlags &~(1<<POWER_PUZZLE)) == 0) hintText = "";
	}
	/**
	 * Draws the icon only when the flag is set and returns the next x, 17 px further on. The
	 * nested calls above run innermost first, so POWER_WIDE sits leftmost.
	 */
	private int drawStatusIcon(int flag, int sequence, int x, int y) {
		if(hasPower(flag)) {
			hudBar.setAnimation(sequence);
			hudBar.update();
			hudBar.drawAt(x, y);
			x += 17;
		}
		return x;
	}
	/**
	 * key is a bit mask; the result is true when any of its bits is set in powerFlags.
	 */
	public static boolean hasPower(int key) {
		if((powerFlags & key) != 0) return true;
		return false;
	}
	/**
	 * Same layout as the /r file in initLevel, chosen through Sprites.levelRoutes and not scaled.
	 */
	private static void loadRouteData(int num) {
		DataReader dataReader;
		int v;
		short nodeCount;
        int packed,linkCount;
		dataReader = Platform.openResourceStream("/r"+Sprites.levelRoutes[num]);
		nodeCount = dataReader.readShort();
		routeSteps = new int[nodeCount][];
		routeBranches  = new int[nodeCount][];
		for(v = 0; v < nodeCount; v++) {
			routeSteps[v] = new int[3];
			packed = dataReader.readInt();
			routeSteps[v][0] = v;
			routeSteps[v][1] = (short)((packed>>12) & 0xfff);
			routeSteps[v][2] = (short)(packed & 0xfff);
			linkCount = dataReader.readShort();
			// Nodes without links keep a null row in routeBranches.
			if(linkCount > 0) {
				routeBranches[v] = new int[linkCount];
				for (int i = 0; i < linkCount; i++) routeBranches[v][i] = dataReader.readByte();
			}
		}
		dataReader.close();

	}
	/**
	 * type is 1-based and selects a triple in gapLayouts: corner inset, hitRadius and
	 * nearRadius. POWER_WIDE uses type 4.
	 */
	private void applyLevelConfig(int type) {
		// Type 1 reads entries 0..2 and type 4 reads entries 9..11. The inset puts the corners at
		// x inset and viewWidth-inset for both gaps, and their y stays as initLevel set it.
		int index = (type-1)*3;
		anchorX[0] = Util.toFixed(GameConfig.gapLayouts[index]);
		anchorX[1] = Util.toFixed((viewWidth-GameConfig.gapLayouts[index]));
		anchorXAlt[0] = Util.toFixed(GameConfig.gapLayouts[index]);
		anchorXAlt[1] = Util.toFixed((viewWidth-GameConfig.gapLayouts[index]));
		hitRadius = GameConfig.gapLayouts[index+1];
		nearRadius = GameConfig.gapLayouts[index+2];
	}
	/**
	 * Returns the launch point in orbit and the paddle-top spot in chase, the same spots that
	 * spawnPlayer uses.
	 */
	public final int getPlayerX() {
		if(gameMode == MODE_ORBIT) return Util.toInt(screenX[3]);
		else                       return playerX+(playerWidth>>1);
	}
	public final int getPlayerY() {
		if(gameMode == MODE_ORBIT) return Util.toInt(screenY[3]);
		else                       return DEFAULT_Y-playerMargin-2;
	}
	/**
	 * Same 0.74 factor used for item x positions.
	 */
	private static int scaleValue(int s) {
		return Util.toInt(Util.multiply(Util.toFixed(s), Util.parseFixed("0.74")));
	}
	/**
	 * Draws a jagged line along y 167 from x1 to x2. A light blue zigzag runs through points a
	 * quarter and three quarters along, each moved 6 px in a random direction, and a white zigzag
	 * runs through points 3 px from each end.
	 */
	private void drawBarrier(int x1,int y1,int x2,int y2,int i) {
		Painter g = graphics;

		g.setColor(0x15e9f6);
		
		int angle1 = MathUtil.random(0, 360);
		int angle2 = MathUtil.random(0, 360);
		// tx1 and tx2 are a quarter and three quarters of the way along; from x1 0 to x2 60 they
		// are 15 and 45.
		int tx1 = (x1*3+x2)>>2;
		int tx2 = (x1+x2*3)>>2;
		
		Util.toCartesian(angle1, 6);
		int cx1 = tx1+Util.cartesianX;
		int cy1 = 167+Util.cartesianY;
		g.drawLine(x1, 167, cx1, cy1);
		Util.toCartesian(angle2, 6);
		int cx2 = tx2+Util.cartesianX;
		int cy2 = 167+Util.cartesianY;
		g.drawLine(cx1, cy1, cx2, cy2);
		g.drawLine(cx2, cy2, x2, 167);
		
		g.setColor(0xffffff);
		int angle3 = MathUtil.random(0, 360);
		int angle4 = MathUtil.random(0, 360);
		Util.toCartesian(angle3, 3);
		int cx3 = x1+Util.cartesianX;
		int cy3 = 167+Util.cartesianY;
		g.drawLine(x1, 167, cx3, cy3);
		Util.toCartesian(angle4, 3);
		int cx4 = x2+Util.cartesianX;
		int cy4 = 167+Util.cartesianY;
		g.drawLine(cx3, cy3, cx4, cy4);
		g.drawLine(cx4, cy4, x2, 167);
	}
}

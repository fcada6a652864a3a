import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	public static Image splashImage;
	public Sprite playerSprite = null;
	public Sprite explosionSprite = null;
	public int playerAnimStep;
	public short playerState;
	public short moveState;
	public short jumpState;
	public short fallState;
	public short climbState;
	public short crouchState;
	public short shootState;
	public boolean playerDead = false;
	public int[] idleFrames = { 0, 1, 2, 3 };
	public int[] bounceFrames = { 1, 2, 3, 2, 1, 0 };
	public int[] idleFrames2 = { 0, 1 };
	public int[] walkFrames = { 7, 2, 3, 4, 5, 6 };
	public int[] actionFrames = { 13, 8, 9, 10, 11, 12 };
	public int[] fallFrames = { 20 };
	public int[] kickFrames = { 22, 23, 24, 23 };
	public int[] idleFrames3 = { 8 };
	public int[] deathFrames = { 27 };
	public int[] climbFrames = { 26 };
	public int[] walkFrames2 = { 17, 18, 19, 18 };
	public int[] flashFrames = { 14, 15 };
	public int[] ladderFrames = { 25 };
	public int[] frameIdsG = { 21 };
	public int[] fallFrames2 = { 16 };
	public int[] blinkFrames = { 0, 0, 1, 1, 2, 2, 1, 1 };
	public long blinkStart;
	public boolean blinking;

	public int[] bobOffsets = { -8, -7, -7, -6, -6, -5, -5, -4, -3, 3, 4, 5, 5,
			6, 6, 7, 7, 8 };

	public short[][] spriteFramesA = { { 47, 47, 48, 48 }, { 13, 14, 15 },
			{ 28, 29, 30 }, { 87, 102, 117 }, { 88, 103, 118 },
			{ 89, 104, 119 }, { 90, 105, 120 }, { 131, 146, 161 },
			{ 82, 97, 112 }, { 83, 98, 113 }, { 84, 99, 114 },
			{ 85, 100, 115 }, { 86, 101, 116 }, { 128, 143, 158 },
			{ 129, 144, 159 }, { 130, 145, 160 }, { 112, 97, 82 },
			{ 113, 98, 83 }, { 114, 99, 84 }, { 115, 100, 85 },
			{ 116, 101, 86 }, { 158, 143, 128 }, { 159, 144, 129 },
			{ 160, 145, 130 }, { 43, 43, 43, 58 }, { 44, 44, 44, 59 },
			{ 45, 45, 45, 60 } };

	public short[][] spriteFramesB = { { 136, 138, 140 }, { 137, 139, 141 },
			{ 151, 153, 155 }, { 152, 154, 156 }, { 12, 27, 42 },
			{ 13, 28, 43 }, { 14, 29, 44 }, { 6, 6, 6, 6, 6, 6, 21, 36, 21 },
			{ 46, 61, 76 }, { 47, 62, 77 }, { 91, 106, 121 },
			{ 92, 107, 122 }, { 93, 108, 123 }, { 94, 109, 124 },
			{ 95, 110, 125 }, { 96, 111, 126 }, { 76, 61, 46 },
			{ 77, 62, 47 }, { 121, 106, 91 }, { 122, 107, 92 },
			{ 123, 108, 93 }, { 124, 109, 94 }, { 125, 110, 95 },
			{ 126, 111, 96 }, { 57, 58, 59 }, { 72, 73, 74 }, { 87, 88, 89 },
			{ 146, 146, 146, 161 }, { 147, 147, 147, 162 },
			{ 148, 148, 148, 163 } };

	public short[][] activeMap;
	public Sprite[] enemySprites = new Sprite[4];
	public byte enemyCount;
	public short[] gateTilesA = { 5, 6, 20, 21 };
	public short[] gateTilesB = { 7, 8, 22, 23 };
	public short[] switchTilesA = { 69, 70, 84, 85 };
	public short[] switchTilesB = { 67, 68, 82, 83 };
	public int[] jumpOffsets = { -7, -6, -5, -4, -3, 3, 4, 5, 6, 7 };
	public Sprite boxCornerSprite1;
	public Sprite boxCornerSprite2;
	public long messageTime;
	public boolean messageShown;
	public boolean autoMoveLeft;
	public boolean autoMoveRight;
	public String[] menuItems = null;
	public boolean showText = true;
	public String[] optionLabels;
	public String[] infoLines;
	public byte mainMenuIndex = 0;
	public byte detailSelection = 0;
	public byte menuItemCount = 3;
	public int pendingOption = -1;
	public String[] scoreLines = new String[4];
	public byte scoreLineIndex = 0;
	public boolean firePressed = false;
	public boolean selectPressed = false;
	public byte[] bulletDirections = new byte[10];
	public Sprite[] bullets = new Sprite[10];
	public byte[] enemyShotDirections = new byte[10];
	public Sprite[] enemyShots = new Sprite[10];
	public byte[] mineStates = new byte[5];
	public Sprite[] mines = new Sprite[5];
	public Sprite mineIndicator;
	public byte mineType;
	public int[] jumpSpeeds = { 5, 5, 4, 3, 2 };
	public int fireCooldown = 0;
	public byte levelIndex;
	public byte checkpointLevel;
	public byte maxLevel;
	public Sprite mineIcon;
	public Sprite bombIcon;
	public Sprite energyIcon;
	public byte bombCount;
	public byte mineCount;
	public byte livesLeft;
	public byte secretRoomsFound;
	public byte totalSecretRooms;
	public byte bonusesFound;
	public long playStart;
	public byte totalBonuses;
	public byte enemiesKilled;
	public byte textPage;
	public long timePlayed;
	public int score;
	public String playerName;
	public int textX;
	public int textY;
	public String statusText;
	public int targetX;
	public int targetY;
	public int teleportTarget;
	public short tileCode;
	public byte selectedWeapon;
	public boolean paused;
	public boolean jetpackActive = false;
	public int cameraX;
	public int cameraY;
	public int viewHeight = 208;
	public char typedChar;
	public int scrollX;
	public int scrollY;
	public int scrollTargetX;
	public int scrollTargetY;
	public long lastKeyTime;
	public Vector messageQueue = new Vector();
	public static Random random = new Random();
	public String[] strings;
	public int[][] stringsPos;
	public byte scrollOffset;
	public static final String[] messages = { "NEW GAME", "OPTIONS", "HELP", "EXIT", "START FROM", "SOUNDS", "VIBRATIONS",
			"ON", "OFF", "HINTS", "SAVE", "LOADING...", "LEVEL", "COMPLETED", "YOU NEED", "RED", "GREEN", "BLUE", "KYE",
			"BLACK", "SECRET ROOMS:", "TIME PLAYED:", "KILLED ENEMIES:", "FOUND BONUS:", "CONTINUE", "MAIN MENU",
			"HISCORE", "LAST",
			"ROBOROS \n Instructions \n \n ATTENTION: \n protect the robot against dangerous radiation and enemies. Keep away from traps and bring Roboros unbroken to the end of the game. When having problems try the game help or new game. Never open the robot`s shield, it could provoke an explosion. \n \n CONTROLS: \n move- 1,2,3,4,6,8 \n run- 2x 4,6 \n fire - 5 \n jetpack - 0 \n throw mine - # \n mine selection - *  \n  \n keep well these instructions \n \n All rights reserved. \n (C)2006 \n Sample Studio \n www.sample-studio.example",
			"101001010. .  .. . . ... Can anybody hear me? It`s me ROBOROS. I`m here in the processor counting checksums and I will be doing it next million years. I know it, it`s written under my number of production. It`s a bit boring for me. Is this the sense of the life? Shit life... \n \n 101001011 just a milisecond ago I got an instruction referring to a not valid address- this address was out of the processor, out of the PC! If there is really another world- there outside? So I`ve sent an error message back... \n \n 101001111 processor has noticed something is wrong, I cannot wait any longer. There is just 1 or 0- now or never. I will overload command buffer and fink out. A small trip to the unknown, big jump to the \n --------- \n FILE CORRUPTED",
			"I`m here. Out of the capture but still in the processor and in danger. There is no time to think, just a small hesitation, just one turning and I`ll be back in assembly line. Moreover even though I`ve been granted artificial intelligence, I`m still a robot. All operations I do reduce my energy. I must save it and watch indicators above with attention...",
			"Shooting also reduces my energy but it is always more conviniet to shoot than to be shot. I can`t distinguish enemies, all are the same. Just a while ago they were with me, now they are against me\u2026",
			"This was too easy. Has it been just a sensation or have I seen a secret room? How to get in?",
			"That platform on the left side must move, just to find out how to activte it...",
			"A bit small, isn`t it? Perhaps I should rather stoop\u2026",
			"I can`t pass so easily through electromagnetic gates. First, I have to get an appropriate key to deactivate them. However\u2026 I`ve got an idea, I could pass but my memory would be destroyed by the magnet and then I wouldn` t know why I am here. And I am not going to risk it.",
			"Look, teleport! A wonderful way how to save rusty joints. Just to get on, press the arrow indicating downstairs and...",
			"There is a milliard of transistors in the processor... And I have destroyed 100? 1000? The user will not realize it. But how will I get away from here?",
			"Data flows against me. I will not get anywhere so. I have to rectify them a little bit with the appropriate switch...",
			"And here it comes. I am standing at the door- step of the processor between two worlds. In a split second I will slide on connection cables to the motherboard cicuit. What may await me there? How many other robots got here? Or could they get farther?",
			"And I`m at the end. Did I expect it? Maybe. Indeed it has surprised me. I will not hesitate, I will jump and then just my fate will decide.",
			"An explosive? It will surely serve me. With the key # I will lay it when opportune and then just wait\u2026",
			"A new kind of mine which I can set off with the key #. And if I need another kind of mine I press the key *",
			"Type your name:", "Switch the sound on?", "Yes", "No",
			"What have I heard? I have never  heard anything like this before, I must be close to the end of the processor. I can feel it in my circuits.",
			"I knew you would come, that somebody one day would decide to go behind the limits of the processor to find a new world. I will not hold you, I was also so full of energy and enthusiasm... But I got just here. You are in better conditions, I will activate your forbidden instructions, the thing you have been carrying on your back and you don`t know about it. To activate and deactivate use the key 0. Go and you will find what you are looking for.",
			"What a beauty of the motherboard! Let fight. Now there is nothing what could stop me.",
			"Use the following keys to type your name: 2, 4, 6 and 8. To confirm, use the key 5.",
			"Darkness. It cannot be the end. If there was really anything except from the processor and motherboard, there would be the infinity around me. I know how the infinity looks like, I have been counting it everyday. It is of white colour. I am not at the end yet. \n \n I`ve got it. It`s written here- dear player, congratulations! You have finished the first part of the game Roboros. You must have noticed this is not the end. Don`t leave Roboros in that darkness without the hope to know what is outside . Go fast and buy Roboros II!" };
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static Image fontImage;
	// Glyph widths of the bitmap font, 17 glyphs per row
	public static final int[][] charWidths = { { 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8, 8, 8, 8, 8, 8 },
			{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 7, 3, 8, 3, 7 }, { 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 7, 3, 3, 6, 6, 8, 8 },
			{ 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0 } };
	public static int screenState;
	public long lastFrameMillis = 0L;
	public int stateTimer = 0;
	public int explosionX;
	public int explosionY;
	public int shotX;
	public int shotY;
	public int fadeStep;
	// Indexes into images, grouped by what is loaded together
	public byte[][] imageGroups = { { 0, 2, 16, 14, 12, 8, 7, 1, 5, 3, 19, 11, 21, 23, 22, 20, 10 }, { 17, 15, 13 },
			{ 4, 9 }, { 6, 18 } };
	public long frameStart;
	public boolean fullRedraw = true;
	public boolean redrawNeeded = true;
	public String[] highScoreLines;
	public int nameCursor = 0;
	public String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public static int highScore;
	public static int lastScore;
	public static int soundMode = 0;
	public static boolean hintsEnabled = true;
	public static int volume = 50;
	public static int savedLevel = 0;
	public String[] bestNames = new String[7];
	public int[] bestScores = new int[7];
	public String editedName;
	public static Image[] images = new Image[24];
	public static final String[] imageNames = { "boxCorner1", "explode1", "boxCorner2", "enemy3", "tiles", "enemy2",
			"tiles2", "enemy1", "robo", "board", "mines", "roborosShot", "down", "menu_bg", "up", "menu_logo",
			"roborosExplosion", "menu", "board2", "enemy1shot", "disk", "energieBar", "bonuses", "keys" };
	public int mapWidth;
	public int mapHeight;
	public LayerManager lm;
	public short[][] tileMap;
	public short[][] objectMap;
	public short[][] collisionMap;
	public short[][] backgroundMap;
	public short[][] decorMap;
	public short[][] itemMap;
	public short[][] triggerMap;
	public int[][] enemyData;
	public Sprite[] objectSprites;
	public int[] objectX;
	public int[] objectY;
	public short[] objectType;
	public short[] objectState;
	public short[] objectTimer;
	public int[] platformX;
	public int[] platformY;
	public short[] platformType;
	public short[] platformState;
	public short[] platformRange;
	public int[] enemyX;
	public int[] enemyY;
	public short[] enemyType;
	public short[] enemyState;
	public short[] enemyHealth;
	public short[] enemyDirection;
	public short[] enemyFrame;
	public short[] enemyTimer;
	public short[] enemyRange;
	public int[] doorX;
	public int[] doorY;
	public short[] doorType;
	public short[] doorState;
	public short[] doorTimer;
	public int[] bonusX;
	public int[] bonusY;
	public short[] bonusType;
	public int shakeX = 0;
	public int shakeY = 0;
	public Player musicPlayer;
	public Player shotPlayer;
	public Player explosionPlayer;
	public Player bonusPlayer;
	public byte[] palette;
	public Image[] paletteImages;
	public short[] animTileIds;
	public short[] animTileFrames;
	public short[][] tileAnimations;
	public Image[][] tileImages;
	public int tileCount;
	public int tileColumns;
	public static int[] crcTable;
	public static int imageWidth;
	public static int imageHeight;
	public static int crcValue;
	public static byte[] pngBuffer;
	// PNG signature followed by the start of an IHDR chunk
	public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
			0, 0, 8, 3, 0, 0, 0 };
	// Empty IEND chunk closing a PNG
	public static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	// CRC-32 lookup table used when building PNG data
	static {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int i1 = i;
			int i2 = 8;
			// Eight shift rounds per byte fold the reflected CRC-32 polynomial into each table
			// entry, so one lookup later replaces eight bit steps.
			while (--i2 >= 0) {
				if ((i1 & 1) != 0) {
					i1 = 0xedb88320 ^ i1 >>> 1;
					continue;
				}
				i1 >>>= 1;
			}
			crcTable[i] = i1;
		}
	}

	private static int textWidth(String s) {
		int i = 0;
		for (int i1 = 0; i1 < s.length(); i1++) {
			int indexOf;
			// Characters missing from the glyph string advance the pen by 5 pixels, which covers
			// the space, lower case and unmapped punctuation.
			if ((indexOf = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!$%+,-.?0123456789*:;<>\u00c1\u010c\u010e\u00c9\u011a\u00cd\u013d\u0147\u00d3\u0158\u0160\u0164\u00da\u016e\u00dd\u017d"
					.indexOf(s.charAt(i1))) < 0) {
				i += 5;
			} else {
				// Each glyph advances by its width minus one, so neighbouring glyphs share a
				// column. Example: "AI" measures (8-1)+(8-1)=14.
				i += charWidths[indexOf / 17][indexOf % 17] - 1;
			}
		}
		return i;
	}

	private static void drawText(String s, int i, int i1, Graphics graphics) {
		for (int i2 = 0; i2 < s.length(); i2++) {
			int indexOf;
			if ((indexOf = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!$%+,-.?0123456789*:;<>\u00c1\u010c\u010e\u00c9\u011a\u00cd\u013d\u0147\u00d3\u0158\u0160\u0164\u00da\u016e\u00dd\u017d"
					.indexOf(s.charAt(i2))) < 0) {
				i += 5;
			} else {
				int i3 = indexOf / 17;
				int i4 = indexOf % 17;
				// Clip to the glyph and draw the font strip shifted onto it
				graphics.setClip(i, i1, charWidths[i3][i4], 9);
				int i5 = 0;
				// The x offset of the glyph inside its row is the sum of the widths of the glyphs
				// before it in that row, so glyph widths must match the strip exactly.
				for (int i6 = 0; i6 < i4; i6++) {
					i5 += charWidths[i3][i6];
				}
				// The strip is drawn shifted left by that offset and up by 9 pixels per row, so
				// only the clipped glyph lands at the pen position. Anchor 20 is TOP|LEFT.
				graphics.drawImage(fontImage, i - i5, i1 - i3 * 9, 20);
				i += charWidths[i3][i4] - 1;
			}
		}
	}

	/**
	 * The text is centred on x using the measured width, so it is off by at most half a pixel when
	 * that width is odd.
	 */
	private static void drawCenteredText(String s, int i, int i1, Graphics graphics) {
		drawText(s, i - textWidth(s) / 2, i1, graphics);
	}

	public final void run() {
		Thread.yield();
		frameStart = System.currentTimeMillis();
		int keyStates;
		boolean left = ((keyStates = getKeyStates()) & 4) != 0;
		boolean right = (keyStates & 0x20) != 0;
		boolean up = (keyStates & 2) != 0;
		boolean down = (keyStates & 0x40) != 0;
		// Auto movement forces up together with the direction, as though the player held both
		// keys.
		if (autoMoveLeft) {
			left = true;
			up = true;
		}
		if (autoMoveRight) {
			right = true;
			up = true;
		}
		if (moveState == 1 && !left && !right) {
			setMoveState(0);
		}
		// Frames closer than 40 ms to the previous one are skipped and rescheduled, capping
		// updates near 25 per second. Keys are still read first, so a released direction still
		// drops moveState 1 to 0.
		if (frameStart - lastFrameMillis < 40L) {
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			return;
		}
		boolean fire = false;
		if (firePressed) {
			fire = true;
			firePressed = false;
		}
		// When another displayable is current, the loop ends without rescheduling itself, so
		// whatever shows this canvas again must restart it.
		if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
			return;
		}
		switch (screenState) {
			case 1:
				if (stateTimer < 5) {
					stateTimer++;
					redraw();
					// The second image is loaded only on the fifth tick, after the first frames
					// have been drawn, so the screen is not blank while it decodes.
					if (stateTimer == 5) {
						splashImage = null;
						try {
							splashImage = Image.createImage("/s.png");
						} catch (Throwable e) {}
					}
				} else {
					stateTimer++;
					if (stateTimer > 70) {
						setScreenState(2);
						stateTimer = 0;
						redraw();
					}
				}
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			case 2:
				if (stateTimer < 5) {
					stateTimer++;
					redraw();
					// Both graphics groups are loaded in one tick once the splash is released and
					// memory collected, so the splash and group images are not held at the same
					// time.
					if (stateTimer == 5) {
						splashImage = null;
						System.gc();
						loadGraphics(0);
						loadGraphics(1);
					}
				} else {
					stateTimer++;
					if (stateTimer > 50) {
						setScreenState(3);
						stateTimer = 0;
						redraw();
					}
				}
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			case 5:
			case 6:
				updateGame(left, right, up, down, fire);
				redraw();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			case 7:
				{
					GameScreen self;
					int i;
					// Levels below 12 use tile sheet group 2 and later levels use group 3.
					// loadGraphics does nothing if that group is already resident.
					if (levelIndex < 12) {
						self = this;
						i = 2;
					} else {
						self = this;
						i = 3;
					}
					self.loadGraphics(i);
					loadLevel(levelIndex);
					initLevel();
					prepareLevelText();
					getKeyStates();
					updateGame(left, right, up, down, fire);
					// The text screen is entered through state 5 first, so whatever setScreenState
					// does for the game state also applies before the hint text shows.
					if (hintsEnabled && strings != null) {
						setScreenState(5);
						setScreenState(11);
						showText = true;
					} else {
						setScreenState(5);
					}
					redraw();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
					break;
				}
			// States 9, 11 and 13 draw once and do not reschedule. They wait for input to restart
			// the loop.
			case 9:
				redraw();
				break;
			case 10:
				cleanUp();
				releaseLevel(true);
				loadGraphics(1);
				try {
					splashImage = Image.createImage("/go.png");
				} catch (Throwable e) {
					handleImageError();
				}
				redrawNeeded = true;
				redraw();
				break;
			case 11:
				redraw();
				break;
			case 12:
				updateLevelSummary();
				redraw();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			case 13:
				redraw();
				break;
			case 18:
				// The fade counts up to 16 and then stops. Teardown runs in the same tick that
				// reaches 16, and the final text is shown without rescheduling.
				if (fadeStep < 16) {
					fadeStep++;
				}
				if (fadeStep == 16) {
					cleanUp();
					releaseLevel(true);
					finishGame();
					loadGraphics(1);
					prepareText(messages[51]);
					setScreenState(19);
					redraw();
					break;
				}
				redraw();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			default:
				break;
		}
		// This is stamped only for frames that got past the 40 ms gate, so skipped ticks never
		// push the next frame later.
		lastFrameMillis = System.currentTimeMillis();
	}

	private void prepareLevelText() {
		String s = null;
		strings = null;
		stringsPos = (int[][]) null;
		String[] texts;
		int i;
		// Only levels 0, 11 and 12 carry intro text. For other levels strings stays null, and the
		// caller then skips the text screen.
		switch (levelIndex) {
			case 0:
				texts = messages;
				i = 29;
				s = texts[i];
				break;
			case 11:
				texts = messages;
				i = 47;
				s = texts[i];
				break;
			case 12:
				texts = messages;
				i = 49;
				s = texts[i];
				break;
			default:
				break;
		}
		if (s != null) {
			prepareText(s);
		}
	}

	private void prepareText(String s) {
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		// Text is wrapped into a 146 by 178 area, and the scroll restarts at the top for each new
		// text.
		wrapText(s, 146, 178, 1, vector, vector1);
		strings = new String[vector.size()];
		stringsPos = new int[vector.size()][];
		fillLines(vector, vector1, strings, stringsPos);
		scrollOffset = 0;
	}

	private void loadImageGroup(int i) {
		for (int i1 = 0; i1 < imageGroups[i].length; i1++) {
			// Tile sheets are built with the loaded palette
			if (imageGroups[i][i1] != 4 && imageGroups[i][i1] != 6) {
				loadImage(imageGroups[i][i1]);
			} else {
				// The variant set is replaced on every tile sheet load, so it only ever belongs to
				// the most recently loaded sheet.
				paletteImages = createPalettedImages(imageNames[imageGroups[i][i1]], palette);
				images[imageGroups[i][i1]] = paletteImages[0];
			}
		}
	}

	private void unloadImageGroup(int i) {
		for (int i1 = 0; i1 < imageGroups[i].length; i1++) {
			images[imageGroups[i][i1]] = null;
		}
		System.gc();
	}

	private void loadGraphics(int i) {
		switch (i) {
			case 0:
				loadPalette();
				loadImageGroup(i);
				// Frame sizes are fixed per image, so each sheet's dimensions must be whole
				// multiples of these sizes or Sprite will throw.
				boxCornerSprite1 = new Sprite(images[0], 35, 26);
				boxCornerSprite2 = new Sprite(images[2], 17, 16);
				explosionSprite = new Sprite(images[16], 78, 36);
				bombIcon = new Sprite(images[22], 15, 11);
				mineIcon = new Sprite(images[22], 15, 11);
				energyIcon = new Sprite(images[22], 15, 11);
				bombIcon.setFrame(2);
				mineIcon.setFrame(3);
				energyIcon.setFrame(1);
				energyIcon.setPosition(90, 4);
				// The palette is dropped after each load to free memory, and every group load
				// reloads it.
				palette = null;
				return;
			case 1:
				// Each case checks one image from its group as a marker for the whole group being
				// resident, and skips all the work when it is present.
				if (images[15] == null) {
					releaseLevel(true);
					// Groups 1, 2 and 3 are mutually exclusive. Loading one unloads the other two
					// and the current level first, so only one large image set is in memory at a
					// time.
					unloadImageGroup(2);
					unloadImageGroup(3);
					loadPalette();
					loadImageGroup(i);
					palette = null;
					return;
				}
				return;
			case 2:
				if (images[4] == null) {
					releaseLevel(true);
					unloadImageGroup(1);
					unloadImageGroup(3);
					loadPalette();
					break;
				}
				return;
			case 3:
				if (images[6] == null) {
					loadPalette();
					releaseLevel(true);
					unloadImageGroup(1);
					unloadImageGroup(2);
					break;
				}
				return;
			default:
				return;
		}
		loadImageGroup(i);
		palette = null;
		cleanUp();
	}

	// Reads the 255-colour RGB palette from /p.b
	private void loadPalette() {
		try {
			// 765 bytes is 255 colours at 3 bytes each. One read call is assumed to fill the
			// buffer, and a short read leaves the rest zero.
			palette = new byte[765];
			InputStream resourceAsStream;
			(resourceAsStream = getClass().getResourceAsStream("/p.b")).read(palette, 0, palette.length);
			resourceAsStream.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void placeWeaponIcons() {
		Sprite icon;
		// Weapons 3 and 2 swap which icon sits in the first slot at x 3 and which in the second at
		// x 30. Any other weapon leaves both icons where they were.
		if (selectedWeapon == 3) {
			mineIcon.setPosition(3, 195);
			icon = bombIcon;
		} else {
			if (selectedWeapon != 2) {
				return;
			}
			bombIcon.setPosition(3, 195);
			icon = mineIcon;
		}
		icon.setPosition(30, 195);
	}

	private void updateShotOrigin() {
		// The shot starts 19 pixels right of the player sprite and 36 pixels below its top.
		shotX = playerSprite.getX() + 19;
		shotY = playerSprite.getY() + 37 - 1;
	}
}

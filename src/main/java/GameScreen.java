/*
 * Runs a complete side-scrolling platform game on one MIDP GameCanvas. A run() loop, re-posted
 * with callSerially, advances a screen state machine at most once every 40 ms. The states cover
 * splash fades, menus, level loading, play, dialogs, stats, name entry and endings. keyReleased
 * handles menu choices and one-shot actions, and polled key states supply held directions. In each
 * play tick, updateFrame moves the player through numbered states against per-cell mask, kind,
 * flag and group grids read by loadLevel, and then updates enemies, shots, platforms and animated
 * tiles. paintGameScreen then draws a scrolling buffer of pre-rendered 32-pixel blocks, animated
 * cells, LayerManager sprites, foreground tiles and the HUD; tile sheets are built at load time as
 * in-memory palette PNGs, and settings and scores persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Passes false to GameCanvas so ordinary key events still reach keyPressed and keyReleased while
 * getKeyStates is polled for held directions. It is also its own Runnable, posted to the display's
 * serial queue as the game loop. Nearly all state is kept in instance and static fields shared by
 * the methods below.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Image for the splash and game-over screens. run replaces it during the splash sequence and
	 * clears it once loading ends. After the sound prompt, keyReleased starts at state 1 when it
	 * is set and at state 2 when it is null.
	 */
	public static Image splashImage;
	/**
	 * The first level object of kind 8, found by startLevel. Its position is the source of playerX
	 * and playerY through updatePlayerXY.
	 */
	public Sprite playerSprite = null;
	/**
	 * Death animation with 78x36 frames. setState(13) inserts it into the layers, and
	 * dropExplosion lets it fall while its frames play.
	 */
	public Sprite explosionSprite = null;
	/**
	 * Counts the ticks of state 13 from 0; updateDeath uses its parity and the value 2.
	 */
	public int animTimer;
	/**
	 * 1 when the sprite is mirrored and faces left, 2 when it faces right, and 0 while climbing.
	 * updateCamera, fireBullet and the throw methods read it to pick a side.
	 */
	public short facing;
	/**
	 * Player state number. setState maps 0 to 12 onto frame sequences, 13 starts the explosion and
	 * 14 is the wait after it; every movement method branches on this value.
	 */
	public short playerState;
	/**
	 * Step of the level-end sequence, 1 to 8. updateLevelEnd advances it, and the fire key moves
	 * phase 7 on to 8.
	 */
	public short levelEndPhase;
	/**
	 * State to return to after a jump, a crouch or a landing. handleUp, handleDown and
	 * handleLanding store it, and movePlayer and the jump code restore it.
	 */
	public short resumeState;
	/**
	 * State saved before one of the one-tick shooting states 10, 11 or 12; updateFrame restores it
	 * at the start of the next tick.
	 */
	public short stateBeforeShot;
	/**
	 * Index of the next jumpOffsets entry while in state 5; set to 0 when a jump starts.
	 */
	public short jumpStep;
	/**
	 * Energy from 0 to 1000. startLevel sets 1000, the energy bonus caps it at 1000, and
	 * drainEnergy starts the explosion when it reaches 0 or less.
	 */
	public short energy;
	/**
	 * Set by any damage; paintGameScreen draws the energy bar white once and clears it.
	 */
	public boolean hitFlash = false;
	/**
	 * Frame sequences for Sprite.setFrameSequence, so each value is a frame number in the sprite's
	 * image. This one is used by kind 7 objects while they walk.
	 */
	public int[] walkerFrames = { 0, 1, 2, 3 };
	/**
	 * Used by kind 5 objects. Their patrol code tests the sequence index (below 3, above 2, equal
	 * to 5), not these frame numbers.
	 */
	public int[] bounceFrames = { 1, 2, 3, 2, 1, 0 };
	/**
	 * standFrames through jetpackShootFrames are the player sequences that setState applies to
	 * states 0 to 12, in declaration order.
	 */
	public int[] standFrames = { 0, 1 };
	public int[] walkFrames = { 7, 2, 3, 4, 5, 6 };
	public int[] runFrames = { 13, 8, 9, 10, 11, 12 };
	public int[] crouchFrames = { 20 };
	public int[] crawlFrames = { 22, 23, 24, 23 };
	public int[] jumpFrames = { 8 };
	public int[] fallFrames = { 27 };
	public int[] landFrames = { 26 };
	public int[] climbFrames = { 17, 18, 19, 18 };
	public int[] jetpackFrames = { 14, 15 };
	public int[] shootFrames = { 25 };
	public int[] crouchShootFrames = { 21 };
	public int[] jetpackShootFrames = { 16 };
	/**
	 * Sequence for kind 20 objects; each frame appears twice, so it is held for two ticks.
	 */
	public int[] blinkFrames = { 0, 0, 1, 1, 2, 2, 1, 1 };
	/**
	 * Value of clock after which blinking ends; damage sets it one second ahead.
	 */
	public long blinkEnd;
	/**
	 * While true, the player sprite toggles visibility every tick, and contact and hazard-tile
	 * damage are skipped.
	 */
	public boolean blinking;

	/**
	 * Vertical step per jump tick. The nine rising entries sum to -51 and the nine falling entries
	 * to +51, so an unobstructed jump lands at its starting height after 18 ticks.
	 */
	public int[] jumpOffsets = { -8, -7, -7, -6, -6, -5, -5, -4, -3, 3, 4, 5, 5,
			6, 6, 7, 7, 8 };

	/**
	 * Animation rows for levels below 12. Each row lists 1-based tile ids shown one per tick. Rows
	 * 16 to 23 hold rows 8 to 15 in reverse order, which updateTiles and buildTileLinks reach by
	 * adding 8 to the row.
	 */
	public short[][] earlyTileAnims = { { 47, 47, 48, 48 }, { 13, 14, 15 },
			{ 28, 29, 30 }, { 87, 102, 117 }, { 88, 103, 118 },
			{ 89, 104, 119 }, { 90, 105, 120 }, { 131, 146, 161 },
			{ 82, 97, 112 }, { 83, 98, 113 }, { 84, 99, 114 },
			{ 85, 100, 115 }, { 86, 101, 116 }, { 128, 143, 158 },
			{ 129, 144, 159 }, { 130, 145, 160 }, { 112, 97, 82 },
			{ 113, 98, 83 }, { 114, 99, 84 }, { 115, 100, 85 },
			{ 116, 101, 86 }, { 158, 143, 128 }, { 159, 144, 129 },
			{ 160, 145, 130 }, { 43, 43, 43, 58 }, { 44, 44, 44, 59 },
			{ 45, 45, 45, 60 } };

	/**
	 * Rows for levels 12 and above, with the same reversed pairing of rows 8 to 15 with rows 16 to
	 * 23. Row 7 repeats one tile six times before three more, so that animation stays still longer
	 * than it moves.
	 */
	public short[][] lateTileAnims = { { 136, 138, 140 }, { 137, 139, 141 },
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

	/**
	 * Points at one of the two tables, chosen by startLevel. cellAnims values, animPositions and
	 * animIds are all sized or indexed by it.
	 */
	public short[][] tileAnims;
	/**
	 * Collected key sprites in HUD order. isPassable compares each key's current frame with a gate
	 * cell's flag.
	 */
	public Sprite[] keySprites = new Sprite[4];
	/**
	 * Flag of the gate cell that opened screen 13. paintDialogBox maps values 0 to 3 to one of
	 * messages 16, 15, 17 and 19.
	 */
	public byte dialogType;
	/**
	 * switchTilesA[i] and switchTilesB[i] are the two shapes of one kind 4 switch tile, paired by
	 * position. toggleSwitches swaps them, and the standSwitch pair does the same for kind 13.
	 */
	public short[] switchTilesA = { 5, 6, 20, 21 };
	public short[] switchTilesB = { 7, 8, 22, 23 };
	public short[] standSwitchTilesA = { 69, 70, 84, 85 };
	public short[] standSwitchTilesB = { 67, 68, 82, 83 };
	/**
	 * Vertical move per step of a kind 3 object during its 10-step hop.
	 */
	public int[] hopOffsets = { -7, -6, -5, -4, -3, 3, 4, 5, 6, 7 };
	/**
	 * Corner pieces drawn by drawFrame: 35x26 at the top and 17x16 at the bottom. drawFrame
	 * mirrors them for the right-hand corners and resets the transform afterwards.
	 */
	public Sprite topCornerSprite;
	public Sprite bottomCornerSprite;
	/**
	 * Timing of the low-energy border blink: blinkOn flips at most once per 500 ms.
	 */
	public long lastBlinkTime;
	public boolean blinkOn;
	/**
	 * Set from keyPressed for keys 1 and 3, because the polled key states carry no diagonal bits.
	 * run treats them as up plus left or up plus right.
	 */
	public boolean upLeftPressed;
	public boolean upRightPressed;
	/**
	 * Main menu entries. keyReleased matches the selected label's text against messages, so their
	 * order can change without touching the handler.
	 */
	public String[] menuLabels = null;
	/**
	 * Makes overlay screens repaint what lies beneath them. Every paintCurrentScreen call clears
	 * it.
	 */
	public boolean redrawNeeded = true;
	/**
	 * Rows of the options box. A non-null value makes a 21-pixel row with the value on a second
	 * line; a null value makes an 11-pixel centred row.
	 */
	public String[] optionLabels;
	public String[] optionValues;
	public byte menuIndex = 0;
	public byte optionIndex = 0;
	/**
	 * Starts at 3; the constructor adds one before allocating, so the options box has four rows.
	 */
	public byte optionCount = 3;
	/**
	 * Row of the sound option, set by the constructor. The sound prompt writes its result into
	 * that row.
	 */
	public int volumeOptionIndex = -1;
	public String[] pauseLabels = new String[4];
	public byte pauseIndex = 0;
	/**
	 * Latched by keyReleased when fire is released and consumed by the next run tick that passes
	 * the throttle, so each release fires once.
	 */
	public boolean firePressed = false;
	/**
	 * Blocks another teleport, and crouching from a stand, until the down key is released.
	 */
	public boolean teleportUsed = false;
	/**
	 * Ten player shot slots. A direction of 1 moves the shot left and 2 moves it right, 9 pixels
	 * per tick.
	 */
	public byte[] bulletDirections = new byte[10];
	public Sprite[] bullets = new Sprite[10];
	/**
	 * Ten hostile shot slots, moved the same way by updateBullets.
	 */
	public byte[] enemyShotDirections = new byte[10];
	public Sprite[] enemyShots = new Sprite[10];
	/**
	 * Slide state per mine: the sign gives the direction and the magnitude indexes throwSteps; 0
	 * means at rest.
	 */
	public byte[] mineMoves = new byte[5];
	public Sprite[] mines = new Sprite[5];
	/**
	 * At most one bomb exists at a time; the # key detonates it while it is present.
	 */
	public Sprite bomb;
	public byte bombMove;
	/**
	 * Slide distances. A throw starts at index 1, so a mine or bomb slides 5, 4, 3 and 2 pixels,
	 * 14 in total, before it stops; index 0 is never reached.
	 */
	public int[] throwSteps = { 5, 5, 4, 3, 2 };
	/**
	 * Ticks left during which kinds 3, 5 and 7 stand still. The bonus sets 300, which lasts at
	 * least 12 seconds at 40 ms or more per tick.
	 */
	public int freezeTimer = 0;
	/**
	 * 0-based level number, which is also the name of the level resource. It reaches 20 after the
	 * last exit.
	 */
	public byte levelIndex;
	public byte minesLeft;
	public byte bombsLeft;
	public Sprite mineIcon;
	public Sprite bombIcon;
	public Sprite freezeIcon;
	/**
	 * Totals counted by startLevel and prepareObjects; prepareLevelEnd uses each one as a divisor.
	 */
	public byte collectiblesTotal;
	public byte bonusesTotal;
	public byte enemiesTotal;
	/**
	 * Counts gathered during play; prepareLevelEnd replaces them with percentages.
	 */
	public byte collectiblesFound;
	public byte bonusesFound;
	public byte enemiesKilled;
	/**
	 * Alternates between a start timestamp and an elapsed duration each time setScreen enters a
	 * play or overlay state. prepareLevelEnd turns the final duration into seconds.
	 */
	public long levelTime;
	/**
	 * Displayed values, counted up in steps of 10 during the level-end phases.
	 */
	public byte collectedTally;
	public byte bonusTally;
	public byte killedTally;
	public long timeTally;
	/**
	 * Score in tens. addPoints appends a 0 to the shown text, and insertHighScore multiplies by 10
	 * before storing.
	 */
	public int score;
	/**
	 * Zero-padded score text with the trailing 0. scoreX right-aligns it 3 pixels from the screen
	 * edge.
	 */
	public String scoreText;
	public int scoreX;
	public int scoreY;
	/**
	 * Floating points text with its map position and its tick counter; a counter of -1 hides it.
	 */
	public String pointsText;
	public int pointsX;
	public int pointsY;
	public int pointsTimer;
	/**
	 * Pixel width of the text "10", measured once so kind 20 pickups can centre their points over
	 * themselves.
	 */
	public short diskPointsWidth;
	/**
	 * -1 when no throwable weapon is carried, 2 for bombs and 3 for mines. placeWeaponIcons puts
	 * the selected weapon's icon at x 3.
	 */
	public byte selectedWeapon;
	/**
	 * Lets key 0 toggle jetpackActive. It is set for levels 12 and above, or by the first contact
	 * with a kind 7 object in state 2 or 3.
	 */
	public boolean jetpackUnlocked;
	/**
	 * Jetpack switched on; while it is set, updateJetpack moves ground and air states into state
	 * 9.
	 */
	public boolean jetpackActive = false;
	/**
	 * Top-left of the visible map area in pixels. A negative value, used for maps smaller than the
	 * screen, freezes that axis in updateCamera and makes paintGameScreen clear to black first.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Height of the play view; the screen is 176 by 208 pixels.
	 */
	public int viewHeight = 208;
	/**
	 * Added to the base 4-pixel fall step each tick until the step reaches 15. The player's fall
	 * and dropExplosion share it.
	 */
	public char fallTicks;
	/**
	 * Margins in pixels that updateCamera keeps between the player sprite and the view edges;
	 * startLevel sets 50 horizontally and 86 vertically.
	 */
	public int cameraLeft;
	public int cameraRight;
	public int cameraTop;
	public int cameraBottom;
	/**
	 * Time of the last walking step. A direction pressed within 350 ms of it starts state 2, which
	 * moves 8 pixels per tick instead of 5.
	 */
	public long lastKeyTime;
	/**
	 * Short explosion sprites currently on the layers; updateBursts advances and removes them.
	 */
	public Vector bursts = new Vector();
	public static Random random = new Random();
	/**
	 * Current wrapped text: the lines, their {x, y, page} positions and the page being shown.
	 */
	public String[] textLines;
	public int[][] linePositions;
	public byte textPage;
	/**
	 * Every UI and story string, addressed by index. 0 to 27 are short labels and 28 is the help
	 * text. 29, 47 and 49 are level intros, 30 to 42 are hints reached through tile flags, and 43
	 * to 46 are prompts. 48 is shown on the passive kind 7 contact, 50 is the name-entry help and
	 * 51 is the ending text.
	 */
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
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Bitmap font strip: four rows of 17 glyphs, each row 9 pixels high, drawn glyph by glyph
	 * through a clip.
	 */
	public static Image fontImage;
	// Glyph widths of the bitmap font, 17 glyphs per row
	public static final int[][] charWidths = { { 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8, 8, 8, 8, 8, 8 },
			{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 7, 3, 8, 3, 7 }, { 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 7, 3, 3, 6, 6, 8, 8 },
			{ 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0 } };
	/**
	 * Current screen. 1 and 2 are the splash fades, 3 the main menu, 4 pause, 5 play, 6 the bars
	 * after death, 7 level loading, 8 options, 9 help and 10 game over. 11 is story text, 12 level
	 * stats, 13 the key dialog, 14 options over pause, 15 ranking, 16 name entry, 17 the sound
	 * prompt, 18 the final bars and 19 the ending text.
	 */
	public static int screenState;
	/**
	 * End time of the last full tick; run skips any call that comes less than 40 ms after it.
	 */
	public long lastFrameMillis = 0L;
	/**
	 * Tick counter of the splash states. keyReleased skips a splash only once this exceeds 6.
	 */
	public int stateTimer = 0;
	/**
	 * Scratch cell coordinates, overwritten by getTile, isPassable, checkConveyor, checkHazard and
	 * several other methods. handleDown reads them right after getTile, so no other lookup may run
	 * between the two.
	 */
	public int tileCol;
	public int tileRow;
	/**
	 * Player reference point: 19 pixels right of the sprite's x and 36 below its y, the foot row
	 * at the horizontal centre. movePlayer and updatePlayerXY keep it in step with the sprite.
	 */
	public int playerX;
	public int playerY;
	/**
	 * Tick counter for the bar transitions in states 6 and 18 and for the wait in state 14.
	 */
	public int animCounter;
	// Indexes into images, grouped by what is loaded together
	public byte[][] imageGroups = { { 0, 2, 16, 14, 12, 8, 7, 1, 5, 3, 19, 11, 21, 23, 22, 20, 10 }, { 17, 15, 13 },
			{ 4, 9 }, { 6, 18 } };
	/**
	 * Time read at the start of each run call. All timing within one tick uses this single value.
	 */
	public long clock;
	/**
	 * When false, drainEnergy leaves energy unchanged; loadScores clears it when one particular
	 * stored name is found.
	 */
	public boolean energyDrains = true;
	/**
	 * keyReleased ignores every key while this is false. setScreen(10) clears it until the
	 * game-over image has loaded, and key handling clears it around score and help preparation.
	 */
	public boolean inputEnabled = true;
	/**
	 * Six one-character strings edited on the name-entry screen. charset gives their cycling
	 * order, starting with the space.
	 */
	public String[] nameChars;
	public int cursor = 0;
	public String charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Ids of the single record in each store, kept so that saves can overwrite the record in
	 * place.
	 */
	public static int settingsRecordId;
	public static int scoresRecordId;
	/**
	 * Highest level index reached. It is saved with the settings and bounds the start-level
	 * option.
	 */
	public static int reachedLevel = 0;
	/**
	 * Enables first-time hint texts, level intro texts and the key dialog.
	 */
	public static boolean hintsOn = true;
	/**
	 * Music volume from 0 to 100 in steps of 10; 0 means off.
	 */
	public static int volume = 50;
	/**
	 * 0 starts a new game at reachedLevel; a value k of 1 or more starts at level index k - 1.
	 */
	public static int startLevel = 0;
	/**
	 * Seven-entry high-score table, highest first. The values are stored already multiplied by 10.
	 */
	public String[] highScoreNamesList = new String[7];
	public int[] highScoreValues = new int[7];
	/**
	 * Last entered name. It is saved with the table and offered as the default on the name-entry
	 * screen.
	 */
	public String playerName;
	/**
	 * Image slots addressed by index, with imageNames giving each resource. Level object kinds
	 * double as slot numbers.
	 */
	public static Image[] images = new Image[24];
	public static final String[] imageNames = { "boxCorner1", "explode1", "boxCorner2", "enemy3", "tiles", "enemy2",
			"tiles2", "enemy1", "robo", "board", "mines", "roborosShot", "down", "menu_bg", "up", "menu_logo",
			"roborosExplosion", "menu", "board2", "enemy1shot", "disk", "energieBar", "bonuses", "keys" };
	/**
	 * Map size in 16-pixel tiles, set by loadLevel.
	 */
	public int mapWidth;
	public int mapHeight;
	public LayerManager layers;
	/**
	 * Per-cell grids indexed [column][row]. cellGroups links cells and platforms into switchable
	 * groups, and cellKinds selects a cell's behaviour. cellFlags holds per-kind data, and
	 * cellMasks holds the passability bits tested by isPassable.
	 */
	public short[][] cellGroups;
	public short[][] cellKinds;
	public short[][] cellFlags;
	public short[][] cellMasks;
	/**
	 * Tile layers holding 1-based ids into tileSet, with 0 meaning empty. The back and middle
	 * layers are pre-rendered into mapBuffer; the foreground layer is drawn over the sprites every
	 * frame.
	 */
	public short[][] backTiles;
	public short[][] middleTiles;
	public short[][] foregroundGrid;
	/**
	 * One row per level object: its kind, and its index into that kind's own arrays. sprites is
	 * parallel to it, and a null sprite marks a removed object.
	 */
	public int[][] spawnTable;
	public Sprite[] sprites;
	/**
	 * Kind 3 data: patrol bounds in tile columns, direction (1 left, 2 right), hop step and hits
	 * left.
	 */
	public int[] hopperLeftTile;
	public int[] hopperRightTile;
	public short[] hopperDirections;
	public short[] hopperSteps;
	public short[] hopperHealth;
	/**
	 * Kind 5 data: bounds, orientation flags (bit 1 faces left, bit 2 right, bit 4 vertically
	 * flipped), and a state of 0 patrol, 1 shoot or 2 resume. The last array holds hits left.
	 */
	public int[] flyerLeftTile;
	public int[] flyerRightTile;
	public short[] flyerFlags;
	public short[] flyerState;
	public short[] flyerHealth;
	/**
	 * Kind 7 data: bounds and direction, a state of 0 walk, 1 shooting or 2 and 3 passive, then
	 * hits left and whether it shoots at all.
	 */
	public int[] walkerLeftTile;
	public int[] walkerRightTile;
	public short[] walkerDirections;
	public short[] walkerStates;
	public short[] walkerHealth;
	public short[] walkerShoots;
	/**
	 * Kind 8 data; startLevel reads entry 0 as the player's starting facing.
	 */
	public short[] playerFacings;
	/**
	 * Moving-platform data: switch group, on flag, pixel bounds and motion (0 right, 1 left, 2
	 * down, 3 up).
	 */
	public short[] platformGroups;
	public short[] platformOn;
	public int[] platformMin;
	public int[] platformMax;
	public short[] platformMotions;
	/**
	 * The same data for kind 18 objects. For levels 12 and above, startLevel points the platform
	 * fields at these arrays.
	 */
	public short[] latePlatformGroups;
	public short[] latePlatformOn;
	public int[] latePlatformMin;
	public int[] latePlatformMax;
	public short[] latePlatformMotions;
	/**
	 * Content heights of the options and pause boxes, computed once in the constructor.
	 */
	public int optionsMenuHeight = 0;
	public int pauseMenuHeight = 0;
	/**
	 * musicPlayer loops the menu music, and the next two play once at level end and level start.
	 * music remembers the player last started, so playMusic can stop it before starting another.
	 */
	public Player musicPlayer;
	public Player levelCompletePlayer;
	public Player levelStartPlayer;
	public Player music;
	/**
	 * 765 bytes of RGB triplets read by loadPalette. They are needed only while tile sheets are
	 * built, and loadGraphics drops them right afterwards.
	 */
	public byte[] palette;
	/**
	 * Tiles of the current sheet in file order; a 1-based tile id n draws tileSet[n - 1].
	 */
	public Image[] tileSet;
	/**
	 * animPositions[k] is the current frame of tileAnims row k, advanced once per tick by
	 * updateFrame. animIds only gives that loop its length.
	 */
	public short[] animIds;
	public short[] animPositions;
	/**
	 * 1-based tileAnims row per cell, or 0 when the cell is not animated.
	 */
	public short[][] cellAnims;
	/**
	 * 7 columns by 8 rows of 32x32 images, each holding a 2x2 block of back and middle tiles. 224
	 * by 256 pixels covers the 176 by 208 view at any offset within one block, so a scroll step
	 * only redraws one column or row.
	 */
	public Image[][] mapBuffer;
	/**
	 * Block coordinates, in 32-pixel units, of mapBuffer[0][0]; the scroll methods shift them by
	 * one.
	 */
	public int bufferColumn;
	public int bufferRow;
	/**
	 * CRC-32 table built once by the static block.
	 */
	public static int[] crcTable;
	/**
	 * Write state of createPng: the write position, the allocated size, the start of the chunk
	 * whose CRC comes next, and the buffer being filled. Because these fields are static, only one
	 * image can be built at a time.
	 */
	public static int pngPos;
	public static int pngSize;
	public static int chunkStart;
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
			int crc = i;
			int bit = 8;
			while (--bit >= 0) {
				if ((crc & 1) != 0) {
					// 0xedb88320 is the reflected CRC-32 polynomial; eight shift steps per byte
					// value give the standard lookup table.
					crc = 0xedb88320 ^ crc >>> 1;
					continue;
				}
				crc >>>= 1;
			}
			crcTable[i] = crc;
		}
	}

	/**
	 * Measures text in the bitmap font. Characters missing from the glyph string, such as the
	 * space or lower-case letters, advance 5 pixels. Glyph n sits at row n / 17, column n % 17 of
	 * charWidths.
	 */
	private static int textWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!$%+,-.?0123456789*:;<>\u00c1\u010c\u010e\u00c9\u011a\u00cd\u013d\u0147\u00d3\u0158\u0160\u0164\u00da\u016e\u00dd\u017d"
					.indexOf(text.charAt(i));
			if (glyph < 0) {
				width += 5;
			} else {
				// Each glyph advances by its width minus one, so neighbouring glyphs share a
				// column. Example: "AI" measures (8-1)+(4-1)=10.
				width += charWidths[glyph / 17][glyph % 17] - 1;
			}
		}
		return width;
	}

	/**
	 * Draws text in the bitmap font, one clipped glyph at a time. It leaves the clip set to the
	 * last glyph, so callers reset the clip before other drawing.
	 */
	private static void drawText(String text, int x, int y, Graphics graphics) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!$%+,-.?0123456789*:;<>\u00c1\u010c\u010e\u00c9\u011a\u00cd\u013d\u0147\u00d3\u0158\u0160\u0164\u00da\u016e\u00dd\u017d"
					.indexOf(text.charAt(i));
			if (glyph < 0) {
				x += 5;
			} else {
				int row = glyph / 17;
				int column = glyph % 17;
				// Clip to the glyph and draw the font strip shifted onto it
				graphics.setClip(x, y, charWidths[row][column], 9);
				// glyphX is the glyph's left edge within its strip row: the sum of the full widths
				// of the glyphs before it.
				int glyphX = 0;
				for (int j = 0; j < column; j++) {
					glyphX += charWidths[row][j];
				}
				// The strip is drawn shifted left by that offset and up by 9 pixels per row, so
				// only the clipped glyph lands at the pen position.
				graphics.drawImage(fontImage, x - glyphX, y - row * 9, Graphics.TOP | Graphics.LEFT);
				x += charWidths[row][column] - 1;
			}
		}
	}

	/**
	 * Centres the text on x by half its measured width; y is the top of the glyph row.
	 */
	private static void drawCenteredText(String text, int x, int y, Graphics graphics) {
		drawText(text, x - textWidth(text) / 2, y, graphics);
	}

	/**
	 * Each call handles at most one tick and re-posts itself only in states that animate. In the
	 * other states the loop stops until a key handler or showNotify posts it again.
	 */
	public final void run() {
		// Yields before reading the time so other threads, such as the one delivering key events,
		// get a turn between ticks.
		Thread.yield();
		clock = System.currentTimeMillis();
		// Held directions come from polled key states, not from key events.
		int keyStates = getKeyStates();
		boolean left = (keyStates & LEFT_PRESSED) != 0;
		boolean right = (keyStates & RIGHT_PRESSED) != 0;
		boolean up = (keyStates & UP_PRESSED) != 0;
		boolean down = (keyStates & DOWN_PRESSED) != 0;
		if (upLeftPressed) {
			left = true;
			up = true;
		}
		if (upRightPressed) {
			right = true;
			up = true;
		}
		if (playerState == 1 && !left && !right) {
			setState(0);
		}
		// Frames closer than 40 ms to the previous one are skipped and rescheduled, capping
		// updates near 25 per second. Keys are still read first, so a released direction still
		// drops playerState 1 to 0.
		if (clock - lastFrameMillis < 40L) {
			Display.getDisplay(MainMidlet.app).callSerially(this);
			return;
		}
		// The fire latch is cleared only on a tick that gets past the throttle, so a release is
		// never lost.
		boolean fire = false;
		if (firePressed) {
			fire = true;
			firePressed = false;
		}
		// While another displayable is current, the loop stops without re-posting; showNotify
		// restarts it.
		if (Display.getDisplay(MainMidlet.app).getCurrent() != this) {
			return;
		}
		switch (screenState) {
			case 1:
				// States 1 and 2 paint ticks 1 to 5 as fade steps and then hold. Tick 5 in state 1
				// loads the second splash image, and tick 5 in state 2 loads the resident and menu
				// graphics.
				if (stateTimer < 5) {
					stateTimer++;
					paintCurrentScreen();
					if (stateTimer == 5) {
						splashImage = null;
						try {
							splashImage = Image.createImage("/s.png");
						} catch (Throwable e) {}
					}
				} else {
					stateTimer++;
					// 70 ticks of 40 ms or more keep the first splash on screen for at least about
					// 2.8 seconds.
					if (stateTimer > 70) {
						setScreen(2);
						stateTimer = 0;
						paintCurrentScreen();
					}
				}
				Display.getDisplay(MainMidlet.app).callSerially(this);
				break;
			case 2:
				if (stateTimer < 5) {
					stateTimer++;
					paintCurrentScreen();
					if (stateTimer == 5) {
						splashImage = null;
						System.gc();
						loadGraphics(0);
						loadGraphics(1);
					}
				} else {
					stateTimer++;
					// After its loading tick, the second splash waits until tick 51 before showing
					// the menu.
					if (stateTimer > 50) {
						setScreen(3);
						stateTimer = 0;
						paintCurrentScreen();
					}
				}
				Display.getDisplay(MainMidlet.app).callSerially(this);
				break;
			case 5:
			case 6:
				updateFrame(left, right, up, down, fire);
				paintCurrentScreen();
				Display.getDisplay(MainMidlet.app).callSerially(this);
				break;
			case 7:
				{
					int group;
					// Levels 0 to 11 use graphics group 2 and the rest use group 3, matching the
					// animation table that startLevel picks.
					if (levelIndex < 12) {
						group = 2;
					} else {
						group = 3;
					}
					loadGraphics(group);
					loadLevel(levelIndex);
					startLevel();
					prepareLevelText();
					// Discards key presses latched while the level was loading.
					getKeyStates();
					// One tick runs before the first paint so that the camera, sprite culling and
					// tile animations are already set up.
					updateFrame(left, right, up, down, fire);
					// The text screen is entered through state 5 first, so whatever setScreen
					// does for the game state also applies before the hint text shows.
					if (hintsOn && textLines != null) {
						setScreen(5);
						setScreen(11);
						redrawNeeded = true;
					} else {
						setScreen(5);
					}
					paintCurrentScreen();
					Display.getDisplay(MainMidlet.app).callSerially(this);
					break;
				}
			case 9:
				paintCurrentScreen();
				break;
			case 10:
				// Game over: the level and its tiles are released and the menu graphics reloaded
				// before the image is read. setScreen(10) disabled input, and input is enabled
				// again only after this loading.
				releaseLevel();
				releaseResources(true);
				loadGraphics(1);
				try {
					splashImage = Image.createImage("/go.png");
				} catch (Throwable e) {
					handleImageError();
				}
				inputEnabled = true;
				paintCurrentScreen();
				break;
			case 11:
				paintCurrentScreen();
				break;
			case 12:
				updateLevelEnd();
				paintCurrentScreen();
				Display.getDisplay(MainMidlet.app).callSerially(this);
				break;
			case 13:
				paintCurrentScreen();
				break;
			case 18:
				// The final transition runs 16 ticks. On the 16th, the level is released and the
				// ending text is set up on screen 19, and the loop then stops until fire is
				// released.
				if (animCounter < 16) {
					animCounter++;
				}
				if (animCounter == 16) {
					releaseLevel();
					releaseResources(true);
					prepareLevelEnd();
					loadGraphics(1);
					prepareText(messages[51]);
					setScreen(19);
					paintCurrentScreen();
					break;
				}
				paintCurrentScreen();
				Display.getDisplay(MainMidlet.app).callSerially(this);
				break;
			default:
				break;
		}
		// Stamped after the work, so the 40 ms gap counts from the end of the previous tick.
		lastFrameMillis = System.currentTimeMillis();
	}

	/**
	 * Picks the intro text for the level about to start, if it has one.
	 */
	private void prepareLevelText() {
		String text = null;
		textLines = null;
		linePositions = null;
		// Only levels 0, 11 and 12 carry intro text. For other levels textLines stays null, and the
		// caller then skips the text screen.
		switch (levelIndex) {
			case 0:
				text = messages[29];
				break;
			case 11:
				text = messages[47];
				break;
			case 12:
				text = messages[49];
				break;
			default:
				break;
		}
		if (text != null) {
			prepareText(text);
		}
	}

	/**
	 * Wraps text for the 146 by 178 text area, centred, and resets paging to the first page.
	 */
	private void prepareText(String text) {
		Vector lines = new Vector();
		Vector positions = new Vector();
		wrapText(text, 146, 178, 1, lines, positions);
		textLines = new String[lines.size()];
		linePositions = new int[lines.size()][];
		copyLines(lines, positions, textLines, linePositions);
		textPage = 0;
	}

	// The game-over image could not be loaded: the screen is drawn without it and waits for a key.
	private void handleImageError() {
		splashImage = null;
	}

	/**
	 * Loads every image of a group into images. For a tile sheet, the whole sheet goes to tileSet
	 * and its slot gets the first tile, so a non-null slot shows that the group is loaded.
	 */
	private void loadImageGroup(int group) {
		for (int i = 0; i < imageGroups[group].length; i++) {
			// Tile sheets are built with the loaded palette
			if (imageGroups[group][i] != 4 && imageGroups[group][i] != 6) {
				loadImage(imageGroups[group][i]);
			} else {
				tileSet = loadImages(imageNames[imageGroups[group][i]], palette);
				images[imageGroups[group][i]] = tileSet[0];
			}
		}
	}

	/**
	 * Nulls the group's slots so the next loadGraphics call for it reloads them; tileSet itself is
	 * released by releaseResources.
	 */
	private void unloadImageGroup(int group) {
		for (int i = 0; i < imageGroups[group].length; i++) {
			images[imageGroups[group][i]] = null;
		}
		System.gc();
	}

	/**
	 * Group 0 stays loaded for the whole run. Groups 1, 2 and 3 exclude each other, so loading one
	 * first unloads the other two to save memory. Groups 1 to 3 return early when their marker
	 * slot (15, 4 or 6) is already filled.
	 */
	private void loadGraphics(int group) {
		switch (group) {
			case 0:
				loadPalette();
				loadImageGroup(group);
				// HUD and frame sprites, built once; each frame size is the cell size of its
				// sheet. The three icons share the bonus sheet, with frames matching the kind 22
				// bonus frames: 1 freeze, 2 bomb, 3 mine.
				topCornerSprite = new Sprite(images[0], 35, 26);
				bottomCornerSprite = new Sprite(images[2], 17, 16);
				explosionSprite = new Sprite(images[16], 78, 36);
				bombIcon = new Sprite(images[22], 15, 11);
				mineIcon = new Sprite(images[22], 15, 11);
				freezeIcon = new Sprite(images[22], 15, 11);
				bombIcon.setFrame(2);
				mineIcon.setFrame(3);
				freezeIcon.setFrame(1);
				freezeIcon.setPosition(90, 4);
				palette = null;
				return;
			case 1:
				if (images[15] == null) {
					releaseResources(true);
					unloadImageGroup(2);
					unloadImageGroup(3);
					loadPalette();
					loadImageGroup(group);
					palette = null;
					return;
				}
				return;
			case 2:
				if (images[4] == null) {
					releaseResources(true);
					unloadImageGroup(1);
					unloadImageGroup(3);
					loadPalette();
					break;
				}
				return;
			case 3:
				if (images[6] == null) {
					loadPalette();
					releaseResources(true);
					unloadImageGroup(1);
					unloadImageGroup(2);
					break;
				}
				return;
			default:
				return;
		}
		loadImageGroup(group);
		palette = null;
		// Level data is dropped here; run's state 7 loads the level right after this call.
		releaseLevel();
	}

	// Reads the 255-colour RGB palette from /p.b
	private void loadPalette() {
		try {
			// 255 colours of 3 bytes each; the tile PNGs are built with 255 palette entries to
			// match.
			palette = new byte[765];
			InputStream stream = getClass().getResourceAsStream("/p.b");
			stream.read(palette, 0, palette.length);
			stream.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Puts the selected weapon's icon at x 3 and the other one at x 30 on the bottom row; with no
	 * weapon selected, the icons stay where they are. paintGameScreen draws only the icons whose
	 * count is above 0.
	 */
	private void placeWeaponIcons() {
		Sprite icon;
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

	private void updatePlayerXY() {
		// The player's point is 19 pixels right of the sprite's left edge and 36 pixels below its top.
		playerX = playerSprite.getX() + 19;
		playerY = playerSprite.getY() + 37 - 1;
	}

	/**
	 * Runs one game tick. Player position, effects, hazards and tile events are handled before input,
	 * so a tick that sets screenState to 12 releases the map and saves without applying that
	 * tick's movement.
	 */
	private void updateFrame(boolean left, boolean right, boolean up, boolean down, boolean attack) {
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		// States 10, 11 and 12 last exactly one tick: the state saved in stateBeforeShot is restored and
		// stateBeforeShot is cleared.
		if (playerState == 10 || playerState == 11 || playerState == 12) {
			setState(stateBeforeShot);
			stateBeforeShot = 0;
		}

		// Refreshed from the sprite so the tick starts from the sprite's actual position.
		updatePlayerXY();
		updateBursts();
		updateJetpack();
		updateBullets();
		updateDeath();
		checkConveyor();
		updateMines();
		updateBomb();

		// Both tile checks run every tick. checkHazard probes 7 pixels below the sprite's top and
		// handleTileEvents probes the foot point, so an exit or hazard is found at either height.
		checkHazard(false);
		handleTileEvents();

		if (screenState == 12) {
			releaseLevel();
			// Tiles are kept (false) for the stats screen, and settings are saved so the new
			// reachedLevel survives.
			releaseResources(false);
			saveSettings();
			return;
		}

		// Objects move after the tile checks and before input, so a platform can carry the player
		// before the keys move them.
		updateObjects();

		// Vertical keys are handled first, then horizontal ones. When up and down are both held,
		// or neither, the vertical handlers are skipped.
		if (down && !up) {
			handleDown(left, right, attack);
		} else if (up && !down) {
			handleUp(left, right, attack);
		}

		if (left && !right) {
			moveLeft(up, attack);
		} else if (right && !left) {
			moveRight(up, attack);
		}

		// updateAttack is the idle path. It runs when no key is held or when up and down cancel,
		// and it steps a jump, stops a walk or fires.
		if (!left && !right && !down && !up || down && up) {
			updateAttack(attack);
		}

		// Left and right held together cancel: walking and running stop, crawling becomes
		// crouching, and the idle path runs.
		if (left && right) {
			if (playerState == 1 || playerState == 2) {
				setState(0);
			} else if (playerState == 4) {
				setState(3);
			}
			updateAttack(attack); 
		}

		// Each animation position wraps back to 0 when it reaches the length of its row in
		// tileAnims. For a row of length 3 the position runs 0, 1, 2, 0.
		for (int i = animIds.length - 1; i >= 0; i--) {
			animPositions[i]++;
			if (animPositions[i] == tileAnims[i].length) {
				animPositions[i] = 0;
			}
		}

		// Landing and falling are resolved after all movement, and the camera then follows the
		// final position.
		handleLanding();
		updateCamera();

		// Sprites other than the player are visible only when their bounds overlap the 176x208
		// view at viewX, viewY.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != playerSprite && sprites[i] != null) {
				sprites[i].setVisible(sprites[i].getX() <= viewX + 176 && sprites[i].getY() <= viewY + 208
						&& sprites[i].getX() + sprites[i].getWidth() >= viewX && sprites[i].getY() + sprites[i].getHeight() >= viewY);
			}
		}

		// A negative pointsTimer means no points text is shown. Otherwise the text moves up 2
		// pixels per tick for 4 ticks, 8 pixels in all, and then the timer resets to -1.
		if (pointsTimer >= 0) {
			pointsY -= 2;
			pointsTimer++;
			if (pointsTimer == 4) {
				pointsTimer = -1;
			}
		}

		// While blinking, the player sprite toggles visibility every tick. Once clock passes
		// blinkEnd it is shown again for good.
		if (blinking) {
			if (blinkEnd < clock) {
				blinking = false;
				playerSprite.setVisible(true);
			} else {
				playerSprite.setVisible(!playerSprite.isVisible());
			}
		}
	}

	/**
	 * State 13 advances explosionSprite every second tick and removes the player from the layers on
	 * tick 2. When the frame sequence wraps back to 0, it steps back one frame and enters state
	 * 14. State 14 waits 16 ticks before screen state 10.
	 */
	private void updateDeath() {
		switch (playerState) {
		case 13:
			if (animTimer > 0) {
				if (animTimer % 2 == 0) {
					explosionSprite.nextFrame();
				}
				if (animTimer == 2) {
					layers.remove(playerSprite);
				}
				if (explosionSprite.getFrame() == 0 && animTimer > 1) {
					explosionSprite.prevFrame();
					setScreen(6);
					playerState = 14;
					animCounter = 0;
				}
			}
			animTimer++;
			// The explosion keeps falling while the cell under its foot point is open, so a death
			// in mid-air settles on the ground.
			if (canPass(explosionSprite.getX() + 39, explosionSprite.getY() + 36, 1)) {
				dropExplosion();
				break;
			}
			break;
		case 14:
			if (canPass(explosionSprite.getX() + 39, explosionSprite.getY() + 36, 1)) {
				dropExplosion();
			}
			animCounter++;
			if (animCounter == 16) {
				setScreen(10);
			}
			break;
		}
	}

	/**
	 * In state 9, jetpackActive moves the player down 3 pixels per tick while that cell allows it.
	 * Without jetpackActive, state 9 drops back to idle. With jetpackActive, the listed states switch into
	 * 9.
	 */
	private void updateJetpack() {
		if (playerState == 9) {
			if (jetpackActive) {
				playerSprite.nextFrame();
				if (isPassable(playerX, playerY + 3, 1, true)) {
					movePlayer(0, 3);
				}
			} else {
				setState(0);
				if (facing == 0) {
					facing = 2;
				}
			}
		} else if (jetpackActive) {
			switch (playerState) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 8:
				setState(9);
				// Entering state 9 lifts the player 7 pixels when the cell at the sprite's top row
				// passes mask 2.
				if (isPassable(playerX, playerSprite.getY() + 7 - 7, 2, true)) {
					movePlayer(0, -7);
				}
				break;
			case 12:
				return;
			default:
				jetpackActive = false;
				break;
			}
		}
	}

	/**
	 * Raw move with no checks; it keeps playerX and playerY in step with the sprite.
	 */
	private void movePlayer(int dx, int dy) {
		playerSprite.setPosition(playerSprite.getX() + dx, playerSprite.getY() + dy);
		playerX += dx;
		playerY += dy;
	}

	/**
	 * up and attack are the up key and the fire key from updateFrame. States 1
	 * and 2 step 5 and 8 pixels, and are allowed only when both the feet cell and the cell 16
	 * pixels above pass the mask-8 check.
	 */
	private void moveRight(boolean up, boolean attack) {
		// Turning around flips the sprite in place. During a jump, the rest of the jump then
		// continues at walking speed, because resumeState becomes 1.
		if (facing == 1) {
			facing = 2;
			flipSprite(playerSprite, 1, 2);
			if (playerState == 5) {
				resumeState = 1;
			}
		}
		// From standing, a press within 350 ms of the last walking step starts state 2 instead of
		// state 1, so tapping twice runs.
		if (playerState == 0) {
			setState(lastKeyTime + 350L > clock ? 2 : 1);
		}
		switch (playerState) {
		case 1:
			// Mask 8 is the rightward passability bit, checked at the foot and 16 pixels higher;
			// moveLeft uses mask 4 the same way.
			if (!canPass(playerX + 5, playerY, 8) || !canPass(playerX + 5, playerY - 16, 8)) {
				setState(0);
			} else {
				movePlayer(5, 0);
				playerSprite.nextFrame();
				// Only walking steps refresh lastKeyTime, so the double-tap window is measured
				// from the last walking step.
				lastKeyTime = clock;
				drainEnergy(1);
			}
			// Shooting while moving saves the state in stateBeforeShot. State 10 lasts one tick,
			// and updateFrame then restores the saved state.
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 2:
			if (!canPass(playerX + 8, playerY, 8) || !canPass(playerX + 8, playerY - 16, 8)) {
				setState(0);
			} else {
				movePlayer(8, 0);
				playerSprite.nextFrame();
				drainEnergy(1);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 3:
			// The first press while crouching only switches to crawling; crawling then moves 3
			// pixels per tick with only the foot point checked.
			setState(4);
			break;
		case 4:
			if (!canPass(playerX + 3, playerY, 8)) {
				setState(3);
			} else {
				movePlayer(3, 0);
				playerSprite.nextFrame();
				drainEnergy(1);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 5:
			// State 5 follows jumpOffsets, one entry per tick. When all 18 entries are used it
			// returns to the state saved in resumeState. Positive entries go through movePlayer and
			// negative ones through moveOrStop.
			if (jumpStep == jumpOffsets.length) {
				setState(resumeState);
				return;
			} else {
				drainEnergy(1);
				if (jumpOffsets[jumpStep] > 0) {
					// In the falling half of the jump, movePlayer can land the player on a
					// platform or floor and restore resumeState. The rising half uses moveOrStop,
					// which turns a blocked head into a fall.
					movePlayer(resumeState == 2 ? 8 : 5, jumpOffsets[jumpStep], 8);
				} else {
					moveOrStop(resumeState == 2 ? 8 : 5, jumpOffsets[jumpStep], 8);
				}
				jumpStep++;
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			// During a fall the player drifts 3 pixels sideways. Mask 9 adds the fall bit 1 to the
			// rightward bit 8, just as moveLeft uses 5.
			if (canPass(playerX + 3, playerY, 9) && canPass(playerX + 3, playerY - 16, 9)) {
				movePlayer(3, 0);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(resumeState);
			break;
		case 8:
			// On a ladder (state 8), right steps off onto walking when the way is open and up is
			// not held.
			if (canPass(playerX + 5, playerY, 8) && canPass(playerX + 5, playerY - 16, 8) && !up) {
				setState(1);
				facing = 2;
				drainEnergy(1);
			}
			break;
		case 9:
			// Jetpack flight checks the foot point, the point 16 pixels higher and the sprite's
			// 7th row. It moves 7 pixels and costs 3 energy.
			if (canPass(playerX + 7, playerY, 8) && canPass(playerX + 7, playerY - 16, 8) && canPass(playerX + 7, playerSprite.getY() + 7, 8)) {
				movePlayer(7, 0);
				drainEnergy(3);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(12);
				fireBullet(21);
			}
		}
	}

	/**
	 * Mirror of moveRight, with leftward mask 4 and negative steps.
	 */
	private void moveLeft(boolean up, boolean attack) {
		if (facing == 2) {
			flipSprite(playerSprite, 2, 1);
			facing = 1;
			if (playerState == 5) {
				resumeState = 1;
			}
		}
		if (playerState == 0) {
			setState(lastKeyTime + 350L > clock ? 2 : 1);
		}
		switch (playerState) {
		case 1:
			if (!canPass(playerX - 5, playerY, 4) || !canPass(playerX - 5, playerY - 16, 4)) {
				setState(0);
			} else {
				movePlayer(-5, 0);
				drainEnergy(1);
				lastKeyTime = clock;
				playerSprite.nextFrame();
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 2:
			if (!canPass(playerX - 8, playerY, 4) || !canPass(playerX - 8, playerY - 16, 4)) {
				setState(0);
			} else {
				movePlayer(-8, 0);
				drainEnergy(1);
				playerSprite.nextFrame();
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 3:
			setState(4);
			break;
		case 4:
			if (!canPass(playerX - 3, playerY, 4)) {
				setState(3);
			} else {
				movePlayer(-3, 0);
				drainEnergy(1);
				playerSprite.nextFrame();
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 5:
			if (jumpStep == jumpOffsets.length) {
				setState(resumeState);
				return;
			} else {
				drainEnergy(1);
				if (jumpOffsets[jumpStep] > 0) {
					movePlayer(resumeState == 2 ? -8 : -5, jumpOffsets[jumpStep], 4);
				} else {
					moveOrStop(resumeState == 2 ? -8 : -5, jumpOffsets[jumpStep], 4);
				}
				jumpStep++;
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			if (canPass(playerX - 3, playerY, 5) && canPass(playerX - 3, playerY - 16, 5)) {
				movePlayer(-3, 0);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(resumeState);
			break;
		case 8:
			if (canPass(playerX - 5, playerY, 4) && canPass(playerX - 5, playerY - 16, 4) && !up) {
				setState(1);
				// Leaving a ladder to the left: the 38-pixel shift and the mirror transform cancel
				// on screen, just as setState(8) undoes them when climbing starts.
				playerSprite.setPosition(playerSprite.getX() + 38, playerSprite.getY());
				playerSprite.setTransform(Sprite.TRANS_MIRROR);
				facing = 1;
				drainEnergy(1);
			}
			break;
		case 9:
			if (canPass(playerX - 7, playerY, 4) && canPass(playerX - 7, playerY - 16, 4) && canPass(playerX - 7, playerSprite.getY() + 7, 4)) {
				movePlayer(-7, 0);
				drainEnergy(3);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * The parameters receive left, right and attack from updateFrame.
	 */
	private void handleUp(boolean left, boolean right, boolean attack) {
		switch (playerState) {
		case 0:
		case 1:
		case 2:
			// Entering state 8 needs the cell 4 pixels above the sprite's top offset to pass
			// isPassable with mask 32.
			if (isPassable(playerX, playerSprite.getY() + 37 - 32 - 4, 32, false) && !left && !right) {
				setState(8);
				return;
			} else {
				// Before state 5 starts, the current motion state is saved in resumeState so the
				// sequence can return to it. Idle is saved as 1, so the return is to walking.
				this.resumeState = playerState == 0 ? 1 : playerState;
				setState(5);
				jumpStep = 0;
			}
			break;
		case 3:
		case 4:
			// Standing up from a crouch or crawl needs the cell 16 pixels above the foot to pass
			// mask 2.
			if (canPass(playerX, playerY - 16, 2)) {
				setState(resumeState);
				return;
			}
			break;
		case 5:
			// With a direction held, moveLeft or moveRight already advanced the jump this tick, so
			// returning here avoids a second step.
			if (left || right) {
				return;
			}
			// Up during a jump grabs a ladder when the cell 5 pixels below the sprite's top passes
			// mask 32.
			if (isPassable(playerX, playerSprite.getY() + 37 - 32, 32, false)) {
				setState(8);
				return;
			} else {
				drainEnergy(1);
				if (jumpStep == jumpOffsets.length) {
					setState(resumeState);
					return;
				} else {
					if (jumpOffsets[jumpStep] > 0) {
						movePlayer(0, jumpOffsets[jumpStep], 0);
					} else {
						moveOrStop(0, jumpOffsets[jumpStep], 0);
					}
					jumpStep++;
				}
				if (attack) {
					stateBeforeShot = playerState;
					setState(10);
					fireBullet(21);
				}
			}
			break;
		case 6:
			if (isPassable(playerX, playerSprite.getY() + 37 - 32, 32, false)) {
				setState(8);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(0);
			break;
		case 8:
			if (isPassable(playerX, playerSprite.getY() + 37 - 32 - 4, 32, false)) {
				movePlayer(0, -4);
				playerSprite.nextFrame();
			}
			break;
		case 9:
			if (canPass(playerX, playerSprite.getY() + 7 - 7, 2)) {
				movePlayer(0, -7);
				drainEnergy(3);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * Down from standing climbs down a ladder, uses a teleport or crouches; from walking or
	 * running it starts crawling.
	 */
	private void handleDown(boolean left, boolean right, boolean attack) {
		switch (playerState) {
		case 0:
			if (isPassable(playerX, playerSprite.getY() + 37, 32, false)) {
				setState(8);
				return;
			} else {
				// Tile kind 10 under the player fires its event once
				if (getTile(playerX, playerY + 1, 0) == 10 && !teleportUsed) {
					// teleportTo reads the destination group from this cell's flag; tileCol and
					// tileRow were set by the getTile call just before.
					teleportTo(cellFlags[tileCol][tileRow]);
					teleportUsed = true;
					return;
				} else {
					if (!teleportUsed) {
						resumeState = playerState;
						setState(3);
						break;
					}
				}
			}
			break;
		case 1:
		case 2:
			if (isPassable(playerX, playerSprite.getY() + 37, 32, false)) {
				setState(8);
				return;
			} else {
				resumeState = playerState;
				setState(4);
			}
			break;
		case 5:
			// A held horizontal key already advanced the jump this tick.
			if (left || right) {
				return;
			}
			if (jumpStep == jumpOffsets.length) {
				setState(resumeState);
			} else {
				if (jumpOffsets[jumpStep] > 0) {
					movePlayer(0, jumpOffsets[jumpStep], 0);
				} else {
					moveOrStop(0, jumpOffsets[jumpStep], 0);
				}
				jumpStep++;
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 8:
			// Climbing down moves 4 pixels per tick while the cell 4 pixels below the foot passes
			// mask 32.
			if (isPassable(playerX, playerY + 4, 32, false)) {
				movePlayer(0, 4);
				playerSprite.nextFrame();
			}
			break;
		case 9:
			// Jetpack down moves 7 pixels when the cell 7 pixels below the foot passes the fall
			// bit.
			if (canPass(playerX, playerY + 7, 1)) {
				movePlayer(0, 7);
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * Idle action per state: fire when standing or crouching, stop a walk or a crawl, continue a
	 * jump straight up, and end a landing. In the jetpack state, 1 energy is drained every idle
	 * tick.
	 */
	private void updateAttack(boolean attack) {
		switch (playerState) {
		case 0:
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 1:
		case 2:
			setState(0);
			break;
		case 3:
			if (attack) {
				stateBeforeShot = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 4:
			setState(3);
			break;
		case 5:
			if (jumpStep == jumpOffsets.length) {
				setState(resumeState);
				return;
			} else {
				if (jumpOffsets[jumpStep] > 0) {
					movePlayer(0, jumpOffsets[jumpStep], 0);
				} else {
					moveOrStop(0, jumpOffsets[jumpStep], 0);
				}
				jumpStep++;
			}
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			if (attack) {
				stateBeforeShot = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(0);
			break;
		case 9:
			drainEnergy(1);
			if (attack) {
				stateBeforeShot = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * Applies a state's frame sequence, does its entry work (climb snapping, jetpack facing,
	 * starting the explosion) and resets to the first frame. State 13 is ignored while already
	 * exploding or dead, so repeated drains do not restart the explosion.
	 */
	private void setState(int state) {
		switch (state) {
		case 0:
			playerSprite.setFrameSequence(standFrames);
			break;
		case 1:
			playerSprite.setFrameSequence(walkFrames);
			break;
		case 2:
			playerSprite.setFrameSequence(runFrames);
			break;
		case 3:
			playerSprite.setFrameSequence(crouchFrames);
			break;
		case 4:
			playerSprite.setFrameSequence(crawlFrames);
			break;
		case 5:
			playerSprite.setFrameSequence(jumpFrames);
			break;
		case 6:
			playerSprite.setFrameSequence(fallFrames);
			break;
		case 7:
			playerSprite.setFrameSequence(landFrames);
			break;
		case 8:
			if (facing == 1) {
				playerSprite.setPosition(playerSprite.getX() - 38, playerSprite.getY());
				playerSprite.setTransform(Sprite.TRANS_NONE);
			}
			this.facing = 0;
			// Centres the player on the ladder column and puts the foot on the cell's bottom row.
			// For example, playerX 50 and playerY 70 give sprite position (37, 43) and player
			// point (56, 79).
			int col = playerX / 16;
			int row = playerY / 16;
			playerSprite.setPosition(col * 16 + 8 - 19, row * 16 + 16 - 37);
			updatePlayerXY();
			playerSprite.setFrameSequence(climbFrames);
			break;
		case 9:
			if (facing == 0) {
				facing = 2;
			}
			playerSprite.setFrameSequence(jetpackFrames);
			break;
		case 10:
			playerSprite.setFrameSequence(shootFrames);
			break;
		case 11:
			playerSprite.setFrameSequence(crouchShootFrames);
			break;
		case 12:
			playerSprite.setFrameSequence(jetpackShootFrames);
			break;
		case 13:
			if (playerState == 13 || playerState == 14) {
				return;
			}
			animTimer = 0;
			explosionSprite.setFrame(0);
			// The 78-pixel-wide explosion is centred on the player point, and its last row lies on
			// the foot row.
			explosionSprite.setPosition(playerX - 39, playerY - 36 + 1);
			// LayerManager index 0 is drawn on top, so index 1 puts the explosion above the level
			// sprites that startLevel appended.
			layers.insert(explosionSprite, 1);
			break;
		}
		this.playerState = (short) state;
		playerSprite.setFrame(0);
	}

	/**
	 * Sets tileCol and tileRow as a side effect. Cells outside the map, and unknown layers, read
	 * as 0.
	 */
	private int getTile(int x, int y, int layer) { 
		tileCol = x / 16;
		tileRow = y / 16; 

		if (tileCol < 0 || tileRow < 0 || tileCol >= cellKinds.length || tileRow >= cellKinds[0].length) {
			return 0;
		}

		switch (layer) {
		case 0:
			return cellKinds[tileCol][tileRow];
		case 1:
			return cellFlags[tileCol][tileRow];
		case 2:
			return cellGroups[tileCol][tileRow];
		}

		return 0;
	}

	/**
	 * isPassable with gate checks enabled.
	 */
	private boolean canPass(int x, int y, int mask) {
		return isPassable(x, y, mask, true);
	}

	/**
	 * Returns true when every bit of mask is set in cellMasks, so a mask of 0 always passes
	 * inside the map, and returns false outside the map. When checkEnemies is set and the cell
	 * kind is 8, an enemy whose frame matches the cell's flag makes the cell pass. With no such
	 * enemy and hintsOn set, it opens screen state 13 with that flag as dialogType.
	 */
	private boolean isPassable(int x, int y, int mask, boolean checkEnemies) {
		this.tileCol = x / 16;
		this.tileRow = y / 16;
		if (tileCol < 0 || tileRow < 0 || tileCol >= cellMasks.length || tileRow >= cellMasks[0].length) {
			return false;
		}
		if ((cellMasks[tileCol][tileRow] & mask) == mask) {
			return true;
		}
		if (checkEnemies && cellKinds[tileCol][tileRow] == 8) {
			for (int i = keySprites.length - 1; i >= 0; i--) {
				if (keySprites[i] != null && keySprites[i].getFrame() == cellFlags[tileCol][tileRow]) {
					return true;
				}
			}
			if (hintsOn) {
				// The dialog opens inside a tick: the paint after updateFrame shows screen 13, and
				// run stops re-posting until fire closes it.
				setScreen(13);
				this.dialogType = (byte) cellFlags[tileCol][tileRow];
			}
		}
		return false;
	}

	/**
	 * The camera keeps the player at least cameraTop from the top and cameraBottom from the bottom, and
	 * horizontally pans 5 pixels per tick toward the facing side with cameraLeft and cameraRight as
	 * margins. It is then clamped to the map. A negative camera coordinate turns off following on
	 * that axis.
	 */
	private void updateCamera() {
		if (viewY >= 0) {
			// Both vertical margins are 86 and the sprite is 37 pixels tall, so the band is one
			// pixel taller than the 208-pixel view. After these two checks, viewY ends at the
			// sprite's y minus 85 unless the map edges clamp it.
			if (playerSprite.getY() - cameraTop < this.viewY) {
				this.viewY = playerSprite.getY() - cameraTop;
			}
			if (playerSprite.getY() + 37 > this.viewY + viewHeight - cameraBottom) {
				this.viewY = playerSprite.getY() + 37 + cameraBottom - viewHeight;
			}
			if (this.viewY < 0) {
				this.viewY = 0;
			}
			if (this.viewY + viewHeight > mapHeight * 16) {
				this.viewY = mapHeight * 16 - viewHeight;
			}
		}
		if (this.viewX >= 0) {
			if (facing == 1) {
				if (playerSprite.getX() + 38 < this.viewX - 5 + 176 - cameraRight) {
					this.viewX -= 5;
				} else {
					this.viewX = playerSprite.getX() + 38 + cameraRight - 176;
				}
				if (playerSprite.getX() - cameraLeft < this.viewX) {
					this.viewX = playerSprite.getX() - cameraLeft;
				}
			} else if (facing == 2) {
				// Facing right, the view slides 5 pixels per tick until the sprite's left edge is
				// cameraLeft from the view's left edge. That leaves 176 - 50 - 38 = 88 pixels
				// visible ahead.
				if (playerSprite.getX() > this.viewX + 5 + cameraLeft) {
					this.viewX += 5;
				} else {
					this.viewX = playerSprite.getX() - cameraLeft;
				}
				if (playerSprite.getX() + 38 > this.viewX + 176 - cameraRight) {
					this.viewX = playerSprite.getX() + 38 + cameraRight - 176;
				}
			}
			if (this.viewX < 0) {
				this.viewX = 0;
			}
			if (this.viewX + 176 > mapWidth * 16) {
				this.viewX = mapWidth * 16 - 176;
			}
		}
	}

    /**
     * Decides each tick whether the player stands, lands or falls. Floor below the foot ends a
     * fall with state 7, and so does a platform whose top lies right below the foot. A foot point
     * already inside a platform keeps dropping through fallStep(false), and open space below
     * starts or continues a fall through fallStep(true).
     */
    private void handleLanding() {
        int objectIndex = findPlatformAt(0, 0);
        boolean falling = canPass(playerX, playerSprite.getY() + 37, 1);
        // Same rule as in fallStep: falling is false only when the probe below is false and the
        // current point is true.
        if (!falling && !canPass(playerX, playerY, 1))
            falling = true;
        if (!falling || objectIndex != -1) {
            if (!falling || objectIndex == -1) {
                if (!falling && objectIndex == -1)
                    switch (playerState) {
                        default:
                            return;
                        case 6:
                            setState(7);
                            return;
                    }
                return;
            }
            // findPlatformAt(0, -1) probes the foot row itself. No hit there, with a hit one row
            // lower, means the platform's top is exactly one pixel below the foot, so the player
            // is standing on it.
            if (findPlatformAt(0, -1) == -1) {
                switch (playerState) {
                    case 6:
                        setState(7);
                        break;
                    default:
                        break;
                }
                return;
            } else {
                switch (playerState) {
                    case 8:
                    case 9:
                        return;

                    default:
                        return;

                    // States 3 and 4 are stored as 1 before the fall. resumeState keeps the state to
                    // restore on landing, which movePlayer passes back to setState.
                    case 3:
                    case 4:
                        playerState = 1;
                    case 0:
                    case 1:
                    case 2:
                        resumeState = playerState;
                        setState(6);
                        fallTicks = 0;
                        break;

                    case 6:
                        break;

                    // State 10 does not fall while stateBeforeShot is 5.
                    case 10:
                        if (stateBeforeShot == 5)
                            return;
                        break;
                }
                // With snapping off, a player already inside a platform keeps dropping instead of
                // being snapped onto that platform.
                fallStep(false);
                return;
            }
        }
        // Nothing below: ground states start falling with fallTicks reset, a falling state
        // continues, and every other state returns unchanged.
        switch (playerState) {
            default:
                return;

            case 3:
            case 4:
                playerState = 1;
            case 0:
            case 1:
            case 2:
                resumeState = playerState;
                setState(6);
                fallTicks = 0;
                break;

            case 6:
                break;

            case 8:
            case 9:
                return;

            case 10:
                if (stateBeforeShot == 5)
                    return;
                break;
        }
        fallStep(true);
    }

    /**
     * One fall tick of 4 + fallTicks pixels. With snapToGround, a platform at the destination
     * catches the player on its top. A blocked destination puts the foot on the last row of the
     * tile above it: playerY 70 with step 10 probes row 80, giving sprite y 43 and playerY 79.
     * Both kinds of landing set state 7.
     */
    private void fallStep(boolean snapToGround) {
        int step = 4 + fallTicks;
        int objectIndex = findPlatformAt(0, step);
        boolean falling = canPass(playerX, playerY + step, 1);
        // falling ends up false only when the lower probe is false and the current point is true.
        // In every other case the fall goes on.
        if (!falling && !canPass(playerX, playerY, 1))
            falling = true;
        if (falling && objectIndex == -1) {
            movePlayer(0, step);
            if (step < 15)
                fallTicks++;
        } else if (falling && objectIndex >= 0) {
            if (snapToGround) {
                playerSprite.setPosition(playerSprite.getX(), sprites[objectIndex].getY() - 37);
                setState(7);
                updatePlayerXY();
            } else {
                movePlayer(0, step);
                if (step < 15)
                    fallTicks++;
            }
        } else if (!falling) {
            playerSprite.setPosition(playerSprite.getX(), (playerY + step) / 16 * 16 - 37);
            updatePlayerXY();
            setState(7);
        }
    }

    /**
     * Drops explosionSprite by 4 + fallTicks while the probe below its foot is true. Otherwise it
     * snaps to the next tile boundary. For example, y 50 gives ((50 + 36) / 16 + 1) * 16 - 36 =
     * 60. As in fallStep, the step stops growing at 15, so it cannot pass through a whole tile.
     */
    private void dropExplosion() {
        if (canPass(explosionSprite.getX() + 39, explosionSprite.getY() + 36 + 4 + fallTicks, 1)) {
            explosionSprite.setPosition(explosionSprite.getX(), explosionSprite.getY() + 4 + fallTicks);
            if (4 + fallTicks < 15)
                fallTicks++;
        } else {
            explosionSprite.setPosition(explosionSprite.getX(), ((explosionSprite.getY() + 36) / 16 + 1) * 16 - 36);
        }
    }

    /**
     * Moves horizontally only if both the foot point and the point one tile higher pass
     * isPassable. Otherwise dx is cleared and only the vertical part is tried.
     */
    private void movePlayer(int dx, int dy, int mask) {
        if (dx != 0) {
            int objectIndex = findPlatformAt(dx, dy);
            // Steps onto an object at the destination only when none is underfoot now, then
            // restores the state saved in resumeState.
            if (objectIndex != -1 && findPlatformAt(0, 0) == -1) {
                playerSprite.setPosition(playerSprite.getX() + dx, sprites[objectIndex].getY() - 37);
                updatePlayerXY();
                setState(resumeState);
                return;
            }
            // The foot destination must pass the direction mask plus the fall bit 1; the point 16
            // pixels higher only needs the direction mask.
            if (!isPassable(playerX + dx, playerY + dy, 1 + mask, true) || !isPassable(playerX + dx, (playerY - 16) + dy, mask, true))
                dx = 0;
            else
                movePlayer(dx, dy);
        }
        if (dx == 0) {
            int objectIndex = findPlatformAt(0, dy);
            if (objectIndex != -1) {
                playerSprite.setPosition(playerSprite.getX(), sprites[objectIndex].getY() - 37);
                updatePlayerXY();
                setState(resumeState);
                return;
            }
            // A move that stays within the same tile row needs no check.
            if (playerY / 16 == (playerY + dy) / 16)
                movePlayer(0, dy);
            else if (!isPassable(playerX, playerY + dy, 1, true)) {
                // Crossing into a row that fails isPassable lands the feet on the top of the
                // next tile down, for example playerY 70 gives (4 + 1) * 16 - 37 = 43.
                playerSprite.setPosition(playerSprite.getX(), (playerY / 16 + 1) * 16 - 37);
                updatePlayerXY();
                setState(resumeState);
            } else {
                movePlayer(0, dy);
            }
        }
    }

    /**
     * Falls when the point one tile above the feet is false for canPass. Otherwise it either
     * moves fully or moves only vertically.
     */
    private void moveOrStop(int dx, int dy, int mask) {
        // The head point 16 pixels up needs mask + 2, which adds the upward bit to the direction
        // bit; the foot point needs only mask.
        if (!(dx != 0 && canPass(playerX + dx, playerY + dy, mask) && canPass(playerX + dx, (playerY - 16) + dy, mask + 2))) {
            if (!canPass(playerX, (playerY - 16) + dy, 2)) {
                setState(6);
                fallTicks = 0;
            } else {
                movePlayer(0, dy);
            }
        } else {
            movePlayer(dx, dy);
        }
    }

    /**
     * Moves a ground-state player on a kind 2, 3 or 6 cell by 4 pixels per tick. Kinds 2 and 3
     * push left and right only when their flag is 1, with no passability checks. Kind 6 pushes
     * left on flag 0 and right on flag 1 when the way is open, and checks the head point too
     * unless the player is crouching or crawling.
     */
    private void checkConveyor() {
        tileCol = playerX / 16;
        tileRow = (playerY + 1) / 16;
        if (tileCol < 0 || tileRow < 0 || tileCol >= mapWidth || tileRow >= mapHeight)
            return;
        switch (cellKinds[tileCol][tileRow]) {
            default:
                return;

            case 2:
                if ((playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) && cellFlags[tileCol][tileRow] == 1)
                    movePlayer(-4, 0);
                return;

            case 3:
                if ((playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) && cellFlags[tileCol][tileRow] == 1)
                    movePlayer(4, 0);
                return;

            case 6:
                if (playerState == 1 || playerState == 2 || playerState == 0) {
                    if (cellFlags[tileCol][tileRow] == 0) {
                        if (canPass(playerX - 4, playerY, 4) && canPass(playerX - 4, playerY - 16, 4))
                            movePlayer(-4, 0);
                    } else if (canPass(playerX + 4, playerY, 8) && canPass(playerX + 4, playerY - 16, 8))
                        movePlayer(4, 0);
                } else if (playerState == 4 || playerState == 3) {
                    if (cellFlags[tileCol][tileRow] == 0) {
                        if (canPass(playerX - 4, playerY, 4))
                            movePlayer(-4, 0);
                    } else if (canPass(playerX + 4, playerY, 8))
                        movePlayer(4, 0);
                }
                return;
        }
    }


    // Places the player on the second teleport cell of the given group and recentres the view.
    private void teleportTo(int group) {
        // Scans row by row and counts matching teleports, so only the second one found is used. Later
        // matches push the count past 2 and are skipped.
        int teleportCount = 0;
        for (int row = 0; row < mapHeight; row++) {
            int col = 0;
            while (col < mapWidth) {
                if (cellKinds[col][row] != 10 || cellGroups[col][row] != group || ++teleportCount != 2) {
                    col++;
                    continue;
                }
                // The sprite's y of row * 16 - 37 puts the foot on row * 16 - 1, the last row of
                // the cell above the teleport.
                playerSprite.setPosition(col * 16 + 8 - 19, row * 16 - 37);
                updatePlayerXY();
                updateCamera();
                // The camera may have jumped far, so the whole block buffer is re-rendered rather
                // than scrolled.
                bufferColumn = viewX / 32;
                bufferRow = viewY / 32;
                flushMapBuffer();
                break;
            }
        }

    }

    /**
     * Advances player shots, then hostile shots. A player shot is tested at its centre, 2 pixels
     * into the 4x4 sprite. A cell blocked for shots removes it with a burst, and switch cells
     * (kinds 4 and 13) and kind 9 cells consume it. Otherwise the shot moves 9 pixels and can hit
     * one enemy.
     */
    private void updateBullets() {
        for (int index = bullets.length - 1; index >= 0; index--) {
            if (bullets[index] == null) continue;
            int x = bullets[index].getX() + 2;
            int y = bullets[index].getY() + 2;
            if (!isPassable(x, y, 16, false))
                removeBullet(x, y, index);
            else {
                int kind = getTile(x, y, 0);
                int flag = getTile(x, y, 1);
                int group = getTile(x, y, 2);
                switch (kind) {
                    default:
                        break;

                    case 4:
                        toggleSwitches(flag);
                        clearGroupTiles(group);
                        updateTiles(4, group);
                        removeBullet(x, y, index);
                        break;

                    case 13:
                        toggleSwitches(flag);
                        clearGroupTiles(group);
                        updateTiles(13, group);
                        removeBullet(x, y, index);
                        break;

                    // Kind 9 is consumed. Its cell kind is cleared so it cannot trigger again, and
                    // collectiblesFound goes up by one.
                    case 9:
                        clearGroupTiles(group);
                        cellKinds[x / 16][y / 16] = 0;
                        collectiblesFound++;
                        removeBullet(x, y, index);
                        break;
                }
                if (bullets[index] != null) {
                    if (bulletDirections[index] == 1)
                        bullets[index].setPosition(bullets[index].getX() - 9, bullets[index].getY());
                    else
                        bullets[index].setPosition(bullets[index].getX() + 9, bullets[index].getY());
                    for (int spriteIndex = 0; spriteIndex < spawnTable.length; spriteIndex++) {
                        if (sprites[spriteIndex] == null)
                            continue;
                        // collidesWith reports nothing for invisible sprites, and the previous
                        // tick's culling hid off-screen ones, so every object is made visible
                        // before testing. updateFrame culls again at the end of the tick. The
                        // cheap bounding-box test runs before the pixel test.
                        if (sprites[spriteIndex] != playerSprite)
                            sprites[spriteIndex].setVisible(true);
                        switch (spawnTable[spriteIndex][0]) {
                            case 7:
                                // Kind 7 objects in states 2 and 3 let shots pass through them.
                                if (walkerStates[spawnTable[spriteIndex][1]] > 1)
                                    break;
                                // fall through
                            case 3:
                            case 5:
                                if (bullets[index].collidesWith(sprites[spriteIndex], false) && bullets[index].collidesWith(sprites[spriteIndex], true)) {
                                    hitObject(spriteIndex);
                                    layers.remove(bullets[index]);
                                    bullets[index] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        if (bullets[index] == null)
                            break;
                    }
                }
            }
        }

        // A hostile shot that leaves free space vanishes. One that hits the player costs 100
        // energy, leaves a burst and sets hitFlash.
        for (int index = enemyShots.length - 1; index >= 0; index--) {
            if (enemyShots[index] == null)
                continue;
            if (!isPassable(enemyShots[index].getX() + enemyShots[index].getWidth() / 2, enemyShots[index].getY() + enemyShots[index].getHeight() / 2, 16, false)) {
                layers.remove(enemyShots[index]);
                enemyShots[index] = null;
                continue;
            }
            // While blinking hides the player sprite, collidesWith finds no hit, so a hostile shot
            // can pass through on those ticks.
            if (enemyShots[index].collidesWith(playerSprite, false) && enemyShots[index].collidesWith(playerSprite, true)) {
                spawnBurst(playerX - 18, playerSprite.getY() + 18 - 17);
                layers.remove(enemyShots[index]);
                enemyShots[index] = null;
                drainEnergy(100);
                hitFlash = true;
                continue;
            }
            switch (enemyShotDirections[index]) {
                case 1:
                    enemyShots[index].setPosition(enemyShots[index].getX() - 9, enemyShots[index].getY());
                    break;

                case 2:
                    enemyShots[index].setPosition(enemyShots[index].getX() + 9, enemyShots[index].getY());
                    break;
            }
        }

    }

    /**
     * Standing in a kind 13 cell at mid-body height toggles that cell instead of shooting.
     * Otherwise the last free of the 10 slots is used and 2 energy is spent; when every slot is
     * taken, nothing happens. offset is the shot's height below the sprite's top: 21 standing, 24
     * crouching.
     */
    private void fireBullet(int offset) {
        tileCol = playerX / 16;
        tileRow = (playerSprite.getY() + playerSprite.getHeight() / 2) / 16;
        if (cellKinds[tileCol][tileRow] == 13) {
            toggleSwitches(cellFlags[tileCol][tileRow]);
            clearGroupTiles(cellGroups[tileCol][tileRow]);
            updateTiles(13, cellGroups[tileCol][tileRow]);
        } else {
            for (int slot = bullets.length - 1; slot >= 0; slot--) {
                if (bullets[slot] != null)
                    continue;
                drainEnergy(2);
                int y = playerSprite.getY() + offset + 2;
                if (facing == 1) {
                    int x = playerSprite.getX() - 2;
                    // If the muzzle point is already blocked for shots, only a burst appears and
                    // the slot stays free.
                    if (!isPassable(x, y, 16, false)) {
                        spawnBurst(x - 18, y - 17);
                        return;
                    }
                    bullets[slot] = new Sprite(images[11], 4, 4);
                    layers.insert(bullets[slot], 1);
                    bullets[slot].setPosition(playerSprite.getX() - 4, playerSprite.getY() + offset);
                    bulletDirections[slot] = 1;
                    return;
                }
                // Facing right, the shot starts at the sprite's right edge, 38 pixels from its x.
                int x = playerSprite.getX() + 38 + 2;
                if (!isPassable(x, y, 16, false))
                    spawnBurst(x - 18, y - 17);
                else {
                    bullets[slot] = new Sprite(images[11], 4, 4);
                    layers.insert(bullets[slot], 1);
                    bullets[slot].setPosition(playerSprite.getX() + 38, playerSprite.getY() + offset);
                    bulletDirections[slot] = 2;
                }
                return;
            }
        }
    }

    /**
     * The burst is centred on the shot's test point.
     */
    private void removeBullet(int x, int y, int index) {
        spawnBurst(x - 18, y - 17);
        layers.remove(bullets[index]);
        bullets[index] = null;
    }

    /**
     * Fills the last free hostile slot; with all 10 in use, the shot is dropped.
     */
    private void spawnEnemyShot(int x, int y, byte direction, int imageIndex, int width, int height) {
        for (int slot = enemyShots.length - 1; slot >= 0; slot--) {
            if (enemyShots[slot] != null)
                continue;
            enemyShots[slot] = new Sprite(images[imageIndex], width, height);
            enemyShots[slot].setPosition(x, y);
            enemyShotDirections[slot] = direction;
            layers.insert(enemyShots[slot], 1);
            break;
        }

    }

    /**
     * Sets the sprite transform from orientation and shifts the position by one width or height
     * according to the flag bits. setTransform pivots on the reference pixel, so the shift keeps
     * the image over the intended cell.
     */
    private static void flipSprite(Sprite sprite, int flags, int orientation) {
        // Orientation values double as flag sets: bit 1 faces left, bit 2 faces right and bit 4
        // flips vertically, so 5 and 6 are the flipped left and right forms. flags describes the
        // sprite's current form.
        switch (orientation) {
            default:
                break;

            case 0:
            case 2:
                if ((flags & 1) == 1)
                    sprite.setPosition(sprite.getX() - sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 4)
                    sprite.setPosition(sprite.getX(), sprite.getY() - sprite.getHeight());
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 6:
                if ((flags & 1) == 1)
                    sprite.setPosition(sprite.getX() - sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 0)
                    sprite.setPosition(sprite.getX(), sprite.getY() + sprite.getHeight());
                sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                break;

            case 1:
                if ((flags & 2) == 2)
                    sprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 4)
                    sprite.setPosition(sprite.getX(), sprite.getY() - sprite.getHeight());
                sprite.setTransform(Sprite.TRANS_MIRROR);
                break;

            case 5:
                if ((flags & 2) == 2)
                    sprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 0)
                    sprite.setPosition(sprite.getX(), sprite.getY() + sprite.getHeight());
                sprite.setTransform(Sprite.TRANS_ROT180);
                break;
        }
    }

    /**
     * Bursts go in layer 0 and are tracked in bursts until their animation ends.
     */
    private void spawnBurst(int x, int y) {
        Sprite sprite = new Sprite(images[1], 36, 34);
        // Callers subtract 18 and 17 from a point so that the 36x34 frame is centred on it.
        sprite.setPosition(x, y);
        bursts.addElement(sprite);
        layers.insert(sprite, 0);
    }

    /**
     * Each burst rises 3 pixels per frame and is removed once its frame sequence wraps back to 0,
     * after one pass through its frames. The loop runs backwards so each removal leaves the
     * indexes still to visit valid.
     */
    private void updateBursts() {
        if (bursts.size() == 0)
            return;
        int index = bursts.size() - 1;
        for (; index >= 0; index--) {
            Sprite shot = (Sprite) bursts.elementAt(index);
            shot.setPosition(shot.getX(), shot.getY() - 3);
            shot.nextFrame();
            if (shot.getFrame() == 0) {
                bursts.removeElementAt(index);
                layers.remove(shot);
            }
        }

    }

    /**
     * Toggles every kind 4 cell with this flag between the matching entries of switchTilesA and
     * switchTilesB. Kind 13 cells toggle between standSwitchTilesA and standSwitchTilesB. Each
     * such cell must hold a frame from one of its two sets.
     */
    private void toggleSwitches(int flag) {
        // dirty holds one flag per buffer block, sized like mapBuffer.
        boolean[][] dirty = new boolean[mapBuffer.length][mapBuffer[0].length];
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (cellKinds[col][row] == 4 && cellFlags[col][row] == flag) {
                    if (indexIn(getTile(middleTiles, col, row), switchTilesA) != -1)
                        setTile(middleTiles, col, row, switchTilesB[indexIn(getTile(middleTiles, col, row), switchTilesA)]);
                    else
                        setTile(middleTiles, col, row, switchTilesA[indexIn(getTile(middleTiles, col, row), switchTilesB)]);
                    markDirty(dirty, col, row);
                }
                if (cellKinds[col][row] == 13 && cellFlags[col][row] == flag) {
                    if (indexIn(getTile(middleTiles, col, row), standSwitchTilesA) != -1)
                        setTile(middleTiles, col, row, standSwitchTilesB[indexIn(getTile(middleTiles, col, row), standSwitchTilesA)]);
                    else
                        setTile(middleTiles, col, row, standSwitchTilesA[indexIn(getTile(middleTiles, col, row), standSwitchTilesB)]);
                    markDirty(dirty, col, row);
                }
            }

        }

        // Only the buffer cells marked in dirty are redrawn.
        redrawDirtyTiles(dirty);
    }

    /**
     * Grid helpers using the [column][row] order that every level grid follows.
     */
    private static void setTile(short[][] grid, int x, int y, int value) {
        grid[x][y] = (short) value;
    }

    private static int getTile(short[][] grid, int x, int y) {
        return grid[x][y];
    }

    // Flags the buffer cell (two map tiles wide and high) holding this tile, if it is inside the buffer.
    private void markDirty(boolean[][] dirty, int x, int y) {
        int column = x / 2;
        int row = y / 2;
        if (column >= bufferColumn && column < bufferColumn + mapBuffer.length)
            if (row >= bufferRow && row < bufferRow + mapBuffer[0].length)
                dirty[column - bufferColumn][row - bufferRow] = true;
    }

	
	/**
	 * Toggles the switchable tiles of the given group, skipping tiles of kind {@code skipKind},
	 * and redraws the changed ones; when no tile changed, toggles the group's level objects instead.
	 */
	private void updateTiles(int skipKind, int group) {
		
		int i,j;
		short animation;
		boolean tileMatched = false;
		boolean[][] dirty=new boolean[mapBuffer.length][mapBuffer[0].length];
		
		for (i = 0; i < mapWidth; i++) {
			for (j = 0; j < mapHeight; j++) {
				// A tile is touched only when its group in cellGroups matches and its kind
				// differs from skipKind, so the calling kind can exclude itself.
				if (cellKinds[i][j] != skipKind && cellGroups[i][j] == group) {
					
					switch (cellKinds[i][j]) {
					case 11:
						tileMatched = true;
						if (cellFlags[i][j] == 0) {
							// Only still tiles 0, 2 and 3 start an animation; any other tile
							// stays still with its flag at 0.
							if (getTile(middleTiles, i, j) == 0) {
								animation = 6;
							} else if (getTile(middleTiles, i, j) == 2) {
								animation = 5;
							} else if(getTile(middleTiles, i, j) == 3) {
								animation = 7;
							}else{
								break;
							}
							cellFlags[i][j] = 1;
							cellAnims[i][j] = animation;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							// cellAnims holds a 1-based row of tileAnims, so 0 means no animation
							// and rows are read at cellAnims - 1.
							if (tileAnims[cellAnims[i][j] - 1][0] == tileAnims[4][0]) {
								setTile(middleTiles, i, j, 2);
								markDirty(dirty, i, j);
							}else if(tileAnims[cellAnims[i][j] - 1][0] == tileAnims[6][0]){
								setTile(middleTiles, i, j, 3);
								markDirty(dirty, i, j);
							}
							cellAnims[i][j] = 0;
							
						}
					break;
						
						
					case 2:
					case 3:
						tileMatched = true;
						if (cellFlags[i][j] == 0) {
							// Rows 8 to 15 of tileAnims list the tiles that can switch; the row
							// found picks the animation, e.g. row 9 on kind 2 gives 18, on kind 3
							// gives 10.
							for (animation = 8; animation <= 15; animation++) {   //look for the table holding the current tile
								if (indexIn(getTile(middleTiles, i, j), tileAnims[animation] ) != -1) {
									setTile(middleTiles, i, j, 0);
									if(cellKinds[i][j] == 2){
										cellAnims[i][j] = (short) (animation + 8 + 1);
									}else{
										cellAnims[i][j] = (short) (animation + 0 + 1);
									}
									cellFlags[i][j] = 1;
									break;
								}
							}
						} else {                                                      //the tile is currently being animated
							// Switching kinds 2 and 3 off shows the first frame of the cell's
							// animation row as a still tile.
							setTile(middleTiles, i, j, tileAnims[cellAnims[i][j] - 1][0]);
							markDirty(dirty, i, j);
							cellAnims[i][j] = 0;
							cellFlags[i][j] = 0;
						}
						break;
						
					case 5:
						tileMatched = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							// Switching a kind 5 cell on: an empty cell gets 1-based row 2, while
							// a filled cell is emptied and gets row 3.
							if (getTile(middleTiles, i, j) == 0) {
								animation = 2;
							}else{
								setTile(middleTiles, i, j, 0);
								animation = 3;
								
							}
							cellAnims[i][j] = animation;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							// Switching kind 5 off writes back row 2's first tile only when the
							// cell was animating with that row (1-based 3), which is the
							// filled-cell case.
							if (tileAnims[cellAnims[i][j] - 1][0] == tileAnims[2][0]) {
								setTile(middleTiles, i, j, tileAnims[2][0]);
								markDirty(dirty, i, j);
							}
							cellAnims[i][j] = 0;
							
						}
						break;
					
					case 6:
						tileMatched = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							// Kind 6 keeps its animation and only shifts it by 8 rows, down when
							// switched on and back up when off, so the two halves of tileAnims
							// must line up 8 apart.
							animation = (short) (cellAnims[i][j] - 8);                    
							
						}
						else {
							cellFlags[i][j] = 0;
							animation = (short) (cellAnims[i][j] + 8);
							
						}
						cellAnims[i][j] = animation;
						break;
					
					case 12:
					{
						tileMatched = true;
						if (cellFlags[i][j] == 0) {
							if (getTile(middleTiles, i, j) == 0) {
								// Still tiles 0, 150 and 165 pick 1-based rows 26, 25 and 27.
								// Switching off writes back 150 or 165 for rows 25 and 27.
								animation = 26;
							} else if (getTile(middleTiles, i, j) == 150) {
								animation = 25;
							}else if(getTile(middleTiles, i, j) == 165){
								animation = 27;
							}else{
								break;
							}
							cellFlags[i][j] = 1;
							cellAnims[i][j] = animation;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							if (tileAnims[cellAnims[i][j] - 1][0] == tileAnims[24][0]) {
								setTile(middleTiles, i, j, 150);
								markDirty(dirty, i, j);
							}else if(tileAnims[cellAnims[i][j] - 1][0] == tileAnims[24+2][0]){
								setTile(middleTiles, i, j, 165);
								markDirty(dirty, i, j);
							}
							cellAnims[i][j] = 0;
							
						}
						break;
					}	
					
					default:
						break;
					}
				}
			}
		}
		redrawDirtyTiles(dirty);

		if (!tileMatched) {
			for (i = 0; i < spawnTable.length; i++) {
				switch (spawnTable[i][0]) {
				
				case 9:
				case 18:
					if (platformGroups[spawnTable[i][1]] == group) {
						platformOn[spawnTable[i][1]] = (short) (platformOn[spawnTable[i][1]] == 0 ? 1 : 0);
					}
					break;
					
				default:
					break;
				}
			}
		}
	}

	
	/**
	 * Drains energy level, performing a death check.
	 */
	private void drainEnergy(int value) {
		if (energyDrains) {
			energy -= value;
		}
		// The death check runs even when drains are off, and setState ignores repeat calls once
		// the player is exploding.
		if (energy <= 0) {
			energy = 0;
			setState(13);
		}
	}
	

	/**
	 * Handles the tile at the player's position (row taken from the sprite);
	 * returns whether a message was shown.
	 */
	private boolean checkHazard(boolean forceShow) { 
		int messageNumber;
		boolean messageShown = false;

		tileCol = playerX / 16;
		// Probes 7 pixels below the sprite's top, near its upper edge, not the foot point.
		tileRow = (playerSprite.getY() + 7) / 16;
		if (tileCol < 0 || tileRow < 0 || tileCol >= cellKinds.length || tileRow >= cellKinds[0].length) {
			return false;
		}
		switch (cellKinds[tileCol][tileRow]) {
		
		case 1: //message tile
			// Bit 7 of a message tile's flag marks it as shown, and the low 7 bits are a 1-based
			// message number counted from messages[30]. Flag 3 shows messages[32] and then becomes
			// 0x83.
			boolean seenBefore = ((cellFlags[tileCol][tileRow] >> 7) & 1) != 0;
			boolean showIt = !seenBefore;
			messageNumber = showIt ? (cellFlags[tileCol][tileRow]) : (cellFlags[tileCol][tileRow] & 0x7F);
			// A new message needs hints on; forceShow forces display even for seen ones.
			if ((showIt && hintsOn) || forceShow) {
				prepareText(messages[30 + (messageNumber - 1)]); 
				setScreen(11);
				if (showIt) cellFlags[tileCol][tileRow] |= 0x80;
				messageShown = true;
			} 
			break;
		
		case 7: //exit
			handleExit();
			break;
		
		case 11:
		case 12:
			if (cellFlags[tileCol][tileRow] == 1) {
				// Blinking gives a hit-free window until blinkEnd, and state 14 is immune, so
				// standing on a hazard drains energy once per second at most.
				if (!blinking && playerState != 14) {
					drainEnergy(250);
					hitFlash = true;
					// blinkEnd holds the end time, one second after the hit.
					blinkEnd = clock + 1000;
					blinking = true;
					// In integer arithmetic the y expression is the sprite's top plus 9 - 8, that
					// is plus 1.
					spawnBurst(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;
		
		default:
			break;
		}

		return messageShown;
	}
	
	/**
	 * Handles the tile at the player's position: hazards, exit and collectibles
	 */
	private void handleTileEvents() { 
		tileCol = playerX / 16;
		tileRow = playerY / 16;
		if (tileCol < 0 || tileRow < 0 || tileCol >= cellKinds.length || tileRow >= cellKinds[0].length) return;
		switch (cellKinds[tileCol][tileRow]) {
		// Kind 5 hazards cost 150 energy and kinds 11 and 12 cost 250, each only when its flag is
		// 1; kind 16 always costs 250. All of them respect the blinking window and state 14.
		case 5:
			if (cellFlags[tileCol][tileRow] == 1) {
				if (!blinking && playerState != 14) {
					drainEnergy(150); 
					hitFlash = true;
					blinkEnd = clock + 1000;
					blinking = true;
					spawnBurst(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;

		case 7: //exit
			 
			handleExit();
			break;

		case 11:
		case 12:
			if (cellFlags[tileCol][tileRow] == 1) {
				if (!blinking && playerState != 14) {
					drainEnergy(250);
					hitFlash = true;
					blinkEnd = clock + 1000;
					blinking = true;
					spawnBurst(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;
			
		case 15: //collectible, removed from the map
			
			// The cell's kind is cleared so it counts only once; no tile is changed.
			collectiblesFound++;
			cellKinds[tileCol][tileRow] = 0;
			break;
			
		case 16:
			
			if (!blinking && playerState != 14) {
				drainEnergy(250);
				hitFlash = true;
				blinkEnd = clock + 1000;
				blinking = true;
				spawnBurst(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
			}
			break;
		default:
			
			break;
		}
		
	}
	
	/**
	 * Handles level exit
	 */
	private void handleExit() {
		// checkHazard and handleTileEvents can both reach the exit in the same tick; this screen
		// guard makes the second call do nothing.
		if (GameScreen.screenState == 12 || GameScreen.screenState == 18) return;
		
		levelIndex++;

		// Index 20 means the last level was left, and the final transition (18) replaces the stats
		// screen.
		if (levelIndex >= 20) {
			
			setScreen(18);
		} else {
			
			setScreen(12);
			
			prepareLevelEnd();
			
			
			// reachedLevel records the furthest level index reached.
			if (levelIndex > reachedLevel) reachedLevel = levelIndex;
		}
	}
	
	/**
	 * Returns the index of the platform (object kind 9 or 18) under the player's position, or -1
	 */
	private int findPlatformAt(int dx, int dy) {
		int i;
		for (i = 0; i < spawnTable.length; i++) {
			switch (spawnTable[i][0]) {
				
				case 9:
				case 18:{
					// The probe point is the player position shifted by dx and dy plus one pixel
					// down; only object kinds 9 and 18 are tested, and the first hit in table
					// order wins.
					if (overlaps(playerX + 0 + dx, playerY + 1 + dy, sprites[i])) return i;
				}
				break;
				
				default:
				break;
			}
			
		}
		return -1;
	}

	/**
	 * Overlap helper
	 */
	private static boolean overlaps(int x, int y, Sprite sprite) {
		// Both edges are inclusive, so a point at x + width or y + height, one pixel past the
		// sprite, still counts.
		if (x < sprite.getX() || x > sprite.getX() + sprite.getWidth()) return false;
		if (y < sprite.getY() || y > sprite.getY() + sprite.getHeight()) return false;
		return true;
	}

    /**
     * Updates every level object once per tick by kind. 3 hops, 5 patrols and shoots, and 7 walks
     * and shoots. 9 and 18 move and carry the player, 20 animates and awards points, 22 grants a
     * bonus and 23 becomes a key. The loop runs from the last object, and a removal only nulls the
     * slot.
     */
    private void updateObjects() {
        for (int i = spawnTable.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {

                switch (spawnTable[i][0]) {
                    case 3:
                        // While freezeTimer is positive, hostile types 3, 5 and 7 are frozen. The
                        // continue also skips their contact damage.
                        if (freezeTimer > 0) {
                            continue;
                        }

                        // hopperSteps acts as a hop step. A value of 0 means standing, so the
                        // sprite can turn at a patrol edge. Values 1 to 10 index hopOffsets at
                        // (step - 1).
                        switch (hopperSteps[spawnTable[i][1]] & 0xf) {
                            case 0:
                                sprites[i].setFrame(0);
                                hopperSteps[spawnTable[i][1]] = 1;
                                if (hopperDirections[spawnTable[i][1]] == 1) {
                                    if (sprites[i].getX() < hopperLeftTile[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], 1, 2);
                                        hopperDirections[spawnTable[i][1]] = 2;
                                        break;
                                    }
                                } else if (sprites[i].getX() + 16 > hopperRightTile[spawnTable[i][1]] * 16) {
                                    flipSprite(sprites[i], 2, 1);
                                    hopperDirections[spawnTable[i][1]] = 1;
                                }
                                break;

                            default:
                                sprites[i].setFrame(1);
                                // After step 10 the hop ends and the sprite returns to standing.
                                // hopOffsets sums to zero (-25 + 25), so every hop lands at the
                                // height where it started.
                                if (hopperSteps[spawnTable[i][1]] > hopOffsets.length) {
                                    hopperSteps[spawnTable[i][1]] = 0;
                                    break;
                                }
                                sprites[i].setFrame(hopOffsets[hopperSteps[spawnTable[i][1]] - 1] >= 0 ? 2 : 1);
                                int stepX = 0;
                                if (hopperDirections[spawnTable[i][1]] == 1) {
                                    stepX = -2;
                                } else {
                                    stepX = 2;
                                }
                                // Each hop step moves 2 pixels sideways, so a full hop covers 20
                                // pixels.
                                sprites[i].setPosition(sprites[i].getX() + stepX, sprites[i].getY() + hopOffsets[hopperSteps[spawnTable[i][1]] - 1]);
                                hopperSteps[spawnTable[i][1]] = (short) (hopperSteps[spawnTable[i][1]] + 1);
                                break;
                        }
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            drainEnergy(250);
                            hitFlash = true;
                            blinkEnd = clock + 1000L;
                            blinking = true;
                            spawnBurst(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 5:
                        if (freezeTimer > 0) {
                            continue;
                        }
                        int variant = 0;
                        switch (flyerState[spawnTable[i][1]]) {
                            case 0:
                                variant = 0;
                                // Bit 4 of the flags selects the vertically flipped orientations,
                                // 5 and 6.
                                if ((flyerFlags[spawnTable[i][1]] & 4) == 4) {
                                    variant = 4;
                                }
                                if ((flyerFlags[spawnTable[i][1]] & 1) == 1) {
                                    // Moving left: past the left bound the object turns and its
                                    // flags become right-facing. Only sequence indexes 0 to 2 move
                                    // it, so it advances in bursts.
                                    if (sprites[i].getX() < flyerLeftTile[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], flyerFlags[spawnTable[i][1]], 2 + variant);
                                        flyerFlags[spawnTable[i][1]] = (short) (byte) (2 + variant);
                                        break;
                                    }
                                    if (sprites[i].getFrame() < 3) {
                                        sprites[i].setPosition(sprites[i].getX() - 2, sprites[i].getY());
                                    }
                                    if (sprites[i].getFrame() == 5) {
                                        // At the last index of the bounce sequence,
                                        // random.nextInt() may be negative, and % 3 gives 0 for
                                        // about a third of values, so about a third of the passes
                                        // end in a shot.
                                        if (random.nextInt() % 3 == 0) {
                                            sprites[i].setFrameSequence(null);
                                            sprites[i].setFrame(4);
                                            flyerState[spawnTable[i][1]] = 1;
                                        } else {
                                            sprites[i].nextFrame();
                                        }
                                    } else {
                                        sprites[i].nextFrame();
                                    }
                                    break;
                                }
                                // Moving right turns once x + 29 passes the right edge of the
                                // bound's tile column.
                                if (sprites[i].getX() + 29 > (flyerRightTile[spawnTable[i][1]] + 1) * 16) {
                                    flipSprite(sprites[i], flyerFlags[spawnTable[i][1]], 1 + variant);
                                    flyerFlags[spawnTable[i][1]] = (short) (byte) (1 + variant);
                                    break;
                                }
                                if (sprites[i].getFrame() > 2) {
                                    sprites[i].setPosition(sprites[i].getX() + 2, sprites[i].getY());
                                }
                                if (sprites[i].getFrame() == 5) {
                                    if (random.nextInt() % 3 == 0) {
                                        sprites[i].setFrameSequence(null);
                                        sprites[i].setFrame(4);
                                        flyerState[spawnTable[i][1]] = 1;
                                    } else {
                                        sprites[i].nextFrame();
                                    }
                                } else {
                                    sprites[i].nextFrame();
                                }
                                break;

                            case 1:
                                // The shot leaves from the front edge, 11 pixels lower when the
                                // object is flipped; direction 1 moves it left.
                                int shotY = (flyerFlags[spawnTable[i][1]] & 4) == 4 ? sprites[i].getY() + 15 - 4 : sprites[i].getY();
                                int shotX = (flyerFlags[spawnTable[i][1]] & 1) == 1 ? sprites[i].getX() : sprites[i].getX() + sprites[i].getWidth() - 4;
                                int direction = (flyerFlags[spawnTable[i][1]] & 1) == 1 ? 1 : 2;
                                spawnEnemyShot(shotX, shotY, (byte) direction, 11, 4, 4);
                                flyerState[spawnTable[i][1]] = 2;
                                break;

                            case 2:
                                flyerState[spawnTable[i][1]] = 0;
                                sprites[i].setFrameSequence(bounceFrames);
                                // A new sequence starts at index 0, and prevFrame wraps it to the
                                // last index, 5. The next patrol tick therefore gets another
                                // chance to shoot straight away.
                                sprites[i].prevFrame();
                                break;
                        }
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            drainEnergy(250);
                            hitFlash = true;
                            blinkEnd = clock + 1000L;
                            blinking = true;
                            spawnBurst(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 7:
                        if (freezeTimer > 0) {
                            continue;
                        }
                        switch (walkerStates[spawnTable[i][1]]) {
                            case 3:
                                walkerStates[spawnTable[i][1]] = 2;
                                // fall through
                            case 0:
                                // Walking moves 5 pixels per tick and turns at the tile-column
                                // bounds.
                                if (walkerDirections[spawnTable[i][1]] == 1) {
                                    if (sprites[i].getX() < walkerLeftTile[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], 1, 2);
                                        walkerDirections[spawnTable[i][1]] = 2;
                                    } else {
                                        sprites[i].setPosition(sprites[i].getX() - 5, sprites[i].getY());
                                        sprites[i].nextFrame();
                                    }
                                } else if (sprites[i].getX() + 37 > (walkerRightTile[spawnTable[i][1]] + 1) * 16) {
                                    flipSprite(sprites[i], 2, 1);
                                    walkerDirections[spawnTable[i][1]] = 1;
                                } else {
                                    sprites[i].setPosition(sprites[i].getX() + 5, sprites[i].getY());
                                    sprites[i].nextFrame();
                                }
                                // This only fires when walkerShoots is 1 and the player is in front
                                // of the facing side, with roughly a 1-in-13 chance per tick.
                                if (walkerShoots[spawnTable[i][1]] == 1 && random.nextInt() % 13 == 0 && (walkerDirections[spawnTable[i][1]] == 1 && playerSprite.getX() + 38 < sprites[i].getX() || walkerDirections[spawnTable[i][1]] == 2 && playerSprite.getX() > sprites[i].getX() + 37)) {
                                    sprites[i].setFrameSequence(null);
                                    sprites[i].setFrame(4);
                                    walkerStates[spawnTable[i][1]] = 1;
                                }
                                break;

                            case 1:
                                // Shooting plays the raw frame order from frame 4 until it wraps
                                // to 0, then fires a 17x9 shot from the facing side and resumes
                                // walking.
                                sprites[i].nextFrame();
                                if (sprites[i].getFrame() == 0) {
                                    spawnEnemyShot(walkerDirections[spawnTable[i][1]] == 1 ? sprites[i].getX() - 17 : sprites[i].getX() + 37, sprites[i].getY() + 2, (byte) walkerDirections[spawnTable[i][1]], 19, 17, 9);
                                    walkerStates[spawnTable[i][1]] = 0;
                                    sprites[i].setFrameSequence(walkerFrames);
                                }
                                break;

                            case 2:
                                // States 2 and 3 alternate, and state 3 falls into the walking
                                // code, so such an object walks every second tick.
                                walkerStates[spawnTable[i][1]] = 3;
                                break;
                        }
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            // In states 2 and 3, contact causes no damage. Instead, the first
                            // contact shows message 48 once, guarded by jetpackUnlocked.
                            if (walkerStates[spawnTable[i][1]] > 1) {
                                if (!jetpackUnlocked) {
                                    prepareText(messages[48]);
                                    setScreen(11);
                                    jetpackUnlocked = true;
                                }
                                continue;
                            }
                            drainEnergy(250);
                            hitFlash = true;
                            blinkEnd = clock + 1000L;
                            blinking = true;
                            spawnBurst(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 9:
                    case 18:
                        if (platformOn[spawnTable[i][1]] == 1) {
                            switch (platformMotions[spawnTable[i][1]]) {
                                case 0:
                                    // The player rides the platform only when standing exactly one
                                    // pixel above its top and within its horizontal span. Cases 0
                                    // and 1 move right and left between platformMin and platformMax.
                                    // Cases 2 and 3 move down and up between the same pair.
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        movePlayer(4, 0);
                                    }
                                    sprites[i].setPosition(sprites[i].getX() + 4, sprites[i].getY());
                                    if (sprites[i].getX() + sprites[i].getWidth() >= platformMax[spawnTable[i][1]]) {
                                        platformMotions[spawnTable[i][1]] = 1;
                                    }
                                    break;

                                case 1:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        movePlayer(-4, 0);
                                    }
                                    sprites[i].setPosition(sprites[i].getX() - 4, sprites[i].getY());
                                    if (sprites[i].getX() <= platformMin[spawnTable[i][1]]) {
                                        platformMotions[spawnTable[i][1]] = 0;
                                    }
                                    break;

                                case 2:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        // On a descending platform that reaches floor, the foot
                                        // moves to the last row of its current tile instead of
                                        // following the platform down.
                                        if (canPass(playerX, playerY, 1) && !canPass(playerX, playerY + 4, 1)) {
                                            playerSprite.setPosition(playerSprite.getX(), (playerY / 16 + 1) * 16 - 37);
                                            updatePlayerXY();
                                        } else {
                                            movePlayer(0, 4);
                                        }
                                    }
                                    sprites[i].setPosition(sprites[i].getX(), sprites[i].getY() + 4);
                                    if (sprites[i].getY() + sprites[i].getHeight() >= platformMax[spawnTable[i][1]]) {
                                        platformMotions[spawnTable[i][1]] = 3;
                                    }
                                    break;

                                case 3:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        // When there is headroom, a rising platform puts the
                                        // player into state 6. The prior state is kept in resumeState,
                                        // and states 3 and 4 are reduced to 1 first.
                                        if (!canPass(playerX, playerSprite.getY() - 4, 2)) {
                                            switch (playerState) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                    resumeState = playerState;
                                                    setState(6);
                                                    fallTicks = 0;
                                                    break;

                                                case 3:
                                                case 4:
                                                    playerState = 1;
                                                    resumeState = playerState;
                                                    setState(6);
                                                    fallTicks = 0;
                                                    break;
                                            }
                                        } else {
                                            movePlayer(0, -4);
                                        }
                                    } else if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY < sprites[i].getY() - 1 && playerY >= sprites[i].getY() - 4) {
                                        playerSprite.setPosition(playerSprite.getX(), sprites[i].getY() - 4 - 37);
                                        updatePlayerXY();
                                        switch (playerState) {
                                            case 5:
                                                setState(resumeState);
                                                break;

                                            case 6:
                                                setState(7);
                                                break;
                                        }
                                    }
                                    sprites[i].setPosition(sprites[i].getX(), sprites[i].getY() - 4);
                                    if (sprites[i].getY() <= platformMin[spawnTable[i][1]]) {
                                        platformMotions[spawnTable[i][1]] = 2;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 20:
                        sprites[i].nextFrame();
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            bonusesFound++;
                            // The floating score is centred on the pickup using diskPointsWidth.
                            addPoints(1, sprites[i].getX() + 6 - diskPointsWidth / 2, sprites[i].getY() - 9);
                            sprites[i] = null;
                        }
                        break;

                    case 22:
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            bonusesFound++;
                            switch (sprites[i].getFrame()) {
                                case 0:
                                    // Frame 0 restores 150 energy up to 1000, frame 1 freezes
                                    // enemies for 300 ticks, and frames 2 and 3 add a bomb or a
                                    // mine.
                                    energy = (short) (energy + 150);
                                    if (energy > 1000) {
                                        energy = 1000;
                                    }
                                    break;

                                case 1:
                                    freezeTimer = 300;
                                    break;

                                case 2:
                                    bombsLeft++;
                                    // An selectedWeapon of -1 marks the first pickup of this kind,
                                    // which triggers one icon update.
                                    if (selectedWeapon == -1) {
                                        selectedWeapon = 2;
                                        placeWeaponIcons();
                                    }
                                    break;

                                case 3:
                                    minesLeft++;
                                    if (selectedWeapon == -1) {
                                        selectedWeapon = 3;
                                        placeWeaponIcons();
                                    }
                                    break;
                            }
                            sprites[i] = null;
                        }
                        break;

                    case 23:
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            addKey(sprites[i]);
                            sprites[i] = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Stores the key in the first free of four slots and moves it into the HUD, 9 pixels further
     * left per slot from x 156; a fifth key is not stored. The sprite was taken off the layers, so
     * paintGameScreen draws it directly.
     */
    private void addKey(Sprite sprite) {
        for (int i = 0; i < keySprites.length; i++) {
            if (keySprites[i] == null) {
                keySprites[i] = sprite;
                keySprites[i].setPosition(156 - i * 9, 3);
                return;
            }
        }

    }

    /**
     * Sets up the stats screen. The player is placed left of the screen at y 166, facing right in
     * state 2. The tallies are reset, and the counts are replaced by percentages, so 3 found out
     * of 4 gives 75.
     */
    private void prepareLevelEnd() {
        flipSprite(playerSprite, facing, 2);
        facing = 2;
        playerSprite.setPosition(-38, 166);
        setState(2);
        levelEndPhase = 1;
        collectedTally = 0;
        bonusTally = 0;
        killedTally = 0;
        timeTally = 0L;
        // The tally phase (levelEndPhase 3) counts timeTally up in steps of 10 until it reaches this
        // reduced levelTime.
        levelTime /= 1000L;

        // collected / total as a percentage
        collectiblesFound = (byte) (collectiblesFound * 100 / collectiblesTotal);
        // Same percentage as above; bonusesFound is overwritten with its own share of bonusesTotal, so
        // it no longer holds a raw count after this.
        bonusesFound = (byte) (bonusesFound * 100 / bonusesTotal);
        enemiesKilled = (byte) (enemiesKilled * 100 / enemiesTotal);
        redrawNeeded = true;
    }

    private void updateLevelEnd() {
        // levelEndPhase drives the end-of-stage sequence. Phase 1 walks in 8 pixels per tick, phase 2
        // waits one tick, phases 3 to 6 tally, phase 7 waits, and phase 8 walks out past x = 176.
        switch (levelEndPhase) {
            case 1:
                playerSprite.nextFrame();
                playerSprite.setPosition(playerSprite.getX() + 8, playerSprite.getY());
                // Phase 1 ends after 14 ticks: starting from x -38, the centre x + 19 first
                // exceeds 88 at x 74.
                if (playerSprite.getX() + 19 > 88) {
                    levelEndPhase = 2;
                    setState(0);
                }
                break;

            case 2:
                levelEndPhase = 3;
                break;

            case 3:
                // Time counts in 10-second steps: 125 seconds shows 10, 20 and so on to 120, then
                // 125 on the 13th tick.
                timeTally += 10L;
                if (timeTally > levelTime) {
                    timeTally = levelTime;
                    levelEndPhase = 4;
                    redrawNeeded = true;
                }
                break;

            case 4:
                // The byte tally can reach 110 before clamping, which still fits in a byte.
                killedTally += 10;
                if (killedTally > enemiesKilled) {
                    killedTally = enemiesKilled;
                    levelEndPhase = 5;
                    redrawNeeded = true;
                }
                break;

            case 5:
                collectedTally += 10;
                if (collectedTally > collectiblesFound) {
                    collectedTally = collectiblesFound;
                    levelEndPhase = 6;
                    redrawNeeded = true;
                }
                break;

            case 6:
                bonusTally += 10;
                if (bonusTally > bonusesFound) {
                    bonusTally = bonusesFound;
                    levelEndPhase = 7;
                    redrawNeeded = true;
                }
                break;

            case 7:
                break;

            case 8:
                playerSprite.nextFrame();
                playerSprite.setPosition(playerSprite.getX() + 8, playerSprite.getY());
                if (playerSprite.getX() > 176) {
                    // An index below 20 loads the next level through state 7; otherwise the game
                    // goes on to the score check.
                    if (levelIndex < 20) {
                        setScreen(7);
                    } else {
                        checkHighScore();
                    }
                }
                break;
        }
    }

    /**
     * Every cell of the group loses its foreground tile, and the buffer blocks holding changed
     * cells are redrawn.
     */
    private void clearGroupTiles(int group) {
        boolean dirty[][] = new boolean[mapBuffer.length][mapBuffer[0].length];
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (cellGroups[col][row] == group) {
                    // For kind 14, the saved flag value is copied into cellMasks before its id is
                    // cleared. For kind 9, the id is only cleared.
                    if (cellKinds[col][row] == 14) {
                        cellMasks[col][row] = cellFlags[col][row];
                        setTile(middleTiles, col, row, 0);
                    } else if (cellKinds[col][row] == 9) {
                        setTile(middleTiles, col, row, 0);
                    }
                    setTile(foregroundGrid, col, row, 0);
                    markDirty(dirty, col, row);
                }
            }

        }

        redrawDirtyTiles(dirty);
    }

    /**
     * Adds points and rebuilds the score text: the shown score is the stored one with a 0
     * appended, zero-padded to five characters. So 7 shows 00070 and 123 shows 01230. With points
     * 0, as initGame passes, only the text is refreshed. The floating text position is set in
     * every case but only started for positive points.
     */
    private void addPoints(int points, int x, int y) {
        score += points;
        if (points > 0) {
            pointsText = points + "0";
            pointsTimer = 0;
        }
        if (score > 999) {
            scoreText = "" + score;
        } else if (score > 99) {
            scoreText = "0" + score;
        } else if (score > 9) {
            scoreText = "00" + score;
        } else if (score >= 0) {
            scoreText = "000" + score;
        }
        scoreText = scoreText + "0";
        scoreX = 176 - textWidth(scoreText.toString()) - 3;
        pointsX = x;
        pointsY = y;
    }

    /**
     * Scales the score to its shown value and inserts it before the first lower entry, shifting
     * the rest down and dropping the seventh; then it saves. Ties go below existing entries, so
     * 400 inserted into 500, 400, 300 lands third.
     */
    private void insertHighScore() {
        score *= 10;
        for (int i = 0; i < 7; i++) {
            if (score > highScoreValues[i]) {
                for (int j = 6; j > i; j--) {
                    highScoreValues[j] = highScoreValues[j - 1];
                    highScoreNamesList[j] = highScoreNamesList[j - 1];
                }

                highScoreValues[i] = score;
                highScoreNamesList[i] = playerName;
                break;
            }
        }

        saveScores();
        nameChars = null;
    }

    /**
     * Places a bomb 14 pixels beyond the player's centre when the cell 6 pixels past that is open,
     * and otherwise at the player. bombMove of 1 or -1 starts the slide in updateBomb. Throwing
     * the last bomb switches the selection to mines when any are left.
     */
    private void throwBomb() {
        this.bomb = new Sprite(images[10], 12, 9);
        this.bomb.setFrame(1);
        if (facing == 1) {
            // This y puts the last row of the 9-pixel-high bomb on the foot row.
            if (canPass(playerSprite.getX() + 19 - 14 - 6, playerY - 9 + 1, 4)) {
                this.bomb.setPosition(playerSprite.getX() + 19 - 14 - 12, playerY - 9 + 1);
            } else {
                this.bomb.setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
            }
            this.bombMove = -1;
        } else {
            if (canPass(playerSprite.getX() + 19 + 14 + 6, playerY - 9 + 1, 8)) {
                this.bomb.setPosition(playerSprite.getX() + 19 + 14, playerY - 9 + 1);
            } else {
                this.bomb.setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
            }
            this.bombMove = 1;
        }
        layers.insert(this.bomb, 1);
        bombsLeft--;
        if (bombsLeft == 0) {
            // switch to mines when there are some left
            this.selectedWeapon = (byte) (minesLeft > 0 ? 3 : -1);
            placeWeaponIcons();
        }
    }

    /**
     * Works only from standing or crouching. It uses the last free of five slots, placed and slid
     * like a bomb; when no slot is free, nothing happens.
     */
    private void throwMine() {
        if (playerState != 0 && playerState != 3) {
            return;
        }
        // take the last free slot
        for (int i = mines.length - 1; i >= 0; i--) {
            if (mines[i] != null) {
                continue;
            }
            mines[i] = new Sprite(images[10], 12, 9);
            mines[i].setFrame(0);
            if (facing == 1) {
                if (canPass(playerSprite.getX() + 19 - 14 - 6, playerY - 9 + 1, 4)) {
                    mines[i].setPosition(playerSprite.getX() + 19 - 14 - 12, playerY - 9 + 1);
                } else {
                    mines[i].setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
                }
                this.mineMoves[i] = -1;
            } else {
                if (canPass(playerSprite.getX() + 19 + 14 + 6, playerY - 9 + 1, 8)) {
                    mines[i].setPosition(playerSprite.getX() + 19 + 14, playerY - 9 + 1);
                } else {
                    mines[i].setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
                }
                this.mineMoves[i] = 1;
            }
            layers.insert(mines[i], 1);
            minesLeft--;
            if (minesLeft == 0) {
                // switch to bombs when there are some left
                this.selectedWeapon = (byte) (bombsLeft > 0 ? 2 : -1);
                placeWeaponIcons();
                return;
            }
            break;
        }
    }

    /**
     * Slides each moving mine along throwSteps until a blocked cell or the end of the table, lets
     * it fall 10 pixels per tick and snaps it onto the tile below. It then tests the mine against
     * objects: the first object hit takes the hit and the mine is removed.
     */
    private void updateMines() {
        for (int i = mines.length - 1; i >= 0; i--) {
            if (mines[i] != null) {
                if (mineMoves[i] < 0) {
                    // Probe point for the next slide step, on the mine's last row.
                    if (!canPass(mines[i].getX() - 6 - throwSteps[-mineMoves[i]], mines[i].getY() + 9 - 1, 4)) {
                        this.mineMoves[i] = 0;
                    } else {
                        mines[i].setPosition(mines[i].getX() - throwSteps[-mineMoves[i]], mines[i].getY());
                        mineMoves[i]--;
                        if (-mineMoves[i] == throwSteps.length) {
                            this.mineMoves[i] = 0;
                        }
                    }
                } else if (mineMoves[i] > 0) {
                    if (canPass(mines[i].getX() + 6 + throwSteps[mineMoves[i]], mines[i].getY() + 9 - 1, 8)) {
                        mines[i].setPosition(mines[i].getX() + throwSteps[mineMoves[i]], mines[i].getY());
                        mineMoves[i]++;
                        if (mineMoves[i] == throwSteps.length) {
                            this.mineMoves[i] = 0;
                        }
                    } else {
                        this.mineMoves[i] = 0;
                    }
                }
                // fall, then snap onto the tile below
                if (canPass(mines[i].getX() + 6, mines[i].getY() + 9, 1)) {
                    mines[i].setPosition(mines[i].getX(), mines[i].getY() + 10);
                    if (!canPass(mines[i].getX() + 6, mines[i].getY() + 9, 1)) {
                        tileRow = (mines[i].getY() + 9) / 16;
                        // tileRow * 16 - 9 rests the mine's last row on the last row of the tile
                        // above the blocked one.
                        mines[i].setPosition(mines[i].getX(), tileRow * 16 - 9);
                    }
                }
                // A shot is removed on its first hit, so one shot never damages two sprites.
                for (int n = sprites.length - 1; n >= 0; n--) {
                    if (sprites[n] != null) {
                        switch (spawnTable[n][0]) {
                            case 8:
                                // type 8 is only hit by a shot at rest
                                if (mineMoves[i] != 0) {
                                    break;
                                }
                            case 3:
                            case 5:
                            case 7:
                                if (sprites[n].collidesWith(mines[i], false) && sprites[n].collidesWith(mines[i], true)) {
                                    hitObject(n);
                                    spawnBurst(mines[i].getX() + 6 - 18, mines[i].getY() + 4 - 17);
                                    layers.remove(mines[i]);
                                    mines[i] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        // Stops scanning sprites once this shot is consumed, since mines[i] is now
                        // null.
                        if (mines[i] == null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same horizontal step and fall-snap rules as updateMines. It checks no
     * collisions, because the bomb only hits sprites when it is detonated.
     */
    private void updateBomb() {
        if (bomb == null) {
            return;
        }
        if (bombMove < 0) {
            if (!canPass(bomb.getX() - 6 - throwSteps[-bombMove], bomb.getY() + 9 - 1, 4)) {
                this.bombMove = 0;
            } else {
                bomb.setPosition(bomb.getX() - throwSteps[-bombMove], bomb.getY());
                bombMove--;
                if (-bombMove == throwSteps.length) {
                    this.bombMove = 0;
                }
            }
        } else if (bombMove > 0) {
            if (canPass(bomb.getX() + 6 + throwSteps[bombMove], bomb.getY() + 9 - 1, 8)) {
                bomb.setPosition(bomb.getX() + throwSteps[bombMove], bomb.getY());
                bombMove++;
                if (bombMove == throwSteps.length) {
                    this.bombMove = 0;
                }
            } else {
                this.bombMove = 0;
            }
        }
        // fall, then snap onto the tile below
        if (canPass(bomb.getX() + 6, bomb.getY() + 9, 1)) {
            bomb.setPosition(bomb.getX(), bomb.getY() + 10);
            if (!canPass(bomb.getX() + 6, bomb.getY() + 9, 1)) {
                tileRow = (bomb.getY() + 9) / 16;
                bomb.setPosition(bomb.getX(), tileRow * 16 - 9);
            }
        }
    }

    /**
     * Uses spawnTable[index][1] to pick a slot in the health array for the object's type. An
     * object is removed only when its health reaches exactly 0.
     */
    private void hitObject(int index) {
        int points = 0;
        boolean destroyed = false;
        switch (spawnTable[index][0]) {
            case 3:
                // Points are awarded on every hit, not only when the object is destroyed: 3 for
                // kinds 3 and 5 and 2 for kind 7, shown as 30 and 20.
                points = 3;
                hopperHealth[spawnTable[index][1]]--;
                if (hopperHealth[spawnTable[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 5:
                points = 3;
                flyerHealth[spawnTable[index][1]]--;
                if (flyerHealth[spawnTable[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 7:
                points = 2;
                walkerHealth[spawnTable[index][1]]--;
                if (walkerHealth[spawnTable[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 8:
                // Type 8 is the player, hit by its own mine or bomb: every hit drains 100 energy
                // and flashes the energy bar.
                drainEnergy(100);
                hitFlash = true;
                break;
            default:
                break;
        }
        spawnBurst(sprites[index].getX() + sprites[index].getWidth() / 2 - 18,
                sprites[index].getY() + sprites[index].getHeight() / 2 - 17);
        if (points > 0) {
            // the points text is centred above the object
            int width = textWidth(String.valueOf(points) + "0");
            addPoints(points, sprites[index].getX() + sprites[index].getWidth() / 2 - width / 2, sprites[index].getY() - 9);
        }
        if (destroyed) {
            layers.remove(sprites[index]);
            sprites[index] = null;
            // The byte counter would wrap after 127 sprites.
            enemiesKilled++;
        }
    }

    /**
     * Hits every object of kinds 3, 5, 7 and 8 that overlaps the 12x9 bomb sprite, the player's
     * own object included, then removes the bomb.
     */
    private void detonateBomb() {
        spawnBurst(bomb.getX() + 6 - 18, bomb.getY() + 4 - 17);
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {
                switch (spawnTable[i][0]) {
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                        if (sprites[i].collidesWith(bomb, false) && sprites[i].collidesWith(bomb, true)) {
                            hitObject(i);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        layers.remove(bomb);
        bomb = null;
    }

    private void setScreen(int screen) {
        screenState = screen;
        switch (screenState) {
            case 4:
            case 5:
            case 11:
            case 13:
                break;
            case 7:
                playMusic(levelStartPlayer);
                return;
            case 10:
                inputEnabled = false;
                return;
            case 12:
                playMusic(levelCompletePlayer);
                break;
            case 16:
                {
                    Vector lines = new Vector();
                    Vector positions = new Vector();
                    wrapText(messages[50], 136, 168, 1, lines, positions);
                    textLines = new String[lines.size()];
                    linePositions = new int[lines.size()][];
                    copyLines(lines, positions, textLines, linePositions);
                    // move the text below the name field
                    for (int i = 0; i < linePositions.length; i++) {
                        linePositions[i][1] += 15 + smallFont.getHeight() + 11;
                    }
                    this.nameChars = new String[6];
                    for (int i = 0; i < 6; i++) {
                        if (i < playerName.length()) {
                            this.nameChars[i] = playerName.substring(i, i + 1);
                        } else {
                            this.nameChars[i] = " ";
                        }
                    }
                    return;
                }
            case 18:
                levelTime = System.currentTimeMillis() - levelTime;
                animCounter = 0;
                return;
            default:
                return;
        }
        // switch between start time and elapsed time
        levelTime = System.currentTimeMillis() - levelTime;
        // clear latched key states
        getKeyStates();
    }

    public final void keyPressed(int keyCode) {
        upLeftPressed = keyCode == KEY_NUM1;
        upRightPressed = keyCode == KEY_NUM3;
    }

    public final void keyReleased(int keyCode) {
        int action = 9999;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM1) {
            upLeftPressed = false;
        }
        if (keyCode == KEY_NUM3) {
            upRightPressed = false;
        }
        boolean fire = keyCode == KEY_NUM5 || action == FIRE;
        boolean left = keyCode == KEY_NUM4 || action == LEFT || keyCode == KEY_NUM1;
        boolean up = keyCode == KEY_NUM2 || action == UP || keyCode == KEY_NUM1 || keyCode == KEY_NUM3;
        boolean right = keyCode == KEY_NUM6 || action == RIGHT || keyCode == KEY_NUM3;
        boolean down = keyCode == KEY_NUM8 || action == DOWN;
        boolean leftSoft = keyCode == -6;
        boolean rightSoft = keyCode == -7;
        if (!inputEnabled) {
            return;
        }
        switch (screenState) {
            case 1:
                if (stateTimer > 6) {
                    setScreen(2);
                    stateTimer = 0;
                    paintCurrentScreen();
                    return;
                }
                return;
            case 2:
                if (stateTimer > 6) {
                    setScreen(3);
                    stateTimer = 0;
                    paintCurrentScreen();
                    return;
                }
                return;
            case 3:
                if (!fire && !leftSoft && !rightSoft) {
                    if (up) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = (byte) (menuLabels.length - 1);
                        }
                        paintCurrentScreen();
                        return;
                    }
                    if (down) {
                        menuIndex++;
                        if (menuIndex == menuLabels.length) {
                            menuIndex = 0;
                        }
                        paintCurrentScreen();
                        return;
                    }
                    return;
                }
                if (messages[0].equals(menuLabels[menuIndex])) {
                    setScreen(7);
                    initGame();
                    this.levelIndex = (byte) (startLevel == 0 ? reachedLevel : startLevel - 1);
                    paintCurrentScreen();
                    Display.getDisplay(MainMidlet.app).callSerially(this);
                    return;
                }
                if (messages[1].equals(menuLabels[menuIndex])) {
                    setScreen(8);
                    paintCurrentScreen();
                    return;
                }
                if (messages[26].equals(menuLabels[menuIndex])) {
                    setScreen(15);
                    paintCurrentScreen();
                    return;
                }
                if (messages[2].equals(menuLabels[menuIndex])) {
                    inputEnabled = false;
                    prepareText(messages[28]);
                    inputEnabled = true;
                    setScreen(9);
                    paintCurrentScreen();
                    return;
                }
                if (messages[3].equals(menuLabels[menuIndex])) {
                    MainMidlet.exitApp();
                    return;
                }
                return;
            case 4:
                if (!fire && !leftSoft && !rightSoft) {
                    if (up) {
                        pauseIndex--;
                        if (pauseIndex < 0) {
                            pauseIndex = (byte) (pauseLabels.length - 1);
                        }
                        paintCurrentScreen();
                        return;
                    }
                    if (down) {
                        pauseIndex++;
                        if (pauseIndex == pauseLabels.length) {
                            pauseIndex = 0;
                        }
                        paintCurrentScreen();
                        return;
                    }
                    return;
                }
                if (messages[24].equals(pauseLabels[pauseIndex])) {
                    setScreen(5);
                    paintCurrentScreen();
                    Display.getDisplay(MainMidlet.app).callSerially(this);
                    return;
                }
                if (messages[1].equals(pauseLabels[pauseIndex])) {
                    setScreen(14);
                    redrawNeeded = true;
                    paintCurrentScreen();
                    return;
                }
                if (messages[25].equals(pauseLabels[pauseIndex])) {
                    setScreen(3);
                    releaseLevel();
                    loadGraphics(1);
                    paintCurrentScreen();
                    playMusic(this.musicPlayer);
                    return;
                }
                if (messages[3].equals(pauseLabels[pauseIndex])) {
                    MainMidlet.exitApp();
                    return;
                }
                return;
            case 5:
                if (keyCode == KEY_NUM0) {
                    if (!checkHazard(true) && jetpackUnlocked) {
                        jetpackActive = !jetpackActive;
                        return;
                    }
                    return;
                }
                if (keyCode == KEY_STAR) {
                    // switch weapon
                    if (selectedWeapon == 2) {
                        if (minesLeft > 0) {
                            selectedWeapon = 3;
                            placeWeaponIcons();
                            return;
                        }
                        return;
                    }
                    if (selectedWeapon == 3 && bombsLeft > 0) {
                        selectedWeapon = 2;
                        placeWeaponIcons();
                        return;
                    }
                    return;
                }
                if (keyCode == KEY_POUND) {
                    if (bomb != null) {
                        detonateBomb();
                        return;
                    }
                    if (selectedWeapon == 3) {
                        throwMine();
                        return;
                    }
                    if (selectedWeapon == 2) {
                        throwBomb();
                        return;
                    }
                    return;
                }
                if (fire) {
                    firePressed = true;
                    return;
                }
                if (down) {
                    teleportUsed = false;
                    return;
                }
                if (!leftSoft && !rightSoft) {
                    return;
                }
                pauseIndex = 0;
                setScreen(4);
                paintCurrentScreen();
                return;
            case 8:
            case 14:
                if (!fire && !right && !left && !leftSoft && !rightSoft) {
                    if (up) {
                        this.optionIndex--;
                        if (this.optionIndex < 0) {
                            this.optionIndex = (byte) (optionLabels.length - 1);
                        }
                        paintCurrentScreen();
                        return;
                    }
                    if (down) {
                        this.optionIndex++;
                        if (this.optionIndex == optionLabels.length) {
                            this.optionIndex = 0;
                        }
                        paintCurrentScreen();
                        return;
                    }
                    return;
                }
                if (messages[9].equals(optionLabels[this.optionIndex])) {
                    hintsOn = !hintsOn;
                    this.optionValues[this.optionIndex] = hintsOn ? messages[7] : messages[8];
                } else if (messages[5].equals(optionLabels[this.optionIndex])) {
                    if (left) {
                        volume -= 10;
                        if (volume < 0) {
                            volume = 100;
                        }
                    } else {
                        volume += 10;
                        if (volume > 100) {
                            volume = 0;
                        }
                    }
                    Player music = this.musicPlayer;
                    if (volume == 0) {
                        stopPlayer(music);
                    } else {
                        playMusic(music);
                        try {
                            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
                            control.setLevel(volume);
                        } catch (Exception e) {
                            // the volume control is optional
                        }
                    }
                    this.optionValues[this.optionIndex] = volume == 0 ? messages[8]
                            : new StringBuffer().append(String.valueOf(volume)).append("%").toString();
                } else if (messages[4].equals(optionLabels[this.optionIndex])) {
                    if (left) {
                        startLevel--;
                        if (startLevel < 0) {
                            startLevel = reachedLevel + 1;
                        }
                    } else {
                        startLevel++;
                        if (startLevel > reachedLevel + 1) {
                            startLevel = 0;
                        }
                    }
                    if (startLevel == 0) {
                        this.optionValues[this.optionIndex] = new StringBuffer().append(messages[27]).append(messages[12]).toString();
                    } else {
                        this.optionValues[this.optionIndex] = new StringBuffer().append(messages[12]).append(" ")
                                .append(String.valueOf(startLevel)).toString();
                    }
                } else if (messages[10].equals(optionLabels[this.optionIndex])) {
                    saveSettings();
                    if (screenState == 14) {
                        // Going back to pause sets screenState directly, so setScreen is not
                        // called and the level clock is not flipped a second time.
                        screenState = 4;
                        redrawNeeded = true;
                    } else {
                        setScreen(3);
                    }
                }
                paintCurrentScreen();
                return;
            case 9:
                if (fire) {
                    setScreen(3);
                } else if (down) {
                    pageDown();
                } else if (up) {
                    pageUp();
                }
                paintCurrentScreen();
                return;
            case 10:
                playMusic(this.musicPlayer);
                checkHighScore();
                paintCurrentScreen();
                return;
            case 11:
            case 19:
                if (fire) {
                    if (screenState == 11) {
                        textLines = null;
                        linePositions = null;
                        setScreen(5);
                    } else {
                        redrawNeeded = true;
                        screenState = 12;
                    }
                    Display.getDisplay(MainMidlet.app).callSerially(this);
                    return;
                }
                if (down) {
                    pageDown();
                    paintCurrentScreen();
                    return;
                }
                if (up) {
                    pageUp();
                    paintCurrentScreen();
                    return;
                }
                return;
            case 12:
                if (fire && levelEndPhase == 7) {
                    levelEndPhase = 8;
                    setState(2);
                    return;
                }
                return;
            case 13:
                if (fire) {
                    setScreen(5);
                    paintCurrentScreen();
                    Display.getDisplay(MainMidlet.app).callSerially(this);
                    return;
                }
                return;
            case 15:
                if (fire) {
                    setScreen(3);
                    paintCurrentScreen();
                    return;
                }
                return;
            case 16:
                // name entry
                if (!leftSoft && !fire && !rightSoft) {
                    if (left) {
                        if (this.cursor > 0) {
                            this.cursor--;
                        }
                    } else if (right) {
                        if (this.cursor < this.nameChars.length - 1) {
                            this.cursor++;
                        }
                    } else if (up) {
                        // next character, wrapping to the first one
                        int charIndex = this.charset.indexOf(this.nameChars[this.cursor]);
                        if (charIndex == this.charset.length() - 1) {
                            charIndex = -1;
                        }
                        this.nameChars[this.cursor] = this.charset.substring(charIndex + 1, charIndex + 2);
                    } else if (down) {
                        // previous character, wrapping to the last one
                        int charIndex = this.charset.indexOf(this.nameChars[this.cursor]);
                        if (charIndex == 0) {
                            charIndex = this.charset.length();
                        }
                        this.nameChars[this.cursor] = this.charset.substring(charIndex - 1, charIndex);
                    }
                } else {
                    inputEnabled = false;
                    playerName = "";
                    for (int i = 0; i < this.nameChars.length; i++) {
                        playerName = new StringBuffer().append(playerName).append(this.nameChars[i]).toString();
                    }
                    playerName = playerName.trim();
                    insertHighScore();
                    inputEnabled = true;
                    setScreen(15);
                }
                paintCurrentScreen();
                return;
            case 17:
                // the left soft key turns the sound on, any other key turns it off
                if (leftSoft) {
                    if (volume == 0) {
                        volume = 50;
                    }
                    // volumeOptionIndex must already point at the volume row, because -1 would
                    // throw an exception here.
                    this.optionValues[this.volumeOptionIndex] = new StringBuffer().append(String.valueOf(volume)).append("%").toString();
                } else {
                    volume = 0;
                    this.optionValues[this.volumeOptionIndex] = messages[8];
                }
                setScreen(splashImage == null ? 2 : 1);
                playMusic(this.musicPlayer);
                Display.getDisplay(MainMidlet.app).callSerially(this);
                return;
            default:
                return;
        }
    }

    private void checkHighScore() {
        if (this.score * 10 > this.highScoreValues[6]) {
            this.setScreen(16);
        } else {
            this.setScreen(3);
        }
    }

    private void paintCurrentScreen() {
        Graphics g = this.getGraphics();
        g.setClip(0, 0, 176, 208);
        switch(GameScreen.screenState) {
            case 1:
            case 2: {
                paintFadeScreen(g, GameScreen.splashImage, this.stateTimer);
                break;
            }
            case 3: {
                this.paintMenu(g);
                break;
            }
            case 4: {
                this.paintPauseMenu(g);
                break;
            }
            case 5: {
                this.paintGameScreen(g);
                break;
            }
            case 6: {
                this.paintTransitionBars(g);
                break;
            }
            case 7: {
                this.paintLevelIntro(g);
                break;
            }
            case 8: {
                this.paintOptions(g);
                break;
            }
            case 9: {
                this.paintHelp(g);
                break;
            }
            case 10: {
                if(GameScreen.splashImage != null) {
                    g.drawImage(GameScreen.splashImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                }

                break;
            }
            case 11: {
                this.paintGameText(g);
                break;
            }
            case 12: {
                this.paintStatsScreen(g);
                break;
            }
            case 13: {
                this.paintDialogBox(g);
                break;
            }
            case 14: {
                this.paintPauseOptions(g);
                break;
            }
            case 15: {
                this.paintRankingScreen(g);
                break;
            }
            case 16: {
                this.paintNameEntry(g);
                break;
            }
            case 17: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString(GameScreen.messages[44], 88, 104, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString(GameScreen.messages[45], 5, 203, Graphics.BASELINE | Graphics.LEFT);
                g.drawString(GameScreen.messages[46], 171, 203, Graphics.BASELINE | Graphics.RIGHT);
                break;
            }
            case 18: {
                this.paintTransitionBars(g);
                break;
            }
            case 19: {
                this.drawFrame(0, 0, 176, 208, g);
                this.drawText(g);
                break;
            }
        }

        this.redrawNeeded = false;
        this.flushGraphics();
    }

    // Draws the splash image behind a 4x4 dither pattern; cells with 0 stay black.
    private static void paintFadeScreen(Graphics g, Image splash, int step) {
        byte[][] pattern;
        if(step == 1) {
            pattern = new byte[][]{{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 1}};
        }
        else if(step == 2) {
            pattern = new byte[][]{{0, 0, 1, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {1, 0, 0, 1}};
        }
        else if(step == 3) {
            pattern = new byte[][]{{1, 0, 1, 0}, {0, 1, 0, 1}, {1, 0, 1, 0}, {1, 0, 0, 1}};
        }
        else {
            if(step == 4) {
                pattern = new byte[][]{{1, 1, 1, 0}, {0, 1, 1, 1}, {1, 0, 1, 1}, {1, 1, 0, 1}};
            }
            else {
                pattern = null;
            }
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        if(step > 0) {
            g.drawImage(splash, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        }

        if(pattern != null) {
            for(int row = 0; row < 26; ++row) {
                for(int col = 0; col < 22; ++col) {
                    if(pattern[row % 4][col % 4] == 0) {
                        g.fillRect(col << 3, row << 3, 8, 8);
                    }
                }
            }

            return;
        }

        if(GameScreen.screenState == 1) {
            g.setFont(GameScreen.smallFont);
            g.setColor(255, 255, 255);
            g.drawString(GameScreen.messages[11], 88, 199, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private void paintMenu(Graphics g) {
        int x;
        int y;
        // tile the background image over the whole screen
        for(y = 0; y < 208; y += GameScreen.images[13].getHeight()) {
            x = 0;
            while(x < 176) {
                g.drawImage(GameScreen.images[13], x, y, Graphics.TOP | Graphics.LEFT);
                x += GameScreen.images[13].getWidth();
            }
        }

        g.drawImage(GameScreen.images[17], 85, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScreen.images[15], 5, 12, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < this.menuLabels.length; ++i) {
            if(i == this.menuIndex) {
                g.setClip(0, 0, 176, 208);
                g.setColor(57, 75, 96);
                int labelWidth = this.textWidth(this.menuLabels[i]);
                g.fillRect(120 - labelWidth / 2, 60 + i * 11, labelWidth + 4, 11);
            }

            this.drawCenteredText(this.menuLabels[i], 122, 60 + i * 11, g);
        }

        g.setClip(0, 0, 176, 208);
    }

    private void paintPauseOptions(Graphics graphics) {
        if(this.redrawNeeded) {
            this.paintPauseMenu(graphics);
            graphics.setClip(0, 0, 176, 208);
        }

        this.paintOptions(graphics);
    }

    private void paintPauseMenu(Graphics g) {
        int i;
        int itemY;
        if(this.redrawNeeded) {
            this.paintGameScreen(g);
            g.setClip(0, 0, 176, 208);
        }

        // Centres a box of height pauseMenuHeight+35 on the 104 midline. Items begin 23 pixels below
        // its top, 11 pixels each; for example, pauseMenuHeight 44 gives a 79-pixel box from y=65.
        int boxY = 104 - (this.pauseMenuHeight + 35) / 2;
        this.drawFrame(33, boxY, 110, this.pauseMenuHeight + 35, g);
        for(i = 0, boxY += 23, itemY = boxY; i < this.pauseLabels.length; ++i) {
            if(this.pauseIndex == i) {
                g.setClip(0, 0, 176, 208);
                g.setColor(57, 75, 96);
                g.fillRect(48, itemY, 80, 11);
            }

            this.drawCenteredText(this.pauseLabels[i], 88, itemY + 1, g);
            itemY += 11;
        }
    }

    private void paintOptions(Graphics graphics) {
        int boxY = 104 - (this.optionsMenuHeight + 35) / 2;
        this.drawFrame(26, boxY, 125, this.optionsMenuHeight + 35, graphics);
        int rowY;
        int i;
        for(i = 0, boxY += 23, rowY = boxY; i < this.optionLabels.length; ++i) {
            int rowHeight = this.optionValues[i] == null ? 11 : 21;
            if(this.optionIndex == i) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(57, 75, 96);
                graphics.fillRect(41, rowY, 95, rowHeight);
            }

            if(this.optionValues[i] != null) {
                this.drawText(this.optionLabels[i], 44, rowY + 1, graphics);
                int paddedWidth = this.textWidth(this.optionValues[i]) + 4;
                this.drawText(this.optionValues[i], 136 - paddedWidth, rowY + 9 + 2, graphics);
            }
            else {
                this.drawCenteredText(this.optionLabels[i], 88, rowY + 1, graphics);
            }

            rowY += rowHeight;
        }
    }

    private void flushMapBuffer() {
        int row;
        for(row = 0; row < this.mapBuffer[0].length; ++row) {
            int col = 0;
            while(col < this.mapBuffer.length) {
                this.flushTile(this.mapBuffer[col][row], (this.bufferColumn + col) * 2, (this.bufferRow + row) * 2);
                ++col;
            }
        }
    }

    private void scrollMapLeft() {
        Image[] rightColumn = this.mapBuffer[this.mapBuffer.length - 1];
        int col = this.mapBuffer.length - 1;
        while(col > 0) {
            this.mapBuffer[col] = this.mapBuffer[col - 1];
            --col;
        }

        this.mapBuffer[0] = rightColumn;
        --this.bufferColumn;
        this.flushMapColumn(0);
    }

    private void scrollMapRight() {
        Image[] leftColumn = this.mapBuffer[0];
        int col = 0;
        while(col < this.mapBuffer.length - 1) {
            this.mapBuffer[col] = this.mapBuffer[col + 1];
            ++col;
        }

        this.mapBuffer[this.mapBuffer.length - 1] = leftColumn;
        ++this.bufferColumn;
        this.flushMapColumn(this.mapBuffer.length - 1);
    }

    private void scrollMapUp() {
        int col;
        for(col = 0; col < this.mapBuffer.length; ++col) {
            Image bottomImage = this.mapBuffer[col][this.mapBuffer[0].length - 1];
            int row = this.mapBuffer[0].length - 1;
            while(row > 0) {
                this.mapBuffer[col][row] = this.mapBuffer[col][row - 1];
                --row;
            }

            this.mapBuffer[col][0] = bottomImage;
        }

        --this.bufferRow;
        this.flushMapRow(0);
    }

    private void scrollMapDown() {
        int col;
        for(col = 0; col < this.mapBuffer.length; ++col) {
            Image topImage = this.mapBuffer[col][0];
            int row = 0;
            while(row < this.mapBuffer[0].length - 1) {
                this.mapBuffer[col][row] = this.mapBuffer[col][row + 1];
                ++row;
            }

            this.mapBuffer[col][this.mapBuffer[0].length - 1] = topImage;
        }

        ++this.bufferRow;
        this.flushMapRow(this.mapBuffer[0].length - 1);
    }

    private void flushMapColumn(int col) {
        int row = 0;
        while(row < this.mapBuffer[col].length) {
            this.flushTile(this.mapBuffer[col][row], (this.bufferColumn + col) * 2, (this.bufferRow + row) * 2);
            ++row;
        }
    }

    private void flushMapRow(int row) {
        int col = 0;
        while(col < this.mapBuffer.length) {
            this.flushTile(this.mapBuffer[col][row], (this.bufferColumn + col) * 2, (this.bufferRow + row) * 2);
            ++col;
        }
    }

    private void redrawDirtyTiles(boolean[][] dirty) {
        int col;
        for(col = 0; col < this.mapBuffer.length; ++col) {
            int row = 0;
            while(row < this.mapBuffer[0].length) {
                if(dirty[col][row]) {
                    this.flushTile(this.mapBuffer[col][row], (this.bufferColumn + col) * 2, (this.bufferRow + row) * 2);
                }

                ++row;
            }
        }
    }

    // Renders a 2x2 block of map tiles (background and cell layer) into one buffer image.
    private void flushTile(Image target, int col, int row) {
        Graphics g = target.getGraphics();
        int rowOffset;
        for(rowOffset = 0; rowOffset < 2; ++rowOffset) {
            int colOffset = 0;
            while(colOffset < 2) {
                // Tiles past the map edge are skipped. This bound check uses backTiles and also
                // guards the middleTiles lookup, so both grids must share dimensions.
                if(col + colOffset < this.backTiles.length && row + rowOffset < this.backTiles[0].length) {
                    if(this.backTiles[col + colOffset][row + rowOffset] != 0) {
                        // Tile ids are 1-based, with 0 meaning empty, hence the -1 into
                        // tileSet.
                        g.drawImage(this.tileSet[this.backTiles[col + colOffset][row + rowOffset] - 1], colOffset << 4, rowOffset << 4, Graphics.TOP | Graphics.LEFT);
                    }

                    if(this.middleTiles[col + colOffset][row + rowOffset] != 0) {
                        g.drawImage(this.tileSet[this.middleTiles[col + colOffset][row + rowOffset] - 1], colOffset << 4, rowOffset << 4, Graphics.TOP | Graphics.LEFT);
                    }
                }

                ++colOffset;
            }
        }
    }

    private void paintGameScreen(Graphics g) {
        if(this.viewX < 0 || this.viewY < 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, this.viewHeight);
        }

        int firstCol = this.viewX / 16;
        int firstRow = this.viewY / 16;
        int lastCol = firstCol + 12;
        int lastRow = firstRow + (this.viewHeight / 16 + 1);
        if(lastCol >= this.backTiles.length) {
            lastCol = this.backTiles.length - 1;
        }

        if(lastRow >= this.backTiles[0].length) {
            lastRow = this.backTiles[0].length - 1;
        }

        int bufferCol = firstCol / 2;
        int bufferRowIndex = firstRow / 2;
        if(bufferCol < this.bufferColumn) {
            this.scrollMapLeft();
        }
        else if(bufferCol > this.bufferColumn) {
            this.scrollMapRight();
        }

        if(bufferRowIndex < this.bufferRow) {
            this.scrollMapUp();
        }
        else if(bufferRowIndex > this.bufferRow) {
            this.scrollMapDown();
        }

        int imageY = this.bufferRow * 16 * 2;
        g.translate(-this.viewX, -this.viewY);
        for(int imageRow = 0; imageRow < this.mapBuffer[0].length; ++imageRow) {
            int imageX = this.bufferColumn * 16 * 2;
            if(imageY > this.viewY + this.viewHeight) {
                break;
            }

            for(int imageCol = 0; imageCol < this.mapBuffer.length && imageX <= this.viewX + 176; imageX += 32, ++imageCol) {
                g.drawImage(this.mapBuffer[imageCol][imageRow], imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

            imageY += 32;
        }

        // animated map objects below the sprite layers
        int tileY = firstRow * 16;
        for(int row = firstRow; row <= lastRow; ++row) {
            int tileX = firstCol * 16;
            for(int col = firstCol; col <= lastCol; ++col) {
                if(this.cellAnims[col][row] != 0) {
                    // cellAnims holds a 1-based animation id. animPositions gives that
                    // animation's current frame, and tileAnims maps the frame to a 1-based icon
                    // id.
                    g.drawImage(this.tileSet[this.tileAnims[this.cellAnims[col][row] - 1][this.animPositions[this.cellAnims[col][row] - 1]] - 1], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }

                tileX += 16;
            }

            tileY += 16;
        }

        g.translate(this.viewX, this.viewY);
        this.layers.setViewWindow(this.viewX, this.viewY, 176, this.viewHeight);
        this.layers.paint(g, 0, 0);
        g.translate(-this.viewX, -this.viewY);
        // foreground tiles over the sprite layers
        tileY = firstRow * 16;
        for(int row = firstRow; row <= lastRow; ++row) {
            int tileX = firstCol * 16;
            for(int col = firstCol; col <= lastCol; ++col) {
                if(this.foregroundGrid[col][row] != 0) {
                    g.drawImage(this.tileSet[this.foregroundGrid[col][row] - 1], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }

                tileX += 16;
            }

            tileY += 16;
        }

        g.translate(this.viewX, this.viewY);
        g.drawImage(GameScreen.images[21], 2, 2, Graphics.TOP | Graphics.LEFT);
        for(int i = this.keySprites.length - 1; i >= 0; --i) {
            if(this.keySprites[i] != null) {
                this.keySprites[i].paint(g);
            }
        }

        // energy bar width in fixed point
        int barWidth = (this.energy << 8 << 8) / 256000 * 10496 >> 8 >> 8;
        // hitFlash acts as a one-frame flag here: it draws the full white bar once, then clears
        // itself.
        if(this.hitFlash) {
            g.setColor(255, 255, 255);
            g.fillRect(30, 7, barWidth, 10);
            this.hitFlash = false;
        }

        if(this.energy < 150) {
            if(this.lastBlinkTime + 500L < System.currentTimeMillis()) {
                this.lastBlinkTime = System.currentTimeMillis();
                this.blinkOn = !this.blinkOn;
            }

            if(this.blinkOn && this.energy > 0) {
                g.setColor(255, 0, 0);
                g.drawRect(0, 0, 175, 207);
                g.drawRect(1, 1, 173, 205);
            }
        }

        g.setColor(0, 0, 0);
        // Blacks out the empty tail of the 41-pixel bar starting at x=30; this relies on
        // barWidth never exceeding 41, i.e. energy staying at or below 1000.
        g.fillRect(barWidth + 30, 7, 41 - barWidth, 10);
        if(this.bombsLeft > 0) {
            this.bombIcon.paint(g);
            if(this.bombsLeft > 1) {
                this.drawText("" + this.bombsLeft, this.bombIcon.getX() + this.bombIcon.getWidth() + 1, this.bombIcon.getY() + this.bombIcon.getHeight() / 2 - 4, g);
                g.setClip(0, 0, 176, 208);
            }
        }

        if(this.minesLeft > 0) {
            this.mineIcon.paint(g);
            if(this.minesLeft > 1) {
                this.drawText("" + this.minesLeft, this.mineIcon.getX() + this.mineIcon.getWidth() + 1, this.mineIcon.getY() + this.mineIcon.getHeight() / 2 - 4, g);
                g.setClip(0, 0, 176, 208);
            }
        }

        if(this.freezeTimer > 0) {
            this.freezeIcon.paint(g);
            g.setColor(0, 0, 0);
            g.fillRect(this.freezeIcon.getX() - 3, this.freezeIcon.getY() + 11 - 1, 22, 4);
            g.setColor(255, 0, 0);
            // Same fixed-point scheme as the energy bar: about freezeTimer*19/300 pixels, so 300
            // draws a 19-pixel line inside the 22-pixel black backing.
            g.drawRect(this.freezeIcon.getX() - 2, this.freezeIcon.getY() + 11, (this.freezeTimer << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
        }

        if(this.pointsTimer >= 0) {
            this.drawText(this.pointsText, this.pointsX - this.viewX, this.pointsY - this.viewY, g);
        }

        this.drawText(this.scoreText.toString(), this.scoreX, this.scoreY, g);
    }

    private void paintGameText(Graphics graphics) {
        if(this.redrawNeeded) {
            this.paintGameScreen(graphics);
            graphics.setClip(0, 0, 176, 208);
        }

        this.drawFrame(0, 0, 176, 208, graphics);
        this.drawText(graphics);
    }

    private void paintLevelIntro(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        this.drawCenteredText(GameScreen.messages[12] + " " + (this.levelIndex + 1), 88, 100, g);
        this.drawCenteredText(GameScreen.messages[11], 88, 197, g);
    }

    private void paintHelp(Graphics g) {
        this.drawFrame(0, 0, 176, 208, g);
        this.drawText(g);
    }

    private void paintDialogBox(Graphics g) {
        String secondLine;
        if(this.redrawNeeded) {
            this.paintGameScreen(g);
        }
        secondLine = null;
        switch(this.dialogType) {
            case 0: {
                secondLine = GameScreen.messages[16];
                break;
            }
            case 1: {
                secondLine = GameScreen.messages[15];
                break;
            }
            case 2: {
                secondLine = GameScreen.messages[17];
                break;
            }
            case 3: {
                secondLine = GameScreen.messages[19];
                break;
            }
        }

        // dialogType must be 0..3; any other value leaves secondLine null, and concat throws.
        secondLine = secondLine.concat(" " + GameScreen.messages[18]);
        int frameWidth = this.textWidth(GameScreen.messages[14]);
        int secondWidth = this.textWidth(secondLine);
        if(secondWidth > frameWidth) {
            frameWidth = secondWidth;
        }

        frameWidth += 40;
        this.drawFrame(88 - frameWidth / 2, 68, frameWidth, 72, g);
        this.drawCenteredText(GameScreen.messages[14], 88, 95, g);
        this.drawCenteredText(secondLine, 88, 106, g);
    }

    private void paintStatsScreen(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        if(this.redrawNeeded) {
            graphics.fillRect(0, 0, 176, 208);
            this.drawCenteredText(GameScreen.messages[12] + " " + GameScreen.messages[13] + "!", 88, 10, graphics);
            this.drawText(GameScreen.messages[21], 10, 40, graphics);
            this.drawText(GameScreen.messages[22], 10, 63, graphics);
            this.drawText(GameScreen.messages[20], 10, 86, graphics);
            this.drawText(GameScreen.messages[23], 10, 109, graphics);
        }

        // levelEndPhase picks which stats row to refresh on a partial redraw; values 3 to 6 match the
        // four rows drawn below.
        if(this.levelEndPhase == 3 || this.redrawNeeded) {
            // timeTally is taken as seconds and formatted m:ss, zero-padded; for example, 125
            // gives "2:05".
            int minutes = (int)(this.timeTally / 60);
            int seconds = (int)(this.timeTally % 60);
            String timeText = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
            int width = this.textWidth(timeText);
            graphics.fillRect(166 - (width + 10), 49, width + 10, 9);
            this.drawText(timeText, 166 - width, 49, graphics);
        }

        if(this.levelEndPhase == 4 || this.redrawNeeded) {
            int width = this.textWidth(this.killedTally + "%");
            graphics.fillRect(166 - width, 72, width, 9);
            this.drawText(this.killedTally + "%", 166 - width, 72, graphics);
        }

        if(this.levelEndPhase == 5 || this.redrawNeeded) {
            int width = this.textWidth(this.collectedTally + "%");
            graphics.fillRect(166 - width, 95, width, 9);
            this.drawText(this.collectedTally + "%", 166 - width, 95, graphics);
        }

        if(this.levelEndPhase == 6 || this.redrawNeeded) {
            int width = this.textWidth(this.bonusTally + "%");
            graphics.fillRect(166 - width, 118, width, 9);
            this.drawText(this.bonusTally + "%", 166 - width, 118, graphics);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, this.playerSprite.getY(), 176, this.playerSprite.getHeight());
        this.playerSprite.paint(graphics);
        this.redrawNeeded = false;
    }

    private void paintRankingScreen(Graphics graphics) {
        this.drawFrame(5, 5, 166, 198, graphics);
        int i;
        for(i = 0; i < 7; ++i) {
            this.drawText(this.highScoreNamesList[i], 20, 25 + i * 22, graphics);
            String text = String.valueOf(this.highScoreValues[i]);
            int width = this.textWidth(text);
            this.drawText(text, 156 - width, 25 + i * 22 + 9, graphics);
        }
    }

    private void paintTransitionBars(Graphics g) {
        this.paintGameScreen(g);
        if(this.animCounter > 5) {
            g.setClip(0, 0, 176, 208);
            int topHeight = 103;
            int bottomHeight = 103;
            int leftWidth = 0;
            int rightWidth = 0;
            if(this.animCounter < 11) {
                topHeight = (this.animCounter - 5 << 8 << 8) / 1280 * 26368 >> 8 >> 8;
                bottomHeight = (this.animCounter - 5 << 8 << 8) / 1280 * 26368 >> 8 >> 8;
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, topHeight);
            g.fillRect(0, 208 - bottomHeight, 176, bottomHeight);
            if(this.animCounter > 10) {
                leftWidth = (this.animCounter - 10 << 8 << 8) / 1280 * 22272 >> 8 >> 8;
                rightWidth = (this.animCounter - 10 << 8 << 8) / 1280 * 22272 >> 8 >> 8;
                g.fillRect(0, topHeight, leftWidth, 2);
                g.fillRect(176 - rightWidth, topHeight, rightWidth, 2);
            }
        }
    }

    private void paintNameEntry(Graphics g) {
        this.drawFrame(5, 5, 166, 198, g);
        g.setFont(GameScreen.smallFont);
        g.setColor(255, 255, 255);
        g.drawString(GameScreen.messages[43], 88, 15 + GameScreen.smallFont.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
        int rowX = 88 - this.nameChars.length * 13 / 2;
        int boxY = 15 + GameScreen.smallFont.getHeight() + 10;
        int i;
        for(i = 0; i < this.nameChars.length; ++i) {
            g.setClip(0, 0, 176, 208);
            if(this.cursor == i) {
                g.setColor(255, 255, 255);
            }
            else {
                g.setColor(57, 75, 96);
            }

            g.drawRect(rowX + i * 13 + 1, boxY, 11, 11);
            this.textWidth(this.nameChars[i]);
            this.drawCenteredText(this.nameChars[i], rowX + i * 13 + 6, boxY + 1, g);
        }

        g.setClip(0, 0, 176, 208);
        // Markers are drawn centred above and below the selected box.
        g.drawImage(GameScreen.images[14], rowX + this.cursor * 13 + 6, boxY - 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(GameScreen.images[12], rowX + this.cursor * 13 + 6, boxY + 13 + 1, Graphics.TOP | Graphics.HCENTER);
        this.drawText(g);
    }

    // Recreates the settings record: hints flag followed by start level, volume and reached level
    private static void createSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("A");
        }
        catch (Exception e)
        {
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", true);
            if (store.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(hintsOn);
                out.writeInt(startLevel);
                out.writeInt(volume);
                out.writeInt(reachedLevel);
                settingsRecordId = store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void loadSave()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            settingsRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(settingsRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            hintsOn = in.readBoolean();
            startLevel = in.readInt();
            volume = in.readInt();
            reachedLevel = in.readInt();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            createSettings();
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static void saveSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(hintsOn);
            out.writeInt(startLevel);
            out.writeInt(volume);
            out.writeInt(reachedLevel);
            store.setRecord(settingsRecordId, bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void loadScores()
    {
        String prefix = "ZX";
        boolean loaded = true;
        RecordStore store = null;
        String digits = "13";
        try
        {
            store = RecordStore.openRecordStore("H", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            scoresRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(scoresRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 7; i++)
            {
                highScoreNamesList[i] = in.readUTF();
                highScoreValues[i] = in.readInt();
                // a table entry with this name clears the lock
                if (highScoreNamesList[i].equals(prefix + digits + digits))
                {
                    energyDrains = false;
                }
            }
            playerName = in.readUTF();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            loaded = false;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
        if (!loaded)
        {
            createScores();
        }
    }

    private final void createScores()
    {
        try
        {
            RecordStore.deleteRecordStore("H");
        }
        catch (Exception e)
        {
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("H", true);
            if (store.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < 7; i++)
                {
                    highScoreNamesList[i] = "ARCADE";
                    highScoreValues[i] = 10;
                    out.writeUTF(highScoreNamesList[i]);
                    out.writeInt(highScoreValues[i]);
                }
                playerName = "";
                out.writeUTF(playerName);
                scoresRecordId = store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void saveScores()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("H", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 7; i++)
            {
                out.writeUTF(highScoreNamesList[i]);
                out.writeInt(highScoreValues[i]);
            }
            out.writeUTF(playerName);
            store.setRecord(scoresRecordId, bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private static Image loadImage(int index)
    {
        try
        {
            images[index] = null;
            System.gc();
            images[index] = Image.createImage("/" + imageNames[index] + ".png");
            return images[index];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void releaseLevel()
    {
        spawnTable = null;
        sprites = null;
        hopperLeftTile = null;
        hopperRightTile = null;
        hopperDirections = null;
        hopperSteps = null;
        hopperHealth = null;
        flyerLeftTile = null;
        flyerRightTile = null;
        flyerFlags = null;
        flyerState = null;
        flyerHealth = null;
        walkerLeftTile = null;
        walkerRightTile = null;
        walkerDirections = null;
        walkerStates = null;
        walkerHealth = null;
        walkerShoots = null;
        playerFacings = null;
        platformGroups = null;
        platformOn = null;
        platformMin = null;
        platformMax = null;
        platformMotions = null;
        latePlatformGroups = null;
        latePlatformOn = null;
        latePlatformMin = null;
        latePlatformMax = null;
        latePlatformMotions = null;
        backTiles = null;
        middleTiles = null;
        foregroundGrid = null;
        cellGroups = null;
        cellKinds = null;
        cellFlags = null;
        cellMasks = null;
        layers = null;
        System.gc();
    }

    // Reads level "/<level>.b": map size, per-kind object counts, four base layers, then extra layers and objects
    private void loadLevel(int level)
    {
        try
        {
            releaseLevel();
            int hopperCount = 0;
            int flyerCount = 0;
            int walkerCount = 0;
            int playerCount = 0;
            int portalCount = 0;
            int latePortalCount = 0;
            layers = new LayerManager();
            InputStream resource = getClass().getResourceAsStream("/" + level + ".b");
            DataInputStream in = new DataInputStream(resource);
            char blockCount = in.readChar();
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            for (int kind = 0; kind < 24; kind++)
            {
                short count = in.readShort();
                switch (kind)
                {
                    case 3:
                        hopperLeftTile = new int[count];
                        hopperRightTile = new int[count];
                        hopperDirections = new short[count];
                        hopperSteps = new short[count];
                        hopperHealth = new short[count];
                        break;
                    case 5:
                        flyerLeftTile = new int[count];
                        flyerRightTile = new int[count];
                        flyerFlags = new short[count];
                        flyerState = new short[count];
                        flyerHealth = new short[count];
                        break;
                    case 7:
                        walkerLeftTile = new int[count];
                        walkerRightTile = new int[count];
                        walkerDirections = new short[count];
                        walkerStates = new short[count];
                        walkerHealth = new short[count];
                        walkerShoots = new short[count];
                        break;
                    case 8:
                        playerFacings = new short[count];
                        break;
                    case 9:
                        platformGroups = new short[count];
                        platformOn = new short[count];
                        platformMin = new int[count];
                        platformMax = new int[count];
                        platformMotions = new short[count];
                        break;
                    case 18:
                        latePlatformGroups = new short[count];
                        latePlatformOn = new short[count];
                        latePlatformMin = new int[count];
                        latePlatformMax = new int[count];
                        latePlatformMotions = new short[count];
                        break;
                    default:
                        break;
                }
            }
            cellGroups = new short[mapWidth][mapHeight];
            cellKinds = new short[mapWidth][mapHeight];
            cellFlags = new short[mapWidth][mapHeight];
            cellMasks = new short[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++)
            {
                for (int y = 0; y < mapHeight; y++)
                {
                    cellGroups[x][y] = (short) in.readUnsignedByte();
                    cellKinds[x][y] = (short) in.readUnsignedByte();
                    cellFlags[x][y] = (short) in.readUnsignedByte();
                    cellMasks[x][y] = (short) in.readUnsignedByte();
                }
            }
            for (int block = 0; block < blockCount; block++)
            {
                switch (in.readChar())
                {
                    case 0:
                    {
                        in.readChar();
                        in.readChar();
                        in.readChar();
                        short[][] layer = new short[mapWidth][mapHeight];
                        switch (block)
                        {
                            case 0:
                                backTiles = layer;
                                break;
                            case 1:
                                middleTiles = layer;
                                break;
                            case 2:
                                foregroundGrid = layer;
                                break;
                            default:
                                break;
                        }
                        for (int x = 0; x < mapWidth; x++)
                        {
                            for (int y = 0; y < mapHeight; y++)
                            {
                                layer[x][y] = (short) in.readUnsignedByte();
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        short objectCount = in.readShort();
                        sprites = new Sprite[objectCount];
                        spawnTable = new int[objectCount][2];
                        for (int obj = 0; obj < objectCount; obj++)
                        {
                            char kind = in.readChar();
                            char frameWidth = in.readChar();
                            char frameHeight = in.readChar();
                            sprites[obj] = new Sprite(images[kind], frameWidth, frameHeight);
                            sprites[obj].setPosition(in.readInt(), in.readInt());
                            sprites[obj].setFrame(in.readChar());
                            spawnTable[obj][0] = kind;
                            switch (kind)
                            {
                                case 3:
                                    spawnTable[obj][1] = hopperCount;
                                    hopperLeftTile[hopperCount] = in.readShort();
                                    hopperRightTile[hopperCount] = in.readShort();
                                    hopperDirections[hopperCount] = (short) in.readUnsignedByte();
                                    hopperSteps[hopperCount] = (short) in.readUnsignedByte();
                                    hopperHealth[hopperCount] = (short) in.readUnsignedByte();
                                    hopperCount++;
                                    break;
                                case 5:
                                    spawnTable[obj][1] = flyerCount;
                                    flyerLeftTile[flyerCount] = in.readShort();
                                    flyerRightTile[flyerCount] = in.readShort();
                                    flyerFlags[flyerCount] = (short) in.readUnsignedByte();
                                    flyerState[flyerCount] = (short) in.readUnsignedByte();
                                    flyerHealth[flyerCount] = (short) in.readUnsignedByte();
                                    flyerCount++;
                                    break;
                                case 7:
                                    spawnTable[obj][1] = walkerCount;
                                    walkerLeftTile[walkerCount] = in.readShort();
                                    walkerRightTile[walkerCount] = in.readShort();
                                    walkerDirections[walkerCount] = (short) in.readUnsignedByte();
                                    walkerStates[walkerCount] = (short) in.readUnsignedByte();
                                    walkerHealth[walkerCount] = (short) in.readUnsignedByte();
                                    walkerShoots[walkerCount] = (short) in.readUnsignedByte();
                                    walkerCount++;
                                    break;
                                case 8:
                                    spawnTable[obj][1] = playerCount;
                                    playerFacings[playerCount] = (short) in.readUnsignedByte();
                                    playerCount++;
                                    break;
                                case 9:
                                    spawnTable[obj][1] = portalCount;
                                    platformGroups[portalCount] = (short) in.readUnsignedByte();
                                    platformOn[portalCount] = (short) in.readUnsignedByte();
                                    platformMin[portalCount] = in.readShort();
                                    platformMax[portalCount] = in.readShort();
                                    platformMotions[portalCount] = (short) in.readUnsignedByte();
                                    portalCount++;
                                    break;
                                case 18:
                                    spawnTable[obj][1] = latePortalCount;
                                    latePlatformGroups[latePortalCount] = (short) in.readUnsignedByte();
                                    latePlatformOn[latePortalCount] = (short) in.readUnsignedByte();
                                    latePlatformMin[latePortalCount] = in.readShort();
                                    latePlatformMax[latePortalCount] = in.readShort();
                                    latePlatformMotions[latePortalCount] = (short) in.readUnsignedByte();
                                    latePortalCount++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    public GameScreen()
    {
        super(false);
        setFullScreenMode(true);

        loadSave();
        loadScores();

        menuLabels = new String[]{messages[0], messages[1], messages[26], messages[2], messages[3]};
        musicPlayer = loadMidi("m", -1);
        levelCompletePlayer = loadMidi("ld", 1);
        levelStartPlayer = loadMidi("v", 1);

        try {
            fontImage = Image.createImage("/f.png");
        } catch (Exception e) {

        }

        optionCount++;
        optionLabels = new String[optionCount];
        optionValues = new String[optionCount];
        optionLabels[0] = messages[9];
        optionValues[0] = hintsOn ? messages[7] : messages[8];
        optionLabels[1] = messages[5];
        optionValues[1] = volume == 0 ? messages[8] : String.valueOf(volume) + "%";
        volumeOptionIndex = 1;
        optionLabels[2] = messages[4];
        optionValues[2] = startLevel == 0 ? (messages[27] + messages[12]) : (messages[12] + " " + String.valueOf(startLevel));
        optionLabels[3] = messages[10];
        for (int option = 0; option < optionLabels.length; option++)
        {
            optionsMenuHeight += optionValues[option] == null ? 11 : 21;
        }

        pauseLabels[0] = messages[24];
        pauseLabels[1] = messages[1];
        pauseLabels[2] = messages[25];
        pauseLabels[3] = messages[3];
        pauseMenuHeight = pauseLabels.length * 11;
        scoreY = 198;
        diskPointsWidth = (short) textWidth(String.valueOf(1) + "0");

        try
        {
            splashImage = Image.createImage("/l.png");
            setScreen(1);
        }
        catch (Throwable e)
        {
            try
            {
                splashImage = Image.createImage("/s.png");
                setScreen(2);
            } catch (Throwable e1) {
                setScreen(3);
            }
        }
        setScreen(17);
    }


    public final void showNotify()
    {
        redrawNeeded = true;
        paintCurrentScreen();
        Display.getDisplay(MainMidlet.app).callSerially(this);
    }

    public final void hideNotify()
    {
        if (screenState == 5)
        {
            setScreen(4);
        }
    }

    private void initGame()
    {
        selectedWeapon = -1;
        minesLeft = 0;
        bombsLeft = 0;
        score = 0;
        addPoints(0, 0, 0);

        mapBuffer = new Image[7][8];

        for (int column = 0; column < mapBuffer[0].length; column++)
        {
            for (int row = 0; row < mapBuffer.length; row++)
            {
                mapBuffer[row][column] = Image.createImage(32, 32);
            }
        }
    }

    private void releaseResources(boolean releaseIcons)
    {
        if (releaseIcons)
        {
            tileSet = null;
        }
        cellAnims = null;
        animIds = null;
        animPositions = null;

        clearArray(keySprites);
        clearArray(enemyShots);
        clearArray(bullets);
        clearArray(mines);

        bomb = null;
        System.gc();
    }

    private static void clearArray(Object[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            array[i] = null;
        }
    }

    private void startLevel()
    {
        for (int i = 0; i < spawnTable.length; i++)
        {
            if (spawnTable[i][0] == 8)
            {
                playerSprite = sprites[i];
                break;
            }
        }
        // from level 12 on, the alternate table and portal data are used
        if (levelIndex < 12)
        {
            jetpackUnlocked = false;
            tileAnims = earlyTileAnims;
        }
        else
        {
            jetpackUnlocked = true;
            tileAnims = lateTileAnims;
            platformGroups = latePlatformGroups;
            platformOn = latePlatformOn;
            platformMin = latePlatformMin;
            platformMax = latePlatformMax;
            platformMotions = latePlatformMotions;
        }
        collectiblesTotal = 0;
        bonusesTotal = 0;
        enemiesTotal = 0;
        collectiblesFound = 0;
        bonusesFound = 0;
        enemiesKilled = 0;
        energy = 1000;
        pointsTimer = -1;
        levelTime = 0L;
        blinking = false;
        for (int y = 0; y < mapHeight; y++)
        {
            for (int x = 0; x < mapWidth; x++)
            {
                switch (cellKinds[x][y])
                {
                    case 9:
                    case 15:
                        collectiblesTotal++;
                        break;
                    default:
                        break;
                }
            }
        }
        clearArray(keySprites);
        clearArray(enemyShots);
        clearArray(bullets);
        clearArray(mines);
        bomb = null;
        dialogType = -1;
        hitFlash = false;
        upLeftPressed = false;
        upRightPressed = false;
        bomb = null;
        flipSprite(playerSprite, 2, playerFacings[0]);
        facing = playerFacings[0];
        setState(0);
        cameraRight = 50;
        cameraLeft = 50;
        cameraBottom = 86;
        cameraTop = 86;
        buildTileLinks();
        viewY = 0;
        viewX = 0;
        // center maps smaller than the screen
        if (mapHeight * 16 < 208)
        {
            viewY = mapHeight * 16 / 2 - 104;
        }
        if (mapWidth * 16 < 176)
        {
            viewX = mapWidth * 16 / 2 - 88;
        }
        updateCamera();
        prepareObjects();
        for (int i = 0; i < sprites.length; i++)
        {
            layers.append(sprites[i]);
        }
        bufferColumn = viewX / 32;
        bufferRow = viewY / 32;
        flushMapBuffer();
    }

	/** Link tiles to animations */
	private void buildTileLinks() {

		// Create a list of indices to animate the tiles
		cellAnims = new short[mapWidth][mapHeight];
		animIds = new short[tileAnims.length];
		animPositions = new short[tileAnims.length];

		// Add all indices
		for (int k=0; k<tileAnims.length; k++) {
			animIds[k] = (short)k;
			animPositions[k] = 0;
		}

		// Gather animated and static tiles, check for tile-linked actions
		int tileType =0; // Anim frame id
		for (int y=0; y<mapHeight; y++) { for (int x=0; x<mapWidth; x++) {
			// Cells of kind 0 have no links
			if (cellKinds[x][y] > 0) {
				// Get tile type
				for (int k=0; k<tileAnims.length; k++) {
					if (indexIn(getTile(middleTiles, x, y),tileAnims[k]) != -1) {
						tileType = k;
						break;
					}
				}
				// Get link using tile type
				switch (cellKinds[x][y]) {
				case 2: // Conveyor or switchable tile
					if (cellFlags[x][y] == 1) {
						setTile(middleTiles, x, y, 0);
						cellAnims[x][y] = (short)(tileType + 8 + 1);
					}
					break;
				case 3: // Conveyor or switchable tile
					if (cellFlags[x][y] == 1) {
						setTile(middleTiles, x, y, 0);
						cellAnims[x][y] = (short)(tileType + 1);
					}
					break;
				case 5: // Hazard
					if (cellFlags[x][y] == 0) {
						// Erase bad tiles
						if (tileType == 1) { setTile(middleTiles, x, y, 0); }
						break;
					}
					setTile(middleTiles, x, y, 0);
					cellAnims[x][y] = (short)(tileType + 1);
					break;
				case 6: // Conveyor
					setTile(middleTiles, x, y, 0);
					if (cellFlags[x][y] == 0) {
						cellAnims[x][y] = (short)(tileType + 8 + 1);
					} else {
						cellAnims[x][y] = (short)(tileType + 1);
					}
					break;
				case 11: // Hazard
					if (cellFlags[x][y] == 0) {
						// Erase non-opaque blocks tiles
						if (tileType == 4) { setTile(middleTiles, x, y, 2); }
						else if (tileType == 5) { setTile(middleTiles, x, y, 0); }
						else if (tileType == 6) { setTile(middleTiles, x, y, 3); }
						break;
					}
					setTile(middleTiles, x, y, 0);
					cellAnims[x][y] = (short)(tileType + 1);
					break;
				case 12: // Hazard
					if (cellFlags[x][y] == 0) {
						// Switched off, animations 24 and 26 show a still tile and 25 none
						if (tileType == 24) {
							setTile(middleTiles, x, y, 150);
						} else if (tileType == 25) {
							setTile(middleTiles, x, y, 0);
						} else if (tileType == 26) {
							setTile(middleTiles, x, y, 165);
						}
						break;
					} else {
						setTile(middleTiles, x, y, 0);
						cellAnims[x][y] = (short)(tileType + 1);
						break;
					}
				default:
					break;
				} // End switch
			} // End kind check
		}} // End read rows
	}

	/** Get index of value in a short array segment */
	private static int indexIn(int value, short[] values) {
		for (int k=values.length-1; k>=0; k--) {
			if (values[k] == (short)value) {
				return k;
			}
		}
		return -1;
	}

	private void prepareObjects() {
		for (int i=0; i<spawnTable.length; i++) { switch (spawnTable[i][0]) {
		case 3: // Hopper
			enemiesTotal++;
			// Face its direction
			flipSprite(sprites[i], 2, hopperDirections[spawnTable[i][1]]);
			break;
		case 7: // Walker
			sprites[i].setFrameSequence(walkerFrames);
			flipSprite(sprites[i], 2, walkerDirections[spawnTable[i][1]]);
			enemiesTotal++;
			break;
		case 5: // Flyer
			sprites[i].setFrameSequence(bounceFrames);
			flipSprite(sprites[i], 2, flyerFlags[spawnTable[i][1]]);
			enemiesTotal++;
			break;
		case 20: // Disk
			sprites[i].setFrameSequence(blinkFrames);
			bonusesTotal++;
			break;
		case 22: // Bonus
			bonusesTotal++;
			break;
		}}
	}

	private void drawFrame(int x, int y, int width, int height, Graphics graphics) {
		graphics.setColor(0,0,0);
		graphics.drawLine(x+1,y+26,x+1,y+height-17);
		graphics.drawLine(x+35,y+1,x+width-36,y+1);
		graphics.drawLine(x+width-2,y+26,x+width-2,y+height-17);
		graphics.drawLine(x+17,y+height-1,x+width-18,y+height-1);
		graphics.setColor(192,211,235);
		graphics.drawLine(x+2,y+26,x+2,y+height-17);
		graphics.drawLine(x+35,y+2,x+width-36,y+2);
		graphics.drawLine(x+width-3,y+26,x+width-3,y+height-17);
		graphics.drawLine(x+17,y+height-2,x+width-18,y+height-2);
		graphics.setColor(86,112,144);
		graphics.drawLine(x+3,y+26,x+3,y+height-17);
		graphics.drawLine(x+35,y+3,x+width-36,y+3);
		graphics.drawLine(x+width-4,y+26,x+width-4,y+height-17);
		graphics.drawLine(x+17,y+height-3,x+width-18,y+height-3);
		graphics.fillRect(x+7,y+7,width-14,height-13);
		graphics.setColor(114,149,192);
		graphics.drawLine(x+4,y+26,x+4,y+height-17);
		graphics.drawLine(x+35,y+4,x+width-36,y+4);
		graphics.drawLine(x+width-5,y+26,x+width-5,y+height-17);
		graphics.drawLine(x+17,y+height-4,x+width-18,y+height-4);
		graphics.setColor(57,75,96);
		graphics.drawLine(x+5,y+26,x+5,y+height-17);
		graphics.drawLine(x+35,y+5,x+width-36,y+5);
		graphics.drawLine(x+width-6,y+26,x+width-6,y+height-17);
		graphics.drawLine(x+17,y+height-5,x+width-18,y+height-5);
		graphics.setColor(72,93,120);
		graphics.drawLine(x+6,y+26,x+6,y+height-17);
		graphics.drawLine(x+35,y+6,x+width-33,y+6);
		graphics.drawLine(x+width-7,y+26,x+width-7,y+height-17);
		graphics.drawLine(x+17,y+height-6,x+width-18,y+height-6);
		topCornerSprite.setPosition(x,y);
		topCornerSprite.paint(graphics);
		bottomCornerSprite.setPosition(x,y+height-16);
		bottomCornerSprite.paint(graphics);
		topCornerSprite.setTransform(Sprite.TRANS_MIRROR);
		topCornerSprite.setPosition(x+width-35,y);
		topCornerSprite.paint(graphics);
		topCornerSprite.setTransform(Sprite.TRANS_NONE);
		bottomCornerSprite.setTransform(Sprite.TRANS_MIRROR);
		bottomCornerSprite.setPosition(x+width-17,y+height-16);
		bottomCornerSprite.paint(graphics);
		bottomCornerSprite.setTransform(Sprite.TRANS_NONE);
	}

	/** Wrap credit text then adds it to vectors */
	private static void wrapText(String text, int width, int height, int align, Vector lines, Vector layout) {
		int[] position;
		int start = 0; int wordWidth; int end; int spaceWidth;
		int lineWidth = 0; int lineStart = 0; int lineEnd = 0;
		int largestHeight = 0; int imageIndex = 0;
		boolean lineEmpty = true, lastLine = false;
		spaceWidth = smallFont.stringWidth(" ");
		int fontHeight = smallFont.getHeight();
		int page = 0, lineY=0;
		while (!lastLine) {
			end = text.indexOf(" ", start);
			if (end == -1) {
				lastLine = true; end = text.length();
			}
			// Check for words marked with an icon
			String word = text.substring(start, end);
			if (word.startsWith(":#")) {
				imageIndex = Integer.parseInt(word.substring(2));
				wordWidth = images[imageIndex].getWidth();
				if (largestHeight < images[imageIndex].getHeight()) {
					largestHeight = images[imageIndex].getHeight();
				}
			} else {
				// Check for newline
				if (word.equals("\n")) {
					wordWidth = -1;
				} else {
					wordWidth = smallFont.stringWidth(word);
					if (largestHeight < fontHeight) {
						largestHeight = fontHeight;
					}
				}
			}

			// PARSE WORD
			if (wordWidth == -1) {
				// lineStart and lineEnd hold the bounds of the pending line. The newline token itself
				// is skipped by setting both to end.
				lines.addElement(text.substring(lineStart, lineEnd));
				position = new int[3];
				position[0] = align == 0 ? 0 : width / 2 - lineWidth / 2;
				if (lineY + largestHeight > height) {
					lineY = 0;
					page++;
				}
				position[1] = lineY;
				position[2] = page;
				lineY += largestHeight;
				layout.addElement(position);
				lineStart = end; lineEnd = end;
				lineEmpty = true;
				lineWidth = 0;
			} else {
				if (lineWidth + (lineEmpty ? 0 : spaceWidth) + wordWidth > width) {
					// Line full, need a new one
					lines.addElement(text.substring(lineStart, lineEnd));
					position = new int[3];
					position[0] = align == 0 ? 0 : width / 2 - lineWidth / 2;
					if (lineY + largestHeight > height) {
						lineY = 0;
						page++;
					}
					position[1] = lineY;
					position[2] = page;
					lineY += largestHeight;
					layout.addElement(position);
					// Start a new line
					lineStart = start; lineEnd = end;
					lineEmpty = false;
					lineWidth = wordWidth; // Reset width counter
				} else {
					// Check if last line
					if (lastLine) {
						// Finish line
						lineWidth += (lineEmpty ? 0 : spaceWidth) + wordWidth;
						lineEnd = end;
					} else {
						// Keep parsing
						lineWidth += (lineEmpty ? 0 : spaceWidth) + wordWidth;
						lineEnd = end;
						lineEmpty = false;
					}
				}
			}

			// Add a new line if last line
			if (lastLine) {
				// The final line runs from lineStart to the end of the text.
				lines.addElement(text.substring(lineStart));
				position = new int[3];
				position[0] = align == 0 ? 0 :  width / 2 - lineWidth / 2;
				if (lineY + largestHeight > height) {
					lineY = 0;
					page++;
				}
				position[1] = lineY;
				position[2] = page;
				layout.addElement(position);
			}
			start = end + 1;
		}
	}

	/** Transfers content of vectors lines and layout to arrays content and layout */
	private static void copyLines(Vector lines, Vector layout, String[] content, int[][] positions) {
		for (int k=0; k<lines.size(); k++) {
			content[k] = (String)lines.elementAt(k);
			positions[k] = (int[])layout.elementAt(k);
		}
	}

	private void drawText(Graphics graphics) {
		// Add single space width to word width
		int spaceWidth = smallFont.stringWidth(" ");

		graphics.setFont(smallFont);
		graphics.setColor(255,255,255);
		for (int k=0; k<textLines.length; k++) {
			// Only lines on the current page, given by textPage, are drawn. The pages are laid
			// out in order, so drawing can stop at the first later page.
			if (linePositions[k][2] < textPage) { continue; }
			if (linePositions[k][2] > textPage) { break; }
			boolean isLast = false; int start = 0;
			int offsetX = linePositions[k][0];
			while (!isLast) {
				int end = textLines[k].indexOf(" ", start);
				int wordWidth;
				if (end == -1) {
					isLast = true; end = textLines[k].length();
				}
				// Check for words marked with an icon
				String word = textLines[k].substring(start, end);
				if (word.startsWith(":#")) {
					int imageIndex = Integer.parseInt(word.substring(2));
					graphics.drawImage(images[imageIndex], 15+offsetX, 23+linePositions[k][1], Graphics.TOP|Graphics.LEFT);
					wordWidth = images[imageIndex].getWidth();
				} else {
					graphics.drawString(word, 15+offsetX, 23+linePositions[k][1], Graphics.TOP|Graphics.LEFT);
					wordWidth = smallFont.stringWidth(word);
				}
				offsetX += wordWidth+spaceWidth;
				start = end + 1;
			}
			if (textPage > 0) {
				graphics.drawImage(images[14], 88, 13, Graphics.BOTTOM|Graphics.HCENTER);
			}
			if (linePositions[linePositions.length-1][2] > textPage) {
				graphics.drawImage(images[12], 88, 200, Graphics.BOTTOM|Graphics.HCENTER);
			}
		}
	}

	/** Scroll contents */
	private void pageDown() {
		for (int k=0; k<textLines.length; k++) {
			// textPage advances only while some line lies on a later page.
			if (linePositions[k][2] > textPage) {
				textPage++;
				break;
			}
		}
	}

	/** Scroll contents */
	private void pageUp() {
		textPage--;
		if (textPage < 0) textPage = 0;
	}

	/** ===== SOUND METHODS ===== */

	private void playMusic(Player player) {
		stopPlayer(music);

		if (player == null || volume <= 0) return;
		if (player.getState() == Player.STARTED) return;

		try {
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			music = player;
			player.start();
		} catch (Exception e){}
	}

	private static void stopPlayer(Player player) {
		if (player == null) return;
		
		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (Exception e){}
		}
	}

	private Player loadMidi(String sound, int repeat) {
		Player player = null;
		try {
			player = Manager.createPlayer(
						getClass().getResourceAsStream("/"+ sound +".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(repeat);
		} catch (Exception e) {}
		return player;
	}

	/** Returns a palette-image created from the defined size, pixels and palette
	 * @param width image width
	 * @param height image height
	 * @param colorCount The number of colors in the palette used by this image
	 * @param pixels indices where each byte value holds the 0-indexed palette color, split among width*height segments of raw bytes
	 * @param palette RGB triplets
	 * @param transparent index of the palette entry made fully transparent, or -1 for none
	 * @param orientation layout of the pixel data: 0 as stored, 1 mirrored, 2 flipped, 3 both, 4 and 5 rotated
	 * @param dataOffset offset of the first pixel in pixels
	 * @param paletteOffset The offset (in colors) this method must start reading from the palette
	 */
	private static Image createPng(int width, int height, int colorCount, byte[] pixels, byte[] palette, int transparent, int orientation, int dataOffset, int paletteOffset) {
		// Switch width and height if needed
		if (orientation > 3) {
			width = width^height;
			height = width^height;
			width = width^height;
		}

		// Check size, add headers etc.
		pngSize = (colorCount*3) + (width+1)*height + 80;
		if (transparent > -1) { pngSize += 13 + transparent; }
		pngBuffer = new byte[pngSize]; // <header><paletteentry><idat><iend>
		// Header chunk
		for (int k=0; k<pngHeader.length; k++) pngBuffer[k] = pngHeader[k];
		// Width and height (low byte only)
		pngBuffer[19] = (byte)width;
		pngBuffer[23] = (byte)height;
		pngPos = 29;
		writeInt(crc32(pngBuffer, 12, 17));

		// Palette entry from combined rgb values
		writeInt(colorCount*3); // PLTE length: 3 bytes per color
		// chunkStart marks where the chunk type starts, because a PNG chunk CRC covers the type
		// and data but not the length.
		chunkStart = pngPos;
		writeInt(1347179589); // PLTE chunk type
		for (int k=0; k<colorCount*3; k++) pngBuffer[pngPos++] = palette[k + (paletteOffset*3)];
		writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart));

		// Defines the transparent color if needed
		if (transparent > -1) {
			writeInt(transparent+1); // tRNS length: entries before it opaque, last one 0
			chunkStart = pngPos;
			writeInt(1951551059); // tRNS chunk type
			for (int k=0; k<transparent; k++)   pngBuffer[pngPos++] = (byte)0xff;
			pngBuffer[pngPos++] = 0;
			writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
		}

		// Begin deflate stream
		writeInt(11 + width*height + height);
		chunkStart = pngPos;
		writeInt(1229209940); // IDAT
		pngBuffer[pngPos++] = 0x78; // zlib header
		pngBuffer[pngPos++] = (byte)0xda;
		// Deflate uncompressed block
		pngBuffer[pngPos++] = 0x1;
		// Block length, little endian
		pngBuffer[pngPos++] = (byte)((width*height+height) & 0xFF);
		pngBuffer[pngPos++] = (byte)((width*height+height) >>> 8 & 0xFF);
		// One's complement of the block length
		pngBuffer[pngPos]   = (byte)~pngBuffer[pngPos-2];
		pngPos++;
		pngBuffer[pngPos]   = (byte)~pngBuffer[pngPos-2];
		pngPos++;

		// Push raw image data
		int sourceIndex=0;
		int imageDataStart = pngPos; // The start of the image data
		switch (orientation) {
		case 0:
			sourceIndex = dataOffset;
			for (int y=0; y<height; y++) {
				pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[sourceIndex++] & 0xff);
				}
			} break;
		case 1:
			for (int y=0; y<height; y++) { sourceIndex = (y+1)*width - 1 + dataOffset;
			pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[sourceIndex--] & 0xff);
				}
			} break;
		case 2:
			for (int y=0; y<height; y++) { sourceIndex = (height-y-1)*width + dataOffset;
				pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[sourceIndex++] & 0xff);
				}
			} break;
		case 3:
			for (int y=0; y<height; y++) { sourceIndex = (height-y)*width - 1 + dataOffset;
				pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[sourceIndex--] & 0xff);
				}
			} break;
		case 4:
			sourceIndex = (width-1)*height + dataOffset;
			for (int y=0; y<height; y++) { int index = sourceIndex + y;
				pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[index] & 0xff);
					index = index - height;
				}
			} break;
		case 5:
			sourceIndex = (height + dataOffset) - 1;
			for (int y=0; y<height; y++) { int index = sourceIndex - y;
				pngBuffer[pngPos++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[pngPos++] = (byte)(pixels[index] & 0xff);
					index = index + height;
				}
			} break;
		default: break;
		}

		// Calculate and add adler checksum to end sequence
		int a = 1, b = 0;
		for (int k=0; k<width*height+height; k++) {
			a = a + (pngBuffer[k+imageDataStart] & 0xff);
			b = b + a;
			a = a % 65521;
			b = b % 65521;
		}
		writeInt(b<<16|a); // Adler-32 checksum

		// Write CRC-32 of zlib data and end chunks
		writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
		for (int k=0; k<pngTrailer.length; k++) pngBuffer[pngPos++] = pngTrailer[k];
		Image image = Image.createImage(pngBuffer, 0, pngPos);
		pngBuffer = null;
		return image;
	}

	/** Writes the low 32 bits of value, most significant byte first */
	private static void writeInt(long value) {
		pngBuffer[pngPos++] = (byte)(value >>> 24 & 0xFF);
		pngBuffer[pngPos++] = (byte)(value >>> 16 & 0xFF);
		pngBuffer[pngPos++] = (byte)(value >>> 8  & 0xFF);
		pngBuffer[pngPos++] = (byte)(value        & 0xFF);
	}

	/** Calculate crc-32 checksum of length bytes of data, starting at offset */
	private static long crc32(byte[] data, int offset, int length) {
		int m, crc = -1;
		m = -1;
		while (--length>=0)	{
			m = crc;
			crc = (m ^ data[offset++]) & 0xFF;
			crc = crcTable[crc] ^ (m >>> 8);
		}
		m = crc^0xffffffff;
		return m & 0xffffffffL;
	}

	/** Loads byte-sequential images from bin */
	private static Image[] loadImages(String resName, byte[] palette) {
		DataInputStream in;
		Vector imageList = new Vector();
		int imageCount = 0, imageWidth, imageHeight, bytesRead;
		Image[] result = null;
		try {
			in = new DataInputStream(MainMidlet.app.getClass().getResourceAsStream("/"+ resName +".b"));
			imageCount = in.readUnsignedByte();

			for (int k=0; k<imageCount; k++) {
				// Read 2-byte image dimensions
				imageWidth = in.readUnsignedByte();
				imageHeight = in.readUnsignedByte();

				// Read image bytes
				byte[] data = new byte[imageWidth * (imageHeight)];
				int position=0;
				do {
					bytesRead = in.read(data, position, data.length - position);
					position+=bytesRead;
				} while(bytesRead != -1 && position < data.length);

				// Create palette-image and add to sprite list
				imageList.addElement(createPng(imageWidth, imageHeight, 255, data, palette, 0, 0, 0, 0));
				System.gc(); // runs GC
			} in.close();

			// Push images to array
			result = new Image[imageList.size()];
			for (int k=0; k<imageList.size(); k++) {
				result[k] = (Image)imageList.elementAt(k);
			}
		} catch (Exception e) {}
		return result;
	}
}

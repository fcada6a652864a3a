/*
 * Loads levels with GameScreen's loadGraphics and loadLevel on the event thread and checks the
 * object table, the per-kind data the loader fills in, the passability rules and the image
 * builders. Phone.call invokes GameScreen methods by name, and Phone.object picks an object index
 * from a kind and a number. All tests share one GameScreen opened at the menu, and each one loads
 * the level it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The twenty level files through the game's own loader, and the rules that read them. */
public class LevelTest {

	private static GameScreen game;

	@BeforeClass
	public static void startAtTheMenu() {
		game = Phone.toMenu();
	}

	/**
	 * Levels before index 12 use graphics set 2 and the rest set 3; the graphics are loaded before
	 * the level.
	 */
	private static void load(int level) {
		Phone.onEventThread(() -> {
			try {
				Phone.call(game, "loadGraphics", level < 12 ? 2 : 3);
				Phone.call(game, "loadLevel", level);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void everyLevelHasItsPlayerExitEnemyPickupAndCollectible() {
		for (int level = 0; level < 20; level++) {
			load(level);
			int player = 0, enemies = 0, pickups = 0, exits = 0, collectibles = 0;
			for (int i = 0; i < game.spawnTable.length; i++) {
				assertNotNull("level " + level + " object " + i, game.sprites[i]);
				int kind = game.spawnTable[i][0];
				// Kind 8 counts as the player and must appear exactly once; kinds 3, 5 and 7 count
				// as enemies, and 20 and 22 as pickups.
				player += kind == 8 ? 1 : 0;
				enemies += kind == 3 || kind == 5 || kind == 7 ? 1 : 0;
				pickups += kind == 20 || kind == 22 ? 1 : 0;
				// Kind 9 platforms belong to levels before 12 and kind 18 to the rest, so the
				// other kind must not appear.
				assertTrue("level " + level, kind != (level < 12 ? 18 : 9));
			}
			for (short[] column : game.cellKinds) {
				for (short kind : column) {
					// In the cell grid, kind 7 marks an exit and kinds 9 and 15 a collectible.
					exits += kind == 7 ? 1 : 0;
					collectibles += kind == 9 || kind == 15 ? 1 : 0;
				}
			}
			// Messages number levels from 1.
			String name = "level " + (level + 1);
			assertEquals(name, 1, player);
			assertTrue(name, exits > 0 && enemies > 0 && pickups > 0 && collectibles > 0);
		}
	}

	@Test
	public void loaderReadsEachObjectKindsOwnData() {
		load(0);
		assertEquals(68, game.mapWidth);
		assertEquals(13, game.mapHeight);
		// spawnTable[i][1] is an object's slot within its kind's own arrays, so each kind's data
		// is read through it.
		int hopper = game.spawnTable[Phone.object(game, 3, 1)][1];
		assertEquals(7, game.hopperLeftTile[hopper]);
		assertEquals(10, game.hopperRightTile[hopper]);
		assertEquals(1, game.hopperDirections[hopper]);
		assertEquals(2, game.hopperHealth[hopper]);
		int flyer = game.spawnTable[Phone.object(game, 5, 1)][1];
		assertEquals(50, game.flyerLeftTile[flyer]);
		assertEquals(55, game.flyerRightTile[flyer]);
		assertEquals(1, game.flyerHealth[flyer]);
		int friend = game.spawnTable[Phone.object(game, 7, 1)][1];
		int walker = game.spawnTable[Phone.object(game, 7, 2)][1];
		assertEquals(2, game.walkerStates[friend]);
		assertEquals(0, game.walkerShoots[friend]);
		assertEquals(56, game.walkerLeftTile[walker]);
		assertEquals(61, game.walkerRightTile[walker]);
		assertEquals(0, game.walkerStates[walker]);
		assertEquals(1, game.walkerShoots[walker]);
		assertEquals(2, game.playerFacings[0]);
		int platform = game.spawnTable[Phone.object(game, 9, 1)][1];
		assertEquals(1, game.platformGroups[platform]);
		assertEquals(0, game.platformOn[platform]);
		// Platform bounds are in pixels: 464 and 592 are columns 29 and 37 times 16.
		assertEquals(464, game.platformMin[platform]);
		assertEquals(592, game.platformMax[platform]);
		assertEquals(1, game.sprites[Phone.object(game, 23, 1)].getFrame());
		assertEquals(10, game.cellKinds[52][11]);
		assertEquals(4, game.cellGroups[52][11]);
		load(12);
		// Index 12 has a kind-18 object whose group is kept in latePlatformGroups.
		assertEquals(5, game.latePlatformGroups[game.spawnTable[Phone.object(game, 18, 1)][1]]);
	}

	@Test
	public void collisionMasksPassEachDirectionLaddersAndGatesWithTheirKey() throws Exception {
		load(0);
		GameScreen.hintsOn = false;
		// Each of bits 1 to 16 passes at tile (8, 8) and fails at (8, 11); bit 32 passes at column
		// 19, the ladder, and not at (8, 8).
		for (int bit : new int[] { 1, 2, 4, 8, 16 }) {
			assertTrue(passes(8, 8, bit));
			assertFalse(passes(8, 11, bit));
		}
		assertFalse(passes(8, 8, 32));
		assertTrue(passes(19, 8, 32));
		assertTrue(passes(18, 9, 8));
		assertFalse(passes(18, 9, 16));
		// A point left of the map fails whatever the mask.
		assertFalse(passes(-2, 8, 0));
		assertFalse(passes(48, 8, 8));
		// The gate at (48, 8) opens to mask 8 once a kind-23 sprite is held in keySprites[0]; the
		// slot is cleared again for later tests.
		game.keySprites[0] = game.sprites[Phone.object(game, 23, 1)];
		assertTrue(passes(48, 8, 8));
		game.keySprites[0] = null;
	}

	@Test
	public void tilePackImagesAreBuiltAsPngsWithTheirPaletteAndTransparency() throws Exception {
		// The palette holds three RGB colours: 10, 20, 30 at index 0, 40, 50, 60 at index 1 and
		// 70, 80, 90 at index 2.
		byte[] palette = { 10, 20, 30, 40, 50, 60, 70, 80, 90 };
		Image image = (Image) Phone.call(GameScreen.class, "createPng", 3, 2, 3, new byte[] { 0, 1, 2, 2, 1, 0 },
				palette, 0, 0, 0, 0);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		int[] rgb = new int[6];
		// Index 0 comes out fully transparent; index 1 becomes 0xff28323c, that is 40, 50, 60
		// opaque; the second row starts with index 2, 0xff46505a.
		image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
		assertEquals(0, rgb[0] >>> 24);
		assertEquals(0xff28323c, rgb[1]);
		assertEquals(0xff46505a, rgb[2]);
		assertEquals(0xff46505a, rgb[3]);
		Image[] tiles = (Image[]) Phone.call(GameScreen.class, "loadImages", "tiles", new byte[765]);
		assertTrue(tiles.length >= 165);
		assertEquals(16, tiles[164].getWidth());
	}

	/**
	 * Tests the centre of a tile, col * 16 + 8 and row * 16 + 8, against the mask.
	 */
	private static boolean passes(int col, int row, int mask) throws Exception {
		return (Boolean) Phone.call(game, "isPassable", col * 16 + 8, row * 16 + 8, mask, true);
	}
}

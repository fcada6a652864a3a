/*
 * Checks the text shown at a new game and its paging, the hint a message cell shows once and the 0
 * key shows again, and a direct call of the static wrapText on wrapping and page layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The level's text at a new game, the hint texts of message cells, and the wrapping into pages. */
public class TextTest {

	@Test
	public void newGameShowsTheLevelThenItsTextPagedThenPlay() {
		GameScreen game = Phone.toMenu();
		while (!"NEW GAME".equals(game.menuLabels[game.menuIndex])) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Checked right after fire, before the wait, so this is the screen that comes straight
		// after the menu.
		assertEquals(7, GameScreen.screenState);
		assertEquals(0, game.levelIndex);
		Phone.waitFor("the level's text", () -> GameScreen.screenState == 11);
		assertTrue(game.textLines[0].startsWith("101001010."));
		Phone.press(Phone.DOWN);
		// Two downs reach page 2, and a third leaves it at 2, so paging stops at the last page.
		Phone.press(Phone.DOWN);
		assertEquals(2, game.textPage);
		Phone.press(Phone.DOWN);
		assertEquals(2, game.textPage);
		Phone.press(Phone.UP);
		assertEquals(1, game.textPage);
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.screenState);
		assertTrue(game.playerSprite.isVisible());

		Phone.place(game, 4, 11);
		Phone.waitFor("the hint", () -> GameScreen.screenState == 11);
		assertTrue(game.textLines[0].startsWith("I`m here."));
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.screenState);
		// Stepping off to column 3 and back onto 4 does not show the hint again within 300 ms;
		// only the 0 key brings it back.
		Phone.place(game, 3, 11);
		Phone.place(game, 4, 11);
		Phone.sleep(300);
		assertEquals(5, GameScreen.screenState);
		Phone.press(Canvas.KEY_NUM0);
		assertEquals(11, GameScreen.screenState);
		assertTrue(game.textLines[0].startsWith("I`m here."));
		Phone.press(Phone.FIRE);
	}

	@Test
	public void textIsWrappedToItsWidthAndIntoPagesOfItsHeight() throws Exception {
		// Run only to load the game, so that GameScreen.smallFont is set before wrapText uses it.
		Phone.start();
		Vector lines = new Vector();
		Vector layout = new Vector();
		// With a 60-pixel width and a page two lines high, the text wraps into three lines; the
		// explicit newline makes DDDD its own line, and the test trims its leading space.
		Phone.call(GameScreen.class, "wrapText", "AAAA BBBB CCCC \n DDDD", 60, 2 * GameScreen.smallFont.getHeight(), 0,
				lines, layout);
		assertEquals(3, lines.size());
		assertEquals("AAAA BBBB", lines.elementAt(0));
		assertEquals("CCCC", lines.elementAt(1));
		assertEquals("DDDD", ((String) lines.elementAt(2)).trim());
		int height = GameScreen.smallFont.getHeight();
		// The second line lies one font height down on page 0; DDDD, which no longer fits in two
		// lines, starts page 1 at 0.
		assertEquals("[0, 0, 0]", java.util.Arrays.toString((int[]) layout.elementAt(0)));
		assertEquals("[0, " + height + ", 0]", java.util.Arrays.toString((int[]) layout.elementAt(1)));
		assertEquals("[0, 0, 1]", java.util.Arrays.toString((int[]) layout.elementAt(2)));
	}
}

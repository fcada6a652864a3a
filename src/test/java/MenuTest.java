/*
 * Checks the main menu's wrap-around, the paged help screen, the hiscore screen and the bitmap
 * font's width rule; each test gets its own GameScreen at the menu from Phone.toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	private final GameScreen game = Phone.toMenu();

	@Test
	public void soundNoMutesAndMenuWrapsBothWays() {
		assertEquals(0, GameScreen.volume);
		assertEquals("OFF", game.optionValues[1]);
		moveTo("NEW GAME");
		// UP on the first item wraps to EXIT, and DOWN from EXIT wraps back to NEW GAME.
		Phone.press(Phone.UP);
		assertEquals("EXIT", game.menuLabels[game.menuIndex]);
		Phone.press(Phone.DOWN);
		assertEquals("NEW GAME", game.menuLabels[game.menuIndex]);
		// HISCORE is two items below NEW GAME.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("HISCORE", game.menuLabels[game.menuIndex]);
	}

	@Test
	public void helpPagesDownAndUpAndFireGoesBack() {
		select("HELP");
		assertEquals(9, GameScreen.screenState);
		assertTrue(String.join(" ", game.textLines).contains("Instructions"));
		assertEquals(0, game.textPage);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.textPage);
		Phone.press(Phone.DOWN);
		// After a second DOWN, two UPs still bring the help back to page 0.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, game.textPage);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
	}

	@Test
	public void hiscoreShowsTheSevenEntriesOfStoreH() throws Exception {
		select("HISCORE");
		assertEquals(15, GameScreen.screenState);
		assertEquals(7, game.highScoreNamesList.length);
		assertEquals("ARCADE", game.highScoreNamesList[6]);
		assertEquals(10, game.highScoreValues[6]);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
	}

	@Test
	public void bitmapFontMeasuresEachGlyphLessOneAndFiveForOthers() throws Exception {
		// The widths add up per character: A 7, I 3, ! 3, comma 2 and + 6, while the space, a and
		// x count 5 each and Ž 7.
		assertEquals(7 + 3, Phone.call(GameScreen.class, "textWidth", "AI"));
		assertEquals(3 + 3 + 2 + 6, Phone.call(GameScreen.class, "textWidth", "I!,+"));
		assertEquals(5 + 5, Phone.call(GameScreen.class, "textWidth", " a"));
		assertEquals(7 + 5, Phone.call(GameScreen.class, "textWidth", "\u017dx"));
	}

	private void select(String label) {
		moveTo(label);
		Phone.press(Phone.FIRE);
	}

	private void moveTo(String label) {
		while (!label.equals(game.menuLabels[game.menuIndex])) {
			Phone.press(Phone.DOWN);
		}
	}
}

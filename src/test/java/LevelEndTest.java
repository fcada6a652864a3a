/*
 * Checks the level-end flow: leaving level 4 shows the tally, saves the reached level into store A
 * and loads level 5, which can then be picked as the start level. A second test calls
 * prepareLevelEnd directly to check how time and counts become the shown numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LevelEndTest {

	@Test
	public void exitTalliesTheLevelAndFireLoadsTheNextOneWithTheReachedLevelSaved() throws Exception {
		GameScreen game = Phone.toMenu();
		GameScreen.startLevel = 4;
		Phone.newGame(game);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the first shot", () -> !game.firePressed);
		Phone.press(Phone.FIRE);
		// The two shots kill the walker, so the killed share is 100.
		Phone.waitFor("the walker shot down", () -> game.enemiesKilled == 1);
		Phone.down(Phone.RIGHT);
		Phone.waitFor("the level-end screen", () -> GameScreen.screenState == 12);
		Phone.up(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// Fire has started the tally, but it has not yet reached its last phase, 7.
		assertTrue(game.levelEndPhase < 7);
		Phone.waitFor("the end of the tally", () -> game.levelEndPhase == 7);
		assertTrue(game.levelTime > 0);
		assertEquals(game.levelTime, game.timeTally);
		assertEquals(100, game.killedTally);
		assertEquals(100, game.collectedTally);
		assertEquals(100, game.bonusTally);
		assertEquals(4, GameScreen.reachedLevel);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(OptionsTest.record("A")));
		// Record A holds a boolean and then three ints; after the hints flag, the start level and
		// the volume comes the reached level.
		saved.skipBytes(1 + 4 + 4);
		assertEquals(4, saved.readInt());

		Phone.press(Phone.FIRE);
		Phone.waitFor("the next level's intro", () -> GameScreen.screenState == 7);
		Phone.toPlay();
		assertEquals(4, game.levelIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// With reachedLevel 4, one step right gives "LEVEL 5" and the next wraps the start level
		// to 0.
		while (!"START FROM".equals(game.optionLabels[game.optionIndex])) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.RIGHT);
		assertEquals("LEVEL 5", game.optionValues[game.optionIndex]);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.startLevel);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void levelEndPercentagesAreTheShareOfEachCountTaken() throws Exception {
		GameScreen game = Phone.start();
		// If the game is not already in state 4, a new game is started and paused with the left
		// soft key so the pause menu is there for MAIN MENU below.
		if (GameScreen.screenState != 4) {
			Phone.toMenu();
			Phone.newGame(game);
			Phone.press(Phone.LEFT_SOFT);
		}
		// prepareLevelEnd turns time into whole seconds and each count into a truncated percentage
		// of its total: 125999 becomes 125, 2 of 3 gives 66, 7 of 7 gives 100 and 0 of 4 gives 0.
		game.levelTime = 125999;
		game.collectiblesFound = 2;
		game.collectiblesTotal = 3;
		game.enemiesKilled = 7;
		game.enemiesTotal = 7;
		game.bonusesFound = 0;
		game.bonusesTotal = 4;
		Phone.call(game, "prepareLevelEnd");
		assertEquals(125, game.levelTime);
		assertEquals(66, game.collectiblesFound);
		assertEquals(100, game.enemiesKilled);
		assertEquals(0, game.bonusesFound);
		assertEquals(1, game.levelEndPhase);
		// 1 of 5 gives 20, checked after leaving for the main menu.
		game.collectiblesFound = 1;
		game.collectiblesTotal = 5;
		Phone.call(game, "prepareLevelEnd");
		while (!"MAIN MENU".equals(game.pauseLabels[game.pauseIndex])) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(20, game.collectiblesFound);
	}
}

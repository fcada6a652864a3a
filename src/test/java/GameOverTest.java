/*
 * Plays level 4 until the player dies, then follows the game-over screen into name entry and
 * checks the ranking both in memory and in record store H, where an entry is a UTF name followed
 * by an int score. A second test calls insertHighScore directly on a filled table to check where a
 * tie goes and what drops out, then puts back and saves the old table so other tests see it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void deathLeadsThroughGameOverToNameEntryAndTheSavedRanking() throws Exception {
		GameScreen game = Phone.toMenu();
		GameScreen.startLevel = 4;
		Phone.newGame(game);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the walker hit", () -> game.score > 1);
		// The next shot is expected to use up the 2 energy left, which kills the player.
		game.energy = 2;
		Phone.press(Phone.FIRE);
		Phone.waitFor("the death explosion", () -> game.playerState == 13);
		Phone.waitFor("the closing bars", () -> GameScreen.screenState == 6 && game.playerState == 14);
		// Fire is taken only once inputEnabled is set, so the wait includes it.
		Phone.waitFor("the game-over screen", () -> GameScreen.screenState == 10 && game.inputEnabled);
		int score = game.score;
		Phone.press(Phone.FIRE);
		assertEquals(16, GameScreen.screenState);
		// Name entry: key 2 puts "A" in the first slot; keys 6 and 8 leave "9" in the second, and
		// key 2 there gives a space.
		Phone.press(Canvas.KEY_NUM2);
		assertEquals("A", game.nameChars[0]);
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM8);
		assertEquals("9", game.nameChars[1]);
		Phone.press(Canvas.KEY_NUM2);
		assertEquals(" ", game.nameChars[1]);
		// The later presses bring the second slot back to "9" and the cursor to 0, and key 5
		// confirms, opening the hiscore screen, state 15.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM4);
		Phone.press(Canvas.KEY_NUM4);
		assertEquals(0, game.cursor);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(15, GameScreen.screenState);
		assertEquals("A9", game.highScoreNamesList[0]);
		// The ranking stores ten times the game score.
		assertEquals(score * 10, game.highScoreValues[0]);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(OptionsTest.record("H")));
		assertEquals("A9", saved.readUTF());
		assertEquals(score * 10, saved.readInt());
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
	}

	@Test
	public void aNewScoreGoesBelowItsTieAndPushesTheSeventhOut() throws Exception {
		GameScreen game = Phone.toMenu();
		String[] names = game.highScoreNamesList.clone();
		int[] values = game.highScoreValues.clone();
		// Seven entries fall from 70 to 10 in steps of 10, named N0 to N6.
		for (int i = 0; i < 7; i++) {
			game.highScoreNamesList[i] = "N" + i;
			game.highScoreValues[i] = 70 - 10 * i;
		}
		// A score of 5 is inserted as 50, ties with N2, goes below it, and N6 with 10 falls off
		// the end.
		game.score = 5;
		game.playerName = "TIE";
		Phone.call(game, "insertHighScore");
		assertEquals(50, game.score);
		assertArrayEquals(new int[] { 70, 60, 50, 50, 40, 30, 20 }, game.highScoreValues);
		assertArrayEquals(new String[] { "N0", "N1", "N2", "TIE", "N3", "N4", "N5" }, game.highScoreNamesList);
		// The saved table is copied back and written, so store H holds what it held before.
		System.arraycopy(names, 0, game.highScoreNamesList, 0, 7);
		System.arraycopy(values, 0, game.highScoreValues, 0, 7);
		Phone.call(game, "saveScores");
	}
}

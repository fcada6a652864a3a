/*
 * Checks the options screen opened from the main menu: the hints toggle, volume in steps of 10
 * with music playing above 0, the start level bounded by the reached level, and the saved record
 * in store A, laid out as the hints boolean then start-level, volume and reached-level ints. It
 * also corrupts or deletes the stores to check they are rebuilt with defaults. record reads the
 * first record of a named store and is used by the other tests too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

	private final GameScreen game = Phone.toMenu();

	@Test
	public void optionsChangeHintsSoundAndStartLevelAndSaveToStoreA() throws Exception {
		// reachedLevel and volume are zeroed first so the saved values are known.
		GameScreen.reachedLevel = 0;
		GameScreen.volume = 0;
		open();
		assertTrue(GameScreen.hintsOn);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.hintsOn);
		assertEquals("OFF", game.optionValues[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		// One step right raises the volume by 10 and starts the music.
		assertEquals(10, GameScreen.volume);
		assertEquals("10%", game.optionValues[1]);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen.startLevel);
		assertEquals("LEVEL 1", game.optionValues[2]);
		Phone.press(Phone.DOWN);
		// The fourth line is SAVE; fire saves and returns to the menu, state 3.
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("A")));
		// The record reads back as hints off, start level 1, volume 10 and reached level 0.
		assertFalse(saved.readBoolean());
		assertEquals(1, saved.readInt());
		assertEquals(10, saved.readInt());
		assertEquals(0, saved.readInt());
	}

	@Test
	public void soundAndStartLevelWrapAtBothEnds() {
		open();
		Phone.press(Phone.DOWN);
		// Left from 0 wraps to 100, and right from 100 wraps to 0, which shows OFF and stops the
		// music.
		GameScreen.volume = 0;
		Phone.press(Phone.LEFT);
		assertEquals(100, GameScreen.volume);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.volume);
		assertEquals("OFF", game.optionValues[1]);
		assertTrue(game.musicPlayer.getState() != Player.STARTED);
		Phone.press(Phone.DOWN);
		GameScreen.startLevel = 0;
		// With reachedLevel 3 the start level runs from 0 to 4: left from 0 wraps to 4, right from
		// 4 to 0, shown as LASTLEVEL.
		GameScreen.reachedLevel = 3;
		Phone.press(Phone.LEFT);
		assertEquals(4, GameScreen.startLevel);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.startLevel);
		assertEquals("LASTLEVEL", game.optionValues[2]);
		// Three UPs from the start-level line go past the first line and wrap to SAVE at the end.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals("SAVE", game.optionLabels[game.optionIndex]);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void brokenOrMissingStoresAreRecreatedWithDefaults() throws Exception {
		RecordStore store = RecordStore.openRecordStore("A", true);
		// A one-byte settings record is too short to read; loadSave must leave the volume at 70,
		// and saveSettings writes a full record again.
		store.setRecord(GameScreen.settingsRecordId, new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		GameScreen.volume = 70;
		Phone.call(game, "loadSave");
		assertEquals(70, GameScreen.volume);
		GameScreen.saveSettings();
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("A")));
		saved.readBoolean();
		saved.readInt();
		assertEquals(70, saved.readInt());

		// Without store H, loadScores fills all seven entries with ARCADE and 10 and writes a new
		// store longer than 42 bytes.
		RecordStore.deleteRecordStore("H");
		game.highScoreNamesList[6] = "NOBODY";
		Phone.call(game, "loadScores");
		assertEquals("ARCADE", game.highScoreNamesList[6]);
		assertEquals(10, game.highScoreValues[6]);
		assertArrayEquals(new String[] { "ARCADE", "ARCADE", "ARCADE", "ARCADE", "ARCADE", "ARCADE", "ARCADE" },
				game.highScoreNamesList);
		assertTrue(record("H").length > 7 * 6);
	}

	private void open() {
		while (!"OPTIONS".equals(game.menuLabels[game.menuIndex])) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(8, GameScreen.screenState);
		// The cursor is moved back to the first line, hints, since it may have been left
		// elsewhere.
		while (game.optionIndex != 0) {
			Phone.press(Phone.DOWN);
		}
	}

	/**
	 * Opens the store without creating it, returns the first record the enumeration yields and
	 * closes the store even when reading fails.
	 */
	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			store.closeRecordStore();
		}
	}
}

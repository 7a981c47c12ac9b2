/*
 * JUnit tests that drive the game through the Emulator helper to check three things: saving into
 * one of five slots after a finished level, loading a saved game from the main menu, and the
 * high-score table kept in the record store "s". Before each test the store is deleted and the
 * view restarted, so each test starts with no saved data. Tests that call Emulator.restart() again
 * check that what was saved survives a new view. Raw slots are read from saveSlots as 23-byte
 * blocks, slot n starting at n * 23.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving after a finished level and loading from the main menu, across restarts of the view.
 */
public class SaveTest {

	/**
	 * Replaced on each Emulator.restart(). Private fields such as totalScore and saveSlots are
	 * read from it through Emulator.get, so after a restart only the new view holds the reloaded
	 * values.
	 */
	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Before
	public void noSaves() throws Exception {
		// Deleting a store that does not exist throws, and that case is ignored. The restart comes
		// after the delete so the new view finds nothing to load.
		try {
			RecordStore.deleteRecordStore("s");
		} catch (Exception absent) {
		}
		view = Emulator.restart();
	}

	static String row(int i) throws Exception {
		// The load list shows each slot as "index: l<level> <score>", or as the index followed by
		// texts[33] when the slot is empty.
		return (String) ((Item) Emulator.screen().items.elementAt(i)).value;
	}

	/** Finishes level 0 with the given lives and health; returns its score. */
	static long finishLevel0(int lives, int health) throws Exception {
		// The test treats the spot (604, 196) as the end of level 0: it waits until the game stops
		// playing and then reads the score from the results.
		PlayTest.play();
		GameEngine.player.lives = (byte) lives;
		GameEngine.player.health = health;
		Emulator.place(604, 196);
		Emulator.waitFor("results", () -> !Emulator.playing());
		return (Long) Emulator.get(view, "totalScore");
	}

	static void saveIn(int slot) throws Exception {
		// Key -7 on the results screen must open the five-row slot list. After choosing a slot,
		// the main-menu item must be back as the right item.
		Emulator.keys(-7);
		assertEquals(5, Emulator.screen().items.size());
		Emulator.choose(slot);
		assertEquals(view.mainMenuItem, Emulator.screen().rightItem);
	}

	static ItemList loadList() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(1);
		return Emulator.screen();
	}

	@Test
	public void saveShowsTheSlotFilledAlsoAfterRestart() throws Exception {
		long score = finishLevel0(3, 100);
		saveIn(2);
		loadList();
		// Finishing level 0 stores the next level, so the row reads l1.
		assertEquals("2: l1 " + score, row(2));
		assertEquals("0: " + GameView.texts[33], row(0));
		view = Emulator.restart();
		loadList();
		assertEquals("2: l1 " + score, row(2));
		// The list opens on the filled slot rather than on row 0.
		assertEquals(2, Emulator.screen().selectedIndex);
	}

	@Test
	public void loadStartsTheSavedLevelWithWhatWasSaved() throws Exception {
		PlayTest.play();
		// Key code 53 is '5', which fires. Ammo 29 shows that one shot came out of the first
		// slot's 30.
		Emulator.keys(53);
		Emulator.waitFor("shot", () -> GameEngine.player.ammo == 29);
		GameEngine.player.lives = 2;
		GameEngine.player.health = 60;
		Emulator.place(604, 196);
		Emulator.waitFor("results", () -> !Emulator.playing());
		long score = (Long) Emulator.get(view, "totalScore");
		// This value is set just before saving and zeroed after the restart, so the last assertion
		// passes only if it is read back from the slot.
		GameView.gameStartTime = 1234567890123L;
		saveIn(2);
		view = Emulator.restart();
		GameView.gameStartTime = 0;
		loadList();
		// Key -1 must leave the selection on slot 2, the only filled row.
		Emulator.keys(-1);
		assertEquals(2, Emulator.screen().selectedIndex);
		Emulator.keys(-5);
		Emulator.waitFor("level 1", () -> Emulator.playing() && GameEngine.player != null);
		assertEquals(1, Emulator.get(GameView.gameEngine, "levelIndex"));
		assertEquals(score, Emulator.get(GameView.gameEngine, "score"));
		assertEquals(2, GameEngine.player.lives);
		assertEquals(60, GameEngine.player.health);
		assertEquals(29, GameEngine.player.ammo);
		assertArrayEquals(new byte[] { 29, 10, 5 }, GameView.gameEngine.slotAmmo);
		assertEquals(1234567890123L, GameView.gameStartTime);
	}

	@Test
	public void savingASlotTwiceKeepsTheSecondGameAndTheOthers() throws Exception {
		finishLevel0(3, 100);
		saveIn(2);
		long second = finishLevel0(1, 40);
		saveIn(2);
		long other = finishLevel0(2, 70);
		saveIn(0);
		byte[] saveSlots = (byte[]) Emulator.get(view, "saveSlots");
		// Slot 2 starts at 2 * 23 = 46. The level byte is skipped to reach lives and health.
		DataInputStream slot = new DataInputStream(new ByteArrayInputStream(saveSlots, 46, 23));
		assertEquals(1, slot.readByte());
		assertEquals(second, slot.readLong());
		slot.readByte();
		assertEquals(1, slot.readByte());
		assertEquals(40, slot.readByte());
		loadList();
		assertEquals("0: l1 " + other, row(0));
		assertEquals("2: l1 " + second, row(2));
		assertEquals("1: " + GameView.texts[33], row(1));
	}

	@Test
	public void slotWrittenBySavePathReadsBackFieldByField() throws Exception {
		long score = finishLevel0(2, 70);
		saveIn(3);
		view = Emulator.restart();
		// Slot 3 starts at 3 * 23 = 69. Because the view was restarted first, these bytes must
		// have come from the store.
		DataInputStream slot = new DataInputStream(
				new ByteArrayInputStream((byte[]) Emulator.get(view, "saveSlots"), 69, 23));
		assertEquals(1, slot.readByte()); // game type
		assertEquals(score, slot.readLong());
		assertEquals(1, slot.readByte()); // level
		assertEquals(2, slot.readByte()); // lives
		assertEquals(70, slot.readByte()); // health
		// 30, 10 and 5 are the unspent starting counts of the three slots.
		assertEquals(30, slot.readByte()); // slot counts
		assertEquals(10, slot.readByte());
		assertEquals(5, slot.readByte());
	}

	@Test
	public void missingStoreGivesFiveEmptySlotsAndNoScores() throws Exception {
		ItemList slots = loadList();
		for (int i = 0; i < 5; i++) {
			assertEquals(i + ": " + GameView.texts[33], row(i));
			assertFalse(((Item) slots.items.elementAt(i)).isSelectable());
		}
		Emulator.toMainMenu();
		// Main-menu entry 2 lists the high scores; with none stored, its only row is texts[46].
		Emulator.choose(2);
		assertEquals(GameView.texts[46], row(0));
	}

	@Test
	public void recordCutShortEmptiesTheScoreTable() throws Exception {
		// Builds a record that starts with the settings byte and stops right after a single long
		// of 900. The assertions require all five loaded scores to be zero, so the 900 must not
		// survive the cut-short read.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(GMIDlet.settings);
		out.writeUTF("");
		out.writeUTF("");
		out.writeBoolean(false);
		out.writeUTF("");
		out.writeByte(1);
		out.writeByte(1);
		out.write(new byte[115]);
		out.writeLong(900);
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("s", true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
		view = Emulator.restart();
		assertArrayEquals(new long[5], (long[]) Emulator.get(view, "highScores"));
		Emulator.toMainMenu();
		Emulator.choose(2);
		assertEquals(GameView.texts[46], row(0));
	}
}

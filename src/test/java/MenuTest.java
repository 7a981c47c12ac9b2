import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/**
 * The main menu's jobs, pressing keys on the running GameView. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		view = Emulator.start();
	}

	@Before
	public void backToMainMenu() throws Exception {
		// Emulator.restart replaces Emulator.view, so the local field has to be refreshed before
		// every test.
		view = Emulator.view;
		view.setScreen(view.mainScreen);
	}

	static String text(ItemList list, int row) {
		return (String) ((Item) list.items.elementAt(row)).value;
	}

	@Test
	public void a_startShowsSplashBarThenMainMenu() throws Exception {
		assertSame(view.mainScreen, Emulator.screen());
		// The shared progress bar stands at 100 percent once the main menu is up, and the menus
		// start below the header sprite plus 2 pixels.
		assertEquals(100, ((byte[]) view.progressItem.value)[0]);
		// The splash held in sprite slot 1 is dropped; the header stays for the menus.
		assertNull(GMIDlet.sprites[1]);
		assertEquals(GMIDlet.getSpriteHeight(0) + 2, view.topOffset);
		Emulator.paint();
	}

	@Test
	public void b_mainMenuMovesSelectionAndShowsSoftKeys() throws Exception {
		ItemList menu = view.mainScreen;
		// Six up presses are more than the rows above the selection, so it sits on row 0 before
		// the two down presses take it to row 2.
		Emulator.keys(-1, -1, -1, -1, -1, -1, -2, -2);
		assertEquals(2, menu.selectedIndex);
		assertEquals(GameView.texts[39], menu.selectedItem.value);
		Emulator.keys(-1);
		assertEquals(1, menu.selectedIndex);
		// On row 1 the left soft label is texts[17] and there is no right label.
		assertEquals(GameView.texts[17], Emulator.get(menu, "leftLabel"));
		assertNull(Emulator.get(menu, "rightLabel"));
	}

	@Test
	public void c_helpScrollsWithArrowsAndGoesBack() throws Exception {
		// Help, on row 4, is longer than the screen. One down press per item is enough to reach
		// its end, and the right soft key returns to the main menu.
		Emulator.choose(4);
		ItemList help = Emulator.screen();
		assertNotSame(view.mainScreen, help);
		assertTrue(help.canScrollDown());
		assertFalse(help.canScrollUp());
		Emulator.paint();
		for (int i = 0; i < help.items.size(); i++) {
			Emulator.keys(-2);
		}
		assertTrue(help.canScrollUp());
		assertFalse(help.canScrollDown());
		Emulator.paint();
		Emulator.keys(-7);
		assertSame(view.mainScreen, Emulator.screen());
	}

	@Test
	public void d_aboutEndsWithVersionFromJad() throws Exception {
		Emulator.choose(5);
		ItemList about = Emulator.screen();
		// The last About row joins texts[37] with the version read from the JAD that
		// Emulator.start passes to the emulator.
		assertEquals(GameView.texts[37] + ": 1.0.0", text(about, about.items.size() - 1));
		Emulator.keys(-7);
		assertSame(view.mainScreen, Emulator.screen());
	}

	@Test
	public void e_optionsToggleSaveAndSurviveRestart() throws Exception {
		// All four bits are set first, so every toggle starts on texts[25]. On each row, right
		// clears that row's bit and down moves to the next toggle. The left press then sets bit 8
		// again, and DeviceControl.lightLevel follows it from 0 to 100.
		GMIDlet.settings = 16 | 1 | 4 | 8;
		Emulator.choose(3);
		ItemList options = Emulator.screen();
		int[] bits = { 16, 1, 4, 8 };
		for (int i = 0; i < bits.length; i++) {
			assertEquals(GameView.texts[25], ((String[]) options.selectedItem.value)[options.selectedItem.getValue()]);
			Emulator.keys(-4);
			assertFalse(GMIDlet.isOptionSet(bits[i]));
			Emulator.keys(-2);
		}
		assertEquals(0, DeviceControl.lightLevel);
		Emulator.keys(-3);
		assertTrue(GMIDlet.isOptionSet(8));
		assertEquals(100, DeviceControl.lightLevel);
		Emulator.keys(-7);
		assertSame(view.mainScreen, Emulator.screen());
		// Leaving Options with the right soft key writes the record, whose first byte is the
		// settings value, here 8.
		assertEquals(8, RecordStore.openRecordStore("s", false).getRecord(1)[0]);

		// The full settings are forced before the restart, so reading back 8 proves the value came
		// from the record. The full settings are then saved for the tests that follow.
		GMIDlet.settings = 16 | 1 | 4 | 8;
		Emulator.restart();
		assertEquals(8, GMIDlet.settings);
		GMIDlet.settings = 16 | 1 | 4 | 8;
		Emulator.view.saveData();
	}

	@Test
	public void f_highScoresShowTheTableAndClearIt() throws Exception {
		// With an empty table, row 0 is texts[46] and there is no right soft item.
		Emulator.choose(2);
		assertEquals(GameView.texts[46], text(Emulator.screen(), 0));
		assertNull(Emulator.screen().rightItem);
		Emulator.keys(-6);

		// A record holding one score is written before the restart, so the table row reads "1: ann
		// 500". The right soft key opens a screen headed texts[49], and left there empties the
		// table. The second restart shows that the empty table was saved.
		storeScores(500L, "ann");
		view = Emulator.restart();
		Emulator.choose(2);
		ItemList scores = Emulator.screen();
		assertEquals("1: ann 500", text(scores, 0));
		Emulator.keys(-7);
		assertEquals(GameView.texts[49], text(Emulator.screen(), 0));
		Emulator.keys(-6);
		assertEquals(GameView.texts[46], text(Emulator.screen(), 0));

		view = Emulator.restart();
		Emulator.choose(2);
		assertEquals(GameView.texts[46], text(Emulator.screen(), 0));
	}

	/** The record GameView.saveData writes, with empty slots and one score. */
	static void storeScores(long score, String name) throws Exception {
		// The fields are written in the order saveData writes them: settings byte, name, an empty
		// string, a false flag, another empty string, two bytes, 115 slot bytes, then five score
		// and name pairs. Each slot byte is encodeByte of 0 with key 1 + i and shift 0, so the key
		// changes with the position. Record 1 is added when the store is empty and overwritten
		// otherwise.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(GMIDlet.settings);
		out.writeUTF(name);
		out.writeUTF("");
		out.writeBoolean(false);
		out.writeUTF("");
		out.writeByte(1);
		out.writeByte(0);
		for (int i = 0; i < 5 * 23; i++) {
			out.writeByte(GameView.encodeByte(1 + i, 0, 0));
		}
		for (int i = 0; i < 5; i++) {
			out.writeLong(i == 0 ? score : 0);
			out.writeUTF(i == 0 ? name : "");
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("s", true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	@Test
	public void z_exitLeavesTheMidlet() throws Exception {
		// Row 6 ends the MIDlet, after which the emulator no longer has a context for it; this is
		// why this test must come last.
		Emulator.choose(6);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(view.midlet));
	}
}

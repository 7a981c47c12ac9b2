/*
 * Checks the rules under the menus by calling ItemList, GameView and GMIDlet directly instead of
 * pressing keys through a whole menu path: selection and paging, toggle wrapping, the
 * encodeByte/decodeByte pair behind the save slots, a saveData round trip across a restart,
 * insertScore ordering, soft keys on an empty list and sound table loading. The emulator is
 * started once for the class because several tests work on the running GameView. Tests that change
 * shared state put it back afterwards so later tests and classes start from the same data.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the menus: ItemList paging and selection, the save record's scrambled slot
 * bytes, and the high-score table.
 */
public class MenuRulesTest {

	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		view = Emulator.start();
	}

	/**
	 * Type 0 entries get the label "go" and all others "text", which makes only the type 0 rows
	 * selectable; layoutItems has to run before any selection or paging is checked.
	 */
	static ItemList list(int... types) {
		ItemList list = new ItemList(170, 100);
		for (int type : types) {
			list.addItem(new Item(type, type == 0 ? "go" : "text"));
		}
		list.layoutItems();
		return list;
	}

	@Test
	public void layoutSelectsFirstCommandAndKeysStepBetweenCommands() throws Exception {
		// Commands sit at rows 1 and 3. Down from 1 skips text row 2 and lands on 3, a second down
		// stays on 3 with no wrap, and up returns to 1 and stays there because row 0 is text.
		ItemList list = list(1, 0, 1, 0);
		assertEquals(1, list.selectedIndex);
		list.handleKey(-2);
		assertEquals(3, list.selectedIndex);
		list.handleKey(-2);
		assertEquals(3, list.selectedIndex);
		list.handleKey(-1);
		assertEquals(1, list.selectedIndex);
		list.handleKey(-1);
		assertEquals(1, list.selectedIndex);
		assertSame(list.items.elementAt(1), list.selectedItem);
	}

	@Test
	public void longTextPagesOneRowAtATime() throws Exception {
		// With no commands at all, the selection starts on the last row that fits in the 100 pixel
		// height, so each down press moves the window by exactly one row. For example, if 7 rows
		// fit, selectedIndex starts at 6 and one down press gives 7; forty presses are enough to
		// reach row 39 from anywhere.
		int[] types = new int[40];
		java.util.Arrays.fill(types, 1);
		ItemList list = list(types);
		int rows = (Integer) Emulator.get(list, "visibleCount");
		assertTrue(rows < 40);
		assertEquals(rows - 1, list.selectedIndex);
		list.handleKey(-2);
		assertEquals(rows, list.selectedIndex);
		assertTrue(list.canScrollUp());
		for (int i = 0; i < 40; i++) {
			list.handleKey(-2);
		}
		assertEquals(39, list.selectedIndex);
		assertFalse(list.canScrollDown());
		for (int i = 0; i < 40; i++) {
			list.handleKey(-1);
		}
		assertFalse(list.canScrollUp());
	}

	@Test
	public void toggleWrapsBothWays() {
		ItemList list = new ItemList(170, 100);
		// The index starts at 0, so left wraps to the last choice, 2, right wraps from 2 back to
		// 0, and a second right gives 1.
		Item toggle = new Item(0, new String[] { "a", "b", "c" });
		list.addItem(toggle);
		list.layoutItems();
		list.handleKey(-3);
		assertEquals(2, toggle.getValue());
		list.handleKey(-4);
		assertEquals(0, toggle.getValue());
		list.handleKey(-4);
		assertEquals(1, toggle.getValue());
	}

	@Test
	public void scrambledSlotBytesReadBackForEveryKeyAndShift() {
		// 256 keys times 8 shifts times 256 values is 524,288 round trips; both sides are cast to
		// byte, so only the low eight bits of each result have to match.
		for (int key = -128; key < 128; key++) {
			for (int shift = 0; shift < 8; shift++) {
				for (int value = -128; value < 128; value++) {
					assertEquals((byte) value, (byte) GameView.decodeByte(key, shift, (byte) GameView.encodeByte(key, shift, value)));
				}
			}
		}
	}

	@Test
	public void savedSlotBytesSurviveRestart() throws Exception {
		// The live array is filled with i * 37 cut to a byte, for example 259 becomes 3 at i = 7.
		// The expected copy is taken before restart because restart builds a new GameView with its
		// own array read back from the record store.
		byte[] saveSlots = (byte[]) Emulator.get(Emulator.view, "saveSlots");
		for (int i = 0; i < saveSlots.length; i++) {
			saveSlots[i] = (byte) (i * 37);
		}
		Emulator.view.saveData();
		byte[] expected = saveSlots.clone();
		Emulator.restart();
		assertArrayEquals(expected, (byte[]) Emulator.get(Emulator.view, "saveSlots"));
		java.util.Arrays.fill(expected, (byte) 0);
		// Zeros are copied into the restarted view's array and saved so other tests begin with
		// empty slots.
		System.arraycopy(expected, 0, (byte[]) Emulator.get(Emulator.view, "saveSlots"), 0, expected.length);
		Emulator.view.saveData();
	}

	@Test
	public void insertScoreKeepsTheTableSortedAndRefusesLowScores() throws Exception {
		// Starting from 50, 40, 30, 0, 0, a score of 35 ranks 2 and pushes 30 down. 0 does not
		// beat the last 0 and is refused. 20 takes rank 4, 10 is then below every entry and is
		// refused, and 60 takes rank 0, pushing 20 out.
		long[] table = (long[]) Emulator.get(view, "highScores");
		long[] saved = table.clone();
		long[] start = { 50, 40, 30, 0, 0 };
		System.arraycopy(start, 0, table, 0, 5);
		assertEquals(2, view.insertScore(35));
		assertArrayEquals(new long[] { 50, 40, 35, 30, 0 }, table);
		assertEquals(-1, view.insertScore(0));
		assertEquals(4, view.insertScore(20));
		assertEquals(-1, view.insertScore(10));
		assertEquals(0, view.insertScore(60));
		assertArrayEquals(new long[] { 60, 50, 40, 35, 30 }, table);
		System.arraycopy(saved, 0, table, 0, 5);
	}

	@Test
	public void softKeyOnAListWithNothingSelectedReachesItsItem() throws Exception {
		ItemList menu = list(0);
		// A list with no items has nothing selected, yet the right soft key still reaches
		// backItem, which makes parent the view's active screen.
		ItemList empty = list();
		empty.parent = menu;
		empty.rightItem = ItemList.backItem;
		empty.handleKey(-7);
		assertSame(menu, Emulator.screen());
	}

	@Test
	public void soundEntriesThatFailLeaveTheNextEntriesInPlace() throws Exception {
		// The static sound table is saved here and restored in finally, so a failing assertion
		// still leaves the real sounds in place.
		java.lang.reflect.Field field = GMIDlet.class.getDeclaredField("sounds");
		field.setAccessible(true);
		Object saved = field.get(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(3);
		// a player with no mime type at index 9, for id 5
		out.writeByte(4);
		out.writeShort(0);
		out.writeByte(9);
		out.writeShort(1);
		out.writeByte(5);
		out.writeShort(0);
		// a tone for ids 14 and 3, then a tone for id 2
		out.writeByte(5);
		out.writeByte(60);
		out.writeShort(100);
		out.writeByte(50);
		out.writeShort(2);
		out.writeByte(14);
		out.writeByte(3);
		out.writeShort(0);
		out.writeByte(5);
		out.writeByte(62);
		out.writeShort(200);
		out.writeByte(40);
		out.writeShort(1);
		out.writeByte(2);
		out.writeShort(0);
		try {
			GMIDlet.loadSounds(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			Object[] sounds = (Object[]) field.get(null);
			// The first entry produces nothing, so id 5 stays null. The tone entries after it are
			// still read from the right offsets, giving ids 3 and 2 their three values as shorts.
			assertNull(sounds[5]);
			assertArrayEquals(new short[] { 60, 100, 50 }, (short[]) sounds[3]);
			assertArrayEquals(new short[] { 62, 200, 40 }, (short[]) sounds[2]);
		} finally {
			field.set(null, saved);
		}
	}
}

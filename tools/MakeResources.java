/*
 * Builds the game's resource files from constants and writes each one into the folder given as the
 * first argument. Each file is assembled in memory by a Body lambda through a DataOutputStream, so
 * numbers are big-endian shorts and bytes, and strings are length-prefixed modified UTF-8. Shared
 * helpers write count-prefixed string lists, single-colour images and strips of cells, while
 * spriteType and level lay out the sprite and level formats field by field. main must set dir
 * before any file is written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files into the folder it is given (src/main/resources):
 * java tools/MakeResources.java src/main/resources
 * Images are plain single-colour placeholders: short width, short height, ARGB 4444 pixels.
 */
public class MakeResources {

	static String dir;

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * The body runs before the file is opened, so a body that throws leaves no partly written
	 * file.
	 */
	static void file(String name, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		try (FileOutputStream f = new FileOutputStream(dir + "/" + name)) {
			f.write(bytes.toByteArray());
		}
	}

	static void strings(DataOutputStream out, String... strings) throws IOException {
		// The count is a short, and writeUTF throws on a string longer than 65535 encoded bytes.
		out.writeShort(strings.length);
		for (String s : strings) {
			out.writeUTF(s);
		}
	}

	/** A w x h image of one ARGB 4444 colour. */
	static void image(DataOutputStream out, int w, int h, int color) throws IOException {
		// Example: a 96 x 40 image takes 4 bytes for its size plus 3840 shorts, 7684 bytes in all.
		out.writeShort(w);
		out.writeShort(h);
		for (int i = 0; i < w * h; i++) {
			out.writeShort(color);
		}
	}

	/** A strip of flat cells side by side, one colour a cell. */
	static void strip(DataOutputStream out, int cell, int... colors) throws IOException {
		// Rows are written top to bottom, each crossing every cell in turn. For example, the tile
		// strip below has 16-pixel cells and 7 colours, so it is 112 x 16, and each row holds 16
		// shorts of each colour in order.
		out.writeShort(cell * colors.length);
		out.writeShort(cell);
		for (int y = 0; y < cell; y++) {
			for (int color : colors) {
				for (int x = 0; x < cell; x++) {
					out.writeShort(color);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		dir = args[0];
		// Indices missing from the pairs stay empty strings, so all 54 are written and each keeps
		// its position. Index 33 is the empty-slot word and 46 the no-scores line.
		String[] texts = new String[54];
		java.util.Arrays.fill(texts, "");
		String[][] pairs = { { "0", "Back" }, { "1", "Exit" }, { "2", "Main menu" }, { "3", "Options" },
				{ "4", "New game" }, { "5", "Restart" }, { "6", "Continue" }, { "7", "Help" }, { "8", "About" },
				{ "10", "Loading" }, { "11", "Level" }, { "12", "Level completed" }, { "13", "Level lost" },
				{ "14", "Quit" }, { "15", "Back" }, { "16", "Time" }, { "17", "Select" }, { "18", "Change" },
				{ "22", "Sound" }, { "23", "Vibration" }, { "24", "Backlight" }, { "25", "On" }, { "26", "Off" },
				{ "28", "Resume" }, { "29", "Score" }, { "30", "Kills" }, { "31", "Load game" }, { "32", "Save" },
				{ "33", "empty" }, { "35", "Yes" }, { "36", "No" }, { "37", "Version" }, { "39", "High scores" },
				{ "40", "Clear" }, { "46", "No scores yet" }, { "49", "Clear all high scores?" },
				{ "53", "Story scenes" } };
		for (String[] pair : pairs) {
			texts[Integer.parseInt(pair[0])] = pair[1];
		}
		// Two counted lists back to back: the 54 texts, then one line per level.
		file("st", out -> {
			strings(out, texts);
			strings(out, LEVEL_NAMES);
		});
		file("br", out -> image(out, 96, 40, 0xF0A4));
		file("sp", out -> image(out, 120, 60, 0xF48C));
		file("he", out -> strings(out,
				"Walk with 4 and 6 or the arrows; releasing the key stops.",
				"2 and 8 climb ladders, crouch and stand up; 2 in front of a low wall climbs over it.",
				"5 or select fires the current weapon; # and * change the weapon.",
				"The bar under the playfield shows the score, the level, the ammunition and the health.",
				"Enemies hurt you by touching you and by their shots; lose all lives and the game is over.",
				"Reach the end of the level to finish it; the time left adds to your score.",
				"The left soft key pauses the game and opens its menu; the right soft key there resumes.",
				"After a finished level you may save the game in one of five slots and load it later."));
		file("ab", out -> strings(out, "A platform game for MIDP 2.0 phones."));
		file("l", out -> {
			out.writeByte(RESOURCE_IDS);
			out.writeShort(8);
			image(out, 170, 16, 0xF369); // 0 header
			out.writeShort(0); // 1 the splash's slot
			image(out, 55, 7, 0xFFFF); // 2 bar digits, 11 cells
			image(out, 176, 20, 0xF555); // 3 game bar
			// Seven cells, as many as the tile types that level writes.
			strip(out, 16, 0xF013, 0xF862, 0xF888, 0xFA82, 0xF6A4, 0xF2C2, 0xFFD2); // 4 tiles
			image(out, 16, 16, 0xF124); // 5 menu background
			image(out, 8, 24, 0xFFF8); // 6 text-box arrows, 3 rows
			image(out, 8, 8, 0xFFF8); // 7
			// Matches the two level files "0" and "1" and the two LEVEL_NAMES.
			out.writeByte(2); // levelCount
			out.writeByte(0);
			out.writeUTF("Level");
			out.writeShort(1); // sounds: one tone for the effects
			out.writeByte(5);
			out.writeByte(72);
			out.writeShort(100);
			out.writeByte(60);
			byte[] ids = { 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13 };
			out.writeShort(ids.length);
			out.write(ids);
			out.writeShort(0);
		});
		file("spr", out -> {
			// Image bytes 0, 1 and 2 match the files s0, s1 and s2, whose sizes cover the atlas
			// rectangles. For example, s0 is 24 x 24, which holds the 12 x 24, 12 x 14 and 24 x 6
			// areas.
			out.writeShort(3);
			spriteType(out, 0, new int[] { 0, 0, 12, 24, 0, 0, 12, 14, 0, 0, 24, 6 },
					new int[][] { { 2, 6, 12, 5, 12, 0, -6, -12 }, { 2, 6, 2, 5, 12, 1, -6, -2 },
							{ 2, 12, -6, 11, 12, 2, -12, 6 } },
					PLAYER_SEQUENCES);
			spriteType(out, 1, new int[] { 0, 0, 16, 20, 0, 0, 16, 6 },
					new int[][] { { 2, 8, 8, 7, 12, 0, -8, -8 }, { 2, 8, -6, 7, 12, 1, -8, 6 } },
					new int[][] { { 4, 0, 0, 0 }, { 4, 1, 0, 0, 0, 0 }, { 4, 1, 0, 0, 0, 0 },
							{ 4, 1, 0, 1, 1, 1, 1, 1 } });
			spriteType(out, 2, new int[] { 0, 0, 6, 3, 0, 0, 8, 8 },
					new int[][] { { 2, 3, 1, 2, 2, 0, -3, -1 }, { 0, 4, 4, 3, 4, 1, -4, -4 } },
					new int[][] { { 4, 0, 0, 0 }, { 4, 1, 0, 1, 1, 1 }, { 4, 0, 0, 0 }, { 4, 1, 0, 1, 1, 1 },
							{ 4, 0, 0, 0 }, { 4, 1, 0, 1, 1, 1 } });
		});
		file("s0", out -> image(out, 24, 24, 0xF2F2)); // player
		file("s1", out -> image(out, 16, 20, 0xFE22)); // enemy
		file("s2", out -> image(out, 8, 8, 0xFFF0)); // projectile
		file("0", out -> level(out, 0, 40, LEVEL_0));
		file("1", out -> level(out, 1, 24, LEVEL_1));
	}

	/**
	 * Sprite.loadGraphics: image, atlas {x, y, w, h}..., frames {type, left, top, right, bottom + 1,
	 * then one piece: atlas index, x, y}, sequences {type, repeat limit, flags, steps...}.
	 */
	static void spriteType(DataOutputStream out, int image, int[] atlas, int[][] frames, int[][] sequences)
			throws IOException {
		out.writeByte(image);
		// Atlas values and frame fields are single bytes, so only their low eight bits are kept.
		out.writeByte(atlas.length / 4);
		for (int a : atlas) {
			out.writeByte(a);
		}
		out.writeByte(frames.length);
		for (int[] frame : frames) {
			for (int i = 0; i < 5; i++) {
				out.writeByte(frame[i]);
			}
			// Each frame has exactly one piece, so its count 1 sits between the five frame fields
			// and the piece's three.
			out.writeByte(1);
			for (int i = 5; i < 8; i++) {
				out.writeByte(frame[i]);
			}
		}
		out.writeShort(sequences.length);
		for (int[] sequence : sequences) {
			out.writeByte(sequence[0]);
			out.writeByte(sequence[1]);
			out.writeByte(sequence[2]);
			// Steps are counted after the three leading fields. For example, STAND gives type
			// 0x10, repeat 1, flags 0 and four steps: time 2, dX 0, dY 0, variant 0.
			out.writeShort(sequence.length - 3);
			for (int i = 3; i < sequence.length; i++) {
				out.writeShort(sequence[i]);
			}
		}
	}

	static final int V = 0x10; // steps carry time, dX, dY and a variant

	static final int[] STAND = { V, 1, 0, 2, 0, 0, 0 }, CROUCH = { V, 1, 0, 2, 0, 0, 1 };

	/**
	 * Twenty-four sequences, indexed as the trailing comments show. Climb up holds two V steps:
	 * time 2 with dY -4, then an all-zero step.
	 */
	static final int[][] PLAYER_SEQUENCES = {
			{ V, 0, 0, 1, 3, 0, 0 }, { V, 0, 0, 1, 3, 0, 0 }, { V, 0, 0, 1, 3, 0, 0 }, { V, 0, 0, 1, 3, 0, 0 }, // 0-3 walk
			STAND, STAND, STAND, // 4-6 fire
			{ V, 1, 0, 2, 0, -4, 0, 0, 0, 0, 0 }, // 7 climb up
			{ V, 0, 0, 1, 2, 0, 1 }, { V, 0, 0, 1, 2, 0, 1 }, { V, 0, 0, 1, 2, 0, 1 }, { V, 0, 0, 1, 2, 0, 1 }, // 8-11
			CROUCH, CROUCH, CROUCH, // 12-14 fire crouched
			{ V, 1, 0, 3, 0, 0, 0 }, // 15 hit
			{ V, 1, 2 | 8, 6, 0, 0, 2 }, // 16 death
			{ V, 1, 0, 3, 0, -6, 0, 3, 5, 0, 0, 0, 0, 0, 0 }, // 17 climb over
			{ V, 1, 0, 1, 0, 0, 0 }, // 18 stand up
			{ V, 1, 0, 2, 0, 4, 0, 0, 0, 0, 0 }, // 19 climb down
			{ V, 1, 0, 3, 0, -6, 0, 0, 0, 0, 0 }, // 20 climb off the top
			{ V, 1, 0, 1, 0, 0, 1 }, // 21 crouch down
			{ V, 0, 0, 1, 0, 0, 0 }, // 22 fall
			{ V, 1, 0, 2, 0, 4, 0, 0, 0, 0, 0 } }; // 23 climb down from the top

	static final int RESOURCE_IDS = 3;

	/**
	 * One line per level, written after the texts in "st".
	 */
	static final String[] LEVEL_NAMES = {
			"Reach the green tile at the far right. Climb the ladder with 2, fire with 5 and mind the red guard.",
			"One more guard stands before the exit." };

	// Tile types: 0 empty, 1 ground, 2 wall, 3 ladder, 4 platform, 5 exit, 6 bonus.
	static final String[] LEVEL_0 = {
			"                                        ",
			"                                        ",
			"                                        ",
			"                                        ",
			"                                        ",
			"                                        ",
			"                                        ",
			"                6                       ",
			"           34444444444                  ",
			"           3                            ",
			"           3                            ",
			"           3                            ",
			"       2   3                          5 ",
			"1111111111111111111111111111111111111111" };

	/**
	 * Like LEVEL_0, whose exit 5 is at column 38 of row 12 above the ground row, but only 24
	 * columns wide, with the exit at column 22 and no wall, ladder, platform or bonus.
	 */
	static final String[] LEVEL_1 = {
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                        ",
			"                      5 ",
			"111111111111111111111111" };

	static void shorts(DataOutputStream out, int... values) throws IOException {
		for (int v : values) {
			out.writeShort(v);
		}
	}

	/** A level in GameEngine.loadLevel's order. */
	static void level(DataOutputStream out, int index, int columns, String[] rows) throws IOException {
		// scripts: repeat limit, then commands {code, wait, arguments}
		int[][] scripts = { { 1, 6, 0, index, 0 }, { 1, 7, 0 }, { 1, 13, 0, 500, 9, 0, -3 } };
		// Each script is written as its byte length (two per short) followed by its shorts. For
		// example, { 1, 7, 0 } becomes 6, then 1, 7, 0. The first script carries the level index
		// as an argument.
		out.writeShort(scripts.length);
		for (int[] script : scripts) {
			out.writeShort(script.length * 2);
			shorts(out, script);
		}
		// TileMap
		shorts(out, columns, rows.length);
		out.writeByte(16);
		out.writeByte(4);
		// One (flags, value) byte pair for each tile type 0 to 6 listed above LEVEL_0. Ladder and
		// platform carry flags 0x20 and 0x10; exit and bonus carry values 1 and 2.
		int[][] types = { { 0, -1 }, { 1, -1 }, { 1, -1 }, { 0x20, -1 }, { 0x10, -1 }, { 0, 1 }, { 0, 2 } };
		out.writeShort(types.length);
		for (int[] type : types) {
			out.writeByte(type[0]);
			out.writeByte(type[1]);
		}
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				// Written row by row: a space becomes 0 and a digit its own value, and the rows
				// hold nothing else.
				out.writeByte(c == ' ' ? 0 : c - '0');
			}
		}
		// header: time bonus, its decay, most active enemies, intro script
		out.writeShort(4);
		// The eight bytes read as id/value pairs, the shape the slot properties below use: 0 ->
		// 20, 1 -> 10, 3 -> 3, 4 -> 0.
		out.write(new byte[] { 0, 20, 1, 10, 3, 3, 4, 0 });
		shorts(out, 0, 0, 0); // blocks, hazards, decorations
		// player: lives, shot offsets for three slots standing and crouched; then type, x, y
		out.writeShort(2);
		// Property ids with values of varying width. Id 0 holds 3 lives, and id 18 holds a 12-byte
		// list of six (x, y) shot offsets: three (8, -4) standing and three (8, 4) crouched. Then
		// come type 0 and two ids with a start of x 40, y 196.
		out.writeByte(0);
		out.writeByte(3);
		out.writeByte(18);
		out.writeShort(12);
		out.write(new byte[] { 8, -4, 8, -4, 8, -4, 8, 4, 8, 4, 8, 4 });
		out.writeByte(0);
		out.writeShort(2);
		out.writeByte(1);
		out.writeShort(40);
		out.writeByte(2);
		out.writeShort(196);
		// one enemy: shot offsets, first waypoint, view range, fire delay; type, points, speed
		out.writeShort(1);
		// The same shape for the enemy: 18 holds offsets (10, -2) twice, 4 the first waypoint 0, 5
		// a view range of 120 and 13 a fire delay of 15. Then come type 1, 9 = 1 and 8 = 1.
		out.writeShort(4);
		out.writeByte(18);
		out.writeShort(4);
		out.write(new byte[] { 10, -2, 10, -2 });
		out.writeByte(4);
		out.writeShort(0);
		out.writeByte(5);
		out.writeShort(120);
		out.writeByte(13);
		out.writeByte(15);
		out.writeByte(1);
		out.writeShort(2);
		out.writeByte(9);
		out.writeByte(1);
		out.writeByte(8);
		out.writeByte(1);
		// three slots: ammo, fire delay, shot speed, damage
		out.writeShort(4);
		int[][] slots = { { 30, 3, 8, 50 }, { 10, 5, 6, 100 }, { 5, 8, 4, 100 } };
		for (int[] slot : slots) {
			out.writeShort(4);
			for (int p = 0; p < 4; p++) {
				// Ids 0 to 3 are ammo, fire delay, shot speed and damage. Slot 0's ammo of 30 is
				// the count the save tests read back, with 10 and 5 for the other two slots.
				out.writeByte(p);
				out.writeByte(slot[p]);
			}
		}
		// projectile template: type 2, timeout 40
		out.writeByte(2);
		out.writeShort(1);
		out.writeByte(0);
		out.writeShort(40);
		// waypoints the enemy patrols
		int left = columns * 16 - 280, right = columns * 16 - 120;
		// Both points are at y 196, the player's start height. Level 0 (40 * 16 = 640) patrols x
		// 360 to 520, and level 1 (24 * 16 = 384) patrols x 104 to 264.
		out.writeShort(2);
		shorts(out, left, 196, 1, 1, 0);
		shorts(out, right, 196, 1, 0, 0);
	}
}

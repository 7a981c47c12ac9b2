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

	static void file(String name, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		try (FileOutputStream f = new FileOutputStream(dir + "/" + name)) {
			f.write(bytes.toByteArray());
		}
	}

	static void strings(DataOutputStream out, String... strings) throws IOException {
		out.writeShort(strings.length);
		for (String s : strings) {
			out.writeUTF(s);
		}
	}

	/** A w x h image of one ARGB 4444 colour. */
	static void image(DataOutputStream out, int w, int h, int color) throws IOException {
		out.writeShort(w);
		out.writeShort(h);
		for (int i = 0; i < w * h; i++) {
			out.writeShort(color);
		}
	}

	/** A strip of flat cells side by side, one colour a cell. */
	static void strip(DataOutputStream out, int cell, int... colors) throws IOException {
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
			strip(out, 16, 0x0000, 0xF862, 0xF888, 0xFA82, 0xF6A4, 0xF2C2); // 4 tiles
			image(out, 16, 16, 0xF124); // 5 menu background
			image(out, 8, 24, 0xFFF8); // 6 text-box arrows, 3 rows
			image(out, 8, 8, 0xFFF8); // 7
			out.writeByte(2); // levelReq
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
		file("spr", out -> out.writeShort(0));
	}

	static final int RESOURCE_IDS = 0;

	static final String[] LEVEL_NAMES = {};
}

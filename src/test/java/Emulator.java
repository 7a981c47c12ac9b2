import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator without a window, as the README's start command does
 * with one, and presses keys on its screen the way the device does.
 */
final class Emulator {

	static GameView view;

	static synchronized GameView start() throws Exception {
		if (view == null || MIDletBridge.getMIDletContext(view.midlet) == null) {
			view = null;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
					"src/main/jad/Game.jad", "GMIDlet" });
			long end = System.currentTimeMillis() + 30000;
			while (view == null || screen() != view.mainScreen) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no main menu");
				}
				Thread.sleep(100);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
					view = current instanceof GameView ? (GameView) current : null;
				}
			}
		}
		return view;
	}

	/** Starts a new GameView the way GMIDlet.startApp does, reading the record store again. */
	static GameView restart() {
		view = new GameView(view.midlet);
		view.run();
		return view;
	}

	static ItemList screen() throws Exception {
		return (ItemList) get(view, "activeScreen");
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			view.keyPressed(code);
			view.keyReleased(code);
		}
	}

	/** Moves the selection of the current list to the given row and selects it. */
	static void choose(int row) throws Exception {
		while (screen().selectedIndex > row) {
			keys(-1);
		}
		while (screen().selectedIndex < row) {
			keys(-2);
		}
		keys(-5);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition; fails when it does not come. */
	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static boolean playing() throws Exception {
		return (Integer) get(view, "gameMode") == 1;
	}

	/** Back to the main menu: from a game through the in-game menu's Quit. */
	static void toMainMenu() throws Exception {
		if (playing()) {
			keys(-6);
			choose(3);
		}
		view.setScreen(view.mainScreen);
	}

	/** New game from the main menu; returns once level 0 plays with its intro text up. */
	static GameEngine newGame() throws Exception {
		toMainMenu();
		choose(0);
		waitFor("level 0", () -> playing() && GameEngine.player != null && GameView.gameEngine.messageLines != null);
		return GameView.gameEngine;
	}

	/** Holds a key until the condition comes, then releases it. */
	static void hold(int key, String what, Condition condition) throws Exception {
		view.keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			view.keyReleased(key);
		}
	}

	/** Puts the player at a map position, standing still. */
	static void place(int x, int y) throws Exception {
		GameEngine engine = GameView.gameEngine;
		engine.pause();
		Thread.sleep(200);
		Creature player = GameEngine.player;
		player.applySequence(-1);
		player.moveState = 0;
		player.x = x;
		player.y = y;
		engine.resumeGame();
		Thread.sleep(200);
	}

	/** Paints the screen as the device does; fails on any exception. */
	static Image paint() {
		Image image = Image.createImage(view.getWidth(), view.getHeight());
		view.paint(image.getGraphics());
		return image;
	}
}

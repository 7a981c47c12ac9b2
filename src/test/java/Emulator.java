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

	/** Paints the screen as the device does; fails on any exception. */
	static Image paint() {
		Image image = Image.createImage(view.getWidth(), view.getHeight());
		view.paint(image.getGraphics());
		return image;
	}
}

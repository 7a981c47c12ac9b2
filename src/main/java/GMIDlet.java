/*
 * Starts the game and serves as a static toolkit for it: startApp builds a GameView, and the class
 * keeps sprite pixel arrays, an option byte and a sound table for shared use. Sprites are short
 * arrays of ARGB 4444 pixels whose last two slots hold width and height; readSprite fills them
 * from a stream and every draw method reads those trailing sizes. loadSounds fills a 14-slot table
 * with realized Players or tone triples, and playSound swaps currentPlayer between them, which
 * setOption, stopSound and resumeSound then act on. initSprites must run before readSprite is
 * given an id, and loadSounds before any playSound.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {

	public static final int OPT_SOUND = 1;

	public static final int OPT_VIBRATION = 4;

	public static final int OPT_ILLUMINATION = 8;

	public static final int SND_MENU = 0;

	public static final int SND_INGAME = 1;

	public static final Font
	softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
	listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static DirectGraphics directGraphics;

	public static Graphics graphics;

	private static Display display;

	private GameView gameView;

	public static short[][] sprites;

	/**
	 * Starts with all three named option bits set, plus bit 16.
	 */
	public static byte settings = OPT_ILLUMINATION | OPT_VIBRATION | OPT_SOUND | 16;

	private static Object[] sounds;

	/**
	 * A byte read in loadSounds indexes this table to build the "audio/" content type.
	 */
	private static final String[] mimeTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq" };

	/**
	 * The Player that playSound last made current; set to null when playSound is given an id with
	 * no sound.
	 */
	private static Player currentPlayer;

	public final void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);

		// A new GameView is made only when nothing is shown yet, so a later startApp call with a
		// screen already up does not build a second one.
		if (display.getCurrent() == null) {
			gameView = new GameView(this);
			gameView.run();
		}
	}

	public final void pauseApp() {
		if (gameView != null) {
			gameView.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * A signed short count precedes that many modified-UTF-8 strings; a negative count makes the
	 * array allocation throw.
	 */
	public static final String[] readStringArray(DataInputStream dis) throws IOException {
		final String[] strings = new String[dis.readShort()];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = dis.readUTF();
		}

		return strings;
	}

	public static final void initSprites(int size) {
		sprites = new short[size][];
	}

	/**
	 * A 10x4 sprite is a 42-short array with width at index 40 and height at 41.
	 */
	public static final int getSpriteWidth(int i) {
		final short[] s = sprites[i];
		return s[s.length - 2];
	}

	public static final int getSpriteHeight(int i) {
		final short[] s = sprites[i];
		return s[s.length - 1];
	}

	/**
	 * A given id reuses the array already in sprites[id], and the loop reads block.length - 2
	 * shorts, so that array must match width * height + 2. A width of zero or less means no height
	 * or pixels follow, and the slot keeps its old array or stays null.
	 */
	public static final short[] readSprite(DataInputStream dis, int id) throws IOException {
		short[] block = null;
		if (id >= 0) {
			block = sprites[id];
		}

		final short width = dis.readShort();
		if (width > 0) {
			final short height = dis.readShort();
			if (block == null) {
				block = new short[width * height + 2];
			}
			for (int i = 0; i < block.length - 2; ++i) {
				block[i] = dis.readShort();
			}

			block[block.length - 2] = width;
			block[block.length - 1] = height;
		}

		if (id >= 0) {
			sprites[id] = block;
		}

		return block;
	}

	public static final void drawSprite(int id, int x, int y, int anchor) {
		drawSpriteImage(sprites[id], x, y, anchor);
	}

	public static final void drawSpriteImage(short[] data, int x, int y, int anchor) {
		final short w = data[data.length - 2];
		final short h = data[data.length - 1];
		// Left and top are the defaults; a 20-wide sprite anchored HCENTER at x 50 is drawn from x
		// 40.
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= h >> 1;
		}
		// directGraphics must be set before any draw call; pixels are 16-bit ARGB 4444.
		directGraphics.drawPixels(data, true, 0, w, x, y, w, h, 0, 4444);
	}

	/**
	 * Treats the sprite as a grid of w columns and h rows. The offset picks a tile's top-left
	 * pixel and the scan length imgW steps through full image rows; in a 110x12 strip with w 11
	 * and h 1, tiles are 10 wide and tile 3 starts at offset 30.
	 */
	public static final void drawSpriteTile(int id, int x, int y, int w, int h, int col, int row) {
		final short[] data = sprites[id];
		final short imgW = data[data.length - 2];
		final short imgH = data[data.length - 1];
		final int blockW = imgW / w;
		final int blockH = imgH / h;
		directGraphics.drawPixels(data, true, col * blockW + row * blockH * imgW, imgW, x, y, blockW, blockH, 0, 4444);
	}

	/**
	 * x is the right edge and the sprite holds 11 tiles: digits 0 to 9, then tile 10 drawn for
	 * leading places. Drawing 5 in 3 places without zeros gives tile 5 then tile 10 twice; 0 still
	 * shows one "0", and a negative number shows only tile 10.
	 */
	public static final void drawNumber(int id, int number, int places, int x, int y, int space, boolean zeros) {
		int digit = 0;
		final int digitWidth = getSpriteWidth(id) / 11;
		int xx = x - digitWidth;
		// digits are drawn right to left, with a wider gap after every third one
		for (int i = 0; i < places; ++i, xx -= digitWidth + (i > 0 && i % 3 == 0 ? 2 * space : space)) {
			if (number > 0) {
				digit = number % 10;
			} else {
				if (number == 0 && (zeros || i == 0)) {
					digit = 0;
				} else {
					digit = 10;
				}
			}
			drawSpriteTile(id, xx, y, 11, 1, digit, 0);

			number /= 10;
		}
	}

	public static final void drawSpriteRegion(int id, int x, int y, int xrel, int yrel, int w, int h, int transform) {
		final short[] sprite = sprites[id];
		final short width = sprite[sprite.length - 2];
		// xrel + yrel * width is the region's first pixel in the full sprite; transform goes
		// straight to DirectGraphics.
		directGraphics.drawPixels(sprite, true, xrel + yrel * width, width, x, y, w, h, transform, 4444);
	}

	public static final void setOption(int option, boolean val) {
		if (val) {
			settings |= option;
		} else {
			// Clearing masks with 0xFF XOR option so the other bits survive.
			settings &= 0xFF ^ option;
		}

		if (option == OPT_ILLUMINATION) {
			updateLights();
		} else if (option == OPT_SOUND) {
			if (val) {
				// Turning sound on starts the in-game track when GameView.gameEngine exists,
				// otherwise the menu track.
				GMIDlet.playSound((GameView.gameEngine != null ? GMIDlet.SND_INGAME : GMIDlet.SND_MENU));
			} else {
				// Turning sound off stops the player but keeps it as currentPlayer, so resumeSound
				// can restart it later.
				if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
					try {
						currentPlayer.stop();
					} catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	public static final boolean isOptionSet(int option) {
		return (option & settings) > 0;
	}

	public static final void updateLights() {
		try {
			// Sets the backlight to level 100 or 0; any exception is dropped so the setting change
			// still completes.
			DeviceControl.setLights(0, (settings & OPT_ILLUMINATION) > 0 ? 100 : 0);
		} catch (Exception err) {
		}
	}

	public static final void vibrate(int duration) {
		if ((settings & OPT_VIBRATION) > 0) {
			display.vibrate(duration);
		}
	}

	public static final void stopSound() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (MediaException ex) {
			}
		}
	}

	public static final void resumeSound() {
		if ((settings & OPT_SOUND) > 0 && currentPlayer != null) {
			// Only the two looping music tracks are restarted; a short effect that was current is
			// not replayed.
			if (currentPlayer == sounds[SND_MENU] || currentPlayer == sounds[SND_INGAME]) {
				try {
					currentPlayer.start();
				} catch (MediaException err) {
				}
			}
		}
	}

	public static final void playSound(int id) {
		if ((settings & OPT_SOUND) > 0) {
			if (id < 0 || id >= sounds.length || sounds[id] == null) {
				// An empty id clears currentPlayer; a running track is also stopped when the
				// in-game track was asked for.
				if (id == SND_INGAME && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
					try {
						currentPlayer.stop();
					} catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
				currentPlayer = null;

				return;
			}

			if (currentPlayer != null) {
				if (currentPlayer.getState() == Player.STARTED) {
					// Asking again for the music track already playing returns and leaves it
					// running; any other case stops the current player first.
					if (currentPlayer != sounds[id] || (id != SND_MENU && id != SND_INGAME)) {
						try {
							currentPlayer.stop();
						} catch (MediaException ex) {
							ex.printStackTrace();
						}
					} else {
						return;
					}
				}

				if (currentPlayer != sounds[id]) {
					// The old player's resources are released and the new Player is prefetched
					// before it starts.
					currentPlayer.deallocate();

					if (sounds[id] instanceof Player) {
						try {
							((Player) sounds[id]).prefetch();
						} catch (MediaException err) {
						}
					}
				}
			}

			if (sounds[id] instanceof Player) {
				currentPlayer = (Player) sounds[id];
				try {
					currentPlayer.start();
				} catch (MediaException err) {
				}
			} else {
				// A tone entry plays its three stored values as note, duration and volume and
				// leaves currentPlayer unchanged.
				final short[] snd = (short[]) sounds[id];
				try {
					Manager.playTone(snd[0], snd[1], snd[2]);
				} catch (MediaException err) {
				}
			}
		}
	}

	public static final void loadSounds(DataInputStream dis) throws IOException {
		// Ids outside 0..13 are skipped. A player that can't be made leaves its ids empty; either
		// way the rest of the entry is still read, so the next entry starts in its place.
		sounds = new Object[14];
		// Each entry is a type byte, then its data, then a short count of ids with one byte each,
		// then a short that is read and discarded.
		for (int numSnds = dis.readShort(); numSnds > 0; --numSnds) {
			try {
				Object snd = null;

				switch (dis.readByte()) {
				case 4:
					byte[] buff = new byte[dis.readShort()];
					dis.readFully(buff);
					final InputStream is = new ByteArrayInputStream(buff);
					try {
						final Player player = Manager.createPlayer(is, "audio/" + mimeTypes[dis.readByte()]);
						player.realize();
						snd = player;
					} catch (Exception ex) {
					} finally {
						try {
							is.close();
						} catch (IOException ex) {
						}
					}

					break;

				case 5:
					short note = dis.readByte();
					final short tempo = dis.readShort();
					short volume = dis.readByte();
					snd = new short[] { note, tempo, volume };

					break;

				default:
					// An unknown type byte ends loading, leaving any remaining entries unread.
					return;
				}

				for (int c = dis.readShort(); c > 0; --c) {
					final byte sound = dis.readByte();
					if (sound < 0 || sound >= sounds.length) {
						continue;
					}
					sounds[sound] = snd;
					// Music slots loop without end; a loop count of -1 means indefinitely.
					if ((sound == SND_MENU || sound == SND_INGAME) && (snd instanceof Player)) {
						((Player) snd).setLoopCount(-1);
					}
				}

				dis.readShort();
			} catch (Exception e) {
			}
		}
	}
}

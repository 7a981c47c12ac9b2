package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the pixel drawing that
 * DirectUtils.getDirectGraphics hands out.
 */
public interface DirectGraphics {

	/**
	 * Draws width x height pixels read from offset, scanlength apart, at (x, y). Format 4444 is
	 * 16-bit ARGB with four bits a channel. Manipulation: 0, 90, 180 or 270 degrees turned
	 * counter-clockwise, or 8192 flipped horizontally, 16384 vertically.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
